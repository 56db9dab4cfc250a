/*
 * Implements CompassRepository by handing each lookup to the CompassDataAccess given at
 * construction. The one exception is applications: they come from CompassUtil and are wrapped as
 * ApplicationEntity. Each method logs its entry at debug level. Most also time the call with a PCS
 * labelled with the method name and log the lap before returning. Results from the data access are
 * returned as the same object, with no copying or filtering.
 */
package com.lanvebex.i3dx.compassmodel.repositories;

import com.lanvebex.i3dx.appsmodel.matrix.admin.Product;
import com.lanvebex.i3dx.appsmodel.model.util.CompassUtil;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.compassmodel.dao.CompassDataAccess;
import com.lanvebex.i3dx.compassmodel.entities.ApplicationEntity;
import com.lanvebex.i3dx.compassmodel.entities.IndustryEntity;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CompassRepositoryImpl implements CompassRepository {

	private Logger _LOG = LoggerFactory.getLogger(CompassRepositoryImpl.class);
	/**
	 * This is the only state besides the logger. It is set in the constructor and used by every
	 * method except helloWorld and retrieveApplications.
	 */
	private CompassDataAccess compassDataAccess;

	public CompassRepositoryImpl(CompassDataAccess compassDataAccess) {
		this.compassDataAccess = compassDataAccess;
	}

	@Override
	public String helloWorld() {
		return "hello world";
	}

	@Override
	public Set<IndustryEntity> retrieveIndustries() {
		_LOG.debug("Executing CompassRepositoryImpl : retrieveIndustries");
		// The PCS is started before the query, so the lap logged afterwards covers the data-access
		// call and the size log.
		PCS pcs = new PCS("CompassRepositoryImpl : retrieveIndustries");
		Set<IndustryEntity> industries = compassDataAccess.findAll();
		// Calls size() on the result, so the data access must return a set rather than null, or
		// this line throws NullPointerException.
		_LOG.debug("CompassRepositoryImpl : retrieveIndustries done, found {} Industry", industries.size());
		pcs.lap("Find all industry entities from Data base").log();
		return industries;
	}

	@Override
	public Set<Object[]> retrieveIndustrySolutions(String industryId) {
		_LOG.debug("Executing CompassRepositoryImpl : retrieveIndustrySolutions");
		PCS pcs = new PCS("CompassRepositoryImpl : retrieveIndustrySolutions");
		Set<Object[]> solutions = compassDataAccess.findIndustryJoinSolution(industryId);
		_LOG.debug("CompassRepositoryImpl : retrieveIndustrySolutions done, found {} solutions for the industry {}",
			solutions.size(), industryId);
		pcs.lap("Find a industry join it's solutions from Data base done").log();
		return solutions;
	}

	@Override
	public Set<Object[]> retrieveSolutionProcesses(String solutionId) {
		_LOG.debug("Executing CompassRepositoryImpl : retrieveSolutionProcesses");
		PCS pcs = new PCS("CompassRepositoryImpl : retrieveSolutionProcesses");
		Set<Object[]> processes = compassDataAccess.findSolutionJoinProcesses(solutionId);
		_LOG.debug("CompassRepositoryImpl : retrieveSolutionProcesses done, found {} processes for the solution {}",
			processes.size(), solutionId);
		pcs.lap("Find a solution join it's processes from Data base done").log();
		return processes;
	}

	@Override
	public Set<Object[]> retrieveProcessRoles(String processId) {
		_LOG.debug("Executing CompassRepositoryImpl : retrieveProcessRoles");
		PCS pcs = new PCS("CompassRepositoryImpl : retrieveProcessRoles");
		Set<Object[]> roles = compassDataAccess.findProcessJoinRoles(processId);
		_LOG.debug("CompassRepositoryImpl : retrieveProcessRoles done, found {} roles for the process {}", roles.size(),
			processId);
		pcs.lap("Find a process join it's roles from Data base done").log();
		return roles;
	}

	@Override
	public Set<ApplicationEntity> retrieveApplications(String roleId, String userId, Map<Product, Product> productMap) {
		_LOG.debug("Executing CompassRepositoryImpl : retrieveApplications({}, {})", roleId, userId);
		PCS pcs = new PCS("CompassRepositoryImpl : retrieveApplications");
		// CompassUtil resolves the role's applications for the user with productMap. Collecting
		// them into a set then merges wrappers whose names hash alike, so two applications with
		// the same name give one entry.
		Set<ApplicationEntity> applications = CompassUtil.getAppsForRole(roleId, userId, productMap).stream().map(ApplicationEntity::new)
			.collect(Collectors.toSet());
		_LOG.debug("CompassRepositoryImpl : retrieveApplications done, found {} applications", applications.size());
		pcs.lap("done").log();
		return applications;
	}

	@Override
	public void registerUserCompassPreference(String userId) {
		_LOG.debug("Executing CompassRepositoryImpl : registerUserCompassPreference()");
		PCS pcs = new PCS("CompassRepositoryImpl : registerUserCompassPreference");
		compassDataAccess.registerUserCompassPreference(userId);
		pcs.lap("done").log();
	}

	@Override
	public String retrieveUserCompassPreference() {
		_LOG.debug("Executing CompassRepositoryImpl : retrieveUserCompassPreference()");
		// Unlike the other lookups, this one is not timed with PCS and takes no user id, so the
		// data access alone decides whose preference is read.
		return compassDataAccess.retrieveUserCompassPreference();
	}

}
