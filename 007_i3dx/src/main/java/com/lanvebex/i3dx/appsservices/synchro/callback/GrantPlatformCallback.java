/*
 * Grants a user access to a platform environment together with its linked environment. When the
 * admin flag is set, it also gives the admin role and sets an affinity on the environment's "_SC"
 * companion. A failure at any step returns false, which makes the parent roll back every grant
 * already made in that transaction.
 */
package com.lanvebex.i3dx.appsservices.synchro.callback;

import com.lanvebex.i3dx.appsmodel.AppsMngtUser;
import com.lanvebex.i3dx.appsmodel.AppsUsersAffinities;
import com.lanvebex.i3dx.appsmodel.ComputingEnvironment2;
import com.lanvebex.i3dx.appsservices.AppsMngtUserServices;

import matrix.db.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Callback grant user on platform, will also set affinities
 */
@SuppressWarnings("nls")
public class GrantPlatformCallback extends ActionCallback {

	protected AppsMngtUser user;
	protected ComputingEnvironment2 env;
	protected ComputingEnvironment2 linkedEnv;
	/**
	 * Decides whether the admin role and the affinity are applied after the platform grant.
	 */
	protected boolean admin;

	public GrantPlatformCallback(String synchroID, AppsMngtUser user, ComputingEnvironment2 env,ComputingEnvironment2 linkedEnv,boolean admin) {
		super(synchroID);
		this.user=user;
		this.env=env;
		this.linkedEnv=linkedEnv;
		this.admin=admin;
	}

	@Override
	protected boolean performAction(Context ctx) throws Exception{
		Logger logger=LoggerFactory.getLogger(GrantPlatformCallback.class);

		//grant user on env
		if (!AppsMngtUserServices.grantPlatform(ctx,user,env,linkedEnv,true)) {
			logger.error("Impossible to grant user {} to platform {}", user,env);				
			return false;
		}
		
		//admin: grant admin role and set SC affinity to Project Leader SC App
		if (admin) {
			if (!AppsMngtUserServices.grantAdmin(ctx, user, env,linkedEnv)){
				logger.error("Unable to set user {} as ADMIN on env {}", user,env);					
				return false;
			}
			// The affinity environment name is the env name plus "_SC", so an env named "PROD"
			// gives "PROD_SC".
			if (!AppsUsersAffinities.setUserAffinities(ctx, user.getName(),env.getName()+"_SC" , "VPLMProjectLeader.Company Name.Common Space")) {
				LoggerFactory.getLogger(AppsMngtUserServices.class).error("Unable to set SC affinity for user {} for env {}", user,env);
				return false;
			}
		}
		return true;
	}

}
