/*
 * Pairs a content state with a projection ID and a status of idle, created, updated or deleted.
 * Unlike its parent, it lets the state ID, content reference and deleted flag be changed after
 * construction through setters, along with the status.
 */
package com.lanvebex.i3dx.core.contenttracker.model;

import com.lanvebex.i3dx.util.ToolBox;

import java.util.HashMap;
import java.util.Map;

public class I3DXContentStateProjection extends I3DXContentState
{
  private String projectionId;
  private Status status;
  
  /**
   * Projection status: IDLE, CREATED, UPDATED or DELETED.
   */
  public static enum Status {
    IDLE(1),
    CREATED(2),
    UPDATED(3),
    DELETED(4);

    private int value;
    private static Map<Integer, Status> map = new HashMap<>();

    private Status(int value) {
      this.value = value;
    }

    public static Status valueOf(int kindId) {
      return map.get(Integer.valueOf(kindId));
    }

    public int getValue() {
      return this.value;
    }

    static {
      for (Status type : values())
        map.put(Integer.valueOf(type.value), type);
    }
  }

  public I3DXContentStateProjection(String projectionId, int status, String caoRef, String stateId, String contentId, String moduleId, String repoId, int contentKind) {
    super(contentId, moduleId, repoId, contentKind, stateId, caoRef);
    // Status.valueOf returns null for a code outside 1 to 4, which leaves the status null.
    this.status = Status.valueOf(status);
    this.projectionId = projectionId;
  }

  public I3DXContentStateProjection(String projectionId, Status status, String caoRef, String stateId, String contentId, String moduleId, String repoId, I3DXContentEntity.Kind contentKind) {
    super(contentId, moduleId, repoId, contentKind, stateId, caoRef);
    this.status = status;
    this.projectionId = projectionId;
  }

  public I3DXContentStateProjection(I3DXContentState contentStateToIdle, Status status) {
    super(contentStateToIdle);
    this.status = status;
    // Reuses the projection ID when the source is itself a projection, so re-projecting it under a
    // new status keeps its identity; otherwise a new ID comes from ToolBox.genUUID().
    this.projectionId = (contentStateToIdle instanceof I3DXContentStateProjection ? ((I3DXContentStateProjection)contentStateToIdle).getProjectionId() : ToolBox.genUUID());
  }

  public String getProjectionId() {
    return this.projectionId;
  }

  public Status getStatus() {
    return this.status;
  }

  public Integer getStatusAsInt() {
    return Integer.valueOf(this.status.getValue());
  }

  /**
   * @return the content reference, which may be null.
   */
  public String getContentReference()
  {
    return super.getContentReference();
  }

  public boolean isDeleted() {
    // Reports deleted when either the status is DELETED or the inherited flag is set, so
    // setDeleted(false) alone does not make a DELETED projection read as alive.
    return (this.status.equals(Status.DELETED)) || (super.isDeleted());
  }

  public void setStatus(Status status) {
    this.status = status;
  }

  public void setContentReference(String contentRef) {
    this.contentReference = contentRef;
  }

  public void setDeleted(boolean deleted) {
    this.isDeleted = deleted;
  }

  /**
   * stateId feeds equals and hashCode, so changing it while the projection is held in a hash set,
   * or used as a map key, changes its hash.
   */
  public void setStateId(String newStateId) {
    this.stateId = newStateId;
  }
  @Override
  public String toString() {
    return "I3DXContentStateProjection{status=" + this.status + ", projectionId='" + this.projectionId + '\'' + "} " + super.toString();
  }
}
