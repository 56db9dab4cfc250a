/*
 * Loads a single Statistics object from Matrix with its name and Data attribute. The Matrix given
 * to the constructor or setMatrix provides the context. The query runs through execute, which
 * simply delegates to the driver.
 */
package com.lanvebex.i3dx.supportservices;

import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLDriverV2;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLObjectV2;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.QueryBuilder;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.model.Statistics;

import java.io.IOException;
import java.util.List;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLQueryFactory.attribute;
import static com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLQueryFactory.col;
import static com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLQueryFactory.mql;

public class StatisticsCoreImpl implements IStatisticsCore {
	private static final Logger logger = LoggerFactory.getLogger(StatisticsCoreImpl.class);

	private Matrix m;

	public StatisticsCoreImpl(
			Matrix m) {
		this.setMatrix(m);
	}

	@Override
	public void setMatrix(Matrix m) {
		this.m = m;
	}

	@Override
	public Statistics getStatistics () throws MatrixException, IOException {
		MQLDriverV2 driver = new MQLDriverV2(this.m.getContext());
		// limit(1) caps the result at one object, and no sort is set here, so this code does not
		// fix which Statistics object comes back when several exist.
		QueryBuilder queryBuilder =
		    mql().temporary().query().businessobject("Statistics", "*")
				.limit(1)
		         .select(
						col().name(), 
						attribute("Data"))
		         .tcl();

		logger.debug("MQL query : {}", queryBuilder);

		try {
			List<MQLObjectV2> mqlObjectV2s = this.execute(driver, queryBuilder);
			logger.debug("MQL query, result: {}", mqlObjectV2s);

			// With no Statistics object the stream is empty, and get throws
			// NoSuchElementException, which is not caught here.
			return mqlObjectV2s.stream().map(o -> {
				Statistics statistics = new Statistics(o.name());
				statistics.setData(o.attributeAsString("Data"));
					logger.debug("o: {}", o);
					return statistics;
			}).findFirst().get();
		
		} catch (IOException e) {
			// An IOException is printed, logged and wrapped in a MatrixException, so callers see
			// query read failures as MatrixException.
			e.printStackTrace();
			logger.error(e.getMessage(), e);
			throw new MatrixException(e);
		}
	}

	public List<MQLObjectV2> execute(MQLDriverV2 driver, QueryBuilder builder)
			throws MatrixException, IOException {
		return driver.execute(builder);
	}
}
