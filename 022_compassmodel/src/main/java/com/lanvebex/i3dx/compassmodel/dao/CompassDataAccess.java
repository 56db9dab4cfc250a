package com.lanvebex.i3dx.compassmodel.dao;

import com.lanvebex.i3dx.appsmodel.repository.CrudRepository;
import com.lanvebex.i3dx.compassmodel.entities.ApplicationEntity;
import com.lanvebex.i3dx.compassmodel.entities.IndustryEntity;

import java.util.Set;

/**
 * Read access to the Compass catalogue plus per-user preference storage. The join methods return
 * pairs whose first item is the same parent entity on every row, so callers read the parent from
 * any row and the child from the second item.
 */
public interface CompassDataAccess extends CrudRepository{
	
	/**
	 * Method to get all the available industries in the source
	 * 
	 * @return Set of IndustryEntity
	 */
	Set<IndustryEntity> findAll();
	
	/**
	 * Method that provide the Industry as first item of Object[] and relative Industry solution as second item. 
	 * It is returning just one industry with multiples solutions
	 * 
	 * @param id of the Industry
	 * @return Set<Object[]>
	 */
	Set<Object[]> findIndustryJoinSolution(String id);
	
	/**
	 * Method that provide the Solution as first item of Object[] and relative Solution process as second item
	 * It is returning just one Solution with multiples processes
	 * 
	 * @param id of the solution
	 * @return Set<Object[]>
	 */
	Set<Object[]> findSolutionJoinProcesses(String id);
	
	/**
	 * Method that provide the Process as first item of Object[] and relative Process Role as second item
	 * It is returning just one ProcessEntity with multiples RoleEntity
	 * 
	 * @param id of the Process
	 * @return Set<Object[]>
	 */
	Set<Object[]> findProcessJoinRoles(String id);
	
	
	/**
	 * Method that provide Set of applications possible to associate with a given the Process Role from a given Process
	 * It is returning a set of ApplicationEntity
	 * 
	 * @param id of the Process Role
	 * @return Set<ApplicationEntity>
	 */
	Set<ApplicationEntity> findApplicationsFor(String id);

	
	/**
	 * Method to register the Compass user preferences
	 * 
	 * @param payload content of the preferences
	 */
	void registerUserCompassPreference(String payload);
	
	
	/**
	 * Method to retrieve the Compass user preferences from the source
	 * 
	 * @return payload as string
	 */
	String retrieveUserCompassPreference();
	
}
