/*
 * Provides AES-CBC encryption with PKCS5 padding, plus URL-safe Base64 helpers. Ciphertexts are
 * laid out as a 16-byte IV followed by the encrypted bytes, a format that processWithAesCipher
 * both writes and reads back. encryptAndEncode derives a 128-bit key from a password through
 * truncated SHA-256, encrypts, and Base64-encodes the result. The public methods log most failures
 * and return null instead of throwing, so callers must check for null.
 */
package com.beltavio.crypto;

import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {

    public static final String UTF_8 = "UTF-8";

    public static final String ALGORITHM_AES = "AES";
    public static final String ALGORITHM_SHA256 = "SHA-256";
    public static final String TRANSFORMATION_AES_CBC_PKCS5PADDING = "AES/CBC/PKCS5Padding";

    public static final String TAG = CryptoUtil.class.getSimpleName();

    /**
     * <h1>Public Method <i>encryptAndEncode</i></h1>
     * <hr>
     * <p/>
     * encrypt string with given password and returns encrypted and encoded string
     * <p/>
     *
     */
    public static String encryptAndEncode(String cleartext, String password) {
        String encoded = null;
        byte[] encrypted = null;
        try {
            encrypted = encryptAes(cleartext, password, true);
            if (encrypted != null) {
                encoded = toBase64UrlData(encrypted);

                // Round-trip check: the encoded text is decoded and compared with the ciphertext;
                // a mismatch throws, and the catch below logs it.
                if (!Arrays.equals(fromBase64UrlData(encoded), encrypted))
                    throw new RuntimeException("base64 error");
            }
        } catch (Exception e) {
            Log.e(TAG, "encryptAndEncode failed", e);
        }
        return encoded;
    }

    /**
     * <h1>Public, static Method <i>toBase64UrlData</i></h1>
     * <hr>
     * <p/>
     * creates a URL-safe Base64-encoded string from given bytes.
     * <p/>
     *
     */
    public static String toBase64UrlData(byte[] bytes) {
        // URL_SAFE swaps '+' and '/' for '-' and '_'; all other encoding flags stay at their
        // defaults.
        return android.util.Base64.encodeToString(bytes, android.util.Base64.URL_SAFE);
    }

    /**
     * <h1>Public, static Method <i>fromBase64UrlData</i></h1>
     * <hr>
     * <p/>
     * decodes a URL-safe base64-encoded string. returns null, if decoding fails.
     * <p/>
     *
     */
    public static byte[] fromBase64UrlData(String base64) {
        byte[] bytes = null;
        try {
            // Malformed input raises IllegalArgumentException, which is logged, leaving null as
            // the result.
            bytes = android.util.Base64.decode(base64, android.util.Base64.URL_SAFE);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "could not decode base64: '" + base64 + "'");
        }
        return bytes;
    }

    /**
     * <h1>Public, static Method <i>encryptAes</i></h1>
     * <hr>
     * <p/>
     * Encrypts data using AES of the provided password. Returns the encrypted data or null if encryption fails.
     * <p/>
     *
     */
    public static byte[] encryptAes(byte[] aData, byte[] aPassword) {
        byte[] encrypted = null;
        try {
            encrypted = processWithAesCipher(aData, aPassword, Cipher.ENCRYPT_MODE);
        } catch (Exception e) {
            Log.e(TAG, "AES encryption failed failed!", e);
        }
        return encrypted;
    }

    /**
     * <h1>Public, static Method <i>decryptAes</i></h1>
     * <hr>
     * <p/>
     * Decrypts data using AES. Returns the decrypted data or null if decryption fails.
     * <p/>
     *
     */
    public static byte[] decryptAes(byte[] aData, byte[] aPassword) {
        byte[] clearText = null;
        try {
            // Only GeneralSecurityException is caught, so, for example, a null aData leaves this
            // method as a NullPointerException.
            clearText = processWithAesCipher(aData, aPassword, Cipher.DECRYPT_MODE);
        } catch (GeneralSecurityException e) {
            Log.e(TAG, "AES encryption failed failed!", e);
        }
        return clearText;
    }

    /**
     * <h1>Private, static Method <i>processWithAesCipher</i></h1>
     * <hr>
     * <p/>
     * encrypts or decrypts data with AES using the provided password, depending on the given cipher mode.
     * <p/>
     *
     */
    private static byte[] processWithAesCipher(byte[] aData, byte[] aPassword, int anOpMode) throws GeneralSecurityException {
        byte[] retData;

        Cipher cipher = getAesCipher(aPassword, anOpMode);
        if (anOpMode == Cipher.DECRYPT_MODE) {
            // The first 16 bytes, one AES block, are the IV written by prependIv; shorter input
            // cannot hold one, and the rest is the ciphertext.
            if (aData.length < 16)
                throw new GeneralSecurityException("data too short");
            cipher.init(anOpMode, new SecretKeySpec(aPassword, ALGORITHM_AES), new IvParameterSpec(aData, 0, 16));
            return cipher.doFinal(aData, 16, aData.length - 16);
        }
        // The cipher was initialized without an IV, so the provider chose one; getIV returns it
        // and it is stored in front of the output, e.g. 5 plaintext bytes pad to 16 and yield 32
        // bytes in total.
        retData = prependIv(cipher.getIV(), cipher.doFinal(aData));

        return retData;
    }

    private static Cipher getAesCipher(byte[] key, int anOpMode) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {
        SecretKeySpec skeySpec = new SecretKeySpec(key, ALGORITHM_AES);

        Cipher cipher = Cipher.getInstance(TRANSFORMATION_AES_CBC_PKCS5PADDING);
        // Decryption is left uninitialized here because its IV is only known once
        // processWithAesCipher reads it from the data.
        if (anOpMode != Cipher.DECRYPT_MODE)
            cipher.init(anOpMode, skeySpec);
        return cipher;
    }

    public static byte[] encryptAes(String cleartext, String password, boolean secure) {
        byte[] encrypted = null;
        try {

            byte[] key = password.getBytes(UTF_8);
            // SHA-256 gives 32 bytes, truncated to 16 for AES-128; without secure the raw UTF-8
            // bytes are the key and must be 16, 24 or 32 bytes long, or init fails and null is
            // returned.
            if (secure)
                key = hashSha256(key, 16); // make password 128-bit
            SecretKeySpec skeySpec = new SecretKeySpec(key, ALGORITHM_AES);

            Cipher cipher = Cipher.getInstance(TRANSFORMATION_AES_CBC_PKCS5PADDING);
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            encrypted = prependIv(cipher.getIV(), cipher.doFinal(cleartext.getBytes()));
        } catch (Exception e) {
            Log.e(TAG, "encryptAES failed!", e);
        }
        return encrypted;
    }

    public static byte[] createKey(String text, int length) {
        // The result is always length bytes: the UTF-8 text is truncated or padded with zeros,
        // e.g. "abc" with length 16 gives 3 text bytes then 13 zeros.
        byte[] bytes = new byte[length];
        Arrays.fill(bytes, (byte) 0);
        byte[] textBytes = text.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(textBytes, 0, bytes, 0, Math.min(length, textBytes.length));
        return bytes;
    }

    public static byte[] hashSha256(byte[] key, int keyLen) {
        byte[] keyBytes = null;
        try {
            MessageDigest sha256 = MessageDigest.getInstance(ALGORITHM_SHA256);
            keyBytes = sha256.digest(key);
            // copyOf truncates the 32-byte digest, or pads it with zeros if keyLen exceeds 32.
            keyBytes = Arrays.copyOf(keyBytes, keyLen); // use only the first keyLen bytes
        } catch (NoSuchAlgorithmException e) {
            // On a missing SHA-256 provider null is returned, which makes the SecretKeySpec in
            // encryptAes throw and that method return null.
            Log.e(TAG, ALGORITHM_SHA256 + " not available", e);
        }
        return keyBytes;
    }

    private static byte[] prependIv(byte[] iv, byte[] data) {
        // Output is the IV followed by the data, the layout the decrypt path splits at byte 16.
        byte[] result = new byte[iv.length + data.length];
        System.arraycopy(iv, 0, result, 0, iv.length);
        System.arraycopy(data, 0, result, iv.length, data.length);
        return result;
    }
}
