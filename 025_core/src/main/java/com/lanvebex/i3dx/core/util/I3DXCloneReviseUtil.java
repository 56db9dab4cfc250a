package com.lanvebex.i3dx.core.util;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.Relationship;
import matrix.db.RelationshipWithSelect;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Reads the selected content of objects and connections by physical id, in one pass, for the clone/revise engines.
 */
public final class I3DXCloneReviseUtil {

    private I3DXCloneReviseUtil() {
    }

    /** The selected content of each business object, keyed by the physical id asked for. */
    public static Map<String, BusinessObjectWithSelect> fetchBosContent(Context context, Collection<String> pids, StringList selects) throws MatrixException {
        // LinkedHashMap keeps the order of the pids given; a repeated pid is selected again, and
        // its entry stays in its first position.
        Map<String, BusinessObjectWithSelect> result = new LinkedHashMap<>();
        for (String pid : pids) {
            // One select per id; a MatrixException on any id ends the loop and the entries already
            // read are not returned.
            result.put(pid, new BusinessObject(pid).select(context, selects));
        }
        return result;
    }

    /** The selected content of each connection, keyed by the physical id asked for. */
    public static Map<String, RelationshipWithSelect> fetchRelsContent(Context context, Collection<String> pids, StringList selects) throws MatrixException {
        // Same order and failure rules as for business objects.
        Map<String, RelationshipWithSelect> result = new LinkedHashMap<>();
        for (String pid : pids) {
            result.put(pid, new Relationship(pid).select(context, selects));
        }
        return result;
    }
}
