package com.lanvebex.i3dx.command;

import com.lanvebex.i3dx.core.model.I3DXCloneReviseOptions;
import com.lanvebex.i3dx.core.model.I3DXDuplicationOptionsInput;
import com.calnera.vplm.clonerevise.VPLMCloneReviseOptionsInput;

import java.util.Set;

/**
 * Builder used to construct {@link I3DXDuplicationOptionsInput} instances for copy operations.
 */
public final class I3DXExecuteCopyOptionsBuilder {

  /**
   * Kind of composee criteria for a partial copy
   */
  public static enum CompMode {
                               /**
                                * This mirrors the non-default values of
                                * I3DXCloneReviseOptions.COMPMODE; the DEFAULT value cannot be
                                * chosen here.
                                */
                               PARTIAL_BO_TYPE, PARTIAL_REL_TYPE
  };

  /**
   * Whether the duplication behaves as a revision
   */
  private boolean behaveAsRevision = false;
  /**
   * Relationship types for partial copy
   */
  private Set<String> relTypes = null;

  /**
   * The mode of the composee criteria for partial copy
   */
  private I3DXCloneReviseOptions.COMPMODE compMode = I3DXCloneReviseOptions.COMPMODE.DEFAULT;

  /**
   * Composee types for partial copy
   */
  private Set<String> compTypes = null;

  /**
   * Composee ids for partial copy
   */
  private Set<String> compIds = null;

  public I3DXExecuteCopyOptionsBuilder() {
  }

  /**
   * Makes the duplication behave as a revision
   * 
   * @return this builder
   */
  public I3DXExecuteCopyOptionsBuilder behaveAsRevision() {
    this.behaveAsRevision = true;
    return this;
  }

  /**
   * Perform a partial copy on relationship
   * 
   * @param iRelTypes
   * @return this builder
   */
  public I3DXExecuteCopyOptionsBuilder partialRelTypes(final Set<String> iRelTypes) {
    this.relTypes = iRelTypes;
    return this;
  }

  /**
   * Perform a partial composition copy
   * 
   * @param iCompMode
   * @param iBoTypes
   * @param iBoIds
   * @return this builder
   */
  public I3DXExecuteCopyOptionsBuilder partialCompMode(final CompMode iCompMode,
      final Set<String> iBoTypes, final Set<String> iBoIds) {
    // An empty or null type set is rejected, while a null id set is accepted.
    if (iBoTypes == null || iBoTypes.isEmpty()) {
      throw new IllegalArgumentException(
          "For partial duplicate on composee, non empty list of composee type(s) is necessary. Use Clone API's builder for basic cloning operations (list of composee types is empty)");
    }
    // A null mode throws NullPointerException here, after the type check has already passed.
    switch (iCompMode) {
      case PARTIAL_BO_TYPE:
        this.compMode = I3DXCloneReviseOptions.COMPMODE.PARTIAL_BO_TYPE;
        break;
      case PARTIAL_REL_TYPE:
        this.compMode = I3DXCloneReviseOptions.COMPMODE.PARTIAL_REL_TYPE;
        break;
    }
    this.compTypes = iBoTypes;
    this.compIds = iBoIds;
    return this;
  }

  /**
   * build a I3DXDuplicationOptionsInput instance with parameters from the builder
   * 
   * @return new I3DXDuplicationOptionsInput instance
   */
  public I3DXDuplicationOptionsInput build() {
    // A copy always needs a non-empty set of relationship types, so partialRelTypes must be called
    // before build; a composee-only setup also fails here.
    if (this.relTypes == null || this.relTypes.isEmpty()) {
      throw new IllegalArgumentException(
          "For partial duplicate on rels, non empty list of rel type(s) is necessary. Use Clone API's builder for basic cloning operations (list of rel types is null or empty)");
    }
    // The composee fields stay DEFAULT, null and null unless partialCompMode was called.
    return VPLMCloneReviseOptionsInput.of(this.behaveAsRevision, this.relTypes, this.compMode,
        this.compTypes, this.compIds);
  }
}
