package com.lanvebex.i3dx.core.workspace.engine;

import com.lanvebex.i3dx.core.contenttracker.model.I3DXContentState;
import com.lanvebex.i3dx.core.contenttracker.model.I3DXContentStateProjection;
import com.lanvebex.i3dx.core.contenttracker.model.I3DXContentTag;
import com.lanvebex.i3dx.core.workspace.model.I3DXWorkspaceOperationEntry;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Helper class used by I3DXWorkspaceOps to manage input/output entries handled by the operations.
 */
public final class I3DXWorkspaceEntryManager
{

    /**
     * reference the input tag
     */
    private I3DXContentTag workspaceTag;

    /**
     * Collection of all contents corresponding to the entry list of the workspace
     */
    private Map<String, I3DXContentState> attachedEntries = new HashMap<>();

    /**
     * Collection of all contents projections which need to be updated after an operation
     */
    private Map<String, I3DXContentStateProjection> projectedEntries = new HashMap<>();

    /**
     * Collection of the input entries given to an operation, in case some operation entries are not already attached to the workspace
     */
    private Map<String, I3DXWorkspaceOperationEntry> inputEntries = new HashMap<>();

    /**
     * Collection of the entries missing from the workspace : input entries given to an operation which are not already attached to the workspace
     */
    private Set<String> missingEntries = new HashSet<>();

    /**
     *
     * @param workspaceTag
     *            a Workspace tag
     */
    public I3DXWorkspaceEntryManager(I3DXContentTag workspaceTag)
    {
        this.workspaceTag = workspaceTag;
    }

    /**
     *
     * @return the name of the workspace tag
     */
    public String getWorkspaceName()
    {
        return workspaceTag.getName();
    }

    /**
     *
     * @param context
     *            a User mask context
     * @param entryId
     *            the operation entry to check
     * @return true if the {@code entryId} is already attached to the workspace
     * @throws MatrixException
     *             when any operation failed
     */
    public boolean isAttachedEntry(Context context, String entryId) throws MatrixException
    {
        // Loads the entry first so that an id never queried before is looked up in the workspace
        // rather than reported as not attached.
        loadWorkspaceEntry(context, entryId);
        return isAttachedEntry(entryId);
    }

    /**
     *
     * @param entryId
     *            the operation entry to check
     * @return true if the {@code entryId} is used as an input operation entry
     */
    public boolean isInputEntry(String entryId)
    {
        return inputEntries.containsKey(entryId);
    }

    /**
     *
     * @param entryId
     *            the entry to check
     * @return true if the {@code entryId} is already attached to the workspace
     */
    private boolean isAttachedEntry(String entryId)
    {
        return attachedEntries.containsKey(entryId);
    }

    /**
     *
     * @param entryId
     *            the entry to check
     * @return true if the {@code entryId} is already checked and missing in the workspace
     */
    private boolean isMissingEntry(String entryId)
    {
        return missingEntries.contains(entryId);
    }

    /**
     *
     * @param context
     *            a User mask context
     * @param entryId
     *            the operation entry to check
     * @return an attached entry for workspace, null if no entry was found
     * @throws MatrixException
     *             when any operation failed
     */
    public I3DXContentState getWorkspaceEntry(Context context, String entryId) throws MatrixException
    {
        // May return null when the id is known to be missing from the workspace; callers check
        // isAttachedEntry first.
        loadWorkspaceEntry(context, entryId);
        return getWorkspaceEntry(entryId);
    }

    /**
     *
     * @return a view of the input operation entries keys
     */
    public Set<String> getInputContentIds()
    {
        // A live key view of the input map: it changes as entries are populated and empties on
        // clear().
        return inputEntries.keySet();
    }

    /**
     *
     * @return the projectedEntries
     */
    public Map<String, I3DXContentStateProjection> getProjectedEntries()
    {
        // Returned without a copy, so callers see and can change the manager's own map.
        return projectedEntries;
    }

    /**
     *
     * @return a view of the workspace entries keys
     */
    public Set<String> getAttachedContentIds()
    {
        return attachedEntries.keySet();
    }

    /**
     *
     * @return the attachedEntries
     */
    public Map<String, I3DXContentState> getAttachedEntries()
    {
        return attachedEntries;
    }

    /**
     *
     * @param entryId
     *            an entry
     * @return the workspace entry corresponding to this {@code entryId} entry, null if it is not attached
     */
    private I3DXContentState getWorkspaceEntry(String entryId)
    {
        return attachedEntries.get(entryId);
    }

    /**
     * Add entries to the collection of the input entries of this operation
     *
     * @param entries
     *            a sequence of entries
     */
    void populateInputEntries(Collection<? extends I3DXWorkspaceOperationEntry> entries)
    {
        entries.forEach(entry -> {
            // A later entry with the same content id replaces the earlier one, so only the last
            // input per id is kept.
            I3DXWorkspaceOperationEntry oldEntry = this.inputEntries.put(entry.getContentId(), entry);
        });
    }

    /**
     * Add entries to the collection of the workspace entries
     *
     * @param entries
     *            a sequence of states
     */
    void populateWorkspaceEntries(Collection<? extends I3DXContentState> entries)
    {
        entries.forEach(entry -> {
            // Keyed by content id, so a second state for the same id overwrites the first in both
            // maps.
            this.attachedEntries.put(entry.getContentId(), entry);
            //Keep only the entries which are projections (will need to have their status updated)
            if (entry instanceof I3DXContentStateProjection)
                this.projectedEntries.put(entry.getContentId(), (I3DXContentStateProjection) entry);
        });
    }

    /**
     * Load the list of all the workspace entries.
     * @param context a User mask context
     * @throws MatrixException when any operation failed
     */
    void loadWorkspaceEntries(Context context) throws MatrixException
    {
        // Without an id filter the checkout returns every entry of the workspace, which preProcess
        // of the refresh relies on.
        I3DXWorkspaceCheckoutOp op = new I3DXWorkspaceCheckoutOp(workspaceTag);
        List<I3DXContentState> result = op.execute(context);
        populateWorkspaceEntries(result);
    }

    /**
     * Load the list of the workspace entries required by the operation. Entries already loaded or already known as missing are not queried again.
     *
     * @param context a User mask context
     * @param entryIds a list of entry ids
     * @throws MatrixException when any operation failed
     */
    void loadWorkspaceEntries(Context context, Collection<String> entryIds) throws MatrixException
    {
        // Ids already resolved, as attached or as missing, are skipped so that each id is queried
        // at most once until clear().
        Set<String> filteredEntryIds = entryIds.stream()
                .filter(id -> !isMissingEntry(id))
                .filter(id -> !isAttachedEntry(id))
                .collect(Collectors.toSet());

        // No checkout is issued when every id is already known, which keeps repeated single-id
        // checks cheap.
        if (!filteredEntryIds.isEmpty()) {
            I3DXWorkspaceCheckoutOp op = new I3DXWorkspaceCheckoutOp(workspaceTag, filteredEntryIds);
            List<I3DXContentState> result = op.execute(context);
            populateWorkspaceEntries(result);
        }
        // Runs after populateWorkspaceEntries so that only the ids the checkout did not return are
        // recorded as missing.
        populateMissingEntries(filteredEntryIds);
    }

    /**
     *
     * @param entryIds Entries identifiers
     */
    private void populateMissingEntries(Collection<String> entryIds)
    {
        // Changes the given set in place; it must be a mutable collection, which the set built by
        // the caller is.
        entryIds.removeAll(attachedEntries.keySet());
        missingEntries.addAll(entryIds);
    }

    /**
     * Load a workspace entry corresponding to the {@code workspaceEntry}
     *
     * @param context a User mask context
     * @param workspaceEntry an entry id
     * @throws MatrixException when any operation failed
     */
    private void loadWorkspaceEntry(Context context, String workspaceEntry) throws MatrixException
    {
        // A single id goes through the same filtering and caching as a batch load.
        loadWorkspaceEntries(context, Collections.singletonList(workspaceEntry));
    }

    /**
     * Reset all the buffers an collection used to keep track of workspace states/projections
     */
    public void clear()
    {
        // All four maps are reset together; clearing only some would leave an id counted as
        // missing while no longer attached, or the reverse.
        inputEntries.clear();
        attachedEntries.clear();
        projectedEntries.clear();
        missingEntries.clear();
    }
}
