/*
 * Maps each kernel selectable that the engines read to the select string that getSelectable gives
 * for a select list. The KIND_OF entries carry a bracketed PLM type name inside the select.
 */
package com.lanvebex.i3dx.core.util;

/**
 * Kernel selectables that the clone/revise, delete and workspace duplication engines read on objects,
 * connections and paths.
 */
public enum I3DXSelectable {
    ID("id"),
    PID("physicalid"),
    LID("logicalid"),
    MID("majorid"),
    TYPE("type"),
    REVISION("revision"),
    VAULT("vault"),
    /**
     * I3DXPathsUtil joins this with PID as owner.physicalid to read a path owner's physical id.
     */
    OWNER("owner"),
    CURRENT("current"),
    RESERVED("reserved"),
    RESERVED_BY("reservedby"),
    UPDATE_STAMP("updatestamp"),
    MINOR_ORDER("minororder"),
    MAJOR_ORDER("majororder"),
    KIND_OF_PLM_REFERENCE("type.kindof[PLMReference]"),
    KIND_OF_PLM_INSTANCE("type.kindof[PLMInstance]"),
    KIND_OF_PLM_CONNECTION("type.kindof[PLMConnection]"),
    KIND_OF_PLM_PORT("type.kindof[PLMPort]");

    private final String selectable;

    I3DXSelectable(String selectable) {
        this.selectable = selectable;
    }

    public String getSelectable() {
        return selectable;
    }
}
