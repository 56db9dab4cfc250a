package com.lanvebex.i3dx.command;

import com.lanvebex.i3dx.core.model.I3DXCloneReviseBoInput;
import com.lanvebex.i3dx.core.model.I3DXCloneReviseInputOptions;
import com.calnera.vplm.clonerevise.VPLMCloneReviseBoInput;

import java.util.function.Consumer;

import matrix.db.AttributeList;
import matrix.db.BusinessObject;

/**
 * Builder used to construct instances of type {@link I3DXCloneReviseBoInput}.
 */
public class I3DXDuplicationBoInputBuilder {

  /**
   * Source physical id
   */
  private String sourcePid;
  
  /**
   * Source logical type
   */
  private String sourceType;
  
  /**
   * Source object to duplicate
   */
  private BusinessObject sourceObject;
  
  /**
   * Target {@code Name} attribute
   */
  private String targetName;
  
  /**
   * Target {@code Revision} attribute
   */
  private String targetRevision;

  /**
   * Target object's major order
   */
  private int targetMajorOrder;

  /**
   * Target object's minor order
   */
  private int targetMinorOrder;

  /**
   * Target physical ID
   */
  private String targetPhysicalId;

  /**
   * Target major ID
   */
  private String targetMajorId;

  /**
   * Target logical ID
   */
  private String targetLogicalId;

  /**
   * Target version ID
   */
  private String targetVersionId;

  /**
   * Target Object To Revise Into (optional)
   */
  private BusinessObject objectToReviseInto;

  /**
   * Target vault
   */
  private String targetVault;
  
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
  public I3DXDuplicationBoInputBuilder(final String targetObjectToDuplicateId, final String targetObjectLogicalType, 
                                       final BusinessObject targetObjectToDuplicate, final String newName, 
                                       final String newRevision, final String newVault) {
    // The constructor takes the source as id, logical type and object together; the target name,
    // revision and vault are fixed here, and everything else is optional.
    this.sourcePid = targetObjectToDuplicateId;
    this.sourceType = targetObjectLogicalType;
    this.sourceObject = targetObjectToDuplicate;
    this.targetName = newName;
    this.targetRevision = newRevision;
    this.targetVault = newVault;
  }

  /**
   * The clone's target identifiers. For Businesss object peculiarities, refer to {@link VPLMCloneReviseBoInput}
   * @param iClonePid : Clone Physical Id
   * @param iCloneMajorId : Clone Major Id
   * @param iCloneLid : Clone Logical Id
   * @param iCloneVid : Clone Version Id
   * @return this builder
   */
  public I3DXDuplicationBoInputBuilder targetIdentifiers(final String iClonePid, final String iCloneMajorId,
                                                         final String iCloneLid, final String iCloneVid) {
    // Without this call the four target ids stay null and reach the clone input as null.
    targetPhysicalId = iClonePid;
    targetMajorId = iCloneMajorId;
    targetLogicalId = iCloneLid;
    targetVersionId = iCloneVid;
    return this;
  }

  /**
   * Set the  clone's target revision major and minor order properties.
   * @param iRevMajorOrder : revision major order
   * @param iRevMinorOrder : revision minor order
   * @return this builder
   */
  public I3DXDuplicationBoInputBuilder targetMinMajOrder(final int iRevMajorOrder, final int iRevMinorOrder) {
    
    // These orders default to 0 when this method is not called.
    targetMajorOrder = iRevMajorOrder;
    targetMinorOrder = iRevMinorOrder;
    return this;
  }

  /**
   * Determine the target attributes for operation (optional)
   * @param iTargetbjectAttrList : attributes that will be used in creation process
   */
  public I3DXDuplicationBoInputBuilder targetAttributes(final AttributeList iTargetbjectAttrList) {
    // This replaces the default empty AttributeList rather than merging into it.
    targetAttributes = iTargetbjectAttrList;
    return this;
  }
  
  /**
   * Determine the target Object to revise into for operation (optional)
   * @param iObjectToReviseInto 
   */
  public I3DXDuplicationBoInputBuilder targetObjectToReviseInto(final BusinessObject iObjectToReviseInto) {
    // This stays null unless set, and null is passed to the built input.
    objectToReviseInto = iObjectToReviseInto;
    return this;
  }

  /**
   * Determine the specific type of action to be performed. <br/>
   * Please See {@code I3DXCloneReviseInputOptions} for more details
   * @param iOption : Cloning behavior description
   * @see I3DXCloneReviseInputOptions
   */
  public I3DXDuplicationBoInputBuilder options(final I3DXCloneReviseInputOptions iOption) {
    // This replaces the whole options object, so anything set earlier through option(...) is
    // discarded.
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
  public I3DXDuplicationBoInputBuilder option(final Consumer<I3DXCloneReviseInputOptions> iOption) {
    // This changes the current options object in place, so it builds on the default or on whatever
    // options(...) set before.
    iOption.accept(inputOptions);
    return this;
  }

  /**
   * Building a {@link I3DXCloneReviseBoInput} based on this builder configuration
   */
  public I3DXCloneReviseBoInput build() {
    // Every field is passed on as it stands, including nulls and zero orders for the setters that
    // were skipped.
    return VPLMCloneReviseBoInput.of(sourcePid, sourceType, sourceObject)
        .name(targetName)
        .revision(targetRevision, targetMajorOrder, targetMinorOrder)
        .identifiers(targetPhysicalId, targetMajorId, targetLogicalId, targetVersionId)
        .attributes(targetAttributes)
        .objectToReviseInto(objectToReviseInto)
        .options(inputOptions)
        .vault(targetVault);
  }
}
