/*
 * Checks the compass data access against the packaged catalogue and a per-user preference store. A
 * shared default instance reads industries and the three parent-to-children joins, and unknown
 * parents must raise EntityNotFoundException. In each joined row, element 0 is the parent and
 * element 1 is the child. Preference tests build one instance per user name through daoOf, so each
 * user's rows stay apart. They expect an empty string when no row exists, the last registered
 * payload after two registrations, and a warning JSON when one user holds two rows.
 */
package com.lanvebex.i3dx.compassmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.compassmodel.dao.CompassDataAccessImpl;
import com.lanvebex.i3dx.compassmodel.entities.IndustryEntity;
import com.lanvebex.i3dx.compassmodel.entities.ProcessEntity;
import com.lanvebex.i3dx.compassmodel.entities.RoleEntity;
import com.lanvebex.i3dx.compassmodel.entities.SolutionEntity;
import com.lanvebex.i3dx.compassmodel.entities.UserCompassPreferenceEntity;
import com.lanvebex.i3dx.compassmodel.exception.EntityNotFoundException;

import matrix.db.Context;

/** The catalogue comes from the packaged JSON files; the preference is one flat-table row per user. */
class CompassDataAccessTest {

    private final CompassDataAccessImpl dao = new CompassDataAccessImpl();

    /**
     * Only the user name is set in the context; the other two strings are empty, so the user name
     * alone separates one caller's preference rows from another's.
     */
    private static CompassDataAccessImpl daoOf(String user) {
        return new CompassDataAccessImpl(new Matrix(new Context("", user, "")));
    }

    /**
     * Takes the child at element 1 of each row and turns it into an id with the given function,
     * collecting the ids into a sorted set. Object arrays compare by identity, so the rows
     * themselves could not be matched against an expected set.
     */
    private static Set<String> ids(Set<Object[]> rows, java.util.function.Function<Object, String> id) {
        return rows.stream().map(r -> id.apply(r[1])).collect(Collectors.toCollection(TreeSet::new));
    }

    @Test
    void industriesAreReadFromTheCatalogue() {
        Set<String> ids = dao.findAll().stream().map(IndustryEntity::id).collect(Collectors.toSet());
        assertEquals(Set.of("IND-AERO", "IND-MACH"), ids);
    }

    @Test
    void industrySolutionProcessAndRoleJoinsPairTheParentWithItsChildren() {
        Set<Object[]> solutions = dao.findIndustryJoinSolution("IND-AERO");
        // Every row's element 0 must be the requested industry itself, not just some industry.
        assertTrue(solutions.stream().allMatch(r -> "IND-AERO".equals(((IndustryEntity) r[0]).id())));
        assertEquals(Set.of("SOL-AIRFRAME", "SOL-CABIN"), ids(solutions, e -> ((SolutionEntity) e).id()));

        Set<Object[]> processes = dao.findSolutionJoinProcesses("SOL-AIRFRAME");
        assertEquals(Set.of("PRC-DESIGN", "PRC-SIMUL"), ids(processes, e -> ((ProcessEntity) e).id()));
        // The solution id is a JSON array text naming the parent, not the bare id; only the first
        // row the set yields is checked.
        assertEquals("[{\"id\":\"SOL-AIRFRAME\"}]", ((ProcessEntity) processes.iterator().next()[1]).solutionId());

        Set<Object[]> roles = dao.findProcessJoinRoles("PRC-DESIGN");
        assertEquals(Set.of("CSV", "XEN"), ids(roles, e -> ((RoleEntity) e).id()));
        // Picks the role with id XEN, which must be granted but not bought.
        RoleEntity reviewer = roles.stream().map(r -> (RoleEntity) r[1]).filter(r -> r.id().equals("XEN")).findFirst().get();
        assertTrue(reviewer.granted() && !reviewer.buy());
    }

    @Test
    void unknownParentIsNotFound() {
        assertThrows(EntityNotFoundException.class, () -> dao.findIndustryJoinSolution("IND-NONE"));
        assertThrows(EntityNotFoundException.class, () -> dao.findSolutionJoinProcesses("SOL-NONE"));
        assertThrows(EntityNotFoundException.class, () -> dao.findProcessJoinRoles("PRC-NONE"));
    }

    @Test
    void preferenceIsCreatedThenUpdatedInOneRowPerUser() throws Exception {
        CompassDataAccessImpl ann = daoOf("ann");
        // With no row yet for ann, retrieval gives an empty string rather than null or an
        // exception.
        assertEquals("", ann.retrieveUserCompassPreference());
        ann.registerUserCompassPreference("{\"industry\":\"IND-AERO\"}");
        // The second registration must update ann's row rather than add one, or retrieval would
        // give the duplicate warning tested below.
        ann.registerUserCompassPreference("{\"industry\":\"IND-MACH\"}");
        assertEquals("{\"industry\":\"IND-MACH\"}", ann.retrieveUserCompassPreference());
        // bob has no row, so ann's registrations are kept to ann alone.
        assertEquals("", daoOf("bob").retrieveUserCompassPreference());
        UserCompassPreferenceEntity row = new UserCompassPreferenceEntity("ann");
        // fetch finds ann's stored row from an entity that holds only the user name.
        assertTrue(ann.fetch(row));
    }

    @Test
    void severalRowsOfOneUserGiveTheWarningPayload() {
        CompassDataAccessImpl dup = daoOf("dup");
        // create is called directly twice, bypassing register, so one user ends up with two rows.
        for (String payload : new String[] { "{}", "{\"a\":1}" }) {
            UserCompassPreferenceEntity row = new UserCompassPreferenceEntity("dup");
            row.setPayload(payload);
            assertTrue(dup.create(row));
        }
        // With two rows, retrieval gives neither payload but a description stating the count, 2,
        // and the user name.
        assertEquals("{\"description\":\"2 preferences found for the current user dup, data could be corrupted\"}",
                dup.retrieveUserCompassPreference());
    }
}
