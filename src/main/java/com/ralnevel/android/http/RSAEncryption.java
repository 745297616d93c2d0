package com.ralnevel.android.http;

import android.util.Base64;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;

/**
 * RSA key pair of this client. The public key goes to the server ("pub-key" header), which sends
 * the reply's AES key back encrypted with it ("Semm-key" header).
 */
public class RSAEncryption {

    private static final KeyPair KEY_PAIR = generate();

    /** X.509 public key, Base64 without line breaks. */
    public static String MY_PUBLIC_KEY = Base64.encodeToString(KEY_PAIR.getPublic().getEncoded(), Base64.NO_WRAP);

    private static KeyPair generate() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Decrypts the Base64 RSA/ECB/PKCS1Padding cipher text of a key with the private key. */
    public static String decryptKey(String encryptedKey) throws Exception {
        if (encryptedKey == null) {
            throw new IllegalArgumentException("No encrypted key");
        }
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, KEY_PAIR.getPrivate());
        return new String(cipher.doFinal(Base64.decode(encryptedKey, Base64.DEFAULT)), "UTF-8");
    }
}
