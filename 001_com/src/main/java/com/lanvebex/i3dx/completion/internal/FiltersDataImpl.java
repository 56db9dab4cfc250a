/*
 * Stores filter values in two levels, root physical id then filter name, creating a root's inner
 * map on its first setFilter.
 */
package com.lanvebex.i3dx.completion.internal;

import com.lanvebex.i3dx.completion.api.FiltersData;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Implementation of the interface {@link FiltersData}
 *
 */
public class FiltersDataImpl implements FiltersData {

	@SuppressWarnings("serial")
	private Map<String, Map<String, String>> filtersValuesByRootID;

	public FiltersDataImpl() {
		filtersValuesByRootID = new HashMap<>();
	}


	public FiltersDataImpl(Map<String, Map<String, String>> filtersValuesByRootID) {
		// The given map is kept as is, so later setFilter and removeRoot calls change the caller's
		// map too.
		this.filtersValuesByRootID = filtersValuesByRootID;
	}

	@Override
	public String getFilter(String rootPid, String name) {
		// Null comes back both for an unknown root and for a known root lacking that filter name.
		if(filtersValuesByRootID.containsKey(rootPid)) {
			return filtersValuesByRootID.get(rootPid).get(name);
		}
		return null;
	}

	@Override
	public Map<String, String> getFilters(String rootPid) {
		// Returns the live inner map, or null when the root has no filters.
		return filtersValuesByRootID.get(rootPid);
	}

	@Override
	public void setFilter(String rootPid, String name, String value) {
		if(! filtersValuesByRootID.containsKey(rootPid)) {
			filtersValuesByRootID.put(rootPid, new HashMap<String,String>());
		}
		filtersValuesByRootID.get(rootPid).put(name, value);
	}

	@Override
	public Set<String> getRoots() {
		return filtersValuesByRootID.keySet();
	}

	public void removeRoot(String rootPid) {
		filtersValuesByRootID.remove(rootPid);
	}

}
