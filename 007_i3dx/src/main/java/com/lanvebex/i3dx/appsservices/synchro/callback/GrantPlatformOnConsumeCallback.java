/*
 * Consumes the invitation identified by invitationID if it has not been consumed yet, using the
 * invitation's email and the user's names. It then marks the user active and runs the parent
 * platform grant, with admin steps if requested. A failure in either step returns false, so the
 * parent rolls both back together.
 */
package com.lanvebex.i3dx.appsservices.synchro.callback;

import com.lanvebex.i3dx.appsmodel.AppsMngtUser;
import com.lanvebex.i3dx.appsmodel.ComputingEnvironment2;
import com.lanvebex.i3dx.appsmodel.Invitation2;
import com.lanvebex.i3dx.appsservices.AppsMngtUserServices;

import matrix.db.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GrantPlatformOnConsumeCallback extends GrantPlatformCallback {
	private String invitationID;

	public GrantPlatformOnConsumeCallback(String synchroID, AppsMngtUser user, ComputingEnvironment2 env,ComputingEnvironment2 linkedEnv,String invitationID,boolean admin) {
		super(synchroID, user,env,linkedEnv,admin);
		this.invitationID=invitationID;
	}

	@Override
	protected boolean performAction(Context ctx) throws Exception{
		Logger logger=LoggerFactory.getLogger(GrantPlatformOnConsumeCallback.class);
		logger.debug("GrantPlatformOnConsumeCallback.performAction");

		//consume the invitation if not done yet
		Invitation2 invitation=Invitation2.fetchOne(ctx, invitationID);
		String idm = invitation.getEmail();
		// An invitation that is already consumed is skipped, so a repeated notification goes
		// straight on to the grant.
		if (!invitation.isConsumed() && !AppsMngtUserServices.consumeInvitation(ctx, invitation, idm, user.getName(),user.getFirstname(), user.getLastname())) {
			logger.error("Impossible to consume invitation {} by user {}", invitation, user.getName());
			return false;
		}
		// The user is set active before the grant runs.
		user.setActive(true);

		if (!super.performAction(ctx)) {
			logger.error("Impossible to perform GrantPlatformCallback action");
			return false;
		}

		return true;
	}

}
