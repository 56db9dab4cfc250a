package com.lanvebex.i3dx.completion.api;

import com.lanvebex.i3dx.completion.internal.DSInternal;

import java.util.Set;

/**
 * This class contains configuration data for a configuration, such as its compiled form and a list of root elements
 * @DSInternal
 */

@DSInternal
public interface  ConfigurationData{	
	/**
	 * The compiled form for the given major id.
	 * @param majorId
	 * @return String
	 */
	String getCompiledForm(String majorId);

	/**
	 * The list of roots for this configuration
	 */
	Set<String> getRoots(); 
}
