package com.lanvebex.i3dx.appssynchro.synchro;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Helpers shared by the command-line tools
 */
public class Util {

	/**
	 * Base url of the AppsMngt services from the 3DCompass url given on the command line
	 * (e.g. https://host/enovia gives https://host/enovia/resources/AppsMngt/)
	 * @param url 3DCompass url
	 * @return the services base url, ending with a separator
	 * @throws URISyntaxException when the url is not a valid URI
	 */
	public static String build3DCompassUrl(String url) throws URISyntaxException {
		return new URI(url.replaceAll("/+$", "") + "/resources/AppsMngt/").toString();
	}
}
