/*
 * Loads objects by content id and checks that each one still has the physical id the caller
 * supplied for it.
 */
package com.lanvebex.i3dx.web.contenttracker;

import com.lanvebex.i3dx.api.contenttracker.WSIAbstractObject;
import com.lanvebex.i3dx.api.contenttracker.WSIContentResolver;
import com.lanvebex.i3dx.api.contenttracker.WSILoadServices;

import java.util.Collection;
import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;

public class WSIUtils {

	private WSIUtils(){}
	
	
	  /**
	   * requestedIds maps content id to expected physical id. The first loaded object whose
	   * physical id differs, or whose content id has no entry, aborts the whole call with a
	   * MatrixException. Ids that load nothing are not checked here.
	   */
	  static Collection<WSIAbstractObject> loadAndCheckPids(Context ctx, WSIContentResolver cResolver, Map<String,String> requestedIds) throws MatrixException {
		@SuppressWarnings("unchecked")
		final Collection<WSIAbstractObject> loaded = (Collection<WSIAbstractObject>) WSILoadServices.loadObjectsFromContentIds(ctx, cResolver, requestedIds.keySet());
		
		for(final WSIAbstractObject curr : loaded) {
			if(! curr.getPhysicalId().equals(requestedIds.get(curr.getContentId()))) {
				throw new MatrixException("Issue on PhysicalId ! Given object with contentid " + curr.getContentId() + " has a former or wrong physicalid, actual one is "  + curr.getPhysicalId());
			}
		}
		return loaded;
	}
}
