/*
 * Static entry points for administration that delegate to the core managers. createWorkspace hands
 * the name to I3DXWorkspaceManager, and createRepo asks I3DXContainerManager for a new repository
 * and returns its id. Each call is logged at debug level before and after the delegated call.
 */
package com.lanvebex.i3dx.api.contenttracker;

import com.lanvebex.i3dx.core.contenttracker.api.I3DXContainerManager;
import com.lanvebex.i3dx.core.workspace.api.I3DXWorkspaceManager;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class WSIAdminServices {
	private static final XLogger _logger = XLoggerFactory.getXLogger(WSIAdminServices.class);

	public static void createWorkspace(Context context, String workspaceName) throws MatrixException {
		_logger.debug("WSIAdminServices => createWorkspace with workspaceName {}", workspaceName);
		// A null name is rejected here, before the workspace manager is reached. An empty name is
		// still passed on.
		if (workspaceName == null)
			throw new NullPointerException();
		I3DXWorkspaceManager.createWorkspace(context, workspaceName);
		// This log line is reached only when the manager call returns without throwing.
		_logger.debug("WSIAdminServices => createWorkspace ended successfully");
	}

	/**
	 * Create a repository
	 *
	 * @param context
	 * @param repoName
	 * @return the id of the created repository
	 * @throws MatrixException
	 */
	public static String createRepo(Context context, String repoName) throws MatrixException {
		// Unlike createWorkspace, this method does not check the name for null itself.
		_logger.debug("WSIAdminServices => createRepo with repoName {}", repoName);
		String repoId = I3DXContainerManager.createRepository(context, repoName);
		_logger.debug("WSIAdminServices => createRepo ended successfully with repoId {}", repoId);
		return repoId;
	}

}
