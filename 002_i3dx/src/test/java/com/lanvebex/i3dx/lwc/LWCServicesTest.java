/*
 * Exercises LWCServices state kept on a single kernel context: the authoring mode, the userfact
 * that logged events attach to, and the auto-naming counters. The userfact steps must run in this
 * order, since logEvents, a second beginUserfact and runMerge are each judged by whether a
 * userfact is open at that moment.
 */
package com.lanvebex.i3dx.lwc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnera.plmql.cmd.history.IPUserfact;
import com.calnera.plmql.cmd.save.ChangeLogServices;
import com.lanvebex.i3dx.lwc.util.AutoNamingServices;

import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.junit.jupiter.api.Test;

class LWCServicesTest {

    private final Context ctx = new Context("localhost", "creator", "");

    @Test
    void authoringModeIsKeptOnTheContext() throws MatrixException {
        assertEquals(LWCServices.AuthoringMode.DEFAULT, LWCServices.getAuthoringMode(ctx));
        LWCServices.setAuthoringMode(ctx, LWCServices.AuthoringMode.IMPORT);
        assertEquals(LWCServices.AuthoringMode.IMPORT, LWCServices.getAuthoringMode(ctx));
    }

    @Test
    void eventsAreLoggedUnderTheOpenUserfact() throws MatrixException {
        // With no userfact open, logging events is refused.
        assertThrows(MatrixException.class, () -> LWCServices.logEvents(ctx, List.of(new LWCEvent("Create", true, "P0", null))));
        // nanoTime makes the name differ between runs; the returned id is compared with the logged
        // event and the stored userfact below.
        String id = LWCServices.beginUserfact(ctx, "lwc-" + System.nanoTime(), "desc", false);
        // A second begin while one is open is refused, as is runMerge further down.
        assertThrows(MatrixException.class, () -> LWCServices.beginUserfact(ctx, "other", "desc"));
        LWCEvent event = new LWCEvent("Create", true, "P1", "made");
        LWCServices.logEvents(ctx, List.of(event));
        assertEquals(id, event.getUserfactId());
        assertThrows(MatrixException.class, () -> LWCServices.runMerge(ctx));
        LWCServices.endUserfact(ctx);
        assertFalse(LWCServices.isUserFactStarted(ctx));
        // After endUserfact the order value on the context reads "0", and the next begin raises it
        // to "1".
        assertEquals("0", ctx.getCustomData(LWCServices.USERFACT_ORDER));

        // Reads back the userfacts with the not-CMM-sensitive status and picks this one by id; its
        // first event targets P1.
        List<IPUserfact> logged = new ChangeLogServices(ctx)
                .loadUserfacts(String.valueOf(IPUserfact._STATUS_NOT_CMM_SENSITIVE_));
        IPUserfact uf = logged.stream().filter(u -> u.getId().equals(id)).findFirst().orElseThrow();
        assertEquals("P1", uf.getEvents().get(0).getTargetId().getPid());
        assertTrue(LWCServices.beginUserfact(ctx, "next", "d") != null);
        assertEquals("1", ctx.getCustomData(LWCServices.USERFACT_ORDER));
    }

    @Test
    void autoNamedIdsFollowOneCounterPerTypePolicyVaultAndRevision() throws MatrixException {
        // A new type name per run makes the counters start at 1, and changing the policy starts a
        // separate count.
        String type = "T" + System.nanoTime();
        assertArrayEquals(new int[] { 1, 2 }, AutoNamingServices.getIds(ctx, type, "pol", "vault", "A", 2));
        assertArrayEquals(new int[] { 3 }, AutoNamingServices.getIds(ctx, type, "pol", "vault", "A", 1));
        assertArrayEquals(new int[] { 1 }, AutoNamingServices.getIds(ctx, type, "other", "vault", "A", 1));
    }
}
