/*
 * Checks in create, update and delete entries for a workspace as rows in the workspace projection
 * table. After validation, execute turns each entry into an operation entry keyed by content id
 * and records navigation entities for created relations and compositions. It then asks the
 * duplication engine for copies of contents that must be unshared, and writes each projection with
 * an insert, update or delete. The projections are returned with the workspace as their source
 * tag, and the entry manager is cleared only on success.
 */
package com.lanvebex.i3dx.core.workspace.engine;

import com.lanvebex.i3dx.core.contenttracker.datalayer.I3DXContentTrackerDAO;
import com.lanvebex.i3dx.core.contenttracker.datalayer.I3DXContentTrackerDAOFactory;
import com.lanvebex.i3dx.core.contenttracker.model.I3DXContentEntity;
import com.lanvebex.i3dx.core.contenttracker.model.I3DXContentState;
import com.lanvebex.i3dx.core.contenttracker.model.I3DXContentStateProjection;
import com.lanvebex.i3dx.core.contenttracker.model.I3DXContentTag;
import com.lanvebex.i3dx.core.contenttracker.model.I3DXNavigationEntity;
import com.lanvebex.i3dx.core.workspace.datalayer.I3DXWorkspaceDAO;
import com.lanvebex.i3dx.core.workspace.datalayer.I3DXWorkspaceDAOFactory;
import com.lanvebex.i3dx.core.workspace.model.I3DXContentCRUDEntry;
import com.lanvebex.i3dx.core.workspace.model.I3DXContentCRUDOperationEntry;
import com.lanvebex.i3dx.core.workspace.model.I3DXContentCreateEntry;
import com.lanvebex.i3dx.core.workspace.util.I3DXValidator;
import com.lanvebex.i3dx.util.ToolBox;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class I3DXWorkspaceCheckinOp implements I3DXWorkspaceOperation {

	private static final XLogger LOGGER = XLoggerFactory.getXLogger(I3DXWorkspaceCheckinOp.class);
	private static I3DXContentTrackerDAO dataLayer = I3DXContentTrackerDAOFactory.getDataLayer();
	private static I3DXWorkspaceDAO workspaceDataLayer = I3DXWorkspaceDAOFactory.getDataLayer();

	private I3DXContentTag workspaceTag;
	private I3DXWorkspaceEntryManager entryManager;
	private Collection<I3DXContentCRUDEntry> entries;


	public I3DXWorkspaceCheckinOp(I3DXContentTag oWorkspaceTag, Collection<I3DXContentCRUDEntry> entries) {
		this.workspaceTag = oWorkspaceTag;
		this.entries = entries;
		this.entryManager = new I3DXWorkspaceEntryManager(oWorkspaceTag);
	}


	@Override
	public List<I3DXContentState> execute(Context ctx) throws MatrixException {
		preProcess(ctx);

		Map<String, I3DXContentCRUDOperationEntry> oOperationEntries = new HashMap<>();
		for (I3DXContentCRUDEntry oEntry : entries) {
			// Entries are keyed by content id, so if two entries share one, the later operation
			// replaces the earlier, though a create entry still adds its navigation entity.
			oOperationEntries.put(oEntry.getContentId(), oEntry.getTargetOperation(ctx, entryManager));
			// Created contents also update the navigation index
			if (oEntry instanceof I3DXContentCreateEntry) {
				// The navigation entity is written here, before duplication and before any
				// projection is stored.
				updateNavigationIndex(ctx, (I3DXContentCreateEntry) oEntry);
			}
		}

		// Duplicate contents to be stored in the workspace
		Map<String, String> oRefs = I3DXWorkspaceDuplicationEngine.duplicateContent(ctx, oOperationEntries.values());

		for (Map.Entry<String, I3DXContentCRUDOperationEntry> oEntry : oOperationEntries.entrySet()) {
			I3DXContentCRUDOperationEntry oOperationEntry = oEntry.getValue();
			I3DXContentStateProjection oProjection = oOperationEntry.getProjection();

			if (oOperationEntry.isContentToDuplicate()) {
				// Get the duplicated content reference
				String ref = oRefs.get(oProjection.getContentReference());
				// A missing copy stops the check-in, and projections written in earlier iterations
				// of this loop stay written.
				if (ref == null) {
					throw new MatrixException("The entry " + oProjection + " could not be unshared in the workspace " + workspaceTag.getName());
				} else {
					// The projection now points to the copy, and this new reference is the one
					// stored.
					oProjection.setContentReference(ref);
				}
			}

			switch (oOperationEntry.getOperation()) {
				case INSERT:
					workspaceDataLayer.insertWorkspaceProjection(ctx, workspaceTag.getId(), oProjection);
					break;
				case UPDATE:
					workspaceDataLayer.updateWorkspaceProjection(ctx, workspaceTag.getId(), oProjection);
					break;
				case DELETE:
					workspaceDataLayer.deleteWorkspaceProjection(ctx, workspaceTag.getId(), oProjection);
					break;
				// Other operations store nothing, but their projection is still returned.
				default:
					break;
			}
		}

		// The result holds one projection per content id, in the iteration order of the map.
		List<I3DXContentState> oResult = oOperationEntries.values().stream().map(I3DXContentCRUDOperationEntry::getProjection).collect(Collectors.toList());
		postProcess(oResult);
		return oResult;
	}


	private void preProcess(Context ctx) throws MatrixException {
		I3DXValidator.validateNonNullOrEmpty(this, entries);
		entryManager.populateInputEntries(entries);
		// When the input states depend on other states to be created in the same Workspace,
		// we have to load them as well.
		Set<String> oNewContentIds = entries.stream().filter(p -> p instanceof I3DXContentCreateEntry).map(I3DXContentCreateEntry.class::cast).
				flatMap(n -> Stream.of(n.getFromContentId(), n.getToContentId())).filter(Objects::nonNull).collect(Collectors.toSet());
		// For example, creating relation R from A to B loads the workspace entries for R, A and B,
		// so validation of R can see A and B even when they are created in the same check-in. Null
		// endpoints were already filtered out of the set.
		Set<String> oInputIdsWithCreateOps = new HashSet<>(entryManager.getInputContentIds());
		oInputIdsWithCreateOps.addAll(oNewContentIds);

		entryManager.loadWorkspaceEntries(ctx, oInputIdsWithCreateOps);
		for (I3DXContentCRUDEntry oEntry : entries) {
			oEntry.validateEntry(ctx, entryManager);
		}
	}


	private void postProcess(List<I3DXContentState> oResult) {
		// Set the workspace as source tag for all returned content states
		oResult.forEach(s -> s.setSourceTag(workspaceTag));
		entryManager.clear();
	}


	// Registers a navigation entity for created relations and compositions
	private void updateNavigationIndex(Context ctx, I3DXContentCreateEntry oEntry) throws MatrixException {
		I3DXNavigationEntity oCreateNavEntity;
		// Relations reuse their content id as the navigation id, and compositions get a fresh UUID
		// plus the extra true argument. Any other kind records no navigation entity.
		if (oEntry.getKind().equals(I3DXContentEntity.Kind.ATOM_REL)) {
			oCreateNavEntity = new I3DXNavigationEntity(oEntry.getContentId(), oEntry.getType(), oEntry.getFromContentId(), oEntry.getFromType(),
					oEntry.getToContentId(), oEntry.getToType());
			dataLayer.insertNavigationEntity(ctx, oCreateNavEntity);
		} else if (oEntry.getKind().equals(I3DXContentEntity.Kind.ATOM_COMP)) {
			oCreateNavEntity = new I3DXNavigationEntity(ToolBox.genUUID(), oEntry.getType(), oEntry.getFromContentId(), oEntry.getFromType(),
					oEntry.getToContentId(), oEntry.getToType(), true);
			dataLayer.insertNavigationEntity(ctx, oCreateNavEntity);
		}
	}


	@Override
	public String toString() {
		return "I3DXWorkspaceCheckinOp{" +
				"workspaceTag=" + workspaceTag +
				", entries=" + entries +
				'}';
	}

}
