/*
 * Declares the member-support operations: member lookups and license, role and history views
 * returned as Jakarta JSON builders, removal of one role, and accessors for the user-role
 * repository and members core, plus the license hydration and product prerequisite helpers that
 * MembersServicesImpl uses for its licenses view.
 */
package com.lanvebex.i3dx.supportservices.support;

import com.lanvebex.i3dx.appsmodel.licenses.License;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.admin.Product;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.repository.UserRoleRepository;
import com.lanvebex.i3dx.supportservices.IMembersCore;

import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IMembersServices {
	
	JsonArrayBuilder getMembers(Matrix matrix, String query) throws Exception;
	
	JsonObjectBuilder getMember(Matrix matrix, String id) throws Exception;
	JsonArrayBuilder getLicensesPerTenantOfMember(Matrix matrix, String id) throws Exception;
	/**
	 * MembersServicesImpl passes the second string to the repository as a tenant uid.
	 */
	void deleteRoleOfMember(Matrix matrix, String id, String licenseUid, License role) throws Exception;
	JsonArrayBuilder getHistoryOfMember(Matrix matrix, String id) throws Exception;
	
	public UserRoleRepository getUserRoleRepository(Matrix matrix);
	public IMembersCore getMembersCore(Matrix matrix);
	
	void hydrateLicenses(Set<License> licenses, Map<Product, Product> listProd);
	Map<Product, Product> getProductsPrereq(Matrix matrix, List<ComputingEnvironment> listEnv);
}
