/*
 * Default clone/revise extension hooks that only log and leave their arguments unchanged. Each
 * hook writes one info line with the size of the collection it receives, and the path hooks also
 * log the owner output. Installing this implementation therefore adds logging but does not change
 * the inputs, outputs or paths. A null collection or null owner output makes the hook throw
 * NullPointerException, because size() and toString() are called on it directly.
 */
package com.lanvebex.i3dx.core.clonerevise;

import com.lanvebex.i3dx.core.interfaces.I3DXCloneReviseExtImpl;
import com.lanvebex.i3dx.core.model.I3DXCloneReviseBoInput;
import com.lanvebex.i3dx.core.model.I3DXCloneReviseBoOutput;
import com.lanvebex.i3dx.core.model.I3DXCloneReviseOutput;
import com.lanvebex.i3dx.core.model.I3DXCloneRevisePathOutput;
import com.lanvebex.i3dx.core.model.I3DXCloneReviseRelInput;
import com.lanvebex.i3dx.core.model.I3DXCloneReviseRelOutput;

import java.util.Collection;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Pre-process (or post-process) CloneRevise input (or output) objects
 */
public class I3DXCloneReviseDefaultExtImpl implements I3DXCloneReviseExtImpl {

    /**
     * The logger is created for the interface type, so these messages appear under the interface's
     * logger name rather than this class's.
     */
    private static final XLogger LOGGER = XLoggerFactory.getXLogger(I3DXCloneReviseExtImpl.class);

    @Override
    public void preProcessInputObjects(Context ctx, Collection<I3DXCloneReviseBoInput> inputBusinessObjects)
            throws MatrixException
    {
        // Only size() is read, so the caller's objects pass through exactly as supplied.
        LOGGER.info("I3DXCloneReviseDefaultExtImpl::preProcessInputObjects: nbObjects = {}", inputBusinessObjects.size());
    }

    @Override
    public void postProcessOutputObjects(Context ctx, Collection<I3DXCloneReviseBoOutput> outputBusinessObjects)
            throws MatrixException
    {
        LOGGER.info("I3DXCloneReviseDefaultExtImpl::postProcessOutputObjects: nbObjects = {}", outputBusinessObjects.size());
    }

    public void preProcessInputRelationships(Context ctx, Collection<I3DXCloneReviseRelInput> inputRelationships)
            throws MatrixException
    {
        LOGGER.info("I3DXCloneReviseDefaultExtImpl::preProcessOutputRelationships: inputRelationships = {}", inputRelationships.size());
    }

    @Override
    public void postProcessOutputRelationships(Context ctx, Collection<I3DXCloneReviseRelOutput> outputRelationships)
            throws MatrixException
    {
        LOGGER.info("I3DXCloneReviseDefaultExtImpl::postProcessOutputRelationships: outputRelationships = {}",
                outputRelationships.size());
    }

    @Override
    public void preProcessOutputPaths(Context ctx, I3DXCloneReviseOutput ownerOutput, Collection<I3DXCloneRevisePathOutput> pathOutputs)
            throws MatrixException
    {
        // toString() is called explicitly, so a null owner output throws here instead of being
        // logged as "null" by the placeholder.
        LOGGER.info("I3DXCloneReviseDefaultExtImpl::preProcessOutputPaths: ownerOutput = {}, nbPathOutputs = {}", 
                ownerOutput.toString(), pathOutputs.size());
    }

    @Override
    public void postProcessOutputPaths(Context ctx, I3DXCloneReviseOutput ownerOutput, Collection<I3DXCloneRevisePathOutput> pathOutputs)
            throws MatrixException
    {
        LOGGER.info("I3DXCloneReviseDefaultExtImpl::postProcessOutputPaths: ownerOutput = {}, nbPathOutputs = {}", 
                ownerOutput.toString(), pathOutputs.size());
    }
}
