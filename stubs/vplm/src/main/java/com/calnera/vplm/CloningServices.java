/*
 * Stand-in for the kernel's VPLM cloning services (com.calnera.vplm.CloningServices): the clone/version options
 * the VPLM clone/revise engine runs with (see README: stubs/).
 */
package com.calnera.vplm;

import com.lanvebex.i3dx.core.model.I3DXCloneReviseOptions;

import java.util.Set;

public class CloningServices {

    public static class VPLMCloneVersionOptions {
        final boolean revise;
        boolean copy, minor, linear = true, intoFamily, behaveAsRevise;
        Set<String> partialRelTypes;
        I3DXCloneReviseOptions.COMPMODE compMode = I3DXCloneReviseOptions.COMPMODE.DEFAULT;
        Set<String> compTypes = Set.of(), compIds = Set.of();

        /** @param revise true for a revise, false for a clone */
        public VPLMCloneVersionOptions(boolean revise) {
            this.revise = revise;
        }

        /** A copy also duplicates the connections of the copied objects. */
        public VPLMCloneVersionOptions setPLMCopy() {
            copy = true;
            return this;
        }

        public VPLMCloneVersionOptions setMinorVersion(boolean minor) {
            this.minor = minor;
            return this;
        }

        public VPLMCloneVersionOptions setLinear(boolean linear) {
            this.linear = linear;
            return this;
        }

        public VPLMCloneVersionOptions setIntoFamily(boolean intoFamily) {
            this.intoFamily = intoFamily;
            return this;
        }

        public void setBehaveAsRevise(boolean behaveAsRevise) {
            this.behaveAsRevise = behaveAsRevise;
        }

        public void setPartialRelMode(Set<String> relTypes) {
            this.partialRelTypes = relTypes;
        }

        public void setCompMode(I3DXCloneReviseOptions.COMPMODE mode, Set<String> types, Set<String> ids) {
            compMode = mode;
            compTypes = types == null ? Set.of() : types;
            compIds = ids == null ? Set.of() : ids;
        }

        public boolean isRevise() { return revise; }
        public boolean isCopy() { return copy; }
        public boolean isMinor() { return minor; }
        public boolean isLinear() { return linear; }
        public boolean isIntoFamily() { return intoFamily; }
        public boolean isBehaveAsRevise() { return behaveAsRevise; }
        public Set<String> getPartialRelTypes() { return partialRelTypes; }
        public I3DXCloneReviseOptions.COMPMODE getCompMode() { return compMode; }
        public Set<String> getCompTypes() { return compTypes; }
        public Set<String> getCompIds() { return compIds; }
    }
}
