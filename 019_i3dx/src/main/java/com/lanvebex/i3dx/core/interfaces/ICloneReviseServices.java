package com.lanvebex.i3dx.core.interfaces;

import com.lanvebex.i3dx.core.model.I3DXCloneReviseOutput;

import java.util.Collection;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 *
 * To add a custom behavior to the Clone&Revise
 *
 */
public interface ICloneReviseServices {

    /***
     * method called at the end of the clone or revision operation
     * 
     * @param context
     * @param owners
     * @param derivedOutputs
     * @throws MatrixException
     */
    void postProcessCloneReviseOperations(Context context, Collection<I3DXCloneReviseOutput> owners,
            Collection<I3DXCloneReviseOutput> derivedOutputs) throws MatrixException;
}
