/*
 * Wraps the standard Java crypto providers for hex digests of UTF-8 text, for AES keys that are
 * random per instance or derived from a passphrase, and for AES in CBC mode with PKCS5 padding
 * over byte arrays. encryptByteArray and decryptByteArray form a pair: the second expects the
 * layout the first writes and must get the same key. The hex helpers convert digests and encrypted
 * bytes to and from text.
 */
package com.fenvelio.sintom.lib.utils;

import com.fenvelio.sintom.tools.Log;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hashes, key derivation and AES encryption of byte arrays. Encrypted data starts with its
 * random 16-byte IV.
 */
public class Crypto {

    private static final String TAG = "Crypto";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    /**
     * Stays null when no AES KeyGenerator is available, because the constructor only logs that
     * failure.
     */
    private SecretKey mKey = null;

    /**
     * Each instance encrypts with a fresh random key of its own.
     */
    public Crypto() {
        try {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256);
            mKey = generator.generateKey();
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    public byte[] encrypt(String text) throws GeneralSecurityException {
        // The text is encoded as UTF-8 first, so whoever decrypts the result must decode the bytes
        // as UTF-8 to get the string back.
        return encryptByteArray(mKey, text.getBytes(StandardCharsets.UTF_8));
    }

    public static String sha1(String text) {
        return hash("SHA-1", text);
    }

    public static String sha256(String text) {
        return hash("SHA-256", text);
    }

    private static String hash(String algorithm, String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            return bytesToHex(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, e.getMessage(), e);
            // A missing algorithm yields an empty string instead of an exception, so callers never
            // see the failure except in the log.
            return "";
        }
    }

    /**
     * Derives an AES-256 key from a passphrase; null if that can't be done.
     */
    public static SecretKey generateKey(String passphrase) {
        try {
            // The 32-byte SHA-256 digest of the UTF-8 passphrase becomes the raw key, which makes
            // an AES-256 key. The same passphrase always gives the same key.
            byte[] key = MessageDigest.getInstance("SHA-256").digest(passphrase.getBytes(StandardCharsets.UTF_8));
            return new SecretKeySpec(key, "AES");
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, e.getMessage(), e);
            return null;
        }
    }

    public static byte[] encryptByteArray(SecretKey key, byte[] data) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        // A new IV is drawn on each call, so encrypting the same data twice gives different
        // output.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(data);
        // copyOf copies the IV into a longer array padded with zeros, and the ciphertext then
        // fills the rest. For example, 5 bytes of data pad to one 16-byte block, so the result is
        // 32 bytes.
        byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
        System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
        return result;
    }

    public static byte[] decryptByteArray(SecretKey key, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The first 16 bytes are read as the IV and only the bytes after them are decrypted. Input
        // shorter than 16 bytes is rejected when the IV is built.
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(data, 0, IV_LENGTH));
        return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // For a negative byte, %02x prints its unsigned value, so -1 becomes "ff". Every byte
            // gives exactly two lowercase digits.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    public static byte[] hexToBytes(String hex) {
        // Integer division drops a trailing odd character, so "abc" yields the single byte 0xab.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // parseInt reads each pair as a value from 0 to 255, and the cast keeps the low 8
            // bits, so "ff" becomes -1. A non-hex pair throws NumberFormatException.
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }
}
