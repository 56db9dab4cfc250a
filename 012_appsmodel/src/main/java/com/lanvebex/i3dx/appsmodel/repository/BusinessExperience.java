package com.lanvebex.i3dx.appsmodel.repository;

import com.lanvebex.i3dx.appsmodel.matrix.IBusinessObject;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;

import java.util.Collection;
import java.util.Set;

/**
 * Business Experience
 */
public interface BusinessExperience extends IBusinessObject {

	/**
	 * String getter for the name
	 */
	@Override
	String getName();

	/**
	 * Gets the attribute id
	 */
	String getAttrId();

	/**
	 * Sets the attribute id
	 * @param theAttrId the Attribute value
	 */
	void setAttrId(final String theAttrId);

	/**
	 * Gets the version of this Business Experience
	 *
	 * @return the version in use
	 */
	String getVersion();

	/**
	 * Sets the Version of this Business experience
	 *
	 * @param theVersion the version
	 */
	void setVersion(final String theVersion);

	/**
	 * Gets the Title
	 */
	String getTitle();

	/**
	 * Sets a Title for the Business Experience
	 */
	void setTitle(String theTitle);

	/**
	 * Gets the resource of this Business Experience
	 * @return the data associated to this business experience
	 */
	String getData();

	/**
	 * Sets the resource
	 *
	 * @param data
	 *            string describing the data associated to this business experience
	 */
	void setData(final String data);

	/**
	 * Gets all users that can use this business experience
	 *
	 * @return a Set of users
	 */
	Set<String> getUsers();

	/**
	 * Adds users that can use this business experience
	 *
	 * @param users contains the list of users to whom this business experience is granted
	 */
	void addAllUsers(final Collection<String> users);

	/**
	 * Returns true if the user name given is part of the users of this business experience
	 *
	 * @param user the user name
	 * @return True if the granted property contains the user name, false otherwise
	 */
	boolean isGranted(String user);

	/**
	 * Gets the platforms in which the BXP is accessible
	 *
	 * @return A Set of Computing environments
	 */
	Set<ComputingEnvironment> getPlatforms();

	/**
	 * Adds platforms that can use this business experience
	 *
	 * @param platforms the platforms to add
	 */
	void addAllPlatforms(final Collection<ComputingEnvironment> platforms);

}
