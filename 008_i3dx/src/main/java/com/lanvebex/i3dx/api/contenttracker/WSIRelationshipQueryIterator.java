/*
 * Pages through a kernel relationship query and turns each row into a WSIRelationship loaded
 * through the content resolver. Rows whose relationship has no content id, or that the resolver
 * does not return, are dropped. hasNext fills a buffer page by page, next pops its head and counts
 * it against the object limit, and close releases the kernel iterator.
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

import matrix.db.Context;
import matrix.db.RelationshipQueryIterator;
import matrix.db.RelationshipWithSelect;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class WSIRelationshipQueryIterator implements AutoCloseable {

	private Context _context;
	private RelationshipQueryIterator _wrappedIter;
	private WSIContentResolver _contentResolver;
	private short _pageSize;

	private List<WSIRelationship> _wsiRelBuffer;
	private StringList _selectables;

	private int nbIter = 0;
	/**
	 * -1 means unlimited; otherwise hasNext returns false once nbIter reaches it, so a limit of 3
	 * stops after the third next.
	 */
	private int _objectLimit;

	WSIRelationshipQueryIterator(Context context, RelationshipQueryIterator wrappedIterator, WSIContentResolver contentResolver, StringList obj_selectables, short pageSize, int objectLimit) {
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
		// A page with no resolvable relationship leaves the buffer empty, so the loop keeps
		// reading pages until one yields something or the kernel iterator runs out.
		while (_wsiRelBuffer.isEmpty() && _wrappedIter.hasNext()) {
			List<RelationshipWithSelect> rwsBatch = new ArrayList<>();
			for (int i = 0; i < _pageSize && _wrappedIter.hasNext(); ++i) {
				rwsBatch.add(_wrappedIter.next());
			}
			buildWsiRelFromRws(rwsBatch);
		}
		return !_wsiRelBuffer.isEmpty();
	}

	private void buildWsiRelFromRws(List<RelationshipWithSelect> rwsBatch) throws MatrixException {
		// The page's kernel order is kept in this list, and the buffer follows it after filtering.
		List<String> pids = rwsBatch.stream()
									.map(rws -> (String) rws.getSelectData("physicalid"))
									.collect(Collectors.toList());

		// In case additional derived outputs are added to the relationship selectables
		// we must add physicalid in query to track relationship back. This relationship kernel object is
		// used as a transient object to besolved as WSIRelationship though.
		Map<String, String> contentIdByPid = I3DXContentManager.queryContentIdsFromPids(_context, pids);
		// No relationship in this page has a content id, so nothing is buffered and hasNext reads
		// the next page.
		if (contentIdByPid.isEmpty()) {
			return;
		}
		// Each loaded relationship is keyed by the physicalid on its kernel object; toMap throws
		// IllegalStateException if two loaded relationships share one.
		Map<String, WSIRelationship> relMap = WSILoadServices.loadRelationshipsFromContentIds(_context, _contentResolver, new HashSet<>(contentIdByPid.values()), _selectables).stream()
				.collect(Collectors.toMap(rel -> (String) rel.getKernelObject().get().getSelectData("physicalid"), Function.identity()));
		// Example: page ids [A, B, C], where only A and C have content ids and load back, gives a
		// buffer of A then C in kernel order. An id repeated in the page would be buffered twice.
		pids.stream()
				.filter(relMap::containsKey)
				.forEach(pid -> _wsiRelBuffer.add(relMap.get(pid)));
	}

	public WSIRelationship next() throws MatrixException {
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
