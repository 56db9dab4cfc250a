package com.lanvebex.i3dx.core.workspace.datalayer;

import com.lanvebex.i3dx.core.contenttracker.model.I3DXContentStateProjection;

import java.util.Collection;
import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

/** @exclude (Do not publish this class in the API documentation.) */
public interface I3DXWorkspaceDAO
{
	/**
	 * insert {@link I3DXContentStateProjection} in a workspace representation.
	 *
	 * @param context
	 *            The ENOVIA context, {@link matrix.db.Context}
	 * @param workspaceName
	 *            A unique name associated with a workspace
	 * @param p
	 *            The {@link I3DXContentStateProjection} to insert
	 * @throws MatrixException
	 */
	void insertWorkspaceProjection(Context context, String workspaceName, I3DXContentStateProjection p) throws MatrixException;

	/**
	 * update {@link I3DXContentStateProjection} in a workspace representation.
	 *
	 * @param context
	 *            The ENOVIA context, {@link matrix.db.Context}
	 * @param workspaceName
	 *            A unique name associated with a workspace
	 * @param p
	 *            The {@link I3DXContentStateProjection} to update
	 * @throws MatrixException
	 */
	void updateWorkspaceProjection(Context context, String workspaceName, I3DXContentStateProjection p) throws MatrixException;

	/**
	 * delete {@link I3DXContentStateProjection} in a workspace representation.
	 *
	 * @param context
	 *            The ENOVIA context, {@link matrix.db.Context}
	 * @param workspaceName
	 *            A unique name associated with a workspace
	 * @param p
	 *            The {@link I3DXContentStateProjection} to delete
	 * @throws MatrixException
	 */
	void deleteWorkspaceProjection(Context context, String workspaceName, I3DXContentStateProjection p) throws MatrixException;

	/**
	 * load {@link I3DXContentStateProjection} from workspace representation.
	 *
	 * @param context
	 *            The ENOVIA context, {@link matrix.db.Context}
	 * @param workspaceName
	 *            A unique name associated with a workspace
	 * @return {@code List<I3DXContentStateProjection> } return the {@link I3DXContentStateProjection} associated with this workspaceName
	 * @throws MatrixException
	 */
	List<I3DXContentStateProjection> checkoutWorkspaceProjections(Context context, String workspaceName) throws MatrixException;

	/**
	 * load changed {@link I3DXContentStateProjection} from workspace
	 * representation.
	 *
	 * @param context
	 *            The ENOVIA context, {@link matrix.db.Context}
	 * @param workspaceName
	 *            A unique name associated with a workspace
	 * @return {@code List<I3DXContentStateProjection> } return changed {@link I3DXContentStateProjection} associated with this workspaceName
	 * @throws MatrixException
	 */
	List<I3DXContentStateProjection> checkoutChangedWorkspaceProjections(Context context, String workspaceName) throws MatrixException;

	/**
	 * load {@link I3DXContentStateProjection} from workspace representation for specified content Id's.
	 *
	 * @param context
	 *            The ENOVIA context, {@link matrix.db.Context}
	 * @param workspaceId
	 *            A unique identifier associated with a workspace
	 * @param contentIds
	 *            content id's
	 * @return {@code List<I3DXContentStateProjection> } associated with this workspaceId
	 * @throws MatrixException
	 */
	List<I3DXContentStateProjection> resolveWorkspaceProjections(Context context, String workspaceId, Collection<String> contentIds) throws MatrixException;
}
