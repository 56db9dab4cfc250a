/*
 * Hands the token, user and user details to FirstManagerServices.consumePlatformTicket when the
 * Synchro's services are ready.
 */
package com.lanvebex.i3dx.appsservices.synchro.callback;

import com.lanvebex.i3dx.appsservices.FirstManagerServices;

import java.util.Map;

import matrix.db.Context;

import org.slf4j.LoggerFactory;

@SuppressWarnings("nls")
public class PlatformTicketCallback extends ActionCallback {

	protected String user;
	protected Map<String,String> token;
	protected Map<String,String> userDetails;

	public PlatformTicketCallback(String synchroID, String user, Map<String,String> token, Map<String,String> userDetails) {
		super(synchroID);
		this.user=user;
		this.token=token;
		this.userDetails=userDetails;
	}

	@Override
	protected boolean performAction(Context ctx) throws Exception{
		LoggerFactory.getLogger(PlatformTicketCallback.class).debug("PlatformTicketCallback.performAction");

		// The boolean result decides whether the parent deletes the Synchro or records "ko
		// callback error".
		return FirstManagerServices.consumePlatformTicket(ctx, token,user,userDetails);
	}	
}
