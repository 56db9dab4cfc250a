/*
 * Stand-in for the kernel's VPLM clone/revise option input (com.calnera.vplm.clonerevise): the options the
 * clone and copy option builders give (see README: stubs/).
 */
package com.calnera.vplm.clonerevise;

import com.lanvebex.i3dx.core.model.I3DXCloneReviseOptions;
import com.lanvebex.i3dx.core.model.I3DXDuplicationOptionsInput;

import java.util.Set;

public final class VPLMCloneReviseOptionsInput implements I3DXDuplicationOptionsInput {

    private final boolean copy, behaveAsRevision;
    private final Set<String> relTypes, compTypes, compIds;
    private final I3DXCloneReviseOptions.COMPMODE compMode;

    private VPLMCloneReviseOptionsInput(boolean copy, boolean behaveAsRevision, Set<String> relTypes, I3DXCloneReviseOptions.COMPMODE compMode,
            Set<String> compTypes, Set<String> compIds) {
        this.copy = copy;
        this.behaveAsRevision = behaveAsRevision;
        this.relTypes = relTypes;
        this.compMode = compMode;
        this.compTypes = compTypes;
        this.compIds = compIds;
    }

    /** Clone options. */
    public static VPLMCloneReviseOptionsInput of(boolean behaveAsRevision) {
        return new VPLMCloneReviseOptionsInput(false, behaveAsRevision, null, I3DXCloneReviseOptions.COMPMODE.DEFAULT, null, null);
    }

    /** Copy options. */
    public static VPLMCloneReviseOptionsInput of(boolean behaveAsRevision, Set<String> relTypes, I3DXCloneReviseOptions.COMPMODE compMode,
            Set<String> compTypes, Set<String> compIds) {
        return new VPLMCloneReviseOptionsInput(true, behaveAsRevision, relTypes, compMode, compTypes, compIds);
    }

    @Override public boolean isCopyOperation() { return copy; }
    @Override public boolean isBehaveAsRevision() { return behaveAsRevision; }
    @Override public boolean isPartialRelMode() { return relTypes != null && !relTypes.isEmpty(); }
    @Override public Set<String> getPartialRelTypes() { return relTypes; }
    @Override public I3DXCloneReviseOptions.COMPMODE getCompMode() { return compMode; }
    @Override public Set<String> getPartialCompTypes() { return compTypes; }
    @Override public Set<String> getPartialCompIds() { return compIds; }
}
