// Stands in for the licensing library's AESObfuscator, written from its callers: AES encryption of
// stored values under a key derived from the salt, package name and device id, with an HMAC so that
// only text it wrote for that key reads back. The same value gives the same text (fixed IV).
package com.google.android.vending.licensing;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AESObfuscator {
    private static final int MAC_LENGTH = 32;

    private final SecretKeySpec aesKey;
    private final IvParameterSpec iv;
    private final SecretKeySpec macKey;

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
        try {
            // 32 bytes AES key, 16 bytes IV, 32 bytes HMAC key
            PBEKeySpec spec = new PBEKeySpec((applicationId + deviceId).toCharArray(), salt, 1024, 80 * 8);
            byte[] material = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
            aesKey = new SecretKeySpec(Arrays.copyOfRange(material, 0, 32), "AES");
            iv = new IvParameterSpec(Arrays.copyOfRange(material, 32, 48));
            macKey = new SecretKeySpec(Arrays.copyOfRange(material, 48, 80), "HmacSHA256");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Key derivation unavailable", e);
        }
    }

    public String obfuscate(String original, String key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, aesKey, iv);
            byte[] encrypted = cipher.doFinal(original.getBytes(StandardCharsets.UTF_8));
            byte[] out = Arrays.copyOf(encrypted, encrypted.length + MAC_LENGTH);
            System.arraycopy(mac(encrypted, key), 0, out, encrypted.length, MAC_LENGTH);
            return Base64.getEncoder().encodeToString(out);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Encryption unavailable", e);
        }
    }

    public String unobfuscate(String obfuscated, String key) throws ValidationException {
        try {
            byte[] in = Base64.getDecoder().decode(obfuscated);
            if (in.length < MAC_LENGTH) {
                throw new ValidationException("Too short");
            }
            byte[] encrypted = Arrays.copyOf(in, in.length - MAC_LENGTH);
            if (!MessageDigest.isEqual(mac(encrypted, key), Arrays.copyOfRange(in, encrypted.length, in.length))) {
                throw new ValidationException("Not written for this key");
            }
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, aesKey, iv);
            return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            throw new ValidationException(e.getMessage());
        }
    }

    // HMAC over the encrypted bytes followed by the key they were written for
    private byte[] mac(byte[] encrypted, String key) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(macKey);
        mac.update(encrypted);
        return mac.doFinal(key.getBytes(StandardCharsets.UTF_8));
    }
}
