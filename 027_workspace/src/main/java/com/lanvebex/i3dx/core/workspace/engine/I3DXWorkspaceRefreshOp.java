package com.lanvebex.i3dx.core.workspace.engine;

import com.lanvebex.i3dx.core.contenttracker.api.I3DXTaggingManager;
import com.lanvebex.i3dx.core.contenttracker.engine.I3DXCoreContentTracker;
import com.lanvebex.i3dx.core.contenttracker.model.I3DXContentEntity;
import com.lanvebex.i3dx.core.contenttracker.model.I3DXContentState;
import com.lanvebex.i3dx.core.contenttracker.model.I3DXContentStateProjection;
import com.lanvebex.i3dx.core.contenttracker.model.I3DXContentTag;
import com.lanvebex.i3dx.core.workspace.datalayer.I3DXWorkspaceDAO;
import com.lanvebex.i3dx.core.workspace.datalayer.I3DXWorkspaceDAOFactory;
import com.lanvebex.i3dx.core.workspace.util.I3DXValidator;
import com.lanvebex.i3dx.util.ToolBox;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Refresh Tag operation implementation : bring tracking operation implementation,
 * to pull the changes from a source tag
 */
public class I3DXWorkspaceRefreshOp implements I3DXWorkspaceOperation
{

    /**
     * LOCAL keeps the workspace content, REMOTE takes the source tag content, and NONE fails on
     * the first conflict.
     */
    public enum ResolutionStrategy
    {
        LOCAL,
        REMOTE,
        NONE
    }

    /**
     * Shared by every instance and created once, when the class loads.
     */
    private static I3DXWorkspaceDAO workspaceDataLayer = I3DXWorkspaceDAOFactory.getDataLayer();
    /**
     * Target workspace tag
     */
    private I3DXContentTag workspaceTag;

    /**
     * name of the Tag from which come the changes
     */
    private String sourceTag;

    /**
     * the entry manager tracking the entries of the workspace
     */
    private I3DXWorkspaceEntryManager entryManager;

    /**
     * the strategy used to manage conflicts
     */
    private ResolutionStrategy strategy = ResolutionStrategy.NONE;


    /**
     * The Refresh operation ctor.
     * @param workspaceTag a validated workspace
     * @param sourceTagName the name of a source Tag (can be whatever tag, not required to be a private bus tag)
     */
    public I3DXWorkspaceRefreshOp(I3DXContentTag workspaceTag, String sourceTagName)
    {
        this.workspaceTag = workspaceTag;
        this.sourceTag = sourceTagName;
        this.entryManager = new I3DXWorkspaceEntryManager(workspaceTag);
    }

    /**
     * The Refresh operation ctor.
     * @param workspaceTag a validated workspace
     * @param sourceTagName the name of a source Tag (can be whatever tag, not required to be a private bus tag)
     * @param strategy the strategy used to manage conflicts
     */
    public I3DXWorkspaceRefreshOp(I3DXContentTag workspaceTag, String sourceTagName, ResolutionStrategy strategy)
    {
        // The strategy is set explicitly here; the other constructor leaves NONE, so any conflict
        // makes execute fail.
        this.strategy = strategy;
        this.workspaceTag = workspaceTag;
        this.sourceTag = sourceTagName;
        this.entryManager = new I3DXWorkspaceEntryManager(workspaceTag);
    }

    /**
     * Refresh operation execution :
     * - Retrieve the collection of entries to refresh based on the state of the collection of contents with ids `contentIds`
     * - Only check states between body and copy
     * - Report on the instances refreshed and registered in the workspace
     * @param context a Mask context
     * @return the collection of states created or updated after refresh operation
     * @throws MatrixException when any operation failed
     */
    @Override
    public List<I3DXContentState> execute(Context context) throws MatrixException
    {
        //Make some checks on arguments: Refresh can be called only if the workspace has no pending changes
        preProcess(context);

        // Gathers the local states that were refreshed or resolved; entries left unchanged are not
        // added.
        List<I3DXContentState> results = new ArrayList<>();
        //The bus Tag name is given
        I3DXContentTag refreshTag = I3DXTaggingManager.getTag(context, sourceTag);
        // A source tag that cannot be found stops the refresh before anything in the workspace is
        // changed.
        if (refreshTag == null)
            throw new MatrixException("Invalid operation! The Tag " + sourceTag + " does not exist");

        //Resolve the contents listed in the specified bus and verify the state of each entry
        //The ids corresponding to the refresh tag are read
        Map<String, I3DXContentState> attachedEntries = I3DXTaggingManager.resolveTag(context, refreshTag, entryManager.getAttachedContentIds())
                .stream()
                .collect(Collectors.toMap(I3DXContentEntity::getContentId, Function.identity()));

        // Goes over the workspace entries rather than the source tag, so contents found only in
        // the source tag are never added.
        for (Map.Entry<String, I3DXContentState> attachedEntry : entryManager.getAttachedEntries().entrySet()) {

            String contentId = attachedEntry.getKey();

            // Contents that the source tag does not hold are left as they are.
            if (!attachedEntries.containsKey(contentId)) continue;

            I3DXContentState localState = attachedEntry.getValue();
            I3DXContentState remoteState = attachedEntries.get(contentId);

            // Identical states need neither an antecedence check nor a write.
            if (remoteState.equals(localState))
                continue; //No changes to refresh in the local copy

            // Any value other than -1, 0 or 1 is treated as an error by the default case below.
            int antecedenceStatus = I3DXCoreContentTracker.computeAntecedenceStatus(context, localState, remoteState);
            switch (antecedenceStatus) {
            case -1: //remote tag is the subsequent
                //Replace content in workspace by the remote state and update the projection
                I3DXCoreContentTracker.updateTagContent(context, workspaceTag, remoteState);
                updateProjectionAfterRefresh(context, localState, remoteState);
                // The local state object is reported, and for a projection it has already been
                // updated in place to the new state id.
                results.add(localState);
                break;
            case 0: //conflict
                resolveConflict(context, localState, remoteState);
                results.add(localState);
                break;
            case 1: //no conflict to resolve: no changes in remote
                //Remote tag is the antecedent
                continue;
            default:
                throw new MatrixException("Unexpected value for AntecedenceStatus: " +
                        "value=" + antecedenceStatus +
                        ", localState=" + localState +
                        ", remoteState=" + remoteState);
            }
        }

        //Processing the operation results
        postProcess(results);
        // The states were tagged with the workspace in postProcess, and the entry manager was
        // cleared, so a second call reloads everything.
        return results;

    }

    //Resolves a conflict between the local and remote states according to the resolution strategy:
    //new commits are created with both states as antecedents and registered in the workspace

    private void resolveConflict(Context context, I3DXContentState localState, I3DXContentState remoteState) throws MatrixException
    {
        // LOCAL and REMOTE both commit a fresh state whose antecedents are the local and the
        // remote state, which joins the two histories.
        switch (strategy) {
        case LOCAL: {
            //Commit now the delta and create the associated state: must use a new stateId in all cases
            List<String> antecedents = new ArrayList<>();
            antecedents.add(localState.getStateId());
            antecedents.add(remoteState.getStateId());

            // A new UUID is required: reusing the local state id would clash with the state
            // already committed under that id.
            I3DXContentState s = new I3DXContentState(ToolBox.genUUID(), localState);
            I3DXContentState committedState = I3DXCoreContentTracker.commit(context, s, antecedents);

            //This commit has to be added to the workspace
            I3DXCoreContentTracker.updateTagContent(context, workspaceTag, committedState);

            //update projection to keep latest content
            updateProjectionAfterRefresh(context, localState, committedState);
        }
        break;
        case REMOTE: {
            //Commit now the delta and create the associated state: must use a new stateId in all cases
            List<String> antecedents = new ArrayList<>();
            antecedents.add(localState.getStateId());
            antecedents.add(remoteState.getStateId());

            //we must create a new local version with the remote content
            I3DXContentState s = new I3DXContentState(ToolBox.genUUID(), remoteState);
            I3DXContentState committedState = I3DXCoreContentTracker.commit(context, s, antecedents);

            //This commit has to be added to the workspace
            I3DXCoreContentTracker.updateTagContent(context, workspaceTag, committedState);
            //update projection to keep latest content
            updateProjectionAfterRefresh(context, localState, committedState);
        }
        break;
        // No commit or tag update has happened for this entry, but entries handled earlier in the
        // loop stay updated.
        case NONE:
            //throw an exception to prevent refresh
            throw new MatrixException("A conflict is detected between the workspaces " + workspaceTag.getName()
                    + " and " + sourceTag + " : "
                    + "LocalState = " + localState + " , "
                    + "RemoteState = " + remoteState);

        default:
            break;
        }
    }

    /**
     * Only projections are persisted here; a plain state already moved with the tag content
     * update.
     */
    private void updateProjectionAfterRefresh(Context context, I3DXContentState localState, I3DXContentState committedState) throws MatrixException
    {
        if (localState instanceof I3DXContentStateProjection) {
            I3DXContentStateProjection projection = (I3DXContentStateProjection) localState;
            // update projection in the workspace to reflect the modification
            // the content reference and stateId must now refer to the new version
            projection.setContentReference(committedState.getContentReference());
            // Reference and state id are set together so that the projection never points to
            // content from one version and the id of another.
            projection.setStateId(committedState.getStateId());

            workspaceDataLayer.updateWorkspaceProjection(context, workspaceTag.getId(), projection);
        }
    }

    /**
     * Leaves the entry manager fully loaded, and execute then reads its attached entries.
     */
    private void preProcess(Context context) throws MatrixException
    {
        //Verify that the source tag name is given before continuing
        I3DXValidator.validateNonNullOrEmpty(this, sourceTag);

        //load all the entries of the workspace
        entryManager.loadWorkspaceEntries(context);

        for (I3DXContentStateProjection projection : entryManager.getProjectedEntries().values()) {
            // Any projection not IDLE counts as an uncommitted change and blocks the whole
            // refresh.
            if (!projection.getStatus().equals(I3DXContentStateProjection.Status.IDLE))
                throw new MatrixException("The entry " + projection + " is not committed in the workspace " + workspaceTag.getName());
        }

    }

    private void postProcess(List<I3DXContentState> results)
    {

        // Runs before clear(), which only empties the manager's maps and leaves the result objects
        // untouched.
        results.forEach(r -> r.setSourceTag(workspaceTag)); //Add information on the workspace to which this state refers

        entryManager.clear();

    }

    @Override public String toString()
    {
        return "I3DXWorkspaceRefreshOp{" +
                "workspaceTag=" + workspaceTag +
                ", sourceTag='" + sourceTag + '\'' +
                '}';
    }
}
