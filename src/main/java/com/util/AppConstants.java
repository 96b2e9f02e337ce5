package com.util;

/**
 * 
 * <p>
 * AppConstants Chứa các hằng số dùng chung cho toàn bộ dự án.
 * </p>
 * 
 */
public class AppConstants {
	// Không cho phép khởi tạo instance
	private AppConstants() {
	}

	/**
	 * Folder and file names are relative to the working directory.
	 */
	public static final String LICENSE_FOLDER = "license";
	public static final String LICENSE_PROPS_FILENAME = "license.lic";
	public static final String CLOUD24_PROPS_FILENAME = "cloud24.properties";
	public static final String USER_PROPS_FILENAME = "user.properties";

	public static final String KEY_ACTIVE = "active_key";
	/**
	 * Also the key under which the license file hash is stored in the cloud24 properties file.
	 */
	public static final String KEY_LICENSE = "license_key";

	public static final String KEY_VERSION = "VERSION";
	public static final String KEY_USERNAME = "username";
	public static final String KEY_PASSWORD = "password";
	public static final String KEY_PRIVATE_CLOUD_URL = "PRIVATE_CLOUD_URL";
}
