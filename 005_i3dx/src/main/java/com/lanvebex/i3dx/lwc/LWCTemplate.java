/*
 * Describes, in memory, a business object or relationship that is still to be created (its type,
 * ids, ownership, revision data, attributes and interfaces) and then creates it in one call.
 * Values arrive either through the plain setters or through the knowledge-value accessors, which
 * resolve names against the dictionary class looked up in the constructor and store converted
 * attributes in a map keyed by full attribute name. doCreate adds a few fixed attributes by
 * dictionary kind, then hands off to one of three creators: a relationship from _from to _to, a
 * composee under _from, or a standalone object. The creators fill some null fields (name, project,
 * organization, owner, revision, vault) in place, so a later doCreate on the same template reuses
 * those filled values.
 */
package com.lanvebex.i3dx.lwc;

import com.lanvebex.i3dx.kwe.util.ConvertServices;
import com.lanvebex.iPLMDictionaryCoreItf.IPLMDictionaryCoreAttributeItf;
import com.lanvebex.iPLMDictionaryCoreItf.IPLMDictionaryCoreEntityItf;
import com.lanvebex.iPLMDictionaryCoreItf.IPLMDictionaryCoreFactory;
import com.lanvebex.iPLMDictionaryCoreItf.IPLMDictionaryCoreInterfaceItf;
import com.lanvebex.iPLMDictionaryCoreItf.IPLMDictionaryCoreItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicFactory;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicItf;
import com.lanvebex.knowledge_itfs.IKweDictionary;
import com.lanvebex.knowledge_itfs.IKweInstance;
import com.lanvebex.knowledge_itfs.IKweInstanceModifiedAttributes;
import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.IKweValue;
import com.lanvebex.knowledge_itfs.KweInstanceAdapter;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;
import com.lanvebex.knowledge_itfs.KweValueException;
import com.calnera.ipml.util.chooser.ChooserServices;
import com.calnera.plmql.cmd.PLMAdmin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.AttributeType;
import matrix.db.BusinessInterface;
import matrix.db.BusinessInterfaceList;
import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.ComposeeParameters;
import matrix.db.ConnectParameters;
import matrix.db.Context;
import matrix.db.CreateParameters;
import matrix.db.ErrorObject;
import matrix.db.QueryIterator;
import matrix.db.QueryParams;
import matrix.util.MatrixException;
import matrix.util.StringList;
import matrix.util.UUID;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class LWCTemplate extends KweInstanceAdapter implements IKweInstance, LWCExtensionHolder, IKweInstanceModifiedAttributes {
    /**
     * Used for every dictionary, query and creation call; the Context parameters of
     * setAttributeValue, setAttributeValues, setAttributes and addBusinessInterface are ignored in
     * favour of it or not used at all.
     */
    private Context           context;
    private String            _m1type;
    private String            _name;
    private String            _physicalid;
    private String            _logicalid;
    private String            _project;
    private String            _orga;
    private String            _owner;
    private String            _policy;
    private String            _description;
    private String            _vault;
    private String            _revision;
    /**
     * Major and minor order default to 0; they feed both the revision string computed from the
     * policy and the orders passed for standalone creation.
     */
    private int               _majorOrder                                                   = 0;
    private int               _minorOrder                                                   = 0;
    private String            _module;
    private String            _branch;
    /**
     * Dictionary class, or relation class when _isRel, resolved once in the constructor; every
     * attribute lookup by name in the value accessors goes through it.
     */
    private IPLMDictionaryCoreEntityItf _dicoType;
    /**
     * True only for the from/to constructor; it decides both the dictionary lookup and the
     * relationship branch of doCreate.
     */
    private boolean           _isRel;
    /**
     * Relationship type used to attach a composee to its parent; only the (from, rel) constructor
     * sets it.
     */
    private String            _compositionRel;
    /**
     * Keyed by Attribute.getName(), so a later value for the same attribute replaces the earlier
     * one instead of adding a second entry.
     */
    private Map<String, Attribute>        _attrsMap;
    private BusinessInterfaceList         _extensions;
    /**
     * Both ends must carry the "contenturl" and "attachedbranch" selects, and a composee parent
     * also needs "physicalid", because the creators read them through getSelectData.
     */
    private BusinessObjectWithSelect                  _from;
    private BusinessObjectWithSelect                  _to;
    /**
     * Filled only by setValueLWCInternal; attributes set through setAttributeValue or
     * setAttributes are not recorded here.
     */
    protected Set<String>     _modified_attributes                                          = new HashSet<>();
    protected Set<IKweType>   _added_extensions                                             = new HashSet<>();
    private static final String  CONTENT_URL_SELECT        = "contenturl";
    private static final String  ATTACHED_BRANCH_SELECT    = "attachedbranch";
    private static final XLogger LOGGER                    = XLoggerFactory.getXLogger(LWCTemplate.class);

    /**
     * Template for a standalone business object: no parent, no relationship ends.
     */
    protected LWCTemplate(Context context, String type) throws MatrixException {
        this(context, type, false, null, null, null, new BusinessInterfaceList(), null);
    }

    /**
     * Template for a composee created under from and attached through the rel relationship type.
     */
    protected LWCTemplate(Context context, String type, BusinessObjectWithSelect from, String rel) throws MatrixException {
        this(context, type, false, from, null, null, new BusinessInterfaceList(), rel);
    }

    /**
     * Template for a relationship connecting from to to; this is the only constructor that sets
     * isrel.
     */
    protected LWCTemplate(Context context, String type, BusinessObjectWithSelect from, BusinessObjectWithSelect to) throws MatrixException {
        this(context, type, true, from, to, null, new BusinessInterfaceList(), null);
    }

    /**
     * Copies any given attributes into the map, falls back to an empty interface list, then
     * resolves the dictionary entity that all later attribute lookups depend on.
     */
    private LWCTemplate(Context context, String type, boolean isrel, BusinessObjectWithSelect from, BusinessObjectWithSelect to, AttributeList attributes, BusinessInterfaceList extensions, String compoRel) throws MatrixException {
        this.context = context;
        this._m1type = type;
        this._isRel = isrel;
        this._from = from;
        this._to = to;
        this._compositionRel = compoRel;
        this._attrsMap = new HashMap<>();
        if (attributes != null) {
            setAttributes(context, attributes);
        }
        if (extensions != null) {
            this._extensions = extensions;
        } else {
            this._extensions = new BusinessInterfaceList();
        }
        // Ownership, policy, vault and revision start unset and are resolved or defaulted by the
        // creator chosen in doCreate.
        this._project = null;
        this._orga = null;
        this._owner = null;
        this._policy = null;
        this._vault = null;
        this._revision = null;

        // Relationship types are looked up as relation classes and object types as classes, so
        // _isRel must be assigned before this point.
        if (!_isRel) {
            this._dicoType = new IPLMDictionaryCoreFactory().getDictionary().getClass(this.context, this._m1type);
        } else {
            this._dicoType = new IPLMDictionaryCoreFactory().getDictionary().getRelationClass(this.context, this._m1type);
        }
    }

    public void setName(String name) {
        this._name = name;
    }

    public void setPhysicalid(String physicalid) {
        this._physicalid = physicalid;
    }

    public void setLogicalid(String logicalid) {
        this._logicalid = logicalid;
    }

    public void setProject(String project) {
        this._project = project;
    }

    public void setOrganization(String orga) {
        this._orga = orga;
    }

    public void setOwner(String owner) {
        this._owner = owner;
    }

    public void setRevision(String revision) {
        this._revision = revision;
    }

    public void setPolicy(String policy) {
        this._policy = policy;
    }

    public void setDescription(String description) {
        this._description = description;
    }

    public void setVault(String vault) {
        this._vault = vault;
    }

    public void setMajorOrder(int majorOrder) {
        this._majorOrder = majorOrder;
    }

    public void setMinorOrder(int minorOrder) {
        this._minorOrder = minorOrder;
    }

    public int getMajorOrder() {
        return _majorOrder;
    }

    public int getMinorOrder() {
        return _minorOrder;
    }

    public void setModule(String module) {
        this._module = module;
    }

    public void setBranch(String branch) {
        this._branch = branch;
    }

    public String getVault(){
        return _vault;
    }

    public String getDescription(){
        return _description;
    }

    /**
     * Builds a new list from the map on each call, so the order follows HashMap iteration rather
     * than the order of the set calls.
     */
    public AttributeList getAttributeList() {
        AttributeList attrs = new AttributeList();
        attrs.addAll(_attrsMap.values());
        return attrs;
    }

    /**
     * Returns the live map, so callers that change it change what will be created.
     */
    Map<String, Attribute> getAttrMap() {
        return _attrsMap;
    }

    /**
     * The key must be the attribute name exactly as it was stored, i.e. the full name produced by
     * setValueLWCInternal or passed to setAttributeValue.
     */
    public void clearAttribute(String attrName) {
        _attrsMap.remove(attrName);
    }

    /**
     * Creates the relationship or business object described by this template.
     *
     * @return the id of the created element
     * @throws IOException
     * @throws MatrixException
     */
    public String doCreate() throws IOException, MatrixException {
        // Physical id defaults to a fresh UUID and logical id to the physical id; with neither
        // set, both ids are the same new value, which also becomes the major id and, for objects,
        // the version id.
        final String newPhysicalId = this._physicalid != null ? _physicalid : UUID.getNewUUIDHEXString();
        final String newLogicalId = this._logicalid != null ? _logicalid : newPhysicalId;
        IPLMDictionaryPublicItf lWCDicoItf = new IPLMDictionaryPublicFactory().getDictionary();

        if (this._isRel) { // Create a relationship

            LOGGER.debug("LWCTemplate.doCreate Rel with physicalid {}, logicalid {}", newPhysicalId, newLogicalId);
            try {
                // Relationships of the PLMInstance kind get C_updatestamp "-1"; any dictionary
                // failure is logged and rethrown as a MatrixException before anything is created.
                if (lWCDicoItf.isKindOfRelationClass(context, _dicoType.getName(), "PLMInstance"))
                    this.setAttributeValue(context, "PLMInstance.C_updatestamp", "-1");
            } catch (Exception e) {
                LOGGER.catching(e);
                throw new MatrixException(e);
            }
            return doCreateRelInternal(newPhysicalId, newLogicalId);
        } else {

            try {
                // For PLMReference kinds the order and version id are forced; because the map
                // replaces by name, this overrides any value the caller set for these attributes.
                if (lWCDicoItf.isKindOfType(context, _dicoType.getName(), "PLMReference")) {
                    this.setAttributeValue(context, "PLMReference.V_order", "1");
                    this.setAttributeValue(context, "PLMReference.V_VersionID", newPhysicalId);
                }
                if (lWCDicoItf.isKindOfType(context, _dicoType.getName(), "PLMEntity"))
                    this.setAttributeValue(context, "PLMEntity.C_updatestamp", "-1");
            } catch (Exception e) {
                LOGGER.catching(e);
                throw new MatrixException(e);
            }

            // A parent object means composee creation; without one the object is created
            // standalone.
            if (null != _from)
                return doCreateComposeeInternal(newPhysicalId, newLogicalId);
            return doCreateBusinessObjectInternal(newPhysicalId, newLogicalId);
        }
    }

    /**
     * Interfaces are appended without a duplicate check, so adding the same one twice lists it
     * twice in the creation parameters.
     */
    public void addBusinessInterface(Context context, BusinessInterface bi) throws MatrixException {
        if (this._extensions == null)
            this._extensions = new BusinessInterfaceList();
        this._extensions.add(bi);
        LOGGER.debug("LWCTemplate.addBusinessInterface {}", bi.getName());
    }

    /**
     * Stores a single-valued attribute under the given name, replacing any earlier value for it.
     */
    public void setAttributeValue(Context context, String attributeName, String attributeValue) {
        Attribute a = new Attribute(new AttributeType(attributeName), attributeValue);
        _attrsMap.put(a.getName(), a);
    }

    public void setAttributeValues(Context context, String attributeName, StringList values) {
        Attribute a = new Attribute(new AttributeType(attributeName), values);
        _attrsMap.put(a.getName(), a);
    }

    /**
     * Entries are put in list order, so when the list holds the same attribute twice the last one
     * wins.
     */
    public void setAttributes(Context context, AttributeList attributes) {
        attributes.getTypedList().stream().forEach(a -> _attrsMap.put(a.getName(), a));
    }

    @Override
    public int setValueLWCInternal(IPLMDictionaryCoreAttributeItf attribute, IKweValue value) throws MatrixException, KweValueException {
        if (null==attribute) return 1;
        if (attribute.isBasicAttribute()) {
            LWCTemplate.LOGGER.error("LWCTemplate.setValueInternal  cannot set basic: {} with value {}", attribute.getName(), value.asString());
            return 1;
        } else {
            String fullAttributeName = attribute.getFullName(context);
            if(fullAttributeName==null) {
                LWCTemplate.LOGGER.error("LWCTemplate.setValueInternal  cannot set basic: {} with value {}", attribute.getName(), value.asString());
                return 1;
            }
            AttributeList addedAttrs = new AttributeList(1);
            // Multi-valued attributes are converted to an array of M1 values and stored as one
            // StringList attribute; others are stored as one converted string.
            if (attribute.isMultiValuated(context)) {
                String[] values = ConvertServices.convertListKweValueToM1Value(context, attribute, value);
                addedAttrs.add(new Attribute(new AttributeType(fullAttributeName), new StringList(values)));
            }else {
                String valueStr = ConvertServices.convertKweValueToM1Value(context, attribute, value);
                addedAttrs.add(new Attribute(new AttributeType(fullAttributeName), valueStr));
            }
            // Records the full name as modified before storing, so getModifiedAttributeNames
            // reports it even if the same name was set earlier through another path.
            _modified_attributes.add(attribute.getFullName(context));
            setAttributes(context, addedAttrs);
            return 0;
        }
    }

    /**
     * Routes basic fields to their setters and everything else through the dictionary; returns 0
     * on success and 1 on failure, and conversion or database errors are logged and turned into 1
     * rather than thrown.
     */
    protected int setValueInternal(Object contextObject, String attrName, IKweValue attrValue) {
        if (LOGGER.isTraceEnabled()) LWCTemplate.LOGGER.trace("setValueInternal: {} : {} ", attrName, attrValue.asString());
        try {
            // policy and vault match in any case, while description and name must match exactly;
            // "Name", for example, is looked up as a dictionary attribute instead of setting
            // _name.
            if ("policy".equalsIgnoreCase(attrName)) {
                setPolicy(attrValue.stringValue());
                return 0;
            }
            if ("vault".equalsIgnoreCase(attrName)) {
                setVault(attrValue.stringValue());
                return 0;
            }
            if ("description".equals(attrName)) {
                setDescription(attrValue.stringValue());
                return 0;
            }
            if ("name".equals(attrName)) {
                setName(attrValue.stringValue());
                return 0;
            }
            IPLMDictionaryCoreAttributeItf attribute = this._dicoType.getAttribute(context, attrName);
            if (null == attribute) {
                LWCTemplate.LOGGER.debug("LWCTemplate::setValueInternal _dicoType.getAttribute({}) returns null", attrName);
                return 1;
            } else {
               return setValueLWCInternal(attribute, attrValue);
            }
        } catch (KweValueException | MatrixException e) {
        	LOGGER.error("SetAttributeFailed {} valut with {}" , attrName, attrValue.asString());
            LWCTemplate.LOGGER.catching(e);
            return 1;
        }
    }

    /**
     * Reads only what this template holds: returns null when the attribute has no full name or no
     * stored value, so the adapter shows the default value instead.
     */
    @Override
    public IKweValue getValueLWCInternal(IPLMDictionaryCoreAttributeItf attribute) throws MatrixException, KweValueException {

        IKweValue value = null;
        String rawValue = null;
        String[] rawValues = null;
        final boolean isMultiValued = attribute.isMultiValuated(context);
        final String attrFullName = attribute.getFullName(context);
        if(attrFullName==null) {
            if(LOGGER.isDebugEnabled()) LWCTemplate.LOGGER.debug("getValueInternal attribute {} cannot be set on template we will return null to force adapter to show the default value", attribute.getType(context));
            return null;
        }
        
        if (_attrsMap.containsKey(attrFullName)) {
            // A multi-valued attribute is read from its value list and a single-valued one from
            // its single value; the result is converted only if a stored value was found.
            if (isMultiValued) {
                final StringList vals = (_attrsMap.get(attrFullName)).getValueList();
                rawValues = new String[vals.size()];
                vals.toArray(rawValues);
            } else {
                rawValue = (_attrsMap.get(attrFullName)).getValue();
            }
        }
        if (isMultiValued && rawValues != null) {
            value = ConvertServices.convertListValueToIKweValue(context, rawValues, attribute);
        } else if (null != rawValue) {
            value = ConvertServices.convertAttrValueToIKweValue(context, rawValue, attribute, false, true);
        }
        return value;
    }

    /**
     * Unlike setValueInternal, the dictionary lookup runs first, so policy, vault, description and
     * name return null whenever the dictionary does not know that name; failures are rethrown as
     * RuntimeException instead of being reported by a return code.
     */
    protected IKweValue getValueInternal(Object contextObject, String attrName) {
        try {
            IPLMDictionaryCoreAttributeItf attribute = this._dicoType.getAttribute(context, attrName);
            if (null == attribute) {
                LWCTemplate.LOGGER.debug("LWCTemplate::getValueInternal _dicoEntity.getAttribute({}) returns null", attrName);
                return null;
            }
            if ("policy".equalsIgnoreCase(attrName)) {
                return _policy == null ? null : ConvertServices.convertAttrValueToIKweValue(context, _policy, attribute);
            }
            if ("vault".equalsIgnoreCase(attrName)) {
                return _vault == null ? null : ConvertServices.convertAttrValueToIKweValue(context, _vault, attribute);
            }
            if ("description".equals(attrName)) {
                return _description == null ? null : ConvertServices.convertAttrValueToIKweValue(context, _description, attribute);
            }
            if ("name".equals(attrName)) {
                return _name == null ? null : ConvertServices.convertAttrValueToIKweValue(context, _name, attribute);
            }
            // owner always reads as null, even after setOwner or after composee creation filled
            // it.
            if ("owner".equals(attrName)) { // owner is never read from the template
                return null;
            }
            return getValueLWCInternal(attribute);
        } catch (MatrixException | KweValueException e) {
            LWCTemplate.LOGGER.catching(e);
            throw new RuntimeException("ERROR: getValueInternal on LWCTemplate attr: " + attrName, e);
        }
    }

    /**
     * Resolves the knowledge type whose name is the type name given at construction.
     */
    protected IKweType getTypeInternal() {
        return KweInterfacesServices.getKweDictionary().findType(this.context, this._m1type);
    }

    /**
     * True as soon as one type from listSupportedTypes() is a kind of byType; false when that
     * array is null or no type matches.
     */
    protected boolean isSupportingTypeInternal(IKweType byType) {
        boolean isTypeOf = false;
        IKweType[] supportedTypes = listSupportedTypes();
        if (null != supportedTypes) {
            for (int idx = 0; idx < supportedTypes.length; idx++) {
                if ((supportedTypes[idx]).isaKindOf(byType)) {
                    return true;
                }
            }
        }
        return isTypeOf;
    }

    /**
     * The template supports exactly one type, its own.
     */
    protected IKweType[] listSupportedTypesInternal() {
        IKweType[] types = new IKweType[1];
        types[0] = getTypeInternal();
        return types;
    }

    /**
     * Maps each interface name to its dictionary interface, skips names the dictionary does not
     * know with a warning, and wraps each one in an LWCExtension tied to this template; returns
     * null only when _extensions is null.
     */
    protected List<LWCExtension> getExtensionsInternal() {
        if (this._extensions != null) {
            List<IPLMDictionaryCoreInterfaceItf> itfs;
            List<String> names = this._extensions.getTypedList().stream().map(ErrorObject::getName).collect(Collectors.toList());
            try {
                if (null != names) {
                    itfs = new ArrayList<>(names.size());
                    IPLMDictionaryCoreItf dicoItf = new IPLMDictionaryCoreFactory().getDictionary();
                    for (String name : names) {
                        IPLMDictionaryCoreInterfaceItf itf = dicoItf.getInterface(this.context, name);
                        if (itf != null)
                            itfs.add(itf);
                        else
                            LWCTemplate.LOGGER.warn("getExtensionsInternal: dico returne null for interface [{}] ", name);
                    }
                } else {
                    itfs = Collections.emptyList();
                }
            } catch (MatrixException e) {
                LWCTemplate.LOGGER.catching(e);
                throw new RuntimeException("ERROR: getExtensionsInternal on LWCTemplate", e);
            }
            final Context m1Context = this.context;
            final LWCTemplate holder = this;
            return itfs.stream().map(itf -> new LWCExtension(m1Context, itf, holder)).collect(Collectors.toList());
        }
        return null;
    }

    /**
     * Ownership fields are passed only when set, with no defaulting here; the major id equals the
     * physical id and the connection is made from the source end.
     */
    private String doCreateRelInternal(final String newPhysicalId, final String newLogicalId) throws MatrixException {
        String createdId = newPhysicalId;
        final ConnectParameters params = new ConnectParameters();
        if (_owner != null) {
            params.setOwner(_owner);
        }
        if (_orga != null) {
            params.setOrganization(_orga);
        }
        if (_project != null) {
            params.setProject(_project);
        }
        params.setPhysicalId(newPhysicalId);
        params.setLogicalId(newLogicalId);
        params.setMajorId(newPhysicalId);
        params.setRelType(_m1type);
        params.setFrom(true);
        params.setAttributeList(this.getAttributeList());
        params.setInterfaceList(_extensions);
        final BusinessObjectWithSelect from = _from;
        final BusinessObjectWithSelect to = _to;

        // An empty content url marks an end that is not attached to a branch and is addressed by
        // its object id instead.
        String fromContentURL = from.getSelectData(CONTENT_URL_SELECT);
        String fromAttachedBranch = from.getSelectData(ATTACHED_BRANCH_SELECT);
        String toContentURL = to.getSelectData(CONTENT_URL_SELECT);
        String toAttachedBranch = to.getSelectData(ATTACHED_BRANCH_SELECT);

        // When the source is attached to a branch, connect from its content url
        BusinessObject fromObj=null;
        // For a branch-attached source, connects from the object addressed as contenturl/branch
        // and gives the relationship a new content url; e.g. source "cid:A" on branch "b" connects
        // from "cid:A/b" and returns "cid:<new>/b" instead of the physical id.
        if (!fromContentURL.isEmpty()) {
            fromObj=new BusinessObject(fromContentURL+"/"+fromAttachedBranch);
            String contentURL = generateContentUrl();
            params.setContentURL(contentURL);
            createdId = contentURL + "/" + fromAttachedBranch;
        }else{
            fromObj= from;
        }
        // The target is addressed the same way: contenturl/branch when attached to a branch,
        // object id otherwise.
        if (!toContentURL.isEmpty()) {
            params.setTarget(toContentURL + "/" + toAttachedBranch);
        } else {
            params.setTarget(to.getObjectId());
        }
        fromObj.connect(context, params);
        return createdId;
    }

    /**
     * Creates the object under its parent; an unset name defaults to the physical id, and the
     * returned id is either that physical id or a content url path.
     */
    private String doCreateComposeeInternal(final String newPhysicalId, final String newLogicalId) throws MatrixException {
        String createdId = newPhysicalId;
        _name = this._name == null ? newPhysicalId : _name;
        LWCTemplate.LOGGER.debug("LWCTemplate.doCreate BO composee with physicalid {}, logicalid {}, name {}", newPhysicalId, newLogicalId, _name);
        final BusinessObjectWithSelect from = _from;
        LWCTemplate.LOGGER.debug("LWCTemplate.createAsComposee under {}", from.getObjectId());

        // Missing project or organization is taken from the parent object
        if (_orga == null || _project == null) {
            StringList selects = new StringList();
            selects.add("project");
            selects.add("organization");
            BusinessObjectWithSelect selectedContext = null;
            final String physicalId = from.getSelectData("physicalid");
            final QueryParams getPipiMaskParams = QueryParams.getParams().setIds(StringList.create(physicalId)).setSelectStatements(selects);
            try (QueryIterator iter = getPipiMaskParams.exec(context)) {
                while (iter.hasNext()) {
                    selectedContext = iter.next();
                }
            }
            if (selectedContext == null) 
                throw new MatrixException("BusinessObject's owner not found for physicalid " + physicalId);
            if (_project == null) 
                _project = selectedContext.getSelectData("project");
            if (_orga == null) 
                _orga = selectedContext.getSelectData("organization");
        }
        // Owner defaults to the user of the context.
        if (_owner == null) 
            _owner = context.getUser();
        final ComposeeParameters params = new ComposeeParameters();
        params.setType(_m1type);
        params.setName(_name);
        params.setOwner(_owner);
        params.setOrganization(_orga);
        params.setProject(_project);
        params.setPhysicalId(newPhysicalId);
        params.setLogicalId(newLogicalId);
        params.setMajorId(newPhysicalId);
        params.setVersionId(newPhysicalId);
        params.setAttributeList(this.getAttributeList());
        params.setInterfaceList(_extensions);
        params.setRelType(_compositionRel);
        params.setDescription(_description);

        String from_content_url = from.getSelectData(CONTENT_URL_SELECT);
        String from_attached_branch = from.getSelectData(ATTACHED_BRANCH_SELECT);

        // Under a branch-attached parent the composer is addressed as contenturl/branch and no
        // policy or revision is set; otherwise a policy is required and an unset revision is
        // derived from it and the major and minor orders.
        if (!from_content_url.isEmpty()) {
            String contentURL = generateContentUrl();
            params.composerId(from_content_url + "/" + from_attached_branch);
            params.setContentURL(contentURL);
            createdId = contentURL + "/" + from_attached_branch;
        } else {
            if (_policy == null) {
                LWCTemplate.LOGGER.error("LWCTemplate.doCreate without policy");
                throw new MatrixException("LWCTemplate.doCreate without policy");
            }
            if (_revision == null) 
                _revision = PLMAdmin.getRevisionString(context, _policy, _majorOrder, _minorOrder);
            LWCTemplate.LOGGER.debug("LWCTemplate.doCreate with revision {}", _revision);
            params.setPolicy(_policy);
            params.setRevision(_revision);
            params.composerId(from.getObjectId());
        }
        final BusinessObject toObj = new BusinessObject();
        toObj.createAsComposee(this.context, params);
        return createdId;
    }

    /**
     * Creates an object with no parent; a null vault is chosen for the type, and ownership fields
     * are passed only when set.
     */
    private String doCreateBusinessObjectInternal(final String newPhysicalId, final String newLogicalId) throws MatrixException {
        String createdId = newPhysicalId;
        // Standalone BusinessObject
        LWCTemplate.LOGGER.debug("LWCTemplate.doCreate BO with physicalid {}, logicalid {}, name {}", newPhysicalId, newLogicalId, _name);
        if (_vault == null) 
            _vault = ChooserServices.getVaultForCreation(context, _m1type);
        LWCTemplate.LOGGER.debug("LWCTemplate.doCreate with vault {}", _vault);
        final CreateParameters params = new CreateParameters();
        if (_owner != null) params.setOwner(_owner);
        if (_orga != null) params.setOrganization(_orga);
        if (_project != null) params.setProject(_project);
        params.setName(_name);
        params.setType(_m1type);
        params.setVault(_vault);
        params.setPhysicalId(newPhysicalId);
        params.setLogicalId(newLogicalId);
        params.setMajorId(newPhysicalId);
        params.setVersionId(newPhysicalId);
        params.setMajorOrder(_majorOrder);
        params.setMinorOrder(_minorOrder);
        params.setAttributeList(this.getAttributeList());
        params.setInterfaceList(_extensions);
        params.setDescription(_description);
        // Module and branch must be set together: both set selects content url creation and
        // returns contenturl/branch, exactly one set throws, and neither set requires a policy and
        // derives a missing revision.
        if (_module != null && _branch != null) {
            String contentURL = generateContentUrl();
            params.setContentURL(contentURL);
            params.setModule(_module);
            params.setBranch(_branch);
            createdId = contentURL + "/" + _branch;
        } else {
            if (_module != null || _branch != null) {
                LWCTemplate.LOGGER.error("branch={}, module={}", _branch, _module);
                throw new MatrixException("Both branch and module must be either null or valuated");
            }
            if (_policy == null) {
                LWCTemplate.LOGGER.error("LWCTemplate.doCreate without policy");
                throw new MatrixException("LWCTemplate.doCreate without policy");
            }
            if (_revision == null) {
                _revision = PLMAdmin.getRevisionString(context, _policy, _majorOrder, _minorOrder);
            }
            LWCTemplate.LOGGER.debug("LWCTemplate.doCreate with revision {}", _revision);
            params.setPolicy(_policy);
            params.setRevision(_revision);
        }
        final BusinessObject toObj = new BusinessObject();
        toObj.create(this.context, params);
        return createdId;
    }

    /**
     * Each call yields a new "cid:"-prefixed UUID; callers append "/" and a branch name to form
     * the returned id.
     */
    private String generateContentUrl() {
        return "cid:" + UUID.getNewUUIDHEXString();
    }

    @Override
    public String toString() {
        return "LWCTemplate " + this._m1type + " " + this._name;
    }

    /**
     * Built from type and name only, so two unnamed templates of the same type get the same id.
     */
    @Override
    protected String getIdInternal() {
        return _m1type+" "+_name;
    }

    @Override
    public Set<String> getModifiedAttributeNames() {
        return _modified_attributes;
    }

    @Override
    public Set<IKweType> getAddedExtensions() {
        // Rebuilt from _extensions on each call: interface names that have no knowledge type are
        // dropped, and the result cannot be modified.
        final IKweDictionary kweDic = KweInterfacesServices.getKweDictionary();
        return this._extensions.stream().map(bi -> kweDic.findType(context, bi.getName())).filter(Objects::nonNull).collect(Collectors.toUnmodifiableSet());
    }
}
