/*
 * Declares a relationship joining a business experience to a ComputingEnvironment. Its accessors
 * use the concrete BusinessExperienceImpl class rather than the BusinessExperience interface, so a
 * caller holding only the interface must cast.
 */
package com.lanvebex.i3dx.appsmodel.repository;

import com.lanvebex.i3dx.appsmodel.matrix.IRelationship;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.repository.mql.BusinessExperienceImpl;

/**
 * "Computing Environment Authorized a PREF Object"
 */
public interface AuthorizedBusinessExperienceOn extends IRelationship {

	/**
	 * Get Business Experience
	 */
	BusinessExperienceImpl getBusinessExperience();

	/**
	 * Rejects at compile time any BusinessExperience that is not declared as a
	 * BusinessExperienceImpl.
	 */
	void setBusinessExperience(BusinessExperienceImpl thebusinessExperience);

	ComputingEnvironment getComputingEnvironment();

	void setComputingEnvironment(ComputingEnvironment theComputingEnvironment);
}
