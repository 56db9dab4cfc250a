/*
 * Wraps a list of path strings as an Occurrence. The private constructor leaves only the static
 * builder.
 */
package com.lanvebex.i3dx.completion.factory;

import com.lanvebex.i3dx.completion.api.Occurrence;
import com.lanvebex.i3dx.completion.internal.OccurrenceImpl;

import java.util.List;

public final class OccurrenceFactory {

    private OccurrenceFactory() { }

    public static Occurrence buildOccurrence(List<String> occurrencePath) {
        return new OccurrenceImpl(occurrencePath);
    }
}
