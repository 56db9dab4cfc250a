/*
 * Adapts the static packaging checks of WACheckPackaging to the IWACheckPackaging interface, so
 * callers can hold and substitute an instance instead of calling the statics.
 */
package com.lanvebex.i3dx.appsmodel.repository;

import com.lanvebex.licensing.authorizations.WACheckPackaging;
import com.lanvebex.licensing.authorizations.WAProdListStatus;
import com.lanvebex.licensing.authorizations.WAProdStatus;

/**
 * Holds no state; each method forwards its argument unchanged and returns the library's status
 * object as is.
 */
public class WACheckPackagingImpl implements IWACheckPackaging {

	@Override
	public WAProdStatus getProductInfo(String productName) {
		return WACheckPackaging.getProductInfo(productName);
	}

	@Override
	public WAProdListStatus getPrerequisiteProductsList(String experienceName) {
		return WACheckPackaging.getPrerequisiteProductsList(experienceName);
	}

	@Override
	public WAProdListStatus getAuthorizedProductsList(String requestedExperience) {
		return WACheckPackaging.getAuthorizedProductsList(requestedExperience);
	}

	@Override
	public WAProdListStatus getAuthorizingProductsList(String myRequestedExperience) {
		return WACheckPackaging.getAuthorizingProductsList(myRequestedExperience);
	}

	@Override
	public WAProdListStatus getUserExperiencesList() {
		return WACheckPackaging.getUserExperiencesList();
	}

}
