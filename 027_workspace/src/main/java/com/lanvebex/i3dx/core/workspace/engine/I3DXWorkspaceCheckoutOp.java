/*
 * Reads the content states a workspace holds, either all of them or only those for given content
 * ids. A content with a row in the workspace projection table is answered from that row, and
 * otherwise from the states tagged with the workspace, so a projection hides the tagged state of
 * the same content. The constructor used decides which path execute takes, and every returned
 * state gets the workspace as its source tag.
 */
package com.lanvebex.i3dx.core.workspace.engine;

import com.lanvebex.i3dx.core.contenttracker.api.I3DXTaggingManager;
import com.lanvebex.i3dx.core.contenttracker.datalayer.I3DXContentTrackerDAO;
import com.lanvebex.i3dx.core.contenttracker.datalayer.I3DXContentTrackerDAOFactory;
import com.lanvebex.i3dx.core.contenttracker.model.I3DXContentEntity;
import com.lanvebex.i3dx.core.contenttracker.model.I3DXContentState;
import com.lanvebex.i3dx.core.contenttracker.model.I3DXContentStateProjection;
import com.lanvebex.i3dx.core.contenttracker.model.I3DXContentTag;
import com.lanvebex.i3dx.core.workspace.datalayer.I3DXWorkspaceDAO;
import com.lanvebex.i3dx.core.workspace.datalayer.I3DXWorkspaceDAOFactory;
import com.lanvebex.i3dx.core.workspace.util.I3DXValidator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class I3DXWorkspaceCheckoutOp implements I3DXWorkspaceOperation {

	private static final XLogger LOGGER = XLoggerFactory.getXLogger(I3DXWorkspaceCheckoutOp.class);
	private static I3DXContentTrackerDAO dataLayer = I3DXContentTrackerDAOFactory.getDataLayer();
	private static I3DXWorkspaceDAO workspaceDataLayer = I3DXWorkspaceDAOFactory.getDataLayer();

	private I3DXContentTag workspaceTag;
	private Collection<String> entries;
	private boolean isPartialCheckout;


	public I3DXWorkspaceCheckoutOp(I3DXContentTag oWorkspaceTag) {
		this.workspaceTag = oWorkspaceTag;
		// Full checkout, where entries stays null and is not validated.
		isPartialCheckout = false;
	}


	public I3DXWorkspaceCheckoutOp(I3DXContentTag oWorkspaceTag, Collection<String> entries) {
		this.workspaceTag = oWorkspaceTag;
		this.entries = entries;
		// Partial checkout, where entries must be non-null and non-empty when execute runs.
		isPartialCheckout = true;
	}


	@Override
	public List<I3DXContentState> execute(Context ctx) throws MatrixException {
		preProcess();

		List<I3DXContentState> oResult;
		if (isPartialCheckout) {
			oResult = checkout(ctx, entries);
		} else {
			oResult = checkout(ctx);
		}

		postProcess(oResult);
		return oResult;
	}


	private void preProcess() throws MatrixException {
		if (isPartialCheckout) {
			I3DXValidator.validateNonNullOrEmpty(this, entries);
		}
	}


	private void postProcess(List<I3DXContentState> oResult) {
		// Set the workspace as source tag for all returned content states
		oResult.forEach(s -> s.setSourceTag(workspaceTag));
	}


	private List<I3DXContentState> checkout(Context ctx) throws MatrixException {
		// Get all workspace projections
		List<I3DXContentStateProjection> oContentProjections = workspaceDataLayer.checkoutWorkspaceProjections(ctx, workspaceTag.getId());
		// Get all content states tagged with the Workspace
		List<I3DXContentState> oWorkspaceStates = I3DXTaggingManager.checkoutTag(ctx, workspaceTag);
		// We exclude the tagged states which have already projections in the DB table
		Set<String> oProjectionContentIds = oContentProjections.stream().map(I3DXContentEntity::getContentId).collect(Collectors.toSet());

		// Projections come first, then tagged states whose content id has no projection. For
		// example, a projection for A together with tagged states A and B gives the projection of
		// A plus the tagged B.
		List<I3DXContentState> oResult = new ArrayList<>(oContentProjections);
		oWorkspaceStates.stream().filter(s -> !oProjectionContentIds.contains(s.getContentId())).forEach(oResult::add);

		return oResult;
	}


	private List<I3DXContentState> checkout(Context ctx, Collection<String> oContentIds) throws MatrixException {
		// Get workspace projections for the requested content IDs
		List<I3DXContentStateProjection> oContentProjections = workspaceDataLayer.resolveWorkspaceProjections(ctx, workspaceTag.getId(), oContentIds);
		Set<String> oProjectionContentIds = oContentProjections.stream().map(I3DXContentEntity::getContentId).collect(Collectors.toSet());

		// For the other content ids, get the tagged content states
		Set<String> oRemainingInputContentIds = new HashSet<>(oContentIds);
		// Only ids without a projection are resolved in the tag, and repeated input ids collapse
		// in this set. For input [A, B] with a projection for A only, just B is resolved.
		oRemainingInputContentIds.removeAll(oProjectionContentIds);
		List<I3DXContentState> oWorkspaceStates = I3DXTaggingManager.resolveTag(ctx, workspaceTag, oRemainingInputContentIds);

		// The result lists projections first and tagged states after them, not the order of the
		// requested ids.
		return Stream.concat(oContentProjections.stream(), oWorkspaceStates.stream()).collect(Collectors.toList());
	}


	@Override
	public String toString() {
		return "I3DXWorkspaceCheckoutOp{" +
				"workspaceTag=" + workspaceTag +
				", entries=" + entries +
				", isPartialCheckout=" + isPartialCheckout +
				'}';
	}

}
