package com.lanvebex.i3dx.appsservices;

import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.model.Service;
import com.lanvebex.i3dx.appsmodel.util.EnvPropertyUtil;
import com.lanvebex.i3dx.appsservices.util.URLUtil;
import com.calnera.apps.domain.util.FrameworkException;

/**
 * Utility class that handles additional services defined in <code>.properties</code> environment files.
 * 
 */
public class ServiceServices {

	/**
	 * Get the list of additional services not declared by (X)RM
	 * 
	 * @param context the current context
	 * @param myAppsURL the MyApps URL
	 * @param isPassportNTACallDisabled true if passport NTA call is disabled
	 * @return the list of additional services not declared by (X)RM
	 * @throws FrameworkException
	 */
	public static Service[] getAdditionalServices(final Matrix context, final String myAppsURL, boolean isPassportNTACallDisabled) throws FrameworkException {

		// These five services are part of every result; only the on-premise flag and the passport
		// flag change the extra entries.
		Service onepartService = new Service("onepart");
		onepartService.setUrl(EnvPropertyUtil.getOnePartURL(context.getContext()));
		onepartService.setServiceName(onepartService.getName());

		Service enoviav4Service = new Service("enoviav4");
		enoviav4Service.setUrl(EnvPropertyUtil.getENOVIAV4URL(context.getContext()));
		enoviav4Service.setServiceName(enoviav4Service.getName());

		Service enoviav5sService = new Service("enoviav5");
		enoviav5sService.setUrl(EnvPropertyUtil.getENOVIAV5URL(context.getContext()));
		enoviav5sService.setServiceName(enoviav5sService.getName());

		Service hpcService = new Service("hpc");
		hpcService.setUrl(URLUtil.enoviaToHPC(myAppsURL));
		hpcService.setServiceName(hpcService.getName());

		Service passportNTAService = new Service("3dpassportNTA");
		passportNTAService.setUrl(EnvPropertyUtil.getPassportURL(context.getContext()));
		passportNTAService.setServiceName(passportNTAService.getName());

		// Off premise: the list holds passport entries. On premise: it holds search and tagger
		// instead of 3dpassport.
		if (EnvPropertyUtil.isOnPremisse(context.getContext()) == false) {
			// With the NTA call disabled, the result keeps 3dpassportNTA and leaves out only
			// 3dpassport.
			if (isPassportNTACallDisabled == true) {
				// no 3dpassport service when passport NTA call is disabled
				return new Service[] { onepartService,
						enoviav4Service,
						enoviav5sService,
						hpcService,
						passportNTAService
			};				
			}

			// 3dpassport and 3dpassportNTA share the same passport URL and differ only by name.
			Service passportService = new Service("3dpassport");
			passportService.setUrl(EnvPropertyUtil.getPassportURL(context.getContext()));
			passportService.setServiceName(passportService.getName());

				return new Service[] { onepartService,
						enoviav4Service,
						enoviav5sService,
						hpcService,
						passportNTAService,
						passportService
			};
				} else {
			Service taggerService = new Service("tagger");
			// Tagger is served from the MyApps URL property, not from a URL of its own.
			taggerService.setUrl(EnvPropertyUtil.getProperty(context.getContext(), "MYAPPS_URL"));
			taggerService.setServiceName(taggerService.getName());

			Service searchService = new Service("search");
			searchService.setUrl(EnvPropertyUtil.getSearchURL(context.getContext()));
			searchService.setServiceName(searchService.getName());

				return new Service[] { onepartService,
						enoviav4Service,
						enoviav5sService,
						hpcService,
						searchService,
						taggerService,
						passportNTAService
			};
				}
					}
				}
