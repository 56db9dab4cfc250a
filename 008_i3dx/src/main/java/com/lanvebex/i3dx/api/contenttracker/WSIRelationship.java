/*
 * Relationship view that holds the content ids of its two ends and, optionally, its kernel
 * RelationshipWithSelect. A relationship with no content id of its own counts as compositional,
 * and getKind then reports COMPOSITIONALREL instead of RELATIONSHIP.
 */
package com.lanvebex.i3dx.api.contenttracker;

import com.lanvebex.i3dx.core.contenttracker.model.I3DXContentState;

import java.util.Optional;

import matrix.db.RelationshipWithSelect;

public class WSIRelationship extends WSIAbstractObject {

	private String _fromContentid;
	private String _toContentid;
	/**
	 * Empty until setKernelObject is called. WSIRelationshipQueryIterator reads physicalid through
	 * getKernelObject().get(), so relationships it loads need this set.
	 */
	private RelationshipWithSelect _rws = null; // Just kernelObject needed for internal purposes.

	protected WSIRelationship(I3DXContentState notState, String physicalId, String fromContentId, String toContentId) {
		super(notState, physicalId);
		_fromContentid = fromContentId;
		_toContentid = toContentId;
	}

	/**
	 * @return contentId of the source context for this relationship
	 */
	public String getFromCid() {
		return _fromContentid;
	}

	/**
	 * @return contentId of the target context for this relationship
	 */
	public String getToCid() {
		return _toContentid;
	}

	@Override
	public Optional<RelationshipWithSelect> getKernelObject() {
		return Optional.ofNullable(_rws);
	}

	void setKernelObject(RelationshipWithSelect rws) {
		_rws = rws;
	}

	public boolean isCompositional() {
		return getContentId() == null;
	}

	@Override
	public Kind getKind() {
		if (isCompositional()) {
			return Kind.COMPOSITIONALREL;
		}
		return Kind.RELATIONSHIP;
	}

	@Override
	public String toString() {
		return "WSIRelationship{" +
				"physicalId='" + getPhysicalId() + '\'' +
				", type='" + getType() + '\'' +
				", contentId='" + getContentId() +'\'' +
				", repoId='" + getRepoId() + '\'' +
				", fromContentId='" + _fromContentid + '\'' +
				", toContentId='" + _toContentid + '\'' +
				'}';
	}
}
