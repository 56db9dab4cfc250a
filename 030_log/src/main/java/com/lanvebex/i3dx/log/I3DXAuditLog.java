/*
 * Writes audit events as single-line JSON objects to the logger named "i3DXAuditLog". Each
 * logEvent call builds a main object with an ISO-8601 timestamp, the event name and whichever
 * request-context values the SLF4J MDC holds for the current thread. It then optionally nests the
 * caller's map under "data", converting each value to a JSON type. The MDC values must be put on
 * the calling thread before logEvent runs, as the servlet filters do; any that are missing are
 * left out of the object.
 */
package com.lanvebex.i3dx.log;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.Instant;
import java.util.Map;

import org.slf4j.MDC;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class I3DXAuditLog {

  /**
   * A separate named logger, so audit lines can be routed apart from the diagnostic LOGGER below.
   */
  private static XLogger LOGGER_AUDIT = XLoggerFactory.getXLogger("i3DXAuditLog");

  private static final XLogger LOGGER = XLoggerFactory.getXLogger(I3DXAuditLog.class);

  /**
   * These MDC keys are shared with the filters, which put values under them for buildMainObject to
   * read.
   */
  public static final String MDC_TENANT_KEY        = "tenant";
  public static final String MDC_SSOID_KEY         = "sso_id";
  public static final String MDC_CLIENTIP_KEY      = "client_ip";
  public static final String MDC_USERNAME_KEY      = "user_name";
  public static final String MDC_CLM_AGENT_ID_KEY  = "clm_agent_id";
  public static final String MDC_REQUEST_ID        = "request_id";

  private static final String EVENT_KEY = "event";
  private static final String TIMESTAMP_KEY = "timestamp_hr";
  private static final String USER_DATA_KEY = "data";

  /**
   * A null configuration gives a factory with default settings; a new builder is created from it
   * on every call, so no builder state is shared across threads.
   */
  private static final JsonBuilderFactory builderFactory = Json.createBuilderFactory(null);


  /**
   * Converts each map entry to a JSON member in the map's iteration order. Null values are skipped
   * with a debug line; unlisted types such as Short, Character or plain objects are logged as
   * errors and dropped, so one bad value never aborts the event.
   */
  private static JsonObjectBuilder buildDataObject(Map<String, ?> args) {

    final JsonObjectBuilder factory = builderFactory.createObjectBuilder();

    for (Map.Entry<String, ?> arg : args.entrySet())
    {
      String key = arg.getKey();
      Object value = arg.getValue();

      if (value == null)
      {
        LOGGER.debug("The data value of argument {} is null", key);
        continue;
      }

      if (value instanceof String)
      {
        factory.add(key, (String) value);
      }
      else if (value instanceof Boolean)
      {
        factory.add(key, (Boolean) value);
      }
      else if (value instanceof Float)
      {
        // Float is widened to double, so 0.1f is written as 0.10000000149011612.
        factory.add(key, ((Float) value).doubleValue());
      }
      else if (value instanceof BigDecimal)
      {
        factory.add(key, (BigDecimal) value);
      }
      else if (value instanceof BigInteger)
      {
        factory.add(key, (BigInteger) value);
      }
      else if (value instanceof Integer)
      {
        factory.add(key, ((Integer) value).intValue());
      }
      else if (value instanceof Double)
      {
        factory.add(key, (Double) value);
      }
      else if (value instanceof Long)
      {
        factory.add(key, (Long) value);
      }
      else if (value instanceof JsonObject)
      {
        final JsonObject candidate = (JsonObject) value;
        factory.add(key, candidate);
      }
      else if (value instanceof JsonArray)
      {
        final JsonArray candidate = (JsonArray) value;
        factory.add(key, candidate);
      }
      else
      {
        LOGGER.error("The data value type of argument {} is invalid", key);
      }
    }

    return factory;
  }

  /**
   * The timestamp is added before the null check, but the exception is thrown before anything is
   * logged, so a null event name produces no audit line.
   */
  private static JsonObjectBuilder buildMainObject(String eventName, Instant ts) {
    final JsonObjectBuilder factory = builderFactory.createObjectBuilder();

    factory.add(TIMESTAMP_KEY, ts.toString());

    if (eventName == null) {
      throw new NullPointerException("eventName is null");
    }
    factory.add(EVENT_KEY, eventName);

    addMDCToJSON(factory, MDC_TENANT_KEY, "tenant", eventName);
    addMDCToJSON(factory, MDC_SSOID_KEY, "sso_id", eventName);
    addMDCToJSON(factory, MDC_CLIENTIP_KEY, "client_ip", eventName);
    // The MDC user_name value is written under the JSON key "user_id"; every other key keeps its
    // MDC name.
    addMDCToJSON(factory, MDC_USERNAME_KEY, "user_id", eventName);
    addMDCToJSON(factory, MDC_CLM_AGENT_ID_KEY, "clm_agent_id", eventName);
    addMDCToJSON(factory, MDC_REQUEST_ID, "request_id", eventName);

    return factory;
  }

  private static void addMDCToJSON(JsonObjectBuilder factory, String mdcKey, String jsonKey, String eventName) {
    final String mdcValue = MDC.get(mdcKey);
    if (null != mdcValue) {
      factory.add(jsonKey, mdcValue);
    } else {
      LOGGER.debug("{} not found in MDC table for the event value: {}", mdcKey, eventName);
    }
  }

  /**
   * A null args map leaves out the "data" member entirely, while an empty map yields "data":{}.
   */
  public static void logEvent(String eventName, Map<String, ?> args) {
    final JsonObjectBuilder building = buildMainObject(eventName, Instant.now());
    if (args != null)
    {
      building.add(USER_DATA_KEY, buildDataObject(args));
    }

    JsonObject json = building.build();

    LOGGER_AUDIT.info(json.toString());
  }

  public static void logEvent(String eventName, Map<String, ?> args, int code, String message) {

    final JsonObjectBuilder building = buildMainObject(eventName, Instant.now());
    // error_code is always present in this overload; error_msg is present only when message is
    // non-null.
    building.add("error_code", code);
    if (message != null)
    {
      building.add("error_msg", message);
    }
    if (null != args) {
      building.add(USER_DATA_KEY, buildDataObject(args));
    }

    JsonObject json = building.build();

    LOGGER_AUDIT.info(json.toString());
  }
}
