package com.lanvebex.i3dx.supportservices;

import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.model.Statistics;

import java.io.IOException;

import matrix.util.MatrixException;

/**
 * Interface for core of Statistics services
 */
public interface IStatisticsCore {

    /**
     * set {@link Matrix} object to execute query or for tenant corners
     * 
     * @param matrix
     */
    public void setMatrix(Matrix matrix);

    /**
     * Compute all statistics
     * 
     * @return
     * @throws MatrixException
     * @throws IOException
     */
    public Statistics getStatistics() throws MatrixException, IOException;

}
