package com.lanvebex.i3dx.completion.api;

import com.lanvebex.i3dx.completion.internal.DSInternal;

import java.util.Set;

/**
 * The whole interface is deprecated and marked internal.
 */
@Deprecated
/**
 * 
 * Class  which contains the primitives to access the configuration of decorators
 *
 */
@DSInternal
public interface ConfigurationData {


	/**
	 *
	 * Retrieve the configuration associated to the id in Json format
	 * @param id is the root ID (never NULL), should not be modified
	 * @return the cfgBo value as a json object.
	 */
	@Deprecated
	String getCompiledForm(String id);


	/**
	 *
	 * List all the root in the configuration file.
	 * 
	 * @return the root physicalid.
	 */
	@Deprecated
	Set<String> getRoots();
	
	
	
}
