package com.lanvebex.i3dx.completion.api;

import com.lanvebex.i3dx.completion.internal.DSInternal;
import com.lanvebex.i3dx.completion.internal.ObjectData;

import java.util.Map;

import matrix.db.Context;

/**
 * Interface providing aggregated information about the current completion context.
 */
public interface CompletionContext {
	
	/** 
	 * Returns the underlying database context.
	 * @DSInternal 
	 */
	@DSInternal
	Context getM1Context();  
		 
	/**
	 * Returns the configuration data for the given name.
	 * @DSInternal
	 * @param pVCName
	 * @return ConfigurationData
	 */
	@DSInternal
	ConfigurationData getConfigurationData(String pVCName);
	
	/**
	 * Returns the object data keyed by major id.
	 * @DSInternal
	 * @return Map<String, ObjectData>
	 */
	@DSInternal
	Map<String,ObjectData> getObjectDataMapFromMajorId();	 
	
}
