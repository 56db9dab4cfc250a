/*
 * Declares the persistence contract for export records of type IExport: loading them by object id,
 * fetching their attributes, creating, saving and updating them, and running MQL statements. It
 * also reads the data behind an export, namely per-tenant export rows and user roles. Its MQL
 * driver, matrix and context are supplied through setters.
 */
package com.lanvebex.i3dx.appsmodel.repository;

import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLDriver;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.admin.Product;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLStatement;

import java.io.Reader;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;
import matrix.util.MatrixException;

public interface IExportRepository extends CrudRepository {

	IExport getExportInfos(final String oid) throws MQLException;
	boolean fetch(final IExport export, final List<String> attributes) throws MQLException;
	/**
	 * Returns a Reader on the statement's output; executeBool runs a statement without output, so
	 * it reports failure only through MatrixException.
	 */
	Reader execute(MQLStatement cmd) throws MatrixException;
	boolean fetch(final IExport export) throws MQLException;
	boolean save(IExport export);
	boolean update(IExport export);
	boolean create(final IExport export);
	void executeBool(MQLStatement cmd) throws MatrixException;
	Set<String> retrieveWaAndWuTenants(final String username) throws MQLException;
	/**
	 * Declared to throw plain Exception, so callers must catch broadly.
	 */
	List<String[]> getExport(String tenantId, final Locale locale, final Map<Product, Product> objectTypeStateMap) throws Exception;
	void setMQLDriver(MQLDriver cmdDriver);
	void setMatrix(final Matrix matrix);
	public List<UserRole> getUserRoles(final Set<String> tenants, final Map<Product, Product> objectTypeStateMap) throws Exception ;
	void setContext(final Context context);
	
}
