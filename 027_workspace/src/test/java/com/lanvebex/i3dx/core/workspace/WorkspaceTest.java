/*
 * Drives workspaces through I3DXWorkspaceManager: check-in of create, update and delete entries,
 * commits of all or chosen contents, checkout, attaching states from another workspace, a refresh
 * from a source workspace, and the entries that must be refused. The last two tests go straight to
 * I3DXWorkspaceDAOFlatTable. Workspace names and content ids are fresh UUIDs. The helper cids
 * turns a list of states into a set of content ids, so assertions ignore order.
 */
package com.lanvebex.i3dx.core.workspace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.i3dx.core.contenttracker.model.I3DXContentEntity;
import com.lanvebex.i3dx.core.contenttracker.model.I3DXContentState;
import com.lanvebex.i3dx.core.contenttracker.model.I3DXContentStateProjection;
import com.lanvebex.i3dx.core.workspace.api.I3DXWorkspaceManager;
import com.lanvebex.i3dx.core.workspace.datalayer.I3DXWorkspaceDAOFlatTable;
import com.lanvebex.i3dx.core.workspace.engine.I3DXWorkspaceEngine;
import com.lanvebex.i3dx.core.workspace.engine.I3DXWorkspaceRefreshOp;
import com.lanvebex.i3dx.core.workspace.model.I3DXContentCRUDEntry;
import com.lanvebex.i3dx.core.workspace.model.I3DXContentCreateEntry;
import com.lanvebex.i3dx.core.workspace.model.I3DXContentDeleteEntry;
import com.lanvebex.i3dx.core.workspace.model.I3DXContentUpdateEntry;
import com.lanvebex.i3dx.core.workspace.model.I3DXWorkspaceAttachEntry;
import com.lanvebex.i3dx.core.workspace.model.I3DXWorkspaceCommitEntry;
import com.lanvebex.i3dx.util.ToolBox;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.util.MatrixException;

import org.junit.jupiter.api.Test;

/** Workspaces on the default (HSQLDB in memory) data layer and the kernel flat-table layer. */
class WorkspaceTest {

    private final Context ctx = new Context("localhost", "creator", "");

    private static String id() {
        return ToolBox.genUUID();
    }

    /**
     * A create entry in module "m" and repository "r" whose content reference is the content id
     * itself. Tests that update the object create a real VPMReference business object instead.
     */
    private static I3DXContentCreateEntry bo(String cid) {
        return new I3DXContentCreateEntry(cid, "m", "r", cid, I3DXContentEntity.Kind.ATOM_BO);
    }

    private static Set<String> cids(List<? extends I3DXContentState> states) {
        return states.stream().map(I3DXContentState::getContentId).collect(Collectors.toSet());
    }

    /**
     * Checks in two creates, commits them one at a time, and checks that the workspace keeps its
     * state across manager instances.
     */
    @Test
    void checkInCommitAndCheckOut() throws MatrixException {
        String name = "ws-" + id();
        I3DXWorkspaceManager ws = I3DXWorkspaceManager.createWorkspace(ctx, name);
        String a = id();
        String b = id();
        ws.checkIn(ctx, List.<I3DXContentCRUDEntry>of(bo(a), bo(b)));
        assertEquals(Set.of(a, b), cids(ws.checkout(ctx)));

        // A commit entry limits the commit to the listed content, so only a is committed.
        List<I3DXContentState> committed = ws.commit(ctx, List.of(new I3DXWorkspaceCommitEntry(a)));
        assertEquals(Set.of(a), cids(committed));
        // A manager reopened by name sees the same workspace. commit without entries commits what
        // is still pending, here only b.
        assertEquals(Set.of(b), cids(new I3DXWorkspaceManager(ctx, name).commit(ctx)));
        assertEquals(Set.of(a), cids(ws.checkout(ctx, List.of(a))));
        // checkout returns projections. Once both contents are committed, every projection is
        // IDLE.
        assertTrue(ws.checkout(ctx).stream().allMatch(s -> ((I3DXContentStateProjection) s).getStatus()
                == I3DXContentStateProjection.Status.IDLE));
    }

    /**
     * src commits a. A second workspace attaches a from src by name and must get the very state
     * src committed.
     */
    @Test
    void attachTakesTheStatesOfAnotherWorkspace() throws MatrixException {
        String source = "src-" + id();
        I3DXWorkspaceManager src = I3DXWorkspaceManager.createWorkspace(ctx, source);
        String a = id();
        src.checkIn(ctx, List.<I3DXContentCRUDEntry>of(bo(a)));
        I3DXContentState committed = src.commit(ctx).get(0);

        I3DXWorkspaceManager ws = I3DXWorkspaceManager.createWorkspace(ctx, "ws-" + id());
        List<I3DXContentState> attached = ws.attach(ctx, List.of(new I3DXWorkspaceAttachEntry(a)), source);
        assertEquals(committed.getStateId(), attached.get(0).getStateId());
        assertEquals(Set.of(a), cids(ws.checkout(ctx)));
        // Attaching content the workspace already holds is refused, as is attaching from a
        // workspace name that does not exist.
        assertThrows(MatrixException.class, () -> ws.attach(ctx, List.of(new I3DXWorkspaceAttachEntry(a)), source));
        assertThrows(MatrixException.class, () -> ws.attach(ctx, List.of(new I3DXWorkspaceAttachEntry(id())), "none-" + id()));
    }

    /**
     * Follows one content through create, update and delete, with a commit after each.
     */
    @Test
    void updateDuplicatesTheObjectAndDeleteCommitsADeletedState() throws Exception {
        BusinessObject part = new BusinessObject("VPMReference", "ws-part-" + id(), "A", "vplm");
        part.create(ctx, "VPLM_SMB");
        String pid = part.getObjectId();
        I3DXWorkspaceManager ws = I3DXWorkspaceManager.createWorkspace(ctx, "ws-" + id());
        String cid = id();
        ws.checkIn(ctx, List.<I3DXContentCRUDEntry>of(new I3DXContentCreateEntry(cid, "m", "r", pid, I3DXContentEntity.Kind.ATOM_BO)));
        String firstState = ws.commit(ctx).get(0).getStateId();

        // The update entry gives a state whose content reference differs from the original object
        // id pid.
        I3DXContentState updated = ws.checkIn(ctx, List.<I3DXContentCRUDEntry>of(new I3DXContentUpdateEntry(cid))).get(0);
        assertNotEquals(pid, updated.getContentReference());
        I3DXContentState second = ws.commit(ctx).get(0);
        // The second commit makes a new state rather than reusing the first.
        assertNotEquals(firstState, second.getStateId());

        ws.checkIn(ctx, List.<I3DXContentCRUDEntry>of(new I3DXContentDeleteEntry(cid)));
        // A delete is committed as a state flagged deleted, and checkout still returns it with
        // that flag.
        assertTrue(ws.commit(ctx).get(0).isDeleted());
        assertTrue(ws.checkout(ctx).get(0).isDeleted());
        // Deleting content that is already deleted is refused.
        assertThrows(MatrixException.class, () -> ws.checkIn(ctx, List.<I3DXContentCRUDEntry>of(new I3DXContentDeleteEntry(cid))));
    }

    /**
     * target attaches the state source first committed. source then updates and commits again, and
     * the refresh has to move target onto that newer state.
     */
    @Test
    void refreshTakesTheNewerStateOfTheSourceWorkspace() throws Exception {
        BusinessObject part = new BusinessObject("VPMReference", "ws-part-" + id(), "A", "vplm");
        part.create(ctx, "VPLM_SMB");
        String source = "src-" + id();
        I3DXWorkspaceManager src = I3DXWorkspaceManager.createWorkspace(ctx, source);
        String cid = id();
        src.checkIn(ctx, List.<I3DXContentCRUDEntry>of(new I3DXContentCreateEntry(cid, "m", "r", part.getObjectId(), I3DXContentEntity.Kind.ATOM_BO)));
        src.commit(ctx);
        String target = "ws-" + id();
        I3DXWorkspaceManager.createWorkspace(ctx, target).attach(ctx, List.of(new I3DXWorkspaceAttachEntry(cid)), source);
        src.checkIn(ctx, List.<I3DXContentCRUDEntry>of(new I3DXContentUpdateEntry(cid)));
        String newer = src.commit(ctx).get(0).getStateId();

        // The refresh is built from target's workspace tag and the name of the workspace to take
        // states from. target was created above, so the get() call has a tag to return.
        I3DXWorkspaceRefreshOp refresh = new I3DXWorkspaceRefreshOp(I3DXWorkspaceEngine.loadWorkspaceTag(ctx, target).get(), source);
        refresh.execute(ctx);
        assertEquals(newer, new I3DXWorkspaceManager(ctx, target).checkout(ctx).get(0).getStateId());
    }

    /**
     * Each call below breaks one check-in or commit rule and must throw.
     */
    @Test
    void entriesThatBreakTheRulesAreRefused() throws MatrixException {
        // Opening a workspace by a name that was never created throws in the constructor.
        assertThrows(MatrixException.class, () -> new I3DXWorkspaceManager(ctx, "none-" + id()));
        I3DXWorkspaceManager ws = I3DXWorkspaceManager.createWorkspace(ctx, "ws-" + id());
        String a = id();
        ws.checkIn(ctx, List.<I3DXContentCRUDEntry>of(bo(a)));
        // A second create entry for a content already checked in is refused.
        assertThrows(MatrixException.class, () -> ws.checkIn(ctx, List.<I3DXContentCRUDEntry>of(bo(a))));
        I3DXContentCreateEntry rel = new I3DXContentCreateEntry(id(), "m", "r", id(), I3DXContentEntity.Kind.ATOM_REL);
        // The relationship entry's navigation names a, which is checked in, and a fresh id that no
        // check-in created. The whole check-in is refused.
        rel.insertRelNavigationEntity("VPMInstance", "VPMReference", "VPMReference", a, id());
        assertThrows(MatrixException.class, () -> ws.checkIn(ctx, List.<I3DXContentCRUDEntry>of(rel)));
        // An update of content the workspace does not hold is refused, and so is a commit entry
        // for such content.
        assertThrows(MatrixException.class, () -> ws.checkIn(ctx, List.<I3DXContentCRUDEntry>of(new I3DXContentUpdateEntry(id()))));
        assertThrows(MatrixException.class, () -> ws.commit(ctx, List.of(new I3DXWorkspaceCommitEntry(id()))));
    }

    /**
     * Uses the workspace DAO alone: it inserts a CREATED projection, marks it IDLE, resolves it by
     * content id and deletes it.
     */
    @Test
    void flatTableLayerKeepsOneProjectionPerContent() throws MatrixException {
        I3DXWorkspaceDAOFlatTable dao = new I3DXWorkspaceDAOFlatTable();
        String ws = id();
        String cid = id();
        I3DXContentStateProjection p = new I3DXContentStateProjection(id(), I3DXContentStateProjection.Status.CREATED,
                id(), null, cid, "m", "r", I3DXContentEntity.Kind.ATOM_BO);
        dao.insertWorkspaceProjection(ctx, ws, p);
        assertEquals(Set.of(cid), cids(dao.checkoutChangedWorkspaceProjections(ctx, ws)));
        // After the update stores IDLE, the projection drops out of the changed list but can still
        // be resolved by content id.
        p.setStatus(I3DXContentStateProjection.Status.IDLE);
        dao.updateWorkspaceProjection(ctx, ws, p);
        assertTrue(dao.checkoutChangedWorkspaceProjections(ctx, ws).isEmpty());
        assertEquals(Set.of(cid), cids(dao.resolveWorkspaceProjections(ctx, ws, List.of(cid))));
        dao.deleteWorkspaceProjection(ctx, ws, p);
        assertTrue(dao.checkoutWorkspaceProjections(ctx, ws).isEmpty());
    }

    /**
     * The workspace name holds spaces and an apostrophe. Both the full checkout and the
     * changed-only checkout must still match it exactly.
     */
    @Test
    void flatTableLayerFindsAWorkspaceNamedWithSpacesAndAnApostrophe() throws MatrixException {
        I3DXWorkspaceDAOFlatTable dao = new I3DXWorkspaceDAOFlatTable();
        String ws = "Team's plan " + id();
        String cid = id();
        dao.insertWorkspaceProjection(ctx, ws, new I3DXContentStateProjection(id(), I3DXContentStateProjection.Status.CREATED,
                id(), null, cid, "m", "r", I3DXContentEntity.Kind.ATOM_BO));
        assertEquals(Set.of(cid), cids(dao.checkoutWorkspaceProjections(ctx, ws)));
        assertEquals(Set.of(cid), cids(dao.checkoutChangedWorkspaceProjections(ctx, ws)));
    }
}
