package com.lanvebex.i3dx.supportservices;

import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;

import java.io.IOException;
import java.util.List;

import matrix.util.MatrixException;

/**
 * Interface for the core of platform services, used to list platforms together with their
 * computing environments.
 */
public interface IPlatformsCore {

    /**
     * set {@link Matrix} object to execute query or for tenant corners
     * 
     * @param matrix
     */
    public void setMatrix(Matrix matrix);

    /**
     * Return list of platforms with their environments
     * 
     * @param role
     * @return
     * @throws MatrixException
     * @throws IOException
     */
    public List<ComputingEnvironment> getPlatformsWithEnvs(String role) throws MatrixException, IOException;

}
