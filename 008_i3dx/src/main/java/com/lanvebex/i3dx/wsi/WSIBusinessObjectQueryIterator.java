/*
 * Pages through a kernel query and yields, as WSIBusinessObject instances, only the business
 * objects that the ResolutionKey selects. hasNext reads up to pageSize raw results at a time, maps
 * their physical ids to content ids and resolves each content id once through WSIServices. The
 * resolutions are kept in a map that lives as long as the iterator, so later pages reuse them.
 * next takes objects from the buffer that hasNext fills, and close releases the kernel iterator.
 */
package com.lanvebex.i3dx.wsi;

import static com.lanvebex.i3dx.wsi.Constants.SELECTABLE_PHYSICALID;

import com.calnera.vplm.versioning.service.VersionControlServices;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.QueryIterator;
import matrix.util.MatrixException;

public class WSIBusinessObjectQueryIterator implements AutoCloseable {
	private Context _context;
	private QueryIterator _wrapped_iter;
	private ResolutionKey _key;
	private List<WSIBusinessObject> _wsiBoBuffer;
	private int _pageSize = 1;
	/**
	 * Maps each content id to the object reference chosen for it. A null value means the content
	 * id was resolved but is unusable or has already been handed out.
	 */
	private Map<String, WSIObjectReference> _cacheCidObjRef;

	protected WSIBusinessObjectQueryIterator(Context context, QueryIterator queryIterator, ResolutionKey key, int pageSize) {
		_context = context;
		_wrapped_iter = queryIterator;
		_key = key;
		_pageSize = pageSize;
		_wsiBoBuffer = new ArrayList<>();
		_cacheCidObjRef = new HashMap<>();
	}

	public boolean hasNext() throws MatrixException {
		if (_wrapped_iter == null)
			throw new MatrixException("matrix query iterator not initialized");

		// Refills only once the buffer is used up, so repeated hasNext calls do not fetch more.
		if (!_wsiBoBuffer.isEmpty()) {
			return true;
		} else if (!_wrapped_iter.hasNext()) {
			return false;
		}

		// otherwise get pageSize elements from _wrapped_iter, filter out and store
		// result in _wsiBoBuffer until its content is not empty anymore
		do {
			Collection<BusinessObjectWithSelect> wrapped_buffer = new ArrayList<>();

			// For example, with pageSize 3 and every object of a page filtered out, the loop reads
			// the next three, until one object survives or the query ends.
			for (int i = 0; i < _pageSize && _wrapped_iter.hasNext(); ++i) {
				wrapped_buffer.add(_wrapped_iter.next());
			}
			_wsiBoBuffer = buildWsiBusFromBusThroughContentId(_context, _key, wrapped_buffer, _cacheCidObjRef);
		} while (_wsiBoBuffer.isEmpty() && _wrapped_iter.hasNext());

		if (_wsiBoBuffer.isEmpty()) {
			return false;
		}
		return true;
	}

	/**
	 * Filters by physical id instead of content id: the key is applied to the page's physical ids,
	 * and objects missing from the result are dropped, keeping query order.
	 */
	private static List<WSIBusinessObject> buildWsiBusFromBusFilterPid(Context context, ResolutionKey key,
			Collection<BusinessObjectWithSelect> wrapped_buffer) throws MatrixException {

		// map each physicalid to its business object
		Map<String, BusinessObjectWithSelect> physicalidWithBusWithSelects = wrapped_buffer.stream()
				.collect(
						Collectors.toMap(
								(bws) -> bws.getSelectData(SELECTABLE_PHYSICALID),
								Function.identity()
						)
				);

		Map<String, WSIObjectReference> resolutionResult = WSIServices.applyKeyAndFilterOnPhysicalId(context, physicalidWithBusWithSelects.keySet(), key);

		Stream<WSIObjectReference> iterationReferenceStream = wrapped_buffer.stream().sequential().map(bws -> bws.getSelectData(SELECTABLE_PHYSICALID)).filter(pid -> resolutionResult.containsKey(pid)).map(pid -> resolutionResult.get(pid));

		List<WSIBusinessObject> res = iterationReferenceStream
				.map(
						objectRef -> new WSIBusinessObject(physicalidWithBusWithSelects.get(objectRef.getPhysicalId()), objectRef)
				)
				.collect(Collectors.toList());

		return res;

	}

	/**
	 * Maps each object's physical id to its content and repository ids and resolves only the
	 * content ids not yet cached. An object is kept only when its physical id is the one the key
	 * chose for its content id. If two objects in one page share a physical id, Collectors.toMap
	 * throws IllegalStateException.
	 */
	private static List<WSIBusinessObject> buildWsiBusFromBusThroughContentId(Context context, ResolutionKey key,
			Collection<BusinessObjectWithSelect> wrapped_buffer, Map<String, WSIObjectReference> cache) throws MatrixException {

		// map each physicalid to its business object
		Map<String, BusinessObjectWithSelect> physicalidWithBusWithSelects = wrapped_buffer.stream()
				.collect(
						Collectors.toMap(
								(bws) -> bws.getSelectData(SELECTABLE_PHYSICALID),
								Function.identity()
						)
				);
		// Objects whose physical id gets no entry here are dropped later by the filter on
		// resolutionResult.
		Map<String, VersionControlServices.ContentIdAndRepoId> resolutionResult = VersionControlServices.getContentIdsAndRepoIdsFromPhysicalids(context, physicalidWithBusWithSelects.keySet());

		Set<VersionControlServices.ContentIdAndRepoId> uniqContentIdAndRepoId = resolutionResult.values().stream().collect(Collectors.toSet());
		Set<VersionControlServices.ContentIdAndRepoId> missingContentIdAndRepos = uniqContentIdAndRepoId.stream().filter(co -> !cache.containsKey(co.getContentId())).collect(Collectors.toSet());

		Map<String, WSIObjectReference> resolveResultPerCid = WSIServices.applyKeyOnContentIdAndRepoId(context, missingContentIdAndRepos, key);
		// Caches content ids the key could not resolve as null, so containsKey becomes true and
		// later pages do not ask about them again.
		missingContentIdAndRepos.stream().map(cidRepoId -> cidRepoId.getContentId()).filter(cid -> !resolveResultPerCid.containsKey(cid)).forEach(cid -> cache.put(cid, null)); // put null in cache for future
		// resolution as it is not usable
		cache.putAll(resolveResultPerCid); // put resolution result in cache

		Stream<WSIObjectReference> iterationReferenceStream = wrapped_buffer.stream().sequential() //
				.map(bws -> bws.getSelectData(SELECTABLE_PHYSICALID)) //
				.filter(pid -> resolutionResult.containsKey(pid)) //
				.map(pid -> {
					String cid = resolutionResult.get(pid).getContentId();
					WSIObjectReference wsiObjectReference = cache.get(cid);
					// For example, if physical ids A and B share content id C and the key picked
					// B's reference, A yields nothing and B yields its object. C is then set to
					// null, so no later object with content id C is returned.
					if (wsiObjectReference != null && wsiObjectReference.getPhysicalId().equals(pid)) { // remove stored object reference
																										// once obtained
						cache.put(cid, null); // one object referenced once...
						return wsiObjectReference;
					} else {
						return null;
					}
				});

		List<WSIBusinessObject> res = iterationReferenceStream
				.filter(objectRef -> objectRef != null) //
				.map(objectRef -> new WSIBusinessObject(physicalidWithBusWithSelects.get(objectRef.getPhysicalId()), objectRef)) //
				.collect(Collectors.toList()); //

		return res;

	}

	public WSIBusinessObject next() throws MatrixException {
		// Calls hasNext itself and removes the head of the buffer. Throws NoSuchElementException
		// once the query is exhausted.
		if (hasNext())
			return _wsiBoBuffer.remove(0);
		else
			throw new NoSuchElementException();
	}

	@Override
	public void close() {
		_wrapped_iter.close();
	}
}
