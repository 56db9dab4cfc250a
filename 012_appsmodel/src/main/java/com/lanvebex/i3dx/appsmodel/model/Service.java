/*
 * Models one service of a computing environment as a business object with string attributes for
 * URL, credentials, version, user, key, roles and similar settings. Objects built from an
 * environment are named "<environment>_<service>" and record both parts as attributes. Display
 * names come from a small lookup table that each instance fills on first use, and public status is
 * decided by membership in a fixed list of lower-case names.
 */
package com.lanvebex.i3dx.appsmodel.model;

import com.lanvebex.i3dx.appsmodel.AppsMngtConstants;
import com.lanvebex.i3dx.appsmodel.matrix.BusinessObject;
import com.lanvebex.i3dx.appsmodel.matrix.IBusinessObject;

import java.util.Arrays;
import java.util.HashMap;

public class Service extends BusinessObject {
	/**
	 * All entries are lower case, because isPublic lowercases the service name before looking it
	 * up.
	 */
	private static final String[] PUBLIC_SERVICES = {
		AppsMngtConstants.ServiceName.SWYM.toString().toLowerCase(),
		AppsMngtConstants.ServiceName.SPACE.toString().toLowerCase(),
		"3dpassport",
		"3dcompass",
		"exchange",
		"sourcing",
		"prodscheduling",
		"globe",
		"materials",
		"3dnetwork",
		"3dplan",
		"bioexperiment",
		"configrulesolver",
		"usersgroup",
		"3dportfolio",
		"softproducersystems",
	    "orderdatamgmt",
		AppsMngtConstants.ServiceName.DRIVE.toString().toLowerCase(),
	    "laboratory"
	};

	/**
	 * Filled lazily per instance by getServiceDisplayName.
	 */
	private HashMap<String, String> _servicesDisplayName = new HashMap<>();

	public static final String BO_TYPE = "CEnv Service";
	
	public static final String ATTR_TYPE   = "Service Type";
	public static final String ATTR_NAME   = "Service Name";
	public static final String ATTR_ENV    = "Service CEnv";
	public static final String ATTR_URL    = "Service URL";
	public static final String ATTR_CRED   = "Service Credentials";
	public static final String ATTR_PNOSYNC= "Service PnOSync";	
	public static final String ATTR_WSURL  = "Service WsUrl";
	public static final String ATTR_TICKET  = "Service Ticket";
	public static final String ATTR_VERSION= "Service Version";
	public static final String ATTR_USER   = "Service User";
	public static final String ATTR_KEY    = "Service Key";
	public static final String ATTR_ROLES    = "Service Roles";

	public final String getComputingEnvironment() {
		return getAttribute(ATTR_ENV);
	}
	
	public final void setComputingEnvironment(final String name) {
		setAttribute(ATTR_ENV, name);
	}
	
	public final void setComputingEnvironment(final ComputingEnvironment ce) {
		setAttribute(ATTR_ENV, ce.getName());
	}
	
	public final String getUrl() {
		return getAttribute(ATTR_URL);
	}

	public final void setUrl(final String url) {
		setAttribute(ATTR_URL, url);
	}

	public final String getCredentials() {
		return getAttribute(ATTR_CRED);
	}

	public final void setCredentials(final String cred) {
		setAttribute(ATTR_CRED, cred);
	}

	public final String getVersion() {
		return getAttribute(ATTR_VERSION);
	}

	public final void setVersion(final String version) {
		setAttribute(ATTR_VERSION, version);
	}

	public final String getUser() {
		return getAttribute(ATTR_USER);
	}

	public final void setUser(final String user) {
		setAttribute(ATTR_USER, user);
	}	
	
	public final String getPnoSync() {
		return getAttribute(ATTR_PNOSYNC);
	}

	public final void setPnoSync(final String pno) {
		setAttribute(ATTR_PNOSYNC, pno);
	}
	
	public final String getWsurl() {
		return getAttribute(ATTR_WSURL);
	}

	public final void setWsurl(final String wsurl) {
		setAttribute(ATTR_WSURL, wsurl);
	}
	
	public final String getTicketUri() {
		return getAttribute(ATTR_TICKET);
	}

	public final void setTicketUri(final String ticketUri) {
		setAttribute(ATTR_TICKET, ticketUri);
	}
	
	public final String getServiceName() {
		return getAttribute(ATTR_NAME);
	}
	
	public final void setServiceName(final String name) {
		setAttribute(ATTR_NAME, name);
	}
	
	public final String getKey() {
		return getAttribute(ATTR_KEY);
	}
	
	public final void setKey(final String key) {
		setAttribute(ATTR_KEY, key);
	}

	public final String getRoles() {
		return getAttribute(ATTR_ROLES);
	}

	public final void setRoles(final String roles) {
		setAttribute(ATTR_ROLES, roles);
	}

	/**
	 * Revision is fixed to "-"; every attribute is declared empty.
	 */
	public Service(final String serviceName) {
		super(BO_TYPE, serviceName, "-");
		setAttribute(ATTR_NAME);
		setAttribute(ATTR_ENV);
		setAttribute(ATTR_URL);
		setAttribute(ATTR_CRED);
		setAttribute(ATTR_VERSION);
		setAttribute(ATTR_USER);
		setAttribute(ATTR_PNOSYNC);
		setAttribute(ATTR_WSURL);
		setAttribute(ATTR_TICKET);
		setAttribute(ATTR_KEY);
		setAttribute(ATTR_ROLES);
	}
	
	/**
	 * Starts with an empty name and then replaces it, so the final name comes from buildName.
	 */
	public Service(final ComputingEnvironment ce, final String serviceName) {
		this("");
		setName(buildName(ce, serviceName));
		setComputingEnvironment(ce);
		setServiceName(serviceName);
	}
	
	public Service(final IBusinessObject bo) {
		super(bo);
		// Runs after the copy so the loaded values are not treated as pending updates.
		this.resetUpdatedAttributes();
	}
	
	@Override
	public void hydrate(final IBusinessObject bo) {
		super.hydrate(bo);
		this.resetUpdatedAttributes();
	}
	
	public static String buildName(final ComputingEnvironment ce, final String serviceName) {
		// For example, environment "prod" and service "swym" give "prod_swym".
		return ce.getName() + '_' +serviceName;
	}
	
	/**
	 * Keys are lower case, matching the lowercased lookup; several aliases map to the same display
	 * name.
	 */
	private void _setServicesDisplayName() {
		_servicesDisplayName.put("design", "3DDesign");
		_servicesDisplayName.put("3ddesign", "3DDesign");
		_servicesDisplayName.put("drive", "3DDrive");
		_servicesDisplayName.put("swym", "3DSwym");
		_servicesDisplayName.put("3dpassport", "3DPassport");
		_servicesDisplayName.put("space", "3DSpace");
		_servicesDisplayName.put("search", "3DSearch");
		_servicesDisplayName.put("3dsearch", "3DSearch");
		_servicesDisplayName.put("passport", "3DPassport");
		_servicesDisplayName.put("rtc", "3DMessaging");
		_servicesDisplayName.put("hpc", "3DComputeOrchestration");
		_servicesDisplayName.put("tagger", "6WTags");
		_servicesDisplayName.put("onepart", "OnePart");
		_servicesDisplayName.put("ebom", "e3DBOM");
		_servicesDisplayName.put("3ddashboard", "3DDashboard");
		_servicesDisplayName.put("spacontentoptimizer", "SPAContentOptimizer");
		_servicesDisplayName.put("drive", "3DDrive");
		_servicesDisplayName.put("3dcompass","3DCompass");
	}

	public final String getServiceDisplayName() {
		// The table is filled on the first call only, since afterwards it is never empty.
		if(_servicesDisplayName.isEmpty()) {
			_setServicesDisplayName();
		}
		// Requires a service name to be set; the lookup is case-insensitive through lowercasing.
		String name = getServiceName().toLowerCase();

		String displayName = _servicesDisplayName.get(name);

		if(displayName == null) {
			// Unknown services fall back to the lowercased name; for example "SWYM" gives
			// "3DSwym", while "Foo" gives "foo".
			displayName = name;
		}
		return displayName;
	}

	public final Boolean isPublic() {
		// Matching is case-insensitive; for example "3DPassport" is public because "3dpassport" is
		// in the list.
		return Arrays.asList(PUBLIC_SERVICES).contains(this.getServiceName().toLowerCase());
	}
	
}
