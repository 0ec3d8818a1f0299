/*
 * Hashes a string with SHA-256 over its UTF-8 bytes and returns lowercase hex, always 64
 * characters. A null input and any failure both give an empty string, so callers cannot tell the
 * two apart.
 */
package com.ralneza.info;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Turns device ids into a one-way digest, so logs can tell ids apart without showing them.
 */
public class EncryptUtil {

    /**
     * Returns the hex SHA-256 digest of the value, or "" for null.
     */
    public static String encryptString(String value) {
        if (value == null) {
            return "";
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // For a Byte argument, %02x adds 256 to negative values, so -1 prints as ff rather
                // than ffffffff, and 10 prints as 0a.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
