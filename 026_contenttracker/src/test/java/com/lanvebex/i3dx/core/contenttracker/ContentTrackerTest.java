/*
 * Exercises the content tracker through its managers and core engine: repositories and modules,
 * content states committed against parent states, history and antecedence between states, snapshot
 * and workspace tags, and navigation edges. Each test makes its own ids and names from
 * ToolBox.genUUID, so data written by one test does not clash with another's. The helper committed
 * is how tests shape a state graph: it commits a state against the parent state ids passed to it.
 * Every test that commits calls initContent for that content id first.
 */
package com.lanvebex.i3dx.core.contenttracker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.i3dx.core.contenttracker.api.I3DXContainerManager;
import com.lanvebex.i3dx.core.contenttracker.api.I3DXContentManager;
import com.lanvebex.i3dx.core.contenttracker.api.I3DXNavigationManager;
import com.lanvebex.i3dx.core.contenttracker.api.I3DXTaggingManager;
import com.lanvebex.i3dx.core.contenttracker.datalayer.I3DXContentTrackerDAOFactory;
import com.lanvebex.i3dx.core.contenttracker.engine.I3DXCoreContentTracker;
import com.lanvebex.i3dx.core.contenttracker.model.I3DXContainer;
import com.lanvebex.i3dx.core.contenttracker.model.I3DXContentEntity;
import com.lanvebex.i3dx.core.contenttracker.model.I3DXContentState;
import com.lanvebex.i3dx.core.contenttracker.model.I3DXContentStateProjection;
import com.lanvebex.i3dx.core.contenttracker.model.I3DXContentTag;
import com.lanvebex.i3dx.core.contenttracker.model.I3DXNavigationEntity;
import com.lanvebex.i3dx.util.ToolBox;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.junit.jupiter.api.Test;

/** The content tracker's jobs on its default data layer (HSQLDB in memory). */
class ContentTrackerTest {

    /**
     * The one context passed to every call in this class.
     */
    private final Context ctx = new Context("localhost", "creator", "");

    private static String id() {
        return ToolBox.genUUID();
    }

    /**
     * Builds an ATOM_BO state with a fresh state id and the given content reference, then commits
     * it with prev as its parent state ids. An empty prev makes a root state. Tests keep the
     * returned state for its state id.
     */
    private I3DXContentState committed(String contentId, String moduleId, String repoId, String ref, String... prev)
            throws MatrixException {
        I3DXContentState s = new I3DXContentState(contentId, moduleId, repoId, I3DXContentEntity.Kind.ATOM_BO, id(), ref);
        return I3DXCoreContentTracker.commit(ctx, s, List.of(prev));
    }

    /**
     * Builds a repository with one module and one content in it, then reads them back by
     * repository and by module name.
     */
    @Test
    void repositoryModulesAndTheirContent() throws MatrixException {
        String repoId = id();
        String moduleId = id();
        I3DXContainer repo = new I3DXContainer(repoId, null, "repo-" + repoId, I3DXContainer.Kind.REPOSITORY);
        I3DXContainerManager.createRepository(ctx, repo);
        I3DXContainerManager.createModule(ctx, new I3DXContainer(moduleId, repoId, "mod-" + moduleId, I3DXContainer.Kind.MODULE));
        String contentId = id();
        I3DXCoreContentTracker.initContent(ctx, new I3DXContentEntity(contentId, moduleId, repoId, I3DXContentEntity.Kind.ATOM_BO));

        List<I3DXContainer> modules = I3DXContainerManager.getRepositoryModules(ctx, repo);
        assertEquals(1, modules.size());
        assertEquals("mod-" + moduleId, modules.get(0).getContainerName());
        assertEquals(repoId, modules.get(0).getParentContainerId());
        assertEquals(List.of(contentId), I3DXCoreContentTracker.getModuleContentFromName(ctx, "mod-" + moduleId)
                .stream().map(I3DXContentEntity::getContentId).toList());
        // An unknown module name gives an empty list, not an exception.
        assertTrue(I3DXCoreContentTracker.getModuleContentFromName(ctx, "no such module").isEmpty());
    }

    /**
     * The parent id is a fresh random id that matches no repository, so createModule has to throw.
     */
    @Test
    void moduleNeedsAnExistingRepository() {
        I3DXContainer module = new I3DXContainer(id(), id(), "orphan", I3DXContainer.Kind.MODULE);
        assertThrows(MatrixException.class, () -> I3DXContainerManager.createModule(ctx, module));
    }

    /**
     * Commits one state, checks it out by state id, and maps content references back to content
     * ids.
     */
    @Test
    void commitCheckoutAndQueryByReference() throws MatrixException {
        String contentId = id();
        I3DXCoreContentTracker.initContent(ctx, new I3DXContentEntity(contentId, "m", "r", I3DXContentEntity.Kind.ATOM_REL));
        String pid = id();
        I3DXContentState first = committed(contentId, "m", "r", pid);

        List<I3DXContentState> out = I3DXContentManager.checkout(ctx, List.of(first.getStateId()));
        assertEquals(List.of(first), out);
        // The state was built as ATOM_BO by committed, but checkout reports ATOM_REL, the kind
        // given to initContent. The kind read back follows the content entity.
        assertEquals(I3DXContentEntity.Kind.ATOM_REL, out.get(0).getKind());
        // "unknown" matches no state, so it is left out of the map rather than mapped to null.
        assertEquals(Map.of(pid, contentId), I3DXContentManager.queryContentIdsFromPids(ctx, List.of(pid, "unknown")));
    }

    /**
     * The graph is s1 → s2 → s3, with branch as a second child of s1. loadContentHistory maps each
     * state id to the set of its parent state ids, which gives 4 entries here.
     */
    @Test
    void historyAndAntecedence() throws MatrixException {
        String c = id();
        I3DXCoreContentTracker.initContent(ctx, new I3DXContentEntity(c, "m", "r", 1));
        I3DXContentState s1 = committed(c, "m", "r", "a");
        I3DXContentState s2 = committed(c, "m", "r", "b", s1.getStateId());
        I3DXContentState s3 = committed(c, "m", "r", "c", s2.getStateId());
        I3DXContentState branch = committed(c, "m", "r", "d", s1.getStateId());

        Map<String, Set<String>> history = I3DXCoreContentTracker.loadContentHistory(ctx, c);
        assertEquals(4, history.size());
        assertEquals(Set.of(s2.getStateId()), history.get(s3.getStateId()));
        // A content id with no states gives an empty map.
        assertTrue(I3DXCoreContentTracker.loadContentHistory(ctx, id()).isEmpty());

        // computeAntecedenceStatus(a, b) returns 1 when b is an ancestor of a, as s1 is of s3
        // through s2. It returns -1 in the reverse case.
        assertEquals(1, I3DXCoreContentTracker.computeAntecedenceStatus(ctx, s3, s1));
        assertEquals(-1, I3DXCoreContentTracker.computeAntecedenceStatus(ctx, s1, s3));
        // s3 and branch share only the ancestor s1, and neither descends from the other, so the
        // result is 0.
        assertEquals(0, I3DXCoreContentTracker.computeAntecedenceStatus(ctx, s3, branch));
    }

    /**
     * merge has two parents, next and root. target is reachable only through next, because root is
     * older than target. The search must follow every parent of merge to return 1 here.
     */
    @Test
    void antecedenceFollowsAMergeThatAlsoHasAnOlderStateAsParent() throws MatrixException {
        String c = id();
        I3DXCoreContentTracker.initContent(ctx, new I3DXContentEntity(c, "m", "r", 1));
        I3DXContentState root = committed(c, "m", "r", "a");
        I3DXContentState target = committed(c, "m", "r", "b", root.getStateId());
        I3DXContentState next = committed(c, "m", "r", "c", target.getStateId());
        I3DXContentState merge = committed(c, "m", "r", "d", next.getStateId(), root.getStateId());

        assertEquals(1, I3DXCoreContentTracker.computeAntecedenceStatus(ctx, merge, target));
        assertEquals(-1, I3DXCoreContentTracker.computeAntecedenceStatus(ctx, target, merge));
    }

    @Test
    void antecedenceRefusesOtherContentOrSameState() throws MatrixException {
        String c = id();
        I3DXCoreContentTracker.initContent(ctx, new I3DXContentEntity(c, "m", "r", 1));
        I3DXContentState s = committed(c, "m", "r", "a");
        // other reuses s's state id but has a fresh content id. Comparing states of different
        // contents throws.
        I3DXContentState other = new I3DXContentState(id(), "m", "r", 1, s.getStateId(), "x");
        assertThrows(MatrixException.class, () -> I3DXCoreContentTracker.computeAntecedenceStatus(ctx, s, other));
        // A copy of s carries the same state id, and comparing a state with itself throws.
        assertThrows(MatrixException.class, () -> I3DXCoreContentTracker.computeAntecedenceStatus(ctx, s, new I3DXContentState(s)));
    }

    /**
     * Builds a snapshot from one plain committed state and one IDLE projection, then reads it by
     * name, checks it out, resolves it for chosen contents and searches for it.
     */
    @Test
    void snapshotTagIsReadCheckedOutAndResolved() throws MatrixException {
        String c1 = id();
        String c2 = id();
        // The list overload of initContent registers both contents in one call.
        I3DXCoreContentTracker.initContent(ctx, List.of(new I3DXContentEntity(c1, "m", "r", 1), new I3DXContentEntity(c2, "m", "r", 1)));
        I3DXContentState s1 = committed(c1, "m", "r", "a");
        I3DXContentState s2 = committed(c2, "m", "r", "b");
        String name = "snap-" + c1;

        I3DXContentTag tag = I3DXTaggingManager.createSnapshot(ctx, name,
                List.of(s1, new I3DXContentStateProjection(s2, I3DXContentStateProjection.Status.IDLE)));
        assertEquals(I3DXContentTag.Kind.SNAPSHOT, I3DXTaggingManager.getTag(ctx, name).getKind());
        // getTag returns null for an unknown name rather than throwing.
        assertNull(I3DXTaggingManager.getTag(ctx, "none-" + c1));

        List<I3DXContentState> states = I3DXTaggingManager.checkoutTag(ctx, tag);
        // Compared as sets because the checkout order is not part of the contract tested.
        assertEquals(Set.of(s1, s2), Set.copyOf(states));
        // Every state from checkoutTag is stamped with the name of the tag it came from.
        assertTrue(states.stream().allMatch(s -> name.equals(s.getSourceTagName())));
        // resolveTag keeps only the states of the listed contents: c2 gives s2 alone, and an empty
        // list gives nothing.
        assertEquals(List.of(s2), I3DXTaggingManager.resolveTag(ctx, tag, List.of(c2)));
        assertTrue(I3DXTaggingManager.resolveTag(ctx, tag, Collections.emptyList()).isEmpty());
        // The search text is "snap-" plus the first 8 characters of c1, a prefix of this tag's
        // name. The test expects exactly one match.
        assertEquals(1, I3DXCoreContentTracker.searchTags(ctx, "snap-" + c1.substring(0, 8)).size());
    }

    /**
     * s is never committed. createSnapshot refuses a projection still in CREATED status, an empty
     * name, and an empty state list.
     */
    @Test
    void snapshotRefusesUncommittedOrEmptyInput() throws MatrixException {
        I3DXContentState s = new I3DXContentState(id(), "m", "r", 1, id(), "a");
        I3DXContentStateProjection created = new I3DXContentStateProjection(s, I3DXContentStateProjection.Status.CREATED);
        assertThrows(MatrixException.class, () -> I3DXTaggingManager.createSnapshot(ctx, "s-" + id(), List.of(created)));
        assertThrows(MatrixException.class, () -> I3DXTaggingManager.createSnapshot(ctx, "", List.of(s)));
        assertThrows(MatrixException.class, () -> I3DXTaggingManager.createSnapshot(ctx, "s-" + id(), List.of()));
    }

    /**
     * A workspace tag first holds s1. updateTagContent with s2 replaces s1 rather than adding to
     * it, so the checkout holds only s2. Removing s2 then leaves the tag empty.
     */
    @Test
    void tagMovesToANewerStateAndLosesAState() throws MatrixException {
        String c = id();
        I3DXCoreContentTracker.initContent(ctx, new I3DXContentEntity(c, "m", "r", 1));
        I3DXContentState s1 = committed(c, "m", "r", "a");
        I3DXContentState s2 = committed(c, "m", "r", "b", s1.getStateId());
        I3DXContentTag ws = new I3DXContentTag(id(), "ws-" + c, I3DXContentTag.Kind.WORKSPACE);
        I3DXCoreContentTracker.initTag(ctx, ws);
        I3DXCoreContentTracker.tagContent(ctx, ws, s1);

        I3DXCoreContentTracker.updateTagContent(ctx, ws, s2);
        assertEquals(List.of(s2), I3DXCoreContentTracker.checkoutTag(ctx, ws));
        I3DXCoreContentTracker.removeTagContent(ctx, ws, s2);
        assertTrue(I3DXCoreContentTracker.checkoutTag(ctx, ws).isEmpty());
    }

    /**
     * The edge is written straight through the data layer from getDataLayer. It goes from `from`
     * to `to` and is flagged compositional (true).
     */
    @Test
    void navigationByEdgeAndByEndPoint() throws MatrixException {
        String rel = id();
        String from = id();
        String to = id();
        I3DXContentTrackerDAOFactory.getDataLayer().insertNavigationEntity(ctx,
                new I3DXNavigationEntity(rel, "Instance", from, "Ref", to, "Ref", true));
        I3DXNavigationManager nav = new I3DXNavigationManager();

        List<I3DXNavigationEntity> byEdge = nav.expandRelationships(ctx, List.of(rel));
        assertEquals(1, byEdge.size());
        assertTrue(byEdge.get(0).isCompositional());
        // With true, expandBusinessObjects follows edges leaving the given ids, so `from` leads to
        // `to`. With false it follows edges arriving at them, so `to` leads back to `from`.
        assertEquals(to, nav.expandBusinessObjects(ctx, List.of(from), true).get(0).getToContentId());
        assertEquals(from, nav.expandBusinessObjects(ctx, List.of(to), false).get(0).getFromContentId());
        // `to` has no outgoing edge, so the outgoing expansion is empty.
        assertTrue(nav.expandBusinessObjects(ctx, List.of(to), true).isEmpty());
        // A null id list gives an empty list rather than an exception.
        assertTrue(nav.expandRelationships(ctx, null).isEmpty());
    }
}
