/*
 * Reads Company business objects from the matrix database in two ways: a static fetch through the
 * MQLFactory builder and a streamed parser, and a title prefix search through the MQLDriverV2
 * query builder. Both push a context before querying and pop it afterwards, and both order by the
 * Title attribute.
 */
package com.lanvebex.i3dx.appsmodel.model.util;

import com.lanvebex.i3dx.appsdrivers.matrix.mql.ArgumentBuilder;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLDriverV2;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLObjectV2;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLQueryFactory;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.QueryBuilder;
import com.lanvebex.i3dx.appsmodel.matrix.IBusinessObject;
import com.lanvebex.i3dx.appsmodel.matrix.MQLCommand;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLFactory;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLStatement;
import com.lanvebex.i3dx.appsmodel.matrix.mql.parsers.MQLParserBus;
import com.lanvebex.i3dx.appsmodel.model.Company;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import matrix.util.MatrixException;

import org.slf4j.LoggerFactory;

public class CompanyUtil {

	private static final org.slf4j.Logger logger = LoggerFactory.getLogger(CompanyUtil.class);


	/**
	 * Returns at most six companies, sorted by title in the query but gathered into a HashSet, so
	 * the order is not kept; popContext is reached only when the query and parse complete.
	 */
	public static Set<Company> fetchCompanies(Matrix matrix) throws MatrixException, MQLException {

		matrix.pushContext();

		MQLFactory factory = new MQLFactory();

		MQLStatement statement = factory.tempQuery(factory.businessobject("Company", "*")).orderby("+attribute[Title]").limit(6)
				.select(factory.select().add("id").addAttribute("Title"))
				.build();

		Reader reader = MQLCommand.executeStreamed(matrix.getContext(), statement);

		MQLParserBus bp = new MQLParserBus();

		bp.parse(reader);

		Set<Company> companySet = new HashSet<>();

		for (IBusinessObject result : bp.getResult())

			companySet.add(new Company(result));

		matrix.popContext();

		return companySet;
	}

	/**
	 * Asterisks and single quotes are removed from the search text and one asterisk is appended,
	 * so "ab*c" becomes the pattern "abc*"; at most five matches come back, each as a Company
	 * named after the object name with Title as display name.
	 */
	public List<Company> fetchCompaniesWithQuery(Matrix matrix, String query) throws MatrixException {

		matrix.pushContext();

		MQLDriverV2	mqlDriver = new MQLDriverV2(matrix.getContext() );
		
		// single quotes are dropped so the search text cannot close the quoted MQL literal
		QueryBuilder qb =  MQLQueryFactory.mql().temporary().query().businessobject("Company", "*")
				.where( MQLQueryFactory.is("attribute[Title] ~~ '" + query.replace("*", "").replace("'", "") + "*'"))
				.orderby("+attribute[Title]").limit( 5 )
				.select(new ArgumentBuilder[] {MQLQueryFactory.col().id(), MQLQueryFactory.attribute( "Title")}).tcl() ;

		ArrayList<Company> list = new ArrayList<Company>();

		try {

			List<MQLObjectV2> result = null;
			try {
				 // An IOException from the query is logged and swallowed, so the caller gets an
				 // empty list rather than an error.
				 result = this.execute(mqlDriver, qb);
				 logger.debug("MQL query, result: {}", result);

				result.forEach(o -> {
					Company company = new Company(o.name());

					company.setDisplayName(o.attributeAsString("Title"));

					list.add(company);
				});

			} catch (IOException e) {
				logger.error("IOException:", e);
			}

			// Reached after an IOException too, since that exception is handled inside.
			matrix.popContext();

		} catch (MatrixException e) {
			logger.error(e.getMessage(), e);
			// A MatrixException is logged and rethrown wrapped.
			throw new MatrixException(e);

		}

		return list;
	}
	
	/**
	 * fetchCompaniesWithQuery calls through this instance method, so overriding it in a subclass
	 * changes where query results come from.
	 */
	public List<MQLObjectV2> execute(MQLDriverV2 mqlDriver, QueryBuilder qb) throws MatrixException, IOException {
		return mqlDriver.execute(qb);
	}

}
