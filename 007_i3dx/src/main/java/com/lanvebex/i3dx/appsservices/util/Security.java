package com.lanvebex.i3dx.appsservices.util;

import com.lanvebex.i3dx.appsmodel.matrix.MQLCommand;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLFactory;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLStatement;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import matrix.util.MatrixException;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility Class to encrypt/decrypt Strings using a passphrase
 *
 * <p>This class adds a timestamp in addition to the data string before encrypting. This way the same data will never
 * generate the same cipher text.</p>
 *
 * <p>While this class can be used anywhere, it should mostly be server side.</p>
 */
public final class Security {

    private static final Logger LOGGER = LoggerFactory.getLogger(Security.class);

    /**
     * Encrypt and decrypt must use the same transformation, key and IV, or decryption fails with
     * SEC000.
     */
    private static final String ALGORITHM = "AES/CBC/PKCS5Padding";

    /**
     * Changing these bytes makes every earlier ciphertext undecryptable.
     */
    private static final byte[] IV = new byte[] {65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80};

    /**
     * Private constructor to prevent instantiating this class
     * @throws SecurityError
     */
    private Security() throws SecurityError {
        // Throwing also stops instantiation through reflection.
        throw new SecurityError("Utility class can't be instantiated");
    }


    /**
     * Encrypt a string using the DSLauncherKey from the database.
     *
     * This method is a convenience method and should mostly be useful server side. If you are aware of the DSLauncherKey,
     * you will more likely use {@link #encrypt(String, String)} directly.
     * @param data the data to encrypt
     * @param matrix A matrix context used to get the passphrase from the database
     * @return the ciphertext as a String
     * @throws SecurityError
     */
    public static String encrypt(String data, Matrix matrix) throws SecurityError {
        // Every call queries the database for the passphrase.
        String passphrase = getPassphrase(matrix);

        return encrypt(data, passphrase);
    }

    /**
     * Decrypt a string using the DSLauncherKey from the database.
     *
     * This method is a convenience method and should mostly be useful server side. If you are aware of the DSLauncherKey,
     * you will more likely use {@link #decrypt(String, String)} directly.
     * @param data the data to decrypt
     * @param matrix A matrix context used to get the passphrase from the database
     * @return the plaintext as a String
     * @throws SecurityError
     */
    public static String decrypt(String data, Matrix matrix) throws SecurityError {
        String passphrase = getPassphrase(matrix);

        return decrypt(data, passphrase);
    }

    /**
     * Encrypt a string using the specified passphrase
     * @param plainTextData
     * @param passphrase
     * @return
     * @throws SecurityError
     */
    public static String encrypt(String plainTextData, String passphrase) throws SecurityError {

        // A new format is created per call because SimpleDateFormat is not thread-safe.
        DateFormat dateFormat = createDateFormat();

        Date timestamp = new Date();
        // The layout is "<timestamp>|<data>". The timestamp contains no '|', so decrypt splits at
        // the first one and data may itself contain '|'. A null input becomes the text "null".
        String data = dateFormat.format(timestamp) + "|" + String.valueOf(plainTextData);

        LOGGER.debug("Plaintext is\n{}", data);
        try {
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, getKey(passphrase), new IvParameterSpec(IV));
            // URL-safe Base64 without padding; Commons Codec decodeBase64 in decrypt reads both
            // the standard and the URL-safe alphabet.
            String encoded = Base64.encodeBase64URLSafeString(cipher.doFinal(data.getBytes(StandardCharsets.UTF_8)));
            LOGGER.debug("Ciphertext is\n{}", encoded);
            return encoded;
        } catch ( NoSuchPaddingException | NoSuchAlgorithmException | BadPaddingException | IllegalBlockSizeException |
                InvalidAlgorithmParameterException | InvalidKeyException e) {
            LOGGER.error("Exception on encrypt", e);
            throw new SecurityError(e.getMessage());
        }
    }

    /**
     * Decrypt a string using the specified passphrase
     * @param cipheredData the data to decrypt
     * @param passphrase the passphrase to use, should be the same as the one used to encrypt the data
     * @return
     * @throws SecurityError
     */
    public static String decrypt(String cipheredData, String passphrase) throws SecurityError {
        // The default lifespan of 120000 ms is 2 minutes.
        return decrypt(cipheredData, passphrase, 120000);
    }

    /**
     * Decrypt a string using the specified passphrase
     * @param cipheredData the data to decrypt
     * @param passphrase the passphrase to use, should be the same as the one used to encrypt the data
     * @param lifespan defines the number of milliseconds during which the data is considered valid, can be set to 0 to
     *                 disable the check
     * @return the plaintext if everything went fine
     * @throws SecurityError thrown if data is invalid or has expired
     */
    public static String decrypt(String cipheredData, String passphrase, int lifespan) throws SecurityError {
        String plainDataAndDate;

        DateFormat dateFormat = createDateFormat();

        try {
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            final Key key = getKey(passphrase);
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(IV));

            final byte[] origEncrypted = Base64.decodeBase64(cipheredData);
            plainDataAndDate = new String(cipher.doFinal(origEncrypted));

            LOGGER.debug("Plaintext is\n{}", plainDataAndDate);
        } catch ( NoSuchPaddingException | NoSuchAlgorithmException | BadPaddingException | IllegalBlockSizeException |
                InvalidAlgorithmParameterException | InvalidKeyException e) {
            LOGGER.error("Exception on decrypt", e);
            // Every cipher failure gets the same message; the cause is only logged.
            throw new SecurityError("SEC000: Unable to decrypt data");
        }

        String plainData;
        String sdate;
        try {
            int separator = plainDataAndDate.indexOf('|');
            if (separator < 0) {
                LOGGER.error("Unable to extract timestamp and data from plain data");
                throw new SecurityError("SEC001: Invalid Data");
            }
            sdate = plainDataAndDate.substring(0, separator);
            LOGGER.debug("Timestamp is\n{}", sdate);
            plainData = plainDataAndDate.substring(separator + 1);
            LOGGER.debug("Plaindata is\n{}", plainData);
        } catch (IndexOutOfBoundsException e) {
            LOGGER.error("IndexOutOfBoundsException", e);
            throw new SecurityError("SEC002: Invalid Data");
        }

        // An empty payload is rejected, so a string encrypted from "" never decrypts.
        if(sdate.isEmpty() || plainData.isEmpty()) {
            LOGGER.error("Unable to extract timestamp and data from plain data");
            throw new SecurityError("SEC003: Invalid Data");
        }

        Date date;
        try {
            date = dateFormat.parse(sdate);
        } catch (ParseException e) {
            LOGGER.error("Unable to parse timestamp", e);
            throw new SecurityError("SEC004: Invalid Data");
        }
        // A timestamp in the future gives a negative diff and always passes the check.
        long diffmilli = new Date().getTime() - date.getTime();
        // Zero disables the expiry check; a negative lifespan rejects any timestamp that is not in
        // the future.
        if(lifespan != 0 && diffmilli > lifespan) {
            LOGGER.error("Data was encrypted too long ago");
            throw new SecurityError("SEC005: Data expired");
        }

        return plainData;
    }

    /** Get the passphrase from the database
     * @param matrix
     * @return
     * @throws SecurityError
     */
    private static String getPassphrase(Matrix matrix) throws SecurityError {
        MQLFactory mqlFactory = new MQLFactory();
        String valueString;
        // Prints the DSLauncher_Key property of the MyAppsParameters program; the expected output
        // is "DSLauncher_Key value <key>".
        MQLStatement statement = mqlFactory.print().prog("MyAppsParameters").select(mqlFactory.select().add("property" +
                "[DSLauncher_Key]")).dump().build();
        try {
            valueString = MQLCommand.execute(matrix.getContext(), statement);
        } catch (MatrixException e) {
            LOGGER.error("MatrixException:", e);
            throw new SecurityError("Unable to query the database");
        }
        if (null != valueString && !valueString.isEmpty()) {
            // valueString should look like
            // DSLauncher_Key value <key>
            valueString = valueString.trim();
            String beginning = "DSLauncher_Key value ";
            if (valueString.startsWith(beginning)) {
                // Everything after the prefix, trimmed, is the passphrase, inner spaces included.
                return valueString.substring(beginning.length()).trim();
            } else {
                LOGGER.error("Value does not starts with '{}'", beginning);
            }
        } else {
            LOGGER.error("Value retrieved from database is null or empty");
        }
        // Also reached when the prefix is missing.
        throw new SecurityError("Unable to retrieve DSLauncher_Key from database");
    }

    /**
     * Get the AES Key to use for encryption/decryption
     * @param passphrase
     * @return The first 16 characters of the SHA-1 Hash of the passphrase as a Key object
     * @throws NoSuchAlgorithmException
     */
    private static Key getKey(String passphrase) throws NoSuchAlgorithmException {
        String passkeyHash = HashUtil.sha1(passphrase);

        // AES takes keys of 16, 24 or 32 bytes; this relies on each of these 16 characters
        // encoding to one UTF-8 byte.
        String passKey = passkeyHash.substring(0, 16); // 16 bytes for an AES 128 key

        return new SecretKeySpec(passKey.getBytes(StandardCharsets.UTF_8), "AES");
    }

    private static DateFormat createDateFormat() {
        TimeZone tz = TimeZone.getTimeZone("UTC");
        // In UTC the pattern letter X prints "Z", and parse reads it back as UTC.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX");
        dateFormat.setTimeZone(tz);
        return dateFormat;
    }
}
