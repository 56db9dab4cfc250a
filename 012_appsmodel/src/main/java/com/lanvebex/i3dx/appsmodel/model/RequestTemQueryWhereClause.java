/*
 * Builds MQL where clauses that filter on "Has Members" relationships and runs a statement to
 * check whether it returns anything. whereClauseCreation turns a list of filter triples into one
 * combined clause, and executeStmBoolean runs a statement through an MQLDriver on the Matrix
 * context. Neither keeps any state between calls.
 */
package com.lanvebex.i3dx.appsmodel.model;

import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLAttribute;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLDriver;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLStatement;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLToken;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLWhere;
import com.lanvebex.i3dx.appsmodel.model.util.Count;

import java.io.IOException;
import java.util.List;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestTemQueryWhereClause {
	private static final Logger logger = LoggerFactory.getLogger(RequestTemQueryWhereClause.class);

	public static MQLWhere whereClauseCreation(MQLWhere stm_where, List<String[]> relationshipFiltersList,
			MQLAttribute finalMQLAttributeClause, Count relationshipToHelpCount, String stringSystemAttribute,
			String sytemAttributeValue) {

		// Counts filters processed so the first one starts the clause and later ones are ANDed
		// onto it.
		int filterIterator = 0;
		// With no filters the clause is just the final attribute clause, and the count flag is
		// switched off; with filters the count flag is left unchanged.
		if (relationshipFiltersList.isEmpty()) {
			stm_where = new MQLWhere(finalMQLAttributeClause.toString());
			relationshipToHelpCount.setCount(false);
		} else {
			MQLAttribute relationshipAttributePart;
			// Each filter is {attribute name, operator, value}; an operator of "==" gives an
			// equality test, and any other operator gives a matchlist on the value.
			for (String[] addRelationshipFilter : relationshipFiltersList) {
				MQLWhere relationshipWherePart = null;

				// A null attribute name means the filter holds a raw where expression
				if (addRelationshipFilter[0] != null) {
					// Targets "Has Members" relationships restricted to those whose system
					// attribute equals the given value.
					relationshipAttributePart = new MQLAttribute(MQLToken.keyword.relationship.toString(), "Has Members",
							new MQLWhere(stringSystemAttribute).eq(sytemAttributeValue));
					relationshipAttributePart.addToken(MQLToken.keyword.attribute, addRelationshipFilter[0]);
					if ("==".equals(addRelationshipFilter[1])) {
						relationshipWherePart = new MQLWhere(relationshipAttributePart.toString())
								.eq(addRelationshipFilter[2]);
					} else {
						relationshipWherePart = new MQLWhere()
								.matchlist(relationshipAttributePart.toString(), addRelationshipFilter[2]);
					}
				} else {
					relationshipAttributePart = new MQLAttribute(MQLToken.keyword.relationship.toString(), "Has Members",
							new MQLWhere(stringSystemAttribute).eq(sytemAttributeValue));
					// The raw expression is wrapped in parentheses so its own operators bind
					// before the AND.
					MQLWhere addRelationshipFilterPart = new MQLWhere("(" + addRelationshipFilter[2] + ")");
					relationshipWherePart = new MQLWhere(relationshipAttributePart.toString())
							.and(addRelationshipFilterPart);
				}

				// For example, three filters give f1 AND f2 AND f3; the stm_where passed in is
				// replaced whenever the list is non-empty.
				if (filterIterator == 0) {
					stm_where = relationshipWherePart;
				} else {
					if (filterIterator < relationshipFiltersList.size()) {
						stm_where = stm_where.and(relationshipWherePart);
					}
				}
				filterIterator++;
			}
		}
		logger.trace("value of final where clause in fonction whereClauseCreation: {}", stm_where.toString());
		return stm_where;
	}

	
	public static boolean executeStmBoolean(Matrix mx, MQLStatement stm) {
		boolean result = false;
		MQLDriver driver = new MQLDriver(mx.getContext());
		driver.addStatement(stm);
		try {
			// True when the statement returns at least one row; an MQL or I/O failure prints the
			// stack trace and yields false.
			result = !driver.execute(stm).isEmpty();
		} catch (MatrixException | IOException e) {
			e.printStackTrace();
		}
		return result;
	}
}
