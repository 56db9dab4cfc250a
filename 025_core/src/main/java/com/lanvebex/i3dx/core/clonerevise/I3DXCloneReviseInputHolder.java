package com.lanvebex.i3dx.core.clonerevise;

import com.lanvebex.i3dx.core.model.I3DXCloneReviseBoInput;
import com.lanvebex.i3dx.core.model.I3DXCloneReviseBoOutput;
import com.lanvebex.i3dx.core.model.I3DXCloneReviseCompInput;
import com.lanvebex.i3dx.core.model.I3DXCloneReviseInput;
import com.lanvebex.i3dx.core.model.I3DXCloneReviseOutput;
import com.lanvebex.i3dx.core.model.I3DXCloneReviseRelInput;
import com.lanvebex.i3dx.core.model.I3DXCloneReviseRelOutput;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Not thread-safe: every map is a plain HashMap that is mutated with no synchronization.
 */
final class I3DXCloneReviseInputHolder {

    private Map<String, I3DXCloneReviseBoInput> inputBoEntries;
    private Map<String, I3DXCloneReviseRelInput> inputRelEntries;
    private Map<String, I3DXCloneReviseCompInput> inputCompEntries;

    /**
     * Keyed by target pid, unlike the source-keyed pid maps below, and never holds compositional
     * relationship outputs.
     */
    private Map<String, I3DXCloneReviseOutput> outputEntries;
    private Map<String, I3DXCloneReviseBoOutput> outputBoEntries;
    private Map<String, I3DXCloneReviseRelOutput> outputRelEntries;
    private Map<String, I3DXCloneReviseRelOutput> outputCompositionalRelEntries;

    /**
     * Holds both business object and relationship mappings, so getTargetPid resolves either kind
     * through one lookup.
     */
    private Map<String, String> sourcePidToTargetPid;
    private Map<String, String> sourcePidToTargetBoPid;
    private Map<String, String> sourcePidToTargetRelPid;

    /**
     * Starts with the objects supplied by business object and composition inputs, and loadObject
     * adds to it as a cache.
     */
    private Map<String, BusinessObject> pidToObject;

    /**
     * Filled only from composition inputs and read only by value in hasComposeeInInput.
     */
    private Map<String, String> composeePidToOwnerPid;

    I3DXCloneReviseInputHolder() {
        this.inputBoEntries = new HashMap<String, I3DXCloneReviseBoInput>();
        this.inputRelEntries = new HashMap<String, I3DXCloneReviseRelInput>();
        this.inputCompEntries = new HashMap<String, I3DXCloneReviseCompInput>();

        this.outputEntries = new HashMap<String, I3DXCloneReviseOutput>();
        this.outputBoEntries = new HashMap<String, I3DXCloneReviseBoOutput>();
        this.outputRelEntries = new HashMap<String, I3DXCloneReviseRelOutput>();
        this.outputCompositionalRelEntries = new HashMap<String, I3DXCloneReviseRelOutput>();

        this.sourcePidToTargetPid = new HashMap<String, String>();
        this.sourcePidToTargetBoPid = new HashMap<String, String>();
        this.sourcePidToTargetRelPid = new HashMap<String, String>();

        this.pidToObject = new HashMap<String, BusinessObject>();
        this.composeePidToOwnerPid = new HashMap<String, String>();
    }

    void registerInput(Collection<I3DXCloneReviseInput> cloneReviseInputs) {

        // If a pid appears twice, the later input replaces the earlier one in every map it
        // reaches.
        cloneReviseInputs.forEach(input -> {

            // Composition inputs are tested first, and because of the else-if a composition input
            // is stored only in its own map and never among the business object inputs.
            // Relationship inputs get no pidToObject entry, and inputs of any other type are
            // skipped without notice.
            if (input instanceof I3DXCloneReviseCompInput) {
                inputCompEntries.put(input.getPid(), (I3DXCloneReviseCompInput) input);
                pidToObject.put(input.getPid(), ((I3DXCloneReviseCompInput) input).getObject());

                composeePidToOwnerPid.put(input.getPid(), ((I3DXCloneReviseCompInput) input).getOwnerPid());
            } else if (input instanceof I3DXCloneReviseBoInput) {
                inputBoEntries.put(input.getPid(), (I3DXCloneReviseBoInput) input);
                pidToObject.put(input.getPid(), ((I3DXCloneReviseBoInput) input).getObject());
            } else if (input instanceof I3DXCloneReviseRelInput) {
                inputRelEntries.put(input.getPid(), (I3DXCloneReviseRelInput) input);
            }

        });

    }

    /**
     * Register output.
     */
    void registerOutput(I3DXCloneReviseOutput output) {

        // Two outputs with the same target pid overwrite each other here, and for the same source
        // pid the last registered target wins.
        outputEntries.put(output.getTargetPid(), output);

        sourcePidToTargetPid.put(output.getSourcePid(), output.getTargetPid());

        if (output instanceof I3DXCloneReviseBoOutput) {
            outputBoEntries.put(output.getTargetPid(), (I3DXCloneReviseBoOutput) output);
            sourcePidToTargetBoPid.put(output.getSourcePid(), output.getTargetPid());
        }

        else if (output instanceof I3DXCloneReviseRelOutput) {
            outputRelEntries.put(output.getTargetPid(), (I3DXCloneReviseRelOutput) output);
            sourcePidToTargetRelPid.put(output.getSourcePid(), output.getTargetPid());
        }
    }

    /**
     * Register compositional rel output.
     * 
     * @param output Relationship output.
     */
    void registerCompositionalRelOutput(I3DXCloneReviseOutput output) {
        // The cast throws ClassCastException for any output that is not a relationship output.
        // These outputs stay out of outputEntries, so isOutputEntry returns false for them.
        sourcePidToTargetPid.put(output.getSourcePid(), output.getTargetPid());
        outputCompositionalRelEntries.put(output.getTargetPid(), (I3DXCloneReviseRelOutput) output);
        sourcePidToTargetRelPid.put(output.getSourcePid(), output.getTargetPid());
    }

    /**
     * putAll overwrites mappings already registered from outputs. Because relationships are added
     * to the combined map last, a source pid present in both arguments resolves to its
     * relationship target.
     */
    void registerPerimeter(Map<String, String> sourceBoPidToTargetPid, Map<String, String> sourceRelPidToTargetPid) {
        sourcePidToTargetPid.putAll(sourceBoPidToTargetPid);
        sourcePidToTargetPid.putAll(sourceRelPidToTargetPid);

        sourcePidToTargetBoPid.putAll(sourceBoPidToTargetPid);
        sourcePidToTargetRelPid.putAll(sourceRelPidToTargetPid);

    }

    Collection<I3DXCloneReviseBoInput> getCloneReviseBoInputs() {
        // Returns the map's live values view, so entries registered later also appear through it.
        return inputBoEntries.values();
    }

    Collection<I3DXCloneReviseCompInput> getCloneReviseCompInputs() {
        return inputCompEntries.values();
    }

    Collection<I3DXCloneReviseRelInput> getCloneReviseRelInputs() {
        return inputRelEntries.values();
    }

    Collection<I3DXCloneReviseBoOutput> getCloneReviseBoOutputs() {
        return outputBoEntries.values();
    }

    Collection<I3DXCloneReviseRelOutput> getCloneReviseRelOutputs() {

        // A new list is built on each call, with no defined order. A target pid present in both
        // relationship maps appears twice.
        Collection<I3DXCloneReviseRelOutput> relOutputs = new ArrayList<I3DXCloneReviseRelOutput>();

        relOutputs.addAll(outputRelEntries.values());
        relOutputs.addAll(outputCompositionalRelEntries.values());

        return relOutputs;
    }

    Collection<I3DXCloneReviseRelOutput> getCloneReviseRelOutputsWithoutCompositionalRel() {

        return outputRelEntries.values();
    }

    Collection<I3DXCloneReviseOutput> getCloneReviseOutputs() {

        Collection<I3DXCloneReviseOutput> outputs = new ArrayList<I3DXCloneReviseOutput>();

        outputs.addAll(outputEntries.values());
        outputs.addAll(outputCompositionalRelEntries.values());

        return outputs;

    }

    Collection<I3DXCloneReviseOutput> getCloneReviseOutputsWithoutCompositionalRels() {

        return outputEntries.values();

    }

    String getTargetPid(String sourcePid) {
        return sourcePidToTargetPid.get(sourcePid);
    }

    I3DXCloneReviseBoOutput getOutputBoEntry(String pid) {
        return outputBoEntries.get(pid);
    }

    boolean hasComposeeInInput(String pid) {
        // The argument is matched against owner pids, not composee pids, by a linear scan of the
        // map values. It is true when some registered composition input names this pid as its
        // owner.
        return composeePidToOwnerPid.containsValue(pid);
    }

    boolean isCloneOrRevised(String pid) {

        // True for any pid registered as a source through an output, a compositional relationship
        // output or the perimeter.
        return sourcePidToTargetPid.containsKey(pid);
    }

    boolean isOutputEntry(String pid) {

        return outputEntries.containsKey(pid);
    }

    BusinessObject loadObject(Context ctx, String objectPid) throws MatrixException {
        // Uses containsKey rather than a null check, so a null object registered by an input is
        // returned as is.
        if (pidToObject.containsKey(objectPid))
            return pidToObject.get(objectPid);

        // The new object is cached so that repeated calls with the same pid return the same
        // instance.
        BusinessObject bo = new BusinessObject(objectPid);

        pidToObject.put(objectPid, bo);

        return bo;
    }

}
