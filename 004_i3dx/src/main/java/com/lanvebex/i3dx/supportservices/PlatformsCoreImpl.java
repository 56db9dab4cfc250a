/*
 * Searches Computing Environment objects of type Platform whose name or Environment Name attribute
 * contains a given text, and turns each into a ComputingEnvironment model. The Matrix passed to
 * the constructor or setMatrix supplies the context for every query, so it must be set before
 * getPlatformsWithEnvs runs. Queries go through the public execute method, which only delegates to
 * the driver.
 */
package com.lanvebex.i3dx.supportservices;

import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLDriverV2;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLObjectV2;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.QueryBuilder;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLQueryFactory.attribute;
import static com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLQueryFactory.col;
import static com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLQueryFactory.is;
import static com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLQueryFactory.mql;

public class PlatformsCoreImpl implements IPlatformsCore {
	private static final Logger logger = LoggerFactory.getLogger(PlatformsCoreImpl.class);

	private Matrix m;

	public PlatformsCoreImpl(
			Matrix m) {
		this.setMatrix(m);
	}

	@Override
	public void setMatrix(Matrix m) {
		this.m = m;
	}

	@Override
	public List<ComputingEnvironment> getPlatformsWithEnvs(String name) throws MatrixException, IOException {
		MQLDriverV2 driver = new MQLDriverV2(this.m.getContext());
		// quote characters become single-character wildcards so they cannot close the quoted pattern
		String pattern = String.valueOf(name).replace('\'', '?').replace('"', '?');
		// Both fields are matched with * on either side, so for the name ab each comparison uses
		// *ab*. String.valueOf turns a null name into the text null, so the search does not fail
		// on null.
		QueryBuilder queryBuilder =
		    mql().temporary().query().businessobject("Computing Environment", "*")
		         .where(is("attribute[Environment Type] == 'Platform' and (name ~~ '*"
						+ pattern + "*' or attribute[Environment Name] ~~ '*" + pattern
						+ "*')"))
						.select(col().name(), 
								attribute("Environment Name"),
								attribute("Environment Type"))
								.tcl();

		logger.debug("MQL query : {}", queryBuilder);

		try {
			ArrayList<ComputingEnvironment> plat = new ArrayList<>();
			try {
				List<MQLObjectV2> mqlObjectV2s = this.execute(driver, queryBuilder);
				logger.debug("MQL query, result: {}", mqlObjectV2s);

				mqlObjectV2s.stream().forEach(o -> {
					// The Environment Name attribute serves as both the identifier and the display
					// name, while the object's own name becomes the online instance.
					ComputingEnvironment env = new ComputingEnvironment(o.attributeAsString("Environment Name"));
					env.setDisplayName(o.attributeAsString("Environment Name"));
					env.setOnlineInstance(o.name());
					plat.add(env);
					logger.debug("o: {}", o);
				});

			} catch (IOException e) {
				// An IOException is only printed, and the list built so far, possibly empty, is
				// still returned.
				e.printStackTrace();
			}

			return plat;

		} catch (MatrixException e) {
			logger.error(e.getMessage(), e);
			throw new MatrixException(e);
		}
	}

	public List<MQLObjectV2> execute(MQLDriverV2 driver, QueryBuilder builder)
			throws MatrixException, IOException {
		return driver.execute(builder);
	}
}
