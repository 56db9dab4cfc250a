/*
 * Background thread that passes a set of user ids to AppsMngtUserServices.syncUsersWithDSPassport
 * inside a database transaction on the given Context. The Context and the id set are kept as
 * given, not copied, so they stay shared with the code that created the thread.
 */
package com.lanvebex.i3dx.appsservices.synchro;

import com.lanvebex.i3dx.appsmodel.util.Util;
import com.lanvebex.i3dx.appsservices.AppsMngtUserServices;

import java.util.Set;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.slf4j.LoggerFactory;

public class DSPassportSynchro extends Thread {

	Set<String> ids;
	Context context;

	public DSPassportSynchro( Context context ,Set<String> ids ) {
		this.context = context;
		this.ids = ids;
	}

	@Override
	public void run() {
		// True only while this thread owns an open transaction, so that the finally block aborts a
		// transaction it started but did not commit.
		boolean started = false;
		try {
			if( !context.isTransactionActive() ) {
				context.start(true);
				started = true;
			}
			LoggerFactory.getLogger(DSPassportSynchro.class).info("Launching asynchrone synchronization with DSPassport for users {}", Util.dump( ids ) );
			boolean result = AppsMngtUserServices.syncUsersWithDSPassport( context , ids );
			if (result) {
				LoggerFactory.getLogger(DSPassportSynchro.class).debug( "Sync info with DSPassport success for users [{}]" , Util.dump( ids) );
			} else {
				LoggerFactory.getLogger(DSPassportSynchro.class).debug( "Failed to sync infos with DS Passport for users [{}]" , Util.dump(ids) );
			}
			// A false sync result is only logged, and the transaction is still committed.
			context.commit();
			started = false;
		} catch (MatrixException e) {
			LoggerFactory.getLogger(DSPassportSynchro.class).error("MatrixException during DSPassport periodic sync", e );
		} finally {
			if( started ) {
				try {
					context.abort();
				} catch (MatrixException e) {
					LoggerFactory.getLogger(DSPassportSynchro.class).error("MatrixException while aborting DSPassport sync transaction", e );
				}
			}
		}
	}

}
