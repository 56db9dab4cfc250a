/*
 * Serves two GET endpoints that read the on-premise computing environment and its services from
 * the database and return each service's URL keyed by a family name. Each request builds its own
 * Matrix, authenticates as DB admin, opens a read-write transaction, fetches the environment and
 * its services, and commits. It then builds the view with APIServiceUtil and rekeys each service
 * through RegistryMappingUtil. RegistryExtraServiceUtil adds DSLS entries. The first endpoint
 * returns a nested map. The second filters by requested names, serializes to a JSON array and
 * chooses between status 200 and 206.
 */
package com.lanvebex.i3dx.rest.registryservices;

import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.Service;
import com.lanvebex.i3dx.appsmodel.model.util.ServiceUtil;
import com.lanvebex.i3dx.appsmodel.util.EnvPropertyUtil;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsservices.util.APIServiceUtil;
import com.lanvebex.i3dx.rest.registryservices.util.RegistryExtraServiceUtil;
import com.lanvebex.i3dx.rest.registryservices.util.RegistryMappingUtil;
import com.lanvebex.i3dx.rest.util.RestResponse;
import com.lanvebex.i3dx.rest.util.RestUtil;
import com.lanvebex.platform.restServices.RestService;

import jakarta.json.Json;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller for the platform registry API
 * /api/v1/platform
 */

@Path("/api/v1")
public class RegistryController extends RestService {
	private static final Logger logger = LoggerFactory.getLogger(RegistryController.class);

	/**
	 * /api/v1/platform/instance Operation mapped to GET verb, support for a single platform
	 * 
	 * @param request request to extract Authentication information
	 * @param environmentInput platformId to look for
	 * @return representation of response status and content
	 */
	@GET
	@Path("/platform/instance")
	@Produces({ "application/json", "application/ds-json" })
	
	public Response getPlatform(@Context HttpServletRequest request,
			@DefaultValue("") @QueryParam("id") String environmentInput) throws IOException, MatrixException {
		logger.debug("Reqest received on api registry : /platform/instance with platform input : {}", environmentInput);

		Response response ;
		PCS pcs = new PCS("api-platform-instance");
		Matrix matrix = new Matrix();
		try {
			// FOR now ONly support one service envelop with one computing environment
			if (!environmentInput.isEmpty() && EnvPropertyUtil.isOnPremisse(matrix.getContext())) {
				matrix.authenticateAsDBAdmin();
				pcs.lap("authenticate");
	
				matrix.beginTransactionReadWrite();
				pcs.lap("transaction");
				
				Map<String, Object> entity = new LinkedHashMap<>();
	
				String environmentName = "OnPremise";
				ComputingEnvironment computingEnvironment = new ComputingEnvironment(environmentName);
				// When the environment is absent, the else branch still answers 200, with only a
				// 3DPASSPORT entry under "OnPremise" pointing at the passport URL from the
				// context.
				if (matrix.exists(computingEnvironment)) {
					
					List<String> fetchEnvAttribute = new ArrayList<> ();
					fetchEnvAttribute.add("Environment Name");
					matrix.fetch(computingEnvironment, fetchEnvAttribute);
					
					pcs.lap("platforms");
					Set<String> selectableLinked = APIServiceUtil.getFetchAttributes();
					
					Set<Service> services = ServiceUtil.fetchServices(matrix, computingEnvironment.getName(),
							selectableLinked);
	
					// extract all service name
					List<String> serviceNames = new ArrayList<>();
					// The registered service names let mapToServiceFamilyName match a view id
					// case-insensitively against them before choosing a family name.
					for(Service service : services) {
						serviceNames.add(service.getServiceName());
					}
					
					pcs.lap("services");
					// The commit comes before the view is built, but createPlatformAPIView still
					// receives the same matrix.
					matrix.commit();
					pcs.lap("commit");
					
					Map<String, Object> platform = APIServiceUtil.createPlatformAPIView(matrix, services, computingEnvironment);
	
					// This assumes the view's "services" value is a Set of maps; any other type
					// throws ClassCastException, which falls to the generic catch and yields a bad
					// request.
					Set<Map<String, Object>> servicesMaps= (Set<Map<String, Object>>) platform.get("services");
					Map<String, Object> mapServices = new HashMap<String, Object>();
					// Each service is stored under its family name and, when it has a secondary
					// name, under that name too, both pointing at one inner map; for example, id
					// "SEARCH" gives keys "SEARCH" and "3DSEARCH", while "SPACE" gives only
					// "3DSPACE". A later service with the same key overwrites an earlier one.
					for (Map<String, Object> service : servicesMaps) {
						Map<String, Object> innerServices = new HashMap<String, Object>();
						innerServices.put("url", service.get("url"));
						
						String serviceId = RegistryMappingUtil.mapToServiceFamilyName((String) service.get("id"), serviceNames);
						
					   	mapServices.put(serviceId, innerServices);
					   	
					   	String name = RegistryMappingUtil.findServiceFamilyNameExtention((String) service.get("id"));
					   	if(null != name && !name.trim().isEmpty()) {
					   		mapServices.put(name, innerServices);
					   	}
					}
					// Adds DSLS and DSLSFailOver entries when the DSLS_URL property is set,
					// whether or not they exist in the database.
					mapServices = RegistryExtraServiceUtil.handleDSLSFailOverService(matrix, mapServices);
					// The response body is keyed by the platform id from the view, not by the
					// fixed environment name.
					entity.put((String) platform.get("id"), mapServices);
					pcs.lap("done").log();
					logger.debug("/platform/instance with platform : {} found", environmentName);
	
					response = Response.ok(entity).header(HttpHeaders.CONTENT_TYPE,
							MediaType.APPLICATION_JSON).cacheControl(RestUtil.noCache()).build();
				} else {
					Map<String, Object> platform = new HashMap<>();
					
					Map<String, String> innerServices = new HashMap<String, String>();
					innerServices.put("url",EnvPropertyUtil.getPassportURL(matrix.getContext()));
					platform.put("3DPASSPORT", innerServices );
					
					entity.put(environmentName, platform);
					logger.debug("/platform/instance with platform : {} not found", environmentName);
					response =  Response.ok(entity).header(HttpHeaders.CONTENT_TYPE,
							MediaType.APPLICATION_JSON).cacheControl(RestUtil.noCache()).build();
				}
				
			}else {
				// Reached for an empty id or a context that is not on-premise.
				response = RestResponse.badRequest();
			}
		} catch (MQLException | MatrixException e) {
			// Database-layer failures become a 500 whose JSON body carries the exception message.
			logger.error("Exception in GET /platform/instance", e);
			response = Response.status(Response.Status.INTERNAL_SERVER_ERROR)
					.entity(Json.createObjectBuilder().add("error", "Server error: " + e.getMessage()).build()
							.toString())
					.header(HttpHeaders.CONTENT_TYPE,
							MediaType.APPLICATION_JSON)
					.cacheControl(RestUtil.noCache()).build();
		} catch (Exception e) {
			// Any other failure, including the cast above, is reported as a bad request.
			logger.error("error in /platform/instance", e);
			response = RestResponse.badRequest();
		} finally {
			// The context is shut down whether the try completed, returned a response or failed.
			matrix.getContext().shutdown();
		}
		return response;
	}

	/**
	 * GET API /api/v1/platform/service/instance with platform and list of services
	 * @param request request to extract Authentication information
	 * @param environmentInput name of the platform
	 * @param rawServiceInput comma-separated names of the services
	 * @return representation of response status and content
	 * @throws MatrixException
	 */
	@GET
	@Path("/platform/service/instance")
	@Produces({ "application/json", "application/ds-json" })
	public Response getPlatformAnsServices(@Context HttpServletRequest request,
			@DefaultValue("") @QueryParam("platformId") String environmentInput,
			@DefaultValue("") @QueryParam("serviceId") String rawServiceInput) throws MatrixException {
		logger.debug("Reqest received on api registry : /platform/service/instance with platformId input : {} and serviceId : {}", environmentInput, rawServiceInput);

		Response response ;
		PCS pcs = new PCS("api-platform-service-instance");
		Matrix matrix = new Matrix();
		
		// FOR now ONly support one service envelop with one computing environment
		if (EnvPropertyUtil.isOnPremisse(matrix.getContext())) {
			List<String> environmentInputList = Arrays.asList("OnPremise");
			
			// Comma-separated service list parsing
			List<String> serviceInputList = new ArrayList<>();
			try { 
			logger.debug("input service list : {}", rawServiceInput);
			// Splitting follows String.split, so "A, B," gives ["A", " B"] with the trailing empty
			// piece dropped, and an empty serviceId gives a single empty string, so the list is
			// never empty here.
			serviceInputList = new ArrayList<>(Arrays.asList(rawServiceInput.split(",")));
			if(environmentInputList.isEmpty() || serviceInputList.isEmpty()) {
				response = RestResponse.badRequest();
				return response;
			}
			}catch (Exception e) {
				logger.error("Failed to parse input services List : {}", rawServiceInput);
				return RestResponse.badRequest();
			}
			try {
				matrix.authenticateAsDBAdmin();
				pcs.lap("authenticate");

				matrix.beginTransactionReadWrite();
				pcs.lap("transaction");
				Map<String, Object> entity = new LinkedHashMap<>();
		
				// Collects input environment names that were not found, which drives both the 206
				// status and the 3DPASSPORT fallback below.
				List<String> erroredEnvironmentNames = new ArrayList<>();
				boolean isFound = false;
				for (String rawEnvName : environmentInputList) {
					// Uppercasing turns "OnPremise" into "ONPREMISE"; the check below restores the
					// mixed-case form, so only other names are looked up in upper case.
					String environmentName = rawEnvName.trim().toUpperCase();
					
					// Normalize the on-premise environment name
					if(environmentName.equalsIgnoreCase("OnPremise")) {
						environmentName = "OnPremise";
					}
					
					ComputingEnvironment computingEnvironment = new ComputingEnvironment(environmentName);
					if (matrix.exists(computingEnvironment)) {
						
						List<String> fetchEnvAttribute = new ArrayList<> ();
						fetchEnvAttribute.add("Environment Name");
						matrix.fetch(computingEnvironment, fetchEnvAttribute);
						
						pcs.lap("platforms");
						Set<String> selectableLinked = APIServiceUtil.getFetchAttributes();
						
						Set<Service> services = ServiceUtil.fetchServices(matrix, computingEnvironment.getName(),
								selectableLinked);
		
						pcs.lap("services");
						// extract all service name
						List<String> serviceNames = new ArrayList<>();
						for(Service service : services) {
							serviceNames.add(service.getServiceName());
						}
						Map<String, Object> platform = APIServiceUtil.createPlatformAPIView(matrix, services, computingEnvironment);
		
						Set<Map<String, Object>> servicesMaps= (Set<Map<String, Object>>) platform.get("services");
						Map<String, Object> mapServices = new HashMap<String, Object>();
						for (Map<String, Object> service : servicesMaps) {
							// A service is kept when any requested name equals its id, name,
							// family name or secondary name, ignoring case and surrounding spaces.
							if(serviceInputList.stream().anyMatch(input -> matchesService(input, service, serviceNames))) {
								
			
								Map<String, Object> innerServices = new HashMap<String, Object>();
								innerServices.put("url", service.get("url"));
								
								String serviceId = RegistryMappingUtil.mapToServiceFamilyName((String) service.get("id"), serviceNames);
								mapServices.put(serviceId, innerServices);
								
								String extention =  RegistryMappingUtil.findServiceFamilyNameExtention((String) service.get("id"));
								if(null != extention && !extention.trim().isEmpty()) {
									mapServices.put(extention, innerServices);
								}
							}
						}
						
						// This overload adds DSLS or DSLSFailOver only when that name was
						// requested.
						mapServices = RegistryExtraServiceUtil.handleDSLSFailOverService(matrix, mapServices, serviceInputList);
						
						// Completeness is judged by checking that every requested name matches a
						// returned key or one of the platform services.
						boolean allMatched = true;
						// For example, inputs ["3DSPACE", "DSLS"] with an empty DSLS_URL leave
						// DSLS out of the keys, so allMatched is false and the answer is 206
						// unless a platform service matches "DSLS". Once isFound is set, later
						// environments cannot clear it.
						List<String> keys = new ArrayList<>(mapServices.keySet());
						for (String input : serviceInputList) {
							allMatched = allMatched && (RegistryMappingUtil.containIgnoreCase(keys, input)
									|| servicesMaps.stream().anyMatch(service -> matchesService(input, service, serviceNames)));
						}
						if(allMatched) {
							isFound = true;
						}

						// A platform with no matching services is left out of the body rather than
						// sent with an empty list.
						if(!mapServices.isEmpty()) {
							entity.put((String) platform.get("id"), mapServices);
						}
					}else {
						erroredEnvironmentNames.add(rawEnvName);
					}

				}
				matrix.commit();
				pcs.lap("commit").log();
				
				// Status 200 is sent only when every environment existed and every requested
				// name matched; every other case, even an empty result, returns 206.
				if(erroredEnvironmentNames.isEmpty() && isFound) {
					response =  Response.ok(RegistryMappingUtil.hydrateToJsonString(entity)).header(HttpHeaders.CONTENT_TYPE,
							MediaType.APPLICATION_JSON).cacheControl(RestUtil.noCache()).build();
					logger.debug("/platform/service/instance with platform : {} and service input : {} found", environmentInputList,serviceInputList);
				}else {
					
					// The passport fallback is added only when 3DPASSPORT was requested and some
					// environment was missing, and it is keyed by the raw input name.
					if(RegistryMappingUtil.countainIgnireCase("3DPASSPORT", serviceInputList) && !erroredEnvironmentNames.isEmpty()) {
						for(String namePlatform : erroredEnvironmentNames) {
							Map<String, Object> platform = new HashMap<>();
							
							Map<String, String> innerServices = new HashMap<String, String>();
							innerServices.put("url",EnvPropertyUtil.getPassportURL(matrix.getContext()));
							platform.put("3DPASSPORT", innerServices );
							
							entity.put(namePlatform, platform);
							logger.debug("/platform/service/instance with platform input : {} not found", namePlatform);
						}
						
						
					}
					
					logger.debug("/platform/service/instance with platform input : {} and service input : {} partialy not found {}", environmentInputList,serviceInputList, erroredEnvironmentNames);
					// The 206 body uses the same JSON array format as the 200 body and may be an
					// empty array.
					response =  Response.ok(RegistryMappingUtil.hydrateToJsonString(entity)).status(Response.Status.PARTIAL_CONTENT).header(HttpHeaders.CONTENT_TYPE,
							MediaType.APPLICATION_JSON).cacheControl(RestUtil.noCache()).build();
				}
	
			} catch (MQLException | MatrixException e) {
				// Database-layer failures again become a 500 carrying the exception message.
				logger.error("Exception in GET /platform/instance", e);
				response = Response.status(Response.Status.INTERNAL_SERVER_ERROR)
						.entity(Json.createObjectBuilder().add("error", "Server error: " + e.getMessage()).build()
								.toString())
						.header(HttpHeaders.CONTENT_TYPE,
								MediaType.APPLICATION_JSON)
						.cacheControl(RestUtil.noCache()).build();
			} catch (Exception e) {
				logger.error("error in /platform/instance", e);
				response = RestResponse.badRequest();
			} finally {
				matrix.getContext().shutdown();
			}
		}else {
			// The try/finally above is never entered on this path, so the context is shut down
			// here before the bad request is returned.
			matrix.getContext().shutdown();
			response = RestResponse.badRequest();
		}
		return response;
	}

	/**
	 * Wraps the input in a one-element list so containIgnoreCase compares it against four
	 * candidates: the id, the name, the family name and the secondary name. For example,
	 * "3dsearch" matches a service with id "search" through its secondary name. Because
	 * findServiceFamilyNameExtention returns "" for unlisted ids, an empty input matches those
	 * services.
	 */
	private static boolean matchesService(String input, Map<String, Object> service, List<String> serviceNames) {
		List<String> one = Arrays.asList(input);
		String id = (String) service.get("id");
		return RegistryMappingUtil.containIgnoreCase(one, id)
				|| RegistryMappingUtil.containIgnoreCase(one, (String) service.get("name"))
				|| RegistryMappingUtil.containIgnoreCase(one, RegistryMappingUtil.mapToServiceFamilyName(id, serviceNames))
				|| RegistryMappingUtil.containIgnoreCase(one, RegistryMappingUtil.findServiceFamilyNameExtention(id));
	}

}
