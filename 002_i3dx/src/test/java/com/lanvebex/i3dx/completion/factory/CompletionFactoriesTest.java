/*
 * Checks how the completion factories assemble their results. A navigation set built from id paths
 * keeps each path's first id as a root, under the modeler's name. A completion context returns the
 * filters given under a modeler enum when asked by that modeler's name, along with the kernel
 * context it was built from.
 */
package com.lanvebex.i3dx.completion.factory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.lanvebex.i3dx.completion.api.CompletionContext;
import com.lanvebex.i3dx.completion.api.FiltersData;
import com.lanvebex.i3dx.completion.api.NavigationSet;

import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

import org.junit.jupiter.api.Test;

class CompletionFactoriesTest {

    /**
     * Each id is a two-character pair repeated 16 times, giving 32 characters.
     */
    private static final String A1 = "A1".repeat(16), B2 = "B2".repeat(16), C1 = "C1".repeat(16);

    @Test
    void aNavigationSetHoldsOneOccurrencePerPathUnderItsModeler() {
        NavigationSet ns = NavigationSetFactory.buildNavigationSet(NavigationSetFactory.ModelerName.MBOM,
                List.of(List.of(A1, C1), List.of(B2)));
        assertEquals("MBOM", ns.getModelerName());
        assertEquals(Set.of(A1, B2), ns.getRootPhysicalIds());
        // The leaf of an occurrence is the last id of its path.
        assertEquals(C1, OccurrenceFactory.buildOccurrence(List.of(A1, C1)).getLeaf());
    }

    @Test
    void filtersGivenByModelerEnumAreReadByItsName() {
        FiltersData filters = FiltersDataFactory.createFiltersData();
        filters.setFilter("R1", "config", "v1");
        Context ctx = new Context("localhost", "creator", "");
        CompletionContext cc = CompletionContextFactory.buildCompletionContext(ctx,
                Map.of(NavigationSetFactory.ModelerName.Product, filters));
        assertEquals("v1", cc.getFilters("Product").getFilter("R1", "config"));
        assertSame(ctx, cc.getM1Context());
        // getInstance gives the same object on each call.
        assertSame(DecorationUtils.getInstance(), DecorationUtils.getInstance());
    }
}
