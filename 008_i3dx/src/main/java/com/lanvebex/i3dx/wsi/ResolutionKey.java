/*
 * Works out which Iteration to use for each repository id by combining an explicit map from
 * repository to iteration (the extension) with an ordered list of SubKey criteria (the intension).
 * apply first takes direct hits from the extension, then runs the remaining ids through each
 * SubKey in turn. Whatever the SubKeys resolve is stored back into the extension, so later calls
 * for the same repositories skip the criteria. A separate LRU cache maps content-and-repository
 * strings to physical ids.
 */
package com.lanvebex.i3dx.wsi;

import com.calnera.vplm.versioning.iterationCriteria.RepositoryDataSet;
import com.calnera.vplm.versioning.iterationCriteria.SubKey;
import com.calnera.vplm.versioning.model.CommitEntry;
import com.calnera.vplm.versioning.model.Iteration;
import com.calnera.vplm.versioning.model.StagingEntry;
import com.calnera.vplm.versioning.service.VersionControlServices;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.apache.commons.collections4.map.LRUMap;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class ResolutionKey {
	private static final XLogger LOGGER = XLoggerFactory.getXLogger(ResolutionKey.class);
	private static final int CACHE_SIZE = 1000;
	private Map<String, Iteration> _extension;
	private List<SubKey> _intension;
	/**
	 * Holds at most CACHE_SIZE entries; beyond that, the least recently used entry is evicted.
	 */
	private Map<String, VersionControlServices.PhysicalIdAndRepoId> _cidCache = new LRUMap<>(CACHE_SIZE);

	public ResolutionKey(Map<String, Iteration> extension, List<SubKey> intension) {
		_extension = extension;
		_intension = intension;
	}

	/**
	 * Returns empty when neither the extension nor any SubKey yields an iteration for repoId.
	 */
	public Optional<Iteration> apply(Context context, String repoId) throws MatrixException {
		return Optional.ofNullable(apply(context, Collections.singleton(repoId)).get(repoId));
	}

	Map<String, Iteration> getExtension() {
		return _extension;
	}

	public Map<String, Iteration> apply(Context context, Collection<String> repoNameIds) throws MatrixException {
		Collection<String> missingRepoIds = new ArrayList<>();
		RepositoryDataSet repositoryDataSet = new RepositoryDataSet(repoNameIds);
		Map<String, Iteration> result = new HashMap<>();

		for (String repoId : repoNameIds) {
			Iteration iteration = _extension.get(repoId);
			if (iteration == null) {
				missingRepoIds.add(repoId);
			} else {
				result.put(repoId, iteration);
			}
		}

		Map<String, Iteration> resolvedResult = new HashMap<>();
		// Each SubKey receives only the ids still missing, adds its hits to resolvedResult and
		// returns the ids it could not resolve. The loop stops early once nothing is missing. For
		// example, with r1 and r2 requested and only r1 in the extension, the first SubKey sees
		// just r2.
		for (Iterator<SubKey> it = _intension.iterator(); it.hasNext() && !missingRepoIds.isEmpty();) {
			SubKey dimension = it.next();
			missingRepoIds = dimension.apply(context, missingRepoIds, repositoryDataSet, resolvedResult);
		}

		if (!missingRepoIds.isEmpty()) {
			LOGGER.warn("Key {} did not apply to repositories {}", this, missingRepoIds);
		}
		// Writes into the map given to the constructor, so these resolutions are reused on the
		// next call.
		_extension.putAll(resolvedResult);
		result.putAll(resolvedResult);

		return result;
	}

	@Override
	public String toString() {
		// Writes each extension entry as STAGING@branch@repo for staging entries or
		// commit@branch@repo otherwise, each followed by a semicolon, then appends the SubKeys
		// joined by semicolons.
		StringBuilder sb = new StringBuilder();
		for (Iteration iteration : _extension.values()) {
			if (iteration instanceof StagingEntry) {
				StagingEntry entry = (StagingEntry) iteration;
				sb.append("STAGING@").append(entry.getBranchId()).append("@").append(entry.getRepoId());
			} else {
				CommitEntry entry = (CommitEntry) iteration;
				sb.append(entry.getCommitId());
				sb.append("@").append(entry.getBranchId());
				sb.append("@").append(entry.getRepoId());
			}
			sb.append(";");
		}
		sb.append(_intension.stream().map(SubKey::toString).collect(Collectors.joining(";")));

		return sb.toString();
	}

	Optional<VersionControlServices.PhysicalIdAndRepoId> getFromCache(String contentIdAndRepoId) {
		return Optional.ofNullable(_cidCache.get(contentIdAndRepoId));
	}

	void putInCache(String contentIdAndRepoId, VersionControlServices.PhysicalIdAndRepoId physicalIdAndRepoId) {
		_cidCache.put(contentIdAndRepoId, physicalIdAndRepoId);
	}
}
