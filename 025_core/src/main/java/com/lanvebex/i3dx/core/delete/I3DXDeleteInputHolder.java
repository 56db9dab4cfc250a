/*
 * Collects delete requests split into business object and relationship maps keyed by pid, then
 * attaches each entry's loaded source and keeps family lists per pid. registerInput must run
 * before registerInputBos and registerInputRels, because those look up existing entries and call
 * setSource on them. The non-ignored views depend on setSource having set the ignore flags.
 */
package com.lanvebex.i3dx.core.delete;

import com.lanvebex.i3dx.core.model.I3DXDeleteInput;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.RelationshipWithSelect;

public final class I3DXDeleteInputHolder {

	private Map<String, I3DXDeleteInputInternal> inputBoEntries;
	private Map<String, I3DXDeleteInputInternal> inputRelEntries;
	private Map<String, List<BusinessObjectWithSelect>> familyBoEntries;

	public I3DXDeleteInputHolder() {
		this.inputBoEntries = new HashMap<>();
		this.inputRelEntries = new HashMap<>();
		this.familyBoEntries = new HashMap<>();
	}

	/**
	 * Register input values, and affects thems to rel or bo list, based on "isRel" value.
	 */
	public void registerInput(Collection<I3DXDeleteInput> i3dxDeleteInputs) {
		// The cast throws ClassCastException for any I3DXDeleteInput that is not an
		// I3DXDeleteInputInternal. A duplicate pid replaces the earlier entry.
		i3dxDeleteInputs.forEach(input -> {

			if (input.isRel()) {
				inputRelEntries.put(input.getPid(), (I3DXDeleteInputInternal) input);
			} else {
				inputBoEntries.put(input.getPid(), (I3DXDeleteInputInternal) input);
			}
		});
	}

	public Map<String, I3DXDeleteInputInternal> getBoInputs() {
		return this.inputBoEntries;
	}

	public Map<String, I3DXDeleteInputInternal> getNonIgnoredBoInputs() {
		// Builds a new map on each call. Only entries marked by setSource or setToIgnore are
		// filtered out.
		return this.inputBoEntries.entrySet().stream().filter(entry -> !(entry.getValue().isIgnored()))
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
	}

	public Map<String, I3DXDeleteInputInternal> getRelInputs() {
		return this.inputRelEntries;
	}

	public Map<String, I3DXDeleteInputInternal> getNonIgnoredRelInputs() {
		return this.inputRelEntries.entrySet().stream().filter(entry -> !(entry.getValue().isIgnored()))
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
	}

	public I3DXDeleteInputInternal getInputById(String objectId) {

		I3DXDeleteInputInternal result = null;

		// Prefixed ids are resolved by stripping the prefix: "B" plus 32 characters (33 in all)
		// looks up the last 32 among business objects, and "B:" plus 32 (34 in all) strips two
		// characters. A 33- or 34-character id with any other prefix returns null without a plain
		// lookup. A null id throws.
		if (objectId.length() == 33) {

			if (objectId.startsWith("B")) {
				result = this.inputBoEntries.get(objectId.substring(1));
			} else if (objectId.startsWith("R")) {
				result = this.inputRelEntries.get(objectId.substring(1));
			}

		} else if (objectId.length() == 34) {

			if (objectId.startsWith("B:")) {
				result = this.inputBoEntries.get(objectId.substring(2));
			} else if (objectId.startsWith("R:")) {
				result = this.inputRelEntries.get(objectId.substring(2));
			}

		} else {
			// Any other length is tried as a bare pid, first among business objects and then among
			// relationships.
			result = this.inputBoEntries.get(objectId);

			if (result == null) {
				// Must be a rel
				result = this.inputRelEntries.get(objectId);
			}
		}

		return result;

	}

	public void registerInputBos(Map<String, BusinessObjectWithSelect> newObjects) {
		// Throws NullPointerException for a pid that registerInput never registered as a business
		// object.
		newObjects.forEach((objectPid, bo) -> inputBoEntries.get(objectPid).setSource(bo));
	}

	public void registerInputRels(Map<String, RelationshipWithSelect> newRelationships) {
		newRelationships.forEach((objectPid, rel) -> inputRelEntries.get(objectPid).setSource(rel));
	}

	public void registerFamilies(Map<String, List<BusinessObjectWithSelect>> families) {
		// Keeps the caller's map itself and drops earlier families. getFamily returns null for a
		// pid with no family.
		this.familyBoEntries = families;
	}

	public List<BusinessObjectWithSelect> getFamily(String objectPid) {
		return this.familyBoEntries.get(objectPid);
	}

}
