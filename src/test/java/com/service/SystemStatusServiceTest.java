/*
 * Checks what SystemStatusService reports for the operating system, Tomcat, database and Java
 * runtime. Each test builds a context from TestContexts with its own H2 DataSource. Tests set
 * os.name, os.version and catalina.base, and restore puts the first two back and clears the third
 * after every test.
 */
package com.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvarel.TestContexts;
import com.response.SystemInfo;

import javax.sql.DataSource;

import org.apache.catalina.util.ServerInfo;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class SystemStatusServiceTest {
    /**
     * Captured when the test instance is created, before any test changes them.
     */
    private final String osName = System.getProperty("os.name");
    private final String osVersion = System.getProperty("os.version");

    @AfterEach
    void restore() {
        System.setProperty("os.name", osName);
        System.setProperty("os.version", osVersion);
        // Clearing catalina.base keeps the Tomcat setting from reaching the next test.
        System.clearProperty("catalina.base");
    }

    private SystemInfo systemInfo(DataSource dataSource) {
        // The report is taken before the context closes on return.
        try (AnnotationConfigApplicationContext context = TestContexts.context("test-secret", dataSource)) {
            return context.getBean(SystemStatusService.class).getSystemInfo();
        }
    }

    @Test
    void reportsOsTomcatDatabaseAndJava() {
        // os.name "Windows 10" is expected to split into name Windows and version 10, while
        // os.version "10.0" goes unused.
        System.setProperty("os.name", "Windows 10");
        System.setProperty("os.version", "10.0");
        System.setProperty("catalina.base", ".");
        SystemInfo info = systemInfo(TestContexts.h2("jdbc:h2:mem:status"));

        assertEquals("Windows", info.getOs().getName());
        assertEquals("10", info.getOs().getVersion());
        String serverInfo = ServerInfo.getServerInfo();
        // Expected: ServerInfo's text after the slash, so "Name/1.2.3" gives "1.2.3".
        assertEquals(serverInfo.substring(serverInfo.indexOf('/') + 1), info.getTomcat().getVersion());
        assertEquals("H2", info.getDatabase().getName());
        assertEquals("Running", info.getDatabase().getStatus());
        assertEquals(org.h2.engine.Constants.FULL_VERSION, info.getDatabase().getVersion());
        // The Java entry must end with a space plus the running java.version.
        assertTrue(info.getJavaRuntime().getVersion().endsWith(" " + System.getProperty("java.version")));
    }

    @Test
    void unreachableDatabaseAndNoTomcat() {
        // A TCP URL the test expects to fail, with catalina.base left unset.
        SystemInfo info = systemInfo(TestContexts.h2("jdbc:h2:tcp://localhost:1/missing"));

        assertEquals("Not running or unreachable", info.getDatabase().getStatus());
        assertEquals("Unknown", info.getTomcat().getVersion());
    }
}
