package com.lanvebex.i3dx.core.interfaces;

import com.lanvebex.i3dx.core.model.I3DXCloneReviseBoInput;
import com.lanvebex.i3dx.core.model.I3DXCloneReviseBoOutput;
import com.lanvebex.i3dx.core.model.I3DXCloneReviseOptions;
import com.lanvebex.i3dx.core.model.I3DXCloneReviseOutput;
import com.lanvebex.i3dx.core.model.I3DXCloneRevisePathOutput;
import com.lanvebex.i3dx.core.model.I3DXCloneReviseRelInput;
import com.lanvebex.i3dx.core.model.I3DXCloneReviseRelOutput;

import java.util.Collection;

import matrix.db.Attribute;
import matrix.db.Context;
import matrix.util.MatrixException;

/**
 *         I3DXCloneReviseExtImpl is an Extension Point interface used to add a custom behavior to the
 *         Clone & Revise operation.
 */
public interface I3DXCloneReviseExtImpl {

    /***
     * Called at the beginning of a Clone Or Revise operation, for each input object.
     * By modifying the input I3DXCloneReviseBoInput object, it is possible to change some properties and
     * modify
     * the result created by the plug in Clone & Revise: new object type, name, attribute to copy
     * 
     * @param context
     *            {@link Context}
     * @param inputs
     *            {@link Collection} of {@link I3DXCloneReviseBoInput}
     * @throws MatrixException
     */
    void preProcessInputObjects(Context context, Collection<I3DXCloneReviseBoInput> inputs)
            throws MatrixException;

    /***
     * Called at the end of a Clone Or Revise operation, with the output objects.
     * 
     * @param context
     *            {@link Context}
     * @param outputs
     *            {@link Collection} of {@link I3DXCloneReviseBoOutput}
     * @throws MatrixException
     */
    void postProcessOutputObjects(Context context, Collection<I3DXCloneReviseBoOutput> outputs)
            throws MatrixException;

    /***
     * Called at the end of a Clone Or Revise operation, for each input object.
     * By modifying the input I3DXCloneReviseBoInput object, it is possible to modify the result set
     * of the plug in Clone & Revise: new object type, name, attribute...
     * 
     * @param context
     *            {@link Context}
     * @param newObjects
     *            {@link Collection} of {@link I3DXCloneReviseBoOutput}
     * @throws MatrixException
     */
    default void postProcessInputObjects(Context context, Collection<I3DXCloneReviseBoOutput> newObjects)
            throws MatrixException {

    }

    /***
     * Called at the beginning of a Clone Or Revise operation, for each input relation.
     * By modifying the input I3DXCloneReviseRelInput object, it is possible to modify the result set
     * of the plug in Clone & Revise: new relationship type, from/to End
     * 
     * @param context
     *            {@link Context}
     * @param inputs
     *            {@link Collection} of {@link I3DXCloneReviseRelInput}
     * @throws MatrixException
     */

    void preProcessInputRelationships(Context context, Collection<I3DXCloneReviseRelInput> inputs)
            throws MatrixException;

    /***
     * Called at the end of a Clone Or Revise operation, for each input relation.
     * By modifying the input I3DXCloneReviseRelOutput object, it is possible to modify the result set
     * of the plug in Clone & Revise: new physical Id, new relationship type
     * 
     * @param context
     *            {@link Context}
     * @param outputs
     *            {@link Collection} of {@link I3DXCloneReviseRelOutput}
     * @throws MatrixException
     */
    void postProcessOutputRelationships(Context context, Collection<I3DXCloneReviseRelOutput> outputs)
            throws MatrixException;


    /***
     * Called at the beginning of a Clone Or Revise operation, for each input relation.
     * By modifying the input I3DXCloneReviseRelOutput object, it is possible to modify the result set
     * of the plug in Clone & Revise: new physical Id, new relationship type
     * 
     * @param context
     *            {@link Context}
     * @param outputs
     *            {@link I3DXCloneReviseRelOutput}
     * @throws MatrixException
     */

    default void preProcessInputRelationship(Context context, I3DXCloneReviseRelOutput outputs)
            throws MatrixException {

    }


    /***
     * Called at the end of a Clone Or Revise operation, for each Compositional relationship.
     * By modifying the input I3DXCloneReviseRelOutput object, it is possible to modify the result set
     * of the plug in Clone & Revise: new physical Id, new relationship type
     * 
     * @param context
     *            {@link Context}
     * @param outputs
     *            {@link I3DXCloneReviseRelOutput}
     * @throws MatrixException
     */
    default void postProcessOutputRelationship(Context context, I3DXCloneReviseRelOutput outputs)
            throws MatrixException {

    }

    /***
     * Called at the end of a Clone Or Revise operation, for each output relation (linear and non linear).
     * By modifying the input I3DXCloneReviseRelOutput object, it is possible to modify the result set
     * of the plug in Clone & Revise: new physical Id, new relationship type
     * 
     * @param context
     *            {@link Context}
     * @param owner
     *            {@link I3DXCloneReviseOutput}
     * @param paths
     *            {@link Collection} of {@link I3DXCloneRevisePathOutput}
     * @throws MatrixException
     */
    void preProcessOutputPaths(Context context, I3DXCloneReviseOutput owner,
            Collection<I3DXCloneRevisePathOutput> paths) throws MatrixException;

    /***
     * Called at the end of a Clone Or Revise operation, for each output relation (linear and non linear).
     * By modifying the input I3DXCloneReviseRelOutput object, it is possible to modify the result set
     * of the plug in Clone & Revise: new physical Id, new relationship type
     * 
     * @param context
     *            {@link Context}
     * @param owner
     *            {@link I3DXCloneReviseOutput}
     * @param paths
     *            {@link Collection} of {@link I3DXCloneRevisePathOutput}
     * @throws MatrixException
     */
    void postProcessOutputPaths(Context context, I3DXCloneReviseOutput owner,
            Collection<I3DXCloneRevisePathOutput> paths) throws MatrixException;

    /**
     * principle of base method is to just verify that the reset on clone or on revision satisfies the context
     * parameter
     * @param context
     * @param attribute
     * @param options
     * @return
     * @throws MatrixException
     */
    default boolean isResetOnOperation(Context context, Attribute attribute, I3DXCloneReviseOptions options)
            throws MatrixException {
        // Picks the reset flag by operation kind: a revise checks hasResetOnRevision, anything
        // else, clones included, checks hasResetOnClone. Overriders may widen this, but options
        // must not be null since it is dereferenced unconditionally.
        return (options.isReviseOperation() ? attribute.hasResetOnRevision()
                : attribute.hasResetOnClone());
    }


}
