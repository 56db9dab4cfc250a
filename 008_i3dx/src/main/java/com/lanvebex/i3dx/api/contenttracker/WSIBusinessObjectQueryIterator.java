/*
 * Iterates the results of a matrix QueryIterator as fully loaded WSIBusinessObject instances.
 * hasNext pulls up to pageSize raw results at a time and maps their physical ids to content ids.
 * It loads the matching objects through the content resolver and buffers them in query order, and
 * next hands them out one by one. The object limit is counted against the number of next calls.
 * close must be called to release the wrapped iterator.
 */
package com.lanvebex.i3dx.api.contenttracker;

import com.lanvebex.i3dx.core.contenttracker.api.I3DXContentManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.function.Function;
import java.util.stream.Collectors;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.QueryIterator;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class WSIBusinessObjectQueryIterator implements AutoCloseable {

	private final int _objectLimit;
	private Context _context;
	private QueryIterator _wrappedIter;
	private WSIContentResolver _contentResolver;
	private short _pageSize;
	private List<WSIBusinessObject> _wsiBoBuffer;
	private StringList _selectables;
	/**
	 * Counts objects returned by next, not raw query results read.
	 */
	private int _nbIter=0;
	
	/** package */
	WSIBusinessObjectQueryIterator(Context context,QueryIterator wrappedIter, WSIContentResolver contentResolver,StringList selectables, short pageSize, int objectLimit) {
		_context = context;
		_wrappedIter = wrappedIter;
		_contentResolver = contentResolver;
		_pageSize = pageSize;
		_wsiBoBuffer = new ArrayList<>();
		_selectables = selectables;
		_objectLimit = objectLimit;
	}

	public boolean hasNext() throws MatrixException {
		
		if (_wrappedIter == null) {
			throw new MatrixException("matrix query iterator not initialised");
		}
		
		// Example: with a limit of 2, once next has returned two objects this returns false, even
		// if more are buffered.
		if(_objectLimit != -1 && _objectLimit <= _nbIter) {
			return false;
		}
		
		if (!_wsiBoBuffer.isEmpty()) {
			return true;
		}
		
		if (!_wrappedIter.hasNext()) {
			return false;
		}
		
		// The loop keeps reading pages when a page yields no loadable object. It ends when
		// something is buffered or the query is exhausted.
		while (_wsiBoBuffer.isEmpty() && _wrappedIter.hasNext()) {
			List<BusinessObjectWithSelect>  bws = new ArrayList<>();
			for (int i = 0; i < _pageSize; i++) {
				if (!_wrappedIter.hasNext())
					break;
				bws.add(_wrappedIter.next());
			}
			buildWsiBusFromBws(bws);
		}
		
		return !_wsiBoBuffer.isEmpty();
	}

    private void buildWsiBusFromBws(List<BusinessObjectWithSelect> bws) throws MatrixException {
        
        List<String> pids = bws.stream().map(bws_it->bws_it.getSelectData(Constants.SELECTABLE_PHYSICALID)).collect(Collectors.toList());
        Map<String, String> cidsByPids = I3DXContentManager.queryContentIdsFromPids(_context, pids);
        // No physical id in this page mapped to a content id, so nothing is added. The caller's
        // loop then tries the next page.
        if (cidsByPids.isEmpty()) {
        	return;
        }
	    
        // Keys each loaded object by the physicalid read from its kernel object. This relies on
        // physicalid being among the selectables, which the query's completion step ensures.
        Map<String, WSIBusinessObject> wsibusByPids = WSILoadServices.
        loadBusinessObjectsFromContentIds(_context, _contentResolver, new HashSet<>(cidsByPids.values()), _selectables).stream()
                                .collect(Collectors.toMap(wsibus->(String)wsibus.getKernelObject().get().getSelectData(Constants.SELECTABLE_PHYSICALID), Function.identity()));

	    // put back in _wsiBoBuffer the wsi
	    pids.stream().filter(pid -> wsibusByPids.containsKey(pid)).forEach(pid -> {_wsiBoBuffer.add(wsibusByPids.get(pid));});
    }

    public WSIBusinessObject next() throws MatrixException {
        // Calling hasNext here fills the buffer if needed, so next works without a prior hasNext
        // call.
        if (hasNext()) {
        	_nbIter++;
        	return _wsiBoBuffer.remove(0);
        } else {
            throw new NoSuchElementException();
        }
    }

	@Override
	public void close() {
		_wrappedIter.close();
	}

}
