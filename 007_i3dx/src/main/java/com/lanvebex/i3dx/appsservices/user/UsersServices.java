/*
 * Queries Person business objects through their "Has Members" relationships, keeping only
 * relationships whose eventName equals eventValue. getPersonWithRelationHasMembers builds a where
 * clause with whereClauseCreation, runs the query through executeStmUsers, skips offset rows and
 * turns each row into a Person and HasMembers pair. getRelationHasMembers reads one user's
 * relationship attributes through getRelHasMembers. finalCount builds the same where clause and
 * passes it to Count.count. No state is shared between calls: each method builds its own statement
 * and driver from the Matrix context.
 */
package com.lanvebex.i3dx.appsservices.user;

import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.BOStatement;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLAttribute;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLDriver;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLObject;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLStatement;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLToken;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLWhere;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.BusinessObjectFactory;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.HasMembers;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.model.util.Count;
import com.lanvebex.i3dx.appsmodel.util.PCS;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static methods; its one field is the logger.
 */
public class UsersServices {

	// Logger definition
	private static final Logger logger = LoggerFactory.getLogger(UsersServices.class);

	/**
	 * <b>method used to get list of users who member of an environment</b> <br>
	 * <b>Parameters : </b>
	 * 
	 * @param matrix
	 * @param clauses
	 * @param rowLimit
	 * @param fields
	 * @param offset
	 * @param limit
	 * @param eventName
	 * @param eventValue
	 * @return map of users with their has members relation
	 */
	public static Map<Person, HasMembers> getPersonWithRelationHasMembers(Matrix matrix, List<String[]> clauses,
			int rowLimit, List<String> fields, int offset, int limit, String eventName, String eventValue) {

		// LinkedHashMap keeps the rows in the order the query returned them, so callers see
		// members in query order.
		Map<Person, HasMembers> userMembers = new LinkedHashMap<>();

		List<MQLObject> result = new ArrayList<>();

		// executeStmUsers catches query failures and returns an empty list, so an error reaches
		// this point as no rows and the method returns an empty map.
		result = getPersonsWithWhereClauseRelHasMembers(matrix, clauses, rowLimit, fields, eventName, eventValue);

		logger.trace("list of persons found  : {}", result);
		// Only the offset is applied to the list; rowLimit already capped the query. For example,
		// offset 2 on five rows leaves rows three to five, and offset 0 with no more rows than
		// limit leaves the list as it is.
		if (result.size() > (limit) || offset > 0) {

			List<MQLObject> pageList = result.stream().skip(offset).collect(Collectors.toList());

			result = pageList;
		}
		logger.trace("list of persons found after offset  : {}", result);

		if (result != null && !result.isEmpty()) {
			for (MQLObject o : result) {
				logger.trace("valeur MQL object idHasMembers : {}", o.getAttribute("idHasMembers").toString());
				// A row is kept only when its idHasMembers column, the matching relationship's id,
				// is non-empty, and when the factory's Person for the row's name is not already a
				// key. Later rows for a person already in the map are therefore dropped, and the
				// first row wins.
				if (!userMembers.containsKey(BusinessObjectFactory.getInstance().getPerson(o.getName()))
						&& !o.getAttribute("idHasMembers").toString().isEmpty()) {
					HasMembers hasMembers = new HasMembers();
					logger.trace("valeur MQL object o.dump() : {}", o.dump());
					// Integer.parseInt throws NumberFormatException when User Casual is empty or
					// not a whole number; nothing here catches it, so one bad row aborts the whole
					// listing.
					hasMembers.setCasual(Integer.parseInt(o.getAttribute("User Casual").toString()));
					hasMembers.setUserState(o.getAttribute("CEnv User State").toString());
					hasMembers.setVisibility(o.getAttribute("CEnv User Visibility").toString());
					hasMembers.setRole(o.getAttribute("CEnv User Role").toString());

					// The Person instance comes from the BusinessObjectFactory singleton and is
					// then overwritten with the query's columns before it becomes the map key.
					Person userMember = BusinessObjectFactory.getInstance().getPerson(o.getAttribute("name").toString());
					userMember.setName(o.getAttribute("name").toString());
					userMember.setFirstName(o.getAttribute("First Name").toString());
					userMember.setLastName(o.getAttribute("Last Name").toString());
					userMember.setEmailAddress(o.getAttribute("Email Address").toString());
					userMember.setCity(o.getAttribute("City").toString());
					userMember.setCountry(o.getAttribute("Country").toString());

					userMembers.put(userMember, hasMembers);
				}
			}
		}
		logger.trace("value of result : {}", userMembers);
		logger.trace("value of result size : {}", userMembers.size());

		return userMembers;

	}

	/**
	 * <b>method used to get the has members relation of a user</b> <br>
	 * <b>Parameters : </b>
	 * 
	 * @param matrix
	 * @param userId
	 * @param eventName
	 * @param eventValue
	 * @return has members relation of the user
	 */
	public static HasMembers getRelationHasMembers(Matrix matrix, String userId, String eventName, String eventValue)
			throws MatrixException, IOException {

		// A new HasMembers is returned even when nothing matches, so callers get default field
		// values instead of null.
		HasMembers hasMembers = new HasMembers();

		List<MQLObject> result = new ArrayList<>();

		// Unlike the listing path, MatrixException and IOException from this query reach the
		// caller.
		result = getRelHasMembers(matrix, userId, eventName, eventValue);

		logger.debug("list of persons found  : {}", result);

		// Exactly one row is required; with zero rows, or with two or more, the attributes stay
		// unset. User Casual goes through the same Integer.parseInt as in the listing.
		if (result != null && !result.isEmpty() && result.size() == 1) {
			hasMembers.setCasual(Integer.parseInt(result.get(0).getAttribute("User Casual").toString()));
			hasMembers.setUserState(result.get(0).getAttribute("CEnv User State").toString());
			hasMembers.setVisibility(result.get(0).getAttribute("CEnv User Visibility").toString());
			hasMembers.setRole(result.get(0).getAttribute("CEnv User Role").toString());
		}

		logger.debug("value of result : {}", hasMembers);

		return hasMembers;

	}

	/**
	 * <b>method used to get list of persons who's members relation has member with
	 * clause</b> <br>
	 * <b>Parameters : </b>
	 * 
	 * @param matrix
	 * @param clauses
	 * @param rowLimit
	 * @param fields
	 * @param eventName
	 * @param eventValue
	 * @return List<MQLObject>
	 */
	public static List<MQLObject> getPersonsWithWhereClauseRelHasMembers(Matrix matrix, List<String[]> clauses,
			int rowLimit, List<String> fields, String eventName, String eventValue) {

		MQLWhere whereClauseFinal = null;
		Count count = new Count();

		// This is the path from a Person to its Has Members relationships filtered on eventName
		// equal to eventValue. Each relationship column below appends an attribute token to a copy
		// of it, and idHasMembers appends .id to read the relationship's own id.
		MQLAttribute templateRequestCE = new MQLAttribute(MQLToken.keyword.relationship.toString(), "Has Members",
				new MQLWhere(eventName).eq(eventValue));

		logger.trace("templateRequestCE : {} ", templateRequestCE);

		whereClauseFinal = whereClauseCreation(whereClauseFinal, clauses, templateRequestCE, count, eventName,
				eventValue);

		logger.trace("value of whereClauseFinal : {} ", whereClauseFinal);

		MQLAttribute printIdAttribute = new MQLAttribute("id");
		MQLAttribute printNameAttribute = new MQLAttribute("name");
		MQLAttribute firstNameAttribute = new MQLAttribute(MQLToken.keyword.attribute, "First Name");
		MQLAttribute lastNameAttribute = new MQLAttribute(MQLToken.keyword.attribute, "Last Name");
		MQLAttribute emailAddressAttribute = new MQLAttribute(MQLToken.keyword.attribute, "Email Address");
		MQLAttribute cityAttribute = new MQLAttribute(MQLToken.keyword.attribute, "City");
		MQLAttribute countryAttribute = new MQLAttribute(MQLToken.keyword.attribute, "Country");

		// The query matches type Person with name "*" and revision "-", returns tcl output and is
		// capped at rowLimit rows. The column labels are the keys that
		// getPersonWithRelationHasMembers reads through getAttribute, so a label renamed here must
		// be renamed there as well.
		MQLStatement stm = new BOStatement(MQLStatement.Type.query, "Person", "*", "-", whereClauseFinal, MQLStatement.Output.tcl,
				rowLimit)
				.addColumn(new MQLAttribute(printIdAttribute.toString()), "id", MQLStatement.ColType.string)
				.addColumn(new MQLAttribute(printNameAttribute.toString()), "name", MQLStatement.ColType.string)
				.addColumn(new MQLAttribute(firstNameAttribute.toString()), "First Name", MQLStatement.ColType.string)
				.addColumn(new MQLAttribute(lastNameAttribute.toString()), "Last Name", MQLStatement.ColType.string)
				.addColumn(new MQLAttribute(emailAddressAttribute.toString()), "Email Address",
						MQLStatement.ColType.string)
				.addColumn(new MQLAttribute(cityAttribute.toString()), "City", MQLStatement.ColType.string)
				.addColumn(new MQLAttribute(countryAttribute.toString()), "Country", MQLStatement.ColType.string)
				.addColumn(new MQLAttribute(templateRequestCE.toString()).addToken(MQLToken.keyword.attribute,
						"CEnv User Role"), "CEnv User Role", MQLStatement.ColType.string)
				.addColumn(new MQLAttribute(templateRequestCE.toString()).addToken(MQLToken.keyword.attribute,
						"User Casual"), "User Casual", MQLStatement.ColType.string)
				.addColumn(new MQLAttribute(templateRequestCE.toString()).addToken(MQLToken.keyword.attribute,
						"CEnv User Visibility"), "CEnv User Visibility", MQLStatement.ColType.string)
				.addColumn(new MQLAttribute(templateRequestCE.toString().concat(".id")), "idHasMembers",
						MQLStatement.ColType.string)
				.addColumn(new MQLAttribute(templateRequestCE.toString()).addToken(MQLToken.keyword.attribute,
						"CEnv User State"), "CEnv User State", MQLStatement.ColType.string);

		logger.debug("value of dump of statement : {} ", stm.dump());

		// Returns an empty list when execution fails, because executeStmUsers swallows the
		// exception.
		return executeStmUsers(matrix, stm);
	}

	/**
	 * <b>method used to get list of users with their roles from has members
	 * relation<br>
	 * <b>Parameters : </b>
	 * 
	 * @param matrix
	 * @param userId
	 * @param eventName
	 * @param eventValue
	 * @return List<MQLObject>
	 */
	public static List<MQLObject> getRelHasMembers(Matrix matrix, String userId, String eventName, String eventValue)
			throws MatrixException, IOException {

		MQLAttribute templateRequestCE = new MQLAttribute(MQLToken.keyword.relationship.toString(), "Has Members",
				new MQLWhere(eventName).eq(eventValue));

		logger.trace("templateRequestCE : {} ", templateRequestCE);

		MQLAttribute printIdAttribute = new MQLAttribute("id");
		MQLAttribute printNameAttribute = new MQLAttribute("name");

		// userId takes the place where the listing query passes the name pattern "*". There is no
		// where clause and no row limit, and the column labels match those read by
		// getRelationHasMembers.
		MQLStatement stm = new BOStatement(MQLStatement.Type.query, "Person", userId)
				.addColumn(new MQLAttribute(printIdAttribute.toString()), "id", MQLStatement.ColType.string)
				.addColumn(new MQLAttribute(printNameAttribute.toString()), "name", MQLStatement.ColType.string)
				.addColumn(new MQLAttribute(templateRequestCE.toString()).addToken(MQLToken.keyword.attribute,
						"CEnv User Role"), "CEnv User Role", MQLStatement.ColType.string)
				.addColumn(new MQLAttribute(templateRequestCE.toString()).addToken(MQLToken.keyword.attribute,
						"User Casual"), "User Casual", MQLStatement.ColType.string)
				.addColumn(new MQLAttribute(templateRequestCE.toString()).addToken(MQLToken.keyword.attribute,
						"CEnv User Visibility"), "CEnv User Visibility", MQLStatement.ColType.string)
				.addColumn(new MQLAttribute(templateRequestCE.toString()).addToken(MQLToken.keyword.attribute,
						"CEnv User State"), "CEnv User State", MQLStatement.ColType.string);

		logger.trace("value of dump of statement : {} ", stm.dump());

		// The driver runs the statement directly, without addStatement, and lets its exceptions
		// propagate.
		MQLDriver driver = new MQLDriver(matrix.getContext());

		List<MQLObject> result = driver.execute(stm);

		return result;

	}

	/**
	 * Builds one where clause by joining every clause with AND. Each array needs at least three
	 * entries: an attribute name or null, an operator, and a value. clauses must not be null.
	 */
	public static MQLWhere whereClauseCreation(MQLWhere whereClauseFinal, List<String[]> clauses,
			MQLAttribute templateRequestCE, Count count, String eventName, String eventValue) {

		MQLWhere clause = null;
		MQLWhere withGroup = null;
		MQLAttribute attributeToCompare;
		int indice = 0;
		// An empty list takes the else branch, which filters only on the relationship path.
		if (!(clauses.isEmpty())) {
			for (String[] clauseValue : clauses) {
				// A new path is built for each clause because addToken on the next line changes
				// the object in place; reusing one object would stack attribute tokens from
				// earlier clauses.
				attributeToCompare = new MQLAttribute(MQLToken.keyword.relationship.toString(), "Has Members",
						new MQLWhere(eventName).eq(eventValue));
				if (clauseValue[0] != null) {
					attributeToCompare.addToken(MQLToken.keyword.attribute, clauseValue[0]);
					// Only the exact operator "==" gives equality; any other operator, including
					// null, becomes a matchlist on the value. For example, {"CEnv User Role",
					// "==", "Admin"} compares that relationship attribute with Admin.
					if ("==".equals(clauseValue[1])) {
						clause = new MQLWhere(attributeToCompare.toString()).eq(clauseValue[2]);
					} else {
						clause = new MQLWhere().matchlist(attributeToCompare.toString(), clauseValue[2]);
					}
				} else {
					// With a null attribute name, the third entry is used as a raw expression: it
					// is wrapped in parentheses and ANDed to the relationship path.
					withGroup = new MQLWhere("(" + clauseValue[2] + ")");
					clause = new MQLWhere(attributeToCompare.toString()).and(withGroup);
				}
				// The first clause starts the chain, and each later clause is ANDed onto the
				// result so far.
				if (indice == 0) {
					whereClauseFinal = clause;
				} else if (indice < clauses.size()) {
					whereClauseFinal = whereClauseFinal.and(clause);
				}

				indice++;
			}
		} else {

			// Retrieve persons who are member of this environment
			whereClauseFinal = new MQLWhere(templateRequestCE.toString());
			// This is the only place the count flag changes. finalCount sets it to true first, so
			// it ends false only when no clauses were given.
			count.setCount(false);

		}

		// whereClauseFinal is non-null here, since either the first clause or the else branch has
		// set it.
		logger.trace("value of final where clause in function whereClauseCreation: {}", whereClauseFinal.toString());

		return whereClauseFinal;

	}

	// This method executes the mql statement and returns the result
	private static List<MQLObject> executeStmUsers(Matrix matrix, MQLStatement stm) {
		// This empty list is what comes back when execute throws.
		List<MQLObject> result = new ArrayList<>();
		MQLDriver driver = new MQLDriver(matrix.getContext());

		driver.addStatement(stm);
		try {
			result = driver.execute(stm);
		} catch (MatrixException | IOException e) {
			logger.debug("Error in the catch of executeStmUsers method  :{}", e);
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Builds the where clause the same way as the listing query, with the count flag set to true
	 * beforehand, then passes the clause, flag, clauses, event filter and userId to Count.count.
	 * The count call is timed between the "start-count" and "end-count" laps, which are logged
	 * together, and its value is returned.
	 */
	public static int finalCount(Matrix matrix, ComputingEnvironment computingEnvironment, List<String[]> clauses,
			String eventName, String eventValue, String userId) {

		MQLAttribute templateRequestCE = new MQLAttribute(MQLToken.keyword.relationship.toString(), "Has Members",
				new MQLWhere(eventName).eq(eventValue));
		MQLWhere whereClauseFinal = null;

		Count count = new Count();
		// Set before whereClauseCreation so that an empty clauses list can switch it to false.
		count.setCount(true);

		whereClauseFinal = whereClauseCreation(whereClauseFinal, clauses, templateRequestCE, count, eventName,
				eventValue);

		logger.trace("value of whereClauseFinal : {}", whereClauseFinal.toString());

		PCS pcsCount = new PCS("pcsCount");

		pcsCount.lap("start-count");

		int countResult = Count.count(matrix, clauses, count, whereClauseFinal, eventName, eventValue, userId);

		pcsCount.lap("end-count").log();

		logger.debug("value of count : {}", countResult);

		return countResult;

	}

}
