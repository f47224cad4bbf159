/*
 * Wraps android.util.Base64 with NO_WRAP, so encoded text carries no line breaks; AES and RSA
 * produce their output through encoder.
 */
package com.fenlazo.encryptionutil;

import android.util.Base64;

public class BASE64 {

    public static byte[] decoderByte(String data) {
        return Base64.decode(data, Base64.NO_WRAP);
    }

    public static String encoder(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
