package com.lanvebex.i3dx.completion.api;

import java.util.Map;
import java.util.Set;

/**
 *
 * Class to manage filters for a decoration context and a set of roots
 *
 */
public interface FiltersData {
	/**
	 * retrieve the filter definition evaluated corresponding to a filtername for the specified context and root
	 * @param rootId the rootId
	 * @param name the filter name
	 * @return the filter definition, null if no filter specified or not evaluated correctly
	 */
	String getFilter(String rootId, String name);

	/**
	 * set the filter definition evaluated corresponding to a filtername for the specified context and root
	 * @param rootId the rootId
	 * @param name the filter name
	 * @param value the filter definition
	 */
	void setFilter(String rootId, String name, String value);

	/**
	 * retrieve all the filters definition evaluated corresponding to a filtername for the specified context and root
	 * @param rootId the rootId
	 * @return the filters definition, empty if no filter specified or not evaluated correctly
	 */
	Map<String, String> getFilters(String rootId);

	/**
	 *
	 * List all the root in the configuration file.
	 *
	 * @return the root physicalid.
	 */
	Set<String> getRoots();

	/**
	 * remove filters for a rootId
	 * @param rootId the rootId
	 */
	void removeRoot(String rootId);

	
}
