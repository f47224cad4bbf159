/*
 * getPublikKey parses X.509 SubjectPublicKeyInfo bytes into a PublicKey. encode encrypts UTF-8
 * text with that key and returns Base64 through BASE64.encoder.
 */
package com.fenlazo.encryptionutil;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA/ECB/PKCS1Padding 公钥加密，结果为Base64
 */
public class RSA {

    public static PublicKey getPublikKey(byte[] keyBytes) throws Exception {
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
    }

    public static String encode(String data, PublicKey publicKey) throws Exception {
        // PKCS#1 v1.5 padding takes 11 bytes and is random, so each call gives different output
        // for the same text. Input is limited to the key size minus 11 bytes, for example 245
        // bytes for a 2048-bit key, where one Chinese character counts as 3 bytes; longer input
        // makes doFinal throw.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        return BASE64.encoder(cipher.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }
}
