/*
 * Merges the given scope's list and returns the written save output as an in-memory stream. A null
 * context throws and a null scope returns null; otherwise one writer, save core, error manager,
 * new random stamp and loaded workspace mapping table feed resolveMerge, after which the error log
 * is flushed.
 */
package com.lanvebex.i3dx.reconciliation;

import com.lanvebex.i3dx.changelog.Scope;
import com.calnera.plmql.cmd.CEStamp;
import com.calnera.plmql.cmd.ErrorManager;
import com.calnera.plmql.cmd.PLMID;
import com.calnera.plmql.cmd.save.ChangeLogServices;
import com.calnera.plmql.cmd.save.SaveCorePLMQL;
import com.calnera.plmql.cmd.save.WorkspaceMappingServices;
import com.calnera.plmql.cmd.stream.PLMDataSetSaveWriter;
import com.calnera.vplm.merge.MergingServices;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.UUID;

public class ReconciliationServices {
	/**
	 * @throws IOException
	 */
	public OutputStream reconcile(final Context context, final Scope scope) throws MatrixException, IOException {
		if (context == null) {
			throw new MatrixException("Input Context null");
		}

		// Callers get null, not an empty stream, when scope is missing.
		if (scope == null) {
			return null;
		}

		final MergingServices mergingServices = new MergingServices(context, scope.asList());

		final ChangeLogServices changeLogServices = new ChangeLogServices(context);

		// Writer, save core and error manager all reach this stream through the writer, so their
		// output is what gets returned.
		final OutputStream resultStream = new ByteArrayOutputStream();
		final PLMDataSetSaveWriter plmDataSetSaveWriter = new PLMDataSetSaveWriter(context, resultStream);
		final SaveCorePLMQL save = new SaveCorePLMQL(context, plmDataSetSaveWriter);
		final ErrorManager errorManager = new ErrorManager(save, plmDataSetSaveWriter);
		final CEStamp defaultCEStamp = new CEStamp(UUID.getNewUUIDHEXString());
		final PLMID scopeId = null;
		final WorkspaceMappingServices workspaceMappingServices = new WorkspaceMappingServices(context);
		workspaceMappingServices.loadWorkspaceMappingTable(null, null);

		mergingServices.resolveMerge(save, defaultCEStamp, changeLogServices, scopeId, workspaceMappingServices, errorManager, plmDataSetSaveWriter, true);

		errorManager.flushErrorLog();

		return resultStream;
	}
}
