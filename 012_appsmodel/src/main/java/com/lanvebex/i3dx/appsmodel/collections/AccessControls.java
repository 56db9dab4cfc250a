/*
 * Answers three per-user permission checks by reading a comma-separated user list from the Users
 * attribute of an Access Control business object, picked by a key constant, through the MQL
 * driver. Each public check calls getValue once and tests whether the username is one exact entry
 * of that list. Two checks grant access when the user is listed; the geo check grants access when
 * the user is not listed.
 */
package com.lanvebex.i3dx.appsmodel.collections;

import com.lanvebex.i3dx.appsdrivers.matrix.mql.BOStatement;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLAttribute;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLDriver;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLObject;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLStatement;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLToken;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;

import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Iterator;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class to handle Access Control Matrix Objects
 */
public final class AccessControls implements Serializable
{
	private static final String BO_TYPE                             = "Access Control";
	private static final String ATTR_USERS                          = "Users";
	private static final String SUPPORT_ACCESS                      = "SUPPORT_ACCESS";
	private static final String PMP_TOKEN_CREATION                  = "PMP_TOKEN_CREATION";
	private static final String HIDDEN_EXTERNAL_RESOURCE_GEO        = "HIDDEN_EXTERNAL_RESOURCE_GEO";

	private static final Logger logger                             = LoggerFactory.getLogger(AccessControls.class);

	/**
	 * Returns the Users attribute of the first object the query yields, as a string. When the
	 * query yields nothing or throws, the error is logged and an empty string is returned, so
	 * callers never see an exception.
	 */
	private static String getValue(Matrix matrix, String key)
	{
		MQLStatement mql = new BOStatement(MQLStatement.Type.query, BO_TYPE, key)
			.addColumn(new MQLAttribute(MQLToken.keyword.attribute, ATTR_USERS),
					   ATTR_USERS, MQLStatement.ColType.string);
		try
		{
			MQLObject 		obj;
			Iterator<MQLObject>	it;

			if ((it = MQLDriver.execute(matrix.getContext(), mql).iterator()).hasNext())
			{
				obj = it.next();
				return obj.getAttribute(ATTR_USERS).toString();
			}
		}
		catch (MatrixException | IOException e)
		{
			logger.error(e.getMessage(), e);
		}
		return "";
	}

	public static boolean hasAuthorizationSupportAccess(Matrix matrix, String username)
	{
		String      users = getValue(matrix, SUPPORT_ACCESS);
		boolean result    = false;

		if (users != null)
		{
			// Matching is exact and case-sensitive, and split does not trim, so an entry written
			// as " bob" after a comma does not match "bob".
			result = Arrays.asList(users.split(",")).contains(username);
		}
		return result;
	}

	public static boolean hasAuthorizationPMPTokenCreation(Matrix matrix, String username)
	{
		String      users = getValue(matrix, PMP_TOKEN_CREATION);
		boolean result    = false;

		if (users != null)
		{
			result = Arrays.asList(users.split(",")).contains(username);
		}
		return result;
	}

	public static boolean hasAuthorizationGeoExternaResources(Matrix matrix, String username)
	{
		String      users = getValue(matrix, HIDDEN_EXTERNAL_RESOURCE_GEO);
		// The default is inverted because the list names users to hide resources from. When the
		// lookup fails or finds nothing, the list holds no user, so any non-empty username is
		// granted.
		boolean result    = true;

		if (users != null)
		{
			result = !Arrays.asList(users.split(",")).contains(username);
		}
		return result;
	}
}
