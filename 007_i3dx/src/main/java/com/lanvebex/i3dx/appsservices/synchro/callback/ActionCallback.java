/*
 * Records one service's notification feedback on a Synchro record and, once every service except
 * MyApps reports OK, runs the subclass action and then deletes the Synchro. The first transaction
 * stores the service status and commits it on its own, so that status persists even if the action
 * later fails. A second transaction reloads the Synchro, runs performAction, and either deletes
 * the Synchro or aborts and records a MyApps "ko" status in a fresh transaction. Each call uses
 * its own connected Context, which is disconnected in the finally block.
 */
package com.lanvebex.i3dx.appsservices.synchro.callback;

import com.lanvebex.i3dx.appsmodel.Synchro;
import com.lanvebex.i3dx.appsservices.notification.Notification;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.slf4j.LoggerFactory;

@SuppressWarnings("nls")
public abstract class ActionCallback extends SynchroCallback {
	/**
	 * Returning false or throwing aborts every write the action made and records a MyApps "ko"
	 * status. Returning true leaves those writes open so that they commit together with the
	 * Synchro delete.
	 */
	protected abstract boolean performAction(Context ctx) throws Exception;

	public ActionCallback(String synchroID) {
		super(synchroID);
	}
	/**
	 * Final, so subclasses can change only the action itself and not the order of the
	 * transactions.
	 */
	@Override
	protected final boolean recordFeedback(Notification.Type type, String feedback, boolean complete) throws MatrixException, Exception {

		Context ctx=authenticate();
		if (ctx!=null) {
			try {
			// Serializes feedback recording, the action and the delete on this callback so concurrent
			// notifications do not interleave their transactions on the same synchro.
			synchronized(this) {
				if (!ctx.isTransactionActive())
					ctx.start(true);
				Synchro synchro = Synchro.fetchOne(ctx, synchroID);

				if (!recordServiceFeedback(ctx, synchro, type, feedback)) {
					LoggerFactory.getLogger(ActionCallback.class).error("Impossible to update Synchro object {}", synchro);
					ctx.abort();
					return false;
				}
				// The commit comes before the action so that the service status survives when the
				// action's transaction is aborted.
				if (!ctx.commitWithCheck()) {
					LoggerFactory.getLogger(ActionCallback.class).error("Impossible to commit record feedback for synchro {}", synchro);	
					return false;	
				}

			//go again to execute callback
			if (!ctx.isTransactionActive())
				ctx.start(true);

			if (complete) {
				// Reloaded in the new transaction so the check sees statuses that other services
				// have already committed.
				synchro = Synchro.fetchOne(ctx, synchroID);
				// The action runs only when this notification reported "ok" and every other
				// service already shows OK; otherwise only the empty second transaction is
				// committed below.
				if (synchro.allServicesOKButMyApps()) {
					boolean callbackOK;
					try {
						callbackOK=performAction(ctx);
					} catch (Exception e) {
						LoggerFactory.getLogger(ActionCallback.class).error("Impossible to perform callback action for synchro {}", synchro);	
						LoggerFactory.getLogger(ActionCallback.class).error("Exception during performAction", e);
						// Discards any partial writes from the action before the failure status is
						// written.
						ctx.abort();

						if (!ctx.isTransactionActive())
							ctx.start(true);
						// Fetched again because the earlier object belongs to the aborted
						// transaction.
						synchro=Synchro.fetchOne(ctx, synchroID);
						//record myApps ko feedback
						if (!recordMyAppsFeedback(ctx, synchro, "ko callback exception "+e.getMessage())) {
							LoggerFactory.getLogger(ActionCallback.class).error("Impossible to update Synchro object {}", synchro);
							ctx.abort();
							return false;
						} 
						else if (!ctx.commitWithCheck()) {
							LoggerFactory.getLogger(ActionCallback.class).error("Impossible to commit update for Synchro object {}", synchro);
						}
						// Returns false even when the "ko" status was committed, since the action
						// itself failed.
						return false;
					}

					if (!callbackOK) {
						LoggerFactory.getLogger(ActionCallback.class).error("Impossible to perform callback action for synchro {}", synchro);	

						ctx.abort();
						if (!ctx.isTransactionActive())
							ctx.start(true);

						synchro=Synchro.fetchOne(ctx, synchroID);

						//record myApps ko feedback
						if (!recordMyAppsFeedback(ctx, synchro, "ko callback error")) {
							LoggerFactory.getLogger(ActionCallback.class).error("Impossible to update Synchro object {}", synchro);
							ctx.abort();
							return false;
						} else if (!ctx.commitWithCheck()) {
							LoggerFactory.getLogger(ActionCallback.class).error("Impossible to commit update for Synchro object {}", synchro);	
						}
						return false;
					}
					//if all ok, delete synchro
					if(!synchro.delete(ctx)) {
						LoggerFactory.getLogger(ActionCallback.class).error("Impossible to delete Synchro object {}", synchro);
						ctx.abort();
						return false;
					}
				}
			}
			// This single commit persists the action's changes and the delete together.
			if (!ctx.commitWithCheck()) {
				LoggerFactory.getLogger(ActionCallback.class).error("Impossible to commit record feedback for synchro {}",synchroID);	
				return false;
			}
			}
			return true;
			} finally {
				// Runs on every path, including the early returns, because authenticate opens a
				// new connection on each call.
				ctx.disconnect();
			}
		}
		LoggerFactory.getLogger(ActionCallback.class).error("Impossible to record feedback: Context authentication ERROR");	
		return false;
	}
}
