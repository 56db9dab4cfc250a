/*
 * Grants each product in the set to the user on one environment. Every product is attempted even
 * after a failure, and the result is false if any grant failed. A false result makes the parent
 * abort, which also rolls back the grants that succeeded. An empty set returns true.
 */
package com.lanvebex.i3dx.appsservices.synchro.callback;

import com.lanvebex.i3dx.appsmodel.AppsMngtUser;
import com.lanvebex.i3dx.appsmodel.ComputingEnvironment2;

import java.util.Set;

import matrix.db.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Callback to grant additional product
 */
@SuppressWarnings("nls")
public class GrantProductCallback extends ActionCallback {

	protected AppsMngtUser user;
	protected ComputingEnvironment2 env;
	protected Set<String> products;

	public GrantProductCallback(String synchroID, AppsMngtUser user, ComputingEnvironment2 env, Set<String> products) {
		super(synchroID);
		this.user=user;
		this.env=env;
		this.products=products;
	}

	@Override
	protected boolean performAction(Context ctx) throws Exception{
		Logger logger=LoggerFactory.getLogger(GrantProductCallback.class);
		logger.debug("GrantProductCallback.performAction");

		boolean ok=true;
		for(String product:products) {
			if (!user.grantProduct(ctx, env, product)) {
				logger.error("Failed to grant product {} to {} on env {}", new Object[]{product, user, env});
				ok=false;
			}
		}
		return ok;
	}

}
