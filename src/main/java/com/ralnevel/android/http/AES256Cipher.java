package com.ralnevel.android.http;

import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256 for encrypted server replies: the key is a 32-character string, the body is a 16-byte
 * IV followed by the AES/CBC/PKCS5Padding cipher text of the UTF-8 reply.
 */
public class AES256Cipher {

    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    /** This client's own key, sent in the "semm-key" request header; the server may reply with it. */
    public static String mySecrectKey = randomKey();

    private static String randomKey() {
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder(32);
        for (int i = 0; i < 32; i++) {
            sb.append(ALPHABET.charAt(random.nextInt(ALPHABET.length())));
        }
        return sb.toString();
    }

    /** Decrypts an encrypted reply body with the given 32-character key. */
    public static String decrypt(byte[] body, String key) throws Exception {
        if (key == null || body == null || body.length < 16) {
            throw new IllegalArgumentException("No key or no encrypted body");
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"),
                new IvParameterSpec(Arrays.copyOfRange(body, 0, 16)));
        return new String(cipher.doFinal(body, 16, body.length - 16), "UTF-8");
    }
}
