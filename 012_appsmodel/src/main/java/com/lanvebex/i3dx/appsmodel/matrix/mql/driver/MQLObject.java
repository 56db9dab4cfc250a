/*
 * Stores one query result row as a map of attributes. The constructors record admin type and name
 * under reserved keys, and the three-argument form adds business-object type and revision.
 * MQLDriver then adds each column through setAttribute. getName and getBOType read the reserved
 * keys, so getBOType is null for objects that are not business objects.
 */
package com.lanvebex.i3dx.appsmodel.matrix.mql.driver;

import java.util.HashMap;
import java.util.Map;

/**
 * A generic matrix object.
 * <ul>
 * <li>allows to get 2 jokers (name, revision) values.</li>
 * </ul>
 * 
 */
public class MQLObject { 
  private Map<String, Object> _attributes = new HashMap<String, Object>();
  
  /**
   * Concatenating the class literal gives keys like "class <fully qualified name>_ADMIN_TYPE". A
   * setAttribute call with the same string would overwrite the reserved value.
   */
  final private static String ADMIN_TYPE_KEY = MQLObject.class + "_ADMIN_TYPE";
  final private static String BO_TYPE_KEY = MQLObject.class + "_BO_TYPE";
  final private static String NAME_KEY = MQLObject.class + "_NAME";
  final private static String REVISION_KEY = MQLObject.class + "_REVISION";
  
  public MQLObject(String adminType, String name) {
    _attributes.put(ADMIN_TYPE_KEY, adminType);
    _attributes.put(NAME_KEY, name);
  }
  
  public MQLObject(String boType, String name, String revision) {
    _attributes.put(ADMIN_TYPE_KEY, BOStatement.BO);
    _attributes.put(BO_TYPE_KEY, boType);
    _attributes.put(NAME_KEY, name);
    _attributes.put(REVISION_KEY, revision);
  }
  
  public void setAttribute(String key, Object value) {
    _attributes.put(key, value);
  }
  
  public Object getAttribute(String key) {
    return _attributes.get(key);
  }
  
  public String getName() {
    return (String) _attributes.get(NAME_KEY);
  }
  
  public String getBOType() {
    return (String) _attributes.get(BO_TYPE_KEY);
  }
  
  /**
   * Writes one "key : value" line per attribute, in HashMap order, which is unspecified.
   */
  public String dump() {
    String result = "";
    for (Map.Entry<String, Object> entry : _attributes.entrySet()) {
      result += entry.getKey() + " : " + entry.getValue() + "\n";
    }
    return result;
  }

}
