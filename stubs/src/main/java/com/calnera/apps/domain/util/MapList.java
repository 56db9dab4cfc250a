/*
 * Stand-in for the PLM framework's MapList: a list of maps, one per object (see README: stubs/).
 */
package com.calnera.apps.domain.util;

import java.util.ArrayList;
import java.util.Map;

@SuppressWarnings("rawtypes")
public class MapList extends ArrayList<Map> {

    private static final long serialVersionUID = 1L;

    /** Sorts the maps by the text of that key (ascending unless direction is "descending"). */
    @SuppressWarnings("unchecked")
    public void sort(String key, String direction, String type) {
        java.util.Comparator<Map> c = java.util.Comparator.comparing(m -> String.valueOf(m.get(key)));
        super.sort("descending".equals(direction) ? c.reversed() : c);
    }
}
