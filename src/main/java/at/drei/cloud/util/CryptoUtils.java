/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, using a key string
 * returned by the native getKey from the crypto_utils library loaded when the class initialises.
 * Both directions derive the 16-byte AES key as the first half of the SHA-256 digest of that
 * string. They exchange Base64 text whose first 16 decoded bytes are the random IV and the rest
 * the ciphertext. The public methods log any failure and return null instead of throwing.
 */
package at.drei.cloud.util;

import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils {

    private static final String LOG_TAG = CryptoUtils.class.getSimpleName();

    private static final int KEY_SIZE = 16;
    private static final int IV_SIZE = 16;

    static {
        // Must run before getKey is first called; if the library cannot be loaded, class
        // initialisation fails.
        System.loadLibrary("crypto_utils");
    }

    public static String encrypt(String input) {
        try {
            return encryptInterally(input, getKey());

        } catch (Exception e) {
            Log.e(LOG_TAG, "Encryption failed!", e);
        }

        return null;
    }

    private static String encryptInterally(String input, String key) throws Exception {
        byte[] inputBytes = input.getBytes(StandardCharsets.UTF_8);

        // A fresh IV on each call makes the same input encrypt to different output every time;
        // decryptInternally reads it back from the first 16 bytes.
        byte[] iv = new byte[IV_SIZE];
        SecureRandom random = new SecureRandom();
        random.nextBytes(iv);

        IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);

        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
        messageDigest.update(key.getBytes(StandardCharsets.UTF_8));

        // Keeps 16 of the 32 digest bytes, which selects AES-128.
        byte[] keyBytes = new byte[KEY_SIZE];
        byte[] digest = messageDigest.digest();
        System.arraycopy(digest, 0, keyBytes, 0, KEY_SIZE);

        SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);

        byte[] encrypted = cipher.doFinal(inputBytes);

        // Layout is IV then ciphertext: a 5-byte input pads to 16 bytes, giving 32 bytes before
        // Base64.
        byte[] encryptedIVAndEnc = new byte[IV_SIZE + encrypted.length];
        System.arraycopy(iv, 0, encryptedIVAndEnc, 0, IV_SIZE);
        System.arraycopy(encrypted, 0, encryptedIVAndEnc, IV_SIZE, encrypted.length);

        return EncodingUtils.encodeBase64(encryptedIVAndEnc);
    }

    public static String decrypt(String input) {
        try {
            return decryptInternally(input, getKey());

        } catch (Exception e) {
            Log.e(LOG_TAG, "Decryption failed!", e);
        }

        return null;
    }

    private static String decryptInternally(String input, String key) throws Exception {
        byte[] decodedInput = EncodingUtils.decodeBase64(input);
        // Input of fewer than 16 decoded bytes makes the arraycopy throw, which decrypt logs and
        // turns into null, the same as a padding failure.
        if (decodedInput != null) {
            byte[] decrypted = decodedInput;

            byte[] ivBytes = new byte[IV_SIZE];
            System.arraycopy(decrypted, 0, ivBytes, 0, ivBytes.length);
            IvParameterSpec ivParameterSpec = new IvParameterSpec(ivBytes);

            byte[] inputBytes = new byte[decrypted.length - ivBytes.length];
            System.arraycopy(decrypted, ivBytes.length, inputBytes, 0, inputBytes.length);

            byte[] keyBytes = new byte[KEY_SIZE];
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.update(key.getBytes(StandardCharsets.UTF_8));
            System.arraycopy(messageDigest.digest(), 0, keyBytes, 0, KEY_SIZE);

            SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);

            byte[] decryptedBytes = cipher.doFinal(inputBytes);

            return new String(decryptedBytes, StandardCharsets.UTF_8);

        } else {
            throw new IllegalArgumentException("Not a Base64 string!");
        }
    }

    private native static String getKey();

}
