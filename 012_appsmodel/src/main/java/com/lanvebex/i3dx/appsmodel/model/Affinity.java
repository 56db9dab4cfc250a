/*
 * Holds one person's affinities as key/value pairs, kept twice: in the ordered map below and as
 * "key=value" strings in the multivalue Affinity List attribute of the business object. Every
 * write (setAffinity, unsetAffinity, clearAffinities) changes the map and the attribute together.
 * Hydration runs the other way: it rebuilds the map from the attribute strings, then resets the
 * updated-attribute tracking. Notification settings are stored as a JSON text under the affinity
 * key "notification", and parseNotification and setNotification convert between that text and a
 * name-to-code map.
 */
package com.lanvebex.i3dx.appsmodel.model;

import com.lanvebex.i3dx.appsmodel.matrix.Attribute;
import com.lanvebex.i3dx.appsmodel.matrix.BusinessObject;
import com.lanvebex.i3dx.appsmodel.matrix.IBusinessObject;
import com.lanvebex.i3dx.appsmodel.util.PCS;

import java.io.StringReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonException;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;
import javax.json.JsonValue;

/**
 * Object that does hold a user(person) affinities stored in business objects.
 */
public class Affinity extends BusinessObject
{
  /* Business object type */
  public static final String       BO_TYPE          = "Affinity";

  /* Attributes */
  public static final String       ATTR_AFFINITY    = "Affinity List";
  public static final String       ATTR_NOTIFICATION = "Notification";

  /* Affinities */
  private Map<String, String>      affinities       = new LinkedHashMap<>();

  public Map<String, String> getAffinities()
  {
    // Read-only view; all changes must go through the setters so the attribute stays in step with
    // the map.
    return Collections.unmodifiableMap(affinities);
  }

  public String getAffinity(String key)
  {
    String strValue = affinities.get(key);

    if (strValue != null)
    {
      return strValue;
    }

    // A missing key, or one mapped to null, yields "" rather than null.
    return "";
  }

  public void setAffinity(String key, String value)
  {
    // Keys that are null, empty or contain '=' are ignored without error, because the stored form
    // "key=value" is split at the first '=' when read back.
    if (key == null || key.isEmpty() || key.contains("="))
    {
      return;
    }

    // The old "key=value" string is removed before the new one is added, so the attribute keeps
    // one entry per key: changing "lang" from "en" to "fr" removes "lang=en" and adds "lang=fr".
    if (affinities.containsKey(key))
    {
      String oldEntry = key + "=" + affinities.get(key);
      Attribute attr = getAttributes().getAttributes().get(ATTR_AFFINITY);

      if (attr != null)
      {
        attr.removeValue(oldEntry);
      }
    }

    affinities.put(key, value);
    setAttributeMultivalue(ATTR_AFFINITY, key + "=" + value);
  }


  /**
   * Expects text like {"notification":{"mail":"3"}}, giving mail -> 3; null, empty or unparsable
   * JSON gives an empty map, and a missing "notification" object also gives an empty map.
   */
  public Map<String, Integer> parseNotification(String notificationAsString) throws Exception
  {
    PCS pcs = new PCS("parsing-notification");
    Map<String, Integer> parsedNotification = new HashMap<>();

    if (notificationAsString == null || notificationAsString.isEmpty())
    {
      return parsedNotification;
    }

    JsonObject notificationObject = null;
    try (final JsonReader jsonReader = Json.createReader(new StringReader(notificationAsString)))
    {
      final JsonObject jsonObject = jsonReader.readObject();
      notificationObject = jsonObject.getJsonObject("notification");
    } catch (final JsonException e)
    {
      return parsedNotification;
    }

    if (notificationObject != null)
    {
      for (final Map.Entry<String, JsonValue> entry : notificationObject.entrySet()) {
          if(entry.getValue() == null)
            continue;

          String res = entry.getValue().toString();
          if(res.isEmpty())
            continue;
          
          // getString needs the member to be a JSON string, and Integer.valueOf needs its text to
          // be a decimal integer; otherwise the exception propagates to the caller.
          int code = Integer.valueOf(notificationObject.getString(entry.getKey()));
          parsedNotification.put(entry.getKey(), code);
      }
    }
    // Reached only on the full path; the early returns above skip this lap.
    pcs.lap("Finish-parse-notification");
    return parsedNotification;
  }
    
  public final Map<String, Integer> getNotification() throws Exception{
    // An unset "notification" affinity gives "", which parseNotification turns into an empty map.
    String notificationAsString = getAffinity("notification");

    return parseNotification(notificationAsString);
  }
  
  /**
   * Builds the inverse of parseNotification, writing each code as a string, e.g. mail -> 3 becomes
   * {"notification":{"mail":"3"}}; it only returns the text and stores nothing.
   */
  public final String setNotification(Map<String, Integer> parsedNotification){
      JsonObjectBuilder builder = Json.createObjectBuilder();
      final JsonObjectBuilder innerObjectBuilder = Json.createObjectBuilder();

      for(Map.Entry<String, Integer> entry : parsedNotification.entrySet()) {
          innerObjectBuilder.add(entry.getKey(), entry.getValue().toString());
      }

    builder.add("notification", innerObjectBuilder);

    return builder.build().toString();
  }

  /**
   * Affinities setter
   * @param affinities2
   */
  public void setAffinities(Map<String, String> affinities2)
  {
    // Each entry goes through setAffinity, so invalid keys are dropped and existing keys replaced;
    // keys absent from the argument stay as they are.
    for (Map.Entry<String, String> entry : affinities2.entrySet())
    {
      setAffinity(entry.getKey(), entry.getValue());
    }
  }

  public void clearAffinities()
  {
    affinities.clear();
    clearAttribute(ATTR_AFFINITY);
  }

  public void unsetAffinity(String key)
  {
    if (key == null || key.isEmpty() || key.contains("="))
    {
      return;
    }

    if (affinities.containsKey(key))
    {
      final String oldEntry = key + "=" + affinities.get(key);
      final Attribute attr = getAttributes().getAttributes().get(ATTR_AFFINITY);

      if (attr != null)
      {
        attr.removeValue(oldEntry);
      }
    }
    affinities.remove(key);
  }

  /**
   * Business object Constructor
   * @param name
   */
  public Affinity(String name)
  {
    super(BO_TYPE, name, "-");
    // Declares Affinity List as multivalue so later setAttributeMultivalue calls can add entries
    // to it.
    setAttributeMultivalue(ATTR_AFFINITY);
  }

  /**
   * Business object Hydrator
   * @param data
   */
  public Affinity(IBusinessObject data)
  {
    super(data);
    setAttributeMultivalue(ATTR_AFFINITY);
    parseAffinities();
    // Run after parsing so values just loaded are not reported as pending updates.
    resetUpdatedAttributes();
  }

  public Affinity(Person person)
  {
      // The object name is derived from the person, e.g. a person named "u1" gives
      // "u1_Affinities".
      this(person.getName() + "_Affinities");
  }

  @Override
  public void hydrate(IBusinessObject data)
  {
    super.hydrate(data);
    parseAffinities();
    resetUpdatedAttributes();
  }

  private void parseAffinities()
  {
    // Clearing first drops keys left over from an earlier hydration.
    affinities.clear();

    for (String attr : getAttributeMultivalue(ATTR_AFFINITY))
    {

      if (attr == null || attr.isEmpty())
      {
        continue;
      }
      parseAffinity(attr);
    }
  }

  private void parseAffinity(String attr)
  {
    // Splits at the first '=': "a=b=c" gives a -> "b=c", "k=" gives k -> "", "=v" is skipped
    // because its key is empty, and "flag" gives flag -> "".
    int index = attr.indexOf('=');

    if (index >= 0)
    {
      String key = attr.substring(0, index);
      String strValue = "";

      if (attr.length() >= index + 1)
      {
        strValue = attr.substring(index + 1);
      }

      if (key != null && !key.isEmpty())
      {
        affinities.put(key, strValue);
      }
    }
    else
    {
      affinities.put(attr, "");
    }
  }

  @Override
  public String dump()
  {

    StringBuilder sb = new StringBuilder();
    sb.append("Affinity{\n");
    // Indents every line of the parent dump by one tab so it nests inside the braces.
    sb.append(super.dump().replaceAll("\n", "\n\t")).append("\n");

    for (Map.Entry<String, String> a : affinities.entrySet())
    {
      sb.append("affinity[").append(a.getKey()).append("] = ").append(a.getValue()).append("\n");
    }

    sb.append("\n}");

    return sb.toString();
  }
}
