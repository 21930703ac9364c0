/*
 * Turns a token into a short tag that can go in logs without the token: SHA-512 over its UTF-8
 * bytes, Base32-encoded, then cut to 8 characters. A null token or any exception gives "".
 */
package com.renretor.cirrus;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.apache.commons.codec.binary.Base32;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthUtil {
    private static final Logger logger = LoggerFactory.getLogger(AuthStore.class);

    public static String getObscuredTokenHash(String token) {
        if (token == null) {
            return "";
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-512");
            byte[] hashedToken = digest.digest(token.getBytes(StandardCharsets.UTF_8));
            Base32 base32 = new Base32();
            String obscured = base32.encodeToString(hashedToken);
            // The 64-byte digest Base32-encodes to 104 characters with padding, so the cut always
            // applies and keeps only the first 8.
            if (obscured.length() > 8) {
                return obscured.substring(0, 8);
            }
            return obscured;
        } catch (Exception e) {
            logger.error("Error when computing obscured token hash. This is a bug and should never happen: " + e);
            return "";
        }
    }
}
