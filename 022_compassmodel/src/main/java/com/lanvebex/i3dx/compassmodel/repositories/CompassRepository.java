/*
 * Contract for reading the compass hierarchy of industries, solutions, processes and roles, the
 * applications of a role, and a per-user preference.
 */
package com.lanvebex.i3dx.compassmodel.repositories;

import com.lanvebex.i3dx.appsmodel.matrix.admin.Product;
import com.lanvebex.i3dx.compassmodel.entities.ApplicationEntity;
import com.lanvebex.i3dx.compassmodel.entities.IndustryEntity;

import java.util.Map;
import java.util.Set;

public interface CompassRepository {

	public String helloWorld();
	
	public Set<IndustryEntity> retrieveIndustries();
	/**
	 * The three join lookups return untyped Object[] rows, so callers must know the column order
	 * of each row from the data-access layer.
	 */
	public Set<Object[]> retrieveIndustrySolutions(String industryId);
	public Set<Object[]> retrieveSolutionProcesses(String solutionId);
	public Set<Object[]> retrieveProcessRoles(String processId);
	public Set<ApplicationEntity> retrieveApplications(String roleId, String userId, Map<Product, Product> productMap);
	public void registerUserCompassPreference(String userId);
	public String retrieveUserCompassPreference();
}
