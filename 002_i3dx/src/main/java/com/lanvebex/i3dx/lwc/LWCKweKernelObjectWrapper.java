package com.lanvebex.i3dx.lwc;

import com.lanvebex.EKLEngine.openings.lib.ConvertServices;
import com.lanvebex.knowledge_itfs.IKweInstance;
import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.IKweValue;
import com.lanvebex.knowledge_itfs.KweInstanceAdapter;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;
import com.lanvebex.knowledge_itfs.KweValueException;
import com.calnera.plmql.cmd.unicorn.dictionary.IPLMDicoServices;
import com.calnera.plmql.cmd.unicorn.dictionary.IPLMDictionaryAttributeAdapter;
import com.calnera.plmql.cmd.unicorn.dictionary.IPLMDictionaryEntityAdapter;
import com.calnera.plmql.cmd.unicorn.dictionary.IPLMDictionaryExtensionAdapter;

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
 * Wrapper on top of M1 Business object
 */
public class LWCKweKernelObjectWrapper extends KweInstanceAdapter implements IKweInstance , LWCExtensionHolder
{
    private Context                 _context;
    private ErrorObject<?>          _object;            // M1 object wrapped

    private String                  _m1type;            // m1 type from select
    private String                  _pid;
    private IPLMDictionaryEntityAdapter _dicoEntity;
    /**
     * Created lazily on the first successful set; null means nothing was written through this
     * wrapper.
     */
    private Map<String, IKweValue>  _modifiedAttributes;
 // collect already Modified attribute for value override and performance .

    private final XLogger LOGGER = XLoggerFactory.getXLogger(getClass());

    /**
     * Build an IKweInstance wrapping a m1 ErrorObject.
     *
     * @param context m1 context.
     * @param object  object to be wrapped.
     * @throws MatrixException if M1 can't create an object.
     */
    public LWCKweKernelObjectWrapper(Context context, ErrorObject<?> object) throws MatrixException
    {
        _context = context;
        _object  = object;

        if ( _object instanceof BusinessObjectWithSelect)
        {
            BusinessObjectWithSelect businessObjectWithSelect = (BusinessObjectWithSelect) _object;
            // Both selectables are required: physicalid drives any later kernel call and type
            // drives the dictionary lookup.
            if (!businessObjectWithSelect.getSelectKeys().contains("physicalid") || !businessObjectWithSelect.getSelectKeys().contains("type"))
                throw new MatrixException("Cannot build LWCKweKernelObjectWrapper from kernel object missing selectables physicalid and/or type");

            _pid    = businessObjectWithSelect.getSelectData("physicalid");
            _m1type = businessObjectWithSelect.getSelectData("type") ;
            // The boolean distinguishes a business object (false) from a relationship (true) when
            // mapping the M1 type.
            _dicoEntity = IPLMDicoServices.M1Type2DicoType(_context, _m1type,false,2);
        }
        else
        {   if (_object instanceof RelationshipWithSelect)
            {
                RelationshipWithSelect relationshipWithSelect = (RelationshipWithSelect) _object;
                if (!relationshipWithSelect.getSelectKeys().contains("physicalid") || !relationshipWithSelect.getSelectKeys().contains("type"))
                    throw new MatrixException("Cannot build LWCKweKernelObjectWrapper from kernel object missing selectables physicalid and/or type");
                _pid    = relationshipWithSelect.getSelectData("physicalid");
                _m1type = relationshipWithSelect.getSelectData("type") ;
                _dicoEntity = IPLMDicoServices.M1Type2DicoType(_context, _m1type, true, 2);
            }else
                 throw new MatrixException("unsupported type for LWCKweKernelObjectWrapper creation expecting RelationshipWithSelect or BusinessObjectWithSelect ");
        }
    }

    /**
     * @return The wrapped M1 object.
     */
    public ErrorObject<?> getObject()
    {
        return _object;
    }

    /**
     * @param source the source object for which we want the value.
     * @param item   the attribute name for which we want the value.
     * @return the value
     */
    public IKweValue getValueInternal(Object source, String item)
    {
        try
        {   IPLMDictionaryAttributeAdapter attr = _dicoEntity.getAttribute(_context, item);
            // An attribute unknown to the entity returns null instead of throwing, so callers can
            // try extensions next.
            if (null == attr)
            {   LOGGER.debug("LWCKweKernelObjectWrapper::getValueInternal _dicoEntity.getAttribute({}) returns null"  , item);
               return null;
            }
            return  getValueLWCInternal(attr);
        } catch (MatrixException e)
        {   LOGGER.catching(e);
            throw new RuntimeException("LWCKweKernelObjectWrapper::getValueInternal fails for " + item, e);
        }catch (KweValueException e)
        {   LOGGER.catching(e);
            throw new RuntimeException("LWCKweKernelObjectWrapper::getValueInternal fails converting IKweValue for " + item, e);
        }
    }

    /**
     * Extracted code from {@link LWCKweKernelObjectWrapper#getValueInternal(Object, String)}. Get value with
     * an {@link IPLMDictionaryAttributeAdapter}.
     *
     * @param attr The Dictionary attribute
     * @return Extracted value as {@link IKweValue}
     * @throws MatrixException
     * @throws KweValueException
     */
    @Override
    public IKweValue getValueLWCInternal(IPLMDictionaryAttributeAdapter attr) throws MatrixException, KweValueException
    {
        // check if the attribute were modified by a set to use it instead.
        if (_modifiedAttributes != null && _modifiedAttributes.containsKey(attr.getName(_context)))
            return  _modifiedAttributes.get(attr.getName(_context));

        String[] m1Values        = null;
        String   m1Value         = null;

        boolean  isMultiValuated = attr.isMultiValuated(_context);
        String[] m1Attributes    = attr.getM1Selectables(_context);

        IKweValue value;
        // Get attr or attr.value as selectable on select kernel call or m1File are different

        // get the selectable
        if (isMultiValuated)
        {
            m1Values = retrieveAttrMultiValue(m1Attributes);
            value = ConvertServices.convertListValueToIKweValue(_context, m1Values, attr);
        }
        else
        {
            // Only the first selectable is read for single-valued attributes.
            m1Value = retrieveAttrValue(m1Attributes[0]); // [0] TBC
            value = ConvertServices.convertAttrValueToIKweValue(_context,m1Value, attr,false,true);
        }

        return value;
    }

    protected String retrieveAttrValue(String m1Attribute)  throws MatrixException
    {
        StringList m1Values = retrieveAttrValuesGeneric(m1Attribute);
        // A single-valued attribute must yield exactly one entry; zero or several entries raise a
        // MatrixException.
        if ( m1Values!=null && m1Values.size() == 1)
            return (String) m1Values.firstElement();
        throw new MatrixException("Unexpected retrieveAttrValuesGeneric result "+m1Values+" for " +m1Attribute+" attribute on "+_pid);
    }

    protected String[] retrieveAttrMultiValue(String[] m1Attributes) throws MatrixException
    {
        StringList m1Values = retrieveAttrValuesGeneric(m1Attributes[0]);
        // Unlike the single-valued path, a missing selectable returns null here instead of
        // throwing.
        if ( m1Values!=null)
            return (String[]) m1Values.toArray(new String[0]);
        return null;
    }

    private StringList retrieveAttrValuesGeneric(String m1Attribute) throws MatrixException
    {
        // get the selectable
        StringList m1Values=null;
        // Lookup order: the already-selected data, then the ".value" form for attribute
        // selectables, then a one-object database query by physical id.
        if ( _object instanceof BusinessObjectWithSelect)
        {
            BusinessObjectWithSelect businessObjectWithSelect = (BusinessObjectWithSelect) _object;
            m1Values = businessObjectWithSelect.getSelectDataList(m1Attribute);
            if (m1Values == null)
            {
                // Some selects store attribute values under "attribute[x].value" rather than
                // "attribute[x]", so both keys are tried.
                if (m1Attribute.startsWith("attribute["))
                {
                    LOGGER.debug("Selectable {} not found on wrapped BusinessObjectWithSelect {} try with .value", m1Attribute, _pid);
                    m1Values = businessObjectWithSelect.getSelectDataList(m1Attribute + ".value");
                }
                // could append if used with select instead of kernel call
                if (m1Values == null)
                {
                    LOGGER.debug("Attribute value for {} not found on wrapped BusinessObjectWithSelect {}. A kernel call will be done", m1Attribute, _pid);
                    StringList selectList = new StringList();
                    selectList.add(m1Attribute);
                    BusinessObjectWithSelectList businessObjectWithSelectList = BusinessObject.getSelectBusinessObjectData(_context, new String[]{_pid},selectList);
                    // Exactly one row is expected for one physical id; anything else is treated as
                    // a failure.
                    if (businessObjectWithSelectList.size() != 1)
                        throw new MatrixException("LWCKweKernelObjectWrapper retrieveAttrValue: BusinessObjectWithSelect" + _pid + "not retrieved from database");
                    m1Values = ((BusinessObjectWithSelect) businessObjectWithSelectList.firstElement()).getSelectDataList(m1Attribute);
                    LOGGER.debug("Attribute value {} for {} retrieved from data base for BusinessObject {} ", m1Values, m1Attribute, _pid);
                }
            }
        }
        else
        {
            // Any non-business object is assumed to be a relationship; the constructor only admits
            // these two kinds.
            RelationshipWithSelect relationshipWithSelect = ( RelationshipWithSelect) _object;
            m1Values = relationshipWithSelect.getSelectDataList(m1Attribute);
            if (m1Values == null)
            {
                if (m1Attribute.startsWith("attribute["))
                {
                    LOGGER.debug("Selectable {} not found on wrapped BusinessObjectWithSelect {} try with .value", m1Attribute, _pid);
                    m1Values = relationshipWithSelect.getSelectDataList(m1Attribute + ".value");
                }
                // could append if used with select instead of kernel call
                if (m1Values == null)
                {
                    LOGGER.debug("Attribute value for {} not found on wrapped RelationshipWithSelect {}. A kernel call will be done", m1Attribute, _pid);
                    StringList selectList = new StringList();
                    selectList.add(m1Attribute);
                    RelationshipWithSelectList relationshipWithSelectList = Relationship.getSelectRelationshipData(_context, new String[]{_pid},selectList);
                    if (relationshipWithSelectList.size() != 1)
                        throw new MatrixException("LWCKweKernelObjectWrapper retrieveAttrValue: RelationshipWithSelect" + _pid + "not retrieved from database");
                    m1Values = (( RelationshipWithSelect) relationshipWithSelectList.firstElement()).getSelectDataList(m1Attribute);
                    LOGGER.debug("Attribute value {} for {} retrieved from data base for Relationship {} ", m1Values, m1Attribute, _pid);
                }
            }
        }
        return m1Values;
    }

    /**
     * @param source the source object for which we want to set the value.
     * @param item   the attribute name on which we want to set the value.
     * @param value  the value to set.
     * @return 0 if success, 1 if failed
     */
    public int setValueInternal(Object source, String item, IKweValue value)
    {
        try
        {
            IPLMDictionaryAttributeAdapter attr = _dicoEntity.getAttribute(_context, item);
            if (null == attr)
            {
                LOGGER.debug("LWCKweKernelObjectWrapper::getValueInternal _dicoEntity.getAttribute({}) returns null"  , item);
                return 1;
            }
            return setValueLWCInternal(attr, value);
        }
        catch ( KweValueException | MatrixException e)
        {   LOGGER.error("SetAttributeFailed {} value with {}"  , item , value.asString());
            LOGGER.catching(e);
            return 1;
        }
    }

    /**
     * Extracted code from {@link LWCKweKernelObjectWrapper#setValueInternal(Object, String, IKweValue)}. Set value knowing the attribute dictionary.
     *
     * @param attr  The attribute dictionary
     * @param value The value to set as {@link IKweValue}
     * @return An error code.
     * @throws MatrixException
     * @throws KweValueException
     */
    @Override
    public int setValueLWCInternal(IPLMDictionaryAttributeAdapter attr, IKweValue value) throws MatrixException, KweValueException
    {
        if (null == attr)
            return 1;

        // Basic attributes are refused with code 1 regardless of value.
        if ( attr.isBasicAttribute()) // no set on basic. TBC later
        {
            LOGGER.error("LWCKweKernelObjectWrapper.setValueLWCInternal fails for {} : Cannot set basic attribute" , attr.getName(_context) );
            return 1;
        }

        // need M1Selectables
        String m1Attributes=attr.getM1Selectables(_context)[0]; // [0]: TODO define what to do here

        // description is the one non-attribute selectable that can be written, and only on
        // business objects.
        if ("description".equals(m1Attributes))
        {
            LOGGER.debug("setAttribute set description to {} on {} object",value, _m1type );
            if (_object instanceof BusinessObjectWithSelect)
            {
                ((BusinessObjectWithSelect) _object).setDescription(_context,ConvertServices.convertKweValueToM1Value(_context,attr,value));
                ((BusinessObjectWithSelect) _object).update(_context);

                 if (null == _modifiedAttributes)
                     _modifiedAttributes = new HashMap<>();
                 _modifiedAttributes.put(attr.getName(_context), value);
                return 0;
            }
             LOGGER.error("setAttribute set description to {} on {} object failed description only apply to  businessObject",value, _pid );
             return 1;
        }
        else if ( ! m1Attributes.startsWith("attribute[") ) // only regular attributes can be set
        {
            LOGGER.error("setAttribute: {} is not a regular attribute. set on {} on  is impossible",m1Attributes,_pid );
            return 1;
        }


        // get the attribute name from the "attribute[...]" selectable
        String attName= m1Attributes.substring(m1Attributes.lastIndexOf("[")+1,m1Attributes.length()-1);

        // generate the new m1 Value
        AttributeList attributeList = new AttributeList(1);

     if (attr.isMultiValuated(_context))
        {   String[]         m1ValuesInternal = ConvertServices.convertListKweValueToM1Value(_context, attr, value);
            attributeList.addElement(new Attribute(new AttributeType(attName), new StringList(m1ValuesInternal)));
        }
        else
        {   String m1Value = ConvertServices.convertKweValueToM1Value(_context, attr, value);
            attributeList.addElement(new Attribute(new AttributeType(attName), m1Value));
        }

     // set the value on object
        if (_object instanceof BusinessObject)
        {
            BusinessObject businessObject = (BusinessObject) _object;
            // The object is opened, written, then updated; the cache below is filled only after
            // update succeeds.
            businessObject.open(_context);
            businessObject.setAttributeValues(_context, attributeList);
            businessObject.update(_context);
        }
        else
        {
            Relationship   relationship = (Relationship) _object;
            relationship.open(_context);
            relationship.setAttributeValues(_context,attributeList);
            relationship.update(_context);
        }
        if (null == _modifiedAttributes)
            _modifiedAttributes = new HashMap<>();
        // Caching the written value makes later reads return it without reselecting, overriding
        // stale select data.
        _modifiedAttributes.put(attr.getName(_context), value);

        return 0;
    }

    /**
     * Returns the list of extensions associated to the wrapped object, each delegating
     * its attribute access to this wrapper.
     *
     * @return The extension list.
     */
    protected List<LWCExtension> getExtensionsInternal()
    {
        List extensions ;
        try
        {
            // Unicorn entities use mode 1 for extension lookup, others mode 0.
            extensions = IPLMDicoServices.M1Itf2DicoType(_context, _object ,  _dicoEntity.isUnicorn() ? 1 : 0);
        }
        catch (MatrixException e)
        {
            LOGGER.catching(e);
            throw new RuntimeException("LWCKweKernelObjectWrapper::getExtensionsInternal", e);
        }

        // associate get attribute to LWCEXtension in fact self
        List<LWCExtension> associatedExtensions = (List<LWCExtension>) extensions.stream()
                .map( ext -> new LWCExtension(_context, (IPLMDictionaryExtensionAdapter) ext,this ))
                .collect(Collectors.toList());

        LOGGER.debug("getExtensionsInternal return: {}",associatedExtensions);
        return associatedExtensions;
    }

    /**
     * Returns the type of the wrapped object.
     *
     * @return The kweType asserted in ET or by Rel
     */
    protected IKweType  getTypeInternal()
    {
       // The raw M1 type from the select is used as the dictionary type name.
       return KweInterfacesServices.getKweDictionary().findType(_context,_m1type);
    }

    /**
     * @param type the asked type.
     * @return true if the instance is of a subtype of
     * type.
     */
    protected boolean isSupportingTypeInternal(IKweType type)
    {   boolean ok     = false;
        // A null supported-type array means the type is not supported.
        IKweType[] supportedTypes = listSupportedTypes();
        if (null == supportedTypes)
            return false;
        for ( int i = 0 ; i < supportedTypes.length ; i++ )
            if (null != supportedTypes[i] && supportedTypes[i].isaKindOf(type) )
                return true;

        return ok;
    }


    /**
     * @return The list of supported types for this Instance
     */
    protected IKweType[] listSupportedTypesInternal()
    {

        // Always a one-element array; its element can be null when the type is not found in the
        // dictionary.
        IKweType[] types = new IKweType[1];
        types[0] =  getTypeInternal();
        return types;
    }

    @Override
    public String toString() {return "LWCKweKernelObjectWrapper " + _m1type + " " + _object.getName(); }
}
