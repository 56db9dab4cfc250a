package com.lanvebex.i3dx.completion.api;

import com.lanvebex.i3dx.completion.internal.DSInternal;
import com.lanvebex.i3dx.completion.internal.ObjectData;

import java.util.Map;

import matrix.db.Context;

/**
 *         Context provided to decorate a navigation set
 *         This class should evolve to fit new requirement for more complex decoration case.
 *         The class is enrich with set of additional functionalities requested by decorators.
 */

public interface CompletionContext {

	/**
	 * Return the M1 context associated to the decoration context
	 */
	@DSInternal
	Context getM1Context();
	
	/**
	 * Return the configuration data compiled for this decoration context
	 * @param modelerName the modeler name of the concerned decorator
	 * @return configuration data
	 */
	@Deprecated
	@DSInternal
	ConfigurationData getConfigurationData(String modelerName);

	/**
	 * Return the filter for this decoration context
	 * @param modelerName: modeler name concerned by the filter
	 * @return a filter
	 */
	@DSInternal
	FiltersData getFilters(String modelerName);
	
	/**
	 * Sets one filter value for a root of a given modeler.
	 */
	@DSInternal
	void setFilter(String modeler, String rootId, String filterName, String filterValue);

	/**
	 * Map keyed by major id, giving the ObjectData for each object.
	 */
	@DSInternal
	Map<String, ObjectData> getObjectDataMapFromMajorId();

}
