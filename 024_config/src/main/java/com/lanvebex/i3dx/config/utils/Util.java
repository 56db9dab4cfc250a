/*
 * Static helpers for arrays and string sets: pairing array entries into an ordered map and
 * computing the intersection of two sets.
 */
package com.lanvebex.i3dx.config.utils;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class Util {

    // Pairs consecutive entries as key and value; an odd count yields an empty map
    public static <E> Map<E, E> toMap(E[] entries) {

        Map<E, E> result = new LinkedHashMap<>();

        if (entries.length % 2 != 0)
            return result;

        for (int i = 0; i < entries.length; i += 2) {
            // With {a,1,b,2} this yields a=1, b=2 in array order; a repeated key keeps its last
            // value.
            result.put(entries[i], entries[i+1]);
        }

        return result;
    }

    public static Set<String> intersect(Set<String> set1, Set<String> set2) {
        Set<String> commonElements = new HashSet<>();

        // prevent null pointer exception
        if(set1 == null || set1.isEmpty() || set2 == null || set2.isEmpty()) {
            // If either set is null or empty, the result is an empty set, never null.
            return commonElements;
        }

        for (String element : set1) {
            if (set2.contains(element)) {
                commonElements.add(element);
            }
        }

        return commonElements;
    }

}
