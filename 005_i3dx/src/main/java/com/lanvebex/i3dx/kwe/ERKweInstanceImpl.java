/*
 * Wraps one 3DEXPERIENCE business object or relationship, identified by an id and a kind string,
 * as a knowledge instance that can read values, write some of them and add or remove interfaces.
 * Nothing is read from the database at construction. loadObjectWithSelectable fetches a fixed set
 * of selectables plus at most one extra, and caches the result in _object and its type in _m1type;
 * getValueInternal reloads on every read so that the requested selectable is present.
 * setValueInternal and the interface methods work on the cached object, then open and update it.
 * Attribute names are mapped, and write rights checked, through I3DXIKweValueConvertService.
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.AttributeType;
import matrix.db.BusinessInterface;
import matrix.db.BusinessInterfaceList;
import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.db.ErrorObject;
import matrix.db.MQLCommand;
import matrix.db.Relationship;
import matrix.db.RelationshipWithSelect;
import matrix.db.RelationshipWithSelectList;
import matrix.util.DateFormatUtil;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/***
 * class bridging IKweInstance to 3DEXP objects
 * implementation of kwe interface
 */
public class ERKweInstanceImpl extends KweInstanceAdapter implements IKweInstance {

	/**
	 * Session passed to every database call and to every conversion-service call.
	 */
	protected Context _context;
	/** Type of the M1 object, no need to initialize. Clients may access it via the
	 * getTypeInternal() method. It will be dynamically initiated when
	 * and if needed.*/
	protected String _m1type = null;
	/** a basic unique identifier for this object */
	protected String _mainId;
	/** kind of the underlying object: "businessobject" or "relationship" */
	private String _objectKind;

	/**
	 * Cached object from the last successful load, or null before any load; for "businessobject"
	 * it is a BusinessObjectWithSelect, for "relationship" a RelationshipWithSelect.
	 */
	protected ErrorObject<?> _object;

	/**
	 * Names read directly as selectables instead of attribute[...]; membership here chooses the
	 * basic path in both getValueInternal and setValueInternal.
	 */
	private List<String> _basics = Arrays.asList(new String[] {"type",
		"name",
		"revision",
		"description",
		"policy",
		"owner",
		"current",
		"id",
		"organization",
		"project",
		"physicalid",
		"logicalid",
		"majorid",
		"cestamp",
		"updatestamp",
		"modified",
		"originated",
		"interface",
		"reservedby",
		"reserved"});
	/** not String basics with their types */
	private Map<String, String> _notstringBasics = Map.of(
		"modified", "date",
		"originated", "date",
		"reserved", "boolean"
	);

	/**
	 * When true, setValueInternal returns 1 before touching the database; reads are unaffected.
	 */
	private boolean _isReadOnly = false;

	private static final XLogger _logger = XLoggerFactory.getXLogger("EKLProgramJPO");

	/**
	 * Feature flag read once when the instance is created and passed to checkProtectionWrite for
	 * both object kinds.
	 */
	private final boolean FORBID_ATTRIBUTE_EXTERNALIN_MODIFICATION = I3DXActiveFeatures.get(I3DXActiveFeatures.Feature.FORBID_ATTRIBUTE_EXTERNALIN_MODIFICATION);

	/**
	 * The first six selectables are requested on every load; composer and iscomposee are added
	 * only for business objects.
	 */
	private static final String SELECTABLE_ID 			= "id";
	private static final String SELECTABLE_PHYSICALID 	= "physicalid";
	private static final String SELECTABLE_TYPE 		= "type";
	private static final String SELECTABLE_INTERFACE 	= "interface";
	private static final String SELECTABLE_CONTENTURL 	= "contenturl";
	private static final String SELECTABLE_ATTACHEDBRANCH = "attachedbranch";
	private static final String SELECTABLE_COMPOSER = "composer";
	private static final String SELECTABLE_ISCOMPOSEE = "iscomposee";

	/**
	 * Must match the values in _notstringBasics, since getValueInternal compares against these to
	 * choose date or boolean conversion.
	 */
	private static final String BASIC_TYPE_DATE = "date";
	private static final String BASIC_TYPE_BOOLEAN = "boolean";

	/***
	 *
	 * @param context
	 * @param mainId
	 * @param objectKind : "businessobject" or "relationship" for the time being
	 * @throws MatrixException
	 */
	public ERKweInstanceImpl(Context context, String mainId, String objectKind) throws MatrixException {
		// Delegates with readonly false and no type, so the type is resolved on the first load.
		this(context, mainId, objectKind, false,null);
	}

	/***
	 *
	 * @param context
	 * @param mainId
	 * @param objectKind : "businessobject" or "relationship" for the time being
	 * @throws MatrixException
	 */
	public ERKweInstanceImpl(Context context, String mainId, String objectKind, boolean readonly) throws MatrixException {
		// Same as above but with the given read-only flag; the type is still left for the first
		// load.
		this(context, mainId, objectKind, readonly,null);
	}


	/***
	 *
	 * @param context
	 * @param mainId
	 * @param objectKind : "businessobject" or "relationship" for the kind of object
	 * @throws MatrixException
	 */
	public ERKweInstanceImpl(Context context, String mainId, String objectKind, boolean readonly, String type) throws MatrixException {
		// Only stores the arguments; _object stays null so the first access triggers a load, and a
		// non-null type pre-fills _m1type so getTypeInternal can skip loading.
		this._context = context;
		this._mainId = mainId;
		this._objectKind = objectKind;
		this._object =null;
		this._isReadOnly = readonly;
		this._m1type = type;
	}

	/**
	 * Turns a load failure into a logged exception and a null result, so callers see null instead
	 * of a MatrixException.
	 */
	@Override
	public Object getRealObject() {
		try {
			return getObject();
		} catch (MatrixException matrixException) {
			_logger.catching(matrixException);
		}
		return null;
	}


	/**
	 * Returns the cached object, or loads it with only the default selectables; the result can be
	 * null when the id is not found.
	 */
	public ErrorObject<?> getObject() throws MatrixException{
		if (_object != null) {
			return _object;
		}
		return loadObjectWithSelectable(null);
	}


	/**
	 * add an interface to an existing object
	 * @param businessInterface the business interface to add
	 */
	protected void addInterface(BusinessInterface businessInterface) throws MatrixException{
		// Requires _object to be loaded already, because it is cast and opened directly; the
		// interface is added only if not yet listed, but update runs in every case.
		_logger.debug("ERKweInstanceImpl addInterface {}", businessInterface);
		if (_objectKind.equals("businessobject")) {
			BusinessObject object = (BusinessObject) (Object) _object;
			object.open(_context);
			BusinessInterfaceList listInterfaces = object.getBusinessInterfaces(_context);
			if ((null != listInterfaces)
				&& (!listInterfaces.isEmpty()) && listInterfaces.contains(businessInterface)) {
				_logger.debug("ERKweInstanceImpl addInterface, interface {} already exists", businessInterface);
			} else {
				object.addBusinessInterface(_context, businessInterface);
			}
			// Both the business object branch and the relationship branch call update after
			// adding.
			object.update(_context);
		} else {
			Relationship rel = (Relationship) (Object) _object;
			rel.open(_context);
			BusinessInterfaceList listInterfaces = rel.getBusinessInterfaces(_context);
			if ((null != listInterfaces)
				&& (!listInterfaces.isEmpty()) && listInterfaces.contains(businessInterface)) {
				_logger.debug("ERKweInstanceImpl addInterface, interface {} already exists", businessInterface);
			} else {
				rel.addBusinessInterface(_context, businessInterface);
			}
			rel.update(_context);
		}
	}

	/**
	 * remove an interface from an existing object
	 * @param businessInterface the business interface to remove
	 */
	protected void removeInterface(BusinessInterface businessInterface) throws MatrixException{
		// Removes the interface only if it is currently listed, otherwise just logs; update runs
		// either way.
		_logger.debug("ERKweInstanceImpl removeInterface {}", businessInterface);
		if (_objectKind.equals("businessobject")) {
			BusinessObject object = (BusinessObject) (Object) _object;
			object.open(_context);
			BusinessInterfaceList listInterfaces = object.getBusinessInterfaces(_context);
			if ((null != listInterfaces)
				&& (!listInterfaces.isEmpty()) && listInterfaces.contains(businessInterface)) {
				object.removeBusinessInterface(_context, businessInterface);
			} else {
				_logger.debug("ERKweInstanceImpl removeInterface, interface {} is not present", businessInterface);
			}
			object.update(_context);
		} else {
			Relationship rel = (Relationship) (Object) _object;
			rel.open(_context);
			BusinessInterfaceList listInterfaces = rel.getBusinessInterfaces(_context);
			if ((null != listInterfaces)
				&& (!listInterfaces.isEmpty()) && listInterfaces.contains(businessInterface)) {
				rel.removeBusinessInterface(_context, businessInterface);
			} else {
				_logger.debug("ERKweInstanceImpl removeInterface, interface {} is not present", businessInterface);
			}
			rel.update(_context);
		}
	}


	/**
	 * get business interfaces of an existing object
	 */
	protected BusinessInterfaceList getInterfaces() throws MatrixException{
		// Loads the object if needed; anything that is not a BusinessObjectWithSelect is treated
		// as a relationship.
		if (_object == null) {
			loadObjectWithSelectable(null);
		}
		BusinessInterfaceList listBusinessInterfaces = null;
		if (_object instanceof BusinessObjectWithSelect) {
			listBusinessInterfaces = ((BusinessObjectWithSelect) _object)
				.getBusinessInterfaces(_context);
		} else {
			listBusinessInterfaces = ((RelationshipWithSelect) _object)
				.getBusinessInterfaces(_context);
		}
		return listBusinessInterfaces;
	}


	/** Load an object with several selectable
	 * @param selectable: selectable to add to the default set of selectables
	 * @return the _object with the select data
	 */
	private ErrorObject<?> loadObjectWithSelectable(String selectable) throws MatrixException {
		// Each call queries the database again and replaces _object and _m1type. Example: with
		// selectable "attribute[X]" a business object query asks for 6 defaults + 1 + 2 = 9
		// selectables, a relationship query for 7.
		StringList selectables = new StringList();
		selectables.add(SELECTABLE_ID);
		selectables.add(SELECTABLE_PHYSICALID);
		selectables.add(SELECTABLE_TYPE);
		selectables.add(SELECTABLE_INTERFACE);
		selectables.add(SELECTABLE_CONTENTURL);
		selectables.add(SELECTABLE_ATTACHEDBRANCH);

		if (selectable != null) {
			selectables.add(selectable);
		}
		if (_objectKind.equals("businessobject")) {
			selectables.add(SELECTABLE_COMPOSER);
			selectables.add(SELECTABLE_ISCOMPOSEE);
			BusinessObjectWithSelectList businessObjectWithSelectList = BusinessObject
				.getSelectBusinessObjectData(_context, new String[] { _mainId }, selectables, false);
			// Exactly one row is required; otherwise the miss is only logged at debug level and
			// the method returns whatever _object held before.
			if (businessObjectWithSelectList.size() != 1) {
				_logger.debug("ERKweInstanceImpl retrieveAttrValue: BusinessObjectWithSelect" + _mainId
					+ "not retrieved from database");
			} else {
				_object = (ErrorObject<?>) businessObjectWithSelectList.firstElement();
				_m1type = ((BusinessObjectWithSelect) _object).getSelectData(SELECTABLE_TYPE);
				_logger.debug("ERKweInstanceImpl::loadObjectWithSelectable {}",_m1type);
				// An empty type is logged but still stored, so getTypeInternal later looks up an
				// empty type name.
				if (_m1type.isEmpty()) {
					_logger.error("ERKweInstanceImpl::loadObjectWithSelectable type is empty", _m1type);
				}
			}
		} else if (_objectKind.equals("relationship")) {
			RelationshipWithSelectList relationshipWithSelectList = Relationship
				.getSelectRelationshipData(_context, new String[] { _mainId }, selectables, false);
			if (relationshipWithSelectList.size() != 1) {
				_logger.debug("ERKweInstanceImpl retrieveAttrValue: RelationshipWithSelect" + _mainId
					+ "not retrieved from database");
				_object = null;
			} else {
				_object = (ErrorObject<?>) relationshipWithSelectList.firstElement();
				_m1type = ((RelationshipWithSelect) _object).getSelectData(SELECTABLE_TYPE);
			}
		} else {
			// The only place an unknown kind is rejected; the other methods treat every kind other
			// than "businessobject" as a relationship.
			_logger.error("ERKweInstanceImpl: invalid object kind {} ",_objectKind);
			throw new MatrixException("ERKweInstanceImpl: invalid object kind : "+_objectKind);
		}
		return(_object);
	}

	/** give a perspective to the object and retrieve the value of the attribute.
	 * Should we use the perspective or the selectable?
	 * We use selectable since we already transformed the attribute. attribute[attributeName]
	 **/



	protected IKweValue getValueInternal(Object perspective, String attributeName) {
		// Basics are read by name. Other names are mapped to an M1 attribute, first without
		// interfaces and then with the loaded object's interfaces, and read as attribute[name].
		// The object is then reloaded with that selectable and the raw strings are converted.
		// Every MatrixException or KweValueException ends as a RuntimeException.
		try {
			_logger.debug("ERKweInstanceImpl::getValueInternal "+ attributeName);
			/* Use a selectable, not the attribute name.
			 * This will convert direct M1 names to attribute names if needed.
			 */
			String selectable = attributeName;

			BusinessInterfaceList listBusiness = null;

			// check if it is a basic
			boolean isBasic = _basics.contains(attributeName);

			// Example: "description" is read as selectable "description", while a name that maps
			// to M1 attribute N becomes "attribute[N]".
			if (! isBasic) {
				String M1attributeName = I3DXIKweValueConvertService.getAttributeName(_context, _objectKind, getTypeInternal().getName(), attributeName,null);
				// A null from the type-only lookup leads to a second lookup that also passes the
				// interfaces of the freshly loaded object.
				if (M1attributeName == null) {
					// load the object to resolve the name through its interfaces
					loadObjectWithSelectable(null);
					listBusiness = null;
					if (_object instanceof BusinessObjectWithSelect) {
						listBusiness = ((BusinessObjectWithSelect) _object).getBusinessInterfaces(_context);
					} else {
						listBusiness = ((RelationshipWithSelect) _object).getBusinessInterfaces(_context);
					}
					M1attributeName = I3DXIKweValueConvertService.getAttributeName(_context, _objectKind, getTypeInternal().getName(), attributeName,listBusiness);
				}
				selectable = "attribute[" + M1attributeName + "]";
			}

			// Reloading here puts the requested selectable into the select data; the previous
			// cached object is replaced.
			loadObjectWithSelectable(selectable);
			listBusiness = null;
			StringList valueList = null ;
			if (_object instanceof BusinessObjectWithSelect) {
				listBusiness = ((BusinessObjectWithSelect) _object).getBusinessInterfaces(_context);
				valueList = ((BusinessObjectWithSelect) _object)
					.getSelectDataList(selectable);
			} else {
				listBusiness = ((RelationshipWithSelect) _object).getBusinessInterfaces(_context);
				valueList = ((RelationshipWithSelect) _object)
					.getSelectDataList(selectable);
			}
			// A missing list gives Java null, not the NULL constant.
			if (valueList != null) {
				_logger.debug("ERKweInstanceImpl::getValueInternal returns "+ valueList.toString() + "for selectable "+selectable+" of object "+_mainId);
			} else {
				_logger.info("ERKweInstanceImpl::getValueInternal returns null for selectable "+selectable+" of object "+_mainId);
				return null;
			}

			_object.open(_context);

			// The name is resolved again with the interfaces of the object just loaded; the
			// existence test and the attribute type below use this result.
			String M1attributeName = I3DXIKweValueConvertService.getAttributeName(_context, _objectKind, getTypeInternal().getName(), attributeName,listBusiness);

			// A single empty value plus an unresolved name means the attribute is absent, so the
			// result is null; an empty value with a resolved name goes on to conversion.
			if (valueList.size() == 1 && ! _basics.contains(attributeName) && valueList.get(0).isEmpty()
					&& (M1attributeName == null || M1attributeName.isEmpty())) {
				_logger.info("ERKweInstanceImpl::getValueInternal returns null because the attribute "+ attributeName+"does not exist on the object "+_mainId);
				return null;
			}


			// Internal attributes are refused; the outer catch turns this into a RuntimeException.
			if (! isBasic && I3DXIKweValueConvertService.isAttributeInternal(_context, M1attributeName)) {
				_logger.error("ERKweInstanceImpl::getValueInternal throws Exception because the attribute "+attributeName+" is not accessible ");
				throw new MatrixException("ERKweInstanceImpl::getValueInternal: attribute "+attributeName+" is not accessible");
			}

			// Default result; it stays the NULL constant if date conversion hits a
			// MatrixException.
			IKweValue result = KweInterfacesServices.getKweDictionary().findConstant(_context, "NULL");

			if (_basics.contains(attributeName)) {
				if (_notstringBasics.containsKey(attributeName)) {
					String type = _notstringBasics.get(attributeName);

					// Dates parse the first value with a format for Locale.US; a ParseException
					// aborts with a RuntimeException, while a MatrixException is only logged.
					if (0 == type.compareTo(BASIC_TYPE_DATE)) {
						try {
							// clone the shared date format before parsing
							SimpleDateFormat sdfForEvent = (SimpleDateFormat) DateFormatUtil.initDateFormat(_context, Locale.US).clone();
							Date date = sdfForEvent.parse(valueList.get(0));
							result = KweInterfacesServices.getKweValueFactory().createDate(_context, date);
						} catch (ParseException e) {
							_logger.catching(e);
							throw new RuntimeException("ERKweInstanceImpl::conversion for Date fails "+ valueList.get(0),e);
						} catch (MatrixException e) {
							_logger.catching(e);
						}
					} else if (0 == type.compareTo(BASIC_TYPE_BOOLEAN)) {
						// Boolean.parseBoolean gives true only for "true" in any letter case;
						// "yes" or "1" give false.
						boolean b = Boolean.parseBoolean(valueList.get(0));
						result = KweInterfacesServices.getKweValueFactory().createBoolean(_context, b);
					} else {
						throw new MatrixException("ERKweInstanceImpl::getValueInternal: unexpected type "+type+ " for the basic "+attributeName);
					}
				} else {
					// Other basics keep only the first value as a string, so for "interface" any
					// further interfaces are dropped.
					result = KweInterfacesServices.getKweValueFactory().createString(_context, valueList.firstElement() );
				}
			} else {
				// The attribute type decides the conversion: a multi-value attribute converts the
				// whole list, a single-value one only its first element.
				AttributeType attrType = new AttributeType(M1attributeName);
				attrType.open(_context);

				if (attrType.isMultiVal()) {
					result = I3DXIKweValueConvertService.convertStringListToIKweValue(_context, valueList, attrType);
				} else {
					String valueM1 = valueList.firstElement();
					result = I3DXIKweValueConvertService.convertStringValueToIKweValue(_context, valueM1, attrType);
				}
			}

			return result;
		} catch (MatrixException|KweValueException e) {
			_logger.catching(e);
			throw new RuntimeException("ERKweInstanceImpl::getValueInternal fails for "+attributeName ,e);
		}
	}

	/**
	 * Returns 0 on success and 1 for a read-only instance, a basic that cannot be changed, or any
	 * KweValueException or MatrixException, which are logged instead of thrown. On business
	 * objects the basics name, organization, project, owner and description can be written; on
	 * relationships no basic can.
	 */
	protected int setValueInternal(Object perspective, String attributeName, IKweValue value) {
		_logger.debug("ERKweInstance setValueInternal {}", attributeName);
		if (_isReadOnly) {
			_logger.error("ERKweInstance call to setValueInternal in a read only object");
			return 1;
		}
		try {
			AttributeList attrList = new AttributeList(1);
			BusinessObject object = null;

			// Writes use the cached object if present, so this loads only on first use.
			if (_object == null) {
				getObject();
			}
			if ((Object) _object instanceof BusinessObject) {
				object = (BusinessObject) (Object) _object;
				//open/update to change only when needed!

				if (_basics.contains(attributeName)) {

					switch(attributeName) {
						case "name":
							// The name is changed by an MQL command whose $1 and $2 are bound to
							// the object id and the new value.
							MQLCommand.exec(_context,"mod bus $1 name $2", new String[] { object.getObjectId(), value.stringValue() });
							break;
						case "organization":
							object.setOrganizationOwner(_context, value.stringValue());
							break;
						case "project":
							object.setProjectOwner(_context, value.stringValue());
							break;
						case "owner":
							object.setOwner(_context, value.stringValue());
							break;
						case "description":
							object.setDescription(_context, value.stringValue());
							break;
						// Any other basic, such as type or revision, is refused before update
						// runs.
						default:
							_logger.error("Basic {} cannot be changed with value {}", attributeName, value.asString());
							return 1;
					}

				} else {
					BusinessInterfaceList listBusiness = object.getBusinessInterfaces(_context);

					// Here perspective must be a Context; any other value makes this cast throw
					// ClassCastException, which the catch below does not handle.
					attributeName = I3DXIKweValueConvertService.getAttributeName((Context)perspective, _objectKind, _m1type, attributeName,listBusiness);

					object.open(_context);
					// Write rights are checked before the value is converted; a refusal becomes a
					// MatrixException and so a return of 1.
					if (!I3DXIKweValueConvertService.checkProtectionWrite(_context, _m1type, attributeName, listBusiness,
							FORBID_ATTRIBUTE_EXTERNALIN_MODIFICATION, "businessobject")) {
						_logger.error("ERKweInstanceImpl::setValueInternal throws Exception because the attribute " + attributeName + " is not accessible with the current user.");
						throw new MatrixException("ERKweInstanceImpl::setValueInternal: attribute " + attributeName + " is not accessible");
					}
					AttributeType attTypeM1 = new AttributeType(attributeName);
					attTypeM1.open(_context);
					// Multi-value attributes receive a StringList and single-value ones a String,
					// matching the read side.
					if (attTypeM1.isMultiVal()) {
						StringList valNames = I3DXIKweValueConvertService.convertIKweValueToStringListValue(_context, value, attTypeM1);
						attrList.add(new Attribute(attTypeM1, valNames));
					} else {
						String valName = I3DXIKweValueConvertService.convertIKweValueToStringValue(_context, value, attTypeM1);
						attrList.add(new Attribute(attTypeM1, valName));
					}
					object.setAttributeValues(_context, attrList);
				}
				// One update covers both the basic and the attribute paths.
				object.update(_context);
			} else { // relationship
				Relationship rel = (Relationship) (Object) _object;
				//open/update to change only when needed!
				if (! _basics.contains(attributeName)) {
					BusinessInterfaceList listBusiness = rel.getBusinessInterfaces(_context);

					attributeName = I3DXIKweValueConvertService.getAttributeName((Context)perspective, _objectKind, _m1type, attributeName,listBusiness);

					rel.open(_context);
					// If the mapped name is itself a basic, nothing is set, yet update still runs
					// and 0 is returned.
					if (! _basics.contains(attributeName)) {
						if (!I3DXIKweValueConvertService.checkProtectionWrite(_context, _m1type, attributeName, listBusiness,
								FORBID_ATTRIBUTE_EXTERNALIN_MODIFICATION, "relationship")) {
							_logger.error("ERKweInstanceImpl::setValueInternal throws Exception because the attribute " + attributeName + " is not accessible with the current user.");
							throw new MatrixException("ERKweInstanceImpl::setValueInternal: attribute " + attributeName + " is not accessible");
						}
						AttributeType attTypeM1 = new AttributeType(attributeName);
						attTypeM1.open(_context);
						if (attTypeM1.isMultiVal()) {
							StringList valNames = I3DXIKweValueConvertService.convertIKweValueToStringListValue(_context, value, attTypeM1);
							attrList.add(new Attribute(new AttributeType(attributeName),valNames));
						} else  {
							String valName = I3DXIKweValueConvertService.convertIKweValueToStringValue(_context, value, attTypeM1);
							attrList.add(new Attribute(new AttributeType(attributeName),valName));
						}
						rel.setAttributeValues(_context, attrList);
					}
					rel.update(_context);
				} else {
					// Relationship basics are never writable here.
					_logger.error("Basic {} cannot be changed with value {}", attributeName, value.asString());
					return 1;
				}
			}
			return 0;

		} catch (KweValueException|MatrixException e) {
			_logger.error("SetAttributeFailed {} value with {}", attributeName, value.asString());
			_logger.catching(e);

			return 1;
		}

	}

	/**
	 * get the M1 type of the current object, and return its
	 * equivalent kwe type.
	 **/
	protected IKweType getTypeInternal() {
		// Loads only when both the type and the object are unknown; a type given to the
		// constructor avoids any database access. Load failures become a RuntimeException.
		if (_m1type  == null
				&&_object == null
				) {
			try {
				getObject();
			} catch (MatrixException e) {
				_logger.catching(e);
				throw new RuntimeException(e);
			}
		}
		_logger.debug("ERKweInstanceImpl.getTypeInternal = {} ",_m1type);
		return KweInterfacesServices.getKweDictionary().findType(_context, _m1type);
	}


	@Override
	public String toString() {
		// Never triggers a load; an unloaded instance is shown as lazy with only its id.
		if (_object == null) {
			return "lazy ERKweInstanceImpl " + this._mainId ;
		}
		return "ERKweInstanceImpl " + this._mainId + " " + _m1type + " " +_object.getName();
	}

	protected String getIdInternal() {
		return this._mainId;
	}

	/**
	 * True when any supported type is a kind of the target; a null or empty array gives false.
	 */
	protected boolean isSupportingTypeInternal(IKweType targetType) {
		boolean result = false;
		IKweType[] allTypes = listSupportedTypes();
		if (null != allTypes) {
			for (int i = 0; i < allTypes.length; i++) {
				if (allTypes[i].isaKindOf(targetType)) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	/** Return the list of supported types. In 3DEXPERIENCE, it is
	 * the current type and its interfaces.
	 *
	 */
	protected IKweType[] listSupportedTypesInternal() {
		// The instance's own type comes first. Interfaces are added only if _object is already
		// loaded, and names the dictionary does not know are dropped. Example: type T with
		// interfaces A and B, where B is unknown, gives [T, A]. When the type came from the
		// constructor, no load happens, so no interfaces are listed.
		List<IKweType> types = new ArrayList<>();

		types.add(getTypeInternal());
		StringList slTypeName = null;

		if (_object != null) {
			IKweDictionary kweDico = KweInterfacesServices.getKweDictionary();
			if (_object instanceof BusinessObjectWithSelect) {
				slTypeName = ((BusinessObjectWithSelect)_object).getSelectDataList("interface");
			} else if (_object instanceof RelationshipWithSelect) {
				slTypeName = ((RelationshipWithSelect)_object).getSelectDataList("interface");
			} else {
				_logger.debug("listSupportedTypesInternal : unknown object type");
			}
			if(slTypeName != null && ! slTypeName.isEmpty()) {
				types.addAll(slTypeName.toList().stream()
						.map(str -> kweDico.findType(_context, str))
						.filter(Objects::nonNull)
						.collect(Collectors.toList()));
				for(IKweType t: types) {
					_logger.debug("listSupportedTypesInternal : "+t.getNLSName(_context));
				}
			}
		}
		return types.stream().toArray(IKweType[]::new);
	}

	/**
	 * On failure the input name is returned unchanged, so the dictionary lookup still gets a name.
	 */
	protected String getKweAttributeNameToLookForInKweDictionary(String attributeName) {
		try {
			return I3DXIKweValueConvertService.getDicoAttributeName(attributeName);
		} catch (MatrixException | RuntimeException e) {
			_logger.error("I3DXProxyForUX.getKweAttributeNameToLookForInKweDictionary() of {} fails with {}", attributeName, e);
			_logger.catching(e);
		}
		return attributeName;
	}

	/**
	 * Compares ignoring case, whereas the other methods match the kind string exactly.
	 */
	public boolean isRel() {
		return this._objectKind.equalsIgnoreCase("relationship");
	}
}
