/*
 * Exposes creation or connection parameters as a KWE instance, so KWE code can read and write
 * basics and attributes of an object not yet in the database. Reads go through
 * getValueInternalBLInit, which takes basics from the subclass's accessor map and attributes from
 * the parameters' attribute list, converted by the attribute type. setValueInternal follows the
 * same split and rebuilds the attribute list. Subclasses supply the KWE type, accessor map,
 * writable basics and kind. Names written and interfaces added are collected in two sets that
 * callers read back afterwards.
 */
package com.lanvebex.i3dx.kwe;

import com.lanvebex.i3dx.core.util.I3DXActiveFeatures;
import com.lanvebex.knowledge_itfs.IKweDictionary;
import com.lanvebex.knowledge_itfs.IKweInstance;
import com.lanvebex.knowledge_itfs.IKweInstanceModifiedAttributes;
import com.lanvebex.knowledge_itfs.IKweList;
import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.IKweValue;
import com.lanvebex.knowledge_itfs.IKweValueFactory;
import com.lanvebex.knowledge_itfs.KweInstanceAdapter;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;
import com.lanvebex.knowledge_itfs.KweValueException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.AttributeType;
import matrix.db.BusinessInterface;
import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.ParamsBase;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/***
 * 
 * Proxy for IKwe* KWE interfaces
 * 
 *
 * @param <T> the parameters type, e.g. CreateParameters or ConnectParameters
 */
public abstract class I3DXProxy<T extends ParamsBase<?>> extends KweInstanceAdapter
    implements IKweInstance, IKweInstanceModifiedAttributes {

  private final static XLogger LOGGER = XLoggerFactory.getXLogger(I3DXProxy.class);

  private final boolean FORBID_ATTRIBUTE_EXTERNALIN_MODIFICATION = I3DXActiveFeatures.get(I3DXActiveFeatures.Feature.FORBID_ATTRIBUTE_EXTERNALIN_MODIFICATION);

  protected Context _context;
  protected String _integrityToken;
  /**
   * Every read and write goes through this object; get() hands out the same instance, so a
   * caller's direct changes are seen here too.
   */
  protected T _cp;

  /**
   * For attributes the internal attribute name is recorded, for basics the KWE name as passed in.
   */
  protected Set<String> _modified_attributes =new HashSet<>(); // Names of the attributes set through this proxy
  protected Set<IKweType> _added_extensions=new HashSet<>(); // Extension types added through this proxy

  I3DXProxy(Context ctx, T cp, String integrityToken) {
    _context = ctx;
    _integrityToken = integrityToken;
    _cp = cp;
  }

  /**
   * Leaves _integrityToken null, so getIntegrityToken returns null for proxies built this way.
   */
  I3DXProxy(Context ctx, T cp) {
    _context = ctx;
    _cp = cp;
  }

  public T get(){
    return _cp;
  }

  public String getIntegrityToken(){
    return _integrityToken;
  }

  /**
   * A type is supported when any listed type is a kind of it, so asking for a parent type matches
   * through the main type or an interface; a null list gives false.
   */
  @Override
  protected boolean isSupportingTypeInternal(IKweType type) {
    boolean result = false;
    IKweType[] supportedTypes = listSupportedTypes();
    if (null != supportedTypes) {
      for (int i = 0 ;i  < supportedTypes.length ; i++) {
        IKweType t = supportedTypes[i];
        if (t.isaKindOf(type)) {
          result = true;
          break;
        }
      }
    }
    return result;
  }

  @Override
  protected IKweType[] listSupportedTypesInternal() {

    // The main type comes first, then one type per interface name the dictionary resolves;
    // unresolved names are dropped. For example, a relationship with two interfaces, one unknown
    // to the dictionary, gives two entries.
    final List<IKweType> result = new ArrayList<>();
    result.add(getTypeInternal());
    final IKweDictionary kweDico = KweInterfacesServices.getKweDictionary();

    Stream.of(_cp.getInterfaces()) 
    .map( interfaceName -> kweDico.findType(_context, interfaceName) )
    .filter(type -> type != null)
    .forEach( type -> result.add(type) );

    if(LOGGER.isDebugEnabled())
      for (IKweType r : result) LOGGER.debug("listSupportedTypesInternal: {}", r.getNLSName(_context));

    return result.stream().toArray(IKweType[]::new);
  }

  /**
   * @return the IKweType of the underlying proxy. This method has to be implemented in all proxies that extends
   *         I3DXProxy (I3DXBOProxy, I3DXConnectionProxy, etc.)
   */
  protected abstract IKweType getTypeInternal();

  /**
   * @return as a string-based map the basic properties of the underlying ParamsBase
   */
  public Map<String, String> getBasicValues() {
    return getBasicDefinitionMap().getValues(_cp);
  }

  /**
   * Set with default basics
   * 
   * @param map
   */
  public void setBasicValues(Map<String, String> map) {
    // Each pair is written without the writable-basics check of setValueInternal, and nothing is
    // added to the modified set.
    I3DXProxyUtil.PropertyGetterAndSetterMap<T> pgsMap = getBasicDefinitionMap();
    map.forEach((key, value) -> pgsMap.setValue(_cp, key, value));
  }

  /**
   * @param name kweverse name (not nls name) being used to find back the attribute name
   * @return the attribute name found for this kweverse name
   * @throws MatrixException
   */
  private String getAttributeName(String name) throws MatrixException {
    // A null or empty result means no such attribute; the read path checks both, while the write
    // path checks emptiness.
    return I3DXIKweValueConvertService.getAttributeName(_context, getKind(), getTypeInternal().getName(), name,
        _cp.getInterfaceList());
  }

  public IKweValue getValueInternal(final Object native_context, final String attributeName) {
    LOGGER.debug("getValueInternal, AttributeName : {} ", attributeName);

    try {
      // The NULL constant marks an unset value and becomes a Java null here, whereas
      // getValueInternalBLInit returns the constant itself.
      IKweValue result = getValueInternalBLInit(native_context, attributeName);
      //Check if the value is not NULL
      if (!KweInterfacesServices.getKweDictionary().findConstant(_context, "NULL").equals(result)) {
        return result;
      } else {
        LOGGER.debug("Attribute {} not set", attributeName);
        return null;
      }

    }
    catch (MatrixException | KweValueException ex) {
      LOGGER.catching(ex);
      // Read failures are rethrown unchecked, with the attribute name in the message, rather than
      // returned as null.
      throw new RuntimeException("I3DXProxy::getValueInternal fails for " + attributeName, ex);
    }
  }

  /**
   * Reads the value from the basics or from the attribute list of the parameters
   * 
   * @param native_context
   * @param attributeName
   * @return the value, or null if the attribute does not exist or is not accessible
   * @throws MatrixException
   * @throws KweValueException
   */
  IKweValue getValueInternalBLInit(final Object native_context, final String attributeName)
      throws MatrixException, KweValueException {
    IKweValue result = null;

    // Basics, including the "interface" pseudo-basic, never touch the attribute list.
    if (isBasicAttribute(attributeName)) {
      result = getBasicIKweValue(_context, attributeName);
    } else {
      // Try to retrieve values from attributes
      String stringValue = null;
      StringList multiValue = null;

      // Works on a copy of the parameters' list; a null list leaves the copy empty, so the
      // attribute reads as unset.
      AttributeList attributeList = new AttributeList();
      String internalAttributeName = this.getAttributeName(attributeName);

      if (_cp.getAttributeList() != null) {
        attributeList.addAll(_cp.getAttributeList());
      }

      if (null == internalAttributeName || internalAttributeName.isEmpty()) {
        LOGGER.debug("Attribute {} does not exist", attributeName);
      } else {
        // Internal attributes stop here with null, which getValueInternal passes on unchanged.
        if (I3DXIKweValueConvertService.isAttributeInternal(_context, internalAttributeName)) {
          // we do not need to go further
          LOGGER.error("I3DXProxy::getValueInternal throws Exception because the attribute " + internalAttributeName
              + " is not accessible ");
          return result;
        }

        // Get attribute type
        AttributeType attributeType = new AttributeType(internalAttributeName);
        // The opened type decides between the multi-value and single-value paths below.
        attributeType.open(_context);
        Iterator<Attribute> itrAttribute = attributeList.iterator();
        // The first entry with the matching internal name wins. If none matches, both values stay
        // null and the converter receives null, as for an attribute declared on the type but never
        // set in the parameters.
        while (itrAttribute.hasNext()) {
          Attribute attribute = itrAttribute.next();

          if (!internalAttributeName.equals(attribute.getName())) {
            continue;
          }
          if (attributeType.isMultiVal()) {
            // Multi value
            multiValue = attribute.getValueList();
            LOGGER.debug("AttributeName : {} MultiValue : {}", attributeName, multiValue);

          } else {
            // String value
            stringValue = attribute.getValue();
            LOGGER.debug("AttributeName : {} Value : {}", attributeName, stringValue);

          }
          break;
        }
        KweInterfacesServices.getKweDictionary().findConstant(_context, "NULL");

        // The conversion follows the attribute type's multi-value flag, not the shape of what was
        // stored.
        if (attributeType.isMultiVal()) {
          // return multi-value
          result = I3DXIKweValueConvertService.convertStringListToIKweValue(_context, multiValue, attributeType);
        } else {
          // Attribute is mono-value (single or non-viewable)

          result = I3DXIKweValueConvertService.convertStringValueToIKweValue(_context, stringValue, attributeType);
        }
      }
    }
    return result;
  }

  public void setAttribute(String attributeName, String value) throws MatrixException {
    IKweValue v = KweInterfacesServices.getKweValueFactory().createString(_context, value);
    // setValueInternal reports failure by returning a nonzero code, which is turned into an
    // exception here so callers can't ignore it.
    if (setValueInternal(_context, attributeName, v) != 0) {
      throw new MatrixException("setAttribute failed for attribute " + attributeName);
    }
  }

  public void setAttributeList(String attributeName, StringList value)
      throws MatrixException, KweValueException {
    IKweValueFactory valueFactory = KweInterfacesServices.getKweValueFactory();
    IKweType itemType = KweInterfacesServices.getKweDictionary().findType(_context, "List");
    IKweValue listValue = itemType.createNonNullValue(_context, null);
    IKweList listValueInstance = (IKweList) listValue.instanceValue();
    // KWE list positions are 1-based, so ["a","b"] goes in at positions 1 and 2; an empty
    // StringList gives an empty list value.
    for (int i = 0; i < value.size(); ++i) {
      listValueInstance.InsertItem(i + 1, valueFactory.createString(_context, value.get(i)));
    }
    if (setValueInternal(_context, attributeName, listValue) != 0) {
      throw new MatrixException("setAttributeList failed for attribute " + attributeName);
    }
  }

  /**
   * Returns 0 on success and 1 on failure; checked exceptions, including those thrown inside this
   * method, are logged and turned into 1, not propagated.
   */
  protected int setValueInternal(final Object native_context, final String attributeName,
      final IKweValue attributeValue) {
    LOGGER.debug("I3DXProxy::setValueInternal {} value with {}", attributeName, attributeValue);

    int result;
    I3DXProxyUtil.PropertyGetterAndSetterMap<T> basicDefintionMap = getBasicDefinitionMap();
    try {
      // A name in the accessor map is a basic and is written, as its string form, only when it is
      // in the writable set; for a connection, "owner" succeeds while a basic outside its four
      // writable names returns 1.
      if (basicDefintionMap.contains(attributeName)) {
        if (getRWBasicSet().contains(attributeName)) {
          basicDefintionMap.setValue(_cp, attributeName, attributeValue.asString());
          _modified_attributes.add(attributeName);
          result = 0;
        } else {
          LOGGER.error("setValueInternal on CreateParameters failed for basic {}, attribute not valid (value={})",
              attributeName, attributeValue.asString());
          result = 1;
        }
      } else {
        String internalAttributeName = this.getAttributeName(attributeName);
        // An unknown attribute raises MatrixException, which the catch below turns into result 1.
        if (internalAttributeName.isEmpty()) {
          String attributeMessageErr =
              "setAttribute failed for attribute " + attributeName + ": attribute not valid";
          LOGGER.error(attributeMessageErr);
          throw new MatrixException(attributeMessageErr);
        }

        if (I3DXIKweValueConvertService.isAttributeInternal(_context, internalAttributeName)) {
          // we do not need to go further
          LOGGER.error("i3DXProxy::setValueInternal throws Exception because the attribute " + attributeName
              + " is not accessible with the current user.");
          throw new MatrixException("i3DXProxy::setValueInternal : attribute " + attributeName + " is not accessible");
        }

        // The list is rebuilt: copy, drop the entry with the same internal name, append the
        // converted one, and set it back on _cp. Setting an attribute twice therefore leaves a
        // single entry holding the last value, as long as the list held at most one entry for that
        // name.
        AttributeList attributeList = new AttributeList();

        if (_cp.getAttributeList() != null) {
          attributeList.addAll(_cp.getAttributeList());
        }

        Optional<Attribute> optionalAttribute =
            attributeList.stream().filter(attr -> attr.getName().equals(internalAttributeName)).findAny();
        if (optionalAttribute.isPresent()) {
          attributeList.remove(optionalAttribute.get());
        }

        AttributeType attributeType = new AttributeType(internalAttributeName);
        attributeType.open(_context);
        Attribute newAttribute = null;

        if (attributeType.isMultiVal()) {

          StringList stringList =
              I3DXIKweValueConvertService.convertIKweValueToStringListValue(_context, attributeValue, attributeType);
          newAttribute = new Attribute(attributeType, stringList);
        } else {
          String stringValue =
              I3DXIKweValueConvertService.convertIKweValueToStringValue(_context, attributeValue, attributeType);
          newAttribute = new Attribute(attributeType, stringValue);

        }
        attributeList.add(newAttribute);
        _cp.setAttributeList(attributeList);
        // Records the internal name, not the KWE name passed in.
        _modified_attributes.add(internalAttributeName);
        result = 0;
      }
    }
    catch (MatrixException | KweValueException ex) {
      LOGGER.error("SetAttributeFailed {} value with {}", attributeName, attributeValue.asString());
      LOGGER.catching(ex);
      result = 1;
    }

    return result;
  }

  /**
   * Trigger conversion from Java objects to KWE strings to get a KweValue
   * 
   * @param ctx
   * @param attributeName
   * @return the NULL constant if the basic has no value
   */
  protected IKweValue getBasicIKweValue(Context ctx, String attributeName) {
    IKweValue result = null;
    LOGGER.debug("getBasicIKweValue, AttributeName: {} ", attributeName);
    String basicValue = null;
    // "interface" has no accessor in the map, so its string is built from the parameters'
    // interface list.
    if (attributeName.equals("interface")) {
      basicValue = I3DXProxyUtil.buildInterfaceList(_cp);
    } else {
      basicValue = getBasicDefinitionMap().getValue(_cp, attributeName);
    }
    // A null basic becomes the NULL constant, which getValueInternal then turns into null.
    if (basicValue != null) {
      result = KweInterfacesServices.getKweValueFactory().createString(ctx, basicValue);
    } else {
      result = KweInterfacesServices.getKweDictionary().findConstant(ctx, "NULL");
    }

    return result;
  }

  protected String getKweAttributeNameToLookForInKweDictionary(String internalAttributeName) {
    try {
      return I3DXIKweValueConvertService.getDicoAttributeName(internalAttributeName);
    }
    catch (MatrixException | RuntimeException ex) {
      // Any failure, including a RuntimeException, falls back to the internal name unchanged.
      LOGGER.error("I3DXProxyForUX.getKweAttributeNameToLookForInKweDictionary() of {} fails with {}", internalAttributeName, ex);
      LOGGER.catching(ex);
    }
    return internalAttributeName;
  }

  protected String getIdInternal() {
    return _cp.getPhysicalId();
  }

  /**
   * @return a map of accessors to convert Java values to string values dedicated to the basic properties of T
   */
  protected abstract I3DXProxyUtil.PropertyGetterAndSetterMap<T> getBasicDefinitionMap();

  /**
   * @return a Set of basic properties (map key) of type T that can be written
   */
  protected abstract Set<String> getRWBasicSet();

  protected abstract I3DXIKweValueConvertService.Kind getKind();

  /**
   * "interface" counts as a basic for reads only; setValueInternal tests the accessor map alone,
   * so unless the map lists it, a write of "interface" goes down the attribute path.
   */
  private boolean isBasicAttribute(String attributeName) {
    // Handled attribute "interface", because it is not a direct CreateParameters object entry
    return "interface".equals(attributeName) || getBasicDefinitionMap().contains(attributeName);
  }

  /**
   * Add interface on the parameters
   * 
   * @param bi
   * @throws MatrixException
   */
  protected void addInterface(BusinessInterface bi) throws MatrixException {
    // The contains check keeps an interface from being added or recorded twice; its KWE type goes
    // into _added_extensions.
    if (!_cp.getInterfaceList().contains(bi)) {
      _cp.getInterfaceList().add(bi);
      LOGGER.debug("Add Interface {} ", bi);
      IKweDictionary kweDico = KweInterfacesServices.getKweDictionary();
      _added_extensions.add(kweDico.findType(_context, bi.getName()));
    } else {
      LOGGER.debug("Interface {} already exists", bi);
    }
  }

  /**
   * Remove interface on the parameters
   * 
   * @param bi
   * @throws MatrixException
   */
  protected void removeInterface(BusinessInterface bi) throws MatrixException {
    // Removal leaves the interface's type in _added_extensions, so getAddedExtensions still
    // reports it.
    if (_cp.getInterfaceList().contains(bi)) {
      _cp.getInterfaceList().remove(bi);
      LOGGER.debug("Remove Interface {} ", bi);
    } else {
      LOGGER.debug("Interface {} does not exist", bi);
    }
  }

  /**
   * If we have a policy, make it available
   * 
   * @param policy
   */
  protected void setPolicy(String policy) {
    I3DXProxyUtil.PropertyGetterAndSetterMap<T> defintionMap = getBasicDefinitionMap();
    // The policy is written only when the accessor map has a "policy" entry; this bypasses the
    // writable-basics set and is not recorded as modified.
    if (getBasicDefinitionMap().contains("policy"))
      defintionMap.setValue(_cp, "policy", policy);
  }

  @Override
  public void addModifiedAttributeNames(Set<String> modifiedAttributeNames) {
    // Merges into the same set the setters fill; names already present collapse.
    _modified_attributes.addAll(modifiedAttributeNames);
  }

  @Override
  public void addAddedExtensions(Set<IKweType> addedExtensions) {
    _added_extensions.addAll(addedExtensions);
  }


  @Override
  public Set<String> getModifiedAttributeNames(){
    // Read-only views backed by the live sets: later additions show through, and writes by callers
    // throw UnsupportedOperationException.
    return Collections.unmodifiableSet(_modified_attributes);
  }

  @Override
  public Set<IKweType> getAddedExtensions(){
    return Collections.unmodifiableSet(_added_extensions);
  }
}
