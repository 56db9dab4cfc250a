package com.lanvebex.i3dx.api.contenttracker;

import com.lanvebex.i3dx.core.contenttracker.model.I3DXContentEntity;
import com.lanvebex.i3dx.core.contenttracker.model.I3DXContentState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Handles the 3DSpace mechanisms allowing to load "PLM Business Objects" copies (BO or universes in <b>workspace content volume</b>
 * or relationships) thus enabling the creation of updates or entirely new BO or relationships which belong to the workspace content volume.
 * <p>
 * This class handles <b>both read and write</b> on the relevant PLM content, namely the <b>workspace content volume</b>.
 */
public class WSIAuthoringKey extends WSIContentResolver {

    private WSIWorkspace _workspace;
    private WSIReadKey _readKey;


    /**
     * Constructor
     *
     * @param context
     *            the user's Enovia Context
     * @param contentIds
     *            the list of content ids to be loaded into this key, thus defining the key's content volume.
     * @param workspaceName
     *            the name of the workspace to be created by this constructor.
     * @exception MatrixException
     *                if the workspace creation fails.
     */
    public WSIAuthoringKey(Context context, List<String> contentIds, String workspaceName) throws MatrixException {
		// This constructor creates a new workspace under the given name, so it fails with
		// MatrixException if creation is refused.
		_workspace = new WSIWorkspace(context, workspaceName);

		_readKey = new WSIReadKey(context, contentIds);
    }

    /**
     * Constructor
     *
     * @param context
     *            the user's Enovia Context
     * @param rkey
     * @param workspace
     */
    public WSIAuthoringKey(Context context, WSIReadKey rkey, WSIWorkspace workspace) throws MatrixException {
	_workspace = workspace;
	_readKey = rkey;
    }
    
    public WSIWorkspace getWorkspace(){
    	return _workspace;
    }

    /**
     * Workspace records take precedence: an id is looked up in the read key only when the
     * workspace did not resolve it.
     */
    @Override
    List<I3DXContentState> resolveCids(Context context, Collection<String> contentIds) throws MatrixException {
		_logger.debug("WSIAuthoringKey => resolvesCids firstly with workspace :{} and contentIds:[{}]", _workspace.getWorkspaceName(), contentIds);
		// A defensive copy, because optimizedCidsRemoveAll mutates its first argument and the
		// caller's collection must stay untouched; it also drops duplicate ids.
		Set<String> copyContentIds = new HashSet<>(contentIds);

		// Firstly resolve the given contentIds with the content records in the workspace itself
		List<I3DXContentState> cs = new ArrayList<>(_workspace.resolveCids(context, copyContentIds));
		// The early return compares counts only, so it assumes the workspace returns at most one
		// state per content id.
		if(cs.size() == copyContentIds.size()) {
			_logger.debug("The workspace solved all the cids");
			return cs;
		}

		// Complete the resolution with the given readKey
		Set<String> copyCidsToResolve = copyContentIds;

		Set<String> copyCidsResolved = cs.stream().map(I3DXContentEntity::getContentId).collect(Collectors.toSet());
		// After this the set holds only ids the workspace missed; e.g. 10 requested and 7 resolved
		// leaves 3 for the read key.
		copyCidsToResolve = optimizedCidsRemoveAll(copyCidsToResolve, copyCidsResolved);

		Collection<I3DXContentState> readKeyResult = _readKey.resolveCids(context, copyCidsToResolve);
		cs.addAll(readKeyResult);

		Set<String> copyCidsResolved2 = readKeyResult.stream().map(I3DXContentEntity::getContentId).collect(Collectors.toSet());
		// Whatever remains was resolved by neither source; it is only logged, never thrown, so
		// callers may receive fewer states than ids.
		copyCidsToResolve = optimizedCidsRemoveAll(copyCidsToResolve, copyCidsResolved2);

		if (copyCidsToResolve.isEmpty()) {
			_logger.debug("All the cids have been found");
		} else {
			_logger.warn("Those cids were not resolved: [{}]", copyCidsToResolve);
		}
		return cs;
	}
}
