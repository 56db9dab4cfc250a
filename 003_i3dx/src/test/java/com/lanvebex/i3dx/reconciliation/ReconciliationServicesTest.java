/*
 * Builds a scope by logging a create-then-delete userfact and a later update of the same
 * component. It then reads the text output of reconcile line by line.
 */
package com.lanvebex.i3dx.reconciliation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.i3dx.PLM_ID;
import com.lanvebex.i3dx.changelog.ChangeLogService;
import com.lanvebex.i3dx.changelog.Scope;
import com.lanvebex.i3dx.changelog.Userfact;
import com.lanvebex.i3dx.changelog.event.CreateEvent;
import com.lanvebex.i3dx.changelog.event.DeleteEvent;
import com.lanvebex.i3dx.changelog.event.UpdateEvent;

import java.util.List;

import matrix.db.Context;
import matrix.util.UUID;

import org.junit.jupiter.api.Test;

/** Reconciling a logged scope replays its events and reports the conflicting ones. */
class ReconciliationServicesTest {

    private final Context ctx = new Context("localhost", "creator", "");

    @Test
    void reconcileReplaysTheScopeAndReportsConflicts() throws Exception {
        // A fresh physical id keeps this part apart from anything else in the store.
        PLM_ID part = new PLM_ID("VPMReference", UUID.getNewUUIDHEXString(), null, null);
        Userfact first = new Userfact(Userfact.UserFactType.MODIFY);
        first.addEvent(new CreateEvent(part));
        first.addEvent(new DeleteEvent(part));
        Userfact second = new Userfact(Userfact.UserFactType.MODIFY);
        second.addEvent(new UpdateEvent(part));
        Scope scope = new ChangeLogService().logUserfacts(ctx, List.of(first, second));

        // There is one output line per event. The create and delete are replayed as "Create <id>"
        // and "Delete <id>", and the update that follows the delete gives an ERROR line naming the
        // physical id, making three lines.
        String out = new ReconciliationServices().reconcile(ctx, scope).toString();
        List<String> lines = out.lines().toList();
        assertEquals(List.of("Create " + part, "Delete " + part), lines.subList(0, 2));
        assertTrue(lines.get(2).startsWith("ERROR ") && lines.get(2).contains("Update of component " + part.getPhysicalID()));
        assertEquals(3, lines.size());
    }

    @Test
    void noScopeGivesNoStreamAndNoContextIsRefused() throws Exception {
        // A null scope gives null rather than empty output, while a null context is refused with
        // MatrixException even when the scope is also null.
        assertNull(new ReconciliationServices().reconcile(ctx, null));
        assertThrows(matrix.util.MatrixException.class, () -> new ReconciliationServices().reconcile(null, null));
    }
}
