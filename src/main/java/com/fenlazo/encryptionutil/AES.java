/*
 * Encrypts UTF-8 text with a key taken from the UTF-8 bytes of a string and returns single-line
 * Base64. The key must come to 16, 24 or 32 bytes; other lengths make init throw
 * InvalidKeyException.
 */
package com.fenlazo.encryptionutil;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/ECB/PKCS5Padding 加密，结果为Base64
 */
public class AES {

    public static String encrypt(String data, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
        return BASE64.encoder(cipher.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }
}
