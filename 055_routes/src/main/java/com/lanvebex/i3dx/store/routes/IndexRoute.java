/*
 * Serves two static HTML pages from the classpath: the root path returns the registration page and
 * /token returns the token page. Each handler reads its template line by line, puts the fixed
 * webapps path in place of a placeholder, logs the read time and returns the HTML with long
 * caching. Any failure while opening or reading the template becomes a 500 response with a JSON
 * error body and no caching.
 */
package com.lanvebex.i3dx.store.routes;

import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.rest.util.RestUtil;
import com.lanvebex.platform.restServices.RestService;

import jakarta.json.Json;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/")
public class IndexRoute extends RestService {

	private static final Logger logger = LoggerFactory.getLogger(IndexRoute.class);

	// Optional query parameters
	@GET
	@Produces(MediaType.TEXT_HTML)
	public Response get(
			@Context HttpServletRequest req,
			@DefaultValue("") @QueryParam("platform") String platformId,
			@DefaultValue("") @QueryParam("url") String urlString,
			@DefaultValue("") @QueryParam("service") String service) throws IOException {
		StringBuilder outputPage = new StringBuilder();

		// Every occurrence of the "<%= webappsPath %>" placeholder in the template is replaced by
		// this literal path.
		String webappsPath = "/enovia/webapps";
				
		String filePath = "webapps/Store/RegistrationPage.html";
		PCS pcs = new PCS("store-html");
		// If the resource is not found, the stream is null and the reader constructor throws, so
		// the catch below returns the 500 response.
		try (InputStream inputStream = IndexRoute.class.getClassLoader().getResourceAsStream(filePath);
				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
			String line;
			// readLine drops line terminators, so each line gets "\n" appended again, and a
			// non-empty page always ends with a newline.
			while ((line = reader.readLine()) != null) {
				outputPage.append(line
					.replace("<%= webappsPath %>", webappsPath)).append("\n");
			}
			// The timer is only logged after the whole file is read, so a failed read logs the
			// exception instead.
			pcs.lap("read file").log();
		} catch (Exception e) {
			logger.error("Exception in GET /AppsMntStore", e);
			// Errors use no-cache so a client does not keep a failure the way it keeps the
			// long-cached page.
			return Response.status(Status.INTERNAL_SERVER_ERROR)
				.entity(Json.createObjectBuilder()
					.add("error", "Server error: " + e.getMessage())
					.build().toString())
				.header(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON)
				.cacheControl(RestUtil.noCache()).build();
		}
		return Response.status(Status.OK).entity(outputPage.toString())
				.header(HttpHeaders.CONTENT_TYPE, MediaType.TEXT_HTML).cacheControl(RestUtil.longCache()).build();
	}

	@GET
	@Path("/token")
	@Produces(MediaType.TEXT_HTML)
	public Response get() throws IOException {
		StringBuilder outputPage = new StringBuilder();
		String webappsPath = "/enovia/webapps";
		String filePath = "webapps/Store/TokenPage.html";
		PCS pcs = new PCS("token-html");
		try (InputStream inputStream = IndexRoute.class.getClassLoader().getResourceAsStream(filePath);
				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
			String line;
			while ((line = reader.readLine()) != null) {
				outputPage.append(line.replace("<%= webappsPath %>", webappsPath)).append("\n");
			}
			pcs.lap("read file").log();
		} catch (Exception e) {
			logger.error("Exception in GET /AppsMntStore token", e);
			return Response.status(Status.INTERNAL_SERVER_ERROR)
				.entity(Json.createObjectBuilder()
					.add("error", "Server error: " + e.getMessage())
					.build().toString())
				.header(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON)
					.cacheControl(RestUtil.noCache()).build();
		}
		return Response.status(Status.OK).entity(outputPage.toString()).header(HttpHeaders.CONTENT_TYPE, MediaType.TEXT_HTML).cacheControl(RestUtil.longCache()).build();
	}
}
