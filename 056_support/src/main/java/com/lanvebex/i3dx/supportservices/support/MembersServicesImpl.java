/*
 * Serves member-support queries by creating a new members core or fetching the user-role
 * repository for each call, reading persons, tenants, licenses or history events, and converting
 * them into Jakarta JSON builders through the private converters. Failures inside each data-access
 * block are logged and rethrown as a RestException of kind Error, while a null result from the
 * core becomes BadRequest. The licenses view also fetches cross-company role trigrams and product
 * prerequisites, hydrates each tenant's licenses and sorts tenants by id. The history view sorts
 * events newest first.
 */
package com.lanvebex.i3dx.supportservices.support;

import com.lanvebex.i3dx.appsmodel.licenses.License;
import com.lanvebex.i3dx.appsmodel.licenses.LicenseUtil;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.admin.Product;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.HistoryEvent;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.model.Tenant;
import com.lanvebex.i3dx.appsmodel.repository.FactoryRepository;
import com.lanvebex.i3dx.appsmodel.repository.UserRoleRepository;
import com.lanvebex.i3dx.appsservices.dsls.PackagingServices;
import com.lanvebex.i3dx.appsservices.exception.RestException;
import com.lanvebex.i3dx.supportservices.IMembersCore;
import com.lanvebex.i3dx.supportservices.MembersCoreImpl;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MembersServicesImpl implements IMembersServices {

	private static final Logger logger = LoggerFactory.getLogger(MembersServicesImpl.class);

	/**
	 * Adds one element per person in the map's iteration order, with the size of that person's
	 * environment set as countTenants. A failure while converting a person is also caught and
	 * becomes Error.
	 */
	@Override
	public JsonArrayBuilder getMembers(Matrix matrix, String query) throws Exception {

		JsonArrayBuilder jab = Json.createArrayBuilder();

		try {
			IMembersCore membersCore = getMembersCore(matrix);
			
			Map<Person, Set<ComputingEnvironment>> persons = membersCore.getMembersWithEnvs(query);

			for (Map.Entry<Person, Set<ComputingEnvironment>> person : persons.entrySet()) {
				jab.add(convertPersonWithEnvToJsonObject(person.getKey(), person.getValue()));
			}

		} catch (Exception e) {
			logger.error("Error while getting members: {}", e);
			throw new RestException("Error database while getting members", RestException.errorRest.Error);
		}

		return jab;
	}

	/**
	 * A core failure maps to Error and a null person maps to BadRequest.
	 */
	@Override
	public JsonObjectBuilder getMember(Matrix matrix, String personId) throws Exception {

		Person person = null;

		try {
			IMembersCore membersCore = getMembersCore(matrix);
			person = membersCore.getMember(personId);

		} catch (Exception e) {
			logger.error("Error while getting member (id: {}): {}", personId, e);
			throw new RestException("Error database while getting member", RestException.errorRest.Error);
		}

		if(person == null){
			logger.error("Error database while getting member, argument member has wrong value (id: {})", personId);
			throw new RestException("argument member has wrong value", RestException.errorRest.BadRequest);
		}
		else{
			return convertPersonToJsonObject(person);
		}

	}

	/**
	 * Only the repository and core reads sit in the try block, so exceptions from the prerequisite
	 * lookup, hydration or conversion below propagate unwrapped.
	 */
	@Override
	public JsonArrayBuilder getLicensesPerTenantOfMember(Matrix matrix, String personId) throws Exception {
		JsonArrayBuilder jab = Json.createArrayBuilder();
		Set<Tenant> listTenants = null;
		Set<String> listCC = null;

		try{
			UserRoleRepository userRoleRepo = getUserRoleRepository(matrix);		
			listCC = userRoleRepo.getCrossCompanyRoles();

			IMembersCore membersCore = getMembersCore(matrix);
			listTenants = membersCore.getLicensesPerTenantOfMember(personId);

		}catch(Exception e){
			logger.error("Error getting licenses per tenant of member (id: {}): {}", personId, e);
			throw new RestException("Error database while getting licenses per tenant of member", RestException.errorRest.Error);	
		}

		if(listTenants == null){
			logger.error("Error getting licenses per tenant of member, argument member has wrong value (id: {})", personId);
			throw new RestException("argument member has wrong value", RestException.errorRest.BadRequest);
		}
		else{

			// listCC is assigned twice, so it is not effectively final and the lambda below cannot
			// capture it; this final copy can.
			final Set<String> listCCFinal = listCC;
			// Prerequisites are fetched once, with each tenant id wrapped as a
			// ComputingEnvironment, and the same map serves every tenant's hydration.
			Map<Product, Product> prodReq = getProductsPrereq(matrix, 
					listTenants.stream().map(t -> new ComputingEnvironment(t.getId())).collect(Collectors.toList()));

			// Tenant ids are compared as strings, so "T10" sorts before "T9". Each tenant's
			// licenses are hydrated before its JSON is built.
			listTenants
			.stream()
			.sorted( (o1,o2) -> o1.getId().compareTo(o2.getId()))
			.map(tenant -> {								
				hydrateLicenses(tenant.getLicenses(), prodReq);							
				return convertTenantWithLicensesToJsonObject(tenant, listCCFinal);
			})
			.forEach(jab::add);

		}

		return jab;

	}

	/**
	 * The second string is passed to removeProduct as the tenant uid. Failures are logged with the
	 * license uid and rethrown as Error.
	 */
	@Override
	public void deleteRoleOfMember(Matrix matrix, String personId, String tenantUid, License license) throws Exception {

		try {		

			UserRoleRepository userRoleRepo = getUserRoleRepository(matrix);		
			userRoleRepo.removeProduct(personId, tenantUid, license);

		}catch (Exception e){
			logger.error("Error while deleting role (id: {}): {}", license.getUid(), e);
			throw new RestException("Error database while deleting role", RestException.errorRest.Error);
		}

	}

	@Override
	public JsonArrayBuilder getHistoryOfMember(Matrix matrix, String personId) throws Exception {
		JsonArrayBuilder jab = Json.createArrayBuilder();
		Set<HistoryEvent> listHistory = null;

		try {
			IMembersCore membersCore = getMembersCore(matrix);
			listHistory = membersCore.getHistoryOfMember(personId);

		}catch (Exception e) {
			logger.error("Error while getting history of member (id: {}): {}", personId, e);
			throw new RestException("Error database while getting history of member", RestException.errorRest.Error);

		}

		if(listHistory == null){
			logger.error("Error getting history of member (id: {})", personId);
			throw new RestException("argument member has wrong value", RestException.errorRest.BadRequest);
		}
		else {

			// Comparing b's date to a's puts the newest event first.
			listHistory
			.stream()
			.sorted((a, b) -> (b.getDate().compareTo(a.getDate())))
			.map(MembersServicesImpl::convertHistoryEventToJsonObject)
			.forEach(jab::add);

		}

		return jab;
	}

	/**
	 * The repository comes from the FactoryRepository singleton's accessor rather than from a new
	 * instance.
	 */
	@Override
	public UserRoleRepository getUserRoleRepository(Matrix matrix) {
		return FactoryRepository.getInstance().getUserRoleRepository(matrix);
	}



	/**
	 * Builds a new MembersCoreImpl on every call, so each public method works on its own core
	 * instance.
	 */
	@Override
	public IMembersCore getMembersCore(Matrix matrix) {
		return new MembersCoreImpl(matrix);
	}


	/**************************************************************  Private functions *************************************************/

	private static JsonObjectBuilder convertPersonWithEnvToJsonObject(Person obj, Set<ComputingEnvironment> listEnv) {

		JsonObjectBuilder jsonObjBuilder = Json.createObjectBuilder();

		// countTenants is 0 for a null or empty set, otherwise the set's size.
		int countTenants = 0;
		if (listEnv != null && !listEnv.isEmpty()) {
			countTenants = listEnv.size();
		}

		// The person's name goes under "id" here but under "trigram" in convertPersonToJsonObject.
		// Jakarta JSON's add rejects a null String value with NullPointerException.
		return jsonObjBuilder
				.add("id", obj.getName())
				.add("firstname", obj.getFirstName())
				.add("lastname", obj.getLastName())
				.add("email", obj.getEmailAddress())
				.add("countTenants", countTenants);
	}

	private static JsonObjectBuilder convertPersonToJsonObject(Person obj) {

		JsonObjectBuilder jsonObjBuilder = Json.createObjectBuilder();

		return jsonObjBuilder
				.add("trigram", obj.getName())
				.add("firstname", obj.getFirstName())
				.add("lastname", obj.getLastName())
				.add("email", obj.getEmailAddress());
	}


	/**
	 * Every license object of the tenant carries this tenant's id and is nested under "roles".
	 */
	private static JsonObjectBuilder convertTenantWithLicensesToJsonObject(Tenant tenant, Set<String> listCC) {

		JsonObjectBuilder jsonObjBuilder = Json.createObjectBuilder();
		JsonArrayBuilder jav = Json.createArrayBuilder();       
		tenant.getLicenses()
		.stream()
		.map(license -> convertLicenseToJsonObject(license, tenant.getId(), listCC))
		.forEach(jav::add);

		return jsonObjBuilder
				.add("tenantId", tenant.getId())
				.add("role", tenant.getRole().getValue())
				.add("active", tenant.isActive())
				.add("roles", jav);
	}

	private static JsonObjectBuilder convertLicenseToJsonObject(License license, String tenantId, Set<String> listCC) {

		JsonObjectBuilder jsonObjBuilder = Json.createObjectBuilder();

		// A license counts as cross-company when its trigram is among the repository's
		// cross-company role trigrams.
		boolean isCC = false;
		if (listCC.contains(license.getTrigram())) {
			isCC = true;
		}

		// "uid" joins tenant id and license uid with a colon, so tenant T1 and license L42 give
		// "T1:L42". "title" is empty when the license has no product.
		return jsonObjBuilder
				.add("id", license.getUid())
				.add("uid", tenantId + ":" + license.getUid())
				.add("trigram", license.getTrigram())
				.add("title", license.getProduct() != null ? license.getProduct().getTitle() : "")
				.add("restricted", license.isRestricted())
				.add("assigned", license.isLicensed())
				.add("onlineInstance", license.getOnlineinstance())
				.add("crossCompany", isCC);
	}

	private static JsonObjectBuilder convertHistoryEventToJsonObject(HistoryEvent event) {

		JsonObjectBuilder jsonObjBuilder = Json.createObjectBuilder();

		// The date is written in its own toString form.
		return jsonObjBuilder   
				.add("date", event.getDate().toString())
				.add("message", event.getMessage());
	}
	
	@Override
	public void hydrateLicenses(Set<License> listLic, Map<Product, Product> listProd) {
		LicenseUtil.hydrate(listLic, listProd);		
	}
	
	/**
	 * Uses a new PackagingServices on each call.
	 */
	@Override
	 public Map<Product, Product> getProductsPrereq(Matrix matrix, List<ComputingEnvironment> listEnv){
    	return new PackagingServices().prerequisite(matrix, listEnv);
    }
	
}
