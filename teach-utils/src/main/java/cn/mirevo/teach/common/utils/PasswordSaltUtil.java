/*
 * Turns a salt and a password into a 64-character lowercase hex string with PBKDF2 over
 * HMAC-SHA256. Both inputs are checked for null first, and the key spec's copy of the password is
 * cleared on success and on failure alike.
 */
package cn.mirevo.teach.common.utils;

import com.google.common.base.Preconditions;
import com.google.common.io.BaseEncoding;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * 密码加盐：以登录名(手机号)为盐，PBKDF2WithHmacSHA256 派生出64位十六进制串。
 * 同一盐和密码得到同一结果，所以校验时把输入的密码用同一盐再算一次，与库中的值比较即可。
 */
public class PasswordSaltUtil {

    /**
     * Every stored hash depends on this count, so changing it means existing stored values no
     * longer match.
     */
    private static final int ITERATIONS = 10000;

    /**
     * This is the derived key length in bits: 256 bits are 32 bytes, which base16 writes as 64 hex
     * characters.
     */
    private static final int KEY_LENGTH = 256;

    public static String encryPassword(String salt, String password) {
        Preconditions.checkArgument(salt != null, "salt is null");
        Preconditions.checkArgument(password != null, "password is null");
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt.getBytes(StandardCharsets.UTF_8),
                ITERATIONS, KEY_LENGTH);
        try {
            byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            return BaseEncoding.base16().lowerCase().encode(hash);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("password hash failed", e);
        } finally {
            spec.clearPassword();
        }
    }
}
