package com.lanvebex.i3dx.api.contenttracker;

import com.lanvebex.i3dx.core.contenttracker.api.I3DXTaggingManager;
import com.lanvebex.i3dx.core.contenttracker.model.I3DXContentEntity;
import com.lanvebex.i3dx.core.contenttracker.model.I3DXContentState;
import com.lanvebex.i3dx.core.contenttracker.model.I3DXContentTag;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Exploring tool used to resolve a collection of contentIds using a combination of tags into their associated objects.
 * The query will then be resolved with I3DX_Content added regardless of there specified states.
 */
public class WSIReadKey extends WSIContentResolver {

	/**
	 * This keeps the order of the tag names as given, which is the order in which tags are tried
	 * during resolution.
	 */
	private Collection<I3DXContentTag> tags;

	/**
	 * Resolve given contentIds in the selected KEY (list of tag names) from on read only
	 * 
	 * @param context matrix context use to do the service calls. 
	 * @param tagNames list of tags used to resolve a list of contentIds into 3DNotes.
	 * @throws MatrixException thrown by the M1 to indicate read failures or invalid elements selection
	 */
	public WSIReadKey(Context context, List<String> tagNames) throws MatrixException {
		super();
		// Null is rejected here, but an empty list is accepted and gives no tags, so every content
		// id then stays unresolved.
		if(tagNames == null) {
			throw new MatrixException("WSIReadKey:init => given list of tags is null");
		}
		_logger.debug("WSIReadKey:init => new ReadKey with tags:[{}]", tagNames);
		initTags(context, tagNames);
		_logger.debug("WSIReadKey:init => END");
	}

	Collection<I3DXContentTag> getTags() {
		return tags;
	}

	private void initTags(Context context, List<String> tagNames) throws MatrixException {
		this.tags = new ArrayList<>();
		if (tagNames != null && !tagNames.isEmpty()) {
			// All tags are fetched in one call and then matched by exact name. Every tag name must
			// exist, or construction fails. Duplicate names add the same tag twice.
			List<I3DXContentTag> currentTags = I3DXTaggingManager.getTags(context, tagNames);
			for(String tagName : tagNames) {
				Optional<I3DXContentTag> tag = currentTags.stream()
						.filter(t -> t.getName().equals(tagName))
						.findFirst();
				if(tag.isPresent()) {
					tags.add(tag.get());
				}
				else {
					throw new MatrixException("initKey : Tag given with name "+tagName+" has not been found, check if the spelling is correct");
				}
			}
		}
	}

	@Override
	Collection<I3DXContentState> resolveCids(Context context, Collection<String> contentIds) throws MatrixException {
		_logger.debug("WSIReadKey => resolvesCids with tags:[{}] and contentIds:[{}]", tags, contentIds);
		Set<I3DXContentState> resolvedContentStates = new HashSet<>();
		Set<String> remainingIds = new HashSet<>();
		remainingIds.addAll(contentIds);

		// The first tag that resolves a content id wins. Later tags are queried only for the ids
		// still unresolved, and the loop stops once none remain.
		for (I3DXContentTag tag : tags) {
			List<I3DXContentState> resolvedCids =  I3DXTaggingManager.resolveTag(context, tag, remainingIds);
			resolvedContentStates.addAll(resolvedCids);
			remainingIds = optimizedCidsRemoveAll(remainingIds, resolvedCids.stream().map(I3DXContentEntity::getContentId).collect(Collectors.toSet()));
			// A state is counted as resolved when its content id matches. Ids that no tag resolves
			// are left out of the result and are not reported as errors.
			if(remainingIds.isEmpty()) break;
			_logger.debug("The tag {} did not resolved: {}", tag.getName(), remainingIds);
		}

		return resolvedContentStates;
	}
}
