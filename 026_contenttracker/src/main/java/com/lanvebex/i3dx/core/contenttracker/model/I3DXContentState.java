/*
 * Adds a state to a content: a state ID, a content reference, a deleted flag and an optional
 * source tag. The core tracker commits, checks out and tags these, and compares two states of one
 * content by walking their ancestor IDs. stateId, isDeleted and contentReference are
 * package-private, so the projection subclass can rewrite them.
 */
package com.lanvebex.i3dx.core.contenttracker.model;

import java.util.Objects;

public class I3DXContentState extends I3DXContentEntity
{
  //Data
  String stateId;
  boolean isDeleted;
  String contentReference;
  private I3DXContentTag sourceTag;

  
  /**
   * Constructor of ContentState commit operation. 
   * Content is alive by default.
   */
  public I3DXContentState(String contentId, String moduleName, String repoName, I3DXContentEntity.Kind k, String stateId,
      String CAOName) {
    super(contentId, moduleName, repoName, k);
    this.stateId = stateId;
    this.contentReference = CAOName;
    this.isDeleted = false;
  }

  /**
   * Copy constructor.
   * @param other
   */
  public I3DXContentState(I3DXContentState other) {
    // Copies every field except sourceTag, so the copy has no source tag until setSourceTag is
    // called.
    super(other.getContentId(), other.getModuleId(), other.getRepoId(), other.getKind());
    this.stateId = other.getStateId();
    this.isDeleted = other.isDeleted();
    this.contentReference = other.getContentReference();
  }

  
  /**
   * Copy constructor that gives the copy another state ID.
   * 
   * @param stateStatus state ID of the copy
   * @param other
   */
  public I3DXContentState(String stateStatus, I3DXContentState other) {
    // Gives the same content a different state ID while keeping its deleted flag and content
    // reference; sourceTag is not copied here either.
    super(other.getContentId(), other.getModuleId(), other.getRepoId(), other.getKind());
    this.stateId = stateStatus;
    this.isDeleted = other.isDeleted();
    this.contentReference = other.getContentReference();
  }

  public I3DXContentState(String contentId, String moduleName, String repoName, int KindVal, String stateId, String caoName) {
    super(contentId, moduleName, repoName, KindVal);
    this.stateId = stateId;
    this.contentReference = caoName;
    this.isDeleted = false;
  }


  
  /**
   * Constructor of ContentState commit operation.
   * 
   */
  public I3DXContentState(String contentId, String moduleName, String repoName, int kind, String stateId, String caoName,
      boolean isDeleted) {
    super(contentId, moduleName, repoName, kind);
    this.stateId = stateId;
    this.contentReference = caoName;
    this.isDeleted = isDeleted;
  }

  
  public String getStateId()
  {
    return this.stateId;
  }

  public String getContentReference()
  {
    return this.contentReference;
  }

  public boolean isDeleted()
  {
    return this.isDeleted;
  }
  
  public String getSourceTagName() {
    // Exposes only the tag's name, or null when no tag has been set.
    return this.sourceTag != null ? this.sourceTag.getName() : null;
  }
  
  public void setSourceTag(I3DXContentTag tag) {
    this.sourceTag = tag;
  }
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if ((o == null) || (!(o instanceof I3DXContentState)))
      return false;
    I3DXContentState that = (I3DXContentState)o;
    // Equal only when both the state ID and, through the parent, the content ID match; a
    // projection with the same two IDs also compares equal, because it is an instance of this
    // class.
    return (Objects.equals(this.stateId, that.stateId)) && (super.equals(o));
  }

  public int hashCode() {
    // Adds the state ID hash to the content ID hash, so equal states always get equal hashes.
    return Objects.hash(new Object[] {
      this.stateId
    }) + super.hashCode();
  }

  public String toString() {
    return "I3DXContentState{stateId='" + this.stateId + '\'' + ", contentReference='" + this.contentReference + '\'' + ", isDeleted=" + this.isDeleted + ", sourceTag=" + this.sourceTag + "} " + super.toString();
  }
}
