package com.lanvebex.i3dx.compassservices;

import com.lanvebex.i3dx.appsservices.dsls.PackagingServices;
import com.lanvebex.i3dx.compassmodel.repositories.CompassRepository;
import com.lanvebex.i3dx.compassservices.bo.Application;
import com.lanvebex.i3dx.compassservices.bo.Industry;
import com.lanvebex.i3dx.compassservices.bo.Solution;
import com.lanvebex.i3dx.compassservices.util.UserCompassPreferenceValidator;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Compass service class that deals with the data to be returned to the front end via rest endpoints.</p>
 */
public class CompassServices {
	/**
	 * Instance logger, so each service instance holds its own reference; output goes to the
	 * CompassServices category either way.
	 */
	private Logger _LOG = LoggerFactory.getLogger(CompassServices.class);

	private CompassRepository compassRepository;
	/**
	 * Created per service instance; its prerequisite() result feeds the application filter in
	 * retrieveApplicationsFor.
	 */
	private PackagingServices packagingServices = new PackagingServices();

	/**
	 * <p>Constructor for initializing compass repository instance.</p>
	 * @param compassRepository
	 */
	public CompassServices(CompassRepository compassRepository) {
		this.compassRepository = compassRepository;
	}

	/**
	 * Passes straight through to the repository with no conversion or logging.
	 */
	public String HelloWorld() {
		return compassRepository.helloWorld();
	}


	/**
	 * <p>Retrieve the list of industries from the dedicated repository and provide a collection of industries as services business object.</p>
	 * @return {@link Industry}
	 */
	public Set<Industry> retrieveIndustries() {
		_LOG.debug("Executing CompassServices : retrieveIndustries");
		return Industry.convertIndustry(compassRepository.retrieveIndustries());
	}

	/**
	 * <p>Retrieve the list of industry solutions from the dedicated repository and provide an industry instance as services business object with solutions loaded.</p>
	 * @param industryId
	 * @return {@link Industry}
	 */
	public Industry retrieveIndustrySolutions(String industryId) {
		_LOG.debug("Executing CompassServices : retrieveIndustrySolutions for the industry {}", industryId);
		return Industry.convertIndustrySolutions(compassRepository.retrieveIndustrySolutions(industryId));
	}
	
	/**
	 * <p>Retrieve the list of solution processes from the dedicated repository and provide a solution instance as services business object with processes loaded.</p>
	 * @param solutionId
	 * @return {@link Solution}
	 */
	public Solution retrieveSolutionProcesses(String solutionId) {
		_LOG.debug("Executing CompassServices : retrieveSolutionProcesses for the solution {}", solutionId);
		return Solution.convertSolutionProcesses(compassRepository.retrieveSolutionProcesses(solutionId));
	}
	
	/**
	 * <p>Retrieve the list of process roles from the dedicated repository and provide a process instance as services business object with roles loaded.</p>
	 * @param processId
	 * @return {@link com.lanvebex.i3dx.compassservices.bo.Process}
	 */
	public com.lanvebex.i3dx.compassservices.bo.Process retrieveProcessRoles(String processId) {
		_LOG.debug("Executing CompassServices : retrieveProcessRoles for the process {}", processId);
		return com.lanvebex.i3dx.compassservices.bo.Process.convertProcessRoles(compassRepository.retrieveProcessRoles(processId));
	}
	

	/**
	 * <p>Retrieve the applications of an industry and solution, filtered by the packaging prerequisites.</p>
	 * @param industryId
	 * @param solutionId
	 * @return {@link List<Application>}
	 */
	public List<Application> retrieveApplicationsFor(String industryId, String solutionId) {
		_LOG.debug("Executing CompassServices : retrieveApplicationsFor({}, {})", industryId, solutionId);
		// The prerequisite is fetched on every call, and each returned entity is wrapped in an
		// Application without copying its data.
		return compassRepository.retrieveApplications(industryId, solutionId, packagingServices.prerequisite())
				.stream().map(Application::new).collect(Collectors.toList());
	}
	
	/**
	 * <p>Validates and stores the user compass preference.</p>
	 * @param preference
	 */
	public void registerUserCompassPreference(String preference) {
		_LOG.debug("Executing CompassServices : registerUserCompassPreference()");
		// Validates the preference before storing it
		UserCompassPreferenceValidator.validate(preference);
		// Stores the preference
		compassRepository.registerUserCompassPreference(preference);
	}
	
	/**
	 * <p>Retrieves and validates the user compass preference.</p>
	 * @return the stored preference
	 */
	public String retrieveUserCompassPreference() {
			_LOG.debug("Executing CompassServices : retrieveUserCompassPreference()");
			// Validation runs on read as well, so a stored value that fails validation surfaces to
			// the caller as the validator's failure instead of being returned.
			String preference = compassRepository.retrieveUserCompassPreference();
			// Validates the retrieved preference
			UserCompassPreferenceValidator.validate(preference);
			return preference;
	}
}
