/*
 * Checks that updateProperty rewrites a real properties file in the working directory. A context
 * from TestContexts supplies PropertiesUtils, and the test then reads the file back line by line.
 */
package com.properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.dalvarel.TestContexts;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class PropertiesUtilsTest {

    @Test
    void updatePropertyReplacesTheKeyAndKeepsOtherLines() throws Exception {
        Path file = Paths.get("update-test.properties");
        // license_key_backup shares a prefix with the updated key, so it shows that only the exact
        // key is replaced.
        Files.write(file, List.of("# comment", "license_key=old", "VERSION=1.0.0", "license_key_backup=x"));
        try (AnnotationConfigApplicationContext context = TestContexts.context("test-secret")) {
            context.getBean(PropertiesUtils.class).updateProperty(file, "license_key", "new");
        }
        // The old line is removed and the new one appended last; the other lines keep their order.
        assertEquals(List.of("# comment", "VERSION=1.0.0", "license_key_backup=x", "license_key=new"),
                Files.readAllLines(file));
        // No .tmp file may remain beside the updated file.
        assertFalse(Files.exists(Paths.get("update-test.properties.tmp")));
    }
}
