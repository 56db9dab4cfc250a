package com.lanvebex.i3dx.appsservices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsservices.util.Security;
import com.lanvebex.i3dx.appsservices.util.SecurityError;

import matrix.db.Context;
import matrix.db.Kernel;

/** Encryption with the key that the installer (010's DSLKeyGenerator) writes on the MyAppsParameters program. */
class SecurityTest {

    /**
     * Puts the key where Security.encrypt(data, matrix) reads it: the DSLauncher_Key property of
     * the MyAppsParameters program.
     */
    private static Matrix matrixWithKey(String key) throws Exception {
        Context ctx = new Context("", "creator", "");
        Kernel.get().execute(ctx, "add prog MyAppsParameters;");
        // The key goes between double quotes as it stands, so a test key must not contain a double
        // quote.
        Kernel.get().execute(ctx, "mod prog MyAppsParameters property DSLauncher_Key value \"" + key + "\";");
        return new Matrix(ctx);
    }

    @Test
    void dataEncryptedWithTheKernelKeyIsDecryptedBack() throws Exception {
        Matrix matrix = matrixWithKey("k3y-from-installer");
        String cipher = Security.encrypt("jdoe|T1", matrix);
        assertNotEquals("jdoe|T1", cipher);
        assertEquals("jdoe|T1", Security.decrypt(cipher, matrix));
        // the timestamp in the data makes each cipher text differ
        assertNotEquals(cipher, Security.encrypt("jdoe|T1", matrix));
    }

    @Test
    void anotherPassphraseCannotDecrypt() throws Exception {
        // This overload takes the passphrase directly and needs no kernel.
        String cipher = Security.encrypt("secret", "one");
        SecurityError e = assertThrows(SecurityError.class, () -> Security.decrypt(cipher, "two"));
        // the wrong key fails the padding (SEC000) or, when the padding happens to fit, the data read (SEC001 to SEC004)
        assertTrue(e.getMessage().matches("SEC00[0-4]:.*"), e.getMessage());
    }

    @Test
    void expiredDataIsRefused() throws Exception {
        String cipher = Security.encrypt("secret", "one");
        // Sleeping 20 ms makes the cipher text older than the limit of 1 passed next.
        Thread.sleep(20);
        SecurityError e = assertThrows(SecurityError.class, () -> Security.decrypt(cipher, "one", 1));
        assertTrue(e.getMessage().startsWith("SEC005"), e.getMessage());
        // A limit of 0 turns the age check off, so the same old cipher text still decrypts.
        assertEquals("secret", Security.decrypt(cipher, "one", 0));
    }
}
