package com.lanvebex.i3dx.completion.api;

/**
 * Class which contains the outputs of the decoration plugins
 */
public interface OutputData {
	

	/**
	 * 
	 * add NavigationSet results depending on the ID
	 * 
	 * @param id is the configuration ID (root PID)
	 * @param result is the navigation set result
	 */
	void add(String id, NavigationSet result);
	
	
		
}
