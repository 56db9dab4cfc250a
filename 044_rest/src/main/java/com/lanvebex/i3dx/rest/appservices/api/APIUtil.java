/*
 * Builds the REST layer's API locations and its JSON error responses. The URL and URI methods take
 * a base from the configured MyApps URL, or from a caller-supplied base in cloud mode, then append
 * the fixed API prefix and an optional path. Error methods come in two families. The plain ones
 * wrap one APIError with id, status, title and detail inside an "errors" array. The SingleError
 * ones emit a single "error" object holding only code and message. Each status shortcut funnels
 * into errorBuilder or singleErrorBuilder, which return a ResponseBuilder so callers can still add
 * headers before build().
 */
package com.lanvebex.i3dx.rest.appservices.api;

import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.util.EnvPropertyUtil;
import com.lanvebex.i3dx.appsservices.util.SecurityError;
import com.lanvebex.i3dx.appsservices.util.URLUtil;
import com.lanvebex.i3dx.rest.appservices.api.core.APIDocument;
import com.lanvebex.i3dx.rest.appservices.api.core.APIError;
import com.lanvebex.i3dx.rest.appservices.api.core.APIErrorArray;
import com.calnera.apps.domain.util.FrameworkException;

import jakarta.json.JsonException;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.stream.JsonParsingException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.ResponseBuilder;
import jakarta.ws.rs.core.Response.Status;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Date;

public class APIUtil {
	/**
	 * API prefix concatenated after the base, so the base string must end where the prefix can
	 * follow directly. Inside expressions such as apiURL.getPath() + URI this name means this
	 * string constant. In new URI(...) and in return types it still means java.net.URI.
	 */
	private static final String URI = "resources/AppsMngt/api/";
	
	public static String retrieveMyAppsURLFrom(HttpServletRequest request) {
		return String.format("%s://%s/enovia", request.getHeader("X-Forwarded-Proto"), request.getHeader("X-Forwarded-Host"));		
	}

	public static URL getApiPath(Matrix matrix) throws FrameworkException, MalformedURLException {
		return getApiUrl(matrix);
	}

	public static URL getApiPath(Matrix matrix, String path) throws FrameworkException, MalformedURLException {
		return getApiUrl(matrix, path);
	}

	/**
	 * In cloud mode the caller's baseUrl is used. Otherwise baseUrl is ignored and the base comes
	 * from the MyApps URL of the matrix context. Both branches end in a getApiUrl overload of the
	 * same shape.
	 */
	public static URL getApiPath(Matrix matrix, String baseUrl, String path) throws FrameworkException, MalformedURLException {
		if (EnvPropertyUtil.isCloud(matrix.getContext()))
			return getApiUrl(baseUrl, path);
		else
			return getApiUrl(matrix, path);
	}

	/**
	 * The MyApps URL is passed through URLUtil.removePort and URLUtil.addSlashIfNeeded, then
	 * parsed once, so a malformed base fails here with MalformedURLException. The prefix is then
	 * concatenated to the URL's string form and parsed again.
	 */
	public static URL getApiUrl(Matrix matrix) throws FrameworkException, MalformedURLException {
		URL apiURL = new URL(URLUtil.addSlashIfNeeded(URLUtil.removePort(EnvPropertyUtil.getMyAppsURL(matrix.getContext()))));
		return new URL(apiURL + URI);
	}

	public static URL getApiUrl(Matrix matrix , String path) throws FrameworkException, MalformedURLException {
		URL apiURL = new URL(URLUtil.addSlashIfNeeded(URLUtil.removePort(EnvPropertyUtil.getMyAppsURL(matrix.getContext()))));
		return new URL(apiURL + URI + URLUtil.stripFirstSlash(path));
	}

	public static URL getApiUrl(String baseUrl, String path) throws FrameworkException, MalformedURLException {
		URL apiURL = new URL(URLUtil.addSlashIfNeeded(URLUtil.removePort(baseUrl)));
		return new URL(apiURL + URI + URLUtil.stripFirstSlash(path));
	}

	public static URI getApiUri(Matrix matrix) throws FrameworkException, MalformedURLException, URISyntaxException {
		URL apiURL = new URL(URLUtil.addSlashIfNeeded(URLUtil.removePort(EnvPropertyUtil.getMyAppsURL(matrix.getContext()))));
		return new URI(apiURL.getPath() + URI);
	}

	public static URI getApiUri(Matrix matrix , String path) throws FrameworkException, MalformedURLException, URISyntaxException {
		URL apiURL = new URL(URLUtil.addSlashIfNeeded(URLUtil.removePort(EnvPropertyUtil.getMyAppsURL(matrix.getContext()))));
		return new URI(apiURL.getPath() + URI + URLUtil.stripFirstSlash(path));
	}
	
	/**
	 * Error id is the current time in milliseconds as text, so errors created within the same
	 * millisecond share an id.
	 */
	private static String id() {
    return Long.toString((new Date()).getTime());
  }

  /**
   * Builds a document whose "errors" array holds exactly one error. The status is also written
   * into the body as its numeric text, e.g. BAD_REQUEST gives "400". A null code, title, detail or
   * meta is left out by APIError.toJsonBuilder. The entity is the serialized JSON string, not a
   * JSON object.
   */
  public static ResponseBuilder errorBuilder(Status status, String code, String title, String detail, JsonObjectBuilder meta) {
    return Response.status(status).entity(
        APIDocument.builder()
          .errors(
            APIErrorArray.builder()
              .add(
                APIError.builder()
                  .id(id())
                  .code(code)
                  .status(Integer.toString(status.getStatusCode()))
                  .title(title)
                  .detail(detail)
                  .meta(meta)
                  .build()
              )
              .build()
          )
          .build()
          .toJson()
    );
  }
  
  /**
   * Builds the compact form: a top-level "error" object carrying at most code and message, with no
   * id, status, title or detail. The HTTP status is set only on the response itself.
   */
  public static ResponseBuilder singleErrorBuilder(Status status, String code, String message, JsonObjectBuilder meta) {
	  return Response.status(status)
	  .entity(
	      APIDocument.builder().error(
		      APIError.builder()
		  	  .code(code)
		  	  .message(message)
		  	  .build())
		      .build()
		      .toJson()
		      );
	  
  }

  public static Response singleError(Status status, String code, String message, JsonObjectBuilder meta) {
	  return singleErrorBuilder(status, code, message, meta).build();	  
  }
  
  public static Response error(Status status, String code, String title, String detail, JsonObjectBuilder meta) {
    return errorBuilder(status, code, title, detail, meta).build();
  }

  public static Response badRequest(String code, String title, String detail, JsonObjectBuilder meta) {
    return error(Status.BAD_REQUEST, code, title, detail, meta);
  }
  
  public static Response badRequestSingleError(String code, String message, JsonObjectBuilder meta) {
	  return singleError(Status.BAD_REQUEST, code, message, meta);
  }
  
  /**
   * Uses the fixed code MYA106, the same code forbiddenSingleError(String) sends with a 403.
   */
  public static Response badRequestSingleError(String message) {
	  return badRequestSingleError("MYA106", message, null);
  }
  
  /**
   * Plain-form 400 with no code. The body has an id, status "400", title "Bad Request" and the
   * given detail.
   */
  public static Response badRequest(String detail) {
    return badRequest(null, "Bad Request", detail, null);
  }

  /**
   * The JSON helpers from here on come in pairs. The plain variant puts a category in title and
   * the explanation in detail. The SingleError variant merges them into one message and adds a
   * fixed MYA code.
   */
  public static Response JsonTypeError(String attribute) {
    return badRequest(null, "JSON type error", "JSON '" + attribute + "' attribute has wrong type", null);
  }

  public static Response JsonTypeSingleError(String attribute) {
	return badRequestSingleError("MYA101", "JSON '" + attribute + "' attribute has wrong type", null);
  }  

  /**
   * The exception message is used unchanged as detail. If it is null, the detail field is left out
   * of the body.
   */
  public static Response JsonParsingError(JsonParsingException e) {
    return badRequest(null, "JSON parsing error", e.getMessage(), null);
  }

  public static Response JsonParsingSingleError(JsonParsingException e) {
	    return badRequestSingleError("MYA105", "JSON parsing error " + e.getMessage(), null);	    
  }

  public static Response JsonError(JsonException e) {
    return badRequest(null, "JSON error", e.getMessage(), null);
  }

  public static Response JsonSingleError(JsonException e) {
    return badRequestSingleError("MYA103", "JSON error : " + e.getMessage(), null);
  }

  public static Response JsonMissingAttributeError(String attribute) {
    return badRequest(null, "JSON data error", "JSON attribute '" + attribute + "' is missing", null);
  }
  
  public static Response JsonMissingAttributeSingleError(String attribute) {
	    return badRequestSingleError("MYA102", "JSON attribute '" + attribute + "' is missing", null);
	  }  

  public static Response unauthorized(String code, String title, String detail, JsonObjectBuilder meta) {
    return error(Status.UNAUTHORIZED, code, title, detail, meta);
  }

  public static Response unauthorizedSingleError(String code, String message, JsonObjectBuilder meta) {
	    return singleError(Status.UNAUTHORIZED, code, message, meta);
	  }
  
  public static Response forbidden(String code, String title, String detail, JsonObjectBuilder meta) {
    return error(Status.FORBIDDEN, code, title, detail, meta);
  }

  public static Response forbiddenSingleError(String code, String message, JsonObjectBuilder meta) {
	    return singleError(Status.FORBIDDEN, code, message, meta);
  }

  public static Response forbiddenSingleError(String message) {
	    return forbiddenSingleError("MYA106", message, null);
  }
  
  public static Response forbidden(String detail) {
    return forbidden(null, "Forbidden", detail, null);
  }

  /**
   * Plain 403 with a fixed detail. The SingleError twin sends the same text as its message, with
   * code MYA106.
   */
  public static Response forbiddenClientGeneratedID() {
    return forbidden("Client-generated IDs are not supported for this resource");
  }
  
  public static Response forbiddenClientGeneratedIDSingleError() {
	    return forbiddenSingleError("Client-generated IDs are not supported for this resource");
  }  

  public static Response notFound(String code, String title, String detail, JsonObjectBuilder meta) {
    return error(Status.NOT_FOUND, code, title, detail, meta);
  }

  public static Response notFoundSingleError(String code, String message, JsonObjectBuilder meta) {
	    return singleError(Status.NOT_FOUND, code, message, meta);
  }
  
  public static Response notFound(String type, String objectId) {
    return notFound(null, "Object not found", "Object of type '" + type + "' with id '" + objectId + "' cannot be found", null);
  }

  public static Response notFoundSingleError(String type, String objectId) {
	  return notFoundSingleError("MYA105", "Object of type '" + type + "' with id '" + objectId + "' cannot be found", null);
  }

  public static Response conflict(String code, String title, String detail, JsonObjectBuilder meta) {
      return error(Status.CONFLICT, code, title, detail, meta);
  }

  /**
   * The three-argument conflict is the compact single-error form. Passing four arguments selects
   * the plain form instead.
   */
  public static Response conflict(String code, String message, JsonObjectBuilder meta) {
	  return singleError(Status.CONFLICT, code, message, meta);
  }  

  public static Response JsonResourceIdConflict(String attribute) {
    return conflict(null, "Resource ID conflict", "Attribute '" + attribute + "' has wrong value", null);
  }

  public static Response JsonResourceTypeConflict(String attribute) {
    return conflict(null, "Resource type conflict", "Attribute '" + attribute + "' has wrong value", null);
  }  

  public static Response JsonResourceTypeConflictSingleError(String attribute) {
	return conflict("MYA107", "Attribute '" + attribute + "' has wrong value", null);
  }
  
  public static Response internalServerError(String code, String title, String detail, JsonObjectBuilder meta) {
      return error(Status.INTERNAL_SERVER_ERROR, code, title, detail, meta);
  }
  
  public static Response internalServerErrorSingleError(String code, String message, JsonObjectBuilder meta) {
      return singleError(Status.INTERNAL_SERVER_ERROR, code, message, meta);
  }  

  public static Response internalServerError(String detail) {
    return internalServerError(null, "Internal Server Error", detail, null);
  }

  public static Response internalServerErrorSingleError(String message) {
    return internalServerErrorSingleError("MYA107", message, null);
  }
  
  /**
   * Detail comes from e.getMessage(), so an exception without a message produces an error with no
   * detail field.
   */
  public static Response internalServerError(Exception e) {
	return internalServerError(e.getMessage());
  }

  public static Response internalServerErrorSingleError(Exception e) {
	  return internalServerErrorSingleError("MYA107", e.getMessage(), null);
  }  
  
  /**
   * Resolves 501 through Status.fromStatusCode rather than a named constant, then follows the
   * plain error path.
   */
  public static Response notImplemented(String code, String title, String detail, JsonObjectBuilder meta) {
      return error(Status.fromStatusCode(501), code, title, detail, meta);
  }
  
  /**
   * Translates a SecurityError's message into a REST code. CSRF001, CSRF002 and CSRF003 map to
   * MYA201, MYA202 and MYA203, and any other message maps to MYA204.
   */
  public static String getErrorCSRF(SecurityError e) {
		String result = "";
		// A switch on a String throws NullPointerException when getMessage() returns null, so the
		// default branch only covers unknown non-null messages.
		switch(e.getMessage()) {		
			case "CSRF001": result = "MYA201"; break;
			case "CSRF002": result = "MYA202"; break;
			case "CSRF003": result = "MYA203"; break;
			default:        result = "MYA204";    
		}
		return result;
  }
  
  /**
   * Derives an upper-case platform tag from the X-Forwarded-Host header. A null request or a
   * missing header returns an empty string.
   */
  public static String getPlatformFromReq(HttpServletRequest req) {
	  String retVal = "";
	  if (req != null) {
		  if (req.getHeader("X-Forwarded-Host") != null) {
			  // Keeps the text before the first hyphen and upper-cases it, e.g. "dev-node" becomes
			  // "DEV". If the value has no hyphen, or starts with one, the pattern does not match
			  // and the whole value is upper-cased.
			  retVal = req.getHeader("X-Forwarded-Host").replaceAll("^([^-]+)-.*$", "$1").toUpperCase();			  
			}  
		}
	  return retVal;
  }
}
