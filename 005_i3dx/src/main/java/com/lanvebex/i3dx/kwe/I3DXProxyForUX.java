/*
 * Presents a business object to the knowledge layer as an editable instance whose edits and
 * per-attribute display properties are held in memory; this class never writes them to the
 * database itself. Reads of basics, such as name or type, and of attributes look first at the
 * locally held values and then fall back to a wrapped I3DXBOProxy or ERKweInstanceImpl, whichever
 * the chosen constructor filled. The UUID constructor fills neither, so only local values are
 * visible there. Successful writes through setValueInternal, setBasicValue, setProperty or
 * setModifiedAttributesWithProperties also record the name and the touched property in a
 * modification log. getModifiedAttributesWithProperties turns that log back into
 * name-to-property-to-value maps, and setModifiedAttributesWithProperties loads the same shape.
 */
package com.lanvebex.i3dx.kwe;

import com.lanvebex.i3dx.core.util.I3DXActiveFeatures;
import com.lanvebex.knowledge_itfs.IKweDictionary;
import com.lanvebex.knowledge_itfs.IKweInstance;
import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.IKweValue;
import com.lanvebex.knowledge_itfs.KweInstanceAdapter;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;
import com.lanvebex.knowledge_itfs.KweValueException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import matrix.db.Attribute;
import matrix.db.AttributeType;
import matrix.db.BusinessInterfaceList;
import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;
import matrix.util.UUID;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Type and supported-type queries go to the wrapped object when one exists; otherwise they are
 * answered from the dictionary using _type and the interface list.
 */
public class I3DXProxyForUX extends KweInstanceAdapter implements IKweInstance {

    public static final XLogger LOGGER = XLoggerFactory.getXLogger(I3DXProxyForUX.class);

    /**
     * Read once per instance at construction and passed to the protection check in
     * setValueInternal, so a feature change affects only proxies built afterwards.
     */
    private final boolean FORBID_ATTRIBUTE_EXTERNALIN_MODIFICATION = I3DXActiveFeatures.get(I3DXActiveFeatures.Feature.FORBID_ATTRIBUTE_EXTERNALIN_MODIFICATION);

    /**
     * Keys of the per-attribute maps in _UXProperties; the typed getters and setters below read
     * and write under these names.
     */
    public static final String PROPERTY_VISIBILITY = "Visibility";
    public static final String PROPERTY_READONLY = "ReadOnly";
    public static final String PROPERTY_AUTHORIZEDVALUES = "AuthorizedValues";
    public static final String PROPERTY_NOTIFICATION = "Notification";
    public static final String PROPERTY_HELPVALUES = "HelpValues";

    //modification on these basics are authorized
    private static final Set<String> AUTHORIZED_WRITE_BASICS = new HashSet<>(Arrays.asList("description", "name"));
    //list of basics that can be handled explicitly
    private static final Set<String> AUTHORIZED_BASICS = new HashSet<>(Arrays.asList("description", "owner", "project", "organization", "policy", "name", "type", "revision", "vault", "statename", "interface"));

    /**
     * Set only by the first constructor; for values and basics it is consulted before
     * _internalWrapper.
     */
    I3DXBOProxy _internalProxy = null;
    /**
     * Set only by the third constructor, which also takes the interface list from it.
     */
    ERKweInstanceImpl _internalWrapper = null;

    /**
     * Attribute name to property name to value. The first two constructors replace this empty map
     * with the caller's map itself, so the property setters below also change that map.
     */
    Map<String, Map<String, Object>> _UXProperties = new HashMap<>();
    Context _context = null;
    /**
     * Returned by getIdInternal: the proxy's id, a new hex UUID, or the id passed in, depending on
     * the constructor.
     */
    String _internalId = null;
    String _type = null;

    //define here the basics if any
    Map<String, String> _basics = null;

    /**
     * Keyed by the dictionary-resolved attribute name, not the caller's spelling, and holds no
     * basics; null until an attribute-map constructor or a first write fills it.
     */
    Map<String, Attribute> _attributes = null;
    /**
     * Passed to every name resolution call, and used by listSupportedTypesInternal when no wrapped
     * object exists.
     */
    BusinessInterfaceList _interfaces = null;

    /**
     * Name as the caller gave it, mapped to the touched property names: "value" marks a value
     * change, and any other entry is a UX property name. Null until the first write.
     */
    Map<String, Set<String>> _modifiedAttributesAndBasics = null;

    /**
     * Builds the proxy on top of an existing I3DXBOProxy
     * 
     * @param context
     * @param proxy
     * @param uxProperties
     */
    public I3DXProxyForUX(Context context, I3DXBOProxy proxy, Map<String, Map<String, Object>> uxProperties) {
        _internalProxy = proxy;
        _context = context;
        _internalId = proxy.getIdInternal();
        _type = proxy._cp.getType();

        // Only "type" is held locally here, so every other basic and all attributes are read
        // through the proxy until they are written.
        _basics = new HashMap<>();
        _basics.put("type", _type);
        _interfaces = proxy._cp.getInterfaceList();
        _UXProperties = uxProperties;
    }

    /**
     * Builds a proxy with a freshly generated id and no internal proxy or wrapper
     * 
     * @param context
     * @param type
     * @param interfaces
     * @param attributes
     * @param uxProperties
     * @throws MatrixException
     */
    public I3DXProxyForUX(Context context, String type, BusinessInterfaceList interfaces, Map<String, String> attributes, Map<String, Map<String, Object>> uxProperties) throws MatrixException {
        _context = context;
        _internalId = UUID.getNewUUIDHEXString();
        _type = type;
        _interfaces = interfaces;

        // Must run before the attribute conversion below, because that conversion strips basic
        // keys from the caller's map in place. Example: {"name":"A","Weight":"3"} gives _basics
        // {"name":"A","type":type}, and the attribute map is built from Weight only.
        _basics = extractBasicsFromInputAttributesMap(attributes);
        //we have to set type as a basic
        _basics.put("type", _type);
        // The conversion reads _context, _type and _interfaces from the fields rather than from
        // its parameters, so those fields must already be assigned, as they are above.
        _attributes = convertStringAttributeToAttribute(context, attributes, I3DXIKweValueConvertService.Kind.BO, type, interfaces);

        _UXProperties = uxProperties;
    }

    // Builds the proxy on top of an ERKweInstanceImpl wrapping the given business object id
    public I3DXProxyForUX(Context context, String internalId, String type, Map<String, String> attributes, Map<String, Map<String, Object>> uxProperties) throws MatrixException {
        _context = context;
        _internalId = internalId;
        _type = type;
        // The wrapper is built before the interfaces are read from it, and both happen before the
        // conversion, which uses the _interfaces field.
        _internalWrapper = new ERKweInstanceImpl(context, internalId, "businessobject", false, type);
        _interfaces = _internalWrapper.getInterfaces();

        _basics = extractBasicsFromInputAttributesMap(attributes);
        //we have to set type as a basic
        _basics.put("type", _type);
        _attributes = convertStringAttributeToAttribute(context, attributes, I3DXIKweValueConvertService.Kind.BO, type, _interfaces);

        // A null argument keeps the initial empty map, so the property setters still work; the
        // other constructors store whatever is passed.
        if (uxProperties != null) {
            _UXProperties = uxProperties;
        }
    }

    /**
     * Extract the authorized basics from attributes.
     * 
     * @param attributes
     * @return
     */
    public Map<String, String> extractBasicsFromInputAttributesMap(Map<String, String> attributes) {

        // Copies first so the caller's map is not filtered. Keys outside AUTHORIZED_BASICS are
        // dropped; for example, {"owner":"u","Color":"red"} returns {"owner":"u"}.
        Map<String, String> basics = new HashMap<>(attributes);
        basics.entrySet().removeIf(e -> !(AUTHORIZED_BASICS.contains(e.getKey())));
        return basics;
    }

    /**
     * we have 2 possible scenarios:
     * _internalProxy is filled
     * _internalWrapper is filled
     * 
     * we also have attributes
     */
    @Override
    public IKweValue getValueInternal(Object context, String attributeName) {

        IKweValue value = null;
        
        // Basic names are answered before any name resolution, so a basic never reaches the
        // dictionary lookup or _attributes.
        if (AUTHORIZED_BASICS.contains(attributeName)) {
            return getBasicValue(attributeName);
        }

        try {

            // The caller's name is replaced by its dictionary form, which is both the key into
            // _attributes and the name handed to the proxy or wrapper.
            attributeName = I3DXIKweValueConvertService.getAttributeName(_context, I3DXIKweValueConvertService.Kind.BO, _type, attributeName, _interfaces);
            if (_attributes != null && _attributes.containsKey(attributeName)) {
                try {
                    // The Context passed in opens the attribute type, while the name resolution
                    // above uses the stored _context. A non-Context argument fails this cast, and
                    // the outer catch turns that into a null result.
                    Context ctx = (Context) context;
                    Attribute attribute = _attributes.get(attributeName);
                    AttributeType attributeType = attribute.getAttributeType();
                    attributeType.open(ctx);
                    // A multi-valued type converts the whole StringList; a single-valued type
                    // converts the one string. Both are converted against the opened type.
                    if (attributeType.isMultiVal()) {
                        StringList values = attribute.getValueList();
                        LOGGER.debug("getValueInternal from _attributes = " + values.toString());
                        value = I3DXIKweValueConvertService.convertStringListToIKweValue(ctx, attribute.getValueList(), attributeType);
                    } else {
                        String values = attribute.getValue();
                        LOGGER.debug("getValueInternal from _attributes = " + values);
                        value = I3DXIKweValueConvertService.convertStringValueToIKweValue(ctx, attribute.getValue(), attributeType);
                    }
                } catch (MatrixException | KweValueException me) {
                    // This wrapped exception is caught by the outer catch below, so the caller
                    // gets null rather than an exception.
                    throw new RuntimeException(me);
                }
            } else if (_internalProxy != null) {
                value = _internalProxy.getValueInternal(context, attributeName);
            } else if (_internalWrapper != null) {
                value = _internalWrapper.getValueInternal(context, attributeName);
            }

        } catch (MatrixException | RuntimeException e) {
            LOGGER.error("I3DXProxyForUX.getValueInternal() of {} fails with {}", attributeName, e);
            LOGGER.catching(e);
        }
        return value;
    }

    @Override
    protected String getKweAttributeNameToLookForInKweDictionary(String kwename) {
        String attName = null;
        try {
            attName =  I3DXIKweValueConvertService.getDicoAttributeName(kwename);
        } catch (MatrixException | RuntimeException e) {
            LOGGER.error("I3DXProxyForUX.getKweAttributeNameToLookForInKweDictionary() of {} fails with {}", kwename, e);
            LOGGER.catching(e);
            // Falls back to the unresolved name, so the dictionary lookup still gets a key.
            attName = kwename;
        }
        return attName;
    }

    @Override
    protected int setValueInternal(Object context, String attributeName, IKweValue value) {

        // Any name in AUTHORIZED_BASICS is accepted here, including owner or type, which
        // setModifiedAttributesWithProperties rejects.
        if (AUTHORIZED_BASICS.contains(attributeName)) {
            return setBasicValue(attributeName, value);
        }
        
        try {
            Context ctx = (Context) context;

            //-> Protection posture review
            if (!I3DXIKweValueConvertService.checkProtectionWrite(_context, _type, attributeName, _interfaces, FORBID_ATTRIBUTE_EXTERNALIN_MODIFICATION, "businessobject")) {
                LOGGER.error("ERKweInstanceImpl::setValueInternal throws Exception because the attribute " + attributeName + " is not accessible with the current user.");
                throw new MatrixException("ERKweInstanceImpl::setValueInternal: attribute " + attributeName + " is not accessible");
            }

            // As in getValueInternal, the name is resolved to its dictionary form, which is used
            // for the attribute type and as the key written to _attributes.
            String dicoAttributeName = I3DXIKweValueConvertService.getAttributeName(_context, I3DXIKweValueConvertService.Kind.BO, _type, attributeName, _interfaces);
            // A fresh AttributeType is opened on the given Context to learn whether it is
            // multi-valued, which picks both the value conversion and the Attribute constructor.
            AttributeType attType = new AttributeType(dicoAttributeName);
            attType.open(ctx);
            Object valuesToSet = null;
            Attribute attribute = null;
            if (attType.isMultiVal()) {
                valuesToSet = I3DXIKweValueConvertService.convertIKweValueToStringListValue(ctx, value, attType);
                attribute = new Attribute(attType, (StringList) valuesToSet);
            } else {
                valuesToSet = I3DXIKweValueConvertService.convertIKweValueToStringValue(ctx, value, attType);
                attribute = new Attribute(attType, (String) valuesToSet);
            }
            if (_attributes == null) {
                _attributes = new HashMap<>();
            }
            // A later write to the same attribute replaces the stored Attribute.
            _attributes.put(dicoAttributeName, attribute);
            // The log keeps the caller's name, not dicoAttributeName;
            // getModifiedAttributesWithProperties resolves it again to find the entry. The method
            // returns 0 on success and 1 on any MatrixException or KweValueException.
            addToModifiedAttributesAndBasics(attributeName, Stream.of("value").collect(Collectors.toSet()));
            return 0;

        } catch (MatrixException | KweValueException e) {
            LOGGER.error("SetAttributeFailed {} value with {}", attributeName, value.asString());
            LOGGER.catching(e);
            return 1;
        }

    }

    /**
     * Get the value for a basic:
     * 1. if the value is within the map value defined within the setValueInternal method return it.
     * 2. Otherwise get the value in internal proxy and wrapper
     * @param attributeName the name of the basic
     * @return
     */
    public IKweValue getBasicValue(String attributeName) {
        if (!AUTHORIZED_BASICS.contains(attributeName)) {
            LOGGER.error("I3DXProxyForUX.retrieveBasicValue() of {} - Not a supported basic", attributeName);
            return null;
        }
        // Locally held strings take precedence over the wrapped object, so a value set with
        // setBasicValue is returned even if the proxy holds another. The stored string is wrapped
        // as a string value on each call.
        if (_basics != null && _basics.containsKey(attributeName)) {
            LOGGER.debug("I3DXProxyForUX.retrieveBasicValue() of {} through inputs", attributeName);
            return KweInterfacesServices.getKweValueFactory().createString(_context, _basics.get(attributeName));
        } else if (_internalProxy != null) {
            LOGGER.debug("I3DXProxyForUX.retrieveBasicValue() of {} through internalProxy", attributeName);
            return _internalProxy.getValueInternal(_context, attributeName);
        } else if (_internalWrapper != null) {
            LOGGER.debug("I3DXProxyForUX.retrieveBasicValue() of {} through internalWrapper", attributeName);
            return _internalWrapper.getValueInternal(_context, attributeName);
        }
        // Reached only when the basic is not held locally and neither wrapped object exists, for
        // example an unset "owner" after the UUID constructor.
        LOGGER.error("I3DXProxyForUX.retrieveBasicValue() of {} - something went wrong", attributeName);
        return null;
    }

    /**
     * The modified value will be stored. to update the db modifications should be taken
     * into account while getting Modified attributes.
     * 
     * @param attributeName
     * @param value
     * @return
     */
    public int setBasicValue(String attributeName, IKweValue value) {

        if (!AUTHORIZED_BASICS.contains(attributeName)) {
            LOGGER.error("I3DXProxyForUX.setBasicValue() modification on {} are not authorized", attributeName);
            return 1;
        }

        if (_basics == null) {
            _basics = new HashMap<>();
        }

        if (_basics.containsKey(attributeName)) {
            LOGGER.warn("I3DXProxyForUX.setBasicValue() overwrite existing value of {} ", attributeName);
        }

        try {
            // The value is kept in its string form. A conversion failure leaves _basics and the
            // modification log unchanged and returns 1.
            String svalue = value.stringValue();
            LOGGER.info("I3DXProxyForUX.setBasicValue() of {} with {}", attributeName, svalue);
            _basics.put(attributeName, svalue);
            addToModifiedAttributesAndBasics(attributeName, Stream.of("value").collect(Collectors.toSet()));
            return 0;
        } catch (KweValueException kve) {
            LOGGER.error("I3DXProxyForUX.setBasicValue() of {} - error while converting IKweValue", attributeName);
            LOGGER.catching(kve);
            return 1;
        }
    }

    /**
     * This method creates a map in order to return only modified Attributes when calling the getModifiedAttributes in ERKWEInstanceImpl:
     * 1. Protection are OK to get there this refers to the way the data are created in the setValueInternal
     * 2. Generate the map without dealing with internalProxy.
     * 
     * 
     * @return a map of modified attributes
     * @throws MatrixException
     */
    public Map<String, Map<String, Object>> getModifiedAttributesWithProperties() throws MatrixException, KweValueException {

        // If nothing has been written yet, the method returns an immutable empty map, so callers
        // must not add to it.
        if (_modifiedAttributesAndBasics == null || _modifiedAttributesAndBasics.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<String, Map<String, Object>> modifiedAttributes = new HashMap<>(_modifiedAttributesAndBasics.size());
        Map<String, Object> modifiedAttributeProperties = null;
        Object propertyValue = null;
        for (String modifiedAttributeName : _modifiedAttributesAndBasics.keySet()) {

            modifiedAttributeProperties = new HashMap<>();
            // Example: a log of {"Weight":{"value","ReadOnly"}}, with Weight stored as "3" and
            // ReadOnly set to true, gives {"Weight":{"value":"3","ReadOnly":true}}.
            for (String modifiedProperty : _modifiedAttributesAndBasics.get(modifiedAttributeName)) {
                propertyValue = null;
                if (modifiedProperty.equals("value")) {
                    if (AUTHORIZED_BASICS.contains(modifiedAttributeName)) {
                        if (_basics == null) {
                            LOGGER.error("I3DXProxyForUX.getModifiedAttributesWithProperties() of {} - something went wrong", modifiedAttributeName);
                        } else {
                            propertyValue = _basics.get(modifiedAttributeName);
                        }
                    } else {
                        // Otherwise the logged name is resolved again to reach the Attribute
                        // stored under its dictionary name, and getValue yields one string even
                        // for a multi-valued attribute.
                        if (_attributes == null) {
                            LOGGER.error("I3DXProxyForUX.getModifiedAttributesWithProperties() of {} - something went wrong", modifiedAttributeName);
                        } else {
                            //we can check multivalued here if needed because this method is used to return values
                            propertyValue = _attributes.get(I3DXIKweValueConvertService.getAttributeName(_context, I3DXIKweValueConvertService.Kind.BO, _type, modifiedAttributeName, _interfaces)).getValue();

                        }
                    }
                } else {

                    // Any property other than "value" is read from _UXProperties under the logged
                    // name, which setProperty and setAttributeProperties fill under that same
                    // name.
                    propertyValue = _UXProperties.get(modifiedAttributeName).get(modifiedProperty);
                }
                modifiedAttributeProperties.put(modifiedProperty, propertyValue);
            }
            modifiedAttributes.put(modifiedAttributeName, modifiedAttributeProperties);
        }

        return modifiedAttributes;
    }

    /**
     * This method is used in the modify method:
     * 1. check protection on the attribute to be changed
     * 2. store the properties correctly (this is the inverse of getModifiedAttributesWithProperties().
     * 
     * @param modifiedAttributesAndProperties
     */
    public void setModifiedAttributesWithProperties(Map<String, Map<String, Object>> modifiedAttributesAndProperties) throws MatrixException {

        // Entries are applied one at a time, so when an unauthorized basic throws, entries handled
        // before it stay applied; the map's iteration order decides which ones those are.
        for (Map.Entry<String, Map<String, Object>> attributeEntry : modifiedAttributesAndProperties.entrySet()) {
            String attributeName = attributeEntry.getKey();
            Map<String, Object> properties = attributeEntry.getValue();
            // Only name and description may change here. Other basics throw, and every non-basic
            // name is treated as an attribute.
            if (AUTHORIZED_WRITE_BASICS.contains(attributeName)) {
                if (_basics == null) {
                    _basics = new HashMap<>();
                }
                _basics.put(attributeName, (String) properties.get("value"));
            } else if (AUTHORIZED_BASICS.contains(attributeName)) {
                LOGGER.error("I3DXProxyForUX.setModifiedAttributesWithProperties() - Unauthorized basic {} modification", attributeName);
                throw new MatrixException("I3DXProxyForUX.setModifiedAttributesWithProperties() - Unauthorized basic " + attributeName + " modification");
            } else {
                // The "value" entry must be a String. An attribute whose resolved name is internal
                // throws a MatrixException before anything is stored for it.
                Attribute attribute = _convertStringAttributeToAttribute(attributeName, (String) properties.get("value"));
                if (_attributes == null) {
                    _attributes = new HashMap<>();
                }
                _attributes.put(I3DXIKweValueConvertService.getAttributeName(_context, I3DXIKweValueConvertService.Kind.BO, _type, attributeName, _interfaces), attribute);
            }
            // Removing "value" before the call below keeps it out of _UXProperties; this edits the
            // caller's inner map. Example: {"name":{"value":"X","Visibility":false}} sets name to
            // X, logs value and Visibility, and stores {Visibility:false}.
            addToModifiedAttributesAndBasics(attributeName, Stream.of("value").collect(Collectors.toSet()));
            properties.remove("value");
            this.setAttributeProperties(attributeName, properties);
        }
    }

    /**
     * Merges rather than replaces, so a property logged earlier for the same name stays logged.
     */
    private void addToModifiedAttributesAndBasics(String attributeName, Set<String> modifiedProperties) {
        LOGGER.debug("I3DXProxyForUX.addToModifiedAttributes " + attributeName);
        if (_modifiedAttributesAndBasics == null) {
            _modifiedAttributesAndBasics = new HashMap<>();
        }
        if (_modifiedAttributesAndBasics.containsKey(attributeName)) {
            _modifiedAttributesAndBasics.get(attributeName).addAll(modifiedProperties);
        } else {
            // A copy of the given set is stored, and later calls addAll into it, so one
            // attribute's set is never shared with another or with a caller's view.
            _modifiedAttributesAndBasics.put(attributeName, new HashSet<>(modifiedProperties));
        }
    }

    @Override
    protected IKweType getTypeInternal() {
        if (_internalProxy != null) {
            return _internalProxy.getTypeInternal();
        } else if (_internalWrapper != null) {
            return _internalWrapper.getTypeInternal();
        }
        return KweInterfacesServices.getKweDictionary().findType(_context, _type);
    }

    @Override
    protected boolean isSupportingTypeInternal(IKweType type) {
        if (_internalProxy != null) {
            return _internalProxy.isSupportingTypeInternal(type);
        } else if (_internalWrapper != null) {
            return _internalWrapper.isSupportingTypeInternal(type);
        } else {
            // Without a wrapped object, returns true as soon as one listed type is a kind of the
            // requested one, and false for a null or empty list.
            boolean res = false;
            IKweType[] tL = listSupportedTypes();
            if (null != tL) {
                for (int i = 0; i < tL.length; i++)
                    if (tL[i].isaKindOf(type))
                        return (true);
            }
            return res;
        }
    }

    @Override
    protected IKweType[] listSupportedTypesInternal() {

        if (_internalProxy != null) {
            return _internalProxy.listSupportedTypesInternal();
        } else if (_internalWrapper != null) {
            return _internalWrapper.listSupportedTypesInternal();
        }
        // Own type first, then each interface that the dictionary knows; unknown interfaces are
        // dropped by the null filter. Example: two interfaces, one unknown, give an array of two
        // types.
        List<IKweType> res = new ArrayList<>();
        res.add(this.getTypeInternal());

        if (_interfaces != null) {
            IKweDictionary dico = KweInterfacesServices.getKweDictionary();
            _interfaces.getTypedList().stream().map(i -> dico.findType(_context, i.getName())).filter(Objects::nonNull).forEach(res::add);
        }
        return res.stream().toArray(IKweType[]::new);
    }

    @Override
    protected String getIdInternal() {
        return _internalId;
    }

    /**
     * Resolves the name, refuses internal attributes with a MatrixException, and builds a
     * single-string Attribute without opening its type. It is used by the attribute-map
     * constructors and by setModifiedAttributesWithProperties.
     */
    private Attribute _convertStringAttributeToAttribute(String attributeName, String value) throws MatrixException, RuntimeException {
        String oldDicoAttributeName = I3DXIKweValueConvertService.getAttributeName(_context, I3DXIKweValueConvertService.Kind.BO, _type,
                attributeName, _interfaces);
        if (!I3DXIKweValueConvertService.isAttributeInternal(_context, oldDicoAttributeName)) {

            return new Attribute(new AttributeType(oldDicoAttributeName), value);
        } else {
            LOGGER.error("Attribute {} is  Protection Internal. Exiting...", oldDicoAttributeName);
            throw new MatrixException("Attribute " + oldDicoAttributeName + " is not Protection free. Exiting...");
        }
    }

    private Map<String, Attribute> convertStringAttributeToAttribute(Context context, Map<String, String> attributes, I3DXIKweValueConvertService.Kind kind, String type, BusinessInterfaceList interfaces) throws MatrixException {
        // A null map leaves _attributes null, so attribute reads fall through to the wrapped
        // object, if any.
        if (attributes == null) {
            return null;
        }
        //remove the basics ones
        attributes.entrySet().removeIf(e -> AUTHORIZED_BASICS.contains(e.getKey()));

        // The removal above edits the caller's map, which is why basics must be extracted before
        // this method runs.
        Map<String, Attribute> converted = new HashMap<>();
        for (Map.Entry<String, String> entry : attributes.entrySet()) {
            // Each key is stored under its resolved name, so if two input names resolve alike, the
            // later one in iteration order wins. One internal attribute aborts the whole
            // conversion.
            converted.put(I3DXIKweValueConvertService.getAttributeName(_context, I3DXIKweValueConvertService.Kind.BO, _type, entry.getKey(), _interfaces), _convertStringAttributeToAttribute(entry.getKey(), entry.getValue()));
        }
        return converted;
    }

    /**
     * some setters for properties default way it will overwrite existing values
     */

    //----------
    //for UX properties
    public void setVisibilityProperty(String attributeName, boolean value) {
        LOGGER.debug("I3DXProxyForUX.setVisibilityProperty on " + attributeName);
        // Each typed setter stores under its fixed property key, replaces any earlier value, and
        // logs that key as modified.
        setProperty(attributeName, PROPERTY_VISIBILITY, value);
    }

    public void setReadOnlyProperty(String attributeName, boolean value) {
        LOGGER.debug("I3DXProxyForUX.setReadOnlyProperty on " + attributeName);
        setProperty(attributeName, PROPERTY_READONLY, value);
    }

    public void setAuthorizedValuesProperty(String attributeName, List<String> values) {
        LOGGER.debug("I3DXProxyForUX.setAuthorizedValuesProperty on " + attributeName);
        setProperty(attributeName, PROPERTY_AUTHORIZEDVALUES, values);
    }

    public void setNotificationProperty(String attributeName, Map<Integer, String> values) {
        LOGGER.debug("I3DXProxyForUX.setNotificationProperty on " + attributeName);
        setProperty(attributeName, PROPERTY_NOTIFICATION, values);
    }

    public void setHelpValuesProperty(String attributeName, List<String> values) {
        LOGGER.debug("I3DXProxyForUX.setHelpValuesProperty on " + attributeName);
        setProperty(attributeName, PROPERTY_HELPVALUES, values);
    }

    public void setProperty(String attributeName, String propertyName, Object propertyValue) {
        LOGGER.debug("I3DXProxyForUX.setProperty " + propertyName + " on " + attributeName);
        // Both branches log the property as modified; they differ only in whether the attribute's
        // inner map exists yet.
        if (_UXProperties.containsKey(attributeName)) {
            LOGGER.debug("warning overwriting property {} with value {} for attribute {}", propertyName, propertyValue, attributeName);
            _UXProperties.get(attributeName).put(propertyName, propertyValue);
            addToModifiedAttributesAndBasics(attributeName, Stream.of(propertyName).collect(Collectors.toSet()));

        } else {
            LOGGER.debug("adding new entry for attribute {}", attributeName);
            // A new mutable map is created so later setters can add to it.
            Map<String, Object> values = new HashMap<>();
            values.put(propertyName, propertyValue);
            _UXProperties.put(attributeName, values);
            addToModifiedAttributesAndBasics(attributeName, Stream.of(propertyName).collect(Collectors.toSet()));
        }

    }

    public void setAttributeProperties(String attributeName, Map<String, Object> properties) {
        LOGGER.debug("I3DXProxyForUX.setPropertiesForAttribute {}", attributeName);
        // The given properties are merged into the existing map, and then every key of the merged
        // map is logged, not only the new ones. Example: existing {Visibility} plus {ReadOnly}
        // logs both.
        if (_UXProperties.containsKey(attributeName)) {
            LOGGER.debug("warning overwriting properties for attribute {}", attributeName);
            Map<String, Object> values = _UXProperties.get(attributeName);
            values.putAll(properties);
            addToModifiedAttributesAndBasics(attributeName, values.keySet());
        } else {
            Map<String, Object> values = new HashMap<>();
            // Copied into a new map, so the caller's map is not kept.
            values.putAll(properties);
            _UXProperties.put(attributeName, values);
            addToModifiedAttributesAndBasics(attributeName, values.keySet());
        }
    }

    public void setAllProperties(Map<String, Map<String, Object>> uxProperties) {
        LOGGER.debug("I3DXProxyForUX.setProperties");
        // Replaces each listed attribute's whole inner map and leaves the others alone. Unlike the
        // other setters, it logs nothing, so properties loaded this way are not by themselves
        // reported as modified.
        if (!_UXProperties.isEmpty()) {
            LOGGER.debug("warning properties list not null, overwriting");
        }
        _UXProperties.putAll(uxProperties);
    }

    //----------
    //getters of properties
    public boolean getVisibilityProperty(String attributeName) {
        LOGGER.debug("I3DXProxyForUX.getVisibilityProperty on " + attributeName);
        Object p = getProperty(attributeName, PROPERTY_VISIBILITY);
        // Accepts a Boolean or a String parsed case-insensitively, so only "true" in any case
        // gives true; a missing property or any other type gives false.
        if (p instanceof Boolean) {
            return (boolean) p;
        } else if (p instanceof String) {
            return Boolean.parseBoolean((String) p);
        }

        return false;
    }

    public boolean getReadOnlyProperty(String attributeName) {
        LOGGER.debug("I3DXProxyForUX.getReadOnlyProperty on " + attributeName);
        // Same parsing rules as the visibility getter.
        Object p = getProperty(attributeName, PROPERTY_READONLY);
        if (p instanceof Boolean) {
            return (boolean) p;
        } else if (p instanceof String) {
            return Boolean.parseBoolean((String) p);
        }

        return false;
    }

    public List<String> getAuthorizedValuesProperty(String attributeName) {
        LOGGER.debug("I3DXProxyForUX.getAuthorizedValuesProperty on " + attributeName);
        // The cast checks only that the stored object is a List, not its element types; an unset
        // property gives null.
        return (List<String>) getProperty(attributeName, PROPERTY_AUTHORIZEDVALUES);
    }

    public Map<Integer, String> getNotificationProperty(String attributeName) {
        LOGGER.debug("I3DXProxyForUX.getNotificationProperty on " + attributeName);
        // Null when unset; a stored object that is not a Map fails the cast here.
        return (Map<Integer, String>) getProperty(attributeName, PROPERTY_NOTIFICATION);
    }

    public List<String> getHelpValuesProperty(String attributeName) {
        LOGGER.debug("I3DXProxyForUX.getHelpValuesProperty on " + attributeName);
        return (List<String>) getProperty(attributeName, PROPERTY_HELPVALUES);
    }

    public Object getProperty(String attributeName, String propertyName) {
        LOGGER.debug("I3DXProxyForUX.getProperty " + propertyName + " on " + attributeName);
        Object o = null;
        // Null both when the attribute has no entry and when the property is unset or stored as
        // null; hasProperty tells these cases apart.
        if (_UXProperties.containsKey(attributeName)) {
            o = _UXProperties.get(attributeName).get(propertyName);
        }
        return o;
    }

    public Map<String, Object> getAttributeProperties(String attributeName) {
        LOGGER.debug("I3DXProxyForUX.getAttributeProperties for " + attributeName);
        if (_UXProperties.containsKey(attributeName)) {
            // Returns the live inner map, so edits to it change the stored properties without
            // logging them; the empty case is immutable.
            return _UXProperties.get(attributeName);
        } else {
            return Collections.emptyMap();
        }
    }

    public Map<String, Map<String, Object>> getAllProperties() {
        // The live field itself; changes made through it bypass the modification log.
        return _UXProperties;
    }

    public boolean hasProperty(String attributeName, String property) {
        if (_UXProperties.containsKey(attributeName)) {
            // True even when the property is present with a null value.
            if (_UXProperties.get(attributeName).containsKey(property)) {
                return true;
            } else {
                LOGGER.debug("property {} not defined for this attribute {}", property, attributeName);
                return false;
            }

        } else {
            LOGGER.debug("no properties defined for this attribute {}", attributeName);
            return false;
        }
    }

}
