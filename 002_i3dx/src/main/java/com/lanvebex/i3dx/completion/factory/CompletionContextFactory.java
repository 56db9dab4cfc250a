/*
 * Builds completion contexts from a connection context and per-modeler filter data, with optional
 * per-object data. The enum-keyed entry point turns each key into its name, so every context
 * stores filters under plain strings.
 */
package com.lanvebex.i3dx.completion.factory;

import com.lanvebex.i3dx.completion.api.CompletionContext;
import com.lanvebex.i3dx.completion.api.FiltersData;
import com.lanvebex.i3dx.completion.internal.CompletionContextImpl;
import com.lanvebex.i3dx.completion.internal.ObjectData;

import java.util.HashMap;
import java.util.Map;

import matrix.db.Context;

public class CompletionContextFactory {

    /**
     * Each enum key becomes its constant name, e.g. ModelerName.Product maps to "Product". Enum
     * keys are distinct, so no entry is overwritten during the copy.
     */
    public static CompletionContext buildCompletionContext(final Context context,
            final Map<NavigationSetFactory.ModelerName, FiltersData> filters) {
        final Map<String, FiltersData> filtersWithoutEnum = new HashMap<>();
        for (final Map.Entry<NavigationSetFactory.ModelerName, FiltersData> entry : filters.entrySet()) {
            filtersWithoutEnum.put(entry.getKey().name(), entry.getValue());
        }
        return new CompletionContextImpl(context, filtersWithoutEnum);
    }

    public static CompletionContext createCompletionContext(Context context, Map<String, FiltersData> filtersData) {
        // Supplies a new empty map, so the context starts with no object data.
        return createCompletionContext(context, filtersData, new HashMap<>());
    }

    public static CompletionContext createCompletionContext(Context context, Map<String, FiltersData> filtersData,
            Map<String, ObjectData> objectsData) {
        return new CompletionContextImpl(context, filtersData, objectsData);
    }
}
