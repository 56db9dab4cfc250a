/*
 * Holds an object's physical id, modeler name and a boolean flag, all set once in the constructor
 * and only read back through getters.
 */
package com.lanvebex.i3dx.completion.internal;

public class ObjectData { 
	private String _physicalId ;
	private boolean _isBsf;
	private String _modelerName; 
	
	/**
	 * Arguments come as physical id, modeler name, then the flag, which differs from the field
	 * declaration order.
	 */
	public ObjectData(String pPhysicalId, String pModelerName, boolean pIsBsf) {
		_physicalId = pPhysicalId ;
		_modelerName = pModelerName;
		_isBsf = pIsBsf; 
	}

	public String getPhysicalId() { 
		return _physicalId;
	}

	public boolean isIsBsf() { 
		return _isBsf;
	} 

	public String getModelerName() { 
		return _modelerName;
	}
}
