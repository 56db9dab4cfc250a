/*
 * Holds the shared settings of one Clone & Revise run: operation kind, revision flags, copy
 * switches, a completion switch and the relationship and compositional selection modes with their
 * type and id sets. A new instance is a clone. Its minor and linear fields start true, but the
 * revision getters AND them with isReviseOperation, so they read false until setReviseOperation is
 * called. The constructor sets only the three copy switches; everything else changes through
 * setters.
 */
package com.lanvebex.i3dx.core.model;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * I3DXCloneReviseOptions hold the common option used by the Clone & Revise
 *
 * 
 */
public final class I3DXCloneReviseOptions {

  private boolean isReviseOperation = false;
  /**
   * Starts true, yet isMinorRevision and isLinearRevision report false until setReviseOperation,
   * because both getters require isReviseOperation.
   */
  private boolean isMinorRevision = true;
  private boolean isLinearRevision = true;
  private boolean isCopyPathEnabled = true;
  private boolean isCopyFileEnabled = true;
  private boolean isCopyComposeeEnabled = true;
  private boolean isCompletionEnabled = true;
  /**
   * The only flag that neither the constructor nor an operation setter touches;
   * setBehaveAsRevision changes it, and toString leaves it out.
   */
  private boolean isBehaveAsRevisionEnabled = false;
  //
  // two options used to manage the rel clone behavior
  public enum RELMODE {
    PARTIAL, DEFAULT, LEGACY
  };

  /**
   * Defaults to LEGACY; relTypes starts as an empty mutable set until setRelTypes replaces it with
   * a read-only view.
   */
  private RELMODE relMode = RELMODE.LEGACY;
  private Set<String> relTypes = new HashSet<String>();


  public enum COMPMODE {
    DEFAULT, PARTIAL_BO_TYPE, PARTIAL_REL_TYPE
  };

  private COMPMODE compMode = COMPMODE.DEFAULT;
  private Set<String> compTypes = new HashSet<String>();
  private Set<String> compIds = new HashSet<String>();

  /**
   * Option constructor with all needed attributes, Some tweak is possible using the setters
   * 
   * 
   * @param isCopyPathEnabled to enable/disable the Path copy
   * @param isCopyFileEnabled to enable/disable the File copy
   * @param isCopyComposeeEnabled to enable/disable the Composee copy
   */
  public I3DXCloneReviseOptions(boolean isCopyPathEnabled, boolean isCopyFileEnabled,
      boolean isCopyComposeeEnabled) {

    this.isCopyPathEnabled = isCopyPathEnabled;
    this.isCopyFileEnabled = isCopyFileEnabled;
    this.isCopyComposeeEnabled = isCopyComposeeEnabled;
  }

  /**
   * Also clears the minor and linear fields, which the getters would mask anyway while
   * isReviseOperation is false.
   */
  public void setCloneOperation() {
    this.isReviseOperation = false;
    this.isMinorRevision = false;
    this.isLinearRevision = false;
  }

  public void setReviseOperation(boolean isMinorRevision, boolean isLinearRevision) {
    this.isReviseOperation = true;
    this.isMinorRevision = isMinorRevision;
    this.isLinearRevision = isLinearRevision;
  }



  public void setRelMode(RELMODE relMode) {
    this.relMode = relMode;
  }

  public void setRelTypes(Set<String> types) {
    // Wraps the given set in an unmodifiable view without copying it, so later changes to the
    // caller's set still show through getRelTypes; a null argument throws NullPointerException.
    this.relTypes = Collections.unmodifiableSet(types);
  }

  public RELMODE getRelMode() {
    return this.relMode;
  }

  public Set<String> getRelTypes() {
    return this.relTypes;
  }


  public void setCompMode(COMPMODE compMode) {
    this.compMode = compMode;
  }

  public void setCompTypes(Set<String> types) {
    // Same unmodifiable-view wrapping as setRelTypes; setCompIds does the same for ids.
    this.compTypes = Collections.unmodifiableSet(types);
  }

  public void setCompIds(Set<String> ids) {
    this.compIds = Collections.unmodifiableSet(ids);
  }

  public COMPMODE getCompMode() {
    return this.compMode;
  }

  public Set<String> getCompTypes() {
    return this.compTypes;
  }

  public Set<String> getCompIds() {
    return this.compIds;
  }


  public void setCompletionEnabled(boolean isCompletionEnabled) {
    this.isCompletionEnabled = isCompletionEnabled;
  }


  public boolean isCloneOperation() {
    return !this.isReviseOperation;
  }

  public boolean isReviseOperation() {
    return this.isReviseOperation;
  }

  public boolean isMinorRevision() {
    // Example: after setReviseOperation(false, true), isMinorRevision is false, isMajorRevision
    // true and isLinearRevision true; after setCloneOperation all three are false.
    return this.isReviseOperation && this.isMinorRevision;
  }

  /**
   * False for a clone, where isMinorRevision is also false, so minor and major are not simple
   * opposites.
   */
  public boolean isMajorRevision() {
    return this.isReviseOperation && !this.isMinorRevision;
  }

  public boolean isLinearRevision() {
    return this.isReviseOperation && this.isLinearRevision;
  }


  public boolean isCopyPathEnabled() {
    return isCopyPathEnabled;
  }


  public boolean isCopyFileEnabled() {
    return isCopyFileEnabled;
  }

  public boolean isCopyComposeeEnabled() {
    return isCopyComposeeEnabled;
  }

  public boolean isCompletionEnabled() {
    return isCompletionEnabled;
  }

  public boolean isBehaveAsRevision() {
    return isBehaveAsRevisionEnabled;
  }

  public void setBehaveAsRevision(boolean isBehaveAsRevisionEnabled) {
    this.isBehaveAsRevisionEnabled = isBehaveAsRevisionEnabled;
  }
  
	@Override
	public String toString() {
		// Leaves out behave-as-revision, both modes and the rel and comp type and id sets.
		return "I3DXCloneReviseOptions{" +
				"isReviseOperation=" + isReviseOperation +
				", isMinorRevision=" + isMinorRevision +
				", isLinearRevision=" + isLinearRevision +
				", isCopyPathEnabled=" + isCopyPathEnabled +
				", isCopyFileEnabled=" + isCopyFileEnabled +
				", isCopyComposeeEnabled=" + isCopyComposeeEnabled +
				", isCompletionEnabled=" + isCompletionEnabled +
				'}';
	}
}
