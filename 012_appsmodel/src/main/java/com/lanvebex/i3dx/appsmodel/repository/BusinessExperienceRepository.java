/*
 * Adds typed CRUD overloads, lookups and user- and platform-based queries for BusinessExperience
 * to CrudRepository. It also manages three kinds of relationships, each through its own get,
 * exists and connect methods, with disconnect methods for the first two: granted (experience to
 * person), authorized (platform to person) and authorized-on (experience to platform). Each get
 * method returns the relationship object that the matching exists, connect or disconnect method
 * then takes. Overload resolution follows the argument's static type, so only a BusinessExperience
 * argument reaches the boolean-returning overloads.
 */
package com.lanvebex.i3dx.appsmodel.repository;

import com.lanvebex.i3dx.appsmodel.matrix.IBusinessObject;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.Person;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import matrix.util.MatrixException;

/**
 * Repository for PREF
 *
 */
public interface BusinessExperienceRepository extends CrudRepository {

	/**
	 * Gets a Business Experience with the given attribute id and version
	 *
	 * @param attrId  attribute id value
	 * @param version version
	 */
	BusinessExperience getBusinessExperience(String attrId, String version);

	/**
	 * A single String overload, distinct from the attribute-id-and-version lookup above.
	 */
	BusinessExperience getBusinessExperience(String businessUUID);

	BusinessExperience getBusinessExperience(IBusinessObject object);

	void delete(BusinessExperience businessExperience) throws MQLException, MatrixException;

	boolean fetch(BusinessExperience businessExperience) throws MQLException;

	/**
	 * The two bulk fetches take the Matrix to query explicitly and filter the user's experiences
	 * by a set of client IDs or a set of attribute ids.
	 */
	List<BusinessExperience> fetchBusinessExperiences(final Matrix pMatrix, final String user, final Set<String> compatibleClientIds) throws MatrixException, MQLException;

	List<BusinessExperience> fetchBusinessExperiencesByAttrId(final Matrix pMatrix, final String userName, final Set<String> attrIds) throws MatrixException, MQLException;

	boolean exists(BusinessExperience businessExperience) throws MQLException;

	boolean create(BusinessExperience businessExperience) throws MQLException;

	boolean update(BusinessExperience businessExperience) throws MQLException;

	boolean fetch(BusinessExperience object, List<String> attributes) throws MQLException;

	boolean platformHasBusinessExperience(String platform);

	/**
	 * The two counts differ in form: one takes a ComputingEnvironment and declares
	 * MatrixException, while the other adds a filter string and declares no checked exception.
	 */
	int countByPlatform(ComputingEnvironment platform, String user) throws MatrixException;

	int countByPlatformAndByUser(ComputingEnvironment platform, String user, String filter);

	/**
	 * skip and limit page the results, and the filter matches the one used by
	 * countByPlatformAndByUser.
	 */
	List<BusinessExperience> getByPlatformAndByUser(String platform, String user, String filter, int skip, int limit, boolean afterID);

	List<BusinessExperience> fetchAllByUserAndByPlatform(String user, String platform);

	/**
	 * Only this exists check, and the authorized checks below, declare IOException and
	 * MatrixException besides MQLException.
	 */
	boolean existsIsGrantedBusinessExperience(IsGrantedBusinessExperience isGranted) throws MQLException, IOException, MatrixException;

	boolean connectIsGrantedBusinessExperience(IsGrantedBusinessExperience isGranted) throws MQLException;

	void disconnectIsGrantedBusinessExperience(IsGrantedBusinessExperience isGranted) throws MQLException;

	IsGrantedBusinessExperience getIsGrantedBusinessExperience(BusinessExperience businessExperience, Person granted, String actorName) throws MQLException;

	/**
	 * Unlike the per-person getter above, this one returns a set for a platform ID and user ID,
	 * queried through the given Matrix.
	 */
	Set<IsGrantedBusinessExperience> getGrantedBusinessExperienceOnPlatform(Matrix proxyMatrix, String platformID, String userID) throws IOException, MatrixException, MQLException;

	IsAuthorizedBusinessExperience getIsAuthorizedBusinessExperience(ComputingEnvironment platform, Person authorized, String actorName) throws MQLException;

	boolean existsIsAuthorizedBusinessExperience(IsAuthorizedBusinessExperience isAuthorized) throws MQLException, IOException, MatrixException;

	/**
	 * Two forms: one takes an authorized relationship object, the other a Person plus a list of
	 * client IDs.
	 */
	boolean atLeastOneIsAuthorizedBusinessExperience(IsAuthorizedBusinessExperience isAuthorized) throws MQLException, IOException, MatrixException;

	boolean atLeastOneIsAuthorizedBusinessExperience(Person authorized, List<String> compatibleClientIds) throws MQLException, IOException, MatrixException;

	boolean connectIsAuthorizedBusinessExperience(IsAuthorizedBusinessExperience isAuthorized) throws MQLException;

	void disconnectIsAuthorizedBusinessExperience(IsAuthorizedBusinessExperience isAuthorized) throws MQLException;

	boolean existsAuthorizedBusinessExperienceOn(AuthorizedBusinessExperienceOn createNewAuthorizedBusinessExperienceOn) throws MQLException;

	/**
	 * Connects the experience and platform directly, whereas the other connect methods take a
	 * relationship object.
	 */
	boolean connectComputingEnvironment(BusinessExperience businessExperience, ComputingEnvironment computingEnvironment) throws MQLException;

	AuthorizedBusinessExperienceOn getAuthorizedBusinessExperienceOn(BusinessExperience any, ComputingEnvironment theComputingEnvironment) throws MQLException;

	List<BusinessExperience> getForUser(String i3DXUserName);

}
