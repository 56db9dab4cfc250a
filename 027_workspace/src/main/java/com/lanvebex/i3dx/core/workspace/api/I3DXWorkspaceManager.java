package com.lanvebex.i3dx.core.workspace.api;

import com.lanvebex.i3dx.core.contenttracker.model.I3DXContentState;
import com.lanvebex.i3dx.core.contenttracker.model.I3DXContentTag;
import com.lanvebex.i3dx.core.workspace.engine.I3DXWorkspaceAttachOp;
import com.lanvebex.i3dx.core.workspace.engine.I3DXWorkspaceCheckinOp;
import com.lanvebex.i3dx.core.workspace.engine.I3DXWorkspaceCheckoutOp;
import com.lanvebex.i3dx.core.workspace.engine.I3DXWorkspaceCommitOp;
import com.lanvebex.i3dx.core.workspace.engine.I3DXWorkspaceEngine;
import com.lanvebex.i3dx.core.workspace.model.I3DXContentCRUDEntry;
import com.lanvebex.i3dx.core.workspace.model.I3DXWorkspaceAttachEntry;
import com.lanvebex.i3dx.core.workspace.model.I3DXWorkspaceCommitEntry;
import com.lanvebex.i3dx.core.workspace.util.I3DXValidator;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/** @exclude (Do not publish this class in the API documentation.) */
public final class I3DXWorkspaceManager
{
	private static final XLogger LOGGER = XLoggerFactory.getXLogger(I3DXWorkspaceManager.class);

	/**
	 * Set once by either constructor and never reassigned. Every operation below is built against
	 * this tag.
	 */
	private I3DXContentTag workspaceTag;

	/* Ctors */

	/**
	 * Constructs a I3DXWorkspaceManager associated with the specified name. If
	 * no workspaces with the specified workspaceName exists this will throw
	 * MatrixException
	 *
	 * @param context
	 *            The ENOVIA context, {@link matrix.db.Context}
	 * @param workspaceName
	 *            A name associated with a workspace
	 * @throws MatrixException
	 */
	public I3DXWorkspaceManager(Context context, String workspaceName) throws MatrixException
	{
		// An absent tag fails construction, so no instance ever holds a missing workspace tag.
		Optional<I3DXContentTag> oTag = I3DXWorkspaceEngine.loadWorkspaceTag(context, workspaceName);
		if (!oTag.isPresent()) {
			throw new MatrixException("The workspace " + workspaceName + " does not exist");
		}
		workspaceTag = oTag.get();
	}

	/**
	 * Used by createWorkspace, where the engine has just produced the tag, so no second lookup is
	 * made.
	 */
	private I3DXWorkspaceManager(I3DXContentTag workspaceTag)
	{
		LOGGER.debug("I3DXWorkspaceManager::init workspaceTag={}", workspaceTag);
		this.workspaceTag = workspaceTag;
	}

	/* Public Methods */

	/**
	 * Gets the name of this workspace.
	 *
	 * @return This workspace name
	 */
	public String getWorkspaceName()
	{
		return workspaceTag.getName();
	}

	/**
	 * Creates a workspace managed by the tag {@code workspaceName}. The name
	 * must be neither null nor empty.
	 *
	 * @param context
	 *            The ENOVIA context, {@link matrix.db.Context}
	 * @param workspaceName
	 *            A unique name associated with a workspace
	 * @return The workspace itself
	 * @throws MatrixException
	 */
	public static I3DXWorkspaceManager createWorkspace(Context context, String workspaceName) throws MatrixException
	{
		LOGGER.debug("I3DXWorkspaceManager::createWorkspace workspaceName={}", workspaceName);

		// Validation runs before the engine is called, so a null or empty name never reaches the
		// backend.
		I3DXValidator.validateNonNullOrEmpty(workspaceName);

		I3DXContentTag workspaceTag = I3DXWorkspaceEngine.createWorkspace(context, workspaceName);

		return new I3DXWorkspaceManager(workspaceTag);
	}

	/**
	 * Assign content(s) to this workspace, with the specified change tag.
	 *
	 * @param context
	 *            The ENOVIA context, {@link matrix.db.Context}
	 * @param entriesToAttach
	 *            entries to attach from change tag
	 * @param changeTag
	 *            The tag to attach
	 * @return A list of {@link I3DXContentState}s attached to this workspace
	 * @throws MatrixException
	 */
	public List<I3DXContentState> attach(Context context, Collection<I3DXWorkspaceAttachEntry> entriesToAttach,
			String changeTag) throws MatrixException
	{
		LOGGER.debug("I3DXWorkspaceManager::attach workspaceName={}, sourceTag={}, entriesToAttach={}",
				this.workspaceTag.getName(), changeTag, entriesToAttach);
		// Each call builds a fresh operation around the workspace tag. The manager keeps no other
		// state between calls.
		I3DXWorkspaceAttachOp attachOp = new I3DXWorkspaceAttachOp(workspaceTag, entriesToAttach, changeTag);
		return attachOp.execute(context);
	}

	/**
	 * Checkouts all the content(s) of this workspace.
	 *
	 * @param context
	 *            The ENOVIA context, {@link matrix.db.Context}
	 * @return {@code List<I3DXContentState>} A list of all the content(s)
	 *         corresponding to the workspaceTag
	 * @throws MatrixException
	 */
	public List<I3DXContentState> checkout(Context context) throws MatrixException
	{
		LOGGER.debug("I3DXWorkspaceManager::checkout workspaceName={}", this.workspaceTag.getName());

		// This overload takes every content of the workspace. The overload below narrows it to the
		// given content ids.
		I3DXWorkspaceCheckoutOp checkoutOp = new I3DXWorkspaceCheckoutOp(workspaceTag);
		return checkoutOp.execute(context);
	}

	/**
	 * Selective checkout. Checkouts the content(s) of this workspace which match the given <code>contentIds</code>.
	 *
	 * @param context
	 *            The ENOVIA context, {@link matrix.db.Context}
	 * @param contentIds
	 *            The content(s) identifier(s)
	 * @return A list of the matching content(s) corresponding to the workspaceTag
	 * @throws MatrixException
	 */
	public List<I3DXContentState> checkout(Context context, Collection<String> contentIds) throws MatrixException
	{
		LOGGER.debug("I3DXWorkspaceManager::checkout workspaceName={}, contentIds={}", this.workspaceTag.getName(), contentIds);

		I3DXWorkspaceCheckoutOp checkoutOp = new I3DXWorkspaceCheckoutOp(workspaceTag, contentIds);
		return checkoutOp.execute(context);
	}

	/**
	 * Checkin list of Contents{@link I3DXContentCRUDEntry} into this workspace.
	 *
	 * @param context
	 *            The ENOVIA context, {@link matrix.db.Context}
	 * @param entries
	 *            {@code Collection} of the entries that need to be
	 *            checked-in, see {@link I3DXContentCRUDEntry}
	 * @return A list of {@link I3DXContentState}s updated in this workspace
	 * @throws MatrixException
	 */
	public List<I3DXContentState> checkIn(Context context, Collection<I3DXContentCRUDEntry> entries) throws MatrixException
	{
		// entries is dereferenced here for its size, so a null collection fails before the
		// check-in operation is built.
		LOGGER.debug("I3DXWorkspaceManager::checkIn workspaceName={}, entries={}", this.workspaceTag.getName(), entries.size());

		I3DXWorkspaceCheckinOp checkinOp = new I3DXWorkspaceCheckinOp(workspaceTag, entries);
		return checkinOp.execute(context);
	}

	/**
	 * Persists this workspace to the backend.
	 *
	 * @param context
	 *            The ENOVIA context, {@link matrix.db.Context}
	 * @return A list of the {@link I3DXContentState}s resulting from the commit
	 * @throws MatrixException
	 */
	public List<I3DXContentState> commit(Context context) throws MatrixException
	{
		LOGGER.debug("I3DXWorkspaceManager::commit workspaceName={}", this.workspaceTag.getName());

		// Commits the whole workspace. The overload below commits only the given entries.
		I3DXWorkspaceCommitOp commitOp = new I3DXWorkspaceCommitOp(workspaceTag);
		return commitOp.execute(context);
	}

	/**
	 * Persists the entries of this workspace to the backend.
	 *
	 * @param context
	 *            The ENOVIA context, {@link matrix.db.Context}
	 * @param entriesToCommit list of commit entries
	 * @return A list of the {@link I3DXContentState}s resulting from the commit
	 * @throws MatrixException
	 */
	public List<I3DXContentState> commit(Context context, Collection<I3DXWorkspaceCommitEntry> entriesToCommit) throws MatrixException
	{
		LOGGER.debug("I3DXWorkspaceManager::commit workspaceName={}, entriesToCommit={}", this.workspaceTag.getName(), entriesToCommit);

		I3DXWorkspaceCommitOp commitOp = new I3DXWorkspaceCommitOp(workspaceTag, entriesToCommit);
		return commitOp.execute(context);
	}
}
