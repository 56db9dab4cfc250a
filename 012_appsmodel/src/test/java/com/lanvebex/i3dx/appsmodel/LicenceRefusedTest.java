/*
 * Pins how each licence layer reacts when the server turns every call down. DSLSApi.getList and
 * releasableLicenses throw DSLSException. The list methods of DSLSRepository and
 * PackagingRepository give empty results. AppsLicenses.getInfos throws MatrixException.
 */
package com.lanvebex.i3dx.appsmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.lanvebex.i3dx.appsmodel.licenses.DSLSApi;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSException;
import com.lanvebex.i3dx.appsmodel.repository.DSLSRepository;
import com.lanvebex.i3dx.appsmodel.repository.PackagingRepository;

import matrix.db.Context;
import matrix.util.MatrixException;

/** The licence server refuses every call: how the licence layer reports it. */
class LicenceRefusedTest {

    @Test
    void licenceApiThrowsTheServerMessage() {
        DSLSException e = assertThrows(DSLSException.class, () -> DSLSApi.getList("OnPremise", null));
        // The message is passed as the failure text, so a mismatch shows what the server said.
        assertTrue(e.getMessage().contains("refused"), e.getMessage());
        assertThrows(DSLSException.class, () -> new DSLSRepository().releasableLicenses("jdoe", "T1"));
    }

    @Test
    void repositoryListsGiveNothingWhenRefused() {
        DSLSRepository repository = new DSLSRepository();
        // licenses and storages give empty collections here instead of throwing, and packaging()
        // counts to zero.
        assertTrue(repository.licenses(new String[] { "T1" }).isEmpty());
        assertTrue(repository.storages().isEmpty());
        assertEquals(0, new PackagingRepository().packaging().count());
    }

    @Test
    void kernelLicenceInfoIsRefused() {
        assertThrows(MatrixException.class, () -> AppsLicenses.getInfos(new Context("", "creator", ""), "T1"));
    }
}
