/*
 * Stand-in for the PLM kernel's matrix.db.BatchCloneReviseInputs: the objects, connections and modes of one
 * batch clone (see README: stubs/).
 */
package matrix.db;

import java.util.Set;

public class BatchCloneReviseInputs {

    BusinessObject.CloneReviseInput[] inputs = {};
    BusinessObject.CloneReviseRelInput[] relInputs = {};
    BusinessObject.CloneReviseRelMode relMode = BusinessObject.CloneReviseRelMode.DEFAULT;
    Set<String> partialRels = Set.of();
    GlobalCloneReviseParameters global = new GlobalCloneReviseParameters();

    public BatchCloneReviseInputs setInputs(BusinessObject.CloneReviseInput[] v) { inputs = v; return this; }
    public BatchCloneReviseInputs setRelInputs(BusinessObject.CloneReviseRelInput[] v) { relInputs = v; return this; }
    public BatchCloneReviseInputs setRelMode(BusinessObject.CloneReviseRelMode v) { relMode = v; return this; }
    public BatchCloneReviseInputs setPartialRels(String[] v) { partialRels = Set.of(v); return this; }
    public BatchCloneReviseInputs setGlobalInfo(GlobalCloneReviseParameters v) { global = v; return this; }
    /** Composee modes and ids: the in-memory kernel keeps no compositional relationship types. */
    public BatchCloneReviseInputs setCompTypeMode(BusinessObject.CloneReviseTypeMode v) { return this; }
    public BatchCloneReviseInputs setPartialCompTypes(String[] v) { return this; }
    public BatchCloneReviseInputs setIncludedIds(String[] v) { return this; }
}
