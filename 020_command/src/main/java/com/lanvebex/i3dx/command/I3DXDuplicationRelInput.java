package com.lanvebex.i3dx.command;

import com.lanvebex.i3dx.core.model.I3DXCloneReviseInputOptions;
import com.calnera.vplm.clonerevise.VPLMCloneReviseRelInput;

import matrix.db.AttributeList;

/**
 * Input describing one relation, or the from object of a relation, to duplicate; id and the from
 * and to pids are fixed by the superclass call.
 */
public class I3DXDuplicationRelInput extends VPLMCloneReviseRelInput {
    /**
     * @param sourcePid           pid of source relation or from bo to duplicate
     * @param sourceType          source relation or bo Type
     * @param targetAttributes    target attributes
     */
    public I3DXDuplicationRelInput(String sourcePid, String sourceType, AttributeList targetAttributes) {
        // The id is passed as an empty string, the from and to pids as null, and the category as
        // UNDEFINED, so toString reports fromPid and toPid as null.
        super("", sourcePid, sourceType, null, null, RelationshipCategory.UNDEFINED);
        setTargetAttributes(targetAttributes);
    }

    /**
     * @param sourcePid           pid of source relation or from bo to duplicate
     * @param sourceType          source relation or bo Type
     * @param targetAttributes    target attributes
     * @param options             clone/revise input options
     */
    public I3DXDuplicationRelInput(String sourcePid, String sourceType, AttributeList targetAttributes,
            I3DXCloneReviseInputOptions options) {
        // Same fixed superclass arguments as the constructor without options; the options are then
        // applied through the setter.
        super("", sourcePid, sourceType, null, null, RelationshipCategory.UNDEFINED);
        setTargetAttributes(targetAttributes);
        setOptions(options);
    }

    @Override
    public String toString() {
        // Only the size of the target attributes is printed, so this call throws if the attribute
        // list is null.
        return "I3DXDuplicationRelInput{" + "id='" + id + '\'' + ", pid='" + sourcePid + '\'' + ", type='" + sourceType
                + '\'' + ", fromPid='" + fromPid + '\'' + ", toPid='" + toPid + '\'' + ", targetAttributes="
                + targetAttributes.size() + '}';
    }
}
