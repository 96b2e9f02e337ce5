/*
 * Exercises the license manager through a context from TestContexts using the secret
 * "test-secret". Before each test, the license directory is deleted and cloud24.properties is
 * rewritten with only VERSION=2.5.0, so every test starts unactivated. Tests generate license keys
 * for this machine's active key and check them directly. They also activate keys, which writes an
 * encrypted license/license.lic and records that file's SHA-256 under license_key in
 * cloud24.properties, then verify the saved license with checkLocalLicense. Refusals are asserted
 * through isActivated being false together with the returned message.
 */
package com.dalvarel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.properties.PropertiesUtils;
import com.util.HashUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Runs in target/ (Surefire's working directory), where the code reads cloud24.properties and
 * license/license.lic.
 */
class LicenseManagerTest {
    /**
     * The message every refused key must give, except an expired key, which gets its own message.
     */
    private static final String INVALID = "License không hợp lệ.";
    private static final Path CLOUD24 = Paths.get("cloud24.properties");
    private static final Path LICENSE_FILE = Paths.get("license", "license.lic");

    private AnnotationConfigApplicationContext context;
    private LicenseManager licenseManager;
    private PropertiesUtils propertiesUtils;
    /**
     * Set once per test; the first test asserts repeated generateActiveKey calls agree, so later
     * checks can reuse this value.
     */
    private String activeKey;

    @BeforeEach
    void setUp() throws Exception {
        // Without this, a license.lic left by an earlier test would make checkLocalLicense succeed
        // in invalidKeySavesNothing.
        FileUtils.deleteDirectory(Paths.get("license").toFile());
        // Overwriting drops any license_key from an earlier test and pins the version that the
        // assertions expect.
        Files.writeString(CLOUD24, "# settings\nVERSION=2.5.0\n");
        context = TestContexts.context("test-secret");
        licenseManager = context.getBean(LicenseManager.class);
        propertiesUtils = context.getBean(PropertiesUtils.class);
        activeKey = LicenseManager.generateActiveKey();
    }

    @AfterEach
    void tearDown() {
        context.close();
    }

    @Test
    void activeKeyIsFourDashedGroupsAndStable() {
        // Four groups of four upper-case hex digits joined by dashes; the key is passed as the
        // failure message.
        assertTrue(activeKey.matches("[0-9A-F]{4}(-[0-9A-F]{4}){3}"), activeKey);
        assertEquals(activeKey, LicenseManager.generateActiveKey());
    }

    @Test
    void generatedKeyChecksAsActivated() throws Exception {
        String licenseKey = licenseManager.generateLicenseKey(activeKey, 30, "STANDARD", 10);
        // Groups of five upper-case hex characters, where only the last group may be shorter; for
        // example, twelve hex digits give ABCDE-ABCDE-AB.
        assertTrue(licenseKey.matches("[0-9A-F]{5}(-[0-9A-F]{5})*(-[0-9A-F]{1,5})?"), licenseKey);

        LicenseInfo info = licenseManager.checkLicense(activeKey, licenseKey);
        assertTrue(info.isActivated());
        assertEquals("STANDARD", info.getLicenseType());
        assertEquals(10, info.getMaxUsers());
        assertEquals("2.5.0", info.getVersion());
        // The expiry must lie within one minute of now plus 30 days, which allows for the time
        // between generation and this check.
        long expiry = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse(info.getExpiryDate()).getTime();
        long expected = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(30);
        assertTrue(Math.abs(expected - expiry) < TimeUnit.MINUTES.toMillis(1), info.getExpiryDate());
        assertTrue(info.getActivationDate().matches("\\d{2}/\\d{2}/\\d{4} \\d{2}:\\d{2}:\\d{2}"));
    }

    @Test
    void refusesKeysThatDoNotMatch() {
        String licenseKey = licenseManager.generateLicenseKey(activeKey, 30, "STANDARD", 10);
        char first = licenseKey.charAt(0);
        // Replaces the first character with A, or with B when it already is A, so exactly one
        // character differs.
        String changed = (first == 'A' ? 'B' : 'A') + licenseKey.substring(1);
        // Uses the same trick to pick whichever fixed key is not this machine's active key.
        String otherActiveKey = "0000-0000-0000-0000".equals(activeKey) ? "1111-1111-1111-1111" : "0000-0000-0000-0000";
        String otherSecretKey;
        // A context with another secret makes a well-formed key for the same active key;
        // try-with-resources closes that context again.
        try (AnnotationConfigApplicationContext other = TestContexts.context("another-secret")) {
            otherSecretKey = other.getBean(LicenseManager.class).generateLicenseKey(activeKey, 30, "STANDARD", 10);
        }

        // Four refusals: another active key, one changed character, a too-short key, and a key
        // made under another secret; each must give INVALID.
        for (String[] keys : new String[][] {
                {otherActiveKey, licenseKey}, {activeKey, changed}, {activeKey, "ABCDE-12"}, {activeKey, otherSecretKey}}) {
            LicenseInfo info = licenseManager.checkLicense(keys[0], keys[1]);
            assertFalse(info.isActivated(), keys[1]);
            assertEquals(INVALID, info.getMessage(), keys[1]);
        }
    }

    @Test
    void refusesExpiredKey() {
        // A day count of -1 places expiry in the past, so an otherwise valid key must get the
        // expired message, not INVALID.
        String licenseKey = licenseManager.generateLicenseKey(activeKey, -1, "STANDARD", 10);
        LicenseInfo info = licenseManager.checkLicense(activeKey, licenseKey);
        assertFalse(info.isActivated());
        assertEquals("License đã hết hạn.", info.getMessage());
    }

    @Test
    void activationSavesLicenseThatChecksLocally() throws Exception {
        String licenseKey = licenseManager.generateLicenseKey(activeKey, 30, "PREMIUM", 5);
        assertTrue(licenseManager.activateLicense(activeKey, licenseKey).isActivated());

        String saved = Files.readString(LICENSE_FILE);
        // The saved file must not hold the plain key, and license_key must equal the upper-case
        // hex SHA-256 of its bytes.
        assertFalse(saved.contains(licenseKey), "license.lic must be encrypted");
        assertEquals(HashUtils.hashFile(LICENSE_FILE), cloud24().getProperty("license_key"));
        // Recording the hash must leave the existing VERSION line in place.
        assertEquals("2.5.0", cloud24().getProperty("VERSION"));

        // The local check reads back the saved file and recovers the key, type and user count
        // given at generation.
        LicenseInfo local = licenseManager.checkLocalLicense();
        assertTrue(local.isActivated());
        assertEquals(licenseKey, local.getLicenseKey());
        assertEquals("PREMIUM", local.getLicenseType());
        assertEquals(5, local.getMaxUsers());
    }

    @Test
    void invalidKeySavesNothing() {
        String licenseKey = licenseManager.generateLicenseKey(activeKey, -1, "STANDARD", 10);
        assertFalse(licenseManager.activateLicense(activeKey, licenseKey).isActivated());
        // A refused activation writes neither the file nor the hash, and with nothing saved the
        // local check gives INVALID.
        assertFalse(Files.exists(LICENSE_FILE));
        assertFalse(cloud24().containsKey("license_key"));
        assertEquals(INVALID, licenseManager.checkLocalLicense().getMessage());
    }

    @Test
    void localLicenseIsRefusedWhenItsHashDoesNotMatch() throws Exception {
        String licenseKey = licenseManager.generateLicenseKey(activeKey, 30, "STANDARD", 10);
        licenseManager.activateLicense(activeKey, licenseKey);
        // The hash of the file that activation genuinely wrote.
        String hash = cloud24().getProperty("license_key");

        // A license.lic that is still a valid license, but not the saved one.
        propertiesUtils.saveLicense(activeKey, licenseManager.generateLicenseKey(activeKey, 3650, "STANDARD", 999));
        // Writing the earlier hash back means cloud24 names the first file, so the file now on
        // disk no longer matches and must be refused.
        propertiesUtils.updateProperty(CLOUD24, "license_key", hash);
        LicenseInfo tampered = licenseManager.checkLocalLicense();
        assertFalse(tampered.isActivated());
        assertEquals(INVALID, tampered.getMessage());

        // A file with no recorded hash at all must be refused too.
        Files.writeString(CLOUD24, "VERSION=2.5.0\n");
        LicenseInfo noHash = licenseManager.checkLocalLicense();
        assertFalse(noHash.isActivated());
        assertEquals(INVALID, noHash.getMessage());
    }

    @Test
    void currentVersionComesFromCloud24Properties() {
        // The value comes from the VERSION line written in setUp.
        assertEquals("2.5.0", licenseManager.getCurrentVersion());
    }

    private Properties cloud24() {
        return propertiesUtils.getCloud24Properties();
    }
}
