/*
 * Uses one Matrix on a creator context to create, read, update and delete business objects, and
 * checks what is stored for probe, affinity, synchro, invitation and environment-member objects.
 * Some tests bypass Matrix and go to the Kernel singleton, either to inspect stored attributes or
 * to build data. Transactions are checked by aborting a create. The last test signs in as database
 * admin using a password file under MATRIXHOME, once with the right password and once with a wrong
 * one.
 */
package com.lanvebex.i3dx.appsmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lanvebex.i3dx.appsmodel.matrix.BusinessObject;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.model.ProbeSynchroInfos;
import com.lanvebex.i3dx.appsmodel.model.Synchro;
import com.lanvebex.i3dx.appsmodel.repository.Affinity;
import com.lanvebex.i3dx.appsmodel.repository.mql.Affinity2Impl;
import com.lanvebex.i3dx.appsmodel.repository.mql.Affinity2RepositoryImpl;

import matrix.db.Context;
import matrix.db.Kernel;
import matrix.util.MatrixException;

/** Matrix: object CRUD and transactions through the kernel stand-in, and the DB admin sign-in. */
class MatrixTest {

    private final Matrix matrix = new Matrix(new Context("", "creator", ""));

    /**
     * Builds a new unsaved Ticket with policy and vault set; each call gives a fresh instance, so
     * a read never reuses the object that was written.
     */
    private static BusinessObject ticket(String name) {
        BusinessObject bo = new BusinessObject("Ticket", name, "-");
        bo.setPolicy("Ticket");
        bo.setVault("eService Production");
        return bo;
    }

    @Test
    void createdObjectIsReadBackUpdatedAndDeleted() throws Exception {
        BusinessObject bo = ticket("crud");
        bo.setAttribute("Count", "3");
        matrix.create(bo);

        BusinessObject read = ticket("crud");
        // existsAndFetch fills only the listed attributes, here Count, and returns whether the
        // object exists.
        assertTrue(matrix.existsAndFetch(read, List.of("Count")));
        assertEquals("3", read.getAttribute("Count"));

        read.setAttribute("Count", "4");
        matrix.update(read);
        BusinessObject again = ticket("crud");
        matrix.existsAndFetch(again, List.of("Count"));
        assertEquals("4", again.getAttribute("Count"));

        matrix.delete(again);
        // A fresh key object is checked, since again is the object that was deleted.
        assertFalse(matrix.exists(ticket("crud")));
    }

    @Test
    void probeDataIsSavedAsTheValueOfItsAttributeOnly() throws Exception {
        ProbeSynchroInfos probe = new ProbeSynchroInfos();
        probe.setData("T1;u1");
        matrix.create(probe);
        // Only the data attribute may be stored; no other field of the probe may become an
        // attribute. The object is found by its type, the name SyncInfos and revision -.
        assertEquals(Set.of(ProbeSynchroInfos.ATTR_DATA),
                Kernel.get().find(ProbeSynchroInfos.BO_TYPE, "SyncInfos", "-", null).get(0).attributes.keySet());
    }

    @Test
    void storedAffinitiesAfterANumberAreKeptWhenOneIsSet() throws Exception {
        BusinessObject stored = new BusinessObject(Affinity2Impl.BO_TYPE, "numbers_Affinities", "-");
        // The payload holds a number, 2, between two string values.
        stored.setAttribute(Affinity2Impl.ATTR_PAYLOAD, "{\"theme\":\"dark\",\"count\":2,\"lang\":\"fr\"}");
        matrix.create(stored);

        Affinity2RepositoryImpl repository = new Affinity2RepositoryImpl(matrix);
        Affinity affinity = repository.getAffinity("numbers_Affinities");
        repository.fetch(affinity);
        affinity.setAffinity("view", "grid");
        // After setAffinity, the number is written back as the string "2", the earlier keys keep
        // their order, and view is added last.
        assertEquals("{\"theme\":\"dark\",\"count\":\"2\",\"lang\":\"fr\",\"view\":\"grid\"}",
                affinity.getAttribute(Affinity2Impl.ATTR_PAYLOAD));
    }

    @Test
    void fetchedSynchrosKeepTheirSynchroType() throws Exception {
        Synchro synchro = new Synchro("S-fetched");
        synchro.setSynchroType(Synchro.Type.Grant);
        matrix.create(synchro);

        List<?> fetched = Synchro.fetchAll(matrix);
        // fetchAll returns a list of unknown element type, so each item is checked with instanceof
        // before the cast; the type Grant must survive the round trip.
        assertTrue(fetched.stream().anyMatch(s -> s instanceof Synchro && ((Synchro) s).getName().equals("S-fetched")
                && ((Synchro) s).getSynchroType() == Synchro.Type.Grant), fetched.toString());
    }

    @Test
    void invitationsOfAManagerWithoutAnEmailFilterAreAllFetched() throws Exception {
        Context ctx = new Context("", "creator", "");
        for (String name : List.of("inv-a", "inv-b")) {
            Invitation2 invitation = new Invitation2(name);
            invitation.setEmail(name + "@example.com");
            invitation.setManager("manager-of-ab");
            assertTrue(invitation.create(ctx));
        }
        // A null email filter selects every invitation of the manager, so both inv-a and inv-b are
        // expected.
        assertEquals(Set.of("inv-a", "inv-b"),
                Invitation2.toNameSet(Invitation2.fetchByManagerAndEmail(ctx, "manager-of-ab", null)));
    }

    @Test
    void membersOfAnEnvironmentArePagedFromTheOffsetInQueryOrder() throws Exception {
        Context ctx = new Context("", "creator", "");
        Kernel k = Kernel.get();
        Kernel.Bus env = k.createObject(ctx, "Computing Environment", "env-paged", "-", "", "eService Production");
        for (String name : List.of("paged-a", "paged-b", "paged-c")) {
            k.connect(ctx, "Has Members", env, k.createObject(ctx, "Person", name, "-", "Person", "eService Production"));
        }
        // Three members are connected in the order a, b, c; the call is expected to return b and c
        // in that order, and List.copyOf keeps the key order for the comparison.
        assertEquals(List.of("paged-b", "paged-c"), List.copyOf(AppsMngtUser.fetchMultipleEnvRelationship(ctx,
                Set.of("env-paged"), 1, 1, null, true, null).keySet()));
    }

    @Test
    void abortTakesBackWhatTheTransactionCreated() throws Exception {
        // The create runs inside a read-write transaction, so abort must remove the object again.
        matrix.beginTransactionReadWrite();
        matrix.create(ticket("aborted"));
        matrix.abort();
        assertFalse(matrix.exists(ticket("aborted")));
    }

    @Test
    void dbAdminSignsInOnTheCloudWithThePasswordFileUnderMatrixHome(@TempDir Path home) throws Exception {
        // The file holds the password followed by a newline, and the sign-in is expected to
        // succeed, so the trailing newline must not count.
        Files.writeString(home.resolve(".cldusr"), "s3cret\n");
        Kernel.get().putPerson("ENOVIA_CLOUD", "s3cret", true);
        Kernel.get().putTenant("MYAPPSAdminOID", true);
        // These properties point the sign-in at the pod and at the temporary home; they are
        // cleared in finally so other tests keep the defaults.
        System.setProperty("PodDefinitionName", "pod1");
        System.setProperty("MATRIXHOME", home + "/");
        try {
            Matrix admin = new Matrix();
            admin.authenticateAsDBAdmin();
            assertTrue(admin.isAuthenticatedAsDSAdmin());

            // With another password in the file, a new sign-in must fail with MatrixException,
            // which shows that the file is read again on each sign-in.
            Files.writeString(home.resolve(".cldusr"), "wrong\n");
            assertThrows(MatrixException.class, () -> new Matrix().authenticateAsDBAdmin());
        } finally {
            System.clearProperty("PodDefinitionName");
            System.clearProperty("MATRIXHOME");
        }
    }
}
