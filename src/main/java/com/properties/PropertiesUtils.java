/*
 * Reads and writes the application's properties files, resolved against the working directory. It
 * loads cloud24.properties as plain text, decrypts the license file, and saves license keys.
 * saveLicense encrypts the two keys with the injected secret and writes them to
 * license/license.lic. It then computes a value from that written file and records it under
 * license_key in cloud24.properties through updateProperty. I/O failures inside these methods are
 * logged rather than thrown to the caller.
 */
package com.properties;

import com.util.AppConstants;
import com.util.HashUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class PropertiesUtils {
    private static final Logger log = LoggerFactory.getLogger(PropertiesUtils.class);

    /**
     * Injected from the LICENSE_SECRET_KEY setting and used only by saveLicense;
     * loadEncryptedToProperties takes its key as a parameter instead.
     */
    @Value("${LICENSE_SECRET_KEY}")
    private String LICENSE_SECRET_KEY;

    // === Core Property Loading Methods === //

    /**
     * Reads a plain (unencrypted) properties file from the given path.
     * 
     * @param filePath The path to the properties file.
     * @return Properties object containing key-value pairs from the file, or an
     *         empty one if the file is missing or unreadable.
     * 
     */
    private Properties readFileProperties(Path filePath) {
        // Returned empty when the file is missing; if loading fails partway, it may hold the
        // entries read before the error.
        Properties props = new Properties();

        if (Files.notExists(filePath)) {
            log.warn("File not found: {}", filePath);
            return props;
        }

        try (FileInputStream fis = new FileInputStream(filePath.toFile())) {
            props.load(fis);
        } catch (IOException e) {
            log.error("Failed to load file {}: {}", filePath, e.getMessage());
        }

        return props;
    }

    /**
     * Reads the whole file as UTF-8 text, passes it to HashUtils.decryptAES with the given key,
     * and parses the decrypted text in properties format. An empty file, a read error or a
     * decryption error leaves the returned Properties empty.
     */
    public Properties loadEncryptedToProperties(Path filePath, String aesKey) {
        final Properties props = new Properties();

        try {
            String encryptedHex = FileUtils.readFileToString(filePath.toFile(), StandardCharsets.UTF_8);
            // Returns before decryption is attempted, so an empty file is reported as empty rather
            // than as a decryption failure.
            if (StringUtils.isEmpty(encryptedHex)) {
                log.error("\u26a0\ufe0f License file is empty: {}", filePath);
                return props;
            }
            String decryptedContent = HashUtils.decryptAES(encryptedHex, aesKey);
            try (StringReader reader = new StringReader(decryptedContent)) {
                props.load(reader);
            }
            log.info("\u2705 Loaded and decrypted properties from {}", filePath);
        } catch (IOException e) {
            log.error("\u274c Failed to read file {}: {}", filePath, e.getMessage());
        } catch (Exception e) {
            log.error("\u274c Failed to decrypt license file {}: {}", filePath, e.getMessage());
        }

        return props;
    }

    // === Convenience Methods for Specific Files === //

    public Properties getCloud24Properties() {
        // A missing file yields empty Properties rather than an error.
        Path cloud24Path = Paths.get(AppConstants.CLOUD24_PROPS_FILENAME);
        return readFileProperties(cloud24Path);
    }

    // === Save License Keys === //

    public void saveLicense(String activeKey, String licenseKey) {
        // Builds two properties lines, for example active_key=A and license_key=L, each ending
        // with the platform line separator. They are encrypted together as one string.
        StringBuilder sb = new StringBuilder();
        sb.append(AppConstants.KEY_ACTIVE).append("=").append(activeKey).append(System.lineSeparator());
        sb.append(AppConstants.KEY_LICENSE).append("=").append(licenseKey).append(System.lineSeparator());
        String encryptedData = HashUtils.encryptAES(sb.toString(), LICENSE_SECRET_KEY);
        // Relative to the working directory; the license folder is created when missing.
        Path licensePath = Paths.get(AppConstants.LICENSE_FOLDER, AppConstants.LICENSE_PROPS_FILENAME);
        try {
            // Creates the license folder when it is missing; without it, the write below would
            // fail with an IOException.
            Files.createDirectories(licensePath.getParent());
            // CREATE together with TRUNCATE_EXISTING replaces any earlier license content
            // entirely.
            Files.write(licensePath, encryptedData.getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING);
            if (Files.exists(licensePath)) {
                log.info("Saved encrypted license keys to {}", licensePath);
                // The value stored under license_key in cloud24.properties is computed from the
                // written license file, so this step must run after the write.
                String fileHash = HashUtils.hashFile(licensePath);
                updateProperty(Paths.get(AppConstants.CLOUD24_PROPS_FILENAME), AppConstants.KEY_LICENSE, fileHash);
            }
        } catch (IOException e) {
            log.error("Failed to save license keys to {}: {}", licensePath, e.getMessage(), e);
        }
    }

    /**
     * Replaces or appends a single key=value line and keeps every other line, including comments,
     * in its order. For example, lines a=1, license_key=old, b=2 become a=1, b=2, license_key=new,
     * because the new entry always goes at the end.
     */
    public void updateProperty(Path filePath, String key, String value) {
        // The backup sits beside the target with .tmp appended, so cloud24.properties is copied to
        // cloud24.properties.tmp.
        Path tmpFile = filePath.resolveSibling(filePath.getFileName() + ".tmp");
        // Only lines that start with exactly the key followed by '=' are removed, and every such
        // duplicate goes. A line written as 'key = v' or commented out stays.
        String prefix = key + "=";

        try {
            // 1. Backup current file (if exists)
            if (Files.exists(filePath)) {
                Files.copy(filePath, tmpFile, StandardCopyOption.REPLACE_EXISTING);
                log.debug("Backup file created: {}", tmpFile);
            }

            // 2. Read all lines (or empty if file missing)
            List<String> lines = Files.exists(filePath)
                    ? Files.readAllLines(filePath, StandardCharsets.UTF_8)
                    : new ArrayList<>();

            // 3. Remove existing line with key
            lines.removeIf(line -> line.startsWith(prefix));

            // 4. Add new key=value
            lines.add(prefix + value);

            // 5. Write updated properties
            Files.write(filePath, lines, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING);

            // 6. Remove backup if success
            Files.deleteIfExists(tmpFile);
            log.info("Updated property [{}={}] in {}", key, value, filePath);

        } catch (IOException e) {
            log.error("Failed to update property [{}]: {}", key, e.getMessage());

            // 7. Rollback on failure
            try {
                // Restores the copy made in step 1. If the file did not exist at the start, no
                // copy was made, and the .tmp file is not deleted after a restore.
                if (Files.exists(tmpFile)) {
                    Files.copy(tmpFile, filePath, StandardCopyOption.REPLACE_EXISTING);
                    log.warn("Rolled back original file from backup: {}", tmpFile);
                }
            } catch (IOException ex) {
                log.error("Rollback failed: {}", ex.getMessage());
            }
        }
    }

}
