package com.util;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hex, hashing and AES helpers for the license key and the license file.
 */
public class HashUtils {
    private static final Logger log = LoggerFactory.getLogger(HashUtils.class);
    /**
     * ECB uses no IV, so the same text and secret always give the same hex. PKCS5 always adds
     * padding: 10 bytes become 16, and 16 bytes become 32.
     */
    private static final String AES_TRANSFORMATION = "AES/ECB/PKCS5Padding";

    private HashUtils() {
    }

    public static String bytesToHex(byte[] bytes) {
        // For example, the bytes 0x0a and 0xff give "0AFF".
        return HexFormat.of().withUpperCase().formatHex(bytes);
    }

    private static byte[] sha256(byte[] data) {
        try {
            // Every Java platform must provide SHA-256, so this only turns a checked exception
            // into an unchecked one.
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is not available", e);
        }
    }

    /**
     * The AES key is the first 16 bytes of the SHA-256 of the secret, so a secret of any length
     * works.
     */
    private static Cipher cipher(int mode, String secret) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
        // Keeping 16 of the 32 digest bytes selects AES-128.
        cipher.init(mode, new SecretKeySpec(Arrays.copyOf(sha256(secret.getBytes(StandardCharsets.UTF_8)), 16), "AES"));
        return cipher;
    }

    /**
     * Encrypts the text with AES and returns the cipher text as upper-case hex, or null when it
     * cannot be encrypted.
     */
    public static String encryptAES(String text, String secret) {
        try {
            // A null text or secret throws inside the try, so it also ends as null.
            return bytesToHex(cipher(Cipher.ENCRYPT_MODE, secret).doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            log.error("AES encryption failed: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Decrypts upper- or lower-case hex cipher text; null when it cannot be decrypted (wrong
     * secret, bad hex or bad padding).
     */
    public static String decryptAES(String hex, String secret) {
        try {
            // trim() lets a trailing newline from a file through. Inner spaces or an odd number of
            // hex digits still fail.
            byte[] plain = cipher(Cipher.DECRYPT_MODE, secret).doFinal(HexFormat.of().parseHex(hex.trim()));
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Logged at debug only, so refused keys don't fill the error log.
            log.debug("AES decryption failed: {}", e.getMessage());
            return null;
        }
    }

    /**
     * The first 8 upper-case hex characters of the text's SHA-256.
     */
    public static String createChecksum(String text) {
        // Unlike the AES methods, this throws on a null text.
        return bytesToHex(sha256(text.getBytes(StandardCharsets.UTF_8))).substring(0, 8);
    }

    /**
     * The SHA-256 of the file's bytes as upper-case hex, or an empty string when it can't be read.
     */
    public static String hashFile(Path path) {
        try {
            return bytesToHex(sha256(Files.readAllBytes(path)));
        } catch (Exception e) {
            log.warn("Cannot hash file {}: {}", path, e.getMessage());
            // A real hash is always 64 hex characters, so this result never equals one.
            return "";
        }
    }
}
