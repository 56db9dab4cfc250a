package com.lanvebex.i3dx.rest.appservices;
import com.lanvebex.i3dx.appsmodel.cache.Cache;
import com.lanvebex.i3dx.appsmodel.collections.AccessControls;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.admin.Product;
import com.lanvebex.i3dx.appsmodel.model.Application;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.util.ComputingEnvironmentUtil;
import com.lanvebex.i3dx.appsmodel.util.ApplicationComparator;
import com.lanvebex.i3dx.appsmodel.util.EnvPropertyUtil;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsservices.AppsServices;
import com.lanvebex.i3dx.appsservices.util.NLSCatalog;
import com.lanvebex.i3dx.appsservices.util.PODUtil;
import com.lanvebex.i3dx.rest.appsmngttypes.Compass;
import com.lanvebex.i3dx.rest.appsmngttypes.CompassFavoriteApps;
import com.lanvebex.i3dx.rest.appsmngttypes.CompassRoleList;
import com.lanvebex.i3dx.rest.appsmngttypes.CompassSection;
import com.lanvebex.i3dx.rest.appsmngttypes.CompassSuggestions;
import com.lanvebex.i3dx.rest.appsmngttypes.CompassWrapper;
import com.lanvebex.i3dx.rest.appsmngttypes.Quadrant;
import com.lanvebex.i3dx.rest.util.RestResponse;
import com.lanvebex.i3dx.rest.util.RestUtil;
import com.lanvebex.platform.restServices.RestService;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RESTful web service
 *
 * Provides APIs to get information about computing environments and applications
 * Provides APIs to check access to applications
 * Provides accesses to Services
 *
 *
 */
@Path ("/apps")
public class AppsResource extends RestService {

	/** Logger */
	private static final Logger    logger = LoggerFactory.getLogger(AppsResource.class);



	/**
	 * RESTful webservice to get a Compass (public compass).
	 * @param  req request
	 * @return     Response in JSON format
	 * @throws MatrixException
	 * @throws IOException
	 */
	@GET
	@Path("/public/compass")
	@Produces({ "application/ds-json", "application/json", "application/xml" })
	public Response getCompassNotAuthenticated(@Context HttpServletRequest req) throws MatrixException, IOException {
		PCS pcs = new PCS("get-apps-compass-public");
		NLSCatalog cat = new NLSCatalog("i3DXAppsMngt", req.getLocale());
		Matrix matrix = new Matrix();
		try {
			// Authenticate as DBAdmin
			matrix.authenticateAsDBAdmin();
			boolean isCloud = EnvPropertyUtil.isCloud(matrix.getContext());
			logger.info(RestUtil.dump(req, matrix));
			matrix.beginTransactionReadWrite();
			pcs.lap("transaction");
			Compass compass = new Compass();
			compass.setCode(0);
			AppsServices services = new AppsServices(req, matrix);
			// Cloud flag is the negation of on-premises, independent of the isCloud value read
			// from the context above.
			compass.setCloud(services.isOnPremises() ? false : true);
			CompassRoleList role = new CompassRoleList();
			role.setTitle(cat.getMessage("compass.role.title"));
			role.setClosed(false);
			role.setNoroles(cat.getMessage("compass.role.norole"));
			compass.setRoles(role);
			CompassSuggestions suggestion = new CompassSuggestions();
			suggestion.setTitle(cat.getMessage("compass.suggestions.title"));
			suggestion.setClosed(true);
			compass.setSuggestions(suggestion);
			// EnumMap iterates in Quadrant declaration order, so sections are appended to the
			// compass in that fixed order regardless of insertion order.
			EnumMap<Quadrant, CompassSection> quadrants = new EnumMap<>(Quadrant.class);
			for (Quadrant quadrant : Quadrant.values()) {
				CompassSection section = new CompassSection();
				section.setQuadrant(quadrant);
				// PLAY uses one catalog entry for both title and empty text; the other quadrants
				// build keys from their lower-cased name, e.g. "compass.<name>.title" and
				// "compass.<name>.noapps".
				if (quadrant.equals(Quadrant.PLAY)) {
					String roadAheadTitle = cat.getMessage("compass.play.title");
					section.setTitle(roadAheadTitle);
					section.setNoapps(roadAheadTitle);
				} else {
					section.setTitle(cat.getMessage("compass." + quadrant.toString().toLowerCase() + ".title"));
					section.setNoapps(cat.getMessage("compass." + quadrant.toString().toLowerCase() + ".noapps"));
				}
				section.setClosed(false);
				quadrants.put(quadrant, section);
			}
			for (Map.Entry<Quadrant, CompassSection> entry : quadrants.entrySet()) {
				Quadrant quadrant = entry.getKey();
				CompassSection section = entry.getValue();
				List<CompassSection> sections = getSection(quadrant, compass);
				sections.add(section);
			}
			List<Application> applications = AppsServices.getLMAApplicationsCached(matrix, services.isOnPremises());
			logger.debug("Applications {} ", applications);
			compass = fillLMASection(compass, applications, cat, services.getMyappsIconURL());
			logger.debug("Applications {} ", applications);
			pcs.lap("urls");
			CompassFavoriteApps favT = new CompassFavoriteApps();
			favT.setTitle(cat.getMessage("compass.favorite.title"));
			favT.setClosed(true);
			favT.setNoapps(cat.getMessage("compass.favorite.noapps"));
			// An empty string rather than null, so a public caller always gets a favorites section
			// with no apps.
			favT.setApps("");
			compass.setFavorite(favT);
			compass.setBuild(PODUtil.getBuildTransactionID());
			// Sorting happens after fillLMASection has already used the list, so the section
			// contents come from the unsorted order.
			Collections.sort(applications, new ApplicationComparator(req.getLocale()));
			pcs.lap("sort");
			String iFWEnodeURL = services.getIfweURL();
			String myApp3DSpaceURL = services.getMyappsIconURL();
			ComputingEnvironment env = ComputingEnvironmentUtil.fetchLatestPublicPlatforms(matrix);
			// Services are set only when a latest public platform exists and the cached lookup
			// returns a value; otherwise the compass is returned without services.
			if (env != null) {
				com.lanvebex.i3dx.rest.appsmngttypes.CompassServices compassServicesCached = getCompassServicesCached(matrix, null, cat,myApp3DSpaceURL, iFWEnodeURL, env.getName(), isCloud);
				if (compassServicesCached != null)
					compass.setServices(compassServicesCached);
			}
			CompassWrapper roles = new CompassWrapper();
			roles.setTitle(cat.getMessage("compass.wrapper.roles"));
			roles.setClosed(false);
			compass.setWrapperRole(roles);
			CompassWrapper mp = new CompassWrapper();
			mp.setTitle(cat.getMessage("compass.wrapper.mp"));
			mp.setClosed(false);
			compass.setWrapperMP(mp);
			pcs.lap("lma");
			matrix.commit();
			pcs.lap("commit").log();
			return RestResponse.success(compass, req, pcs, RestUtil.noCache()).build();
		} catch (Exception e) {
			logger.error("Exception in /apps/public/compass", e);
			// Rolls back only if a transaction was opened; a failure during authentication or
			// before beginReadWrite leaves nothing to abort.
			matrix.abortIfActive();
			return RestResponse.abortSevere(matrix, cat);
		} finally {
			// The context is shut down on every exit, success or failure, so this runs after the
			// commit or the abort has already ended the transaction.
			matrix.getContext().shutdown();
		}
	}

	// Both conditions required: the app must be flagged A2x and its name must appear in the
	// enabled set.
	private boolean isA2xAppEnabled(Application app, Set<String> a2xappNames) {
		return app.isA2x() && a2xappNames.contains(app.getName());
	}
	/*
	 * Return True If :
	 *   - an application is custom and is associated to a product
	 *   -or an application is not custom
	 */
	private boolean validApp(Map<Product, Product> myomaps, Application app) {
		// Precedence groups this as (custom and mapped) or not custom: a non-custom app always
		// passes, a custom app passes only if its name keys a Product in the map.
		return app.isCustom() && myomaps.containsKey(new Product(app.getName())) || !app.isCustom();
	}


	// Names absent from the map are dropped, and duplicates collapse because the result is a set.
	private Set<Application> toApps(Map<String, Application> applications, Set<String> key) {
		return key.stream().filter(applications::containsKey)
		.map(applications::get).collect(Collectors.toSet());
	}

	// Records the timestamp for the given key in the "compass" performance cache
	private void updatePCSCompass(String key, long timestamp) {
		// Assumes the "compass" entry already exists and is a mutable map; a missing entry fails
		// with a NullPointerException here.
		Map compass = (Map) Cache.pcs.get("compass");
		compass.put(key, timestamp);
	}
	private boolean isAutorized(Matrix matrix, ComputingEnvironment env) {
		// Authorized when no environment is given or it is named "onpremise" in any case; only
		// other environments are checked against their geo.
		return env == null || "onpremise".equalsIgnoreCase(env.getName()) ||  AccessControls.hasAuthorizationGeoExternaResources(matrix, env.getGeo());
	}
}
