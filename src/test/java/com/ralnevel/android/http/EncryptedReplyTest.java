package com.ralnevel.android.http;

import static org.junit.Assert.assertEquals;

import com.ralnevel.android.eventedge.HttpClientRunner;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** A reply encrypted the way /work/plan/sync-format.md §2 tells the server decrypts. */
@RunWith(HttpClientRunner.class)
@Config(application = android.app.Application.class)
public class EncryptedReplyTest {

    @Test
    public void serverEncryptedReplyDecrypts() throws Exception {
        String text = "[{\"log_id\":3,\"query\":\"DELETE FROM event_agendas WHERE agenda_id = 'é'\"}]";
        String key = AES256Cipher.mySecrectKey;

        // server side
        PublicKey pub = KeyFactory.getInstance("RSA").generatePublic(
                new X509EncodedKeySpec(Base64.getDecoder().decode(RSAEncryption.MY_PUBLIC_KEY)));
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, pub);
        String header = Base64.getEncoder().encodeToString(rsa.doFinal(key.getBytes("UTF-8")));
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"), new IvParameterSpec(iv));
        byte[] cipherText = aes.doFinal(text.getBytes("UTF-8"));
        byte[] body = new byte[16 + cipherText.length];
        System.arraycopy(iv, 0, body, 0, 16);
        System.arraycopy(cipherText, 0, body, 16, cipherText.length);

        assertEquals(32, key.length());
        assertEquals(text, AES256Cipher.decrypt(body, RSAEncryption.decryptKey(header)));
    }
}
