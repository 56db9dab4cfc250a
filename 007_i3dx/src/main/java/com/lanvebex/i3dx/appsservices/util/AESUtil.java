package com.lanvebex.i3dx.appsservices.util;

import jakarta.json.JsonObject;

import java.security.InvalidKeyException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.LoggerFactory;

/**
 * Class that implement AES encryption
 *
 */
public class AESUtil {
    /**
     * The key is the UTF-8 encoding of keyString, so it must be exactly 16 bytes long for AES-128.
     * A 16-character string that has any non-ASCII character encodes to more bytes and is
     * rejected.
     */
    private final String UNICODE_FORMAT = "UTF-8";
    private final String algorithm;
    private final String baseAlgorithm = "AES";
    private byte[] key;

    /**
     * Constructor
     * 
     * @param keyString key used to encrypt
     * @throws Exception when key length is incorrect
     */
    public AESUtil(String keyString) throws Exception {
        int aesKeyLength = 16;
        try {
            this.key = keyString.getBytes(UNICODE_FORMAT);
            this.algorithm = "AES/ECB/PKCS5Padding";
            if (this.key.length != aesKeyLength) {
                throw new InvalidKeyException(
                        "Ley length must be " + aesKeyLength + " bytes, provided key is " + this.key.length + " bytes long");
            }
        } catch (Exception e) {
            LoggerFactory.getLogger(AESUtil.class).error("AESUtil Exception in constructor", e);
            // Every failure is logged here and then rethrown as a plain Exception that carries
            // only the message. The original exception type and its cause are not passed on. A
            // null keyString ends up here too.
            throw new Exception(e.getMessage());
        }
    }

    private Cipher getCipher() throws Exception {
        try {
            // A new Cipher is created on every call, so encrypt and decrypt never share cipher
            // state.
            return Cipher.getInstance(this.algorithm);
        } catch (Exception e) {
            LoggerFactory.getLogger(AESUtil.class).error("AESUtil Exception in getCipher", e);
            throw new Exception(e.getMessage());
        }
    }

    /**
     * Method that do the encryption
     * 
     * @param message message to encrypt
     * @return encrypted bytes
     * @throws Exception when padding is incorrect
     */
    public byte[] encrypt(String message) throws Exception {
        try {
            final Cipher cipher = this.getCipher();

            // compute the key
            final SecretKeySpec key = new SecretKeySpec(this.key, this.baseAlgorithm);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return cipher.doFinal(message.getBytes(this.UNICODE_FORMAT));
        } catch (Exception e) {
            LoggerFactory.getLogger(AESUtil.class).error("AESUtil Exception in encrypt", e);
            throw new Exception(e.getMessage());
        }

    }

    /**
     * Return a URL safe AES-ECB encoded string. Encryption is AES so use a 16 char
     * key and UTF-8 charset
     * 
     * @param message data to encrypt
     * @return encrypted data encoded with safe base64
     */
    public String encryptAndBase64URLEncode(String message) throws Exception {
        // The output is URL-safe Base64 without padding, so it can go straight into a URL or a
        // query parameter.
        return org.apache.commons.codec.binary.Base64.encodeBase64URLSafeString(encrypt(message));
    }

    /**
     * Method that do the decryption
     * 
     * @param encryptedMessage message to decrypt
     * @return decrypted bytes
     */
    public byte[] decrypt(byte[] encryptedMessage) throws Exception {
        try {
            final Cipher cipher = getCipher();

            // create a key
            final SecretKeySpec key = new SecretKeySpec(this.key, this.baseAlgorithm);
            cipher.init(Cipher.DECRYPT_MODE, key);
            return cipher.doFinal(encryptedMessage);
        } catch (Exception e) {
            LoggerFactory.getLogger(AESUtil.class).error("AESUtil Exception in decrypt", e);
            throw new Exception(e.getMessage());
        }
    }

    public String decryptBase64URLEncoded(String message) throws Exception {
        return new String(decrypt(org.apache.commons.codec.binary.Base64.decodeBase64(message)));
    }

    /**
     * This is two-layer decryption. "key" holds the inner key, encrypted with this instance's key,
     * and it must decrypt to 16 UTF-8 bytes. "data" is encrypted with that inner key. Any failure,
     * including a missing field, returns "" instead of throwing.
     */
    public String decrypt(JsonObject jsonDataEncrypted) {
        try {
            String encryptedData = jsonDataEncrypted.getString("data");
            String decryptKey = decryptBase64URLEncoded(jsonDataEncrypted.getString("key"));

            AESUtil util2 = new AESUtil(decryptKey);
            return util2.decryptBase64URLEncoded(encryptedData);
        } catch (Exception e) {
            return "";
        }
    }
}
