/*
 * Gathers application data for a launcher view. getCompassServices queries AppDefinition objects
 * whose App Section is Service, excludes some by deployment type, and flattens each into a string
 * map. getAppsForRole opens a DB-admin session and reads the environment flags. It then resolves
 * the role to its role collection and returns the cached applications derived from it that pass
 * the deployment, OS, on-premises and cluster checks.
 */
package com.lanvebex.i3dx.appsmodel.model.util;

import com.lanvebex.i3dx.appsdrivers.matrix.mql.BOStatement;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLAttribute;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLDriver;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLObject;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLStatement;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLToken;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLWhere;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.admin.Product;
import com.lanvebex.i3dx.appsmodel.model.Application;
import com.lanvebex.i3dx.appsmodel.util.EnvPropertyUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import matrix.db.Context;
import matrix.util.MatrixException;

public class CompassUtil {

	public static List<Map<String, String>> getCompassServices(Matrix matrix, boolean onPremises)
			throws MatrixException, IOException {

		List<Map<String, String>> result = new ArrayList<>();

		MQLWhere where = new MQLWhere(MQLToken.keyword.attribute, "App Section").eq("Service");

		MQLWhere where2;

		// When onPremises is true, a negated condition drops definitions whose App Deployment
		// matches *OnPremises; otherwise it drops those whose App Deployment equals Cloud.
		if (onPremises)

			where2 = where
					.and(new MQLWhere(MQLToken.keyword.attribute, "App Deployment").like("*OnPremises").not());

		else

			where2 = where.and(
					new MQLWhere(MQLToken.keyword.attribute, "App Deployment").eq("Cloud").not());

		MQLStatement statement = new BOStatement(MQLStatement.Type.query, "AppDefinition", "*", "-", where2)
				.addColumn(new MQLAttribute(MQLToken.keyword.attribute, "App Icon"), "App Icon",
						MQLStatement.ColType.string)
				.addColumn(new MQLAttribute(MQLToken.keyword.attribute, "App URL"), "App URL",
						MQLStatement.ColType.string)
				.addColumn(new MQLAttribute(MQLToken.keyword.attribute, "App Service"), "App Service",
						MQLStatement.ColType.string)
				.addColumn(new MQLAttribute(MQLToken.keyword.attribute, "App Display Name"), "App Display Name",
						MQLStatement.ColType.string)
				.addColumn(new MQLAttribute(MQLToken.keyword.attribute, "App OpenCommand"), "App OpenCommand",
						MQLStatement.ColType.string)
				.addColumn(new MQLAttribute(MQLToken.keyword.attribute, "App Type"), "App Type",
						MQLStatement.ColType.string);

		List<MQLObject> response = MQLDriver.execute(matrix.getContext(), statement);

		// Each map holds the object name under "name" and the six selected attribute values under
		// their own attribute names.
		for (MQLObject o : response) {

			Map<String, String> map = new HashMap<>();

			map.put("name", o.getName());
			map.put("App Icon", o.getAttribute("App Icon").toString());
			map.put("App URL", o.getAttribute("App URL").toString());
			map.put("App Service", o.getAttribute("App Service").toString());
			map.put("App Display Name", o.getAttribute("App Display Name").toString());
			map.put("App OpenCommand", o.getAttribute("App OpenCommand").toString());
			map.put("App Type", o.getAttribute("App Type").toString());

			result.add(map);
		}

		return result;
	}

	/**
	 * Any MatrixException or MQLException while authenticating, reading environment flags or
	 * loading the application cache returns an empty list.
	 */
	public static List<Application> getAppsForRole(String role, String os, Map<Product, Product> roleCollectionMap) {

		boolean tenantIsOnCloud;

		boolean vpcEnvironment;

		String clusterService;

		String ifweUrl;

		Product selectedRoleCollection;

		Map<String, Application> applicationsMap;

		Matrix matrix = new Matrix();

		try {

			matrix.authenticateAsDBAdmin();

			tenantIsOnCloud = EnvPropertyUtil.isCloud(matrix.getContext());

			// The VPC check runs only on cloud tenants because && short-circuits.
			vpcEnvironment = tenantIsOnCloud && EnvPropertyUtil.isVPC(matrix);

			clusterService = EnvPropertyUtil.getClusterType(matrix.getContext());

			ifweUrl = EnvPropertyUtil.getIFWEURL(matrix.getContext());

			// The context is closed when this block ends; the flags needed later were already read
			// above, and the filtering below does not touch the session.
			try (Context ctx = matrix.getContext()) {

				// The lookup depends on Product equality for a freshly built key; a role with no
				// entry leaves this null, and getDerivative below then throws NullPointerException
				// outside the try.
				selectedRoleCollection = roleCollectionMap.get(new Product(role));

				applicationsMap = ApplicationUtil.fetchAllCached(matrix)
						.stream()
						.collect(Collectors.toMap(Application::getName, a -> a));
			}

		} catch (MatrixException | MQLException e) {

			return new ArrayList<>();
		}

		// filtered by RoleCollections and its role
		Stream<Application> applications = selectedRoleCollection.getDerivative()
				.stream()
				.filter(applicationsMap::containsKey)
				.map(applicationsMap::get)
				.filter(a -> notAnLMA(a))
				.filter(a -> ApplicationUtil.isAvailableForDeployment(a, !tenantIsOnCloud, vpcEnvironment))
				.filter(a -> ApplicationUtil.isAvailableForOs(a, os))
				.filter(a -> ApplicationUtil.isAvailableForOnPremise(a, !tenantIsOnCloud, ifweUrl))
				.filter(a -> ApplicationUtil.isAvailableForClusterType(a, clusterService));

		// Derivative names missing from the cached map are dropped before the get, so no null
		// reaches the filters. LMA-section apps are removed next, then the four ApplicationUtil
		// checks run in that order. The stream is lazy until this collect, and results follow the
		// derivative order.
		return applications.collect(Collectors.toList());
	}

	private static boolean notAnLMA(Application a) {

		// A null section counts as not LMA, since equalsIgnoreCase returns false for null.
		return !"LMA".equalsIgnoreCase(a.getSection());
	}

}
