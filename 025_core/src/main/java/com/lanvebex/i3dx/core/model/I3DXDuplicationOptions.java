package com.lanvebex.i3dx.core.model;

import java.util.Set;

/**
 * Caller options of a clone or copy: revision behaviour and the relationship types a partial copy keeps.
 */
public interface I3DXDuplicationOptions {

    boolean isBehaveAsRevision();

    boolean isPartialMode();

    /**
     * The relationship types kept when isPartialMode is true.
     */
    Set<String> getPartialRelationships();
}
