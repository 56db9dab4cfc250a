/*
 * Stand-in for the PLM kernel's matrix.db.ComposeeParameters: an object created as the composee of its
 * composer, with the ids of the compositional connection (see README: stubs/).
 */
package matrix.db;

public class ComposeeParameters extends CreateParametersBase<ComposeeParameters> {

    private String composerId, relType, compRelationPhysicalId, compRelationLogicalId, compRelationMajorId;

    public String getComposerId() { return composerId; }
    public ComposeeParameters setComposerId(String v) { composerId = v; return this; }
    public ComposeeParameters composerId(String v) { return setComposerId(v); }
    public String getRelType() { return relType; }
    public ComposeeParameters setRelType(String v) { relType = v; return this; }
    public String getCompRelationPhysicalId() { return compRelationPhysicalId; }
    public ComposeeParameters setCompRelationPhysicalId(String v) { compRelationPhysicalId = v; return this; }
    public String getCompRelationLogicalId() { return compRelationLogicalId; }
    public ComposeeParameters setCompRelationLogicalId(String v) { compRelationLogicalId = v; return this; }
    public String getCompRelationMajorId() { return compRelationMajorId; }
    public ComposeeParameters setCompRelationMajorId(String v) { compRelationMajorId = v; return this; }
}
