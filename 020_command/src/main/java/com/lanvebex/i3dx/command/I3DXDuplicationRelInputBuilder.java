package com.lanvebex.i3dx.command;

import com.lanvebex.i3dx.core.model.I3DXCloneReviseInputOptions;
import com.lanvebex.i3dx.core.model.I3DXCloneReviseRelInput;
import com.calnera.vplm.clonerevise.VPLMCloneReviseRelInput;

import java.util.function.Consumer;

import matrix.db.AttributeList;
import matrix.db.Relationship;

/**
 * Builder used to construct instances of type {@link I3DXCloneReviseRelInput}.
 */
public class I3DXDuplicationRelInputBuilder {

  /**
   * Source physical id
   */
  private String sourcePid;
  
  /**
   * Source logical type
   */
  private String sourceType;
  
  /**
   * Source relationship to duplicate
   */
  private Relationship sourceRelationship;
  
  /**
   * Target physical id
   */
  private String targetPhysicalId;

  /**
   * Target logical id
   */
  private String targetLogicalId;

  /**
   * Target attributes
   */
  private AttributeList targetAttributes = new AttributeList();
  
  /**
   * {@code I3DXCloneReviseInputOptions} configured through options(...) or option(...)
   */
  private I3DXCloneReviseInputOptions inputOptions = new I3DXCloneReviseInputOptions();

  /**
   * Sole constructor
   */
  public I3DXDuplicationRelInputBuilder(final String targetObjectToDuplicateId, final String targetObjectLogicalType, 
                                        final Relationship sourceRelationship) {
    // The relationship is identified by id, logical type and the relationship object itself.
    this.sourcePid = targetObjectToDuplicateId;
    this.sourceType = targetObjectLogicalType;
    this.sourceRelationship = sourceRelationship;
  }

  /**
   * Determines attributes which will be set on the relationship
   * @param iTargetbjectAttrList : attributes that will be used in creation process
   */
  public I3DXDuplicationRelInputBuilder targetAttributes(final AttributeList iTargetbjectAttrList) {
    // This replaces the default empty list rather than merging into it.
    targetAttributes = iTargetbjectAttrList;
    return this;
  }

  /**
   * The clone's target identifiers. For relationship peculiarities, refer to {@link VPLMCloneReviseRelInput}
   * @param iClonePid : Clone Physical Id
   * @param iCloneLid : Clone Logical Id
   * @return this builder
   */
  public I3DXDuplicationRelInputBuilder targetIdentifiers(final String iClonePid, final String iCloneLid) {
    // These remain null unless set; unlike the object builder, there are no major or version ids.
    targetPhysicalId = iClonePid;
    targetLogicalId = iCloneLid;
    return this;
  }

  /**
   * Determine the specific type of action to be performed. <br/>
   * Please See {@code I3DXCloneReviseInputOptions} for more details
   * @param iOption : Cloning behavior description
   * @see I3DXCloneReviseInputOptions
   */
  public I3DXDuplicationRelInputBuilder options(final I3DXCloneReviseInputOptions iOption) {
    // This replaces the options object, so earlier option(...) changes are lost.
    inputOptions = iOption;
    return this;
  }
  
  /**
   * Configure the specific type of action to be performed. Same as calling the builder's options(...) method with a {@code consumer} instead of inside the {@code options} call
   * e.g., option(o -> o.includeRelType(ref,"VPMRepRep").includeRelType(ref,"FromRep")); <br/>
   * Please See {@code I3DXCloneReviseInputOptions} for more details
   * @param iOption : Cloning behavior description
   * @see I3DXCloneReviseInputOptions
   */
  public I3DXDuplicationRelInputBuilder option(final Consumer<I3DXCloneReviseInputOptions> iOption) {
    // This changes the current options object in place.
    iOption.accept(inputOptions);
    return this;
  }

  /**
   * Building a {@link I3DXCloneReviseRelInput} based on this builder configuration
   */
  public I3DXCloneReviseRelInput build() {
    // Every field is passed on as set, with nulls where setters were skipped.
    return VPLMCloneReviseRelInput.of(sourcePid, sourceType, sourceRelationship)
        .identifiers(targetPhysicalId, targetLogicalId)
        .attributes(targetAttributes)
        .options(inputOptions);
  }
}
