/*
 * Presents a kernel business object or relationship, already loaded with select data, as a
 * knowledge instance whose attributes are resolved through the dictionary entity of its type. The
 * constructor fixes the type, the dictionary entity and the instance id. Reads check the cache of
 * values written through this wrapper first, then the select data already on the object, then
 * query the kernel by physicalid, and convert the strings to knowledge values. Writes convert the
 * value, store it on the kernel object and record it in the cache so later reads return it.
 * Extensions built from the interface selectable delegate back here as their holder and share
 * these paths.
 */
package com.lanvebex.i3dx.lwc;

import com.lanvebex.i3dx.kwe.util.ConvertServices;
import com.lanvebex.iPLMDictionaryCoreItf.IPLMDictionaryCoreAttributeItf;
import com.lanvebex.iPLMDictionaryCoreItf.IPLMDictionaryCoreEntityItf;
import com.lanvebex.iPLMDictionaryCoreItf.IPLMDictionaryCoreFactory;
import com.lanvebex.iPLMDictionaryCoreItf.IPLMDictionaryCoreInterfaceItf;
import com.lanvebex.iPLMDictionaryCoreItf.IPLMDictionaryCoreItf;
import com.lanvebex.knowledge_itfs.IKweInstance;
import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.IKweValue;
import com.lanvebex.knowledge_itfs.KweInstanceAdapter;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;
import com.lanvebex.knowledge_itfs.KweValueException;
import com.calnera.plmql.cmd.MatrixPLMQL;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.AttributeType;
import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.db.ErrorObject;
import matrix.db.Relationship;
import matrix.db.RelationshipWithSelect;
import matrix.db.RelationshipWithSelectList;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * IKweInstanceImpl allowing to wrap IKwe calls to kernel objects
 *
 */
public class LWCKweKernelObjectWrapper extends KweInstanceAdapter implements IKweInstance, LWCExtensionHolder {
  
  /**
   * Entity corresponding to wrapped object
   */
  private IPLMDictionaryCoreEntityItf _dicoEntity;
  
  /**
   * Values written through setValueLWCInternal, keyed by the dictionary attribute's short name and
   * created on the first successful write. getValueLWCInternal returns entries from here without
   * the kernel, which matters because the select data held by _object is not refreshed after a
   * write. Writes made through LWCExtension land here too.
   */
  private Map<String, IKweValue> _modifiedAttributes; 
  
  /**
   * Matrix Context Class Object
   */
  protected Context _context;

  /**
   * Matrix Object wrapped
   */
  protected ErrorObject<?> _object;
 
  /**
   * M1 Type of wrapped object
   */
  protected String _m1type;

  /**
   * MainId for IKweInstanceID have to be contenturl/branch if available, else physicalid
   */
  private String _mainId;
  
  /**
   * Additional Supported Element if existing
   */
  private String _contenturl;
  /**
   * Read from the attachedbranch select; with _contenturl it forms _mainId only when both are
   * non-empty.
   */
  private String _branch;
  
  /**
   * Unlike physicalid and type, these selects are not checked by the constructor; if either yields
   * null or an empty string, the id falls back to physicalid.
   */
  private final static String CONTENT_URL_SELECT = "contenturl";
  private final static String ATTACHED_BRANCH_SELECT = "attachedbranch";

  /**
   * Logger
   */
  private final XLogger LOGGER = XLoggerFactory.getXLogger(getClass());

  /**
   * Constructor
   * 
   * @param context
   *          the Matrix Context
   * @param object
   *          Object wrapped
   * @throws MatrixException 
   */

  public LWCKweKernelObjectWrapper(Context context, ErrorObject<?> object) throws MatrixException {

    this._context = context;
    this._object = object;

    // Only these two select-holding kinds are accepted, and every later cast of _object to one of
    // them relies on this check.
    if (this._object instanceof BusinessObjectWithSelect) {

      BusinessObjectWithSelect boS = (BusinessObjectWithSelect) this._object;
      
      if (!boS.getSelectKeys().contains("physicalid") || !boS.getSelectKeys().contains("type"))
        throw new MatrixException("Cannot build LWCKweKernelObjectWrapper from kernel object missing selectables physicalid and/or type");

      this._m1type = (String) boS.getSelectData("type");
      
      // Business objects use their dictionary class, relationships below their relation class;
      // this entity answers every attribute lookup in getValueInternal and setValueInternal.
      this._dicoEntity = new IPLMDictionaryCoreFactory().getDictionary().getClass(_context, _m1type);
      
      // Compute the Id
      this._contenturl = (String) boS.getSelectData(CONTENT_URL_SELECT);
      this._branch = (String) boS.getSelectData(ATTACHED_BRANCH_SELECT);

      // For example, contenturl "c1" with attachedbranch "b2" gives the id "c1/b2"; with an empty
      // branch the id is the physicalid.
      if (_contenturl != null && !_contenturl.isEmpty()
          && _branch != null && !_branch.isEmpty()) {
        this._mainId = _contenturl + "/" + _branch;
      } else {
        this._mainId = (String) boS.getSelectData("physicalid");
      }

    } else if (this._object instanceof RelationshipWithSelect) {

      RelationshipWithSelect relS = (RelationshipWithSelect) this._object;

      if (!relS.getSelectKeys().contains("physicalid") || !relS.getSelectKeys().contains("type"))
        throw new MatrixException("Cannot build LWCKweKernelObjectWrapper from kernel object missing selectables physicalid and/or type");

      this._m1type = (String) relS.getSelectData("type");
      
      this._dicoEntity = new IPLMDictionaryCoreFactory().getDictionary().getRelationClass(_context, _m1type);

      // Compute the Id
      this._contenturl = (String) relS.getSelectData(CONTENT_URL_SELECT);
      this._branch = (String) relS.getSelectData(ATTACHED_BRANCH_SELECT);

      if (_contenturl != null && !_contenturl.isEmpty()
          && _branch != null && !_branch.isEmpty()) {
        this._mainId = _contenturl + "/" + _branch;
      } else {
        this._mainId = (String) relS.getSelectData("physicalid");
      }
    } else
      throw new MatrixException(
          "unsupported type for LWCKweKernelObjectWrapper creation expecting RelationshipWithSelect or BusinessObjectWithSelect ");

  }

  @Override
  public Object getRealObject() {
    return (Object)getObject();
  }

  public ErrorObject <?> getObject() {
    return this._object;
  }

  @Override
  protected IKweValue getValueInternal(Object key, String name) {

    try {
      // We try to get the attribute from the dictionary
      IPLMDictionaryCoreAttributeItf pafAttr = _dicoEntity.getAttribute(_context, name);

      if (null == pafAttr) {
        LOGGER.debug("LWCKweKernelObjectWrapper::getValueInternal _dicoEntity.getAttribute({}) returns null", name);
        return null;
      }

      return getValueLWCInternal(pafAttr);

    } catch (MatrixException e) {
      LOGGER.catching(e);
      throw new RuntimeException("LWCKweKernelObjectWrapper::getValueInternal fails for " + name, e);
    }catch (KweValueException e) {
      LOGGER.catching(e);
      throw new RuntimeException("LWCKweKernelObjectWrapper::getValueInternal fails converting IKweValue for " + name, e);
    }

  }

  @Override
  public IKweValue getValueLWCInternal(IPLMDictionaryCoreAttributeItf pafAttr) throws MatrixException, KweValueException {

    // A cached value wins over the kernel, so a value set through this wrapper is read back as the
    // same IKweValue without conversion.
    if (null != _modifiedAttributes && _modifiedAttributes.containsKey(pafAttr.getName())) {
      // Get value from modified attributes Map
      return _modifiedAttributes.get(pafAttr.getName());
    }
    
    // Basic attributes are selected by their full name, others through the attribute[] selectable,
    // for example attribute[Foo] for full name Foo; writes build the same name.
    String name = null;
    
    // edit the full name if the attribute is not declared as a basic
    if (pafAttr.isBasicAttribute()) {
       name = pafAttr.getFullName(_context);
    }
    else {
      name = "attribute[" + pafAttr.getFullName(_context) + "]";
    }
    
    // Multi-valued attributes convert the whole select list; single-valued ones go through
    // retrieveAttrValue, which demands exactly one string.
    if (pafAttr.isMultiValuated(_context)) {
      StringList retrievedValue = retrieveAttrValuesGeneric(name);
      String[] values = new String[retrievedValue.size()];
      retrievedValue.toArray(values);
      return ConvertServices.convertListValueToIKweValue(_context, values, pafAttr, false);
      
    } else {
      String retrievedValue = retrieveAttrValue(name);
      return ConvertServices.convertAttrValueToIKweValue(_context, retrievedValue, pafAttr, false, true);
    }
  }

  protected String retrieveAttrValue(String name) throws MatrixException {
    StringList res = retrieveAttrValuesGeneric(name);
    // An empty list or several values, as a multi-valued select returns, raise MatrixException
    // naming the instance id.
    if (null != res && res.size()==1) {
      return res.firstElement();
    } else {
      throw new MatrixException("Unexpected retrieveAttrValuesGeneric result " + res + " for " + name  +" attribute on " + _mainId);
    }
  }
  
  /**
   * Tries the wrapped select data first, then for attribute[] names only retries with the .value
   * suffix, as in attribute[Foo].value. Only when both miss does it query the kernel, selecting
   * just this name for the object's physicalid.
   */
  private StringList retrieveAttrValuesGeneric(String name) throws MatrixException {
    StringList res = null;
    // name corresponds to a selectable val in sel
    String sel = name;
 
    // If the selectable is not available on the wrapped object,
    // go back directly to the kernel in order to retrieve the value
   
    if (_object instanceof BusinessObjectWithSelect) {
      BusinessObjectWithSelect bsolSelectKernelObject = (BusinessObjectWithSelect) this._object;
      // retrieve from SelectData
      res = bsolSelectKernelObject.getSelectDataList(sel);
      // Retry with .value
      if (res == null &&  name.startsWith("attribute[")) {
        LOGGER.debug("Selectable {} not found on wrapped BusinessObjectWithSelect {} try with .value", res, name, _mainId);
        res = bsolSelectKernelObject.getSelectDataList(sel+ ".value");
      }
      // select is not here for wrapped object
      if (res == null) {
        LOGGER.debug("Attribute value for {} not found on wrapped BusinessObjectWithSelect {}. A kernel call will be done",name, _mainId);
        StringList selList = new StringList();
        selList.add(name);
        // The kernel query uses the selected physicalid, since _mainId can be contenturl/branch.
        BusinessObjectWithSelectList listBo = BusinessObject.getSelectBusinessObjectData(_context,new String[] { (String) bsolSelectKernelObject.getSelectData("physicalid") }, selList, false);

        // The query names one id, so any other result count raises MatrixException; the value is
        // read with the plain selectable, not the .value form.
        if (listBo.size() == 1) {
          BusinessObjectWithSelect bsolSelect = (BusinessObjectWithSelect) listBo.firstElement();
          res = bsolSelect.getSelectDataList(sel);

          LOGGER.debug("Attribute value {} for {} retrieved from data base for BusinessObject {} ", res, name, _mainId);
        } else {
          throw new MatrixException("LWCKweKernelObjectWrapper retrieveAttrValue: BusinessObjectWithSelect" + _mainId + "not retrieved from database");
        }
      } 
    } else {
      // The constructor admits only two kinds, so anything not a BusinessObjectWithSelect is a
      // RelationshipWithSelect; the same lookup order applies here.
      RelationshipWithSelect bselSelectKernelObject = (RelationshipWithSelect) this._object;

       // retrieve from SelectData
      res = bselSelectKernelObject.getSelectDataList(sel);
      // Retry with .value
      if (res == null &&  name.startsWith("attribute[")) {
          LOGGER.debug("Selectable {} not found on wrapped BusinessObjectWithSelect {} try with .value", res, name, _mainId);
          res = bselSelectKernelObject.getSelectDataList(sel+ ".value");
      }
      // select is not here for wrapped object
      if (res == null) {
        LOGGER.debug("Attribute value for {} not found on wrapped RelationshipWithSelect {}. A kernel call will be done",name, _mainId);
        StringList selList = new StringList();
        selList.add(name);
        RelationshipWithSelectList listBsel = Relationship.getSelectRelationshipData(_context, new String[] { (String) bselSelectKernelObject.getSelectData("physicalid") }, selList, false);
        if (listBsel.size() == 1) {
          RelationshipWithSelect bselSelect = (RelationshipWithSelect) listBsel.firstElement();
          res = bselSelect.getSelectDataList(sel);
          LOGGER.debug("Attribute value {} for {} retrieved from data base for Relationship {} ", res, name, _mainId);
        } else {
          throw new MatrixException("LWCKweKernelObjectWrapper retrieveAttrValue: RelationshipWithSelect" + _mainId + "not retrieved from database");
        }
      } 
     
    }
    return res;
  }

  
  /**
   * Unlike getValueInternal, this never throws: an attribute unknown to the entity, a dictionary
   * error or a conversion error all return 1, and 0 means the write went through.
   */
  @Override
  protected int setValueInternal(Object key, String name, IKweValue value) {


    int result = 0;
    try {
      // We try to get the attribute from the dictionary
      IPLMDictionaryCoreAttributeItf pafAttr = _dicoEntity.getAttribute(_context, name);

      if (null == pafAttr) {
        LOGGER.debug("LWCKweKernelObjectWrapper::getValueInternal _dicoEntity.getAttribute({}) returns null", name);
        return 1;
      }

      result = setValueLWCInternal(pafAttr, value);
    } catch (KweValueException | MatrixException e) {
      LOGGER.error("SetAttributeFailed {} value with {}", name, value.asString());
      LOGGER.catching(e);
      result = 1;
    }

    return result;
  }

  @Override
  public int setValueLWCInternal(IPLMDictionaryCoreAttributeItf pafAttr, IKweValue value) throws MatrixException, KweValueException {
    int result = 0;
    
    // A null attribute writes nothing and reports failure with 1.
    if (null == pafAttr) {
      result=1;
    }

    else {

      // edit the full name if the attribute is not declared as a basic
      String name = null;
      if (pafAttr.isBasicAttribute()) {
        name = pafAttr.getFullName(_context);
      }
      else {
        name = "attribute[" + pafAttr.getFullName(_context) + "]";
      }
      // Manage description case via method setDescription
      if ("description".equals(name)) {
        LOGGER.debug("setAttribute set description to {} on {} object", value, this._m1type);

        if (this._object instanceof BusinessObjectWithSelect) {
          BusinessObjectWithSelect bus = (BusinessObjectWithSelect) this._object;
          bus.setDescription(_context, ConvertServices.convertKweValueToM1Value(_context, pafAttr, value));
          bus.update(_context);
          if (null == _modifiedAttributes) {
            _modifiedAttributes = new HashMap<>();
          }
          _modifiedAttributes.put(pafAttr.getName(), value);
        } else {
          LOGGER.error("setAttribute set description to {} on {} object failed description only apply to  businessObject", value, _mainId);
          result = 1;
        }
      } else if (name.startsWith("attribute[")) {
        // Extract attribute name
        String attrName = name.substring(name.lastIndexOf("[")+1, name.length()-1);

        // Create attribute list
        AttributeList attrList = new AttributeList(1);

        // The kernel attribute name is cut out of the selectable, so attribute[Foo] gives Foo;
        // multi-valued attributes are written as a StringList of converted values, others as one
        // converted string.
        if (pafAttr.isMultiValuated(_context)) {
          String[] m1Values = ConvertServices.convertListKweValueToM1Value(_context, pafAttr, value);
          Attribute attr = new Attribute(new AttributeType(attrName), new StringList(m1Values));
          attrList.addElement(attr);
          
        } else {
          String m1Value = ConvertServices.convertKweValueToM1Value(_context, pafAttr, value);
          Attribute attr = new Attribute(new AttributeType(attrName), m1Value);
          attrList.addElement(attr);
        }

        // The object is opened, its attributes set, then updated, in that order; the cache put
        // below runs only after update returns, so a failed write leaves the cache as it was.
        if ((Object) this._object instanceof BusinessObject) {
          BusinessObject bus = (BusinessObject) (Object) this._object;
          bus.open(_context);
          bus.setAttributeValues(_context, attrList);
          bus.update(_context);
        } else {
          Relationship rel = (Relationship) (Object) this._object;
          rel.open(_context);
          rel.setAttributeValues(_context, attrList);
          rel.update(_context);
        }
        
        if (null == _modifiedAttributes) {
          _modifiedAttributes = new HashMap<>();
        }
        _modifiedAttributes.put(pafAttr.getName(), value);
      } else {
        LOGGER.error("LWCKweKernelObjectWrapper.setValueLWCInternal: {} is not a regular attribute. Set on {} is impossible", name, _mainId);
        result = 1;
      }
    }
    
    return result;
  }

  @Override
  protected List<LWCExtension> getExtensionsInternal() {

    // List of interface name
    List<String> interfaces = null;
    List<IPLMDictionaryCoreInterfaceItf> extensions;

    // Interface names come from the interface selectable; a null result or one whose first entry
    // is empty gives an empty extension list.
    try {

      // We try to read data with selectable
      StringList res = MatrixPLMQL.getSelectDataList("interface", this._object);

      // selectable is found on bus object
      if (res != null && !res.get(0).isEmpty()) {

        LOGGER.debug("getExtensionsInternal: retrieved interface from kernel : {}", res.toString());
        interfaces = res.getTypedList();

      }

      if (null != interfaces) {
        // Each found interface becomes an LWCExtension with this wrapper as holder, so extension
        // attribute access comes back through getValueLWCInternal and setValueLWCInternal here.
        extensions = new ArrayList<>(interfaces.size());

        IPLMDictionaryCoreItf dico = new IPLMDictionaryCoreFactory().getDictionary();

        for (String interf : interfaces) {
          // Interfaces the dictionary does not know are skipped with a warning instead of failing
          // the whole list.
          IPLMDictionaryCoreInterfaceItf extension = dico.getInterface(_context, interf);

          if (extension != null) {
            extensions.add(extension);
          } else {
            LOGGER.warn("getExtensionsInternal : dico returne null for interface [{}] ", interf);
          }
        }
      } else {
        extensions = Collections.emptyList();
      }
    } catch (MatrixException e) {
      LOGGER.catching(e);
      throw new RuntimeException("LWCKweKernelObjectWrapper::getExtensionsInternal", e);
    }
    // map of extension
    List<LWCExtension> result = extensions.stream().map(ext -> new LWCExtension(this._context, ext, this)).collect(Collectors.toList());
    LOGGER.debug("getExtensionsInternal return: {}", result);
    return result;

  }

  @Override
  protected boolean isSupportingTypeInternal(IKweType type) {

    // True as soon as one non-null supported type is a kind of the requested type; a null array or
    // only null entries give false.
    boolean retour = false;

    IKweType[] supportedTypes = listSupportedTypes();

    if (null != supportedTypes) {

      for (int i = 0; i < supportedTypes.length; i++) {
        if (null != supportedTypes[i] && supportedTypes[i].isaKindOf(type)) {
          retour = true;
          break;
        }
      }
    }

    return retour;
  }

  @Override
  protected IKweType[] listSupportedTypesInternal() {

    // Always one entry, this object's own type from the knowledge dictionary; the entry is not
    // null-checked here, which isSupportingTypeInternal tolerates.
    IKweType[] retour = new IKweType[1];

    retour[0] = getTypeInternal();

    return retour;
  }

  @Override
  protected IKweType getTypeInternal() {
    // Looked up from the kernel type name on every call; nothing is cached.
    return KweInterfacesServices.getKweDictionary().findType(_context, this._m1type);
  }

  
  @Override
  public String toString() {
     return "LWCKweKernelObjectWrapper "+ this._m1type  + " " + this._object.getName();
  }

  /*
   * (non-Javadoc)
   * @see com.lanvebex.knowledge_itfs.KweInstanceAdapter#getIdInternal()
   */
  @Override
  protected String getIdInternal() {
    // Either contenturl/branch or physicalid, as chosen in the constructor; kernel attribute
    // queries still use physicalid.
    return this._mainId;
  }
}
