package com.lanvebex.i3dx.appsmodel.matrix.mql.factory;

import com.lanvebex.i3dx.appsmodel.matrix.Attribute;
import com.lanvebex.i3dx.appsmodel.matrix.Attributes;

import java.util.List;
import java.util.Map;

/**
 * Compute the <code>MQL</code> connection modification given its unique id<br/>
 * Here are the possible modification enable by this object :
 * 
 * <ul>
 * <li>Modify an attribute value : by calling {@link MQLModifyConnection#attribute(String, String)} or
 * {@link MQLModifyConnection#attributes(Attributes)}</li>
 * </ul>
 * 
 * The {@link MQLStatement} get by calling the <code>dump</code> method.
 *
 */
public class MQLModifyConnection extends MQLStatementBuilder {
  
  public MQLModifyConnection(MQLStatement mql, String connectionId) {
    super(mql);
    pattern().word("connection").field();
    arguments().add(connectionId);
  }
  
  /**
   * Optionnal modifier.<br/>
   * Define the value of the attribute for the given statement
   * 
   * @param attributeName
   *          the attribut we want to modify the value of. Property are not allowed by this method !
   * @param attributeValue
   *          the value to set on the attribut
   * @return the MQLModifyConnection that determine all the connection we wanted to modify.
   */
  public MQLModifyConnection attribute(String attributeName, String attributeValue) {
    // Two placeholders: the first takes the attribute name, the second its value, in this order.
    pattern().fields(2);
    arguments().add(attributeName);
    arguments().add(attributeValue);
    return this;
  }
  
  /**
   * Optional modifier.<br/>
   * Define the value of the attributes for the given statement
   * 
   * @param attributes
   *          All the attributes that we want to update with their value
   * @return the MQLModifyConnection that determine all the connection we wanted to modify.
   */
  public MQLModifyConnection attributes(Attributes attributes) {
    // Entries are emitted in the map's iteration order; each adds its own placeholders and
    // arguments together so their counts stay equal.
    for (Map.Entry<String, Attribute> singleAttribute : attributes.getAttributes().entrySet()) {
      String key = singleAttribute.getKey();
      Attribute attributeGotten = singleAttribute.getValue();
      if (attributeGotten.isMultivalue()) {
        if (attributeGotten.isMultivalue()) {
          List<String> values = attributeGotten.getValues();
          if (values != null) {
            if (!values.isEmpty()) {
              // A non-empty multivalue list becomes the name placeholder followed by one CSV
              // group, e.g. three values give "$1 $2,$3,$4".
              pattern().field();
              pattern().addCSV(values.size());
              arguments().add(key);
              arguments().addAll(values);
            } else {
              // An empty multivalue list is written as the name with an empty value; a null list
              // writes nothing.
              pattern().fields(2);
              arguments().add(key);
              arguments().add("");
            }
          }
        }
      } else {
        // try to get the value in the singleAttribute
        String value = attributeGotten.getValue();
        if(value != null){
          // A null single value skips the attribute entirely, so it is left unchanged rather than
          // cleared.
          pattern().fields(2);
          arguments().add(key);
          arguments().add(value);
        }
      } 
    }
    return this;
  }

}
