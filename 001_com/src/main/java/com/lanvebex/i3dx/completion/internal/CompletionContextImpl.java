/*
 * Carries the state a completion run shares with scripts and callers: the database Context, a
 * per-modeler map of FiltersData and a map of ObjectData keyed by major id. setFilter writes into
 * the same map that getFilters and getConfigurationData read, so filters set by one step are seen
 * by later ones.
 */
package com.lanvebex.i3dx.completion.internal;

import com.lanvebex.i3dx.completion.api.CompletionContext;
import com.lanvebex.i3dx.completion.api.ConfigurationData;
import com.lanvebex.i3dx.completion.api.FiltersData;

import java.util.Collections;
import java.util.Map;

import matrix.db.Context;

import org.openjdk.nashorn.api.scripting.AbstractJSObject;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Implementation of the interface {@link CompletionContext}
 */
public class CompletionContextImpl extends AbstractJSObject implements CompletionContext {
	Context _context;
	Map<String, ObjectData> _objDataMapFromMajId;
	Map<String, FiltersData> _filtersMap;

	static private final XLogger LOGGER= XLoggerFactory.getXLogger(CompletionContextImpl.class);

	public CompletionContextImpl(Context context, Map<String, FiltersData> filtersMap,
			Map<String, ObjectData> objDataMap) {
		_context = context;
		_filtersMap = filtersMap;
		_objDataMapFromMajId=objDataMap;
	}

	public CompletionContextImpl(Context context, Map<String, FiltersData> filtersMap) {
		// The emptyMap default is immutable, so with this constructor getObjectDataMapFromMajorId
		// returns a map that rejects puts.
		this(context, filtersMap, Collections.emptyMap());
	}

	public Context getM1Context() {
		return _context;
	}

	@Deprecated
	public ConfigurationData getConfigurationData(String modelerName) {
		// A modeler with no filters gives null here, which ConfigurationDataImpl replaces with an
		// empty FiltersDataImpl.
		return new ConfigurationDataImpl(_filtersMap.get(modelerName));
	}

	public FiltersData getFilters(String modelerName) {
		return _filtersMap.get(modelerName);
	}

	public void setFilter(String modelerName, String rootPid, String filterName, String value) {
		// Creates the modeler's FiltersDataImpl on first use, so the filters map passed in must be
		// mutable.
		if( !_filtersMap.containsKey(modelerName)) {
			_filtersMap.put(modelerName, new FiltersDataImpl());
		}
		_filtersMap.get(modelerName).setFilter(rootPid, filterName, value);
	}

	public Map<String,ObjectData> getObjectDataMapFromMajorId() {
		return _objDataMapFromMajId;
	}
}
