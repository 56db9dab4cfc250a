/*
 * Drives the workspace services end to end against a kernel context. Objects are created in the
 * database, checked in to a workspace and committed, then loaded, snapshotted, updated, deleted,
 * attached and expanded. Each test makes its own workspace and objects with UUID names, so no data
 * is shared between tests and they can run in any order. The helpers fix the order of calls:
 * bo.create comes before checkInBusCreation, and committedPart commits before it returns.
 */
package com.lanvebex.i3dx.api.contenttracker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.i3dx.core.contenttracker.datalayer.I3DXContentTrackerDAOFactory;
import com.lanvebex.i3dx.core.contenttracker.model.I3DXNavigationEntity;
import com.lanvebex.i3dx.util.ToolBox;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.util.MatrixException;

import org.junit.jupiter.api.Test;

/** The WSI workspace, load, snapshot and key services over 027's workspaces and the kernel stand-in. */
class WSIWorkspaceTest {

    /**
     * One context serves every call of a test; JUnit creates a new instance of the class for each
     * test method.
     */
    private final Context ctx = new Context("localhost", "creator", "");

    private WSIWorkspace workspace() throws MatrixException {
        // The UUID suffix keeps workspace names unique across tests.
        String name = "ws-" + ToolBox.genUUID();
        WSIAdminServices.createWorkspace(ctx, name);
        return new WSIWorkspace(ctx, name);
    }

    private String committedPart(WSIWorkspace ws) throws MatrixException {
        BusinessObject bo = new BusinessObject("VPMReference", "wsi-" + ToolBox.genUUID(), "A", "vplm");
        bo.create(ctx, "VPLM_SMB");
        // The creation is recorded in the workspace but is not committed yet.
        ws.checkInBusCreation(ctx, bo.getObjectId(), "VPMReference", "repo", null);
        // commitAll returns the physical ids it committed; here that is exactly the one new
        // object.
        assertEquals(List.of(bo.getObjectId()), List.copyOf(ws.commitAll(ctx)));
        return bo.getObjectId();
    }

    @Test
    void aSnapshotIsReadBackThroughAReadKey() throws MatrixException {
        WSIWorkspace ws = workspace();
        String pid = committedPart(ws);
        String snap = "snap-" + ToolBox.genUUID();
        // The snapshot is taken from the loaded workspace content, so it holds the committed part.
        WSISnapshotServices.createSnapshot(ctx, snap, WSILoadServices.loadWorkspace(ctx, ws));

        // The physical id is passed as the content id, and the read key scopes the lookup to the
        // snapshot.
        Set<WSIBusinessObject> read = WSILoadServices.loadBusinessObjectsFromContentIds(ctx,
                new WSIReadKey(ctx, List.of(snap)), List.of(pid), List.of("name"));
        assertEquals(pid, read.iterator().next().getPhysicalId());
        // A read key on a snapshot name that does not exist throws as soon as it is built.
        assertThrows(MatrixException.class, () -> new WSIReadKey(ctx, List.of("none-" + snap)));
    }

    @Test
    void anUpdateWorksOnACopyAndADeleteLeavesNoCommittedContent() throws MatrixException {
        WSIWorkspace ws = workspace();
        String pid = committedPart(ws);
        Collection<WSIAbstractObject> loaded = WSILoadServices.loadWorkspace(ctx, ws);

        // checkInUpdate returns a copy with a new physical id, yet the following commit still
        // reports the original id.
        Collection<WSIAbstractObject> updated = ws.checkInUpdate(ctx, loaded);
        assertNotEquals(pid, updated.iterator().next().getPhysicalId());
        assertEquals(List.of(pid), List.copyOf(ws.commitAll(ctx)));

        // committed content is only marked deleted: nothing is handed back for physical removal
        assertTrue(ws.checkInDelete(ctx, WSILoadServices.loadWorkspace(ctx, ws)).isEmpty());
        // After the delete check-in, the workspace loads empty, with or without select lists.
        assertTrue(ws.commitAll(ctx).isEmpty());
        assertTrue(WSILoadServices.loadWorkspace(ctx, ws).isEmpty());
        assertTrue(WSILoadServices.loadWorkspace(ctx, ws, List.of("name"), List.of("type")).isEmpty());

        // An object that was created but never committed behaves differently. Deleting it hands it
        // back by its physical id.
        BusinessObject fresh = new BusinessObject("VPMReference", "wsi-" + ToolBox.genUUID(), "A", "vplm");
        fresh.create(ctx, "VPLM_SMB");
        WSIBusinessObject created = ws.checkInBusCreation(ctx, fresh.getObjectId(), "VPMReference", "repo", null);
        assertEquals(fresh.getObjectId(), ws.checkInDelete(ctx, List.of(created)).iterator().next().getPhysicalId());
    }

    @Test
    void attachTakesObjectsFromAnotherWorkspace() throws MatrixException {
        WSIWorkspace source = workspace();
        String pid = committedPart(source);
        WSIWorkspace ws = workspace();
        // Attach copies a committed object from the source workspace, using its physical id and
        // the source workspace name.
        Collection<WSIAbstractObject> attached = ws.attachObjects(ctx, List.of(pid), source.getWorkspaceName());
        assertEquals(pid, attached.iterator().next().getPhysicalId());
        // Attaching the same object a second time throws.
        assertThrows(MatrixException.class, () -> ws.attachObjects(ctx, List.of(pid), source.getWorkspaceName()));
    }

    private WSIBusinessObject createdPart(WSIWorkspace ws) throws MatrixException {
        BusinessObject bo = new BusinessObject("VPMReference", "wsi-" + ToolBox.genUUID(), "A", "vplm");
        bo.create(ctx, "VPLM_SMB");
        return ws.checkInBusCreation(ctx, bo.getObjectId(), "VPMReference", "repo", null);
    }

    private void compose(WSIBusinessObject from, WSIBusinessObject to) throws MatrixException {
        // Links the from content to the to content as a VPMInstance between two VPMReference
        // objects. The link is written straight through the data layer, not by a check-in.
        I3DXContentTrackerDAOFactory.getDataLayer().insertNavigationEntity(ctx, new I3DXNavigationEntity(ToolBox.genUUID(),
                "VPMInstance", from.getContentId(), "VPMReference", to.getContentId(), "VPMReference", true));
    }

    /** Up to ten nodes as "level:content id". */
    private static List<String> nodes(WSIExpandServices.WSIExpandNodeIterator it) {
        List<String> nodes = new ArrayList<>();
        // Reading stops at ten nodes, so a walk that never ended still gives a list the assertion
        // can reject instead of hanging.
        while (it.hasNext() && nodes.size() < 10) {
            WSIExpandNode node = it.next();
            // Each entry reads as level then content id, for example "1:" followed by the parent's
            // id.
            nodes.add(node.getLevel() + ":" + node.getTarget().getContentId());
        }
        return nodes;
    }

    @Test
    void anExpandToFollowsCompositionsUpToTheParent() throws MatrixException {
        WSIWorkspace ws = workspace();
        WSIBusinessObject parent = createdPart(ws);
        WSIBusinessObject child = createdPart(ws);
        compose(parent, child);
        // Expanding TO from the child gives the child at level 0 and its parent at level 1; the
        // final argument 1 is the depth.
        assertEquals(List.of("0:" + child.getContentId(), "1:" + parent.getContentId()), nodes(WSIExpandServices.expand(ctx, ws,
                List.of(child), WSIExpandServices.ExpandDirection.TO, "*", "*", "", "", List.of(), List.of(), 1)));
    }

    @Test
    void anUnlimitedExpandOfACycleEnds() throws MatrixException {
        WSIWorkspace ws = workspace();
        WSIBusinessObject a = createdPart(ws);
        WSIBusinessObject b = createdPart(ws);
        compose(a, b);
        compose(b, a);
        // With depth 0 on the cycle a to b to a, the result is a, b, then a again at level 2. That
        // is three nodes, not ten, so the walk ends on the revisited node.
        assertEquals(List.of("0:" + a.getContentId(), "1:" + b.getContentId(), "2:" + a.getContentId()), nodes(WSIExpandServices.expand(ctx, ws,
                List.of(a), WSIExpandServices.ExpandDirection.FROM, "*", "*", "", "", List.of(), List.of(), 0)));
    }
}
