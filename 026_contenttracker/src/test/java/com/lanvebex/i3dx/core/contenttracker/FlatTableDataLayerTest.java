/*
 * Runs the data-layer calls straight on I3DXContentTrackerDAOFlatTable, without the managers:
 * containers, contents and their states with parent links, tags that hold one state per content,
 * and navigation edges. Each test uses fresh UUIDs for its ids and names, so repeated runs and
 * other tests do not collide.
 */
package com.lanvebex.i3dx.core.contenttracker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.i3dx.core.contenttracker.datalayer.I3DXContentTrackerDAOFlatTable;
import com.lanvebex.i3dx.core.contenttracker.model.I3DXContainer;
import com.lanvebex.i3dx.core.contenttracker.model.I3DXContentEntity;
import com.lanvebex.i3dx.core.contenttracker.model.I3DXContentState;
import com.lanvebex.i3dx.core.contenttracker.model.I3DXContentTag;
import com.lanvebex.i3dx.core.contenttracker.model.I3DXNavigationEntity;
import com.lanvebex.i3dx.util.ToolBox;

import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.junit.jupiter.api.Test;

/** The kernel flat-table data layer, on the kernel stand-in's flat tables through MQL. */
class FlatTableDataLayerTest {

    private final Context ctx = new Context("localhost", "creator", "");
    /**
     * JUnit makes a new test instance for each test method, so each test gets its own DAO object.
     */
    private final I3DXContentTrackerDAOFlatTable dao = new I3DXContentTrackerDAOFlatTable();

    private static String id() {
        return ToolBox.genUUID();
    }

    /**
     * Adds a repository and a module under it, lists the repository's modules, looks up a
     * container by name, and checks that the layer refuses a misplaced module.
     */
    @Test
    void containers() throws MatrixException {
        String repoId = id();
        String moduleId = id();
        I3DXContainer repo = new I3DXContainer(repoId, null, "repo-" + repoId, I3DXContainer.Kind.REPOSITORY);
        dao.addContainer(ctx, repo);
        dao.addContainer(ctx, new I3DXContainer(moduleId, repoId, "mod-" + moduleId, I3DXContainer.Kind.MODULE));

        List<I3DXContainer> modules = dao.getRepositoryModules(ctx, repo);
        assertEquals(List.of(moduleId), modules.stream().map(I3DXContainer::getContainerId).toList());
        assertEquals(I3DXContainer.Kind.MODULE, modules.get(0).getKind());
        // getContainers looks containers up by name, not by id.
        assertEquals(repoId, dao.getContainers(ctx, List.of("repo-" + repoId)).get(0).getContainerId());
        // The parent is a module, not a repository, so addContainer throws.
        assertThrows(MatrixException.class,
                () -> dao.addContainer(ctx, new I3DXContainer(id(), moduleId, "x", I3DXContainer.Kind.MODULE)));
    }

    @Test
    void contentStatesAndHistory() throws MatrixException {
        String c = id();
        String pid = id();
        dao.insertContent(ctx, new I3DXContentEntity(c, "m", "r", I3DXContentEntity.Kind.ATOM_COMP));
        I3DXContentState s1 = new I3DXContentState(c, "m", "r", 3, id(), pid);
        I3DXContentState s2 = new I3DXContentState(c, "m", "r", 3, id(), pid, true);
        dao.insertContentState(ctx, s1, List.of());
        dao.insertContentState(ctx, s2, List.of(s1.getStateId()));

        assertEquals(I3DXContentEntity.Kind.ATOM_COMP, dao.getContents(ctx, List.of(c)).get(0).getKind());
        List<I3DXContentState> states = dao.getContentStates(ctx, List.of(s2.getStateId()));
        assertEquals(List.of(s2), states);
        assertTrue(states.get(0).isDeleted());
        assertEquals("m", states.get(0).getModuleId());
        // Both states carry the same reference, so queryContents yields one entry, pid mapped to
        // c.
        assertEquals(Map.of(pid, c), dao.queryContents(ctx, List.of(pid)));
        // getContentStateIds maps each content id to the ids of all its states.
        assertEquals(Set.of(s1.getStateId(), s2.getStateId()), dao.getContentStateIds(ctx, List.of(c)).get(c));
        // A root state is still present in the map, with an empty parent set rather than being
        // left out.
        assertEquals(Map.of(s2.getStateId(), Set.of(s1.getStateId()), s1.getStateId(), Set.of()),
                dao.getPreviousStates(ctx, List.of(s1.getStateId(), s2.getStateId())));
    }

    /**
     * Stores s1 under a snapshot tag, then checks lookup by name, search, resolution, replacement
     * by s2 and removal.
     */
    @Test
    void tagsFollowOneStatePerContent() throws MatrixException {
        String c = id();
        dao.insertContent(ctx, new I3DXContentEntity(c, "m", "r", 1));
        I3DXContentState s1 = new I3DXContentState(c, "m", "r", 1, id(), id());
        I3DXContentState s2 = new I3DXContentState(c, "m", "r", 1, id(), id());
        dao.insertContentState(ctx, s1, List.of());
        dao.insertContentState(ctx, s2, List.of(s1.getStateId()));
        I3DXContentTag tag = new I3DXContentTag(id(), "flat-" + c, I3DXContentTag.Kind.SNAPSHOT);
        dao.insertTag(ctx, tag);
        dao.insertTagState(ctx, tag, s1);

        assertEquals(tag.getId(), dao.getTags(ctx, List.of("flat-" + c)).get(0).getId());
        // The search text is characters 4 to 19 of c, taken from inside the name "flat-" + c. A
        // fragment that is not a prefix still finds the tag.
        assertEquals(1, dao.searchTags(ctx, c.substring(4, 20)).size());
        assertEquals(List.of(s1), dao.resolveTagStates(ctx, tag, List.of(c)));
        // updateTagState replaces the content's state in the tag, so only s2 is left.
        dao.updateTagState(ctx, tag, s2);
        assertEquals(List.of(s2), dao.getTagStates(ctx, tag));
        dao.deleteTagState(ctx, tag, s2);
        assertTrue(dao.getTagStates(ctx, tag).isEmpty());
    }

    /**
     * One compositional edge from `from` to `to`.
     */
    @Test
    void navigation() throws MatrixException {
        String rel = id();
        String from = id();
        String to = id();
        dao.insertNavigationEntity(ctx, new I3DXNavigationEntity(rel, "Instance", from, "Ref", to, "Ref", true));

        assertTrue(dao.getNavigationEntities(ctx, List.of(rel)).get(0).isCompositional());
        // true asks for edges leaving `from`, and the match returns the edge whose getContentId is
        // the relationship id.
        assertEquals(rel, dao.queryNavigationEntities(ctx, List.of(from), true).get(0).getContentId());
        // false asks for edges arriving at `from`, and there are none.
        assertTrue(dao.queryNavigationEntities(ctx, List.of(from), false).isEmpty());
    }
}
