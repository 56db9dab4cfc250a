package com.lanvebex.i3dx.core.model;

/**
 * One object or connection to delete, by physical id.
 */
public interface I3DXDeleteInput {

    String getPid();

    /**
     * True when the pid names a connection rather than a business object.
     */
    boolean isRel();
}
