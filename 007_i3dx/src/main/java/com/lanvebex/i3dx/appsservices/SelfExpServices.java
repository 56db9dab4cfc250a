/*
 * Builds the JSON answer listing the self-experience platforms a user may use and the products
 * licensed on them. A single read-only transaction covers every fetch. First it loads the person,
 * the environments granted to them and their membership relations keyed by environment name. It
 * then filters those environments and gathers product assignments, license-server environment data
 * and cached product definitions before committing. A PCS timer records a lap after each stage and
 * logs the whole run at the end.
 */
package com.lanvebex.i3dx.appsservices;

import com.lanvebex.i3dx.appsmodel.collections.Assignation;
import com.lanvebex.i3dx.appsmodel.collections.MultiMap;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSApi;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSException;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSInfosEnvironments;
import com.lanvebex.i3dx.appsmodel.licenses.License;
import com.lanvebex.i3dx.appsmodel.licenses.LicenseUtil;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.HasMembers;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.matrix.admin.Product;
import com.lanvebex.i3dx.appsmodel.model.util.ComputingEnvironmentUtil;
import com.lanvebex.i3dx.appsmodel.model.util.HasMembersUtil;
import com.lanvebex.i3dx.appsmodel.model.util.PersonUtil;
import com.lanvebex.i3dx.appsmodel.model.util.ProductUtil;
import com.lanvebex.i3dx.appsmodel.util.EnvPropertyUtil;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsmodel.util.UserRoleServices;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import matrix.util.MatrixException;

/**
 * API for self experience services
 */
public class SelfExpServices {
	
	/**
	 * This service returns all the self experience related to a person
	 * 
	 * @param matrix 
	 * @param options
	 * @return a JSON doc which describe the self exps and the products
	 * @throws MatrixException
	 * @throws MQLException 
	 * @throws DSLSException 
	 * @throws IOException 
	 */
	public static String getUserPlatformsAndProducts(Matrix matrix, String options) throws MatrixException, MQLException, DSLSException, IOException {
		PCS pcs = new PCS("get-user-platforms-products");
		// The read-only transaction opened here is aborted on the early empty exit and committed
		// otherwise, so any new return path after this point must also close it.
		matrix.beginTransactionReadOnly();
		pcs.lap("transaction");
		final Person person = new Person(matrix.getUser());
		matrix.fetch(person);
		
		final Map<String, ComputingEnvironment> computingEnvs = ComputingEnvironmentUtil.fetchGrantedEnvironments(matrix, person);
		final Map<String,HasMembers> membersRelationships = HasMembersUtil.mapByComputingEnvironmentName(PersonUtil.getHasMembersRelations(matrix, person));
		pcs.lap("fetch");
		
		final Map<String, ComputingEnvironment> selfExps = new HashMap<String, ComputingEnvironment>();
		for (Map.Entry<String, ComputingEnvironment> computingEnvEntry: computingEnvs.entrySet()) {
			String computingEnvName = computingEnvEntry.getKey();
			ComputingEnvironment computingEnvironment  = computingEnvEntry.getValue();
			// An environment qualifies only when it is a platform, is marked self experience, and
			// the user's membership on it has a casual value of 0; a platform where this person's
			// casual value is 4, for example, is skipped.
			if (computingEnvironment.isPlatform() && computingEnvironment.isSelfExperience() && 
					membersRelationships.get(computingEnvName).getCasual() == 0) {
				selfExps.put(computingEnvName, computingEnvironment);
				// A linked environment is added only when its name is non-empty and it is also
				// among the granted environments, so linking never brings in an environment the
				// user was not granted.
				if (!computingEnvironment.getLinkedEnvironment().isEmpty() && computingEnvs.containsKey(computingEnvironment.getLinkedEnvironment())) {
					// Also include the linked environment
					selfExps.put(computingEnvironment.getLinkedEnvironment(), computingEnvs.get(computingEnvironment.getLinkedEnvironment()));
				}
			}
		}
		
		// When nothing qualifies, the transaction is rolled back and a fixed marker string is
		// returned instead of JSON, so callers must test for that value.
		if (selfExps.isEmpty()) {
			matrix.abort();
			return "SELFEXP_ENVS_EMPTY";
		}
		pcs.lap("check");
		
		// Assignments are requested only for the selected environment names, and the same key set
		// scopes the license-server query below.
		final Assignation assignation = UserRoleServices.getUserProducts(matrix, person.getName(), selfExps.keySet());
		final MultiMap<String, License> licensesByEnvs = assignation.getEnvironmentsLicenses(person.getName());
		pcs.lap("assignation");

		DSLSInfosEnvironments allLSEnv = DSLSApi.environment(matrix, selfExps.keySet());

		Map<Product, Product> products = ProductUtil.fetchCached(matrix, LicenseUtil.toTrigrams(assignation.getLicenses()), false, false);
		pcs.lap("products");
		// Product definitions are fetched by the trigrams of the assigned licenses, then attached
		// to those same licenses before the response is built.
		LicenseUtil.hydrate(assignation.getLicenses(), products);
		pcs.lap("hydrate");
		
		matrix.commit();
		pcs.lap("commit");
		pcs.lap("done").stop().log();

		return JSONServices.suggestionsBody(matrix, options, EnvPropertyUtil.getMyAppsURL(matrix.getContext()),
				EnvPropertyUtil.getIFWEURL(matrix.getContext()), selfExps,
				licensesByEnvs, allLSEnv);
	}
}
