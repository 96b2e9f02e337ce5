/*
 * Holds shared user-facing messages, in Vietnamese, for invalid and expired licenses.
 */
package com.util;

public class MessageConstants {
	public static final String MSG_INVALID_LICENSE = "License không hợp lệ.";
	public static final String MSG_LICENSE_EXPIRED = "License đã hết hạn.";

}
