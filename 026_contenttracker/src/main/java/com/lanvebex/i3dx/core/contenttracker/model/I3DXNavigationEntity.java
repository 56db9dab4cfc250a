/*
 * Carries one navigation edge as returned by the datalayer: the entity's own ID and type, the
 * source and target content IDs with their types, and a compositional flag. The core tracker
 * returns lists of these when looking entities up by edge IDs or by node IDs.
 */
package com.lanvebex.i3dx.core.contenttracker.model;

/**
 * {@link I3DXNavigationEntity} describes an edge made of two parts : one source (described by
 * <code>fromContentId</code> and <code>fromType</code>) and one target (described by
 * <code>toContentId</code> and <code>toType</code>).
 */
public class I3DXNavigationEntity
{
  private String contentId;
  private String type;
  private String fromContentId;
  private String fromType;
  private String toContentId;
  private String toType;
  /**
   * Stays false unless the seven-argument constructor sets it.
   */
  private boolean compositional = false;
  
  public I3DXNavigationEntity(String nodeId, String nodeType, String fromId, String fromType, String toId, String toType) {
    // nodeId and nodeType become the entity's own content ID and type, kept apart from the from
    // and to ends.
    this.contentId = nodeId;
    this.type = nodeType;
    this.fromContentId = fromId;
    this.fromType = fromType;
    this.toContentId = toId;
    this.toType = toType;
  }
  
  public I3DXNavigationEntity(String nodeId, String nodeType, String fromId, String fromType, String toId, String toType, boolean isCompositional) {
    this.contentId = nodeId;
    this.type = nodeType;
    this.fromContentId = fromId;
    this.fromType = fromType;
    this.toContentId = toId;
    this.toType = toType;
    this.compositional = isCompositional;
  }

  public String getContentId()
  {
    return this.contentId;
  }

  public String getType()
  {
    return this.type;
  }

  public String getFromContentId()
  {
    return this.fromContentId;
  }

  public String getFromType()
  {
    return this.fromType;
  }

  public String getToContentId()
  {
    return this.toContentId;
  }

  public String getToType()
  {
    return this.toType;
  }

  public boolean isCompositional()
  {
    return this.compositional;
  }

  @Override
  public String toString() {
    // The compositional flag is left out of this text.
    return "I3DXNavigationEntity{contentId='" + this.contentId + '\'' + ", type='" + this.type + '\'' + ", fromContentId='" + this.fromContentId + '\'' + ", fromType='" + this.fromType + '\'' + ", toContentId='" + this.toContentId + '\'' + ", toType='" + this.toType + '\'' + '}';
  }
}
