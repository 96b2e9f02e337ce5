package com.dalvarel;

import com.properties.PropertiesUtils;
import com.util.AppConstants;
import com.util.DateTimeUtils;
import com.util.HashUtils;
import com.util.MessageConstants;

import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Keys are checked by splitting the dashed license into a ciphertext body and an 8-character
 * checksum, decrypting the body and matching its four fields.
 */
@Component
public class LicenseManager {
    private static final Logger log = LoggerFactory.getLogger(LicenseManager.class);

    private final PropertiesUtils propertiesUtils;

    @Value("${LICENSE_SECRET_KEY}")
    private String LICENSE_SECRET_KEY;

    /**
     * Tạo active key từ thông tin đặc trưng của máy
     * Input: None (lấy thông tin từ hệ thống)
     * Output: Active key ở dạng chuỗi
     */
    public static String generateActiveKey() {
        // Any failure, including no interface with a hardware address, falls to a random key, so
        // the same machine can then get a different key on each call.
        try {
            StringBuilder machineInfo = new StringBuilder();

            // Lấy MAC address
            Enumeration<NetworkInterface> networks = NetworkInterface.getNetworkInterfaces();
            while (networks.hasMoreElements()) {
                NetworkInterface network = networks.nextElement();
                byte[] mac = network.getHardwareAddress();
                if (mac == null) continue;

                for (byte b : mac) {
                    machineInfo.append(String.format("%02X", b));
                }
                // Only the first interface reporting a hardware address counts, so the key follows
                // enumeration order and can change if interfaces change.
                break;  // Chỉ lấy MAC address đầu tiên
            }

            // Thêm thông tin hệ điều hành
            machineInfo.append(System.getProperty("os.name"));
            machineInfo.append(System.getProperty("os.arch"));
            // The user name is part of the hash, so another OS account on the same machine yields
            // a different active key.
            machineInfo.append(System.getProperty("user.name"));

            // Mã hóa thông tin
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] hash = md.digest(machineInfo.toString().getBytes(StandardCharsets.UTF_8));

            // Lấy 8 bytes đầu tiên và chuyển thành hex
            String hexString = HashUtils.bytesToHex(hash).substring(0, 16);

            // Format thành dạng XXXX-XXXX-XXXX-XXXX
            return formatKey(hexString);

        } catch (Exception e) {
            log.error("Error generating active key", e);
            // Fallback to a random UUID if error occurs
            return formatKey(UUID.randomUUID().toString().replace("-", "").substring(0, 16));
        }
    }

    /**
     * Format key theo dạng XXXX-XXXX-XXXX-XXXX
     * Input: String key (16 ký tự)
     * Output: String key đã format
     */
    private static String formatKey(String key) {
        // Only the first 16 characters are kept, giving 16 characters plus 3 dashes, e.g.
        // "0123456789abcdef" becomes "0123-4567-89AB-CDEF".
        key = key.toUpperCase();
        StringBuilder formatted = new StringBuilder();
        for (int i = 0; i < key.length() && i < 16; i++) {
            if (i > 0 && i % 4 == 0) {
                formatted.append("-");
            }
            formatted.append(key.charAt(i));
        }
        return formatted.toString();
    }

    /**
     * Tạo license key
     */
    public String generateLicenseKey(String activeKey, int expiryDays, String licenseType, int maxUsers) {
        // Returns null instead of throwing when encryption or checksum fails, so callers must
        // check for null.
        try {
            // Remove dashes from active key
            String cleanActiveKey = activeKey.replace("-", "");

            // Calculate expiry timestamp
            long expiryTime = System.currentTimeMillis() + (expiryDays * 24L * 60L * 60L * 1000L);

            // Create license data string
            String licenseInfo = cleanActiveKey + "|" + expiryTime + "|" +
                    licenseType + "|" + maxUsers;

            // Mã hóa license key
            String encryptedLicense = HashUtils.encryptAES(licenseInfo, LICENSE_SECRET_KEY);

            // Add checksum
            String checksum = HashUtils.createChecksum(encryptedLicense);

            // The checksum is appended last; checkLicense takes the final 8 characters as
            // checksum, so createChecksum must return exactly 8 characters.
            String fullLicense = encryptedLicense + checksum;

            // Format full license with dashes every 5 chars
            return formatLicenseKey(fullLicense);

        } catch (Exception e) {
            // The message and the stack trace are both logged since the exception is also passed
            // as the last argument.
            log.error("Error generating license key: {}", e.getMessage(), e);
            return null;
        }
    }

    /**
     * Kích hoạt license
     * Input: String activeKey, String licenseKey
     * Output: LicenseInfo, đã lưu license nếu kích hoạt thành công
     */
    public LicenseInfo activateLicense(String activeKey, String licenseKey) {
        // The keys are saved only when the check succeeds; an expired or mismatched license leaves
        // stored keys untouched.
        LicenseInfo licenseInfo = checkLicense(activeKey, licenseKey);

        if (licenseInfo.isActivated()) {
            propertiesUtils.saveLicense(activeKey, licenseKey);
        }

        return licenseInfo;
    }

    /**
     * Kiểm tra tính hợp lệ của license đã lưu trên máy
     */
    public LicenseInfo checkLocalLicense() {
        String method = "checkLocalLicense";
        log.info("[{}] Start checking local license...", method);
        // Load cloud24.properties
        Properties cloudProps = propertiesUtils.getCloud24Properties();
        if (cloudProps == null) {
            log.error("[{}] Cloud24 properties not found or failed to load", method);
            LicenseInfo licenseInfo = new LicenseInfo();
            licenseInfo.setMessage(MessageConstants.MSG_INVALID_LICENSE);
            return licenseInfo;
        }

        // Lấy hash của file license từ cloud24.properties
        String storedHash = cloudProps.getProperty(AppConstants.KEY_LICENSE, "");
        if (StringUtils.isEmpty(storedHash)) {
            log.error("[{}] Hash string is empty or missing in {}", method, AppConstants.CLOUD24_PROPS_FILENAME);
            LicenseInfo licenseInfo = new LicenseInfo();
            licenseInfo.setMessage(MessageConstants.MSG_INVALID_LICENSE);
            return licenseInfo;
        }

        // Hash file license.lic hiện tại
        Path licensePath = Paths.get(AppConstants.LICENSE_FOLDER, AppConstants.LICENSE_PROPS_FILENAME);
        // If the file cannot be hashed to a non-empty value, the comparison below is skipped and
        // loading the file decides validity.
        String currentHash = HashUtils.hashFile(licensePath);

        // So sánh hash của file license
        if (StringUtils.isNotEmpty(storedHash) && StringUtils.isNotEmpty(currentHash) && !storedHash.equals(currentHash)) {
            log.error("[{}] License file has been tampered with! (hash mismatch)", method);
            LicenseInfo licenseInfo = new LicenseInfo();
            licenseInfo.setMessage(MessageConstants.MSG_INVALID_LICENSE);
            return licenseInfo;
        }

        // Load license.lic
        Properties decryptedProps = propertiesUtils.loadEncryptedToProperties(licensePath, LICENSE_SECRET_KEY);

        // Kiểm tra nếu Properties là null hoặc rỗng
        if (decryptedProps == null || decryptedProps.isEmpty()) {
            log.warn("[{}] Decrypted properties are null or empty", method);
            LicenseInfo licenseInfo = new LicenseInfo();
            licenseInfo.setMessage(MessageConstants.MSG_INVALID_LICENSE);
            return licenseInfo;
        }
        // Lấy active_key và license_key từ Properties
        String activeKey = decryptedProps.getProperty(AppConstants.KEY_ACTIVE, "").trim();
        String licenseKey = decryptedProps.getProperty(AppConstants.KEY_LICENSE, "").trim();

        // Nếu cả activeKey và licenseKey đều rỗng thì license không hợp lệ
        if (activeKey.isEmpty() && licenseKey.isEmpty()) {
            log.warn("[{}] License file is empty or missing keys", method);
            LicenseInfo licenseInfo = new LicenseInfo();
            licenseInfo.setMessage(MessageConstants.MSG_INVALID_LICENSE);
            return licenseInfo;
        }

        log.info("[{}] Loaded license: activeKey={}", method, activeKey);

        return checkLicense(activeKey, licenseKey);
    }


    /**
     * Check License
     *
     * @param activeKey
     * @param licenseKey
     */
    public LicenseInfo checkLicense(String activeKey, String licenseKey) {
        String method = "checkLicense";
        log.info("[{}] Check license: activeKey={}", method, activeKey);
        LicenseInfo licenseInfo = new LicenseInfo();
        licenseInfo.setActiveKey(activeKey);
        licenseInfo.setLicenseKey(licenseKey);
        // Exceptions such as a non-numeric expiry or user count are caught below, returning an
        // info with activated false and no message.
        try {
            // Loại bỏ dấu gạch ngang
            String cleanActiveKey = activeKey.replace("-", "");
            String cleanLicenseKey = licenseKey.replace("-", "");

            // At least 8 characters are needed to split off the checksum; exactly 8 leaves an
            // empty encrypted part.
            if (cleanLicenseKey.length() < 8) {
                log.info("License key không hợp lệ: Độ dài quá ngắn");
                licenseInfo.setMessage(MessageConstants.MSG_INVALID_LICENSE);
                return licenseInfo;
            }

            // Tách license key thành phần mã hóa và checksum
            String encryptedPart = cleanLicenseKey.substring(0, cleanLicenseKey.length() - 8);
            // The checksum is compared case-sensitively against the uppercased key text, so
            // createChecksum output must be uppercase for valid keys to match.
            String checksum = cleanLicenseKey.substring(cleanLicenseKey.length() - 8);

            // Kiểm tra checksum của license key
            String calculatedChecksum = HashUtils.createChecksum(encryptedPart);
            if (!checksum.equals(calculatedChecksum)) {
                log.info("License key không hợp lệ: Checksum không khớp");
                licenseInfo.setMessage(MessageConstants.MSG_INVALID_LICENSE);
                return licenseInfo;
            }

            // Giải mã license key
            String decryptedLicense = HashUtils.decryptAES(encryptedPart, LICENSE_SECRET_KEY);
            if (decryptedLicense == null) {
                log.info("Không thể giải mã license key");
                licenseInfo.setMessage(MessageConstants.MSG_INVALID_LICENSE);
                return licenseInfo;
            }

            // A pipe inside licenseType would produce more than four parts and be rejected here.
            String[] parts = decryptedLicense.split("\\|");
            if (parts.length != 4) {
                log.info("License key không hợp lệ: Sai định dạng");
                licenseInfo.setMessage(MessageConstants.MSG_INVALID_LICENSE);
                return licenseInfo;
            }

            String licensedActiveKey = parts[0];
            long expiryTime = Long.parseLong(parts[1]);
            String licenseType = parts[2];
            int maxUsers = Integer.parseInt(parts[3]);

            // So sánh active key
            if (!licensedActiveKey.equals(cleanActiveKey)) {
                log.info("License key không hợp lệ: Không khớp với máy này");
                licenseInfo.setMessage(MessageConstants.MSG_INVALID_LICENSE);
                return licenseInfo;
            }

            // Kiểm tra thời hạn
            if (System.currentTimeMillis() > expiryTime) {
                log.info("License đã hết hạn");
                licenseInfo.setMessage(MessageConstants.MSG_LICENSE_EXPIRED);
                return licenseInfo;
            }

            // Activation date is the time of this check, not when the license was first activated.
            licenseInfo.setActivated(true);
            licenseInfo.setLicenseType(licenseType);
            licenseInfo.setMaxUsers(maxUsers);
            licenseInfo.setActivationDate(DateTimeUtils.formatDate(new Date()));
            licenseInfo.setExpiryDate(DateTimeUtils.formatDate(new Date(expiryTime)));
            // Bỏ qua so sánh version, chỉ lấy version hiện tại
            Properties cloud24Props = propertiesUtils.getCloud24Properties();
            licenseInfo.setVersion(cloud24Props.getProperty(AppConstants.KEY_VERSION, ""));
        } catch (Exception e) {
            log.error("Lỗi khi kích hoạt license: {}, ", e.getMessage(), e);
        }
        return licenseInfo;
    }

    /**
     * Format string thành dạng XXXXX-XXXXX-XXXXX-...
     */
    private static String formatLicenseKey(String key) {
        // Uppercasing changes the ciphertext characters, so decryptAES must accept the uppercased
        // form when checkLicense passes it back.
        key = key.toUpperCase();
        StringBuilder formatted = new StringBuilder();
        int segmentSize = 5;

        for (int i = 0; i < key.length(); i++) {
            // Groups of 5 with no length limit, e.g. 12 characters give "XXXXX-XXXXX-XX".
            if (i > 0 && i % segmentSize == 0) {
                formatted.append("-");
            }
            formatted.append(key.charAt(i));
        }

        return formatted.toString();
    }

    /**
     * Lấy thông tin version hiện tại
     */
    public String getCurrentVersion() {
        // Lấy properties
        Properties cloud24Properties = propertiesUtils.getCloud24Properties();
        // Throws if getCloud24Properties returns null, since no null check is made here.
        String version = StringUtils.defaultString(cloud24Properties.getProperty(AppConstants.KEY_VERSION, ""));
        if (StringUtils.isEmpty(version)) {
            log.info("Không tìm thấy version trong file {}, trả về rỗng", AppConstants.CLOUD24_PROPS_FILENAME);
        }
        return version;
    }

    public LicenseManager(PropertiesUtils propertiesUtils) {
        this.propertiesUtils = propertiesUtils;
    }
}
