package com.lanvebex.i3dx.core.workspace.engine;

import com.lanvebex.i3dx.core.contenttracker.engine.I3DXCoreContentTracker;
import com.lanvebex.i3dx.core.contenttracker.model.I3DXContentState;
import com.lanvebex.i3dx.core.contenttracker.model.I3DXContentStateProjection;
import com.lanvebex.i3dx.core.contenttracker.model.I3DXContentTag;
import com.lanvebex.i3dx.core.workspace.datalayer.I3DXWorkspaceDAO;
import com.lanvebex.i3dx.core.workspace.datalayer.I3DXWorkspaceDAOFactory;
import com.lanvebex.i3dx.core.workspace.model.I3DXWorkspaceCommitEntry;
import com.lanvebex.i3dx.core.workspace.util.I3DXValidator;
import com.lanvebex.i3dx.util.ToolBox;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * This class perform a commit operation.
 * It supports partial and full commit. In partial commit mode, entries are provided and only
 * the projections matching them are committed.
 * In a full commit mode, you perform commit ops from all changed projections
 *
 */
public class I3DXWorkspaceCommitOp implements I3DXWorkspaceOperation {
    private static final XLogger LOGGER = XLoggerFactory.getXLogger(I3DXWorkspaceCommitOp.class);
    private static I3DXWorkspaceDAO workspaceDataLayer = I3DXWorkspaceDAOFactory.getDataLayer();

    private I3DXContentTag workspaceTag;
    private Collection<I3DXWorkspaceCommitEntry> entries;

    // Are we commiting a set of entries or a global commit
    private boolean isPartialCommit = false;
    private I3DXWorkspaceEntryManager entryManager;

    public I3DXWorkspaceCommitOp(I3DXContentTag workspaceTag) {
        this.workspaceTag = workspaceTag;
        this.entryManager = new I3DXWorkspaceEntryManager(workspaceTag);
    }

    public I3DXWorkspaceCommitOp(I3DXContentTag workspaceTag, Collection<I3DXWorkspaceCommitEntry> entries) {
        this.workspaceTag = workspaceTag;
        this.entries = entries;
        this.isPartialCommit = true;
        this.entryManager = new I3DXWorkspaceEntryManager(workspaceTag);
    }

    @Override
    public List<I3DXContentState> execute(Context context) throws MatrixException {
        preProcess(context);

        List<I3DXContentState> result = new ArrayList<>();
        for (I3DXContentStateProjection projection : entryManager.getProjectedEntries().values()) {
            switch (projection.getStatus()) {
                case CREATED -> {
                    I3DXCoreContentTracker.initContent(context, projection);
                    // A new state id is set before the commit so the committed state carries it;
                    // the created content has no parent state, so the parent list is empty.
                    projection.setStateId(ToolBox.genUUID());
                    I3DXContentState state = I3DXCoreContentTracker.commit(context, projection, new ArrayList<>());
                    I3DXCoreContentTracker.tagContent(context, workspaceTag, state);

                    projection.setStatus(I3DXContentStateProjection.Status.IDLE);
                    workspaceDataLayer.updateWorkspaceProjection(context, workspaceTag.getId(), projection);

                    result.add(projection);
                }
                case UPDATED -> {
                    // The current state id is captured before it is replaced, so the new state
                    // records the previous one as its only parent.
                    List<String> parentStates = Collections.singletonList(projection.getStateId());
                    projection.setStateId(ToolBox.genUUID());
                    I3DXContentState state = I3DXCoreContentTracker.commit(context, projection, parentStates);
                    I3DXCoreContentTracker.updateTagContent(context, workspaceTag, state);

                    projection.setStatus(I3DXContentStateProjection.Status.IDLE);
                    workspaceDataLayer.updateWorkspaceProjection(context, workspaceTag.getId(), projection);

                    result.add(projection);
                }
                case DELETED -> {
                    // The content is committed as a deleted state, then its projection is removed from the workspace
                    // The current state id is captured before it is replaced, so the deleted state
                    // records the previous one as its only parent.
                    List<String> parentStates = Collections.singletonList(projection.getStateId());
                    projection.setStateId(ToolBox.genUUID());
                    // The deleted state is committed with no content reference and the deleted flag set.
                    projection.setContentReference(null);
                    projection.setDeleted(true);
                    I3DXContentState state = I3DXCoreContentTracker.commit(context, projection, parentStates);
                    I3DXCoreContentTracker.updateTagContent(context, workspaceTag, state);

                    //Need to delete the entry older
                    workspaceDataLayer.deleteWorkspaceProjection(context, workspaceTag.getId(), projection);
                    // The committed state is returned here, not the projection, because the
                    // projection has been removed from the workspace.
                    result.add(state);
                }
            }
        }
        // This runs only when every projection has committed; if a commit throws, the entry
        // manager is not cleared.
        postProcess(result);

        return result;
    }

    /**
     * In a partial commit, only the projections for the input content ids are resolved; otherwise
     * every changed projection is checked out. A partial commit with null or empty entries is
     * rejected before any lookup.
     */
    private void preProcess(Context context) throws MatrixException {
        if (isPartialCommit) {
            I3DXValidator.validateNonNullOrEmpty(this, entries);
            entryManager.populateInputEntries(entries);
        }
        List<I3DXContentStateProjection> projections = isPartialCommit ?
                workspaceDataLayer.resolveWorkspaceProjections(context, workspaceTag.getId(), entryManager.getInputContentIds()) :
                workspaceDataLayer.checkoutChangedWorkspaceProjections(context, workspaceTag.getId());
        entryManager.populateWorkspaceEntries(projections);

        // We need to validate the coherence of available projections against the content of commit op
        if (isPartialCommit) {
            // Entries are validated only after the workspace entries are populated, because
            // validation checks them against the entry manager.
            for (I3DXWorkspaceCommitEntry entry : entries) {
                entry.validateEntry(context, entryManager);
            }
        }

    }

    // We need to restore the sourceTag from the commit mechanism
    private void postProcess(List<I3DXContentState> states) {
        // Each returned state gets the workspace tag as its source tag, and the entry manager is
        // cleared so the op can run again.
        states.forEach(state -> state.setSourceTag(workspaceTag));

        entryManager.clear();
    }


    @Override
    public String toString() {
        return "I3DXWorkspaceCommitOp{" +
                "workspaceTag=" + workspaceTag +
                ", entries=" + entries +
                ", isPartialCommit=" + isPartialCommit +
                '}';
    }
}
