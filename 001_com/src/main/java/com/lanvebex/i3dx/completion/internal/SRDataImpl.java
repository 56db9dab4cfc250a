package com.lanvebex.i3dx.completion.internal;

import com.lanvebex.i3dx.completion.api.SRData;

import java.util.List;

/**
 * A data class for serialized relation
 */
public class SRDataImpl
implements SRData {
	
	private String _connectionPhysicalid;
	private List<String> _pathElementPhysicalIds;
	
	public SRDataImpl( final String pConnectionPhysicalid, final List<String> pPathElementPhysicalIds) {
		_connectionPhysicalid = pConnectionPhysicalid;
		// The list is wrapped in a Path, so this object keeps its own list instead of the
		// caller's. A Path is what getPathElementPhysicalIds returns, not a plain list.
		_pathElementPhysicalIds = new Path(pPathElementPhysicalIds );  
	}

	/**
	 * Retrieve the connection physical ID
	 */
	@Override
	public String getConnectionPhysicalid() {
		return  _connectionPhysicalid;
	}

	/**
	 * Retrieve the physical IDs of the path elements
	 */
	@Override
	public List<String> getPathElementPhysicalIds() { 
		// Returns the stored Path directly, not a copy.
		return _pathElementPhysicalIds ;
	}  
}
