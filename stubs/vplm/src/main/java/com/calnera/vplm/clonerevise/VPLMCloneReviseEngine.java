/*
 * Stand-in for the kernel's VPLM clone/revise engine (com.calnera.vplm.clonerevise): checks the inputs, then runs
 * the batch clone/revise of 025_core's I3DXCloneReviseEngine with the options the VPLM options give
 * (see README: stubs/).
 */
package com.calnera.vplm.clonerevise;

import com.calnera.vplm.CloningServices.VPLMCloneVersionOptions;
import com.lanvebex.i3dx.core.clonerevise.I3DXCloneReviseEngine;
import com.lanvebex.i3dx.core.model.I3DXCloneReviseInput;
import com.lanvebex.i3dx.core.model.I3DXCloneReviseOptions;
import com.lanvebex.i3dx.core.model.I3DXCloneReviseOutput;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.Relationship;
import matrix.util.MatrixException;

public class VPLMCloneReviseEngine {

    private final VPLMCloneVersionOptions options;

    public VPLMCloneReviseEngine(VPLMCloneVersionOptions options) {
        this.options = options;
    }

    /** Every input object and connection must exist. */
    public VPLMCloneReviseEngine checkCloneInputs(Context context, Collection<? extends I3DXCloneReviseInput> inputs) throws MatrixException {
        for (I3DXCloneReviseInput in : inputs) {
            if (in.getObject() instanceof Relationship r) {
                r.open(context);
            } else if (!new BusinessObject(in.getPid()).exists(context)) {
                throw new MatrixException("Business Object '" + in.getPid() + "' does not exist");
            }
        }
        return this;
    }

    /** A linear revise starts from the last revision (of the family revised into, for a revise into a family). */
    public VPLMCloneReviseEngine checkReviseInputs(Context context, Collection<? extends I3DXCloneReviseInput> inputs) throws MatrixException {
        for (I3DXCloneReviseInput in : inputs) {
            BusinessObject into = in instanceof VPLMCloneReviseBoInput bo ? bo.getObjectToReviseInto() : null;
            BusinessObject revised = options.isIntoFamily() && into != null ? into : new BusinessObject(in.getPid());
            String id = revised.getObjectId(context);
            if (options.isLinear() && !revised.getLastRevision(context).getObjectId(context).equals(id)) {
                throw new MatrixException("Business Object '" + id + "' is not the last revision");
            }
        }
        return this;
    }

    public List<I3DXCloneReviseOutput> executeCloneReviseOperations(Context context, Collection<? extends I3DXCloneReviseInput> inputs) throws MatrixException {
        I3DXCloneReviseOptions o = new I3DXCloneReviseOptions(true, true, true);
        if (options.isRevise()) {
            o.setReviseOperation(options.isMinor(), options.isLinear());
        } else {
            o.setCloneOperation();
        }
        o.setBehaveAsRevision(options.isBehaveAsRevise());
        // A clone copies the objects only; a copy carries their connections, all or those of the partial types.
        if (options.isCopy()) {
            boolean partial = options.getPartialRelTypes() != null && !options.getPartialRelTypes().isEmpty();
            o.setRelMode(partial ? I3DXCloneReviseOptions.RELMODE.PARTIAL : I3DXCloneReviseOptions.RELMODE.DEFAULT);
            if (partial) {
                o.setRelTypes(options.getPartialRelTypes());
            }
        }
        o.setCompMode(options.getCompMode());
        o.setCompTypes(options.getCompTypes());
        o.setCompIds(options.getCompIds());
        if (options.isIntoFamily()) {
            for (I3DXCloneReviseInput in : inputs) {
                if (in instanceof VPLMCloneReviseBoInput bo && bo.getObjectToReviseInto() != null && bo.getTargetName() == null) {
                    bo.name(bo.getObjectToReviseInto().select(context, new matrix.util.StringList(new String[] { "name" })).getSelectData("name"));
                }
            }
        }
        return new ArrayList<>(new I3DXCloneReviseEngine(o).executeCloneReviseOperations(context, new ArrayList<>(inputs)));
    }
}
