package com.lanvebex.i3dx.api.contenttracker;

import com.lanvebex.i3dx.core.contenttracker.model.I3DXContentState;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * This ABC resolves an explicitly given set of content ids into a set of content states.
 */
public abstract class WSIContentResolver {

    /**
     * Shared by all subclasses, so their messages are logged under this class name.
     */
    protected static final XLogger _logger = XLoggerFactory.getXLogger(WSIContentResolver.class);

    /*
     * package level constructor. Ensures the implementation of this class from the package only.
     */
	WSIContentResolver() {
	}
	
	/**
	 * Resolve the given content ids.
	 *
	 * @param context
	 * @param cids
	 * @return the resolved content states
	 * @throws MatrixException
	 */
    abstract Collection<I3DXContentState> resolveCids(Context context, Collection<String> cids) throws MatrixException;

	/**
	 * Removes the elements of the second set from the first one and returns it.
	 * When both sets have the same size, an empty set is returned instead.
	 * 
	 * @param cidToCompare 
	 * @param cidResolved
	 * @return the remaining content ids
	 */
    Set<String> optimizedCidsRemoveAll(Set<String> cidToCompare, Set<String> cidResolved) {
    	if (_logger.isDebugEnabled() && cidToCompare.size() < cidResolved.size()) {
    		_logger.debug("Given set with elements to remove has a bigger size compare to the original set !!");
    	}
    	
    	if (cidToCompare.size() == cidResolved.size()) {
    		return Collections.emptySet();
    	}
    	
    	cidToCompare.removeAll(cidResolved);
		return cidToCompare;
    }
}
