/*
 * Wraps a business object's content state and type, and optionally holds the
 * BusinessObjectWithSelect it was loaded with. The kind is derived from the content state, and the
 * kernel object is attached afterwards through a package-level setter.
 */
package com.lanvebex.i3dx.api.contenttracker;

import com.lanvebex.i3dx.core.contenttracker.model.I3DXContentEntity;
import com.lanvebex.i3dx.core.contenttracker.model.I3DXContentState;

import java.util.Optional;

import matrix.db.BusinessObjectWithSelect;

public class WSIBusinessObject extends WSIAbstractObject {
	/*
	 * Implementation notes: an instance of WSIBusinessObject holds the matrix.db.BusinessObjectWithSelect
	 * it was loaded with, if any.
	 */
    private BusinessObjectWithSelect	_bws		= null;
    
	/**
	 * Protected constructor (only used in package)
	 *
	 * @param cs
	 * @param type
	 */
	protected WSIBusinessObject(I3DXContentState cs, String type) {
		super(cs, type);
	}

	/**
	 * A composee is recognised only by the content state's kind being ATOM_COMP. Any other kind
	 * counts as a plain business object.
	 */
	public boolean isComposee() {
		return getContentState().getKind() == I3DXContentEntity.Kind.ATOM_COMP;
	}

	@Override
	public Kind getKind() {
		if (isComposee()) {
			return Kind.COMPOSEE;
		} else {
			return Kind.BUSINESSOBJECT;
		}
	}

    @Override
    public Optional<BusinessObjectWithSelect> getKernelObject() {
    	// This stays empty until setKernelObject has been called with a non-null value.
    	return Optional.ofNullable(_bws);
    }

    /**
     * Package-private, so only loaders in this package can attach the selected data.
     */
    void setKernelObject(BusinessObjectWithSelect bws) {
    	_bws = bws;
    }
	
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("WSIBusinessObject{");
		sb.append("physicalId='").append(getPhysicalId()).append('\'');
		sb.append(", type='").append(getType()).append('\'');
		// Unlike the other fields, the content id has no opening quote, only a closing one.
		sb.append(", contentId=").append(getContentId()).append('\'');
		sb.append(", repoId='").append(getRepoId()).append('\'');
		sb.append('}');
		return sb.toString();
	}

}
