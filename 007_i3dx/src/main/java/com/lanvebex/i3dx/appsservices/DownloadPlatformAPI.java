package com.lanvebex.i3dx.appsservices;

import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.util.EnvPropertyUtil;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsservices.dto.DownloadPlatformLevelDto;
import com.lanvebex.i3dx.config.PackagingExtension;
import com.calnera.apps.domain.util.FrameworkException;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.json.JsonValue;
import jakarta.json.stream.JsonParsingException;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.CharsetUtils;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Download Platform JSON RPC API
 */
public class DownloadPlatformAPI {

  public static final String TYPE_CAA = "CAA";
  public static final String TYPE_CODE = "CODE";
  public static final String TYPE_CNT = "CNT";

  private static final Logger logger = LoggerFactory.getLogger(DownloadPlatformAPI.class);

  private final Matrix matrix;

  // error and status management
  private String url;
  private boolean success;
  private StatusLine status;
  private String responseBody;
  private JsonArray result;
  private String error;
  private String errorResult;

  /***
   * Create an instance of the service
   * @param matrix The matrix factory used to retrieve the download platform URL
   *
   */
  public DownloadPlatformAPI(Matrix matrix) {
    this.matrix = matrix;
    this.url = null;
    reset();
  }

  private void reset() {
    success = false;
    status = null;
    responseBody = "";
    result = null;
    error = "";
    errorResult = "";
  }

  /**
   * Check if the last action was a success
   * @return true on success, false otherwise
   */
  public boolean isSuccess() {
    return success;
  }

  /**
   * Return HTTP status code when calling download platform
   * @return status, may be null if the call was never issued
   */
  public StatusLine getStatus() {
    return status;
  }

  /**
   * Retrieve result of the call
   * @return JSON array, may be null
   */
  public JsonArray getResult() {
    return result;
  }

  /**
   * Set the result of the call
   * @param result Result of the API call
   */
  public void setResult(JsonArray result) {
    this.result = result;
  }

  /**
   * Get error message returned given by the API
   * @return error message
   */
  public String getError() {
    return error;
  }

  /**
   * Result of the call as string, may be a message on error
   * @return A string or an empty string
   */
  public String getErrorResult() {
    return errorResult;
  }

  /**
   * Millisecond timestamp used as the JSON-RPC id; two requests in the same millisecond get the
   * same id, which only matters because the response id is compared against it.
   */
  private String getUniqueID() {
    return Long.toString(new Date().getTime());
  }

  /**
   * The URL is looked up once and cached; a lookup failure is logged and turned into a
   * URISyntaxException so callers see a single exception type for a missing URL.
   */
  private String getDownloadPlatformURL() throws URISyntaxException {
    if (url==null || url.isEmpty()) {
      try {
          url = EnvPropertyUtil.getOnlineInstallURL(matrix.getContext());
      } catch (FrameworkException e) {
        logger.error("Cannot retrieve download platform URL", e);
      }
      if (url==null || url.isEmpty()) {
        logger.error("Download platform URL not found");
        throw new URISyntaxException("","Download Platform URL not found");
      }
    }
    return url;
  }

  /**
   * Call CodeLevelV4 API
   * @param clusterId VPM cluster
   * @param podId to be selected
   * @param processes to be checked for version
   * @param forwardedFor X-Forwarded-For header to be sent if not null
   * @param type product line type
   * @return Return true if result can be used, false otherwise
   * @throws URISyntaxException If the download platform URL cannot be retrieved
   * @throws IOException If an error occurs when connecting to the server
   */
  public boolean codeLevelStatus(String clusterId, String podId, Set<String> processes, String forwardedFor, String type) throws URISyntaxException, IOException {
    // Each process name present in RICH_PART is replaced by its mapped value before sending;
    // others pass through unchanged.
    JsonArrayBuilder nodes = Json.createArrayBuilder(); // List of processes where the trigram is given
    for (String process : processes) {
      if (PackagingExtension.RICH_PART.containsKey(process)) {
        process = PackagingExtension.RICH_PART.get(process); // Replace the rich part by the name of the process installed to check the code level
      }
      nodes.add(process);
    }
    JsonObjectBuilder params = Json.createObjectBuilder()
      .add("podID", podId) // Selected pod
      .add("processes", nodes) // List of processes with their trigram
      .add("type", type)
      .add("installs", Json.createArrayBuilder()); // Empty list of installs
    // clusterID is sent only when non-empty, letting the server apply its default otherwise.
    if (clusterId != null && !clusterId.isEmpty()) {
      params.add("clusterID", clusterId); // Selected cluster
    }
    // Send the request to Download Platform
    return post("CodeLevelV4::status", params, forwardedFor);
  }

  /**
   * Retrieve installation medias
   * @param clusterId VPM cluster
   * @param release software delivery for CAA orchestrators or Major Release Version (MRV) for the Experience Platform
   * @param codeLevel product code level for CAA orchestrators or Major Release Name (MRN) for the Experience Platform
   * @param processes to install (only for the experience platform)
   * @param forwardedFor X-Forwarded-For header to be sent if not null
   * @param selectedApp selected application
   * @param os Operating System (use "macos" or "win" or other if unknown)
   * @throws URISyntaxException If the download platform URL cannot be retrieved
   * @throws IOException If an error occurs when connecting to the server
   * @throws FrameworkException If matrix fails
   * @return Return true if result can be used, false otherwise
   */
  public boolean findAll(String clusterId, String release, String codeLevel, Set<String> processes, String forwardedFor, String selectedApp, String os) throws URISyntaxException, IOException, FrameworkException {
    JsonArrayBuilder nodes = Json.createArrayBuilder(); // List of processes where the trigram is given
    for (String process : processes) {
      if (PackagingExtension.RICH_PART.containsKey(process)) {
        process = PackagingExtension.RICH_PART.get(process); // Replace the rich part by the name of the process installed to check the code level
      }
      nodes.add(process);
    }
    JsonObjectBuilder params = Json.createObjectBuilder()
        .add("release", release)
        .add("processTrigrams", nodes)
        .add("codeLevel", codeLevel)
        .add("selectedApp", selectedApp)
        .add("os", os)
        .add("type", TYPE_CODE);
    if (clusterId != null && !clusterId.isEmpty()) {
      params.add("clusterID", clusterId);
    }
    // Send request to Download Platform
    boolean post = post("MediaV5::findAll", params, forwardedFor);
    // On macOS keep only the macOS installation medias
    if (getResult() != null) {
      JsonArrayBuilder cleanUp = Json.createArrayBuilder();
      for (int i = 0; i<getResult().size(); i++) {
        JsonObject jsonObject = getResult().getJsonObject(i);
        // For macOS only the medias whose name contains ".Mac64" are kept; for any other os every
        // entry is kept.
        if (!os.equals("macos") || jsonObject.getString("name").contains(".Mac64")) {
          cleanUp.add(jsonObject);
        }
      }
      // The filtered array replaces result but the returned flag is still the post outcome, so
      // true can come with an empty result.
      result = cleanUp.build();
    }
    return post;
  }

  /**
   * Retrieve installation medias
   * @param clusterId VPM cluster
   * @param release Major Release Version (MRV)
   * @param codeLevel Major Release Name (MRN)
   * @param processes to install (only for the experience platform)
   * @param forwardedFor X-Forwarded-For header to be sent if not null
   * @param type product line type
   * @return Return true if result can be used, false otherwise
   * @throws URISyntaxException If the download platform URL cannot be retrieved
   * @throws IOException If an error occurs when connecting to the server
   * @throws FrameworkException If matrix fails
   */
  public boolean findAll(String clusterId, String release, String codeLevel, Set<String> processes, String forwardedFor, String type) throws URISyntaxException, IOException, FrameworkException {
    JsonArrayBuilder nodes = Json.createArrayBuilder(); // List of processes where the trigram is given
    for (String process : processes) {
      if (PackagingExtension.RICH_PART.containsKey(process)) {
        process = PackagingExtension.RICH_PART.get(process); // Replace the rich part by the name of the process installed to check the code level
      }
      nodes.add(process);
    }
    JsonObjectBuilder params = Json.createObjectBuilder()
        .add("release", release)
        .add("processTrigrams", nodes)
        .add("codeLevel", codeLevel)
        .add("type", type);
    if (clusterId != null && !clusterId.isEmpty()) {
      params.add("clusterID", clusterId);
    }
    // Send the request to Download Platform
    return post("MediaV5::findAll", params, forwardedFor);
  }

  /**
   * Send method to JSON RPC
   * @param method to be called
   * @param params parameters of the call
   * @param forwardedFor Forwarded for headers if non null
   * @throws URISyntaxException If the download platform URL cannot be retrieved
   * @throws IOException If an error occurs when connecting to the server
   * @return Return true on success, false otherwise
   */
  private boolean post(String method, JsonObjectBuilder params, String forwardedFor) throws URISyntaxException, IOException {
    PCS pcs = new PCS("download-platform-request");
    logger.debug("Send request to Download Platform method {}", method);
    // Every call clears the previous status, body, result and errors, so the getters only ever
    // describe the most recent post.
    reset();

    String downloadPlatformURL = getDownloadPlatformURL();
    logger.debug("Download platform URL is {}", downloadPlatformURL);
    URIBuilder builder = new URIBuilder(downloadPlatformURL);

    URI uri = builder.build();
    logger.debug("Service called is {}", uri);
    pcs.lap("url");
    pcs.comment(uri.toString());

    // A new default client is created per request; both it and the response are closed by the
    // try block.
    CloseableHttpClient httpClient = HttpClients.createDefault();
    String id = getUniqueID();
    String entity = Json.createObjectBuilder().add("id", id).add("method", method).add("params", params).build().toString();
    HttpPost httpPost = new HttpPost(uri);
    logger.debug("Request body is\n{}", entity);
    httpPost.setEntity(new StringEntity(entity, CharsetUtils.get("UTF-8")));
    httpPost.setHeader("Content-type", "application/json; charset=UTF-8");
    httpPost.setHeader("Accept", "application/json");
    if (forwardedFor != null && !forwardedFor.isEmpty()) {
      httpPost.setHeader("X-Forwarded-For", forwardedFor);
    }
    pcs.lap("ready");
    try (CloseableHttpClient client = httpClient; CloseableHttpResponse resp = client.execute(httpPost)) {
      pcs.lap("request");
      status = resp.getStatusLine();
      logger.debug("Got response {}", status);
      HttpEntity resEntity = resp.getEntity();
      if (resEntity != null) {
        responseBody = EntityUtils.toString(resEntity);
        logger.debug("Response body is\n{}", responseBody);
      }

      // Any status other than 200 leaves success false and error empty, with the body still
      // available in responseBody.
      if (status.getStatusCode() == 200) {
        logger.debug("Parse download platform response body");
        try (JsonReader reader = Json.createReader(new StringReader(responseBody))) {
          JsonObject jsonObject = reader.readObject();
          JsonValue errorJson = jsonObject.get("error");
          // A missing "error" member makes get return null and this line throw a
          // NullPointerException, so the server must always send "error", even as JSON null.
          if (errorJson.getValueType() == JsonValue.ValueType.NULL) {

            // null == json:null => not an error
            String responseId = jsonObject.getString("id", "");
            // The request id is echoed back by JSON-RPC; on a mismatch success stays false and
            // result stays null even though the call returned 200.
            if (!responseId.equals(id)) {
              logger.error("Response id {} does not match with request id {}", responseId, id);
            } else {
              logger.debug("Response id {} matches", responseId);
              Object o = jsonObject.get("result");
              // An object result is wrapped in a one-element array so callers always read a
              // JsonArray; any other type (string, number, null) leaves result null while success
              // is still true.
              if (o instanceof JsonObject) {
                logger.debug("result is an object");
                result = Json.createArrayBuilder().add((JsonObject)o).build();
              } else if (o instanceof JsonArray) {
                logger.debug("result is an array");
                result = (JsonArray)o;
              }
              logger.debug("result = {}", result);
              success = true;
            }
          } else if (errorJson.getValueType() == JsonValue.ValueType.STRING) {
            error = jsonObject.getString("error", "");
            JsonValue jsonValue = jsonObject.get("result");
            if (jsonValue.getValueType() == JsonValue.ValueType.STRING) {
              // A non-string result alongside a string error leaves errorResult empty; only the
              // error text is kept.
              errorResult = jsonObject.getString("result", "");
            } else {
              logger.error("result is not a string");
            }
          } else {
            logger.error("error is not a string");
            // An error that is neither null nor a string (object, number) is recorded as the
            // literal text "null", so callers see a non-empty error.
            error = "null";
          }
        } catch (JsonParsingException e) {
          logger.error("Cannot parse download platform response", e);
          error = "Cannot parse download platform response ("+e.getMessage()+")";
        }
      } else {
        logger.error("Download Platform returned an error: {}", status);
      }
      pcs.lap("handle");
    }
    pcs.log();

    logger.debug("Done request to Download Platform method {}", method);
    return success;
  }

  /**
   * Parse the response of code level API (CodeLevelV4)
   * @param clusterId VPM cluster
   * @return Result as a map by code level
   */
  public Map<String, DownloadPlatformLevelDto> parseCodeLevelTest(String clusterId) throws JsonParsingException {

    // Groups the highest-place level of every stack by code level; result must be non-null, so
    // call only after a successful post.
    Map<String, DownloadPlatformLevelDto> map = new HashMap<>();

    for (int i = 0; i<result.size(); i++) {
      JsonObject jsonObject = result.getJsonObject(i);
      if (jsonObject == null) {
        continue;
      }
      JsonArray stacks = jsonObject.getJsonArray("stacks");
      if (stacks == null) {
        continue;
      }
      for (int j=0; j<stacks.size(); j++) {
        JsonObject stackObject = stacks.getJsonObject(j);
        JsonArray levels = stackObject.getJsonArray("levels");
        if (levels == null) {
          continue;
        }
        int place = 0;
        int iplace = 0;
        // Picks the level with the largest non-negative place; ties go to the later entry.
        // Example: places 2, 5, 5 select index 2.
        for (int k=0; k<levels.size(); k++) {
          JsonObject levelObject = levels.getJsonObject(k);
          int p = levelObject.getInt("place", -1);
          if (p<0) {
            continue;
          }
          if (p>=place) {
            iplace = k;
            place = p;
          }
        }
        // If no level has a place of 0 or more, index 0 is used anyway; an empty levels array
        // makes this null and the next line throws.
        JsonObject levelObject = levels.getJsonObject(iplace);
        String codeLevel = levelObject.getString("codeLevel", "");
        String release = levelObject.getString("release", "");
        JsonArray processes = levelObject.getJsonArray("processes");
        if (codeLevel.isEmpty() || release.isEmpty())
          continue;
        // The first stack seen for a code level fixes its release; later stacks with the same code
        // level only add processes.
        if (!map.containsKey(codeLevel)) {
          DownloadPlatformLevelDto dto = new DownloadPlatformLevelDto();
          dto.setCodeLevel(codeLevel);
          dto.setRelease(release);
          map.put(codeLevel, dto);
        }
        // A level without a "processes" array throws a NullPointerException here.
        for (int k = 0; k<processes.size(); k++) {
          String process = processes.getString(k);
          map.get(codeLevel).getProcess().add(process);
        }
        logger.debug("Found release {} and codeLevel {}", release, codeLevel);
      }
    }
    return map;
  }
}
