/*
 * Counts Has Members connections whose `environmentName` expression equals `userName`, by sending
 * one parameterized MQL "evaluate expression ... on query connection" command through
 * MQLCommand.executeCount. The instance flag `count` decides whether the caller's MQLWhere clause
 * is appended to that equality test. The static method returns the first number the command
 * yields, or 0 when the command fails.
 */
package com.lanvebex.i3dx.appsmodel.model.util;

import com.lanvebex.i3dx.appsmodel.matrix.MQLCommand;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLWhere;

import java.util.Arrays;
import java.util.List;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Count {

	private boolean count;
	private static final Logger logger = LoggerFactory.getLogger(Count.class);

	public boolean getCount() {
		return this.count;
	}

	public void setCount(boolean count) {
		this.count = count;
	}

	public static int count(Matrix matrix, List<String[]> matchingUserList, Count count,
			MQLWhere mqlRequest, String environmentName, String userName, String fn ) {
		String request = "";
		int total = 0;
		String command = "evaluate expression $1 on query connection type $2 where $3";
		// With the flag off, only the equality test is sent. With it on, the where clause is
		// joined with "and" in one of two rewritten forms, chosen by whether fn is empty.
		if (count.getCount()) {
			String query = fn;
			logger.debug("value of queryValue : {}", query);
			if(!query.isEmpty()) {
				logger.debug("value of request before changes : {}", mqlRequest.toString());
				// Rewrites the clause for a connection query: const'bob' becomes "bob", the
				// relationship[Has Members|(env == "bob")] wrappers are stripped, and the first
				// First Name, Last Name and Email Address references move to the to side, e.g.
				// attribute[First Name] becomes to.attribute[First Name].
				request = (environmentName + " == " + userName + " and "
						+ mqlRequest.toString().replaceAll("const'" + userName + "\\'", "\"" + userName + "\"")
						  .replaceAll("relationship\\[Has Members\\|\\(" + environmentName + " \\=\\= \"" + userName + "\"\\)\\] and", "")
						  .replaceFirst("attribute\\[First Name\\]", "to.attribute[First Name]")
						  .replaceFirst("attribute\\[Last Name\\]", "to.attribute[Last Name]")
						  .replaceFirst("attribute\\[Email Address\\]", "to.attribute[Email Address]")
						  .replaceAll("relationship\\[Has Members\\|\\(" + environmentName + " \\=\\= \"" + userName + "\"\\)\\] and", ""))
						  .replaceAll("relationship\\[Has Members\\|\\(" + environmentName + " \\=\\= \"" + userName + "\"\\)\\]\\.", "");
				logger.debug("value of request afeter changes : {}", request);
			}else {
				// Here only the relationship[Has Members|(env == const'bob')]. prefix is removed,
				// and const values are kept as they are.
				request = environmentName + " == " + userName + " and " 
						+ mqlRequest.toString().replaceAll("relationship\\[Has Members\\|\\(" + environmentName + " \\== const'" + userName+ "\\'\\)\\]\\.", "");
			}

		} else {
			request = environmentName + " == " + userName;
		}
		// These three values bind to $1, $2 and $3 of the command in order, with the request
		// wrapped in escape(...).
		String[] targetValue = {"count TRUE" , "Has Members" , "escape (" + request + ")"};
		List<String> args = Arrays.asList(targetValue);
		logger.debug("list of parameters : {}", args);
		try {
			// Only the first result is read; on NumberFormatException or MatrixException the error
			// is logged and total stays 0.
			total = MQLCommand.executeCount(matrix.getContext(), command, args).iterator().next();
		} catch (NumberFormatException | MatrixException e) {
			logger.debug("error found in the catch : {}", e );
			e.printStackTrace();
		}
		return total ;
	}

}
