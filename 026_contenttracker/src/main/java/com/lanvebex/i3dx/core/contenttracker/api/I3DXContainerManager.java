package com.lanvebex.i3dx.core.contenttracker.api;

import com.lanvebex.i3dx.core.contenttracker.engine.I3DXCoreContentTracker;
import com.lanvebex.i3dx.core.contenttracker.model.I3DXContainer;
import com.lanvebex.i3dx.util.ToolBox;

import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Static facade over I3DXCoreContentTracker for creating and listing containers; each method logs
 * its inputs and delegates.
 */
public final class I3DXContainerManager {

    private static final XLogger LOGGER = XLoggerFactory.getXLogger(I3DXContainerManager.class);

    // Public API Ingestion

    /**
     * create a container that will be of type repository and return its Id
     *
     * @param context
     * @param repositoryName
     * @return
     * @throws MatrixException
     */
    public static String createRepository(Context context, String repositoryName) throws MatrixException {
        LOGGER.debug("I3DXContainerManager::context repoName={}", repositoryName);
        // The repository id is generated here, so each call creates a new repository even when the
        // name repeats, and the caller learns the id only from the return value.
        String repositoryId = ToolBox.genUUID();

        I3DXCoreContentTracker.initRepository(context, repositoryId, repositoryName);
        return repositoryId;
    }

    /**
     * create a container that will be of type repository and will register the ids of the provided I3DXContainer.
     *
     * @param context
     * @param container a container of type repository
     * @throws MatrixException
     */
    public static void createRepository(Context context, I3DXContainer container) throws MatrixException {
        // Dereferences container before delegating, so a null container fails here with a
        // NullPointerException.
        LOGGER.debug("I3DXContainerManager::context repoId{}, repoName={}", container.getContainerId(), container.getContainerName());
        I3DXCoreContentTracker.initRepository(context, container);
    }

    /**
     * create a container that will be of type module in the given repository
     *
     * @param context
     * @param container a container of type module
     * @throws MatrixException
     */
    public static void createModule(Context context, I3DXContainer container) throws MatrixException {
        // Logs under the I3DXCoreContentTracker::initModule label, so these entries do not carry
        // this class's name.
        LOGGER.debug("I3DXCoreContentTracker::initModule moduleId={}, moduleName={}, repoId{}", container.getContainerId(), container.getContainerName(), container.getParentContainerId());
        I3DXCoreContentTracker.createModule(context, container);
    }

    /**
     * get the modules of the given repository
     *
     * @param context
     * @param repository a container of type repository
     * @throws MatrixException
     */
    public static List<I3DXContainer> getRepositoryModules(Context context, I3DXContainer repository) throws MatrixException {
        // Logs under the initModule label as well, so search logs by the field names instead.
        LOGGER.debug("I3DXCoreContentTracker::initModule repositoryId={}, repositoryName={}", repository.getContainerId(), repository.getContainerName());
        return I3DXCoreContentTracker.getRepositoryModules(context, repository);
    }

}
