/*
 * Pages through a kernel path query and yields only the paths whose owner object resolves to
 * content through the given resolver. hasNext pulls pages of up to _pageSize raw paths, filters
 * them in buildPathFromPws and buffers the survivors. next pops the head of the buffer and counts
 * it against the object limit. close releases the kernel iterator.
 */
package com.lanvebex.i3dx.api.contenttracker;

import com.lanvebex.i3dx.core.contenttracker.api.I3DXContentManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.stream.Collectors;

import matrix.db.Context;
import matrix.db.PathQueryIterator;
import matrix.db.PathWithSelect;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class WSIPathQueryIterator implements AutoCloseable {

	private Context _context;
	private PathQueryIterator _wrappedIter;
	private WSIContentResolver _contentResolver;
	private short _pageSize;

	/**
	 * Paths that passed the content filter but have not been returned yet; hasNext fetches a new
	 * page only when this is empty.
	 */
	private List<PathWithSelect> _wsiRelBuffer;
	private StringList _selectables;

	/**
	 * Paths returned so far by next. With a limit of 2, hasNext returns false after the second
	 * next even if the buffer still holds paths.
	 */
	private int nbIter = 0;
	private final int _objectLimit;

	public WSIPathQueryIterator(Context context, PathQueryIterator wrappedIterator, WSIContentResolver contentResolver, StringList obj_selectables, short pageSize, int objectLimit) {
		_context = context;
		_wrappedIter = wrappedIterator;
		_contentResolver = contentResolver;
		_pageSize = pageSize;
		_wsiRelBuffer = new ArrayList<>();
		_selectables = obj_selectables;
		_objectLimit = objectLimit;
	}

	public boolean hasNext() throws MatrixException {
		if (_wrappedIter == null) {
			throw new MatrixException("matrix query iterator not initialised");
		}
		if (_objectLimit != -1 && _objectLimit <= nbIter) {
			return false;
		}
		if (!_wsiRelBuffer.isEmpty()) {
			return true;
		}
		if (!_wrappedIter.hasNext()) {
			return false;
		}
		// A page in which no path resolves leaves the buffer empty, so the loop reads the next
		// page instead of ending iteration. It stops at the first page that yields something or
		// when the kernel iterator runs out.
		while (_wsiRelBuffer.isEmpty() && _wrappedIter.hasNext()) {
			List<PathWithSelect> rwsBatch = new ArrayList<>();
			for (int i = 0; i < _pageSize && _wrappedIter.hasNext(); ++i) {
				rwsBatch.add(_wrappedIter.next());
			}
			buildPathFromPws(rwsBatch);
		}
		return !_wsiRelBuffer.isEmpty();
	}

	private void buildPathFromPws(List<PathWithSelect> rwsBatch) throws MatrixException {
		// Grouping by owner physical id relies on getIterator having added owner.physicalid. The
		// groups sit in a hash map, so paths of different owners need not keep kernel order; paths
		// of one owner do.
		Map<String, List<PathWithSelect>> map = rwsBatch.stream()
														.collect(Collectors.groupingBy(r ->  (String) r.getSelectData("owner.physicalid")));
		Map<String, String> contentIdByPid = I3DXContentManager.queryContentIdsFromPids(_context, map.keySet());
		// No owner in this page has a content id, so nothing is buffered and hasNext reads the
		// next page.
		if (contentIdByPid.isEmpty()) {
			return;
		}
		// The resolver decides which content states are visible; only owners whose object comes
		// back, compared by physical id, keep their paths.
		List<String> pids = WSILoadServices.loadObjectsFromContentIds(_context, _contentResolver, new HashSet<>(contentIdByPid.values()), _selectables, null).stream()
								   .map(WSIAbstractObject::getPhysicalId)
                                   .collect(Collectors.toList());
		//Filter path in buffer only for those with resolved content id,
		_wsiRelBuffer.addAll(map.entrySet().stream()
				.filter(entry -> pids.contains(entry.getKey()))
				.flatMap(entry->entry.getValue().stream())
				.collect(Collectors.toList()));
	}

	public PathWithSelect next() throws MatrixException {
		if (hasNext()) {
			nbIter++;
			return _wsiRelBuffer.remove(0);
		} else {
			throw new NoSuchElementException();
		}
	}

	@Override
	public void close() {
		_wrappedIter.close();
	}

}
