// Stand-in for the host framework's CryptoUtil: reversible AES encryption of stored secrets, the key
// derived from the crypt tag (a server-wide default when none is given), text in Base64.
package com.zoho.framework.utils.crypto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The key is the first 16 bytes of the tag's SHA-256 digest, so text decrypts only under the tag
 * that encrypted it; the default tag is read once, when the class loads.
 */
public class CryptoUtil
{
    private static final String DEFAULT_TAG = System.getProperty("opm.crypt.tag", "server-default-crypt-tag");

    private static SecretKeySpec key(String tag) throws Exception
    {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(tag.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
    }

    public static String encrypt(String plain, int type) throws Exception
    {
        return encrypt(plain, type, DEFAULT_TAG);
    }

    public static String encrypt(String plain, int type, String tag) throws Exception
    {
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, key(tag));
        return Base64.getEncoder().encodeToString(c.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
    }

    public static String decrypt(String cipherText, int type) throws Exception
    {
        return decrypt(cipherText, type, DEFAULT_TAG);
    }

    public static String decrypt(String cipherText, int type, String tag) throws Exception
    {
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, key(tag));
        return new String(c.doFinal(Base64.getDecoder().decode(cipherText)), StandardCharsets.UTF_8);
    }
}
