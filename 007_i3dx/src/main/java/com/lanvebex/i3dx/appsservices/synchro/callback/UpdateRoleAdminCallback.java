/*
 * Grants the admin role to a user on an environment and its linked environment once the Synchro's
 * services report OK. The boolean result of grantAdmin decides whether the parent deletes the
 * Synchro or records a MyApps "ko" status.
 */
package com.lanvebex.i3dx.appsservices.synchro.callback;

import com.lanvebex.i3dx.appsmodel.AppsMngtUser;
import com.lanvebex.i3dx.appsmodel.ComputingEnvironment2;
import com.lanvebex.i3dx.appsservices.AppsMngtUserServices;

import matrix.db.Context;

import org.slf4j.LoggerFactory;

@SuppressWarnings("nls")
public class UpdateRoleAdminCallback extends ActionCallback {
	private AppsMngtUser user;
	private ComputingEnvironment2 env;
	private ComputingEnvironment2 linkedEnv;

	public UpdateRoleAdminCallback(String synchroID, AppsMngtUser user, ComputingEnvironment2 env,ComputingEnvironment2 linkedEnv) {
		super(synchroID);
		this.user=user;
		this.env=env;
		this.linkedEnv=linkedEnv;
	}

	@Override
	protected boolean performAction(Context ctx) throws Exception{
		LoggerFactory.getLogger(UpdateRoleAdminCallback.class).debug("Performing callback action: grantAdmin of user {} on env {} and linkedEnv {}",new Object[]{user,env,linkedEnv});
		// On false, the parent aborts the transaction, so no partial role change is committed.
		return AppsMngtUserServices.grantAdmin(ctx, user, env,linkedEnv);
	}	
}
