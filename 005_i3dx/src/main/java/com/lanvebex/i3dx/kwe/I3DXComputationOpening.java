/*
 * Runs Knowledge computations and opening checks on matrix business objects, relationships, types
 * and UX proxies, converting between plain Java values and IKweValue in both directions. The
 * business-object and relationship entry points first turn their argument into an
 * ERKweInstanceImpl. Its id comes from the selected physical id, content URL and attached branch.
 * For a computation, the input map is converted with objectToIKweValue and handed to the execution
 * manager, and the same IKweValue map is converted back with iKweValueToObject once the call
 * returns. Status codes 0 and 1 count as success, or as true and false when checking for an
 * opening, and any other code raises a MatrixException.
 */
package com.lanvebex.i3dx.kwe;

import com.lanvebex.knowledge_itfs.IKweExecutionManager;
import com.lanvebex.knowledge_itfs.IKweInstance;
import com.lanvebex.knowledge_itfs.IKweList;
import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.IKweValue;
import com.lanvebex.knowledge_itfs.IKweValueFactory;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;
import com.lanvebex.knowledge_itfs.KweValueException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
 * Invokes Knowledge openings and computations on business objects and relationships
 */
public class I3DXComputationOpening {
	
	private static final XLogger _logger = XLoggerFactory.getXLogger(I3DXComputationTrigger.class);
	
	/**
	 * Class names of the IKweInstance implementations that may be passed directly as opening parameters
	 */
	private List<String> _listAuthorised = Arrays.asList("com.lanvebex.enovia.unifiedchange.ekl.KweChangeApprovalSchema");

	/**
	 * Convert kwe value to corresponding java objects
	 * @param context matrix context
	 * @param value kwe value 
	 * @return Corresponding object value (String, int, date,...)
	 * @throws KweValueException 
	 */
	private Object convertIKweValueToObjectValue(Context context, IKweValue value) throws KweValueException, MatrixException {
		IKweType valueType = value.getType();
		Object ret = null;
		if(value.isNull())
			return null;
		// The tests run in order and the first matching kind wins, so a type that is a kind of
		// several of these is converted by the earliest branch; a List kind is handed to
		// convertListIKweValueToObject.
		if(valueType.isaKindOf("Integer")) 
			ret = value.intValue();
		else if(valueType.isaKindOf("String")) 
			ret = value.stringValue();
		else if (valueType.isaKindOf("Boolean")) 
			ret = value.booleanValue();
		else if(valueType.isaKindOf("Date"))
			ret =  value.dateValue();
		else if (valueType.isaKindOf("Real"))
			ret = value.realValue();
		else if (valueType.isaKindOf("List")) 
			ret = convertListIKweValueToObject(context,value);
		else if (value.instanceValue() instanceof ERKweInstanceImpl) {
			// For an instance value, a new ERKweInstanceImpl is built from the wrapped object's
			// object id (business object) or physical id (relationship), and its object is
			// returned; any other wrapped object leaves ret null.
			ErrorObject object = ((ERKweInstanceImpl)value.instanceValue()).getObject();
			// Going through Object lets the compiler accept instanceof and the casts between
			// ErrorObject and these unrelated matrix classes.
			if((Object) object instanceof BusinessObject) {
				BusinessObject bo = (BusinessObject)(Object)object;
				ret = (BusinessObject)(Object)new ERKweInstanceImpl(context, bo.getObjectId(context), "businessobject").getObject();
			} else if ((Object) object instanceof Relationship) {
				Relationship relationship = (Relationship)(Object)object;
				ret = (Relationship)(Object)new ERKweInstanceImpl(context, relationship.getPhysicalId(context), "relationship").getObject();
			}
		}
		
		// An unsupported kind returns null just like a null value, so callers cannot tell the two
		// apart; only this log records it.
		if( null == ret) 
			_logger.error("Unsuported type {}", valueType);

		return ret;
	}

	/**
	 * Convert map of IKWEValue to map of java objects 
	 * @param context 
	 * @param mapAttVals 
	 * @return
	 * @throws KweValueException
	 * @throws MatrixException
	 */
	private Map<String, Object> iKweValueToObject(Context context, Map<String, IKweValue> mapAttVals) throws KweValueException, MatrixException {
		// Each entry's value must be non-null, since its type is read at once. Lists are routed
		// here explicitly and every other kind goes through convertIKweValueToObjectValue; an
		// empty or null list yields a null entry.
		Map<String, Object> mapForExecution = new HashMap<String, Object>();
		for (Map.Entry<String, IKweValue> entry : mapAttVals.entrySet()) {
			if(entry.getValue().getType().isaKindOf("List")) {
				mapForExecution.put(entry.getKey(), convertListIKweValueToObject(context, entry.getValue()));
			}
			else mapForExecution.put(entry.getKey(), convertIKweValueToObjectValue(context, entry.getValue()));
		}
		
		return mapForExecution;
	}

	/**
	 * Convert map of Java Object to map of IKweValue 
	 * @param context
	 * @param mapAttVals
	 * @return
	 * @throws KweValueException
	 * @throws MatrixException
	 */
	private Map<String, IKweValue> objectToIKweValue(Context context, Map<String, Object> mapAttVals) throws KweValueException, MatrixException {
		// List values are converted element by element. Everything else, null included, goes
		// through convertObjectValueToIKweValue, and a value it cannot convert is stored as a null
		// entry.
		Map<String, IKweValue> mapForExecution = new HashMap<>();
		for (Map.Entry<String, Object> entry : mapAttVals.entrySet()) {
			Object value = entry.getValue();
			if (value instanceof List) {
				mapForExecution.put(entry.getKey(), convertListValueToIKweValue(context, (List) value));
			} else {
				mapForExecution.put(entry.getKey(), convertObjectValueToIKweValue(context, value));
			}
		}
		return mapForExecution;
	}

	/**
	 * Convert java Object value to corresponding IKweValue 
	 * @param context
	 * @param value
	 * @return
	 * @throws KweValueException
	 * @throws MatrixException
	 */
	private IKweValue convertObjectValueToIKweValue(Context context, Object value) throws KweValueException, MatrixException {
		
		// Java null maps to the dictionary's NULL constant, whereas an unsupported object below
		// maps to Java null.
		if(null == value) {
			return (KweInterfacesServices.getKweDictionary().findConstant(context, "NULL"));
		}
		
		IKweValueFactory factory = KweInterfacesServices.getKweValueFactory();
		
		// Only these exact classes are recognised, so a Long, a Float, any other Number or a
		// nested List falls through to the error branch.
		if (value instanceof String) 
			return factory.createString(context,(String)value);
		else if (value instanceof Boolean) 
			return factory.createBoolean(context, (Boolean) value);
		else if (value instanceof Integer) 
			return factory.createInteger(context,(Integer)value);
		else if (value instanceof Date) 
			return factory.createDate(context,(Date)value);
		else if(value instanceof Double) 
			return factory.createReal(context,(Double)value);
		else if(value instanceof IKweInstance && _listAuthorised.contains(value.getClass().getName()) ) 
			return factory.createValueFromInstance(context, (IKweInstance)value);
		else if(value instanceof BusinessObject) {
			IKweInstance instance = new ERKweInstanceImpl(context,((BusinessObject)value).getObjectId(context),"businessobject");
			return factory.createValueFromInstance(context, instance);
		}
		else if(value instanceof Relationship) {
			IKweInstance instance = new ERKweInstanceImpl(context,((Relationship)value).getPhysicalId(context),"relationship");
			return factory.createValueFromInstance(context, instance);
		}
		else {
			_logger.error("Unsuported type {}", value);
		}

		return null;
	}
	
	/**
	 * Convert IKWEValue of type List to corresponding Java List
	 * @param context 
	 * @param value
	 * @return
	 */
	private List<Object> convertListIKweValueToObject(Context context, IKweValue value) throws KweValueException, MatrixException {
		
		List<Object> list = new ArrayList<>();
		
		_logger.debug("I3DXComputationOpening::convertListValueToIKweValue inputs : {} ", value);
		
		if (value.isNull())
			return null;

		IKweValue[] values;
		// Knowledge list items are numbered from 1, so item i+1 is copied into slot i; a list of
		// size 3 fills values[0] to values[2] from items 1 to 3.
		IKweList kweList=(IKweList) value.instanceValue();
		values = new IKweValue[kweList.GetSize()];
		for (int i = 0; i < kweList.GetSize(); i++) {
			values[i] = kweList.GetItem(i + 1);
		}
		
		int nbArgs = values.length;

        // An empty list, or one whose first item is null, returns null rather than an empty Java
        // list; otherwise every item is converted through convertIKweValueToObjectValue, which
        // also handles nested lists.
        if (nbArgs != 0 && values[0] != null) {
	        for(int i = 0; i < nbArgs; i++) {
	        	list.add(convertIKweValueToObjectValue(context,values[i]));
	        }
			
	        _logger.debug("ConverServices::convertListValueToIKweValue output : {}", list);
			
	        return list;
		}
		
        _logger.debug("convertListValueToIKweValue : returning null");
        return null;
	}
	
	/**
	 * Convert Java list to corresponding IKWEList IKWEValue 
	 * @param list
	 * @return
	 * @throws KweValueException
	 * @throws MatrixException
	 */
	private IKweValue convertListValueToIKweValue(Context context, List list) throws KweValueException, MatrixException {
		
		_logger.debug("I3DXComputationOpening::convertListValueToIKweValue inputs : {} ", list);
        
        // An empty Java list becomes the NULL constant, not an empty Knowledge list.
        if(list.isEmpty()) {
        	return KweInterfacesServices.getKweDictionary().findConstant(context, "NULL");
		}
		else {
			Object[] args = new Object[list.size()];
			for(int i = 0; i < list.size(); i++) {
				args[i] = list.get(i);
			}

			int nbArgs = args.length;
			
			// A fresh non-null value of the dictionary's List type supplies the IKweList that the
			// items are inserted into.
			IKweValue result = KweInterfacesServices.getKweDictionary().
					findType(context, "List").createNonNullValue(context,	null);
			
			IKweList kweList = (IKweList) result.instanceValue();
			
			// Items go in at 1-based positions, each through convertObjectValueToIKweValue; an
			// element that method cannot convert, such as a nested List, is passed to InsertItem
			// as null after an error is logged.
			for (int index = 0; index < nbArgs; index++)
				kweList.InsertItem(index + 1, convertObjectValueToIKweValue(context, args[index]));
			
			_logger.debug("I3DXComputationOpening::convertListValueToIKweValue output : {}", result);
			
			return result;
		}
	}
	
	/**
	 * Resolves the business object to a Knowledge instance, honouring its content URL and branch,
	 * before running the named computation on it.
	 */
	public Map<String, Object> invokeScript(Context context, String computationName, matrix.db.BusinessObject bo, Map<String, Object> mapAttVal) throws Exception {
		return invokeScript(context, computationName, mapAttVal, convertBOToIkweInstance(context, bo));
	}
	 
	public Map<String, Object> invokeScript(Context context, String computationName, matrix.db.Relationship rel, Map<String, Object> mapAttVal) throws Exception {
		return invokeScript(context, computationName, mapAttVal, convertRelToIkweInstance(context, rel));
	}

	private Map<String, Object> invokeScript(Context context, String computationName, Map<String, Object> mapAttVal, IKweInstance instance) throws MatrixException, KweValueException {
		_logger.debug("I3DXComputationOpening::invokeScript : {}", computationName);
		Map<String, IKweValue> mapIkweValues = objectToIKweValue(context, mapAttVal);
				
		IKweExecutionManager executionManager = KweInterfacesServices.getExecutionManager();
		
		// Business objects and relationships among the inputs are also collected into a separate
		// list passed next to the map, while still staying in the map.
		List<IKweValue> list = new ArrayList();
		for(Object value : mapAttVal.values()) {
			if(value instanceof matrix.db.BusinessObject || value instanceof matrix.db.Relationship) {
				_logger.debug("I3DXComputationOpening::invokeScript,  other object: {}", value);
				list.add(convertObjectValueToIKweValue(context, value));
			}
		}
		
		IKweExecutionManager.Status status = executionManager.executeCompute(context, computationName, instance, mapIkweValues, list);
		
		// The map is converted back after the call, so values the computation placed in it are
		// returned; this conversion runs before the status is checked and can throw on its own.
		Map<String, Object> mapForExecution = iKweValueToObject(context, mapIkweValues);
		
		// Status 0 and 1 both return the converted map and differ only in the log message; any
		// other code raises a MatrixException carrying status.exc() as cause.
		switch (status.hr()) {
		case 0:
			_logger.debug("Object {} invoke script {} : OK", instance, computationName);
			return mapForExecution;
		case 1:
			_logger.debug("Object {} invoke script {} : ", instance, computationName);
			return mapForExecution;
		default:
			_logger.error("Object {} invoke script {}  : status : {}  , exception  {}", instance, computationName, status, status.exc());
			throw new MatrixException("Error in invokeScript : " + status.toString(), status.exc());
		}
	}

	/**
	 * The physicalid, contenturl and attachedbranch entries are read by wrapFromBO and
	 * wrapFromRelationship; type is selected but not read there.
	 */
	private StringList selectables() {
		StringList selectables = new StringList();
		selectables.add("type");
		selectables.add("physicalid");
		selectables.add("contenturl");
		selectables.add("attachedbranch");

		return selectables;
	}

	public boolean hasOpening(Context context, String openingName, matrix.db.BusinessObject bo) throws MatrixException {
		return hasOpening(context, openingName, convertBOToIkweInstance(context, bo));
	}

	public boolean hasOpening(Context context, String openingName, Relationship rel) throws MatrixException {
		return hasOpening(context, openingName, convertRelToIkweInstance(context, rel));
	}

	/**
	 * Status 0 means the opening exists and 1 that it does not; any other code is an error and is
	 * thrown rather than treated as false.
	 */
	private boolean hasOpening(Context context, String openingName, IKweInstance instance) throws MatrixException {
		IKweExecutionManager executionManager = KweInterfacesServices.getExecutionManager();
		IKweExecutionManager.Status status = executionManager.hasOpening(context, openingName, instance );
		
		_logger.debug("hasOpening status : {}  ", status);
		
		switch (status.hr()) {
			case 0:
				_logger.debug("{} hasOpening {} : true", instance, openingName);
				return true;
			case 1:
				_logger.debug("{} hasOpening {} : false", instance, openingName);
				return false;
			default:
				_logger.error("{} hasOpening {}  : status : {}  , exception  {}", instance, openingName, status, status.exc());
				throw new MatrixException("Error in HasOpening : " + status.toString(), status.exc());
	
		}
	}

	/**
	 * Queries the relationship by its physical id with the selectables above and takes the first
	 * row of the one-id result; the instance id is then chosen by wrapFromRelationship.
	 */
	private IKweInstance convertRelToIkweInstance(Context context, Relationship rel) throws MatrixException {
		StringList oids = new StringList();
		oids.add(rel.getPhysicalId(context));

		StringList selectables = selectables();
		RelationshipWithSelectList relList = Relationship.getSelectRelationshipData(context, oids, selectables, true);
		RelationshipWithSelect doSelect = (RelationshipWithSelect) relList.firstElement();
		return new ERKweInstanceImpl(context, wrapFromRelationship(context, doSelect), "relationship");
	}

	/**
	 * Same lookup as for relationships, applied to a business object, with the id chosen by
	 * wrapFromBO.
	 */
	private IKweInstance convertBOToIkweInstance(Context context, matrix.db.BusinessObject bo) throws MatrixException {
		StringList oids = new StringList();
		oids.add(bo.getPhysicalId(context));

		StringList selectables = selectables();
		BusinessObjectWithSelectList boList = BusinessObject.getSelectBusinessObjectData(context, oids, selectables, true);
		BusinessObjectWithSelect doSelect = (BusinessObjectWithSelect) boList.firstElement();
		return new ERKweInstanceImpl(context, wrapFromBO(context, doSelect), "businessobject");
	}

	/**
	 * Returns the physical id, except when both a content URL and an attached branch are present:
	 * then the two are joined by a slash, so URL U and branch B give "U/B".
	 */
	private static String wrapFromBO(Context context, BusinessObjectWithSelect doSelect) throws MatrixException {
		_logger.debug("wrapFromBusinessObject : I3DXComputationOpening");

		// "contenturl" and "attachedbranch" come from selectables(); when either is absent or
		// empty the physical id is kept.
		String physicalId = doSelect.getSelectData("physicalid");
		String contentUrl = doSelect.getSelectData("contenturl");
		String branchId = doSelect.getSelectData("attachedbranch");

		if (contentUrl != null && !contentUrl.isEmpty() && branchId != null && !branchId.isEmpty()) {
			_logger.debug("wrapFromBusinessObject : I3DXComputationOpening MIB mode");
			physicalId = contentUrl + "/" + branchId;
		}

		return physicalId;
	}

	/**
	 * Applies the same id rule as wrapFromBO to a relationship's selected data.
	 */
	private static String wrapFromRelationship(Context context, RelationshipWithSelect doSelect) throws MatrixException {
		_logger.debug("wrapFromRelationship : I3DXComputationOpening");

		String physicalId = doSelect.getSelectData("physicalid");
		String contentUrl = doSelect.getSelectData("contenturl");
		String branchId = doSelect.getSelectData("attachedbranch");

		if (contentUrl != null && !contentUrl.isEmpty() && branchId != null && !branchId.isEmpty()) {
			_logger.debug("wrapFromRelationship : I3DXComputationOpening MIB mode");
			physicalId = contentUrl + "/" + branchId;
		}

		return physicalId;
	}
	/**
	 * Openings accepted by hasOpeningForUX and invokeScriptForUX. The membership test is
	 * case-sensitive, so only these exact spellings get through.
	 */
	private List<String> _UXOpenings = Arrays.asList("compute_new_init", "ux_init_new_modify","compute_edit_properties_init", "ux_init_edit_properties_modify");
	/**
	 * For a null name or a name outside _UXOpenings this returns false without consulting the
	 * execution manager; otherwise the type named tn is looked up and asked for the opening.
	 */
	public boolean hasOpeningForUX(Context context, String openingName, String tn) throws MatrixException {
		boolean bRC = false;
		if (openingName!=null &&  _UXOpenings.contains(openingName)) {
			IKweType ikweTypeObj = KweInterfacesServices.getKweDictionary().findType(context, tn);
			bRC = _hasOpeningFromType(context,openingName, ikweTypeObj);
		} else {
			_logger.debug("I3DXComputationOpening::hasOpeningForUX() : Only \"compute_new_init\", \"ux_init_new_modify\",\"compute_edit_properties_init\" and \"ux_init_edit_properties_modify\" openings are supported");
		}
		return bRC;
	}
	/**
	 * Same status mapping as hasOpening, applied to a Knowledge type instead of an instance.
	 */
	private boolean _hasOpeningFromType(Context context, String openingName, IKweType ikweTypeObj) throws MatrixException {
		IKweExecutionManager executionManager = KweInterfacesServices.getExecutionManager();
		IKweExecutionManager.Status status = executionManager.hasOpening(context, openingName, ikweTypeObj );
		
		_logger.debug("_hasOpeningFromType status : {}  ", status);
		
		switch (status.hr()) {
			case 0:
				_logger.debug("{} _hasOpeningFromType {} : true", ikweTypeObj, openingName);
				return true;
			case 1:
				_logger.debug("{} _hasOpeningFromType {} : false", ikweTypeObj, openingName);
				return false;
			default:
				_logger.error("{} _hasOpeningFromType {}  : status : {}  , exception  {}", ikweTypeObj, openingName, status, status.exc());
				throw new MatrixException("Error in _hasOpeningFromType : " + status.toString(), status.exc());
	
		}
	}
	/**
	 * compute_init opening
	 *
	 * @param context : Matrix Context
	 * @param openingName : name of the opening
	 * @param ikwaoProxy :  ENO proxy
	 * @param mapAttVal : map containing objects and values
	 * @return mapForExecution: new object map containing values and objects
	 */
	public Map<String, Object> invokeScriptForUX(Context context, String openingName, I3DXProxyForUX ikwaoProxy, Map<String, Object> mapAttVal) throws Exception {
		// Unlike hasOpeningForUX, a null or unsupported opening name here ends in the
		// MatrixException at the end of the method.
		if (openingName!=null &&  _UXOpenings.contains(openingName)) {
			_logger.debug("I3DXComputationOpening::invokeScriptForUX : {}", openingName);
			
			Map<String, IKweValue> mapIkweValues ;
			// A null input map becomes an empty immutable map, so the conversion and the loop
			// below can iterate it.
			if (mapAttVal == null || mapAttVal.isEmpty()) {
				mapAttVal=Collections.emptyMap();
			}
			mapIkweValues = objectToIKweValue(context, mapAttVal);
			// An empty result is replaced by a mutable map so the computation can add outputs
			// to it.
			if (mapIkweValues == null || mapIkweValues.isEmpty()) {
				mapIkweValues = new HashMap<String, IKweValue>();
			}
					
			IKweExecutionManager executionManager = KweInterfacesServices.getExecutionManager();
			
			IKweExecutionManager.Status status=null;
			// The two compute openings run through executeCompute with the proxy as the instance
			// and any BusinessObject or Relationship inputs listed separately, as in invokeScript.
			if ( "compute_new_init".equalsIgnoreCase(openingName) || "compute_edit_properties_init".equalsIgnoreCase(openingName)) {
				List<IKweValue> list = new ArrayList<IKweValue>();
				for(Object value : mapAttVal.values()) {
					if(value instanceof matrix.db.BusinessObject || value instanceof matrix.db.Relationship) {
						_logger.debug("I3DXComputationOpening::invokeScriptForUX,  other object: {}", value);
						list.add(convertObjectValueToIKweValue(context, value));
					}
				}
		
				status = executionManager.executeCompute(context, openingName, ikwaoProxy, mapIkweValues, list);
			} else if ( "ux_init_new_modify".equalsIgnoreCase(openingName) || "ux_init_edit_properties_modify".equalsIgnoreCase(openingName)) {
				// The modify openings run through executeInitForUX with an empty, immutable extra
				// list.
				List<IKweValue> list = Collections.emptyList();
				status = executionManager.executeInitForUX(context, openingName, ikwaoProxy, mapIkweValues, list);
			} else {
				_logger.debug("I3DXComputationOpening::invokeScriptForUX {},  opening not supported !", openingName);
				throw new MatrixException("Error with I3DXComputationOpening::invokeScriptForUX : opening " + openingName + " not supported");
			}
			// Converted back after the call, as in invokeScript, so values the computation added
			// to the map are returned.
			Map<String, Object> mapForExecution = iKweValueToObject(context, mapIkweValues);
			
			// Status 0 and 1 both return the map; any other code is thrown with the status
			// exception as cause.
			switch (status.hr()) {
			case 0:
				_logger.debug("Object {} invoke script {} : OK", ikwaoProxy, openingName);
				return mapForExecution;
			case 1:
				_logger.debug("Object {} invoke script {} : ", ikwaoProxy, openingName);
				return mapForExecution;
			default:
				_logger.error("Object {} invoke script {}  : status : {}  , exception  {}", ikwaoProxy, openingName, status, status.exc());
				throw new MatrixException("Error in invokeScriptForUX : " + status.toString(), status.exc());
			}
		}
		throw new MatrixException("I3DXComputationOpening::invokeScriptForUX() :Only \"compute_new_init\", \"ux_init_new_modify\",\"compute_edit_properties_init\" and \"ux_init_edit_properties_modify\" openings are supported");
	}
}
