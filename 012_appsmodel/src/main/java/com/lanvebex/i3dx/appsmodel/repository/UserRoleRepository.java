/*
 * Declares the repository operations over user roles and their licensed products. They update or
 * remove a user's role and products on a platform or tenant, and read them back as Assignation
 * objects or as UserRole sets, lists or string-keyed maps. Others count holders per license,
 * platform or role. It extends CrudRepository and nests the CrossCompanyRoles enum. Most methods
 * declare MatrixException and many also MQLException, so callers must handle both. The
 * IBusinessObject, no-argument and three-string getUserRole overloads, getCrossCompanyRoles,
 * getLicensedPlatform and getWU declare no checked exceptions.
 */
package com.lanvebex.i3dx.appsmodel.repository;

import com.lanvebex.i3dx.appsmodel.collections.Assignation;
import com.lanvebex.i3dx.appsmodel.licenses.License;
import com.lanvebex.i3dx.appsmodel.matrix.IBusinessObject;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLObject;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.Person;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.util.MatrixException;

public interface UserRoleRepository extends CrudRepository {

	/**
	 * Takes the whole set of License values for the role in one call, whereas removeProduct names
	 * a single License.
	 */
	void updateUserRole(String user, String platform, String role, Set<License> licenses) throws MatrixException, MQLException;

	/**
	 * The only update here that also declares IOException, so callers must handle it besides the
	 * matrix exceptions.
	 */
	void updateAllUserRole(String role, String area) throws MatrixException, MQLException, IOException;

	void updateUserRoleOnOtherTenants(String user, String platform, String role) throws MatrixException, MQLException;

	void removeProduct(String user, String platform, License offer) throws MatrixException, MQLException;

	void removeAllUsersFromProduct(String product, String platform) throws MatrixException, MQLException;

	Assignation getProducts(String user) throws MatrixException, MQLException;

	/**
	 * A bare null as the first argument does not compile, since it fits both this overload and
	 * getProducts(Set<String>, String); cast the null to pick one.
	 */
	Assignation getProducts(String user, String userExp) throws MatrixException, MQLException;

	Assignation getProducts(String user, Set<String> userExpCXP)
			throws MatrixException, MQLException;

	/**
	 * A null second argument is likewise ambiguous with getProducts(Set<String>, Set<String>) and
	 * needs a cast.
	 */
	Assignation getProducts(Set<String> user, String platform) throws MatrixException, MQLException;

	Assignation getProductsForEnvironment(String platform) throws MatrixException, MQLException;

	Assignation getProductsForEnvironment(Set<String> platforms) throws MatrixException, MQLException;

	/**
	 * This overload answers for many licenses at once as a map; the int overload below takes one
	 * License and declares only MatrixException.
	 */
	Map<License, Integer> getCountPerLicense(String area, Set<License> licenses)
			throws MatrixException, MQLException;

	int getCountPerLicense(String area, License prod)
			throws MatrixException;

	Assignation getProducts(Set<String> platforms, Set<String> userExp) throws MatrixException, MQLException;

	Assignation getProductsWithAllParam(Set<String> userExpLicence, Set<String> tenants, Set<String> sets) throws MatrixException, MQLException;

	/**
	 * get all UserRoles for a given user on a given tenant.
	 */
	Set<UserRole> getUserRole(String user, String tenant, boolean intervention, boolean cxp, String roleColumns) throws MatrixException, MQLException;

	Set<UserRole> getUserRoleOnOnlineinstance(String user, String onlineInstance, boolean intervention,
			boolean cxp, String columns, String productColumns) throws MatrixException, MQLException;

	Set<UserRole> getUserRole(String user, Set<String> onlineInstances) throws MatrixException, MQLException;

	Map<String, UserRole> getListUsersRoles(List<String> tenants, List<String> roles, String type,
			String licenseColumns) throws MatrixException, MQLException;

	Map<String, UserRole> getListUsersRolesWithLicenses(List<String> tenants, List<String> roles, License myLicense,
			String licenseColumns) throws MatrixException, MQLException;

	Integer countByPlatform(ComputingEnvironment platformId) throws MatrixException;

	Integer countOfRoleByPlatform(Map<String, ComputingEnvironment> removeDups)
			throws MatrixException, MQLException;

	Integer countOfRoleByPlatformPCS(Map<String, ComputingEnvironment> platforms)
			throws MatrixException, MQLException;

	Integer countByPlatformAndByRoleAndIsLicensed(String onlineinstanceid, String role) throws MatrixException;

	/**
	 * get all UserRoles for a given user on a given tenant.
	 */
	Set<UserRole> getUserRoleOnTenant(String user, String tenant) throws MatrixException, MQLException;

	/**
	 * get filtered UserRoles for a given user on a given tenant.
	 */
	Set<UserRole> getUserRoleOnTenant(String user, String tenant, String roleColumns,
			boolean intervention, boolean cxp, String licenseColumns) throws MatrixException, MQLException;

	/**
	 * get selected UserRoles for a given user for a given role
	 */
	Set<UserRole> getUserUserRolesOnOtherTenants(String user, String role, Set<String> tenants) throws MatrixException, MQLException;

	/**
	 * get UserRoles for a given user on a given tenant.
	 */
	Set<UserRole> getUserRolesOnTenant(String user, String tenant, Set<String> roles) throws MatrixException, MQLException;

	/**
	 * get relevant ApplicableRoleOn objects for a given UserRole
	 */
	List<ApplicableRoleOn> getApplicableRoleOnRelations(UserRole userRole) throws MatrixException, MQLException;

	/**
	 * get relevant ApplicableRoleOn objects for a given platform
	 */
	List<ApplicableRoleOn> getApplicableRoleOnRelations(ComputingEnvironment platform) throws MatrixException, MQLException;

	Assignation getUserProducts(String user) throws MatrixException, MQLException;

	Set<License> getUserProducts(String user, String platform) throws MatrixException, MQLException;

	/**
	 * getUserProducts is overloaded on String and Set<String> in the same positions, so, as with
	 * getProducts, a bare null argument can match two overloads and must be cast.
	 */
	Assignation getUserProducts(String user, Set<String> onlineInstances) throws MatrixException, MQLException;

	Assignation getUserProductsStartup(String user, Set<String> onlineInstances) throws MatrixException, MQLException;

	Assignation getUserProducts(Set<String> users, String userExp) throws MatrixException, MQLException;

	/**
	 * get UserRoles for a set of users on a set of tenants
	 */
	List<UserRole> getUserRoles(Set<String> users, Set<String> tenant, Set<String> roles) throws MatrixException, MQLException;

	/**
	 * get UserRoles for a set of users on a set of tenants
	 */
	List<UserRole> getUserRoles(Set<String> users, Set<String> tenant) throws MatrixException, MQLException;

	/**
	 * Return PCS UsersRoles assigned for a given user on a given business organization and a list of roles
	 */
	List<UserRole> getUserRolesPCS(String user, String business, Set<String> roles, List<String> columns) throws MatrixException, MQLException;

	/**
	 * return the PCS UserRoles of a user with given role and business organization
	 */
	Set<UserRole> getUserRolePCS(String user, String role, String businessOrganization, List<String> userRoleColumns) throws MatrixException, MQLException;

	/** get Users For a given role group */
	Set<String> getUsersGroupMembers(String role, Set<String> users) throws MatrixException, MQLException;

	int getGrantedGroupMembersCount(String tenant, String role, Set<String> users) throws MatrixException, MQLException;


	Assignation getSingleUserProducts(String users, String user) throws MatrixException, MQLException;

	Set<UserRole> getSingleUserRolesSet(String user, String area) throws MatrixException, MQLException;

	Map<String, Person> getPersonsThatOwn(License startupLicense, String area) throws MatrixException, MQLException;

	Set<String> getCrossCompanyRoles();

	Map<String, Set<String>> getUserPMPRole(String user) throws MatrixException, IOException, MQLException;

	boolean existsByRolesIdsAndIsLicensedFalseOrIsRestrictedFalse(String USER_ID, Set<String> letters) throws MQLException, MatrixException;

	/**
	 * Unlike the overloads above, these three declare no throws clause, so implementations may
	 * raise only unchecked exceptions from them.
	 */
	UserRole getUserRole(IBusinessObject myRole);

	UserRole getUserRole();

	UserRole getUserRole(String user, String area, String license);

	List<MQLObject> getLicensedPlatform(String user);

	Map<String, Set<UserRole>> getUsersIFWPerTenant() throws MatrixException, MQLException;

	Map<String, UserRole> getSingleUserRoles(String user, String role) throws MatrixException, MQLException;

	List<MQLObject> getWU(String string);

	/**
	 * The third boolean parameter keeps this distinct from getUserProducts(Set<String>, String),
	 * even when null is passed for the sets.
	 */
	Assignation getUserProducts(Set<String> email, Set<String> set, boolean b) throws MatrixException, MQLException;

	Integer countByPlatformAndByRole(String string, String role) throws MatrixException;

	/**
	 * Declares IOException and MatrixException but not MQLException, unlike most methods here.
	 */
	boolean isCrossCompanyDisabled(ComputingEnvironment platform, Set<String> roles) throws IOException, MatrixException;

	/**
	 * Nested in an interface, the enum is implicitly public and static; valueOf matches constant
	 * names case-sensitively and throws IllegalArgumentException for any other text.
	 */
	enum CrossCompanyRoles {
		IFW,
		CSV,
		CXD,
		WXD,
		SHP,
		XGG,
		XCD,
		XNB,
		XFO,
		XMB,
		XBT,
		XMO,
		XSU,
		UDR,
		UEC,
		UEG,
		UDA,
		UDI,
		UDN,
		UDO,
		UDT,
		UE5,
		UES,
		XMD,
		PGS,
		XPP,
		EXH,
		CONSC,
		CODFC,
		CRA,
		RG0,
		XTP,
		XPF,
		QRA,
		EEWCI,
		ELAET,
		ARC,
		AVARA,
		RGD,
		RGR,
		SQA,
		SSY,
		LUS,
		CYM,
		UIL,
		EBT,
		XDR,
		XMK
	};
}
