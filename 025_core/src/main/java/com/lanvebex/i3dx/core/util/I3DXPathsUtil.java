package com.lanvebex.i3dx.core.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.AttributeType;
import matrix.db.Context;
import matrix.db.Path;
import matrix.db.PathWithSelect;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Reads the paths owned by objects and connections and takes their elements and attributes apart.
 */
public final class I3DXPathsUtil {

    private static final String ATTRIBUTE_NAMES = "attribute.type.name";
    private static final String ATTRIBUTE_VALUES = "attribute.value";
    private static final String ELEMENTS = "element";

    private I3DXPathsUtil() {
    }

    /** The paths owned by the given objects and connections, keyed by path id, with id, type, owner and attributes. */
    public static Map<String, PathWithSelect> getPathsFromOwnersId(Context context, Collection<String> boIds, Collection<String> relIds) throws MatrixException {
        // Object and connection ids are sent in one query; either collection may be empty.
        List<String> owners = new ArrayList<>(boIds);
        owners.addAll(relIds);
        StringList selects = new StringList();
        selects.add(I3DXSelectable.ID.getSelectable());
        selects.add(I3DXSelectable.TYPE.getSelectable());
        // Chained select, giving "owner.physicalid" for each path.
        selects.add(I3DXSelectable.OWNER.getSelectable() + "." + I3DXSelectable.PID.getSelectable());
        selects.add(ATTRIBUTE_NAMES);
        selects.add(ATTRIBUTE_VALUES);
        selects.add(ELEMENTS);
        Map<String, PathWithSelect> result = new LinkedHashMap<>();
        for (PathWithSelect p : Path.getPathsOfOwners(context, owners, selects)) {
            // Keyed by path id; if a path came back twice, the later one replaces the earlier but
            // keeps the first position.
            result.put(p.getId(), p);
        }
        return result;
    }

    /** The path's attributes, from its attribute name and value selects. */
    public static AttributeList extractPathAttributesFromPathWS(PathWithSelect path) {
        AttributeList attributes = new AttributeList();
        StringList names = path.getSelectDataList(ATTRIBUTE_NAMES);
        StringList values = path.getSelectDataList(ATTRIBUTE_VALUES);
        // Names and values are paired by index and stop at the shorter list; a missing list gives
        // an empty result.
        for (int i = 0; names != null && values != null && i < names.size() && i < values.size(); i++) {
            attributes.add(new Attribute(new AttributeType(names.get(i)), values.get(i)));
        }
        return attributes;
    }

    /** The path's elements by ascending order, from its element select. */
    public static List<Path.Element> extractOrderedPathElementsFromPathWS(PathWithSelect path) {
        List<Path.Element> elements = new ArrayList<>();
        StringList ids = path.getSelectDataList(ELEMENTS);
        for (int i = 0; ids != null && i < ids.size(); i++) {
            // Each element's order is its index in the select list: ids [x, y] give (0, x) and (1,
            // y). A missing list gives no elements.
            elements.add(new Path.Element(i, ids.get(i)));
        }
        return elements;
    }
}
