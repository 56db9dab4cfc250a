/*
 * Declares the platform lookup that turns a search query into a list of Platform DTOs.
 */
package com.lanvebex.i3dx.supportservices.support;

import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.supportservices.support.dto.Platform;

import java.util.ArrayList;

public interface IPlatformsServices {

	ArrayList<Platform> getPlatforms(Matrix matrix, String query) throws Exception;

}
