/*
 * Attaches existing content states from a source tag to a workspace tag. execute first validates
 * the inputs and loads the workspace entries for the input content ids through a per-operation
 * entry manager. It then resolves those ids in the source tag, tags each resolved state with the
 * workspace and records the workspace as the source tag of that state. The manager is cleared only
 * when execute ends normally.
 */
package com.lanvebex.i3dx.core.workspace.engine;

import com.lanvebex.i3dx.core.contenttracker.api.I3DXTaggingManager;
import com.lanvebex.i3dx.core.contenttracker.engine.I3DXCoreContentTracker;
import com.lanvebex.i3dx.core.contenttracker.model.I3DXContentState;
import com.lanvebex.i3dx.core.contenttracker.model.I3DXContentTag;
import com.lanvebex.i3dx.core.workspace.model.I3DXWorkspaceAttachEntry;
import com.lanvebex.i3dx.core.workspace.util.I3DXValidator;

import java.util.Collection;
import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

public class I3DXWorkspaceAttachOp implements I3DXWorkspaceOperation {


	private I3DXContentTag workspaceTag;
	private Collection<I3DXWorkspaceAttachEntry> entries;
	private String sourceTag;
	private I3DXWorkspaceEntryManager entryManager;


	public I3DXWorkspaceAttachOp(I3DXContentTag oWorkspaceTag, Collection<I3DXWorkspaceAttachEntry> entries, String sourceTag) {
		this.workspaceTag = oWorkspaceTag;
		this.entries = entries;
		this.sourceTag = sourceTag;
		this.entryManager = new I3DXWorkspaceEntryManager(oWorkspaceTag);
	}


	@Override
	public List<I3DXContentState> execute(Context ctx) throws MatrixException {
		preProcess(ctx);
		// The source tag is looked up by the string given to the constructor, and an unknown tag
		// stops the operation after validation has already run.
		I3DXContentTag oSourceTag = I3DXTaggingManager.getTag(ctx, sourceTag);
		if (oSourceTag == null) {
			throw new MatrixException("Invalid operation! The Tag " + sourceTag + " does not exist");
		}
		// Resolve the Tag for the contents which we want to attach to the Workspace
		List<I3DXContentState> oResolvedContent = I3DXTaggingManager.resolveTag(ctx, oSourceTag, entryManager.getInputContentIds());
		// A deleted state throws before any state is tagged, and postProcess is skipped,
		// so the entry manager is not cleared.
		for (I3DXContentState oContentState : oResolvedContent) {
			// Cannot add deleted content states to the Workspace
			if (oContentState.isDeleted()) {
				throw new MatrixException("Invalid operation! The state " + oContentState + " is deleted in the tag " + oSourceTag);
			}
		}
		for (I3DXContentState oContentState : oResolvedContent) {
			I3DXCoreContentTracker.tagContent(ctx, workspaceTag, oContentState);
			// The returned states report the workspace as their source tag, not the tag they came
			// from.
			oContentState.setSourceTag(workspaceTag);
		}
		postProcess();
		return oResolvedContent;
	}


	private void preProcess(Context ctx) throws MatrixException {
		I3DXValidator.validateNonNullOrEmpty(this, entries);
		I3DXValidator.validateNonNullOrEmpty(this, sourceTag);
		// Entries must be registered before loading, because loading uses the input content ids
		// they provide. Each entry is then validated against the loaded workspace state.
		entryManager.populateInputEntries(entries);
		entryManager.loadWorkspaceEntries(ctx, entryManager.getInputContentIds());
		for (I3DXWorkspaceAttachEntry oEntry : entries) {
			oEntry.validateEntry(ctx, entryManager);
		}
	}


	public void postProcess() {
		entryManager.clear();
	}


	@Override
	public String toString() {
		return "I3DXWorkspaceAttachOp{" +
				"workspaceTag=" + workspaceTag +
				", sourceTag='" + sourceTag + '\'' +
				", entries=" + entries +
				'}';
	}

}
