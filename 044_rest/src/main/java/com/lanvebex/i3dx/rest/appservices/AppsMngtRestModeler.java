/*
 * Declares the JAX-RS application served under the /resources/AppsMngt path and, through
 * getServices, lists the resource classes it groups: the AppsMngt resources of this package plus
 * the API classes from the api and api.v1 packages. The class holds no state of its own. The path
 * comes from the @ApplicationPath annotation, and what is done with the returned classes is left
 * to ModelerBase.
 */
package com.lanvebex.i3dx.rest.appservices;

import com.lanvebex.i3dx.rest.appservices.api.API;
import com.lanvebex.i3dx.rest.appservices.api.APICustomApplications;
import com.lanvebex.i3dx.rest.appservices.api.APICustomRoles;
import com.lanvebex.i3dx.rest.appservices.api.APIEnvironments;
import com.lanvebex.i3dx.rest.appservices.api.APIRole;
import com.lanvebex.i3dx.rest.appservices.api.APIServices;
import com.lanvebex.i3dx.rest.appservices.api.APISubscription;
import com.lanvebex.i3dx.rest.appservices.api.APIUsers;
import com.lanvebex.i3dx.rest.appservices.api.v1.APIMonitoring;
import com.lanvebex.i3dx.rest.appservices.api.v1.APIPlatform;
import com.lanvebex.i3dx.rest.appservices.api.v1.ApiBusinessExperience;
import com.lanvebex.i3dx.rest.appservices.api.v1.ApiMassiveSynchro;
import com.lanvebex.i3dx.rest.appservices.api.v1.SecretRestController;
import com.lanvebex.platform.restServices.ModelerBase;

import jakarta.ws.rs.ApplicationPath;

/**
 * Modeler which references the RestService classes of the Apps Management services.
 */
@ApplicationPath("/resources/AppsMngt")
public class AppsMngtRestModeler extends ModelerBase {

	/**
	 * Each call builds a fresh array, so a caller that changes the returned array does not affect
	 * later calls. Adding a resource means adding its class here, and a class from outside this
	 * package also needs an import.
	 */
	@Override
	public Class<?>[] getServices() {
		return new Class<?>[] {
				AppsResource.class, UsersMngtResource.class, PlatformResource.class, LocationsMngtResource.class,
				PlatformQuotas.class, ShareResource.class, RoleResource.class, LicensesMngtResource.class,
				MassiveSynchroResources.class, MassiveUserSynchro.class, ApplicationResources.class,
				EnvironmentResource.class, BusinessMngt.class, ProbeResource.class, ExportResources.class,
				UsersGroupResources.class, PublicInfos.class, SecurityResources.class, PullResource.class,
				RemoteSessionResource.class, MediaResources.class, StagingResource.class, CompaniesController.class,
				DiskStorage.class, TokenAndCreditResources.class, MonitoringPing.class,
				SelfExpResource.class, NotificationResource.class,
				API.class, APICustomApplications.class, APICustomRoles.class, APIEnvironments.class, APIRole.class,
				APIServices.class, APISubscription.class, APIUsers.class, APIMonitoring.class, APIPlatform.class,
				ApiBusinessExperience.class, ApiMassiveSynchro.class, SecretRestController.class
		};
	}
}
