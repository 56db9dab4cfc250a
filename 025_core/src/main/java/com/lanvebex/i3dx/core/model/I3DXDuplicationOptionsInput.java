package com.lanvebex.i3dx.core.model;

import java.util.Set;

/**
 * Options built by the clone and copy option builders.
 */
public interface I3DXDuplicationOptionsInput {

    /** True for options built for copy, false for options built for clone. */
    boolean isCopyOperation();

    boolean isBehaveAsRevision();

    boolean isPartialRelMode();

    /**
     * The copy builder refuses to build without partial relationship types.
     */
    Set<String> getPartialRelTypes();

    I3DXCloneReviseOptions.COMPMODE getCompMode();

    Set<String> getPartialCompTypes();

    Set<String> getPartialCompIds();
}
