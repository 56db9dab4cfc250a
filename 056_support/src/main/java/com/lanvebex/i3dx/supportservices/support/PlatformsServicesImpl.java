/*
 * Looks up platforms matching a search query through a platforms core created per call. Each
 * returned computing environment is mapped, in the core's order, to a Platform holding its online
 * instance and display name. Queries shorter than three characters are rejected before any lookup.
 */
package com.lanvebex.i3dx.supportservices.support;

import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsservices.exception.RestException;
import com.lanvebex.i3dx.supportservices.IPlatformsCore;
import com.lanvebex.i3dx.supportservices.PlatformsCoreImpl;
import com.lanvebex.i3dx.supportservices.support.dto.Platform;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlatformsServicesImpl implements IPlatformsServices {

	private static final Logger logger = LoggerFactory.getLogger(PlatformsServicesImpl.class);

	@Override
	public ArrayList<Platform> getPlatforms(Matrix matrix, String query) throws Exception {

		// A null query or one with fewer than three characters is refused, so "ab" fails and "abc"
		// proceeds. The refusal uses kind Error, the same as a lookup failure.
		if(query != null && query.length() > 2){

			ArrayList<Platform> arrayList = new ArrayList<Platform>();

			try {
				IPlatformsCore platformsCore = getPlatformsCore(matrix);

				List<ComputingEnvironment> list = platformsCore.getPlatformsWithEnvs(query);

				for (int i = 0; i < list.size() ; i++ ) {

					logger.debug("PSS, result: {}", list.get(i));
					arrayList.add(new Platform(list.get(i).getOnlineInstance(), list.get(i).getDisplayName()));
				}

			}catch (Exception e) {
				logger.error("Error while getting platforms: {}", e);
				throw new RestException("Error database while getting platforms", RestException.errorRest.Error);

			}

			return arrayList;
		}

		else{
			throw new RestException("Query is null or with a length < 3", RestException.errorRest.Error);
		}

	}
	
	private IPlatformsCore getPlatformsCore(Matrix matrix) {
		return new PlatformsCoreImpl(matrix);
	}


}
