package com.lanvebex.i3dx.api.contenttracker;

import com.lanvebex.i3dx.core.contenttracker.model.I3DXContentState;

import java.util.Optional;

import matrix.db.ErrorObject;

/**
 * Identity rests on the content state: equals and hashCode use only _contentState, so two atoms of
 * the same class with equal states are equal whatever their type string.
 */
public abstract class WSIAbstractObject {
	public enum Kind {
		BUSINESSOBJECT, RELATIONSHIP, PATH, COMPOSEE, COMPOSITIONALREL
	}

	private String _type;
	private I3DXContentState _contentState;

	/**
	 * Constructor of class <code>WSIAbstractObject</code>
	 *
	 * @param cs
	 * @param type
	 */
	protected WSIAbstractObject(I3DXContentState cs, String type) {
		_contentState = cs;
		_type = type;
	}

	/**
	 * Gets the physical id of the atom.
	 *
	 * @return the physical id of the atom.
	 */
	public String getPhysicalId() {
		// Unlike getContentId, this does not check for a null content state and throws
		// NullPointerException on one.
		return _contentState.getContentReference();
	}

	/**
	 * Gets type of this atom.
	 *
	 * @return type of atom.
	 */
	public String getType() {
		return _type;
	}

	/**
	 * Gets the content id of the content record that resolved the atom.
	 *
	 * @return the content id that resolved this atom.
	 */
	public String getContentId() {
		// Only this getter guards against a null content state; getRepoId, getResolutionTagName
		// and getModuleId all dereference it.
		if (_contentState == null) {
			return null;
		}
		return _contentState.getContentId();
	}

	public String getRepoId() {
		return _contentState.getRepoId();
	}

	I3DXContentState getContentState() {
		return _contentState;
	}

	public String getResolutionTagName() {
		return _contentState.getSourceTagName();
	}

	public abstract Optional<? extends ErrorObject<?>> getKernelObject();

	public abstract Kind getKind();

	public String getModuleId() {
		return getContentState().getModuleId();
	}

	@Override
	public int hashCode() {
		// Throws NullPointerException when _contentState is null, even though equals accepts that
		// case.
		return _contentState.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;

		if (obj == null) {
			return false;
		}
		// Exact class comparison, so a business object and a relationship with the same content
		// state are never equal.
		if (getClass() != obj.getClass()) {
			return false;
		}
		WSIAbstractObject other = (WSIAbstractObject) obj;
		if (_contentState == null) {
			if (other._contentState != null) {
				return false;

			}
		} else if (!_contentState.equals(other._contentState)) {
			return false;
		}
		return true;
	}
}
