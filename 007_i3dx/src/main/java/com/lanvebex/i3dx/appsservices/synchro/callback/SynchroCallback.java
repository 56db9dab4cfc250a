/*
 * Implements NotificationCallback by turning each notification outcome into a status string stored
 * on a Synchro record for the notifying service. onSuccess parses the reason phrase as JSON: code
 * 0 records "ok" as complete, and any other code records "ko_<code>: <message>". onFailure and
 * onError record an HTTP "ko" status. recordFeedback connects as a fixed cloud user, updates the
 * status, deletes the Synchro when all services are OK, commits, and disconnects. Subclasses such
 * as ActionCallback override recordFeedback to add an action. The three entry points are final and
 * catch every exception, so failures are only logged.
 */
package com.lanvebex.i3dx.appsservices.synchro.callback;

import com.lanvebex.i3dx.appsmodel.Synchro;
import com.lanvebex.i3dx.appsservices.notification.Notification;
import com.lanvebex.i3dx.appsservices.notification.NotificationCallback;
import com.lanvebex.i3dx.appsservices.synchro.JSONResponse;

import java.io.IOException;
import java.util.Locale;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.slf4j.LoggerFactory;

@SuppressWarnings("nls")
public class SynchroCallback implements NotificationCallback {

	private final static String CLOUD_USER="ENOVIA_CLOUD"; //$NON-NLS-1$
	private final static String MYAPPS_TENANT="MYAPPSAdminOID"; //$NON-NLS-1$
	private final static String CLOUD_USER_PWD = "CLOUD_USER_PASSWORD";

	/**
	 * Identifier used to fetch the Synchro record on every feedback call.
	 */
	protected String synchroID;

	public SynchroCallback(String synchroID) {
		this.synchroID=synchroID;
	}

	/**
	 * Each call creates and connects a new Context, which the caller must disconnect.
	 */
	protected final Context authenticate() throws MatrixException {
		Context ctx = new Context(""); 
		ctx.setUser(CLOUD_USER+"@@"+MYAPPS_TENANT);
		ctx.setPassword(CLOUD_USER_PWD);
		ctx.setLocale(new Locale("en-US"));
		ctx.setRole("");
		ctx.connect();

		return ctx;
	}

	/**
	 * Routes the status to the Synchro field for the notifying service. A type not in the switch
	 * returns false, and the caller then aborts.
	 */
	protected final boolean recordServiceFeedback(final Context ctx, final Synchro synchro, final Notification.Type type, final String status) throws MatrixException
	{ 
		LoggerFactory.getLogger(SynchroCallback.class).warn("RECORDING Service Feedback {} {} {}", new Object[]{synchro,type,status});

		switch (type) {
		case ENOVIA:
			return synchro.updateEnovia(ctx, status);
		case SWYM:
			return synchro.updateSwym(ctx, status);
		case IFWE:
			return synchro.updateIFWE(ctx, status);
		case TAGGER:
			return synchro.update6WTag(ctx, status);
		case RTC:
			return synchro.updateRTC(ctx, status);
		case DSXCLIENT:
			return synchro.updateDSxClient(ctx,status);
		default:
			LoggerFactory.getLogger(SynchroCallback.class).warn("SynchroCallback: Notification has NO TYPE");
			return false;
		}
	}


	/**
	 * Only ActionCallback calls this, to store the outcome of its own action.
	 */
	protected final boolean recordMyAppsFeedback(final Context ctx, final Synchro synchro, final String status) throws MatrixException {
		return synchro.updateMyApps(ctx, status);
	}

	protected boolean recordFeedback(Notification.Type type, String feedback, boolean complete) throws MatrixException, Exception {
		Context ctx=authenticate();
		if (ctx!=null) {
			try {
			if (!ctx.isTransactionActive())
				ctx.start(true);

			Synchro synchro = Synchro.fetchOne(ctx, synchroID);

			if (!recordServiceFeedback(ctx, synchro, type, feedback)) {
				LoggerFactory.getLogger(SynchroCallback.class).error("Impossible to update Synchro object {}", synchro);
				ctx.abort();
				return false;
			}
			// The delete happens only for a complete "ok" when every service is OK, and it commits
			// in the same transaction as the status update.
			if (complete && synchro.allServicesOK()) {
				if(!synchro.delete(ctx)) {
					LoggerFactory.getLogger(SynchroCallback.class).error("Impossible to delete Synchro object {}", synchro);
					ctx.abort();
					return false;
				}
			}
			if (!ctx.commitWithCheck()) {
				LoggerFactory.getLogger(SynchroCallback.class).error("Impossible to commit record feedback for synchro {}", synchro);	
				return false;	
			}
			return true;
			} finally {
				ctx.disconnect();
			}
		}
		LoggerFactory.getLogger(SynchroCallback.class).error("Impossible to record feedback: Context authentication ERROR");	
		return false;
	}

	@Override
	public final void onSuccess(Notification caller, int code, String reasonPhrase) {
		try {
			JSONResponse jsonResp=new JSONResponse(reasonPhrase);

			// Codes 1 and above give the same status string and differ only in the log label. For
			// example, code 2 with message "x" gives "ko_2: x" and is not complete.
			if (jsonResp.getCode()==0) {
				if (!recordFeedback(caller.getType(), "ok", true)) { 
					LoggerFactory.getLogger(SynchroCallback.class).error("{} Impossible to record SUCCESS feedback", caller);	
				}
			}
			else if (jsonResp.getCode()==1) {
				String feedback="ko_"+jsonResp.getCode()+": "+jsonResp.getMessage();
				if (!recordFeedback(caller.getType(), feedback, false)) {
					LoggerFactory.getLogger(SynchroCallback.class).error("{} Impossible to record FAILURE feedback: {}", caller, feedback);	
				}
			} else {
				String feedback="ko_"+jsonResp.getCode()+": "+jsonResp.getMessage();
				if (!recordFeedback(caller.getType(), feedback, false)) {
					LoggerFactory.getLogger(SynchroCallback.class).error("{} Impossible to record ERROR feedback: {}", caller, feedback);	
				}
			}
		} catch (IOException e) {
			// Exceptions are logged and not rethrown, so the notifier never sees a failure from
			// this callback.
			LoggerFactory.getLogger(SynchroCallback.class).error("SynchroCallback onSuccess json parsing error", e);
		} catch (MatrixException e) {
			LoggerFactory.getLogger(SynchroCallback.class).error("SynchroCallback onSuccess MatrixException",e);
		} catch (Exception e) {
			LoggerFactory.getLogger(SynchroCallback.class).error("SynchroCallback onSuccess Exception",e);
		}
	}

	@Override
	public final void onFailure(Notification caller, int code, String reasonPhrase) {
		try {
			final StringBuilder sb = new StringBuilder();

			// For example, code 500 gives "ko HTTP code 500".
			sb.append("ko").append(" HTTP code ").append(code);

			LoggerFactory.getLogger(SynchroCallback.class).error("{} Synchro FAIL: {}", caller, sb.toString());
			if (!recordFeedback(caller.getType(), sb.toString(), false)) {
				LoggerFactory.getLogger(SynchroCallback.class).error("{} Impossible to record ERROR feedback: {}", caller, sb.toString());	
			}
		} catch (MatrixException e) {
			LoggerFactory.getLogger(SynchroCallback.class).error("SynchroCallback onFailure MatrixException", e);
		} catch (Exception e) {
			LoggerFactory.getLogger(SynchroCallback.class).error("SynchroCallback onFailure Exception", e);
		}
	}

	@Override
	public final void onError(Notification caller) {
		try {
			final StringBuilder sb = new StringBuilder();

			// The status is always "ko HTTP ERROR", since no response code is available here.
			sb.append("ko").append(" HTTP ERROR");

			LoggerFactory.getLogger(SynchroCallback.class).error("{} Synchro ERROR: {}", caller, sb.toString());		
			if (!recordFeedback(caller.getType(), sb.toString(), false)) { 
				LoggerFactory.getLogger(SynchroCallback.class).error("{} Impossible to record ERROR feedback: {}", caller, sb.toString());	
			}
		} catch (MatrixException e) {
			LoggerFactory.getLogger(SynchroCallback.class).error("SynchroCallback onError MatrixException", e);
		} catch (Exception e) {
			LoggerFactory.getLogger(SynchroCallback.class).error("SynchroCallback onError Exception", e);
		}
	}
}
