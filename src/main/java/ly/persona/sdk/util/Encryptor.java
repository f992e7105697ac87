/*
 * Builds a DES key from the key's UTF-8 bytes, encrypts the text's UTF-8 bytes in ECB mode, and
 * returns Base64 without line breaks.
 */
package ly.persona.sdk.util;

import android.util.Base64;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * Encrypts text for the backend: DES with an 8-character key, PKCS5 padding, Base64 output.
 */
public final class Encryptor {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    public String encrypt(String key, String text) throws Exception {
        SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        // DESKeySpec uses the first 8 bytes and throws InvalidKeyException when fewer are given;
        // characters outside ASCII take more than one byte each.
        cipher.init(Cipher.ENCRYPT_MODE, factory.generateSecret(new DESKeySpec(key.getBytes(UTF_8))));
        return Base64.encodeToString(cipher.doFinal(text.getBytes(UTF_8)), Base64.NO_WRAP);
    }
}
