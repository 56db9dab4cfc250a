/*
 * Builds JSON notification strings and sends them to the client through the MQL notice command.
 * Both report methods turn their inputs into a data value and a flat string object of extras. They
 * hand these to buildFSMPMessage, which wraps them as type, data and debug fields behind a fixed
 * marker prefix. Each report method then runs the notice with that message as its only argument
 * and logs it at debug level.
 */
package com.lanvebex.i3dx.kwe;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonValue;

import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class MessagingUtil {

  private static final XLogger LOGGER = XLoggerFactory.getXLogger(MessagingUtil.class);
  private static final JsonBuilderFactory builderFactory = Json.createBuilderFactory(null);


  public static String buildFSMPMessage(String subType, JsonValue dataObject, JsonObject extras) {
    JsonObjectBuilder noticeObject = builderFactory.createObjectBuilder();
    noticeObject.add("type", subType);
    noticeObject.add("data", dataObject);
    noticeObject.add("debug", extras);
    String message = "#FSMP#" + noticeObject.build().toString();
    return message;
  }
  
  /**
   * Each id should carry a one-letter prefix. For example, "B1234" becomes kind "bo" with pid
   * "1234", "R55" becomes kind "rel" with pid "55", and "X9" is sent unchanged with kind "undef".
   * An empty id list still sends a notice whose data array is empty.
   */
  public static void reportModifiedObjects(Context context, List<String> ids, Map<String,String> extras) throws MatrixException {
    JsonArrayBuilder arrayObject = builderFactory.createArrayBuilder();
    for (String id : ids) {
      JsonObjectBuilder objectBuilder = builderFactory.createObjectBuilder();
      String raw = id;
      if(raw.startsWith("B")) { // physical ID
        objectBuilder.add("kind", "bo");
        raw = raw.substring(1);
      } else if (raw.startsWith("R")) { // physical ID
        objectBuilder.add("kind", "rel");
        raw = raw.substring(1);
      }
      else {
        objectBuilder.add("kind", "undef");
        
      }
      objectBuilder.add("pid", raw);
      objectBuilder.add("action", "Update");
      arrayObject.add(objectBuilder.build());
    }
    JsonObjectBuilder extraObject = builderFactory.createObjectBuilder();
    // Extras become string fields of the debug object; Jakarta JSON rejects a null key or value
    // here with a NullPointerException.
    for(Map.Entry<String,String> entry : extras.entrySet()) {
      extraObject.add(entry.getKey(), entry.getValue());
    }
    
    String message = buildFSMPMessage("modifiedObjects", arrayObject.build(), extraObject.build());
    // The message is passed as the $1 argument instead of being spliced into the command text.
    MQLCommand.exec(context, "notice $1 clienttask", new String[] { message });
    LOGGER.debug("reportModifiedObjects : " + message);
  }

  
  public static void reportUXMessage(Context context, String jsonStringContent, Map<String,String> extras) throws MatrixException {
    JsonObjectBuilder arrayObject = builderFactory.createObjectBuilder();
    // The content is stored as a JSON string, so JSON text passed in arrives escaped under
    // "message", not as a nested object.
    arrayObject.add("message", jsonStringContent);
    
    JsonObjectBuilder extraObject = builderFactory.createObjectBuilder();
    for(Map.Entry<String,String> entry : extras.entrySet()) {
      extraObject.add(entry.getKey(), entry.getValue());
    }
    
    String message = MessagingUtil.buildFSMPMessage("UXMessage", arrayObject.build(), extraObject.build());
    MQLCommand.exec(context, "notice $1 clienttask", new String[] { message });
    LOGGER.debug("reportUXMessage : " + message);
  }
}
