/*
 * Holds everything needed to create one PLM business object or relationship before it exists in
 * the database: type, name, ids, ownership, policy, vault, description, attributes and interfaces.
 * Knowledge-engine callers read and write values by attribute name. Policy, vault, description and
 * name go to fields. Other names are resolved through the dictionary type to an M1 attribute name
 * and kept in an in-memory map. doCreate then writes everything in one call: a relationship
 * between _from and _to, an object composed under _from, or a root object in a vault. The
 * dictionary type is resolved once in the constructor and serves value lookups, doCreate's kind
 * checks and extension listing.
 */
package com.lanvebex.i3dx.lwc;

import com.lanvebex.EKLEngine.openings.lib.ConvertServices;
import com.lanvebex.knowledge_itfs.IKweInstance;
import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.IKweValue;
import com.lanvebex.knowledge_itfs.KweInstanceAdapter;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;
import com.lanvebex.knowledge_itfs.KweValueException;
import com.calnera.ipml.util.chooser.ChooserServices;
import com.calnera.plmql.cmd.PLMAdmin;
import com.calnera.plmql.cmd.unicorn.dictionary.IPLMDicoServices;
import com.calnera.plmql.cmd.unicorn.dictionary.IPLMDictionaryAttributeAdapter;
import com.calnera.plmql.cmd.unicorn.dictionary.IPLMDictionaryEntityAdapter;
import com.calnera.plmql.cmd.unicorn.dictionary.IPLMDictionaryExtensionAdapter;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.AttributeType;
import matrix.db.BusinessInterface;
import matrix.db.BusinessInterfaceList;
import matrix.db.BusinessObject;
import matrix.db.ComposeeParameters;
import matrix.db.Context;
import matrix.db.RelationshipType;
import matrix.util.MatrixException;
import matrix.util.StringList;
import matrix.util.UUID;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class LWCTemplate extends KweInstanceAdapter implements IKweInstance, LWCExtensionHolder
{
	private Context context;
	private String _m1type;
	private String _name;
	private String _physicalid;
	private String _logicalid;
	private String _project;
	private String _orga;
	private String _policy;
	private String _description;
	private String _vault;
	/**
	 * Resolved from _m1type and _isRel at construction; every attribute lookup and the kind checks
	 * in doCreate go through it.
	 */
	private IPLMDictionaryEntityAdapter _dicoType;
	/**
	 * True only through the from/to constructor; it makes doCreate connect a relationship instead
	 * of creating an object.
	 */
	private boolean _isRel;
	private String _compositionRel;
	/**
	 * Keyed by attribute name, so a later put for the same name replaces the earlier value and the
	 * last setter wins.
	 */
	private Map<String,Attribute> _attrsMap;
	private BusinessInterfaceList _extensions;
	/**
	 * Source end for a relationship, owner for a composed object, null for a root object.
	 */
	private LWCKweKernelObjectWrapper _from;
	/**
	 * Target end, set and used only for relationships.
	 */
	private LWCKweKernelObjectWrapper _to;

	private static final XLogger LOGGER = XLoggerFactory.getXLogger(LWCTemplate.class);


	/**
	 * Root-object template: with no _from, doCreate creates a standalone object in a vault.
	 */
	protected LWCTemplate(Context context, String m1type) throws MatrixException {
		this(context,m1type,false,null,null,null,new BusinessInterfaceList(),null);
	}

	/**
	 * Composed-object template: doCreate creates it under from through the named composition
	 * relationship.
	 */
	protected LWCTemplate(Context context, String m1type, LWCKweKernelObjectWrapper from, String compositionRel) throws MatrixException {
		this(context,m1type,false,from,null,null,new BusinessInterfaceList(),compositionRel);
	}
	
	/**
	 * Relationship template from from to to.
	 */
	protected LWCTemplate(Context context, String m1type, LWCKweKernelObjectWrapper from, LWCKweKernelObjectWrapper to) throws MatrixException {
		this(context,m1type,true,from,to,null,new BusinessInterfaceList(),null);
	}
	
	/**
	 * Every delegating constructor passes null attrs and a fresh interface list. The dictionary
	 * lookup runs last, and its MatrixException leaves the constructor.
	 */
	private LWCTemplate( Context context,  String m1type, boolean isRel,  LWCKweKernelObjectWrapper from,  LWCKweKernelObjectWrapper to, AttributeList attrs, BusinessInterfaceList extensions, String compositionRel) throws MatrixException {
		this.context = context;
		_m1type = m1type;
		_isRel = isRel;
		_from = from;
		_to = to;
		_compositionRel = compositionRel;
		_attrsMap = new HashMap<String,Attribute>();
		if (null != attrs)
			setAttributes(context, attrs);
		if (null != extensions)
			_extensions = extensions;
		else
			_extensions = new BusinessInterfaceList();
		_project = null;
		_orga = null;
		_policy = null;
		_vault = null;
		_dicoType = IPLMDicoServices.M1Type2DicoType(this.context, _m1type, _isRel,2);
	}

	public void setName(String name) {
		_name = name;
	}
	public void  setPhysicalid(String physicalid) {
		_physicalid = physicalid;
	}

	public void  setLogicalid(String logicalid) {
		_logicalid = logicalid;
	}
	public void setProject(String project) {
		_project = project;
	}
	public void setOrganization(String organisation) {
		_orga = organisation;
	}
	public void setPolicy(String policy) {
		_policy = policy;
	}
	public void setDescription(String description) {
		_description = description;
	}
	
	public void setVault(String vault) {
		_vault = vault;
	}
	
	public String getVault() {
		return _vault;
	}
	
	public String getDescription() {
		return _description;	
	}

	/**
	 * Builds a new list on each call, but the Attribute objects in it are the ones held by the
	 * map.
	 */
	public AttributeList getAttributeList() {
		AttributeList res = new AttributeList();
		res.addAll(_attrsMap.values());
		return res;
	}

	/**
	 * Returns the live map, so changes through it affect what doCreate sends.
	 */
	Map<String,Attribute> getAttrMap(){
		return _attrsMap;
	}
	public void clearAttribute(String name) {
		_attrsMap.remove(name);
	}
	
	/**
	 * Fills in missing ids and name, adds bookkeeping attributes by dictionary kind, then creates
	 * the relationship or object in one database call. Returns the physical id used.
	 */
	public String doCreate() throws IOException, MatrixException {
		
		// With nothing set, pid is a new UUID hex string, lid equals pid, and name equals pid.
		String pid = (_physicalid != null) ? _physicalid : UUID.getNewUUIDHEXString();
		String lid = (_logicalid != null) ? _logicalid : pid;
		_name = (_name == null) ? pid : _name;
		LOGGER.debug("LWCTemplate.doCreate with physicalid {}, logicalid {}, name {}",pid,lid,_name);
		// These values go into the map before getAttributeList is built below, so they are part of
		// the creation call. They overwrite any value set earlier under the same names.
		if (_dicoType.isAKindOf(context, "PLMReference")) {
			setAttributeValue( context, "PLMReference.V_order", "1");
			setAttributeValue(context, "PLMReference.V_VersionID", pid);
		}
		
		// The else-if means an entity kind takes PLMEntity's stamp and never also PLMInstance's.
		if (_dicoType.isAKindOf(context, "PLMEntity")) {
			setAttributeValue(context, "PLMEntity.C_updatestamp", "-1");
 		} else if (_dicoType.isAKindOf(context, "PLMInstance")){
 			setAttributeValue(context, "PLMInstance.C_updatestamp", "-1");
 		}

		// pid is passed both as physical id and in the last id slot, and lid as the logical id.
		if (_isRel) {
			_from.getObject().connect(context, null, new RelationshipType(_m1type), true, _to.getObject(),_extensions,
					getAttributeList(), context.getUser(),_orga,_project, pid, lid, pid);
		} else {
			//MasterBO case
			if (_policy == null){
				// Objects need a policy to get a revision. This throw happens before anything is
				// written to the database.
				LOGGER.error("LWCTemplate.doCreate without policy");
				throw new MatrixException("LWCTemplate.doCreate without policy");
			}
			String revision = PLMAdmin.getRevisionString(context, _policy, 0, 0);
			LOGGER.debug("LWCTemplate.doCreate with revision {}",revision);
			// Composed case: the new object is created under the owner's object id through
			// _compositionRel, with no vault given.
			if (null != _from) {
				BusinessObject bo = _from.getObject();
				LOGGER.debug("LWCTemplate.createAsComposee under {}",bo.getObjectId());
				BusinessObject child = new BusinessObject(_m1type,_name,revision,null);
				ComposeeParameters cp = new ComposeeParameters(context.getUser(), _orga, _project, 
						pid, lid, pid, pid, getAttributeList(), _extensions);
				child.createAsComposee(context,_policy,_compositionRel,bo.getObjectId(),cp); 
				// The description is not part of ComposeeParameters, so it is set and saved by a
				// separate update after creation.
				if (_description != null){
					child.setDescription(context, _description);
					child.update(context);
				}
			}
			else {
				// RootBO case 
				if (_vault == null)
					_vault = ChooserServices.getVaultForCreation(context,_m1type);
				// When no vault was set, ChooserServices' choice for the type has just been stored
				// in _vault, so getVault reports it after creation.
				LOGGER.debug("LWCTemplate.doCreate with vault {}",_vault);
				BusinessObject newBO = new BusinessObject(_m1type, _name,revision, _vault);
				newBO.create(context, _policy,null,getAttributeList() , _orga, _project, pid, lid, pid, pid, 0,0,_extensions);
				if (_description != null){
					newBO.setDescription(context, _description);
					newBO.update(context);
				}
			}
		}
		return pid;
	}

	/**
	 * The context argument is unused. Interfaces are only collected here and are attached when
	 * doCreate runs.
	 */
	public void addBusinessInterface(Context context, BusinessInterface bi) throws  MatrixException{
		if (_extensions == null ) {
			_extensions = new BusinessInterfaceList();
		}
		_extensions.add(bi);
		LOGGER.debug("LWCTemplate.addBusinessInterface {}",bi.getName());
	}

	/**
	 * Replaces any earlier attribute of the same name; nothing reaches the database until
	 * doCreate.
	 */
	public void setAttributeValue(Context context, String name, String value){
		Attribute attr = new Attribute(new AttributeType(name),value);
		_attrsMap.put(attr.getName(), attr);
	}

	/**
	 * Entries are put in list order, so a duplicate name later in attrs replaces an earlier one.
	 * The previous map value is discarded.
	 */
	public void setAttributes( Context context,  AttributeList attrs) {
		attrs.getTypedList().stream().forEach(attr -> {
			Attribute oldval = _attrsMap.put(attr.getName(),attr);
		});
	}

	/**
	 * Returns 0 on success and 1 when the adapter is null, basic, or has no attribute[...]
	 * selectable. Multi-valued attributes are converted to a string array stored as a value list.
	 * Single values are stored as one converted string. Only the map changes.
	 */
	@Override
	public  int setValueLWCInternal( IPLMDictionaryAttributeAdapter adapter, IKweValue value) throws  MatrixException, KweValueException {
		if (null == adapter)
			return 1;

		if (adapter.isBasicAttribute()) {
			LOGGER.error("LWCTemplate.setValueInternal  cannot set basic: {} with value {}",adapter.getName(context),value.asString());
			return 1;
		}
		
		Optional<String> anotOpt =  getM1AttfromM1DicoType(context,adapter);
		if (!anotOpt.isPresent()){
			LOGGER.error("LWCTemplate.setValueInternal  cannot set basic: {} with value {}",adapter.getName(context),value.asString());
			return 1;
		}
			
		String anot = anotOpt.get();
		AttributeList alist = new AttributeList(1);

		if (adapter.isMultiValuated(context)) {
			String[] avals = ConvertServices.convertListKweValueToM1Value(context,adapter,value);
			alist.addElement(new Attribute(new AttributeType(anot), new StringList(avals)));
		}
		else {
			String aval = ConvertServices.convertKweValueToM1Value(context,adapter,value);
			alist.addElement(new Attribute(new AttributeType(anot), aval));
		}
		setAttributes(context, alist);

		return 0; 
	}



	/**
	 * Policy and vault match case-insensitively, description and name exactly. For example,
	 * "Policy" sets the policy, while "Description" falls through to the dictionary lookup. Any
	 * conversion or Matrix error is logged and reported as 1 rather than thrown.
	 */
	protected  int setValueInternal( Object issuer,  String AttrName,  IKweValue attrvalue) {
		LOGGER.trace("setValueInternal: {} : {} ",AttrName,attrvalue.asString());
		try {
			if ("policy".equalsIgnoreCase(AttrName)) {
				setPolicy(attrvalue.stringValue());
				return 0;
			} else if ("vault".equalsIgnoreCase(AttrName)) {
				setVault(attrvalue.stringValue());
				return 0;
			} else if ("description".equals(AttrName)) {
				setDescription(attrvalue.stringValue());
				return 0;
			} else if ("name".equals(AttrName)) {
				setName(attrvalue.stringValue());
				return 0;
			} 
			
			IPLMDictionaryAttributeAdapter adapter = _dicoType.getAttribute(context, AttrName);
			if (null == adapter) {
				LOGGER.debug("LWCTemplate::setValueInternal _dicoType.getAttribute({}) returns null",AttrName);
				return 1;
			}
			return setValueLWCInternal(adapter,attrvalue);

		} catch (KweValueException | MatrixException e) {
			LOGGER.error("SetAttributeFailed {} valut with {}", AttrName,attrvalue.asString());
			LOGGER.catching(e);
			return 1;
		}
	}
	
	
	/**
	 * Only the first M1 selectable is considered. For "attribute[A.B]" the result is "A.B": the
	 * text after the last '[' up to, but not including, the final character. Basic attributes and
	 * an empty selectable list throw. A selectable of another form yields an empty Optional.
	 */
	private static Optional<String> getM1AttfromM1DicoType(Context context, IPLMDictionaryAttributeAdapter adapter) throws MatrixException  {
		String attrName = adapter.getName(context);
		String anot;
		if (adapter.isBasicAttribute()){
			throw new MatrixException("getM1AttfromM1DicoType  '"+attrName+"is a Basic getM1AttfromM1DicoType does not apply to basics");
		}
		String[] selectables = adapter.getM1Selectables(context);
		if (selectables.length < 1) {
		 	throw new MatrixException("getM1Selectables did not return any selectable for " + attrName);
		}
		String m1select = selectables[0];
		if (!m1select.startsWith("attribute[")) {
			LOGGER.debug("getM1AttfromM1DicoType {} selectable {} does not start with attribute[  getM1AttfromM1DicoType return empty optional",attrName,m1select);
			return Optional.empty();
		}
		anot = m1select.substring(m1select.lastIndexOf("[")+1,m1select.length() -1);

		return Optional.ofNullable(anot);
	}
	
	

	/**
	 * Returns null when the attribute has no attribute[...] mapping or no value has been stored in
	 * the map yet, which lets the caller fall back to the default value.
	 */
	@Override
	public  IKweValue getValueLWCInternal( IPLMDictionaryAttributeAdapter adapter) throws  MatrixException, KweValueException {

		IKweValue result = null;
		String singlevalue = null;
		String[] multivalue = null;
		boolean mvatt = adapter.isMultiValuated(context);
		String aname;
		Optional<String> anotOpt =  getM1AttfromM1DicoType(context,adapter);

		if (anotOpt.isPresent()){
			aname = anotOpt.get();
		} else {
			if (LOGGER.isDebugEnabled()) LOGGER.debug("getValueInternal attribute {} cannot be set on template we will return null to force adapter to show the default value",adapter.getAttributeType(context));

			return null;
		};
		if (_attrsMap.containsKey(aname)) {
			if (mvatt) {
				StringList sl = _attrsMap.get(aname).getValueList();
				multivalue = new String[sl.size()];
				sl.toArray(multivalue);
			}
			else 
				singlevalue = _attrsMap.get(aname).getValue();
		}


		if ((mvatt) && (null != multivalue)) {
			result = ConvertServices.convertListValueToIKweValue(context,multivalue,adapter);
		} else
			if (null != singlevalue) {
				result = ConvertServices.convertAttrValueToIKweValue(context,singlevalue,adapter,false,true);
			}
		return result;
	}

	/**
	 * Unlike setValueInternal, the dictionary lookup comes first, so policy, vault, description or
	 * name read as null if the dictionary type has no such attribute. Errors are rethrown as
	 * RuntimeException instead of returning a code.
	 */
	protected  IKweValue getValueInternal( Object issuer,  String AttrName) {
		IKweValue value = null;
		IPLMDictionaryAttributeAdapter adapter = null;

		try {
			adapter = _dicoType.getAttribute(context, AttrName);

			if (null == adapter) {
				LOGGER.debug("LWCTemplate::getValueInternal _dicoEntity.getAttribute({}) returns null",AttrName);
				return null;
			}
			if ("policy".equalsIgnoreCase(AttrName)) {
				value = (null == _policy) ? null : ConvertServices.convertAttrValueToIKweValue(context,_policy,adapter);
				return value;
			} else if ("vault".equalsIgnoreCase(AttrName)) {
				value = (null == _vault) ? null : ConvertServices.convertAttrValueToIKweValue(context,_vault,adapter);
				return value;
			} else if ("description".equals(AttrName)) {
				value = (_description == null) ? null : ConvertServices.convertAttrValueToIKweValue(context,_description,adapter);
				return value;
			} else if ("name".equals(AttrName)) {
				value = (_name == null) ? null : ConvertServices.convertAttrValueToIKweValue(context,_name,adapter);
				return value;
			}

			value = getValueLWCInternal(adapter);
			return value;
		} catch (MatrixException | KweValueException e) {
			LOGGER.catching(e);
			throw new RuntimeException("ERROR: getValueInternal on LWCTemplate attr: "+AttrName,e);
		}
	}

	/**
	 * The knowledge type comes from the KWE dictionary by _m1type each time it is called.
	 */
	protected  IKweType getTypeInternal() {
		IKweType type = KweInterfacesServices.getKweDictionary().findType(context, _m1type);
		return type;
	}

	/**
	 * True if any entry returned by listSupportedTypes is a kind of the given type. Otherwise
	 * false, including when that list is null.
	 */
	protected  boolean isSupportingTypeInternal(IKweType type) {
		boolean res = false;
		IKweType[] sup = listSupportedTypes();
		if (null != sup) {
			for (int i=0;i<sup.length;i++) {
				if (sup[i].isaKindOf(type)){
					res = true;
					break;
				}   
			}
		}
		return res;
	}

	/**
	 * The only supported type is this template's own knowledge type.
	 */
	protected  IKweType[] listSupportedTypesInternal() {
		IKweType[] res = new IKweType[1];
		res[0] = getTypeInternal();
		return res;
	}

	/**
	 * Maps interface names to dictionary extension types, passing 1 for unicorn dictionary types
	 * and 0 otherwise. Each one is wrapped in an LWCExtension bound to this template. A lookup
	 * failure becomes a RuntimeException.
	 */
	protected List<LWCExtension> getExtensionsInternal() {
		List<LWCExtension> kwextensions = null;
		if (_extensions != null) {
			List<String> names = _extensions.getTypedList().stream().map(biface -> { return biface.getName();} ).collect(Collectors.toList());
			List<IPLMDictionaryExtensionAdapter> resolvedTypes;
			try {
				resolvedTypes = IPLMDicoServices.M1Itf2DicoType(context, names,(_dicoType.isUnicorn() ? 1 : 0));
			} catch (MatrixException e) {
				LOGGER.catching(e);
				throw new RuntimeException("ERROR: getExtensionsInternal on LWCTemplate",e);
			}
			kwextensions = resolvedTypes.stream().map(resolved -> new LWCExtension(context,resolved,this)).collect(Collectors.toList());
		}

		return kwextensions;
	}

	@Override
	public String toString() {
		return "LWCTemplate "+_m1type+" "+_name;
	}

}
