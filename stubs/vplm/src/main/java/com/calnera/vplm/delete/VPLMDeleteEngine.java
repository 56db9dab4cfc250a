/*
 * Stand-in for the kernel's VPLM delete engine (com.calnera.vplm.delete): deletes the PLM objects and instances
 * the inputs name, through 025_core's delete input holder (see README: stubs/).
 */
package com.calnera.vplm.delete;

import static com.lanvebex.i3dx.core.util.I3DXSelectable.KIND_OF_PLM_CONNECTION;
import static com.lanvebex.i3dx.core.util.I3DXSelectable.KIND_OF_PLM_INSTANCE;
import static com.lanvebex.i3dx.core.util.I3DXSelectable.KIND_OF_PLM_PORT;
import static com.lanvebex.i3dx.core.util.I3DXSelectable.KIND_OF_PLM_REFERENCE;
import static com.lanvebex.i3dx.core.util.I3DXSelectable.PID;

import com.lanvebex.i3dx.core.delete.I3DXDeleteInputHolder;
import com.lanvebex.i3dx.core.delete.I3DXDeleteInputInternal;
import com.lanvebex.i3dx.core.model.I3DXDeleteInput;
import com.lanvebex.i3dx.core.model.I3DXDeleteOptions;
import com.lanvebex.i3dx.core.model.I3DXDeleteOutputs;
import com.lanvebex.i3dx.core.util.I3DXCloneReviseUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.Relationship;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class VPLMDeleteEngine {

    public VPLMDeleteEngine(String name) {
    }

    public I3DXDeleteOutputs executeDeleteOperations(Context context, Collection<I3DXDeleteInput> inputs, I3DXDeleteOptions options) throws MatrixException {
        I3DXDeleteInputHolder holder = new I3DXDeleteInputHolder();
        holder.registerInput(inputs);
        I3DXDeleteOutputs outputs = new I3DXDeleteOutputs();
        StringList selects = new StringList(new String[] { PID.getSelectable(), KIND_OF_PLM_REFERENCE.getSelectable(), KIND_OF_PLM_CONNECTION.getSelectable(),
                KIND_OF_PLM_PORT.getSelectable(), KIND_OF_PLM_INSTANCE.getSelectable() });
        holder.registerInputBos(I3DXCloneReviseUtil.fetchBosContent(context, existing(context, holder.getBoInputs(), false, outputs), selects));
        holder.registerInputRels(I3DXCloneReviseUtil.fetchRelsContent(context, existing(context, holder.getRelInputs(), true, outputs), selects));
        // Inputs that are neither PLM references, connections, ports nor instances are left as they are.
        for (I3DXDeleteInputInternal in : holder.getBoInputs().values()) {
            if (in.isValid() && in.isIgnored()) {
                in.setNotDeletable("not a PLM reference, connection or port", List.of(in.getPid()));
                outputs.getNotDeleted().add(in);
            }
        }
        for (I3DXDeleteInputInternal in : holder.getRelInputs().values()) {
            if (in.isValid() && in.isIgnored()) {
                in.setNotDeletable("not a PLM instance", List.of(in.getPid()));
                outputs.getNotDeleted().add(in);
            }
        }
        // Connections go first, so that deleting their ends does not take them away unreported.
        for (I3DXDeleteInputInternal in : holder.getNonIgnoredRelInputs().values()) {
            if (in.isValid()) {
                new Relationship(in.getPid()).remove(context);
                outputs.getDeleted().add(in);
            }
        }
        for (I3DXDeleteInputInternal in : holder.getNonIgnoredBoInputs().values()) {
            if (in.isValid()) {
                new BusinessObject(in.getPid()).remove(context);
                outputs.getDeleted().add(in);
            }
        }
        return outputs;
    }

    /** The ids of the inputs that exist; the others are marked not deletable. */
    private static List<String> existing(Context context, Map<String, I3DXDeleteInputInternal> inputs, boolean rel, I3DXDeleteOutputs outputs) {
        List<String> ids = new ArrayList<>();
        for (I3DXDeleteInputInternal in : inputs.values()) {
            try {
                if (rel) {
                    new Relationship(in.getPid()).open(context);
                } else {
                    new BusinessObject(in.getPid()).open(context);
                }
                ids.add(in.getPid());
            } catch (MatrixException e) {
                in.setNotDeletable("does not exist", List.of(in.getPid()));
                outputs.getNotDeleted().add(in);
            }
        }
        return ids;
    }
}
