package com.lanvebex.i3dx.rest.appservices;
import com.lanvebex.i3dx.appsmodel.licenses.Availability;
import com.lanvebex.i3dx.appsmodel.licenses.AvailabilityEnvironment;
import com.lanvebex.i3dx.appsmodel.licenses.License;
import com.lanvebex.i3dx.appsmodel.licenses.LicenseUtil;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.BusinessObjectFactory;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.HasMembers;
import com.lanvebex.i3dx.appsmodel.model.Invitation;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.model.Role;
import com.lanvebex.i3dx.appsmodel.model.util.AffinityUtil;
import com.lanvebex.i3dx.appsmodel.model.util.ComputingEnvironmentUtil;
import com.lanvebex.i3dx.appsmodel.model.util.InvitationUtil;
import com.lanvebex.i3dx.appsmodel.model.util.PersonUtil;
import com.lanvebex.i3dx.appsmodel.model.util.ProductUtil;
import com.lanvebex.i3dx.appsmodel.model.util.PushUtil;
import com.lanvebex.i3dx.appsmodel.repository.FactoryRepository;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsmodel.util.UserRoleUtil;
import com.lanvebex.i3dx.appsmodel.util.Util;
import com.lanvebex.i3dx.appsservices.AvailabilityServices;
import com.lanvebex.i3dx.appsservices.DSPassportServicesREST;
import com.lanvebex.i3dx.appsservices.PersonServices;
import com.lanvebex.i3dx.appsservices.ProductServices;
import com.lanvebex.i3dx.appsservices.dsls.PackagingServices;
import com.lanvebex.i3dx.appsservices.passport.PassportServices;
import com.lanvebex.i3dx.appsservices.platform.PlatformServices;
import com.lanvebex.i3dx.appsservices.push.UserPushRequestSender;
import com.lanvebex.i3dx.appsservices.push.data.PushCallbackData;
import com.lanvebex.i3dx.appsservices.push.data.PushCallbackDataUser;
import com.lanvebex.i3dx.appsservices.push.data.PushData;
import com.lanvebex.i3dx.appsservices.push.data.PushDataUser;
import com.lanvebex.i3dx.appsservices.util.CASUtil;
import com.lanvebex.i3dx.appsservices.util.NLSCatalog;
import com.lanvebex.i3dx.rest.util.RestCASUtil;
import com.lanvebex.i3dx.rest.util.RestResponse;
import com.lanvebex.i3dx.rest.util.RestUtil;
import com.lanvebex.platform.restServices.RestService;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is the entry point of Rest management of users or visitor
 */
@Path("/user")
public class UsersMngtResource extends RestService
{
	private static final Logger logger = LoggerFactory.getLogger(UsersMngtResource.class);

	/**
	 * Public route to add or update a user
	 * 
	 * @param request
	 *            current context
	 * @param platform
	 *            service to push data to
	 * @param strVisibility
	 *            visibility status set on the pushed user
	 * @param strLicences
	 *            liste of app roles to grant to user (trigram comma separated)
	 * @param userId
	 *            passport id of the user, taken from the CAS session when empty
	 * @return the REST response
	 * @throws Exception
	 *             on unexpected errors
	 */
    @POST
    @Path("/public")
    @Consumes("application/x-www-form-urlencoded")
    @Produces({ "application/ds-json", "application/json", "application/xml" })
    public Response postUser(
    		@Context HttpServletRequest request,
            @DefaultValue("") @FormParam("platform") String platform,
            @DefaultValue("") @FormParam("roles") String strLicences,
            @DefaultValue("EMPLOYEE") @FormParam("visibility") String strVisibility,
            @DefaultValue("") @FormParam("user") String userId
    ) throws Exception
    {
    	PCS pcs = new PCS("public-MP");
        Matrix matrix ;
        
        try
        {
        	matrix.db.Context ctx = getAuthenticatedContext(request, false);
        	matrix = new Matrix(ctx);
        }
        catch (Exception e)
        {
        	matrix = new Matrix();
        	matrix.authenticateAsDBAdmin(); 
        }
    	try
    	{
	        logger.info(RestUtil.dump(request, matrix));
	        matrix.beginTransactionReadWrite();
 	        
	        ComputingEnvironment env = new ComputingEnvironment(platform);

	        Map<?, ?> sessionUserInfos = RestCASUtil.getUserInfos(request);
	        pcs.lap("passport");
	        String sessionUserId = PassportServices.getPassportId(matrix,sessionUserInfos);

	        if (userId.isEmpty())
	        {
		        userId = sessionUserId;
	        }
	        else if (!userId.equals(sessionUserId) && !userId.equals(sessionUserInfos.get(CASUtil.Attribute.id)))
	        {
	        	logger.error("Requested user {} does not match the CAS session user", userId);
	        	matrix.abort();
	        	pcs.lap("end-WS").log();
	        	return RestResponse.forbidden();
	        }

			if (!matrix.existsAndFetch(env))
			{
		        matrix.abort();
		        pcs.lap("end-WS").log();
				return RestResponse.forbidden();
			}
	        pcs.lap("fetch-platform");
			
			if(!ComputingEnvironmentUtil.isPublic(env))
			{
		        matrix.abort();
		        pcs.lap("end-WS").log();
				return RestResponse.forbidden();
			}
	        
	        NLSCatalog nlsCatalog = new NLSCatalog("i3DXAppsMngt",request.getLocale());
	        
	        if(!ComputingEnvironmentUtil.isPlatformConsumed(matrix, env))	        
	        {
	        	logger.debug("Ticket for platform {} has not been consumed yet",env);
				matrix.abort();
		        pcs.lap("end-WS").log();
	        	return RestResponse.returnError(1,nlsCatalog,"public.ticket.not.consumed",new String[]{env.getName()});
	        }
	        pcs.lap("platform-consumed");
	        
	        DSPassportServicesREST dsPassportServices = new DSPassportServicesREST(matrix, env);
	        
			Map<String, Object> userDetail = dsPassportServices.getUserDetails(userId);
		
			Person person = BusinessObjectFactory.getInstance().getPerson(PassportServices.getPassportId(matrix,userDetail));
			if(!matrix.existsAndFetch(person))
			{				
				person.setUID(PassportServices.getPassportLogin(matrix,userDetail));
			}
			
			pcs.lap("user");				

			// Let's do an historical Trick with  "MPU" 
			String tmpListLicences[] = strLicences.split(",");
			ArrayList <String> listLicToAvoidToAssign = new ArrayList<>();
			Set<String> setLicenceToAssign = FactoryRepository.getInstance().getFeatureRepository(matrix).getAdminRolesConfigurationToInviteOnPublicPlatform();
			for(String str : tmpListLicences)
			{
				if(!setLicenceToAssign.contains(str))
					listLicToAvoidToAssign.add(str);
			}

			HasMembers hasMembers = new HasMembers(env, person);
			
			// License reserved this time
			boolean licenseReserved = false;

			pcs.lap("before-relation-exists");
			logger.debug("check relation Has Member"); 
			if (matrix.existsRelationship(hasMembers))
			{
				pcs.lap("relation-exists");
				matrix.fetch(hasMembers);
				pcs.lap("fetch-relation");

				logger.debug("relation Has Members for public tenant found"); 

				// the user can be in active state for a different service, maybe on a different license Category
				Set<License> userProducts = UserRoleUtil.getSingleUserProducts(matrix, person.getName(), env.getName());
				pcs.lap("get-userProducts");
				
				Set<String> setLicenceToAssignClone = new HashSet<>();
				Set<String> setLicenceExisted = new HashSet<>();
				
				
				// Remap MPU
				for(String str : listLicToAvoidToAssign)
				{
					if(!str.equals(ProductUtil.firstPlatformLicense()))
						setLicenceToAssignClone.add(str);
					else
						setLicenceToAssignClone.add("MPU");
				}
				
				for(License l : userProducts)
				{
					if(setLicenceToAssignClone.contains(l.getTrigram()))
					{
						setLicenceToAssignClone.remove(l.getTrigram());
					}
				}

				// here new licences to assign to already active users
				if(!setLicenceToAssignClone.isEmpty() || !setLicenceExisted.isEmpty())
				{
					for(String licToAssign : setLicenceToAssignClone)
					{
						License licenceToAssign = new License(licToAssign);
						Set<License> plicences = new HashSet<>();
						plicences.add(licenceToAssign);
						AvailabilityEnvironment availabilityEnv = AvailabilityServices.availabilityPerEnvironmentForLicenses(matrix, env.getName(), plicences);
						Availability avl = availabilityEnv.get(licenceToAssign);
						
						pcs.lap("Availability");
						if(avl != null)
						{
							int freeLicenses = avl.getDSLSLicense().getTotal() - avl.getDSLSLicense().getInuse();
							if(freeLicenses > 0)
							{
								logger.debug("Granting license {} to {}",licenceToAssign.getTrigram(), person.getName());
								if (hasMembers.isPending())
								{
									ProductServices.grantProduct(matrix, person, env.getName(), licenceToAssign);
							        pcs.lap("grant-Product");
								}
							}
							else
							{
								pcs.lap("end-WS").log();
				        		return RestResponse.returnError(2,nlsCatalog,"public.license.not.available",new String[]{licenceToAssign.getTrigram()});		
							}
						}
						else
						{
							pcs.lap("end-WS").log();
			        		return RestResponse.returnError(3,nlsCatalog,"public.license.not.available",new String[]{licenceToAssign.getTrigram()});		
						}
					}
					licenseReserved = true;
					matrix.commit();
				}

				if(hasMembers.isActive())
				{
					if(licenseReserved)
					{
						logger.debug("relation Public Active: update User -> synchro for update"); 
				        pcs.lap("before-UpdateSynchro");

				        Map<?, ?> userInfos = RestCASUtil.getUserInfos(request);
				        pcs.lap("passport");
				        
				        String str = (String) userInfos.get(CASUtil.Attribute.id);
				        if (str == null || !str.equals(person.getLogin(matrix)))
				        {
				            logger.error("Unable to fetch user {} from DSPassport", person.getLogin(matrix));
				            pcs.lap("end-WS").log();
				            return RestResponse.abortSevere(matrix,nlsCatalog);
				        }	
				        
				        String firstname = (String) userInfos.get(CASUtil.Attribute.firstname);
						String lastname = (String) userInfos.get(CASUtil.Attribute.lastname);
				        String mail = PersonServices.getEmailFromPassportWithGoodCase(matrix, userInfos);
				        String uuid = (String) userInfos.get(CASUtil.Attribute.uuid);
						if (firstname == null || firstname.isEmpty() || lastname == null || lastname.isEmpty() || mail == null || mail.isEmpty() || uuid == null || uuid.isEmpty())
						{
							logger.error("Data fetched from passport for user {} has missing firstname, lastname, email or uuid", person.getName());
							pcs.lap("end-WS").log();
				            return RestResponse.abortSevere(matrix,nlsCatalog);
						}
			            matrix.beginTransactionReadWrite();

					    PushData datasynchro = new PushData(platform);
						Set<License> allLicenses = new HashSet<>(); 
						
						PushDataUser pushDataUser = new PushDataUser(matrix, person, platform);
						pushDataUser.setFirstname(firstname);
						pushDataUser.setLastame(lastname);
						pushDataUser.setLogin(person.getLogin(matrix));
						pushDataUser.setEmail(mail);
						pushDataUser.setUID(uuid, userInfos);
						pushDataUser.setUserInformation(userInfos);
						// Should be active
						pushDataUser.setActive(1);
						// Should be EMPLOYEE for CASuals
						pushDataUser.setState(1);
						pushDataUser.setRole(hasMembers.isAdmin() ? 1 : 0);
						pushDataUser.setStatus(strVisibility);

						for (String licToAssign : setLicenceToAssignClone)
						{
					        allLicenses.add(new License(licToAssign));
							pushDataUser.addLicense(new License(licToAssign), env.getOnlineInstance());
						}

						PackagingServices packagingServices = new PackagingServices();
						Set<String> hydratedPrerequisPackage = packagingServices.prerequisite(matrix, env);	
						// Those are already granted, just hydrate
						LicenseUtil.hydrate(userProducts, hydratedPrerequisPackage);
						
						Set<License> customRolesLicenses = new HashSet<>();

						for(License productToGrant : userProducts)
						{
							if(productToGrant.getProduct() != null && ProductUtil.isCustomRole(productToGrant.getProduct()))
							{
								customRolesLicenses.add(productToGrant);
							}
							else
							{
								pushDataUser.addLicense(productToGrant, env.getOnlineInstance());
							}
						}
						if(!customRolesLicenses.isEmpty())
						{
							pushDataUser.addCustomRoles(customRolesLicenses);
						}
						
						datasynchro.add(pushDataUser);
						
						PushCallbackData callBackDatasynchro = new PushCallbackData(platform);
						PushCallbackDataUser pusherUser = new PushCallbackDataUser(person);														
						pusherUser.setMembership();
						pusherUser.setState(HasMembers.State.ACTIVE);
						pusherUser.setRole(hasMembers.getRole());
						pusherUser.setVisibility(HasMembers.Visibility.EMPLOYEE);
						pusherUser.addLicenses(allLicenses);
						pusherUser.setGrantLicenses();
						
						pusherUser.setCasual(0);
						
						callBackDatasynchro.add(pusherUser);

						if (!matrix.commitWithCheck())
						{
							logger.error("Unable to commit transaction before starting user push in invitation consumption");
					        pcs.lap("end-WS").log();
							return RestResponse.forbidden();
						}
				        pcs.lap("commit");

				        UserPushRequestSender pushRequest = new UserPushRequestSender(matrix, datasynchro, allLicenses, callBackDatasynchro);   
				        pcs.lap("prepare-PushRequest+data1");
				        if (!PushUtil.canPush(matrix, person.getName(), platform))
						{
							logger.warn("User {} is locked by another push request on platform {}", person.getName(), platform);
							pcs.lap("end-WS").log();
							return RestResponse.forbidden();
						}
				        pcs.lap("can push");
						logger.debug("User {} is ready for push request", person.getName());
						logger.debug("Begin PUSH");
						pushRequest.start();
						pushRequest.join();
				        pcs.lap("push");
						logger.debug("Done PUSH");
												

						UserPushRequestSender.RESULT result = pushRequest.getResult().get(person.getName());
				        pcs.lap("result-UpdateSynchro");
						if (result == UserPushRequestSender.RESULT.SUCCESS)
						{
							PersonServices.refreshCompassID(matrix, person);
							PersonServices.updateLastModified(matrix, AffinityUtil.fetch(matrix, person));
				        	PersonUtil.updateStartupLastModified(matrix,person.getName());

							pcs.lap("refresh-compass-lastmodified").log();
			        		return RestResponse.returnError(0,nlsCatalog,"public.user.created.updated",new String[]{person.getName()});
						}				
				        logger.error("Unable to push user {} to services ({})", person.getName(), result);
						pcs.lap("end-WS").log();
						return RestResponse.serverError("synchro error: " + result);
					}
					else
					{
						pcs.lap("end-WS").log();
		        		return RestResponse.returnError(0,nlsCatalog,"public.user.already.exists",new String[]{person.getName()});
					}
				}
				else
				{
					logger.debug("relation Has Members pending !");

					pcs.lap("before-passport");
					Map<?, ?> userInfos = RestCASUtil.getUserInfos(request);
			        pcs.lap("passport");

					String email = PersonServices.getEmailFromPassportWithGoodCase(matrix, userInfos);
			        String name = PassportServices.getPassportId(matrix,userInfos);
			        	
			        // will be consumed In Matrix next
			        Set<Invitation> invitationList = new HashSet<>(Arrays.asList(InvitationUtil.fetchNonConsumedForUser(matrix, person, env, false)));
	
					logger.debug("done getting invitation for email: {} -- {}", email,invitationList);
		        	        
			        // fast abort,  no object created couldn't commit anyway
					matrix.abortIfActive();
					
					Iterator<Invitation> iterInvitation = invitationList.iterator();
					while(iterInvitation.hasNext())
					{
						Invitation invitation = iterInvitation.next();
											        	        	        				
						if(!invitation.isConsumed() && invitation.getAction().equalsIgnoreCase(platform)
						&& invitation.getInvitationType().equals(Invitation.InvitationType.INVITATION))
						{		
							logger.debug("PUBLIC : Consume invitation {} for user {}", invitation.getInvitationID(), name);
							int ret = PlatformServices.consumeInvitation(matrix, invitation, name, userInfos);
							
							if(ret != 0 && ret != 1)
							{
								if(ret == 3)
								{
									logger.error("No license platform found in DSLS while consuming invitation");
									pcs.lap("end-WS").log();
									return RestResponse.returnError(8,nlsCatalog,"public.license.DSLS.not.available");							
								}
								else if(ret == 4)
								{
									logger.error("No product to synchronize while consuming invitation for {} on platform {}", name, invitation.getAction());
									pcs.lap("end-WS").log();
									return RestResponse.returnError(9,nlsCatalog,"public.product.not.assigned");							
								}
								else
								{
									logger.error("Invitation consumption failed for {}",name);						
									pcs.lap("end-WS").log();
									return RestResponse.returnError(10,nlsCatalog,"public.user.consumption.failed",new String[]{name});
								}
							}
							else if(ret == 0)
							{
								logger.debug("Invitation consumption success for {}",name);
								pcs.lap("end-WS").log();
								return RestResponse.returnError(0,nlsCatalog,"public.user.consumed.created.successfully",new String[]{name});
							}
							else
							{
								pcs.lap("end-WS").log();
								return RestResponse.returnError(0,nlsCatalog,"public.user.invitation.pending",new String[]{name});
							}
						}
					}
					pcs.lap("end-WS").log();
		        	return RestResponse.returnError(11,nlsCatalog,"public.user.invitation.not.found",new String[]{name});
				}
			}
			else
			{
				Map userInfos = RestCASUtil.getUserInfos(request);
				pcs.lap("passport");
	
				String str = (String) userInfos.get(CASUtil.Attribute.id);
				if (str == null || !str.equals(userId))
				{
					logger.error("Unable to fetch user {} from DSPassport", userId);
					pcs.lap("end-WS-passport").log();
					return RestResponse.abortSevere(matrix,nlsCatalog);
				}
				// get name
				String name = PassportServices.getPassportId(matrix,userInfos);
				String firstname = (String) userInfos.get(CASUtil.Attribute.firstname);
				String lastname = (String) userInfos.get(CASUtil.Attribute.lastname);
				String mail = PersonServices.getEmailFromPassportWithGoodCase(matrix, userInfos);
				if (firstname == null || firstname.isEmpty() || lastname == null || lastname.isEmpty() || mail == null || mail.isEmpty())
				{
					logger.error("Data fetched from passport for user {} has missing firstname, lastname or email", name);
					pcs.lap("end-WS-login").log();
					return RestResponse.abortSevere(matrix,nlsCatalog);
				}
				// person named after the MD5 hash of the lowercase email
				String nameToProcess = Util.hexMD5(mail.toLowerCase());
		
				Person person2 = BusinessObjectFactory.getInstance().getPerson(nameToProcess);

				if(!matrix.exists(person) && ! matrix.exists(person2) )
				{					
					PersonServices.create(matrix, userInfos);
					logger.debug("Person {} created",name);
			        pcs.lap("user-creation-done");
	 				matrix.fetch(person);
			        pcs.lap("user-fetch-done");
				}
				else if (matrix.exists(person2))
				{
					HasMembers hasMembers2 = new HasMembers(env, person2);
															
					if(matrix.exists(hasMembers2))
					{
						matrix.fetch(hasMembers2);
						
						if(hasMembers2.isPending())
						{
							// invitations sent to this email, consumed In Matrix next
							Set<Invitation> invitationList = InvitationUtil.fetchAllInvitationsWithManager(matrix, mail, false);
				 			
				 			// fast abort, no object created wouldn't commit anyway
							matrix.abort();

							Iterator<Invitation> iterInvitation = invitationList.iterator();
							while(iterInvitation.hasNext())
							{
								Invitation invitation = iterInvitation.next();
								if(!invitation.isConsumed() && invitation.getAction().equalsIgnoreCase(platform)
								&& invitation.getInvitationType().equals(Invitation.InvitationType.INVITATION))
								{		
									logger.debug("PUBLIC : Consume invitation {} for user {}", invitation.getInvitationID(), name);
									int ret = PlatformServices.consumeInvitation(matrix, invitation, name, userInfos);
	
									if(ret != 0 && ret != 1)
									{
										if(ret == 3)
										{
											logger.error("No license platform found in DSLS while consuming invitation");
											pcs.lap("end-WS").log();
											return RestResponse.returnError(8,nlsCatalog,"public.license.DSLS.not.available");							
										}
										else if(ret == 4)
										{
											logger.error("No product to synchronize while consuming invitation for {} on platform {}", name, invitation.getAction());
											pcs.lap("end-WS").log();
											return RestResponse.returnError(9,nlsCatalog,"public.product.not.assigned");							
										}
										else
										{
											logger.error("Invitation consumption failed for {}",name);						
											pcs.lap("end-WS").log();
											return RestResponse.returnError(10,nlsCatalog,"public.user.consumption.failed",new String[]{name});
										}
									}
									else if(ret == 0)
									{
										logger.debug("Invitation consumption success for {}",name);
										pcs.lap("end-WS").log();
										return RestResponse.returnError(0,nlsCatalog,"public.user.consumed.created.successfully",new String[]{name});
									}
									else
									{
										pcs.lap("end-WS").log();
										return RestResponse.returnError(0,nlsCatalog,"public.user.invitation.pending",new String[]{name});
									}
								}
							}
							
							matrix.beginTransactionReadWrite();
						}
					}
					// update user with new data						
					PersonUtil.updateName(matrix, env.getName(), person2, name, (String) userInfos.get(CASUtil.Attribute.uuid));
					
					person2.setFirstName(firstname);
					person2.setLastName(lastname);
					matrix.update(person2);
				}

				try
				{
			        pcs.lap("before-try-synchro");
					matrix.commitWithCheck();
	 		        pcs.lap("commit-with-check");
					
	 		        HashSet<String> licenceToAssign= new HashSet<>();
	 					
					for(String str2 : listLicToAvoidToAssign)
					{
						if(!str2.equals(ProductUtil.firstPlatformLicense()))
							licenceToAssign.add(str2);
						else
							licenceToAssign.add("MPU");
					}

					// at least one platform license is required
 		       		boolean licencePlatformFound = false;
 		       		for(String tmpLic : licenceToAssign)
					{
						if(ProductUtil.MPLicenseSetRequired().contains(tmpLic) || ProductUtil.platformLicenseSet().contains(tmpLic))
						{
							licencePlatformFound = true;
							break;
						}
					}

					pcs.lap("license-init");
							          	        	
					if (!licencePlatformFound)
					{
		    			pcs.lap("end-WS-lp-exist").log();
		    			return RestResponse.returnError(5,nlsCatalog,"public.licensePlatform.not.choosen");
					}
										
					matrix.beginTransactionReadWrite();
					
			        pcs.lap("start-transaction");
				    PushData datasynchro = new PushData(platform);
				    
					Set<License> allLicenses = new HashSet<>();
					
					PushDataUser user = new PushDataUser(matrix, person, platform);
					user.setFirstname(firstname);
					user.setLastame(lastname);
					user.setEmail(mail);
					user.setUID((String) userInfos.getOrDefault(CASUtil.Attribute.uuid, ""), userInfos);
					user.setLogin(person.getLogin(matrix));
					user.setUserInformation(userInfos);
					// Should be active
					user.setActive(1);
					// Should be EMPLOYEE for CASuals
					user.setState(1);
					user.setRole(0);
					user.setStatus(strVisibility);
					
			        pcs.lap("push-data");

					Set<License> grantedLicenses = new HashSet<>();
					for (String licToAssign : licenceToAssign)
					{
						pcs.lap("availability-"+licToAssign+"-0");
						License tmpLic = new License(licToAssign);
						
						allLicenses.add(tmpLic);
						
						if (!(licToAssign.equalsIgnoreCase("mpu") || licToAssign.equalsIgnoreCase("uau") || licToAssign.equalsIgnoreCase("prb")))
						{
							Set<License> plicences = new HashSet<>();
							plicences.add(tmpLic);
							
							// check quota
					        pcs.lap("availability-"+licToAssign+"-1");
							AvailabilityEnvironment availabilityEnv = AvailabilityServices.availabilityPerEnvironmentForLicenses(matrix, env.getName(), plicences);
					        pcs.lap("availability-"+licToAssign+"-2");
							Availability avl = availabilityEnv.get(tmpLic);
					        pcs.lap("availability-"+licToAssign+"-3");
							
							if(avl != null)
							{
								if((avl.getDSLSLicense().getTotal() - avl.getDSLSLicense().getInuse()) > 0 )
								{
									user.addLicense(tmpLic, env.getOnlineInstance());									
								}
								else
								{
						        	pcs.lap("end-WS-not-available").log();
					        		return RestResponse.returnError(6,nlsCatalog,"public.license.not.available",new String[]{licToAssign});		
								}
							}
							else
							{
								pcs.lap("end-WS-availability-null").log();
				        		return RestResponse.returnError(7,nlsCatalog,"public.license.not.available",new String[]{licToAssign});		
							}
						}
						else
						// public platform licenses
						{
							user.addLicense(tmpLic, env.getOnlineInstance());
						}
						grantedLicenses.add(tmpLic);
				        pcs.lap("availability-"+licToAssign+"-4");
					}
					datasynchro.add(user);
					
			        pcs.lap("availability");
					
					PushCallbackData callBackDatasynchro = new PushCallbackData(platform);
					PushCallbackDataUser pusherUser = new PushCallbackDataUser(person);														
					pusherUser.setMembership();
					pusherUser.setState(HasMembers.State.ACTIVE);
					pusherUser.setRole(HasMembers.Role.MEMBRE);
					pusherUser.setVisibility(HasMembers.Visibility.EMPLOYEE);
					pusherUser.addLicenses(grantedLicenses);
					pusherUser.setGrantLicenses();
					
					pusherUser.setCasual(0);
					
					callBackDatasynchro.add(pusherUser);
					
			        pcs.lap("push-data-callback");
					UserPushRequestSender pushRequest = new UserPushRequestSender(matrix, datasynchro, allLicenses, callBackDatasynchro);
			        pcs.lap("prepare-PushRequest+data2");
			        if (!PushUtil.canPush(matrix, name, platform))
					{
						logger.warn("User {} is locked by another push request on platform {}", name, platform);
						matrix.abort();
						pcs.lap("end-WS").log();
						return RestResponse.forbidden();
					}
			        pcs.lap("can push");
					logger.debug("User {} is ready for push request", name);
	
					if (!matrix.commitWithCheck())
					{
						logger.error("Unable to commit transaction before starting user push in invitation consumption");
				        pcs.lap("end-WS").log();
						return RestResponse.forbidden();
					}
			        pcs.lap("commit");
					logger.debug("Begin PUSH");
					pushRequest.start();
					pushRequest.join();
			        pcs.lap("push");
					logger.debug("Done PUSH");

					UserPushRequestSender.RESULT result = pushRequest.getResult().get(person.getName());
					logger.debug("result {}", result);
			        pcs.lap("result-synchro");
					
					pcs.lap("end-synchro").log();

					if (result == UserPushRequestSender.RESULT.SUCCESS)
					{
						Person person3 = BusinessObjectFactory.getInstance().getPerson(name);
	
						PersonServices.updateLastModified(matrix, person3);
		        		return RestResponse.returnError(0,nlsCatalog,"public.user.created.successfully",new String[]{person.getName()});						
					} 
					
					logger.error("Unable to push user {} to services ({})", name, result);
					return RestResponse.serverError("synchro error: " + result);
				}		
				catch (Exception userCreationException)
				{
					matrix.abortIfActive();
					throw userCreationException;
				}
			}
    	}
		finally
		{
			matrix.getContext().shutdown();			
		}	        
    }
}
