/*
 * Models a relationship as the shared identifiers held by WSIAbstractObject, plus the content ids
 * of its two ends and an optional kernel relationship row. The constructors take raw ids, a
 * reference with a selected kernel row, a bare reference with null descriptive fields, or a
 * reference with explicit fields. The kernel row can be attached later through setKernelObject.
 */
package com.lanvebex.i3dx.wsi;

import java.util.Optional;

import matrix.db.RelationshipWithSelect;

public class WSIRelationship extends WSIAbstractObject {

  private String _fromCid;

  private String _toCid;

  /**
   * Stays null until a constructor or setKernelObject supplies a row; getKernelObject then reports
   * an empty Optional.
   */
  private RelationshipWithSelect _rws = null;

  protected WSIRelationship(String physicalId, String logicalId, String majorId, String type,
      String cestamp, String contentId, String repoId, String iterationId, String fromCid,
      String toCid, boolean editable) {

    super(physicalId, logicalId, majorId, type, cestamp, contentId, repoId, iterationId,
        editable);

    _fromCid = fromCid;
    _toCid = toCid;
  }

  WSIRelationship(RelationshipWithSelect select, WSIObjectReference reference, String fromCid,
      String toCid) {

    // Logical id, major id, type and cestamp are read from the selected row, so the selection must
    // have asked for those selectables.
    super(reference, select.getSelectData("logicalid"), select.getSelectData("majorid"),
        select.getSelectData("type"), select.getSelectData("cestamp"));

    _fromCid = fromCid;
    _toCid = toCid;

    _rws = select;
  }

  WSIRelationship(WSIObjectReference reference, String fromCid, String toCid) {

    // No kernel row is at hand, so logical id, major id, type and cestamp all start as null.
    super(reference, null, null, null, null);

    _fromCid = fromCid;
    _toCid = toCid;
    _rws = null;
  }

  WSIRelationship(WSIObjectReference reference, String logicalId, String majorId, String type,
      String cestamp, String fromCid, String toCid) {

    super(reference, logicalId, majorId, type, cestamp);
    _fromCid = fromCid;
    _toCid = toCid;
  }

  public String getFromCid() {
    return _fromCid;
  }

  public String getToCid() {
    return _toCid;
  }

  @Override
  public Optional<RelationshipWithSelect> getKernelObject() {
    return Optional.ofNullable(_rws);
  }

  void setKernelObject(RelationshipWithSelect select) {
    _rws = select;
  }
}
