/*
 * Answers JSON GET requests about computing environments: one environment with its services, every
 * environment the caller belongs to with the caller's role, the member list of one environment,
 * and the push status of a platform. Each endpoint opens an authenticated database context from
 * the request and wraps it in a Matrix. It then resolves the calling person and checks membership
 * or admin rights before reading data. Responses are built through the APIDocument and APIResource
 * builders or plain maps, and MQL or Matrix failures are turned into a 500 response. The users
 * endpoint picks one of two flows by whether any sort or paging parameter is present: the older
 * one builds, reads and deletes named temporary sets with MQL, and the newer one hands paging and
 * counting to UsersMngtServices.
 */
package com.lanvebex.i3dx.rest.appservices.api;

import com.lanvebex.i3dx.appsmodel.AppsMngtConstants;
import com.lanvebex.i3dx.appsmodel.collections.AccessControls;
import com.lanvebex.i3dx.appsmodel.matrix.IBusinessObject;
import com.lanvebex.i3dx.appsmodel.matrix.IRelationship;
import com.lanvebex.i3dx.appsmodel.matrix.MQLCommand;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.BusinessObjectFactory;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLFactory;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLSelect;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLStatement;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLWhere;
import com.lanvebex.i3dx.appsmodel.matrix.mql.parsers.MQLParserBus;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.HasMembers;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.model.Push;
import com.lanvebex.i3dx.appsmodel.model.util.ComputingEnvironmentUtil;
import com.lanvebex.i3dx.appsmodel.model.util.HasMembersUtil;
import com.lanvebex.i3dx.appsmodel.model.util.PersonUtil;
import com.lanvebex.i3dx.appsmodel.model.util.PushUtil;
import com.lanvebex.i3dx.appsmodel.model.util.ServiceUtil;
import com.lanvebex.i3dx.appsmodel.model.util.SessionUtil;
import com.lanvebex.i3dx.appsmodel.repository.UserRepository;
import com.lanvebex.i3dx.appsmodel.repository.mql.FeatureRepositoryImpl;
import com.lanvebex.i3dx.appsmodel.util.MatrixUtil;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsservices.user.UsersMngtServices;
import com.lanvebex.i3dx.appsservices.util.CASUtil;
import com.lanvebex.i3dx.appsservices.util.DateUtil;
import com.lanvebex.i3dx.appsservices.util.StringUtil;
import com.lanvebex.i3dx.rest.appservices.api.core.APIAttributes;
import com.lanvebex.i3dx.rest.appservices.api.core.APIDocument;
import com.lanvebex.i3dx.rest.appservices.api.core.APILinks;
import com.lanvebex.i3dx.rest.appservices.api.core.APIRelationship;
import com.lanvebex.i3dx.rest.appservices.api.core.APIRelationships;
import com.lanvebex.i3dx.rest.appservices.api.core.APIResource;
import com.lanvebex.i3dx.rest.appservices.api.core.APIResourceArray;
import com.lanvebex.i3dx.rest.appservices.api.util.APIEnvironment;
import com.lanvebex.i3dx.rest.appservices.api.util.APIUser;
import com.lanvebex.i3dx.rest.util.RestCASUtil;
import com.lanvebex.i3dx.rest.util.RestUtil;
import com.lanvebex.platform.restServices.RestService;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.io.Reader;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * GET /api/environments/
 * GET /api/environments/{id}
 * GET /api/environments/{id}/relationships/users
 * GET /api/environments/{id}/status
 */
@Path("/api/environments")
public class APIEnvironments extends RestService {
	private static final Logger logger = LoggerFactory.getLogger(APIEnvironments.class);

	/**
	 * Returns one environment, found by the name in the path, with its services and a self link.
	 * The caller must be granted on it: the response is 404 when the environment does not exist
	 * and 403 when the caller is not granted. The finally block shuts the context down on every
	 * exit, including the early returns.
	 */
	@GET
	@Produces({ MediaType.APPLICATION_JSON, "application/vnd.3dcompass+json" })
	@Path("/{id}")
	public Response getSingle(@Context HttpServletRequest request,
			@DefaultValue("") @PathParam("id") String id) throws IOException, MatrixException
	{
		final PCS pcs = new PCS("api-get-environments-single");
		final matrix.db.Context context = getAuthenticatedContext(request, false);
		final Matrix matrix = new Matrix(context);
		pcs.lap("authenticate");
		
		try{
			// find the given environment
			final ComputingEnvironment environment = new ComputingEnvironment(id);
			// Existence is checked first so an unknown id yields a 404 response; fetch only runs
			// on an existing object.
			if(!matrix.exists(environment)){
				return APIUtil.notFound("environment", environment.getName());
			}
			matrix.fetch(environment);
						
			// check what user authenticates
			final Person person = BusinessObjectFactory.getInstance().getPerson(matrix.getUser());
			matrix.fetch(person);
			
			// Access here uses isGranted, whereas the member list and status endpoints require
			// isAdmin.
			if(!PersonUtil.isGranted(matrix, person, environment)){
				return APIUtil.forbidden("User " + person.getName()+ " cannot access environment "+ environment.getName() + " data");
			}

			// gather service for the environment
			final Set<String> select = new HashSet<>();
			select.add("Service CEnv");
			select.add("Service Name");
			select.add("Service URL");
			select.add("Service Version");
			select.add("Service Credentials");
			
			// Services are read for this one environment name, and tenant-independent services are
			// fetched separately; both are passed to APIEnvironment.services to build the
			// resource.
			final Set allServices = ServiceUtil.fetchServices(matrix, environment.getName(), select);
			final Map tenantIndependantServices = APIEnvironment.tenantIndependantServices(matrix);
			
			// resource
			final APIResource.Builder builder = APIEnvironment.environment(matrix, environment,
					APIEnvironment.services(environment, allServices, tenantIndependantServices),
					APIUtil.retrieveMyAppsURLFrom(request));
			
			final APIDocument apiDoc = APIDocument.builder()
										.data(builder.build())
										.links(APILinks.builder()
												.self(APIUtil.getApiPath(matrix, APIUtil.retrieveMyAppsURLFrom(request), "environments/"+environment.getName()))
												.build()
												)
										.build();

			return Response.ok().entity(apiDoc.toJson()).build();
		} catch(MQLException | MatrixException e){
			logger.error("Exception in GET /api/environments/" + id, e);
			return APIUtil.internalServerError(e);
		} finally{
			context.shutdown();
		}
	}
	
	/**
	 * Lists each environment the caller has a Has Members relation with, each carrying a user
	 * relationship with the caller's role and active flag. A caller with no memberships gets an
	 * empty data array.
	 */
	@GET
	@Produces({ MediaType.APPLICATION_JSON, "application/vnd.3dcompass+json" })
	public Response getCollection(@Context HttpServletRequest request) throws IOException, MatrixException {
		final PCS pcs = new PCS("api-get-environments-collection");
		final matrix.db.Context context = getAuthenticatedContext(request, false);
		final Matrix matrix = new Matrix(context);
		pcs.lap("authenticate");
		
		// list of cenv where user is granted
		try{
			final Person person = BusinessObjectFactory.getInstance().getPerson(matrix.getUser());
			matrix.fetch(person);
			// Memberships are keyed by environment name, so each name appears once; these keys
			// drive both the service query and the output loop.
			final Map<String, HasMembers> hasMembers = HasMembersUtil.mapByComputingEnvironmentName(PersonUtil.getHasMembersRelations(matrix, person));
			
			final Set<String> select = new HashSet<>();
			select.add("Service CEnv");
			select.add("Service Name");
			select.add("Service URL");
			select.add("Service Version");
			select.add("Service Credentials");
			// One service query covers all of the caller's environment names; each
			// APIEnvironment.services call below receives the whole set together with its
			// environment.
			final Set allServices = ServiceUtil.fetchServices(matrix, hasMembers.keySet(), select);
			final Map tenantIndependantServices = APIEnvironment.tenantIndependantServices(matrix);

			// resource format			
			final APIResourceArray.Builder builder = APIResourceArray.builder();		
			for(Map.Entry<String, HasMembers> entry: hasMembers.entrySet()){
				HasMembers hasMember = entry.getValue();
				
				final ComputingEnvironment environment = hasMember.getComputingEnvironment();
				final APIResource.Builder resourceBuilder = APIEnvironment.environment(matrix, environment,
						APIEnvironment.services(environment, allServices, tenantIndependantServices),
						APIUtil.retrieveMyAppsURLFrom(request));
				
				// MEMBRE becomes member, ADMIN admin and DENIED denied; any other role throws
				// AssertionError, so a new role needs a case here and in both flows of the users
				// endpoint.
				final String role;
				switch (hasMember.getRole()) {
				case MEMBRE:
					role = "member";
					break;
				case ADMIN:
					role = "admin";
					break;
				case DENIED:
					role = "denied";
					break;
				default:
					throw new AssertionError(hasMember.getRole().name());
				}
				
				// The relationship names the caller by person name under type users; role and
				// active come from this environment's Has Members entry.
				resourceBuilder.relationships(APIRelationships.builder()
						.relationship("user", APIRelationship.builder()
								.data(APIResource.builder("users", person.getName())
										.attributes(APIAttributes.builder()
												.add("role", role)
												.add("active", hasMember.isActive())
												.build()
										).build()
								)
								.build()
						)
						.build()
				);
				
				builder.add(resourceBuilder.build());
			}

			final APIDocument apiDocument = APIDocument.builder()
							 .datas(builder.build())
							 .links(APILinks.builder()
									 .self(APIUtil.getApiPath(matrix, APIUtil.retrieveMyAppsURLFrom(request), "environments"))
									 .build()
									)
							 .build();

			return Response.ok().entity(apiDocument.toJson()).build();
		} catch(MQLException | MatrixException e){
			logger.error("Exception in GET /api/environments", e);
			return APIUtil.internalServerError(e);
		} finally{
			context.shutdown();
		}
	}

	/**
	 * Lists the members of one environment with their membership attributes, for callers who are
	 * admins of it. With sort, sort_direction, offset and limit all empty the v1 flow runs,
	 * otherwise v2; filter and select apply to both. Any exception, including a non-numeric offset
	 * or limit, ends in a 500 response.
	 */
	@GET
	@Produces({ MediaType.APPLICATION_JSON, "application/vnd.3dcompass+json" })
	@Path("/{id}/relationships/users")
	public Response getUsersRelationship(@Context HttpServletRequest request,
										  @DefaultValue("") @PathParam("id") String id,
										  // search query
										  @DefaultValue("") @QueryParam("filter") String filter,
										  // sorting
										  @DefaultValue("") @QueryParam("sort") String sort,
										  @DefaultValue("") @QueryParam("sort_direction") String sortDir,
										  // pagination
										  @DefaultValue("") @QueryParam("offset") String offset,
										  @DefaultValue("") @QueryParam("limit") String limit,
										  // select data
										  @DefaultValue("all") @QueryParam("select") String select) throws IOException, MatrixException {
		final PCS pcs = new PCS("api-get-environments-single-relationships-users");
		final matrix.db.Context context = getAuthenticatedContext(request, false);
		final Matrix matrix = new Matrix(context);
		pcs.lap("authenticate");
		
		try{
			logger.info(RestUtil.dump(request, matrix));
			
			final ComputingEnvironment environment = new ComputingEnvironment(id);
			// Both the environment and the calling person must exist locally; each missing one
			// gives its own 404.
			if(!matrix.existsAndFetch(environment))return APIUtil.notFound("environment", environment.getName());
			
			final Person person = BusinessObjectFactory.getInstance().getPerson(matrix.getUser());
			if(!matrix.existsAndFetch(person))return APIUtil.notFound("user", person.getName());

			if(!PersonUtil.isAdmin(matrix, person, environment)) return APIUtil.forbidden("User " + person.getName()+ " cannot access environment "+ environment.getName() + " data");			
			
			Map<String, Object> out = new LinkedHashMap<String, Object>();
			Set<Map<String, Object>> data = new LinkedHashSet<Map<String, Object>>();
			
			// For example, ?filter=jo stays on v1, while ?limit=20 switches to v2 with defaults
			// for the other three parameters.
			if(sort.isEmpty() && sortDir.isEmpty() && offset.isEmpty() && limit.isEmpty()) { // using old v1 flow
				
				logger.debug("/api/environments/{}/relationships/users v1", id);
				// backward compatibility flow	
				
				final boolean useUserUUID = FeatureRepositoryImpl.isPassportUuidActivated(matrix);
				final MQLFactory factory = new MQLFactory();
				// Temporary set names are derived from the caller's name, e.g. caller jdoe uses
				// jdoe_platforms and jdoe_users; both are deleted before the v1 response returns.
				final String setName = person.getName()+ "_platforms";
				final String setUserName = person.getName()+ "_users";
				
				// The first set holds just this Computing Environment object, so the where clause
				// below can test membership with toset.
				final MQLStatement statement = factory.tempQuery(
													   factory.businessobject("Computing Environment", environment.getName()))
											  .into(setName)
											  .build();
				MQLCommand.executeBool(matrix.getContext(), statement);
				pcs.lap("set-platform");
				
				// Keeps only persons reached by a Has Members relation from the environment set.
				final MQLWhere where = factory.where()
									.where("toset[" + setName + ",Has Members] == TRUE");
				String query = filter;
				query = StringUtil.sanitizeQuery(query);
				if (!query.isEmpty()) {
					StringBuilder filterQuery = new StringBuilder();
					// Each whitespace-separated word is wrapped in wildcards and OR-ed across
					// login or UUID, first name, last name and email. For example, filter jo gives
					// name ~~ "*jo*" || First Name ~~ "*jo*" and so on for all four fields. A word
					// that already starts or ends with * keeps that wildcard.
					for (String s : query.split("\\s")) {
						// add wildcard at the beginning
						if (!s.startsWith("*")) {
							s = "*" + s;
						}
						// add wildcard at the end
						if (!s.endsWith("*")) {
							s = s + "*";
						}
					
						if (useUserUUID) {
							filterQuery.append(MatrixUtil.attribute("PersonUniqueID")).append(" ~~ \"").append(s).append("\" || ");
						} else {
							filterQuery.append("name ~~ \"").append(s).append("\" || ");
						}
						filterQuery.append(MatrixUtil.attribute("First Name")).append(" ~~ \"").append(s).append("\" || ");
						filterQuery.append(MatrixUtil.attribute("Last Name")).append(" ~~ \"").append(s).append("\" || ");
						filterQuery.append(MatrixUtil.attribute("Email Address")).append(" ~~ \"").append(s).append("\" || ");
					}

					// Removes the trailing "|| " left after the last term; single quotes are then
					// escaped with a backslash before the clause is AND-ed to the membership
					// condition.
					if (filterQuery.length() > 0) {
						filterQuery.setLength(filterQuery.length() - 3);
						where.andWhere(filterQuery.toString().replaceAll("\'", "\\\\'"));
					}
				}
				
				// Only the exact value desc sorts descending; any other value, including empty,
				// sorts ascending.
				final boolean ascending = sortDir.equals("desc")?false:true; // default is asc
				
				// Orders by the sort attribute, then email, then name, all in the same direction.
				// The result is saved into the user set so it can be counted and printed without
				// running the query again.
				final MQLStatement statement2 = factory.tempQuery(factory.businessobject("Person", "*", "*"))
												.where(where)
												.orderby((ascending?"+":"-")+ MatrixUtil.attribute(sort))
												.orderby((ascending?"+":"-")+ MatrixUtil.attribute("Email Address"))
												.orderby((ascending?"+":"-")+ "name")
												.into(setUserName)
												.build();
				MQLCommand.executeBool(matrix.getContext(), statement2);
				pcs.lap("set-user");

				// Evaluates count TRUE over the user set and takes the first returned value as the
				// total reported in meta.
				final Integer count = MQLCommand.executeCount(matrix.getContext(),
						factory.evaluate()
						.expression("count TRUE")
						.on()
						.criteria()
						.set(setUserName)
						.build())
						.iterator().next();
				pcs.lap("count-total");
		
				// agregate hasMembers informations
				String extra = "";
				if (!select.contains("all") && !select.contains("dp")) {
					if (select.contains("location")) {
						extra = "to[Has Members].attribute[User Location].value";
					}
				} else {
					extra = "to[Has Members].attribute.value";
				}
				
				// read persons
				MQLSelect mqlSelect = factory.select().add("id")
						.add("attribute[Email Address]")
						.add("current")
						.add("to[Has Members].id")
						.add(extra)
						.add("to[Has Members].from.id")
						.add("to[Has Members].from.type")
						.add("to[Has Members].from.name");
				if (useUserUUID) {
					mqlSelect.add("attribute[PersonUniqueID]");
				}
				final MQLStatement statement3 = factory.print().set(setUserName).select(mqlSelect).build();
				List<Person> personList = new ArrayList<>();
				// The print output is parsed as a stream after its first line is skipped; the try
				// block closes the reader.
				try (Reader is = MQLCommand.executeStreamed(matrix.getContext(), statement3)) {
					pcs.lap("print-set");
					MQLParserBus parserBus = new MQLParserBus();
					parserBus.skipFirstLine();
					parserBus.parse(is);
					for(IBusinessObject bus: parserBus.getResult()) {
						personList.add(BusinessObjectFactory.getInstance().getPerson(bus));
					}
					pcs.lap("parse");
				}
				// rebuild json
				for (Person p : personList) {
					// Picks this environment's Has Members relation among all of the person's
					// relations. If several match, the last one wins; if none match, the item gets
					// no attributes.
					HasMembers hasmembers = null;
					for (IRelationship rel : p.getRelationships()) {
						HasMembers testHM = new HasMembers(rel);
						if (testHM.getComputingEnvironment().equals(environment)) {
							hasmembers = testHM;
						}
					}
					Map<String, Object> item = new LinkedHashMap<>();
					item.put("type", "users");
					// v1 reports the login as id, while v2 reports the person name.
					item.put("id", p.getLogin(matrix));
					item.put("email", p.getEmailAddress());
					
					Map<String, Object> map = new LinkedHashMap<>();
					if(hasmembers != null) {
						// Only a select of exactly location limits attributes to location; any
						// other value adds role, agreement, consent flags and casual before
						// location.
						if(!select.equals("location")) {
							// copy in detail
							switch (hasmembers.getRole()) {
							case MEMBRE:
								map.put("role", "member");
								break;
							case ADMIN:
								map.put("role", "admin");
								break;
							case DENIED:
								map.put("role", "denied");
								break;
							default:
								throw new AssertionError(hasmembers.getRole().name());
							}
							switch (hasmembers.getVisibility()) {
							case EMPLOYEE:
								map.put("agreement", "employee");
								break;
							case INTERN:
								map.put("agreement", "intern");
								break;
							case CONTRACTOR:
								map.put("agreement", "contractor");
								break;
							case PARTNER:
								map.put("agreement", "partner");
								break;
							default:
								throw new AssertionError(hasmembers.getVisibility().name());
							}
							
							map.put("active", hasmembers.isActive());
							// admin repeats the role test as a boolean, so clients can read it
							// without comparing strings.
							map.put("admin", hasmembers.getRole().equals(HasMembers.Role.ADMIN));
							map.put("cookies", hasmembers.isCookiesAccepted());
							// A missing cookie acceptance date is sent as an empty string rather
							// than omitted.
							if (hasmembers.getCookieAcceptedDate() != null) {
								map.put("cookiesAt", hasmembers.getCookieAcceptedDate().toString());
							} else {
								map.put("cookiesAt", "");
							}
							map.put("dp", hasmembers.isDPAccepted());
							map.put("tos", hasmembers.isTOSAccepted());
							
							map.put("casual", hasmembers.getCasual());
						}
						map.put("location", hasmembers.getLocation());
						
						item.put("attributes", map);
					}
					data.add(item);
				}	
				
				// build global response
				out.put("data", data);			
				
				// build meta
				Map<String, Object> meta = new HashMap<>();
				meta.put("count", count);
	
				// build links
				Map<String, Object> links = new HashMap<>();
				links.put("self", APIUtil.getApiPath(matrix, APIUtil.retrieveMyAppsURLFrom(request), "environments/"+environment.getName()+"/relationships/users"));
	
				out.put("meta", meta);
				out.put("links", links);
				
				// clean up the temp set
				final MQLStatement deletePlat = factory.delete().set(setName).build();
				MQLCommand.executeBool(matrix.getContext(), deletePlat);
				
				final MQLStatement deleteUser = factory.delete().set(setUserName).build();
				MQLCommand.executeBool(matrix.getContext(), deleteUser);
				
				pcs.stop().log();
				return Response.ok(out).build();
			
			} else {
			
				logger.debug("/api/environments/{}/relationships/users v2", id);

				// default values for the missing parameters
				if(sort.isEmpty()) {
					sort = "Last Name";
				}
				if(sortDir.isEmpty()) {
					sortDir = "asc";
				}
				if(offset.isEmpty()) {
					offset = "0";
				}
				if(limit.isEmpty()) {
					limit = "-1";
				}
				
				UsersMngtServices userMngtServices = new UsersMngtServices();
				final UserRepository userRepository = new UserRepository(context);
				final String sessionId = SessionUtil.nextSessionId();
				final boolean ascending = sortDir.equals("desc")?false:true; // default is asc
				
				// The service identifies the environment by id when it has one (key from.id),
				// otherwise by name (key from).
				String key = "from";
				String value = environment.getName();
				if (environment.hasId()) {
					key += ".id";
					value = environment.getId();
				}
				Map<String, String> meta = new HashMap<>();
				int intLimit = Integer.parseInt(limit);
				int intOffset = Integer.parseInt(offset);
				// A negative limit resets offset to 0; e.g. offset=40 with no limit becomes offset
				// 0, limit -1.
				if(intLimit < 0) {
					intOffset = 0;
				}
				
				// The meta map is passed in to be filled; a count entry found in it afterwards is
				// used as the total.
				Map<Person, HasMembers> result = userMngtServices.listHasMembersByUser(matrix, environment, sessionId, ascending, sort, userRepository, filter, intOffset, intLimit, meta, false, key, value, true );

				for (Map.Entry<Person, HasMembers> entry: result.entrySet()) {
					Person p = entry.getKey();
					HasMembers hasmembers = entry.getValue();
					
					// Unlike v1, every v2 item gets an attributes object, since each result entry
					// carries its Has Members value.
					Map<String, Object> item = new LinkedHashMap<>();
					item.put("type", "users");
					item.put("id", p.getName());
					item.put("email", p.getEmailAddress());
					data.add(item);
					
					Map<String, Object> map = new LinkedHashMap<>();
					item.put("attributes", map);
					
					if(!select.equals("location")) {
						// copy in detail
						switch (hasmembers.getRole()) {
						case MEMBRE:
							map.put("role", "member");
							break;
						case ADMIN:
							map.put("role", "admin");
							break;
						case DENIED:
							map.put("role", "denied");
							break;
						default:
							throw new AssertionError(hasmembers.getRole().name());
						}
						switch (hasmembers.getVisibility()) {
						case EMPLOYEE:
							map.put("agreement", "employee");
							break;
						case INTERN:
							map.put("agreement", "intern");
							break;
						case CONTRACTOR:
							map.put("agreement", "contractor");
							break;
						case PARTNER:
							map.put("agreement", "partner");
							break;
						default:
							throw new AssertionError(hasmembers.getVisibility().name());
						}
						
						map.put("active", hasmembers.isActive());
						map.put("admin", hasmembers.getRole().equals(HasMembers.Role.ADMIN));
						map.put("cookies", hasmembers.isCookiesAccepted());
						if (hasmembers.getCookieAcceptedDate() != null) {
							map.put("cookiesAt", hasmembers.getCookieAcceptedDate().toString());
						} else {
							map.put("cookiesAt", "");
						}
						map.put("dp", hasmembers.isDPAccepted());
						map.put("tos", hasmembers.isTOSAccepted());
						
						map.put("casual", hasmembers.getCasual());
					}
					map.put("location", hasmembers.getLocation());
				}
				out.put("data", data);
				
				// build meta
				Map<String, Object> meta2 = new HashMap<>();
				// The count comes from the service's meta, parsed from a numeric string, when
				// present; otherwise countOnTenant counts by environment name.
				if(meta.containsKey("count")) {
					meta2.put("count", Integer.parseInt(meta.get("count")));
				}else {
					meta2.put("count", userMngtServices.countOnTenant(environment.getName(), userRepository));
				}
				
				pcs.lap("add-count");
				
				// build links
				Map<String, Object> links = new HashMap<>();
				links.put("self", APIUtil.getApiPath(matrix, APIUtil.retrieveMyAppsURLFrom(request), "environments/"+environment.getName()+"/relationships/users"));
	
				out.put("meta", meta2);
				out.put("links", links);
	
				pcs.stop().log();
				return Response.ok(out).build();
			}
									
		} catch(Exception e){
			logger.error("Exception in GET /api/environments/" + id + "/relationships/users", e);
			return APIUtil.internalServerError(e);
		} finally{
			context.shutdown();
		}
	}
	
	/**
	 * Reports the push status of a platform environment: its current push and, for admins or
	 * support users, every member's pushes grouped by user. Callers not known locally are served
	 * through database-admin access. An environment that does not exist still gets an answer
	 * saying whether its push has been consumed.
	 */
	@GET
	@Produces({ MediaType.APPLICATION_JSON, "application/vnd.3dcompass+json" })
	@Path("/{id}/status")
	public Response getStatus(@Context HttpServletRequest request,
							  @DefaultValue("") @PathParam("id") String id,
							  @DefaultValue("") @QueryParam("filter") String filter) throws IOException {
		final PCS pcs = new PCS("api-get-environments-status");
		// get the logged user
		Map<?, ?> userInfos = RestCASUtil.getUserInfos(request);
		String userId = (String) userInfos.get(CASUtil.Attribute.id);
		Matrix matrix = new Matrix();
		// The context is closed by try-with-resources instead of shutdown, on every exit path.
		try (matrix.db.Context authenticatedContext = getAuthenticatedContext(request, false)) {
			try {
				// try normal auth, maybe the user exists locally
				matrix.setContext(authenticatedContext);
			} catch (Exception e) {
				// exception means that user doesn't exist locally. We need to use db admin to fetch data that are not accessible by none db admin
				logger.warn("User {} not known in 3DCompass loads /api/environments/{}/status", userId, id);
				// If admin authentication also fails, the original setContext exception is
				// rethrown, not the admin one.
				try {
					logger.debug("Authenticate as DB admin");
					matrix.authenticateAsDBAdmin();
				} catch (Exception e2) {
					logger.error("Unable to authenticate as ENOVIA_CLOUD", e2);
					// something bad is going on, the app cannot run properly
					throw e;
				}
			}
			// Support access, checked by CAS id, skips both the admin check and the push-owner
			// check below.
			final boolean bypassUser = AccessControls.hasAuthorizationSupportAccess(matrix, userId);
			
			pcs.lap("authenticate");
			final DateFormat utcDateFormat = DateUtil.getISO8601DateFormat();
			
			try{
				final ComputingEnvironment environment = new ComputingEnvironment(id);
				APIResource.Builder environmentBuilder = APIEnvironment.environmentResource(matrix, environment);
				APIAttributes.APIAttributesBuilder attributeBuilder = APIAttributes.builder();
				if(matrix.existsAndFetch(environment)){
					
					// Only platform environments have a status; others get a 400 response.
					if (!environment.isPlatform()) {
						logger.error("Environment {} is not a platform environment", environment);
						return APIUtil.badRequest("Environment " + environment.getName()+ " is not a platform environment");
					}
					
					final Person person = BusinessObjectFactory.getInstance().getPerson(matrix.getUser());
					matrix.fetch(person);
					pcs.lap("fetch");
					
					// checks if user can retrieve the statuses
					if(!bypassUser){
						// credentials are checked only if not bypassed
						if(!PersonUtil.isAdmin(matrix, person, environment)){
							return APIUtil.forbidden("User " + person.getName()+ " cannot access platform " + environment.getName() + " data");
						}
					} else {
						logger.debug("Credentials are not checked because we are on bypass for user {}", userId);
					}
					
					// The environment's own push is stored under the environment name, so
					// makePushJson types it as ticket.
					final Push currentPush = new Push(environment.getName());
					matrix.fetch(currentPush);
					JsonObjectBuilder currentPushBuilder = makePushJson(currentPush, environment.getName(), utcDateFormat);
					attributeBuilder.add("status", currentPushBuilder);
					attributeBuilder.add("consumed", true);
					attributeBuilder.add("firstManager", currentPush.getUser());
					
					final Map<String, List<Push>> pushes = PushUtil.mapByUser(PushUtil.fetch(matrix, environment));
					pcs.lap("push");
					
					final Map<String, Person> allUsers = new HashMap<>();
					final Map<String, Person> users;
					// The passport UUID feature decides which relation query fills the member map;
					// either way, its keys are compared with the push map's user keys below.
					if (FeatureRepositoryImpl.isPassportUuidActivated(matrix)) {
						users = HasMembersUtil.mapByPerson(ComputingEnvironmentUtil.getHasMembersRelationsWithPersonUID(matrix, environment));
					} else {
						users = HasMembersUtil.mapByPerson(ComputingEnvironmentUtil.getHasMembersRelationsWithPerson(matrix, environment));
					}
					pcs.lap("all-users");
					
					final JsonArrayBuilder synchros = Json.createArrayBuilder();
					for(Map.Entry<String, List<Push>> entry:pushes.entrySet()){
						// A user's pushes are listed only when the filter is empty or is a
						// case-sensitive substring of the user key, and that key is a member; e.g.
						// filter abc keeps key xabcx.
						if((filter.isEmpty() || entry.getKey().contains(filter))&& users.containsKey(entry.getKey())){
							final JsonObjectBuilder pushes1 = APIUser.userResource(matrix, users.get(entry.getKey())).build().toJsonBuilder();
							final JsonArrayBuilder pushes2 = Json.createArrayBuilder();
							for(Push push:entry.getValue()){
								pushes2.add(makePushJson(push, environment.getName(), utcDateFormat));
							}
							pushes1.add("data", pushes2);
							synchros.add(pushes1);
						}
					}
					pcs.lap("users");
					
					attributeBuilder.add("synchronizations", synchros);
					pcs.stop().log();
				} else {
					// For an environment that does not exist, the push named after it decides the
					// answer: consumed with its first manager if it exists, consumed false
					// otherwise. The status detail is shown only to that push's user or to support
					// users.
					final Push currentPush = new Push(environment.getName());
					if(matrix.exists(currentPush)){
						matrix.fetch(currentPush);
						attributeBuilder.add("consumed", true);
						attributeBuilder.add("firstManager", currentPush.getUser());
		
						if(currentPush.getUser().equals(userId)||bypassUser){
							JsonObjectBuilder currentPushBuilder = makePushJson(currentPush, environment.getName(), utcDateFormat);
							attributeBuilder.add("status", currentPushBuilder);
						}
					} else {
						attributeBuilder.add("consumed", false);
					}
				}
		
				final APIDocument apiDoc = APIDocument.builder()
						.data(environmentBuilder.attributes(attributeBuilder.build()).build())
						.links(APILinks.builder()
								.self(APIUtil.getApiPath(matrix, APIUtil.retrieveMyAppsURLFrom(request), "environments/"+environment.getName()+"/status"))
								.build()
						)
						.build();
		
				return Response.ok().entity(apiDoc.toJson()).build();
			}catch(MQLException | MatrixException e){
				logger.error("Exception in GET /api/environments/" + id + "/status", e);
				return APIUtil.internalServerError(e);
			}
	    }
	}

	/**
	 * Creates the JSON representation of a push
	 * @param push the push to describe
	 * @param environmentName name of the environment the push belongs to
	 * @param utcDateFormat format used for the start and end dates
	 * @return JSON representation
	 */
	private JsonObjectBuilder makePushJson(Push push, String environmentName, DateFormat utcDateFormat) {
		JsonObjectBuilder builder = Json.createObjectBuilder();
		// Types the push by name: a name ending in an underscore plus exactly 40 letters or digits
		// is massive; a name equal to the environment name is ticket; anything else is standard.
		// The massive test runs first, so it wins even when the environment name has that shape.
		if(push.getName().matches("^.*_[a-zA-Z0-9]{40}")){
			builder.add("type", "massive");
		} else if (push.getName().equals(environmentName)) {
			builder.add("type", "ticket");
		} else {
			builder.add("type", "standard");
		}
		builder.add("id", push.getName());
		builder.add("success", PushUtil.isOk(push));
		builder.add("pending", PushUtil.isPending(push));
		// Missing start or end dates are written as JSON null so both keys are always present.
		if(push.getStart()!=null){
			builder.add("start", utcDateFormat.format(push.getStart()));
		}else{
			builder.addNull("start");
		}
		if(push.getEnd()!=null){
			builder.add("end", utcDateFormat.format(push.getEnd()));
		}else{
			builder.addNull("end");
		}
		// One key per service, each looked up in the push by the service-name constant's name.
		builder.add("3DSpace", push.getService(AppsMngtConstants.ServiceName.SPACE.name()));
		builder.add("3DDashboard", push.getService(AppsMngtConstants.ServiceName.IFWE.name()));
		builder.add("3DMessaging", push.getService(AppsMngtConstants.ServiceName.RTC.name()));
		builder.add("3DSwym", push.getService(AppsMngtConstants.ServiceName.SWYM.name()));
		builder.add("6WTag", push.getService(AppsMngtConstants.ServiceName.TAGGER.name()));
		return builder;
	}
}
