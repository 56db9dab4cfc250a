/*
 * Builds navigation sets, each a modeler name plus an ordered list of occurrences, where every
 * occurrence comes from one list of path strings.
 */
package com.lanvebex.i3dx.completion.factory;

import com.lanvebex.i3dx.completion.api.NavigationSet;
import com.lanvebex.i3dx.completion.api.Occurrence;
import com.lanvebex.i3dx.completion.internal.NavigationSetImpl;
import com.lanvebex.i3dx.completion.internal.OccurrenceImpl;

import java.util.ArrayList;
import java.util.List;

public class NavigationSetFactory {

    /**
     * The constant names double as the string modeler names used here and as filter keys in
     * completion contexts.
     */
    public enum ModelerName {
        Product,
        MBOM,
        Process,
        ProductionSystem,
        Resource
    }

    /**
     * Each inner list becomes one occurrence, in input order, e.g. [[a, b], [c]] yields two
     * occurrences. An empty outer list yields a set with none.
     */
    public static NavigationSet buildNavigationSet(ModelerName modelerName, List<List<String>> listsOfPids) {
        List<Occurrence> occurrences = new ArrayList<>();
        for (List<String> listOfPids : listsOfPids) {
            occurrences.add(new OccurrenceImpl(listOfPids));
        }
        return new NavigationSetImpl(modelerName.name(), occurrences);
    }

    /**
     * Accepts any name, including ones outside the enum.
     */
    public static NavigationSet buildNavigationSet(String modelerName, List<List<String>> listsOfPids) {
        List<Occurrence> occurrences = new ArrayList<>();
        for (List<String> listOfPids : listsOfPids) {
            occurrences.add(new OccurrenceImpl(listOfPids));
        }
        return new NavigationSetImpl(modelerName, occurrences);
    }

    public static NavigationSet buildNavigationSetFromListOfOccurrences(
            String modelerName, List<Occurrence> occurrences) {
        return new NavigationSetImpl(modelerName, occurrences);
    }
}
