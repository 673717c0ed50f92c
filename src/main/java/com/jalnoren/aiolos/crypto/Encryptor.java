/*
 * The key must be 16, 24 or 32 bytes or Cipher.init throws, which @SneakyThrows passes on
 * unchecked. Padding always adds at least one byte, so 20 input bytes give 32, and 16 give 32.
 */
package com.jalnoren.aiolos.crypto;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import lombok.SneakyThrows;

/**
 * AES of the request JSON with the KeyUtil key.
 */
public class Encryptor {

    @SneakyThrows
    public static byte[] encrypt(String data, byte[] key) {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }
}
