/*
 * Brings a user into the state a bulk synchronisation requires. It creates the user if missing,
 * always updates the person details, and promotes the user if inactive. It then grants the user on
 * the environment or adjusts the existing role to match the admin flag, and grants any missing
 * licenses. When a WU environment is given, it also ensures MEMBRE membership there and grants the
 * missing WU licenses. Failures in creation, update, promotion, membership or role return false
 * and roll everything back. License grant failures are only logged, so the remaining steps still
 * run.
 */
package com.lanvebex.i3dx.appsservices.synchro.callback;

import com.lanvebex.i3dx.appsmodel.AppsMngtUser;
import com.lanvebex.i3dx.appsmodel.ComputingEnvironment2;
import com.lanvebex.i3dx.appsmodel.MemberRelationship;
import com.lanvebex.i3dx.appsmodel.util.Util;
import com.lanvebex.i3dx.appsservices.AppsMngtUserServices;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("nls")
public class MassiveSynchroCallback extends ActionCallback {

	protected String userid;
	protected Map<String,String> userDetails;
	protected ComputingEnvironment2 env;
	protected ComputingEnvironment2 linkedEnv;
	protected Set<String> licenses;
	/**
	 * A null value skips the whole WU environment step.
	 */
	protected ComputingEnvironment2 envWU;
	protected Set<String> licensesWU;
	/**
	 * Passed to grantPlatform only for users who are not yet granted on env.
	 */
	protected boolean mail;
	protected boolean admin;

	public MassiveSynchroCallback(String synchroID, String userid,Map<String,String> userDetails, ComputingEnvironment2 env,ComputingEnvironment2 linkedEnv,Set<String> licenses, ComputingEnvironment2 envWU, Set<String> licensesWU,boolean mail, boolean admin) {
		super(synchroID);
		this.userid=userid;
		this.userDetails=userDetails;
		this.env=env;
		this.linkedEnv=linkedEnv;
		this.licenses=licenses;
		this.envWU=envWU;
		this.licensesWU=licensesWU;
		this.mail=mail;
		this.admin=admin;
	}

	@Override
	protected boolean performAction(Context ctx) throws Exception{
		Logger logger=LoggerFactory.getLogger(MassiveSynchroCallback.class);
		logger.debug("MassiveSynchroCallback for user {}", userid);

		//create user if needed
		if (!AppsMngtUser.exists(ctx, userid)) {
			if (!AppsMngtUserServices.createUser2(ctx,userid)) {
				logger.error("Impossible to create user {}", userid);				
				return false;
			}
		}
		if (!AppsMngtUserServices.updatePerson(ctx, userid, userDetails)) {
			logger.error("Faild to update person {} in MyApps, abort", userid);
			return false;
		}
		//promote user if needed
		AppsMngtUser user=AppsMngtUser.fetchOne(ctx, userid);
		// Thanks to short-circuit evaluation, promote is called only for inactive users.
		if (!user.isActive() && !user.promote(ctx)) {
			logger.error("Impossible to promote user {}", user.dump());
			return false;
		}

		if (!AppsMngtUserServices.isGranted(ctx,env,user)) {
			//grant user on env
			if (!AppsMngtUserServices.grantPlatform(ctx,user,env,linkedEnv,mail)) {
				logger.error("Impossible to grant user {} on platform {}", user,env);				
				return false;
			}
			//grant as admin if requested
			if (admin && !AppsMngtUserServices.grantAdmin(ctx, user, env, linkedEnv)) {
				logger.error("Impossible to promote user {} on env {} as ADMIN", user,env);				
				return false;
			}
		} else {
			logger.debug("User {} is already granted on env {}", user, env);
			//check if user has right role, upgrade it if needed
			MemberRelationship.Role userRole=AppsMngtUserServices.getUserRole(ctx, env, user);
			// Reconciles the role with the flag. MEMBRE with admin set is promoted, and ADMIN with
			// admin unset is demoted. Any other combination is left as it is.
			if (userRole==MemberRelationship.Role.MEMBRE && admin) {
				if (!AppsMngtUserServices.grantAdmin(ctx, user, env,linkedEnv)){
					logger.error("Impossible to promote user {} on env {} as ADMIN", user,env);				
					return false;
				}
			} else if (userRole==MemberRelationship.Role.ADMIN && !admin) {
				if (!AppsMngtUserServices.grantMember(ctx, user, env,linkedEnv)){
					logger.error("Impossible to demote user {} on env {} as MEMBER", user,env);				
					return false;
				}
			}
		}

		//check licenses
		Set<String> products=AppsMngtUser.getProducts(ctx, user.getName(), env.getName());
		// Licenses the user already owns are skipped; a failed grant is only logged as a warning
		// and does not change the result.
		for(String p:licenses) {
			if (!products.contains(p)) {
				if (!user.grantProduct(ctx, env, p)) {
					logger.warn("Impossible to grant license {} to user {} on env {}", new Object[]{p, user, env});
				}
			} else {
				logger.debug("User {} already owns license {} on env {}", new Object[]{user, p, env});
			}
		}

		if (envWU!=null) {
			//grant on envWU if needed
			if (!AppsMngtUserServices.isGranted(ctx,envWU,user)) {
				// WU membership is always MEMBRE, whatever the admin flag says.
				if (!AppsMngtUserServices.setUserMembership(ctx, envWU, user, MemberRelationship.Role.MEMBRE)) {					
					logger.error("Impossible to grant user {} on WU env {}", user, envWU);
					return false;
				}
			} else {
				logger.debug("User {} is already granted on WU env {}", user,envWU);
			}
			products=AppsMngtUser.getProducts(ctx, user.getName(), envWU.getName());
			// A null result is treated as owning nothing, so every license in licensesWU is
			// attempted.
			if (products==null) {
				products=new HashSet<String>();
				logger.debug("User {} does NOT own any licenses on env {}", user,envWU);
			} else {
				logger.debug("User {} owns products on env {}: [{}]", new Object[]{user,envWU,Util.dump(products)});
			}

			for(String p:licensesWU) {
				if (!products.contains(p)) {
					//grant product
					if (!user.grantProduct(ctx, envWU, p)) {
						// Logged but not returned, so a failed WU product grant still lets the
						// action report success.
						logger.error("Impossible to grant product {} on WU env {} to user {}", new Object[]{p,envWU,user});
					}

				} else {
					logger.debug("User {} already owns product {} on env {}", new Object[]{user,p,envWU});
				}
			}
		}

		return true;
	}

}
