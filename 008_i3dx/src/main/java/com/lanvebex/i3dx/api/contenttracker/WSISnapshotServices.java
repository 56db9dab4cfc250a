package com.lanvebex.i3dx.api.contenttracker;

import com.lanvebex.i3dx.core.contenttracker.api.I3DXTaggingManager;
import com.lanvebex.i3dx.core.contenttracker.model.I3DXContentState;
import com.lanvebex.i3dx.core.contenttracker.model.I3DXContentTag;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Services used to tag a list of business objects with a version stamp (a.k.a 3DSnapshot, 3DIteration or Snapshot).<br/>
 * The idea here is to freeze the state of a given entity so it can be easily retrieved later even with targeted updates.
 * This feature is useful to retrieve the state of several business objects at a given point in time or on a specific branch.
 */
public class WSISnapshotServices {
	
    private static final XLogger _logger = XLoggerFactory.getXLogger(WSISnapshotServices.class);

    /**
     * Create a new Snapshot for the given business objects with the given name.
     * 
     * @param context matrix context used to do the service calls. 
     * @param name name of the snapshot to create
     * @param objects list of objects to take the snapshot of
     * 
     * @throws MatrixException thrown by the M1 to indicate snapshot creation failure
     */
    public static void createSnapshot(Context context, String name, Collection<WSIAbstractObject> objects) throws MatrixException {
        _logger.debug("WSISnapshotServices => createSnapshot with snapshotName {} and input objects [{}]", name, objects);
        // The content state is taken from each object as it is now, so the snapshot freezes the
        // versions held at call time. A null collection throws.
        List<I3DXContentState> stateList = objects.stream().map(WSIAbstractObject::getContentState).collect(Collectors.toList());
        _logger.debug("WSISnapshotServices => createSnapshot : contentStates of input objects [{}]", stateList);

        // The returned tag is only logged, not given back to the caller. Any failure comes back as
        // a MatrixException from the tagging manager.
        I3DXContentTag tag = I3DXTaggingManager.createSnapshot(context, name, stateList);
        _logger.debug("WSISnapshotServices => createSnapshot ended successfully with created tag {}", tag);
    }

}
