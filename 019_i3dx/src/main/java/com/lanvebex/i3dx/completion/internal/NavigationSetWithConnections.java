/*
 * Pairs a navigation set with a set of connection physical ids, and passes modeler name and
 * occurrence lookups through to the wrapped set.
 */
package com.lanvebex.i3dx.completion.internal;

import com.lanvebex.i3dx.completion.api.NavigationSet;
import com.lanvebex.i3dx.completion.api.Occurrence;

import java.util.HashSet;
import java.util.Set;

/**
 * NavigationSetWithConnections wraps a NavigationSet together with
 * connections pids definition.
 *
 */
public class NavigationSetWithConnections {
    private NavigationSet _navSet;
    private Set<String> _connectionsPids;

    public NavigationSetWithConnections(final NavigationSet navSet, final Set<String> connectionsPids) {
        _navSet = navSet;
        // A null connections set becomes an empty HashSet, so getConnectionsPids never returns
        // null; a non-null set is kept as given.
        if (null == connectionsPids) {
            _connectionsPids = new HashSet<String>();
        } else {
            _connectionsPids = connectionsPids;
        }
    }

    public NavigationSet getNavigationSet() {
        return _navSet;
    }

    /**
     * The constructor never checks navSet, so a null navigation set fails here with
     * NullPointerException.
     */
    public String getModelerName() {
        return _navSet.getModelerName();
    }

    public Set<String> getConnectionsPids() {
        return _connectionsPids;
    }
    
    
    public Set<Occurrence> getOccurrences(){
    	return _navSet.getOccurrences();
    }
    
	
}
