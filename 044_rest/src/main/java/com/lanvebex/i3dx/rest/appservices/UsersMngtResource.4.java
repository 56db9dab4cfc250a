package com.lanvebex.i3dx.rest.appservices;
import com.lanvebex.i3dx.appsmodel.collections.UserRights;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSApi;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSInfosUser;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSLicenseUsage;
import com.lanvebex.i3dx.appsmodel.licenses.License;
import com.lanvebex.i3dx.appsmodel.matrix.MQLCommand;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.admin.Site;
import com.lanvebex.i3dx.appsmodel.matrix.admin.util.SiteUtil;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.BusinessObjectFactory;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLEvaluateExpression;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLExpandBus;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLFactory;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLStatement;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.HasMembers;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.model.UserRight;
import com.lanvebex.i3dx.appsmodel.model.util.AffinityUtil;
import com.lanvebex.i3dx.appsmodel.model.util.PersonUtil;
import com.lanvebex.i3dx.appsmodel.repository.FactoryRepository;
import com.lanvebex.i3dx.appsmodel.repository.UserRole;
import com.lanvebex.i3dx.appsmodel.util.EnvPropertyUtil;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsservices.CatEnvServices;
import com.lanvebex.i3dx.appsservices.PersonServices;
import com.lanvebex.i3dx.appsservices.platform.PlatformServices;
import com.lanvebex.i3dx.appsservices.util.AuditEventType;
import com.lanvebex.i3dx.appsservices.util.AuditLog;
import com.lanvebex.i3dx.appsservices.util.NLSCatalog;
import com.lanvebex.i3dx.appsservices.util.SecurityCSRF;
import com.lanvebex.i3dx.appsservices.util.SecurityError;
import com.lanvebex.i3dx.appsservices.util.StringUtil;
import com.lanvebex.i3dx.config.SitesConfig;
import com.lanvebex.i3dx.rest.appsmngttypes.CoupleIDTagCount;
import com.lanvebex.i3dx.rest.appsmngttypes.Tags;
import com.lanvebex.i3dx.rest.util.RestCASUtil;
import com.lanvebex.i3dx.rest.util.RestResponse;
import com.lanvebex.i3dx.rest.util.RestUtil;
import com.lanvebex.platform.restServices.RestService;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/user")
public class UsersMngtResource extends RestService {

	private static final Logger logger = LoggerFactory.getLogger(UsersMngtResource.class);

	
	@GET
	@Path("/tag")
	@Produces(value = { "application/ds-json", "application/json", "application/xml" })
	public Response getTag(@Context HttpServletRequest request,
										@DefaultValue("") @QueryParam("platform") String platformName) throws MatrixException {
		PCS pcs = new PCS("get-user-tag");
		
		matrix.db.Context mcx = getAuthenticatedContext(request, false);
		Matrix matrix = new Matrix(mcx);
		logger.info(RestUtil.dump(request, matrix));
		try {
			matrix.beginTransactionReadOnly();
			pcs.lap("transaction");
			Person manager = BusinessObjectFactory.getInstance().getPerson(matrix.getUser());
			ComputingEnvironment platform = new ComputingEnvironment(platformName);
			if (!PersonUtil.isAdmin(matrix, manager, platform)) {
				matrix.abort();
				return RestResponse.forbidden();
			}
			MQLFactory mql = new MQLFactory();
			matrix.fetch(platform);
			pcs.lap("fetch-computing-env");

			List<Site> locations = SiteUtil.getSites(matrix);
			pcs.lap("fetch-sites");

			NLSCatalog nlsCatalog = new NLSCatalog("i3DXAppsMngt",request.getLocale());

			MQLExpandBus admin = mql.expand()
			.businessobject(mql.businessobject(platform))
			.from()
			.relationship("Has Members")
			.whereRelationship( mql.where()
					.where("attribute[CEnv User Role].value == '" + HasMembers.Role.ADMIN.toString() + "'"));
			MQLExpandBus member = mql.expand()
								.businessobject(mql.businessobject(platform))
								.from()
								.relationship("Has Members")
								.whereRelationship( mql.where()
										.where("attribute[CEnv User Role].value == '" + HasMembers.Role.MEMBRE.toString() + "'"));
			MQLExpandBus denied = mql.expand()
								.businessobject(mql.businessobject(platform))
								.from()
								.relationship("Has Members")
								.whereRelationship( mql.where()
										.where("attribute[CEnv User Role].value == '" + HasMembers.Role.DENIED.toString() + "'"));
			MQLExpandBus active = mql.expand()
								.businessobject(mql.businessobject(platform))
								.from()
								.relationship("Has Members")
								.whereRelationship( mql.where()
										.where("attribute[CEnv User State].value == '" + HasMembers.State.ACTIVE.toString() + "'"));
			MQLExpandBus contractor = mql.expand()
			.businessobject(mql.businessobject(platform))
			.from()
			.relationship("Has Members")
			.whereRelationship(mql.where()
					.where("attribute[CEnv User Visibility].value == '" + HasMembers.Visibility.CONTRACTOR.toString() + "'"));
			List<CoupleIDTagCount> locationTags = new ArrayList<CoupleIDTagCount>();
			List<MQLExpandBus> locationExp = new ArrayList<MQLExpandBus>();
			if (null != platform.getGeo() && !platform.getGeo().isEmpty()) {
				//by default env admin add a locationTag with the platform GEO property value  
				String locationKey = SitesConfig.get(platform.getGeo().toLowerCase());
				CoupleIDTagCount l = new CoupleIDTagCount();
				l.setId("default");
				l.setTag(null != locationKey ? nlsCatalog.getMessage(locationKey) + " (default)" : platform.getGeo() + " (default)");

				MQLExpandBus location = mql.expand()
									.businessobject(mql.businessobject(platform))
									.from()
									.relationship("Has Members")
									.whereRelationship( mql.where()
											.where("(attribute[User Location].value ~~ '" + platform.getGeo() + "') or (attribute[User Location].value == '')" ));
				locationTags.add(l);
				locationExp.add(location);
			}
			//add a locationTag for each local site
			for(Site site : locations) {
				String[] siteTab = site.getName().split("_");
				String locationKey = SitesConfig.get(siteTab[0].toLowerCase());
				if (!(null != platform.getGeo() && platform.getGeo().equalsIgnoreCase(siteTab[0]))) {
					CoupleIDTagCount l = new CoupleIDTagCount();
					l.setId(site.getName());
					l.setTag(null != locationKey ? nlsCatalog.getMessage(locationKey) : site.getName());

					MQLExpandBus location = mql.expand()
										.businessobject(mql.businessobject(platform))
										.from()
										.relationship("Has Members")
										.whereRelationship( mql.where()
												.where("attribute[User Location].value ~~ '" + site.getName() + "'" ));
					locationTags.add(l);
					locationExp.add(location);
				}
			}

			MQLEvaluateExpression.MQLEvaluateExpressionSearchMoreCriteria criteria = mql.evaluate()
			.expression("count TRUE")
			.on()
			.criteria()
			.expand(admin)
			.on()
			.criteria()
			.expand(member)
			.on()
			.criteria()
			.expand(denied)
			.on()
			.criteria()
			.expand(active)
			.on()
			.criteria()
			.expand(contractor);
			
			locationExp.forEach(l  -> criteria.on().criteria().expand(l));
			MQLStatement statement = criteria.build();

			List<Integer> result = MQLCommand.<Integer>executeCount(matrix.getContext(), statement);
			pcs.lap("count");

			Iterator<Integer> it = result.iterator();
			Tags t = new Tags();
			int admins = (int) it.next();
			int members = (int) it.next();
			int denieds = (int) it.next();
			int actives = (int) it.next();
			int contractors = (int) it.next();
			locationTags.forEach(e -> e.setCount((int) it.next()));
			int total = admins + members + denieds;
			t.setTotal(total);
			t.setAdmin(admins);
			t.setMember(members);
			t.setDenied(denieds);
			t.setActive(actives);
			t.setPending(total - actives);
			t.setContractor(contractors);
			t.setEmployee(total - contractors);
			t.getLocations().addAll(locationTags);

			matrix.commit();
			pcs.lap("commit").log();
			return Response.ok(t).cacheControl(RestUtil.noCache()).build();
		} catch (MatrixException | MQLException e) {
			logger.error("Exception in GET /user/tag", e);
			matrix.abortIfActive();
			return RestResponse.serverError(e.getMessage());
		} finally {
			mcx.shutdown();
		}
	}
	
	

	
	@POST
	@Path("/")
	@Consumes("application/x-www-form-urlencoded")
	@Produces(value = { "application/ds-json", "application/json", "application/xml" })
	public Response removeAccess(@Context HttpServletRequest request,
			@DefaultValue("") @FormParam("0[user]") String user,										
			@DefaultValue("") @FormParam("0[platform]") String platform,
			@DefaultValue("") @FormParam("0[userUid]") String userUid) {
		
		logger.info("Remove access API triggered by remove access button from 3DNotification after User passport delete/anonymization");
		logger.debug("For user : {} and on platform : {}", user, platform);
		Response responseEntity = updateUserAccess(request, user, platform, "2", "", "", null, "", "", null, null, false, userUid,"");
		JsonObjectBuilder jsonResponse = Json.createObjectBuilder();
		
		try {
			int status = responseEntity.getStatus();
			logger.debug("updateUser methode return status code : {}", status);
			if(status == 200) {
				JsonObjectBuilder responseResult =  Json.createObjectBuilder()
						.add("success", true);
				JsonObject jsonResult = responseResult.build();
				jsonResponse.add("result",jsonResult);
			}			
			else {
				JsonObjectBuilder responseRemoveAccess =  Json.createObjectBuilder()
						.add("success", false);
				JsonObject jsonRemoveAccess = responseRemoveAccess.build();
				jsonResponse.add("result",jsonRemoveAccess);
			}			
		}
		catch(Exception e) {
			logger.error("Exception in POST /user", e);
			JsonObjectBuilder responseRemoveAccess =  Json.createObjectBuilder()
					.add("success", false);
			JsonObject jsonRemoveAccess = responseRemoveAccess.build();
			jsonResponse.add("result",jsonRemoveAccess);
		}
		return Response.status(Response.Status.OK).entity(jsonResponse.build().toString()).header("Content-Type", "application/json").cacheControl(RestUtil.noCache()).build();
	}

	
	@PUT
	@Path("/")
	@Consumes("application/x-www-form-urlencoded")
	@Produces(value = { "application/ds-json", "application/json", "application/xml" })
	public Response updateUser(@Context HttpServletRequest request, 
										@DefaultValue("") @FormParam("user") String user,										
										@DefaultValue("") @FormParam("platform") String platform,
										@DefaultValue("") @FormParam("role") String role,
										@DefaultValue("") @FormParam("agreement") String agreement,
										@DefaultValue("") @FormParam("casual") String casual,
										@FormParam("location") String location,		
										@DefaultValue("") @FormParam("email") String email,
										@DefaultValue("") @FormParam("text") String text,
										@FormParam("catenv") String catenv, 
										@FormParam("contentInstallation") Boolean additionalResource,
										@DefaultValue("true") @FormParam("checkCSRF") Boolean checkCSRF,
										@DefaultValue("") @FormParam("userUid") String userUid, 
										@FormParam("catenvLinux") String catenvLinux) {
		return updateUserAccess(request, user, platform, role, agreement, casual, location, email, text, catenv,
				additionalResource, Boolean.TRUE, userUid, catenvLinux);
	}

	private Response updateUserAccess(HttpServletRequest request, String user, String platform, String role,
			String agreement, String casual, String location, String email, String text, String catenv,
			Boolean additionalResource, Boolean checkCSRF, String userUid, String catenvLinux) {
		NLSCatalog nlsCatalog = new NLSCatalog("i3DXAppsMngt", request.getLocale());
		//initialize audit log
		AuditLog auditLog = new AuditLog(request, platform);
		auditLog.addInput("user", user);
		auditLog.addInput("platform", platform);
		auditLog.addInput("role", role);
		auditLog.addInput("agreement", agreement);
		auditLog.addInput("casual", casual);
		auditLog.addInput("location", null!=location?location:"null");
		auditLog.addInput("email", email);
		auditLog.addInput("text", text);
		auditLog.addInput("catenvList", null!=catenv?catenv:"null");
		auditLog.addCasInfo(RestCASUtil.getUserInfos(request));
		
		try (matrix.db.Context mcx = getAuthenticatedContext(request, false)) {
			Matrix matrix = new Matrix(mcx);
			logger.info(RestUtil.dump(request, matrix));
			auditLog.setContext(mcx);

			if (EnvPropertyUtil.isCsrfProtectionActivated(mcx) && checkCSRF) {
				String csrfToken = request.getHeader("X-DS-CSRFTOKEN");
				SecurityCSRF.checkTokenCSRF(request, csrfToken);
			}
			if (user.isEmpty() || platform.isEmpty()) {
				logger.error("{} /user called with invalid arguments: {user='{}', platform='{}'}", request.getMethod(), user, platform);
				return RestResponse.badRequest("arguments user and platform are required");
			}
			
			matrix.beginTransactionReadOnly();
			Person manager = BusinessObjectFactory.getInstance().getPerson(matrix.getUser());
			ComputingEnvironment platformEnv = new ComputingEnvironment(platform);
			matrix.fetch(platformEnv);
			if (!platformEnv.isPlatform()) {
				matrix.abort();
				return RestResponse.badRequest("environment is not a platform");
			}
			if (!PersonUtil.isAdmin(matrix, manager, platformEnv)) {
				matrix.abort();
				return RestResponse.forbidden();
			}
			Person userDB = PersonServices.fetchByUidIfPresentElseByLoginAndByPlatform(matrix, userUid, user, platformEnv);
			matrix.abort();		
			auditLog.addInput("userName", userDB.getName());

			if (!role.isEmpty() || !agreement.isEmpty()) { //with role or agreement
				UserRight rights = UserRights.getByUiId(role);
				HasMembers.Visibility visibility = null;
				if (null != rights) {
					if (rights.isAdmin() && manager.equals(userDB)) {
						//downgrade role of the current user is not allowed
						logger.error("User {} is not allowed to downgrade himself on platform {}", manager, platformEnv);
						auditLog.saveLog(AuditEventType.REMOVE_ACCESS, false);
						return RestResponse.forbidden();
					}
					if (rights.isDenied() && manager.equals(userDB)) {
						//removeAccess of the current user is not allowed
						logger.error("User {} is not allowed to remove access to himself on platform {}", manager, platformEnv);
						auditLog.saveLog(AuditEventType.REMOVE_ACCESS, false);
						return RestResponse.forbidden();
					}
				}
				if (!agreement.isEmpty()) {
					if (agreement.equals("0")) {
						visibility = HasMembers.Visibility.EMPLOYEE;
					} else if(agreement.equals("1")) {
						visibility = HasMembers.Visibility.CONTRACTOR;
					} else {
						return RestResponse.badRequest();
					}
				}
				PlatformServices.updateRole(matrix, platformEnv, userDB, rights, visibility, nlsCatalog, auditLog);
				if (null!= rights && rights.isDenied()) {
					if (PersonUtil.hasName(userDB)) {
						return RestResponse.success(nlsCatalog.getMessage("user.removeplatform.success", userDB.getFirstName()+" "+userDB.getLastName(), platformEnv.getDisplayName()));
					} else {
						return RestResponse.success(nlsCatalog.getMessage("user.removeplatform.success", userDB.getEmailAddress(), platformEnv.getDisplayName()));
					}
				}
				return RestResponse.success(nlsCatalog.getMessage("user.role.success"));
			} else if (casual.equals("0")) {
				PlatformServices.switchToFull(matrix, platformEnv, userDB);
				auditLog.addInput("actionName", "switch to full");
				auditLog.saveLog(AuditEventType.CHANGE_PRIVILEGE, true);
				return RestResponse.success(nlsCatalog.getMessage("user.switch.to.full.success"));
			} else if (null != location) {
				if (location.isEmpty()) {
					PlatformServices.updateLocation(matrix, platformEnv, userDB, location);
					auditLog.addInput("actionName", "update location");
					auditLog.addInput("location", "default");
					auditLog.saveLog(AuditEventType.CHANGE_LOCATION, true);
					return RestResponse.success(nlsCatalog.getMessage("user.location.success"));
				} 
				boolean found = false;
				List<Site> sites = SiteUtil.getSites(matrix);
				for (Site siteItr : sites) {
					if (siteItr.getName().equals(location)) {
						found = true;
						break;
					}
				}
				if (found) {
					PlatformServices.updateLocation(matrix, platformEnv, userDB, location);
					auditLog.addInput("actionName", "update location");
					auditLog.saveLog(AuditEventType.CHANGE_LOCATION, true);
					return RestResponse.success(nlsCatalog.getMessage("user.location.success"));
				}
				logger.error("Site {} not found in database", location);
				auditLog.saveLog(AuditEventType.CHANGE_LOCATION, false);
				return RestResponse.error(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), 1, "invalid location");
			} else if (!StringUtil.isEmpty(email) && StringUtil.isValidEmail(email)) {
				PCS pcs = new PCS("update-user-replace-me");
				matrix.beginTransactionReadOnly();
				pcs.lap("transaction");
				matrix.fetch(manager);
				pcs.lap("fetch-manager");
				logger.debug("Start REPLACE ME");
				if(!manager.equals(userDB)) {
					logger.error("User {} is allowed to use replace me only for himself", manager);
					matrix.abortIfActive();
					return RestResponse.forbidden();
				}
				logger.debug("manager = {} and userid = {}", manager.getName(), user);
				Person surrogate = PersonServices.fetchByEmailAndByPlatform(matrix, email, platformEnv);
				pcs.lap("fetch-by-email");
				if (null != surrogate && PersonUtil.isGrantedOrPending(matrix, surrogate, platformEnv)) {
					//surrogate is already granted
					logger.error("User {} is already on the platform {}", surrogate, platformEnv);
					matrix.abortIfActive();
					return RestResponse.forbidden();
				}
				logger.debug("Surrogate user is not on the platform {}", platformEnv);
				HasMembers relation = new HasMembers(platformEnv, manager);
				matrix.fetch(relation);
				pcs.lap("fetch-relation");
				if (relation.getCasual() != 0) {
					//current user is restricted on this platform
					logger.error("User {} is casual on platform {}", manager, platformEnv);
					matrix.abortIfActive();
					return RestResponse.forbidden();
				}
				logger.debug("Manager is not casual");
				DSLSInfosUser infos = DSLSApi.user(matrix, platformEnv.getName(), manager.getLogin(matrix));
				pcs.lap("dsls");
				for (Map.Entry<License, DSLSLicenseUsage> entry : infos.map().entrySet()) {
					License license = entry.getKey();
					DSLSLicenseUsage usage = entry.getValue();
					if (!PersonServices.isReleasable(matrix, usage.getGrant(), manager.getLogin(matrix), platformEnv.getName(), license.getTrigram(), true)) {
						logger.error("User {} should not have locked license", manager);
						matrix.abortIfActive();
						auditLog.saveLog(AuditEventType.DEACTIVATE_USER, false);
						return RestResponse.forbidden();
					}
				}
				FactoryRepository factoryRepository = FactoryRepository.getInstance();
				Set<UserRole> licenses = factoryRepository.getUserRoleRepository(matrix).getUserRolesOnTenant(platformEnv.getName(), manager.getName(), null);
				logger.debug("licenses size : {}",licenses.size());
				for (UserRole license : licenses) {
					logger.debug("license : {}",license.getRoleID());
					if (license.isLicensed() && license.isRestricted()) {
						continue;
					}
					logger.error("User {} have crossCompany license", manager);
					matrix.abortIfActive();
					auditLog.saveLog(AuditEventType.DEACTIVATE_USER, false);
					return RestResponse.forbidden();
				}
				// get affinity
				AffinityUtil util = AffinityUtil.fetch(matrix, manager);
				String affinityValue = util.getAffinity("company_"+platformEnv.getName());
				matrix.abort();
				pcs.lap("abort");

				boolean success = PlatformServices.replaceMe(matrix, email, surrogate, platformEnv, affinityValue, manager, request.getLocale(), text);
				if (success) {
					logger.debug("Invitation success");
					pcs.lap("done");
					auditLog.addInput("emailsSuccessful", email);
					auditLog.saveLog(AuditEventType.INVITE_USER, true);
					return RestResponse.success(nlsCatalog.getMessage("user.invitation.sent.singular"));
				} 
				logger.error("Unable to invite email {} on platform {}", email, platformEnv);
				pcs.lap("done");
				auditLog.saveLog(AuditEventType.INVITE_USER, success);
				return RestResponse.serverError();
			} else if (null != catenv) {
				catenv = catenv.trim();
				if (CatEnvServices.isCatEnvListValid(catenv)) {
					if(PlatformServices.updateCatEnv(matrix, platformEnv, userDB, catenv, false)) {
						return RestResponse.success(nlsCatalog.getMessage("user.catenv.success"));
					} else {
						return RestResponse.serverError();
					}
				} else {
					logger.debug("catEnvList {} is not a valid", catenv);
					return RestResponse.badRequest(nlsCatalog.getMessage("user.catenv.error"));
				} 
			} else if (null != catenvLinux) {
				catenvLinux = catenvLinux.trim();
				if (CatEnvServices.isCatEnvListValid(catenvLinux)) {
					if (PlatformServices.updateCatEnv(matrix, platformEnv, userDB, catenvLinux, true)) {
						return RestResponse.success(nlsCatalog.getMessage("user.catenv.success"));
					} else {
						return RestResponse.serverError();
					}
				} else {
					logger.debug("catEnvList {} is not a valid", catenvLinux);
					return RestResponse.badRequest(nlsCatalog.getMessage("user.catenv.error"));
				}
			} else if (null != additionalResource) {
				if (PlatformServices.updateAdditionalResource(matrix, platformEnv, userDB, additionalResource)) {
					return RestResponse.success(nlsCatalog.getMessage("user.additional.resource.success"));
				} else {
					return RestResponse.serverError();
				}
			} else {
				return RestResponse.badRequest("bad input");
			}
		} catch (SecurityError se) {
			logger.error("Exception in PUT /user", se);
			return RestResponse.error(Response.Status.FORBIDDEN.getStatusCode(), se.getMessage(), "Access forbidden");
		} catch (Exception e) {
			logger.error("Exception in PUT /user", e);
			return RestResponse.serverError(e.getMessage());
		}
	}
}
