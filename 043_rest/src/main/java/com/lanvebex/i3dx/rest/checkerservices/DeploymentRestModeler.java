package com.lanvebex.i3dx.rest.checkerservices;

import com.lanvebex.platform.restServices.ModelerBase;

import jakarta.ws.rs.ApplicationPath;

/**
 * <p>
 * Title: DeploymentRestModeler
 * </p>
 * <p>
 * Description: This class is used as Rest Modeler for the Deployment service.
 * It declares the service used in this module.
 * </p>
 * 
 */

@ApplicationPath("/resources/checker")
public class DeploymentRestModeler extends ModelerBase
{

	/**
	 * Lists the resource classes served under /resources/checker; a service not named here is not
	 * exposed.
	 */
	@Override
	public Class<?>[] getServices()
	{
		/**
		 * Returning declared service classes related to checkerservices module
		 */

		return new Class<?>[] {
				Deployment.class
		};
	}

}
