/*
 * Builds a ResolutionKey from iteration ids and XML criteria. A null list counts as empty. Each id
 * becomes an Iteration keyed by its repository id, and each XML string becomes a SubKey kept in
 * input order, which is the order in which ResolutionKey tries them.
 */
package com.lanvebex.i3dx.wsi;

import com.calnera.vplm.versioning.iterationCriteria.IterationCriteriaBuilder;
import com.calnera.vplm.versioning.iterationCriteria.SubKey;
import com.calnera.vplm.versioning.model.Iteration;
import com.calnera.vplm.versioning.service.VersionControlServices;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;

public final class ResolutionKeyBuilder {

	private ResolutionKeyBuilder() {
	}

	public static ResolutionKey buildResolutionKey(Context context, List<String> intensionAsXml,
			List<String> extensionReposId) throws MatrixException {
		if (intensionAsXml == null) {
			intensionAsXml = Collections.emptyList();
		}
		if (extensionReposId == null) {
			extensionReposId = Collections.emptyList();
		}
		Map<String, Iteration> extensionMap = new HashMap<>(extensionReposId.size());
		for (String extension : extensionReposId) {
			// Ids that build no iteration are skipped. If two ids belong to the same repository,
			// the later one replaces the earlier.
			VersionControlServices.buildIterationFromIterationId(context, extension).ifPresent(iteration -> {
				Iteration previous = extensionMap.put(iteration.getRepoId(), iteration);
			});
		}

		List<SubKey> intension = new ArrayList<>(intensionAsXml.size());
		for (String xml : intensionAsXml) {
			intension.add(IterationCriteriaBuilder.buildSubKey(context, xml));
		}

		return new ResolutionKey(extensionMap, intension);
	}
}
