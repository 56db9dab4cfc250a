package com.lanvebex.i3dx.command;

import com.lanvebex.i3dx.core.model.I3DXCloneReviseInputOptions;
import com.calnera.vplm.clonerevise.VPLMCloneReviseBoInput;

import matrix.db.AttributeList;
import matrix.db.BusinessObject;

/**
 * Input describing one business object to duplicate; each constructor only assigns the inherited
 * fields it receives and leaves the rest at whatever the superclass sets.
 */
public class I3DXDuplicationBoInput extends VPLMCloneReviseBoInput {
    /**
     * @param sourcePid          pid of source bo to duplicate
     * @param sourceType         source object type
     * @param sourceObject       a BO with properties loaded like (modified attributes)
     * @param targetName         target name
     * @param targetRevision     target revision
     * @param targetAttributes   attributes of the new duplicated object
     * @param targetVault        target vault
     */
    public I3DXDuplicationBoInput(String sourcePid, String sourceType, BusinessObject sourceObject,
            String targetName, String targetRevision, AttributeList targetAttributes,
            String targetVault) {
        // No implicit super call with arguments here, so fields not passed (major and minor order,
        // options) keep their inherited defaults.
        this.sourcePid = sourcePid;
        this.sourceType = sourceType;
        this.sourceObject = sourceObject;
        this.targetName = targetName;
        this.targetRevision = targetRevision;
        this.targetAttributes = targetAttributes;
        this.targetVault = targetVault;
    }

    /**
     * @param sourcePid          pid of source bo to duplicate
     * @param sourceType         source object type
     * @param sourceObject       a BO with properties loaded like (modified attributes)
     * @param targetName         target name
     * @param targetRevision     target revision
     * @param targetMajorOrder   target major order
     * @param targetMinorOrder   target minor order
     * @param targetAttributes   attributes of the new duplicated object
     * @param targetVault        target vault
     */
    public I3DXDuplicationBoInput(String sourcePid, String sourceType, BusinessObject sourceObject, String targetName,
            String targetRevision, int targetMajorOrder, int targetMinorOrder, AttributeList targetAttributes,
            String targetVault) {
        // This variant also records the target major and minor order, which the other constructors
        // without them leave untouched.
        this.sourcePid = sourcePid;
        this.sourceType = sourceType;
        this.sourceObject = sourceObject;
        this.targetName = targetName;
        this.targetRevision = targetRevision;
        this.targetMajorOrder = targetMajorOrder;
        this.targetMinorOrder = targetMinorOrder;
        this.targetAttributes = targetAttributes;
        this.targetVault = targetVault;
    }

    /**
     * @param sourcePid           pid of source bo to duplicate
     * @param sourceType          source object Type
     * @param sourceObject        a BO with properties loaded like (modified attributes)
     * @param targetName          target name
     * @param targetRevision      target revision
     * @param targetAttributes    attributes of the new duplicated object
     * @param targetVault         target vault
     * @param options             clone/revise input options
     */
    public I3DXDuplicationBoInput(String sourcePid, String sourceType, BusinessObject sourceObject, String targetName,
            String targetRevision, AttributeList targetAttributes, String targetVault,
            I3DXCloneReviseInputOptions options) {
        // Options are stored as given, so passing null leaves the options field null.
        this.sourcePid = sourcePid;
        this.sourceType = sourceType;
        this.sourceObject = sourceObject;
        this.targetName = targetName;
        this.targetRevision = targetRevision;
        this.targetAttributes = targetAttributes;
        this.targetVault = targetVault;
        this.options = options;
    }

    /**
     * @param sourcePid           pid of source bo to duplicate
     * @param sourceType          source object type
     * @param sourceObject        a BO with properties loaded like (modified attributes)
     * @param targetName          target name
     * @param targetRevision      target revision
     * @param targetMajorOrder    target major order
     * @param targetMinorOrder    target minor order
     * @param targetAttributes    attributes of the new duplicated object
     * @param targetVault         target vault
     * @param options             clone/revise input options
     */
    public I3DXDuplicationBoInput(String sourcePid, String sourceType, BusinessObject sourceObject, String targetName,
            String targetRevision, int targetMajorOrder, int targetMinorOrder, AttributeList targetAttributes,
            String targetVault, I3DXCloneReviseInputOptions options) {
        // Most complete form: explicit major and minor order together with clone/revise options.
        this.sourcePid = sourcePid;
        this.sourceType = sourceType;
        this.sourceObject = sourceObject;
        this.targetName = targetName;
        this.targetRevision = targetRevision;
        this.targetMajorOrder = targetMajorOrder;
        this.targetMinorOrder = targetMinorOrder;
        this.targetAttributes = targetAttributes;
        this.targetVault = targetVault;
        this.options = options;
    }

    /**
     * Used for logging. Major and minor order are printed even when no constructor set them, so
     * they then show the inherited default. The options and the source object are not included.
     */
    @Override
    public String toString() {
        // Target attributes are concatenated through their own toString, so a null list prints as
        // "null" rather than failing.
        return "I3DXDuplicationBoInput{" + "pid='" + sourcePid + '\'' + ", type='" + sourceType + '\''
                + ", targetName='" + targetName + '\'' + ", targetRevision='" + targetRevision + '\''
                + ", targetMinorOrder=" + targetMinorOrder + ", targetMajorOrder=" + targetMajorOrder
                + ", targetAttributes=" + targetAttributes + ", targetVault='" + targetVault + '\'' + '}';
    }
}
