/*
 * Declares the single call that returns aggregated statistics as a Stats DTO.
 */
package com.lanvebex.i3dx.supportservices.support;

import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.supportservices.support.dto.Stats;

public interface IStatisticsServices {

	Stats getStatistics(Matrix matrix) throws Exception;

}
