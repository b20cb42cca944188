package cn.evvinix.run.utils;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as lower-case hex.
 */
public class MD5Util {

    /** The 32-character hex digest of the UTF-8 bytes of content. */
    public static String md5(String content) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(content.getBytes(Charset.forName("UTF-8")));
            StringBuilder sb = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The first length characters of the digest, left-padded with pad when length exceeds it. */
    public static String md5Padded(String content, int length, char pad) {
        String hex = md5(content);
        if (hex.length() >= length) {
            return hex.substring(0, length);
        }
        StringBuilder sb = new StringBuilder(length);
        for (int i = hex.length(); i < length; i++) {
            sb.append(pad);
        }
        return sb.append(hex).toString();
    }
}
