package com.lanvebex.i3dx.kwe;

import com.lanvebex.i3dx.core.util.I3DXActiveFeatures;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicAttributeItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicEntityItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicFactory;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicRelationClassItf;
import com.lanvebex.knowledge_itfs.IKweList;
import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.IKweValue;
import com.lanvebex.knowledge_itfs.IKweValueFactory;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;
import com.lanvebex.knowledge_itfs.KweValueException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import matrix.db.AttributeType;
import matrix.db.BusinessInterface;
import matrix.db.BusinessInterfaceList;
import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.db.Relationship;
import matrix.util.DateFormatUtil;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

class I3DXIKweValueConvertService {
	private static final XLogger LOGGER = XLoggerFactory.getXLogger(I3DXIKweValueConvertService.class);

	enum Kind{
		BO,
		REL
	};

	/**
	 * converts attributeType (String) to iKweValue for set operation
	 * @param ctx
	 * @param iAttrValue
	 * @param ipmlAttr
	 * @return
	 * @throws MatrixException
	 */
	public static IKweValue convertStringValueToIKweValue(Context ctx, String iAttrValue, AttributeType ipmlAttr)
			throws MatrixException {
		LOGGER.debug("I3DXIKweValueConvertService::convertStringValueToIKweValue inputs : {} {}", iAttrValue, ipmlAttr.getName());
		// Starts from the KWE NULL constant, so null input, an empty non-string value and a
		// swallowed failure all return NULL rather than a Java null.
		IKweValue iKweValue = KweInterfacesServices.getKweDictionary().findConstant(ctx, "NULL");

		if(iAttrValue != null) {
			IKweValueFactory kweValueFactory = KweInterfacesServices.getKweValueFactory();
			try {
				String attrType = ipmlAttr.getDataType();
				LOGGER.debug("I3DXIKweValueConvertService, Attribute Type : {} value {} ", attrType, iAttrValue);		

				// An empty value means "unset" for every type except String, where the empty
				// string is kept as a real value.
				if(!attrType.equalsIgnoreCase("String") && (iAttrValue=="" || iAttrValue.isEmpty()))
					return iKweValue;

				if (attrType.equalsIgnoreCase("boolean")) {
					iKweValue = kweValueFactory.createBoolean(ctx, Boolean.valueOf(iAttrValue));	
				}
				else if (attrType.equalsIgnoreCase("Integer")) {
					// Integer attributes that carry the RangeAsEnumAuthorizedValues property are
					// turned into enum text instead of numbers.
					if(hasRangeAsEnumProperty(ctx, ipmlAttr.getName())) {
						iKweValue = convertRangeToIkweValue(ctx, iAttrValue, ipmlAttr);
					}
					else{
						iKweValue = kweValueFactory.createInteger(ctx, Integer.parseInt(iAttrValue));
					}
				}
				else if (attrType.equalsIgnoreCase("Double") || attrType.equalsIgnoreCase("Real")) {
					iKweValue = kweValueFactory.createReal(ctx, Double.parseDouble(iAttrValue));
				}	
				else if (attrType.equalsIgnoreCase("Date") || attrType.equalsIgnoreCase("Timestamp")) {
					try {
						// Parses with a clone of the US-locale format, so the parse runs on a
						// private copy rather than on the instance handed back by DateFormatUtil;
						// SimpleDateFormat keeps internal state while parsing.
						iKweValue = kweValueFactory.createDate(ctx, ((SimpleDateFormat)DateFormatUtil.initDateFormat(ctx, Locale.US).clone()).parse(iAttrValue));
					} 
					catch (ParseException e) {	
						try {
							// Falls back to the generic parser when the value is not in the
							// US-locale format. If this also fails, the call aborts with a
							// RuntimeException.
							iKweValue = kweValueFactory.createDate(ctx, DateFormatUtil.parseGeneric(iAttrValue));
						} catch (MatrixException matrixerror) {		
							LOGGER.catching(matrixerror);
							throw new RuntimeException("I3DXIKweValueConvertService::convertValueToIKweValue fails for Date "+iAttrValue, matrixerror);
						}
					}
					catch (MatrixException e1) {
						LOGGER.catching(e1);
					}
				}
				else { // attrType is a String or a list
					iKweValue = kweValueFactory.createString(ctx, iAttrValue);
				}
			}
			catch (NullPointerException e) {
				LOGGER.catching(e);
			}
		}

		LOGGER.debug("I3DXIKweValueConvertService::convertStringValueToIKweValue output : {}", iKweValue);
		return iKweValue;
	}

	
	/**
	 * Returns the full name of the attribute (attribute.owner + "." + attribute.name) on the businessobject thought to be holder by the attribute
	 * @param context
	 * @param kindName 
	 * @param type
	 * @param attributeName
	 * @param businessInterfaces
	 * @return attribute owner + "." + attribute name
	 * @throws MatrixException
	 */
	public static String getAttributeName(Context context, String kindName, String type, String attributeName, BusinessInterfaceList businessInterfaces) throws MatrixException{
		//convert kindName to enum
		Kind kind = kindName.equalsIgnoreCase("businessobject") ? Kind.BO : Kind.REL;
		// Any kind other than "businessobject", compared without case, is treated as a
		// relationship.
		return getAttributeName(context, kind, type, attributeName, businessInterfaces);
	}
		
	/**
	 * Returns the full name of the attribute (attribute.owner + "." + attribute.name) on the businessobject thought to be holder by the attribute
	 * @param context
	 * @param kind
	 * @param type
	 * @param attributeName
	 * @param businessInterfaces
	 * @return
	 * @throws MatrixException 
	 * @throws RuntimeException 
	 */
	public static String getAttributeName(Context context, Kind kind, String type, String attributeName, BusinessInterfaceList businessInterfaces) throws MatrixException, RuntimeException{
		LOGGER.debug("getAttributeName attribute : {} type : {}", attributeName, type);	
		String select_attribute_name = "attribute[" + attributeName + "].name";
		String select_attribute_owner = "attribute[" + attributeName + "].owner";
		
		String command_pattern = null;
		
		switch (kind) {
			case BO:
				command_pattern = "print type $1 select $2 $3 dump";
				break;
			case REL:
				command_pattern = "print relationship $1 select $2 $3 dump";
				break;
			default:
				break;
		}
		
		// Each select is printed on one dump line, so an attribute that is found gives
		// "name,owner". An empty result means the type does not carry it.
		String result = MQLCommand.exec(context, command_pattern, new String[]{type, select_attribute_name, select_attribute_owner}).trim();

		//We search if the attribute is hold by an interface
		if(result.isEmpty() && businessInterfaces != null) {
			Iterator<BusinessInterface> it = businessInterfaces.iterator();
			// Interfaces are tried in list order, and the first one that returns a non-empty line
			// wins.
			while(it.hasNext() && result.isEmpty()){
				BusinessInterface itf = it.next();				
				result = MQLCommand.exec(context, "print interface $1 select $2 $3 dump;", new String[] {itf.getName(), select_attribute_name, select_attribute_owner}).trim();
			}
		}

		if(result.isEmpty()){
			LOGGER.info("I3DXIKweValueConvertService::getAttributeName Failed {}, attribute not valid", attributeName);				
			// Returns null when neither the type nor any interface holds the attribute. Callers
			// passing this on must allow for null.
			return null;
		}

		// The dump line is "name,owner", and this rebuilds it as "owner.name". For example
		// "PLM_Notice,BAU" becomes "BAU.PLM_Notice".
		String mqlAttributeName = result.substring(result.indexOf(",")+1, result.length())+"."+result.substring(0,result.indexOf(","));

		// With no owner the dump is "PLM_Notice,", which gives ".PLM_Notice", so the leading dot
		// is dropped to leave the bare name.
		if(".".equals(mqlAttributeName.substring(0,1)))
			mqlAttributeName = mqlAttributeName.substring(1);
		
		LOGGER.debug("I3DXIKweValueConvertService::getAttributeName Attribute {} is {}", attributeName, mqlAttributeName);				
		return mqlAttributeName;
	}

	/**
	 * Return the attribute without tag (BAU,MECA...)
	 * @param iAttributeName
	 * @return
	 * @throws matrix.util.MatrixException
	 */
	protected static String getDicoAttributeName(String iAttributeName) throws MatrixException {	
		// Drops everything up to the first dot. For example "BAU.PLM_Notice" gives "PLM_Notice",
		// and a name without a dot is returned unchanged.
		return iAttributeName.contains(".") ? iAttributeName.substring(iAttributeName.indexOf(".")+1) : iAttributeName;
	}

	/**
	 * Verify if an attribute has an enumeration of value 'RangeAsEnumAuthorizedValues'
	 * @param iAttrName
	 * @return
	 * @throws MatrixException
	 */
	public static boolean hasRangeAsEnumProperty(Context ctx, String iAttrName) throws MatrixException {
		LOGGER.debug("I3DXIKweValueConvertService::hasRangeAsEnumProperty inputs : {}", iAttrName);				
		// Presence test only: an empty property counts as absent.
		return getRangeAsEnumAuthorizedValuesProperty(ctx, iAttrName) != null;
	}
	
	/**
	 * returns the enumeration of values for given attribute name
	 * @param iAttrName
	 * @return
	 * @throws MatrixException
	 */
	private static String[] getRangeAsEnumAuthorizedValuesProperty(Context ctx, String iAttrName) throws MatrixException {
		String result = null;
		try {
			final String localSelect = "property[RangeAsEnumAuthorizedValues].value";
			final String IPMLSelect = "property[IPML.RangeAsEnumAuthorizedValues].value";
			// Reads both the local and the IPML-prefixed property in one query. An empty dump
			// means neither is set.
			result = MQLCommand.exec(ctx, "print attribute $1 select $2 $3 dump", new String[] {iAttrName, localSelect, IPMLSelect});
			if(result==null || result.equals("")) return null;
			LOGGER.debug("getRangeAsEnumAuthorizedValuesProperty = " + result);
			// The values are ';'-separated. For example "Low;High" gives {"Low","High"}.
			return result.split(";");
		} 
		catch (MatrixException e) {
			// The one MatrixException whose message contains system error 1500178 is treated as
			// "no property" and gives null. All other errors are rethrown.
			LOGGER.debug("print attribute fails for "+iAttrName);
			// Getting specific error
			if(e.getMessage().contains("System Error: #1500178:")) 
				return null;
			else
				throw e;
		}
	}
	
	/**
	 * For set value, convert iKweValue(integer) to ipmlAttr-RangeAsEnumAuthorizedValues(String)
	 * @param ctx
	 * @param iAttrValue
	 * @param ipmlAttr
	 * @return
	 * @throws MatrixException
	 */
	protected static String convertIKweValueToRange(Context ctx, String iAttrValue, AttributeType ipmlAttr) throws MatrixException {
		LOGGER.debug("I3DXIKweValueConvertService::convertIKweValueToRange inputs : {} {}", iAttrValue, ipmlAttr.getName());
		String result = null;
		String attribName = ipmlAttr.getName();

		// A null array here means the attribute has no authorized-values property, and the choices
		// are then indexed directly.
		String[] enumAuthorizedValues 	= getRangeAsEnumAuthorizedValuesProperty(ctx, attribName);
		List rangeValues 				= ipmlAttr.getChoices().getTypedList();
		int authorizedValueSize 		= rangeValues.size();
		int enumValuesSize 				= enumAuthorizedValues != null ? enumAuthorizedValues.length : 0;

		if(enumAuthorizedValues != null) {

			int enumPos = -1;
			LOGGER.debug("	search iAttrValue = "+iAttrValue);
			for (int j = 0; j < enumValuesSize; j++) {
				LOGGER.debug("		looping enumAuthorizedValues[j] = "+enumAuthorizedValues[j]);
				if(enumAuthorizedValues[j].equals(iAttrValue)) {
					enumPos = j;
					break;
				}
			}
			// Any other size mismatch between the property values and the choices is rejected
			// below, as is an unknown value.
			if(enumPos==-1){ // value not found
				throw new RuntimeException("I3DXIKweValueConvertService::convertIKweValueToRange  '"+attribName+"' with incorrect Enumeration value :"+iAttrValue);
			}
			else if((enumValuesSize+1) == authorizedValueSize) 
				enumPos++; // authorized values have one extra leading entry
			else if(enumValuesSize != authorizedValueSize) {
				LOGGER.debug("enumAuthorizedValues.length ("+enumValuesSize+") != authorizedValueSize ("+authorizedValueSize+")");
				throw new RuntimeException("I3DXIKweValueConvertService::convertIKweValueToRange  '"+attribName+"' with incorrect Enumeration value :"+iAttrValue);
			}
			// Maps the position in the authorized-values property onto the attribute's choices.
			// With property "Low;High" and three choices, "High" is at 1, shifts to 2 and returns
			// choice 2. With equal sizes the position is used unchanged.
			result = (String) rangeValues.get(enumPos);
		} 
		else{	// no authorized values property: use the 1-based position in the choices
			// Without the property, the result is the 1-based position of the value among the
			// choices, as a string. For example the second choice gives "2". An unmatched value
			// leaves the result null.
			int index=-1;
			for (int j = 0; j < authorizedValueSize; ++j) {
				if(((String)rangeValues.get(j)).equals(iAttrValue)) {
					index=j+1;
					break;
				}
			}
			if(index!=-1)
				result = Integer.toString(index);
		}
		LOGGER.debug("I3DXIKweValueConvertService::convertIKweValueToRange output : {} ", result);
		return result;
	}

	/**
	 * For get value, convert ipmlAttr-RangeAsEnumAuthorizedValues(String) to an iKweValue
	 * @param ctx
	 * @param iAttrValue
	 * @param ipmlAttr
	 * @return
	 * @throws MatrixException
	 */
	@SuppressWarnings("unchecked")
	private static IKweValue convertRangeToIkweValue(Context ctx, String iAttrValue, AttributeType ipmlAttr) throws MatrixException {   
		LOGGER.debug("I3DXIKweValueConvertService::convertRangeToIkweValue inputs : {} {} ", iAttrValue, ipmlAttr.getName());				
		IKweValue iKweValue = null;
		IKweValueFactory kweValueFactory = KweInterfacesServices.getKweValueFactory();
		iKweValue = KweInterfacesServices.getKweDictionary().findConstant(ctx, "NULL");
		String attribName = ipmlAttr.getName();

		String[] enumAuthorizedValues = getRangeAsEnumAuthorizedValuesProperty(ctx, attribName);
		LOGGER.debug("enumAuthorizedValues = "+enumAuthorizedValues.toString());
		LOGGER.debug("enumAuthorizedValues.length = "+enumAuthorizedValues.length);
		List rangeValues 			= ipmlAttr.getChoices().getTypedList();
		LOGGER.debug("authorizedValues = "+rangeValues);
		int authorizedValueSize 	= rangeValues.size();
		LOGGER.debug("authorizedValueSize = "+authorizedValueSize);
		int enumValuesSize = enumAuthorizedValues.length;

		if(enumAuthorizedValues != null) {
			// This is the reverse of convertIKweValueToRange: it finds the stored value among the
			// choices, then shifts the index down by one when the choices carry one more entry
			// than the property. The extra leading choice, which convertIKweValueToRange never
			// writes, then gives the KWE NULL value.
			int enumPos = -1;
			LOGGER.debug("	search iAttrValue = "+iAttrValue);
			for (int j = 0; j < authorizedValueSize; j++) {
			
				LOGGER.debug("		looping authorizedValues.get(j) = "+(String)rangeValues.get(j));
				if(((String)rangeValues.get(j)).equals(iAttrValue)) {
					enumPos = j;
					break;
				}
			}
			if(enumPos==-1){ // value not found
				throw new RuntimeException("I3DXIKweValueConvertService::convertRangeToIkweValue  '"+attribName+"' with incorrect Enumeration value :"+iAttrValue);
			}
			else if((enumValuesSize+1) == authorizedValueSize) 
				enumPos--; // authorized values have one extra leading entry
			else if(enumValuesSize != authorizedValueSize) {
				LOGGER.debug("enumAuthorizedValues.length ("+enumValuesSize+") != authorizedValueSize ("+authorizedValueSize+")");
				throw new RuntimeException("I3DXIKweValueConvertService::convertRangeToIkweValue  '"+attribName+"' with incorrect Enumeration value :"+iAttrValue);
			}

			// The KWE value is the authorized-value text at the computed position, not the stored
			// choice.
			if(enumPos >= 0)
				iKweValue = kweValueFactory.createString(ctx, enumAuthorizedValues[enumPos]);	
		}    
		else {	// no ListedValue filled, get enum Type
			
			// convert integer to java value
			int rangeVal 			= Integer.parseInt(iAttrValue);
			// A stored integer n selects choice n-1, so the numbering is 1-based. For example "2"
			// gives the second choice. A non-numeric value throws NumberFormatException.
			String realValue  		= (String)rangeValues.get(rangeVal - 1);
			String rangeEnumType 	= "";
			final String IPLMselect = "property[IPML.RangeAsEnumName].value";
			final String localSelect 	= "property[RangeAsEnumName].value";
			
			// get IPMLAttr enum type name
			rangeEnumType = MQLCommand.exec(ctx, "print attribute $1 select $2 $3 dump", new String[] {attribName, IPLMselect, localSelect});			
			// Without an enum type name the choice text is returned as a plain KWE string.
			if(rangeEnumType == null || "".equals(rangeEnumType)) { // if no enumerated type : just return a string
				iKweValue = kweValueFactory.createString(ctx, realValue);
			}
			else {
				// find enum type
				IKweType typeKWE = KweInterfacesServices.getKweDictionary().findType(ctx, rangeEnumType);
				if(typeKWE==null)
					LOGGER.error("KweInterfacesServices.getKweDictionary().findType returned null for type {}", rangeEnumType);
				
				// The value is created through the named KWE enum type from the choice text. A
				// type missing from the dictionary is only logged here.
				iKweValue = typeKWE.createNonNullValue(ctx, realValue);				
			}
		}
		LOGGER.debug("I3DXIKweValueConvertService::convertRangeToIkweValue output : {} ", iKweValue);
		return iKweValue;
	}

	/**
	 * get the dictionary attribute of a class or relation class, give the attribute name in parameter
	 * @param attrName
	 * @param ctx
	 * @param targetBusinessObjectType
	 * @param kind
	 * @return
	 * @throws MatrixException
	 */
	static IPLMDictionaryPublicAttributeItf getIPLMDictionaryPublicAttributeItf(String attrName, Context ctx, String targetBusinessObjectType, Kind kind) throws MatrixException {
	
		// Looks the entity up as a class for BO and as a relation class for REL. The result is
		// cast to the common entity interface to read the attribute.
		IPLMDictionaryPublicItf iDico = (new IPLMDictionaryPublicFactory()).getDictionary();

		Object entity = null;

		
		switch (kind) {
		case BO:
			entity = iDico.getClass(ctx, targetBusinessObjectType);
			break;
		case REL:
			entity = iDico.getRelationClass(ctx, targetBusinessObjectType);
			break;
		default:
			break;
		}		

		return ((IPLMDictionaryPublicEntityItf) entity).getAttribute(ctx, attrName);
	}

	/**
	 * get the dictionary attribute of a class, give the attribute name in parameter
	 * @param attrName
	 * @param ctx
	 * @param targetBusinessObjectType
	 * @return
	 */
	static IPLMDictionaryPublicAttributeItf getIPLMDictionaryPublicAttributeItf(String attrName, Context ctx, String targetBusinessObjectType) throws MatrixException {
		IPLMDictionaryPublicItf iDico = (new IPLMDictionaryPublicFactory()).getDictionary();
		return ((IPLMDictionaryPublicEntityItf) iDico.getClass(ctx, targetBusinessObjectType)).getAttribute(ctx, attrName);
	}

	/**
	 * converts I3DXStringList to iKweValue for set operation
	 * @param ctx
	 * @param iListValues
	 * @param ipmlAttr : kwe attribute
	 * @return
	 * @throws KweValueException
	 * @throws MatrixException
	 */
	public static IKweValue convertStringListToIKweValue(Context ctx, StringList iListValues, AttributeType ipmlAttr) throws KweValueException, MatrixException {
		LOGGER.debug("I3DXIKweValueConvertService::convertStringListToIKweValue inputs : {} {}", iListValues, ipmlAttr.getName());				
		IKweValue result = null;

		if(iListValues != null) {
			int iListValuesSize = iListValues.size();
			LOGGER.debug("I3DXIKweValueConvertService::convertStringListToIKweValue iListValuesSize = {}",iListValuesSize);				
			// An empty list converts to the KWE NULL constant, not to an empty KWE list.
			if (iListValuesSize==0 || iListValues.isEmpty()){
				LOGGER.debug("convertStringListToIKweValue : returning null");
				return KweInterfacesServices.getKweDictionary().findConstant(ctx, "NULL");
			}
			IKweType listType = KweInterfacesServices.getKweDictionary().findType(ctx, "List");
			result = listType.createNonNullValue(ctx, null);
			IKweList iList = (IKweList) result.instanceValue();
			for (int i=0; i < iListValuesSize; i++) {
				String iAttrValue = (String)iListValues.get(i);
				IKweValue iKweValue = convertStringValueToIKweValue(ctx, iAttrValue, ipmlAttr);
				// KWE lists are 1-based, so Java index i is inserted at position i+1. Each item
				// goes through the single-value conversion, so empty items become NULL entries.
				iList.InsertItem(i+1, iKweValue);
			}
		}
		else // return NULL 
			result = KweInterfacesServices.getKweDictionary().findConstant(ctx, "NULL");

		LOGGER.debug("I3DXIKweValueConvertService::convertStringListToIKweValue output : {}", result);
		return result;
	}

	/**
	 * converts a java list to iKweValue obejct for ActionResult (iList)
	 * @param ctx
	 * @param iList
	 * @return
	 * @throws KweValueException
	 * @throws MatrixException
	 */
	static IKweValue convertObjectListToIKweValue(Context ctx, List<?> iList) throws KweValueException, MatrixException {
		LOGGER.debug("I3DXProxy::convertObjectListToIKweValue inputs : {} ", iList);				

		BusinessObject 	businessObject 	= null;
		Relationship 		relationship 	= null;
		IKweValue 			result 				= null;

		// copy to array
		Object oIKWEList[] = new Object[iList.size()]; 
		// The input is copied into an array before any KWE objects are built.
		for(int i=0; i<iList.size();i++)
			oIKWEList[i] = iList.get(i);

		int iListSize = oIKWEList.length;

		IKweType listType = KweInterfacesServices.getKweDictionary().findType(ctx, "List"); 
		result = listType.createNonNullValue(ctx, null);

		IKweList Ilist = (IKweList) result.instanceValue();
		IKweValueFactory kweValueFactory = KweInterfacesServices.getKweValueFactory();

		// Only Relationship and BusinessObject elements are accepted. Any other element aborts the
		// whole conversion, so no partial list is returned.
		for (int i=0; i < iListSize; i++) {
			if (oIKWEList[i] instanceof Relationship) {

				LOGGER.info("iList in Relationship type");
				relationship = (Relationship) oIKWEList[i];
				ERKweInstanceImpl instance = new ERKweInstanceImpl(ctx, relationship.getName(), "relationship");
				IKweValue iValue = kweValueFactory.createValueFromInstance(ctx, instance);
				Ilist.InsertItem(i+1, iValue);
			}
			else if(oIKWEList[i] instanceof BusinessObject) {

				LOGGER.info("iList in BusinessObject type");
				businessObject = (BusinessObject) oIKWEList[i];
				ERKweInstanceImpl instance = new ERKweInstanceImpl(ctx, businessObject.getName(), "businessobject");
				IKweValue iValue = kweValueFactory.createValueFromInstance(ctx, instance);
				Ilist.InsertItem(i+1, iValue);
			}
			else{
				LOGGER.debug("I3DXProxy::convertObjectListToIKweValue contains something wierd : "+oIKWEList[i].toString());
				throw new RuntimeException("I3DXProxy::convertObjectListToIKweValue object should be BusinessObject or Relationship");
			}
		}
		LOGGER.debug("I3DXProxy::convertObjectListToIKweValue output : {}", result);			
		return result;
	}

	/**
	 * find the type relationship for given name
	 * @param context
	 * @param sName
	 * @return
	 */
	static IPLMDictionaryPublicRelationClassItf getInstanceType(Context context, String sName) {
		IPLMDictionaryPublicItf dic = new IPLMDictionaryPublicFactory().getDictionary();
		IPLMDictionaryPublicRelationClassItf itf = null;
		try {
			// A lookup failure is printed and gives null, so callers must handle a null relation
			// class.
			itf = dic.getRelationClass(context, sName);
		} catch (MatrixException e) {
			e.printStackTrace();
		}
		return itf;
	}

	
	/**
	 * Result of the check of the Protection Internal set on the attribute
	 * @param ctx
	 * @param iAttributeName
	 * @return
	 * @throws MatrixException
	 */
	public static Boolean isAttributeInternal(Context ctx, String iAttributeName) throws MatrixException{
		// With IGNORE_ATTRIBUTE_PROTECTION active, every attribute is treated as non-internal
		// without querying the database.
		if(I3DXActiveFeatures.get(I3DXActiveFeatures.Feature.IGNORE_ATTRIBUTE_PROTECTION)) {
			return false;
		}
		String attrProtection = MQLCommand.exec(ctx, "print attribute $1 select $2 dump;", 
				new String[] {iAttributeName, "property[Protection]"}).trim();
		
		if(attrProtection.isEmpty()) {
			LOGGER.warn("The attribute {} does not have any protection and shouldn't be accessed in read or write (isAttributeInternal)", iAttributeName);
		}
		
		// The comparison is against the whole dumped text "Protection value Internal", ignoring
		// case. Any other wording counts as not internal.
		boolean isInternal = attrProtection.equalsIgnoreCase("Protection value Internal");
		
		if(isInternal) {
			LOGGER.warn("The attribute {} does not have the right protection to be accessed in read and write", iAttributeName);
		}
		
		return isInternal;
	}
	
	
	/**
	 * Result of the check of the Protection Free set on the attribute
	 * @param ctx
	 * @param iAttributeName
	 * @return
	 * @throws MatrixException
	 */
	public static Boolean isAttributeFree(Context ctx, String iAttributeName) throws MatrixException{
		// With the feature active, every attribute is treated as Free, so it is writable.
		if(I3DXActiveFeatures.get(I3DXActiveFeatures.Feature.IGNORE_ATTRIBUTE_PROTECTION)) {
			return true;
		}
		String attrProtection = MQLCommand.exec(ctx, "print attribute $1 select $2 dump;", 
				new String[] {iAttributeName, "property[Protection]"}).trim();
		
		if(attrProtection.isEmpty()) {
			LOGGER.warn("The attribute {} does not have any protection and shouldn't be accessed in read or write (isAttributeFree)", iAttributeName);
		}
		
		// A missing protection is logged above and then reported as not Free.
		boolean isFree = attrProtection.equalsIgnoreCase("Protection value Free");
		
		if(!isFree) {
			LOGGER.warn("The attribute {} does not have the right protection to be accessed in write", iAttributeName);
		}
		
		return isFree;
	}
	
	/**
	 * Result of the check of the Protection ExternalIn set on the attribute
	 * @param ctx
	 * @param iAttributeName
	 * @return
	 * @throws MatrixException
	 */
	public static Boolean isAttributeExternalIn(Context ctx, String iAttributeName) throws MatrixException{
		if(I3DXActiveFeatures.get(I3DXActiveFeatures.Feature.IGNORE_ATTRIBUTE_PROTECTION)) {
			return false;
		}
		String attrProtection = MQLCommand.exec(ctx, "print attribute $1 select $2 dump;", 
				new String[] {iAttributeName, "property[Protection]"}).trim();
		
		if(attrProtection.isEmpty()) {
			LOGGER.warn("The attribute {} does not have any protection and shouldn't be accessed in read or write (isAttributeExternalIn)", iAttributeName);
		}
		
		boolean isExternalIn = attrProtection.equalsIgnoreCase("Protection value ExternalIn");
		
		if(isExternalIn) {
			LOGGER.warn("The attribute {} does not have the right protection (ExternalIn) to be accessed in write", iAttributeName);
		}
		
		return isExternalIn;
	}
	
	/**
	 * Result of the check of the Protection External set on the attribute
	 * @param ctx
	 * @param iAttributeName
	 * @return
	 * @throws MatrixException
	 */
	public static Boolean isAttributeExternal(Context ctx, String iAttributeName) throws MatrixException{
		if(I3DXActiveFeatures.get(I3DXActiveFeatures.Feature.IGNORE_ATTRIBUTE_PROTECTION)) {
			return false;
		}
		String attrProtection = MQLCommand.exec(ctx, "print attribute $1 select $2 dump;", 
				new String[] {iAttributeName, "property[Protection]"}).trim();
		
		if(attrProtection.isEmpty()) {
			LOGGER.warn("The attribute {} does not have any protection and shouldn't be accessed in read or write (isAttributeExternal)", iAttributeName);
			// Unlike the other checks, a missing protection counts as External here.
			return true;
		}
		
		boolean isExternal = attrProtection.equalsIgnoreCase("Protection value External");
		
		if(isExternal) {
			LOGGER.warn("The attribute {} does not have the right protection (External) to be accessed in write", iAttributeName);
		}
		
		return isExternal;
	}
	

	/**
	 * Result of the check if at least one protection is set on the attribute
	 * @param ctx
	 * @param iAttributeName
	 * @return
	 * @throws MatrixException
	 */
	public static Boolean isAttributeHasProtection(Context ctx, String iAttributeName) throws MatrixException{
		String attrProtection = MQLCommand.exec(ctx, "print attribute $1 select $2 dump;", 
				new String[] {iAttributeName, "property[Protection]"}).trim();
		
		// This ignores the feature flag: it only reports whether a Protection property exists.
		if(attrProtection.isEmpty() || attrProtection.isBlank()) {
			LOGGER.info("The attribute {} does not have any protection ", iAttributeName);
			return false;
		}
		return true;
	}
	

	/**
	 * Check if an attribute is or not on the @Interface
	 * @param ctx
	 * @param kind "businessobject" for a business object, otherwise a relationship
	 * @param type name of the type
	 * @param iAttrName name of the attribute
	 * @param businessInterfaces list of the interfaces holded by the @type
	 * @return
	 * @throws MatrixException
	 */
	public static boolean isInterfacetype(Context ctx, String kind,String type,String iAttrName,BusinessInterfaceList businessInterfaces) throws MatrixException{

		String attributeName = getAttributeName(ctx,kind, type, iAttrName, businessInterfaces);
		// Resolves the owner-qualified name first, so ownerkind is asked of the exact attribute
		// found on the type or interface.
		String attributeOwnerKind = MQLCommand.exec(ctx, "print attribute $1 select $2 dump; ", new String[] {attributeName, "ownerkind"});
		LOGGER.debug("The attribute {} is on an interface {} ", iAttrName, "interface".equalsIgnoreCase(attributeOwnerKind));
		return "interface".equalsIgnoreCase(attributeOwnerKind);
	}
	
	/**
	 * converts iKweValue to java.lang.String for get operation
	 * @param ctx
	 * @param iKweValue
	 * @param iAttrType
	 * @return
	 * @throws KweValueException
	 * @throws MatrixException
	 */
	public static String convertIKweValueToStringValue(Context ctx, IKweValue iKweValue, AttributeType iAttrType) throws KweValueException, MatrixException {
		String result = null;
		LOGGER.debug("I3DXIKweValueConvertService::convertIKweValueToStringValue inputs : {}", iKweValue);				

		// A Java null or a KWE NULL value both give a null string, which tells the caller the
		// value is unset.
		if(null != iKweValue && !iKweValue.isNull()) { // iKweValue can be null
			String iAttrTypeName = iAttrType.getDataType();		
			LOGGER.debug("I3DXIKweValueConvertService::convertIKweValueToStringValue attrName {} et attrType : {}", iAttrType.getName(), iAttrTypeName);

			if (iAttrTypeName.equalsIgnoreCase("boolean")) 
				result = Boolean.toString(iKweValue.booleanValue());
			else if (iAttrTypeName.equalsIgnoreCase("integer")) {
				// Integer attributes with authorized values are mapped from enum text back to the
				// stored choice.
				if(hasRangeAsEnumProperty(ctx, iAttrType.getName())) {
					result = convertIKweValueToRange(ctx, iKweValue.stringValue(), iAttrType);
				}
				else {
					LOGGER.debug("I3DXIKweValueConvertService::convertIKweValueToStringValue int value : {}",iKweValue.asString());				
					result = Integer.toString(iKweValue.intValue());
				}
			}
			else if (iAttrTypeName.equalsIgnoreCase("real") || iAttrTypeName.equalsIgnoreCase("double") ) {
				result = Double.toString(iKweValue.realValue());
			}
			else if (iAttrTypeName.equalsIgnoreCase("date") || iAttrTypeName.equalsIgnoreCase("timestamp")) {
				Date date = iKweValue.dateValue();
				// A KWE date holding no date is written as an empty string, and it is formatted on
				// a clone of the US-locale format.
				if(null!=date)
					result = ((SimpleDateFormat)DateFormatUtil.initDateFormat(ctx, Locale.US).clone())
					.format(date);
				else 
					result="";
			}
			else if (iAttrTypeName.equalsIgnoreCase("enum") ) {
				// Enum attributes are turned into their 1-based choice position when they have no
				// authorized-values property, otherwise into the matching choice.
				result = convertIKweValueToRange(ctx, iKweValue.stringValue(), iAttrType);
			}
			else {
				result = iKweValue.stringValue();
				// A max length of 0 or below means unlimited. Otherwise a longer string is
				// rejected rather than truncated.
				if( iAttrType.getMaxLength()>0 && result.length() > iAttrType.getMaxLength() ) 
				{
					throw new RuntimeException("I3DXIKweValueConvertService::convertIKweValueToStringValue : String Max Length" );   
				}
			}
		}
		LOGGER.debug("I3DXIKweValueConvertService::convertIKweValueToStringValue output : {}", result);				
		return result;
	}

	/**
	 * converts a list iKweValue to a StringList for get operation
	 * @param ctx
	 * @param iKweValue
	 * @param iAttrType
	 * @return
	 * @throws KweValueException
	 * @throws MatrixException
	 */
	public static StringList convertIKweValueToStringListValue(Context ctx, IKweValue iKweValue, AttributeType iAttrType) throws KweValueException, MatrixException {

		StringList result = null;	
		LOGGER.debug("I3DXIKweValueConvertService::convertIKweValueToStringListValue inputs : {}", iKweValue);				

		// The value is assumed to wrap an IKweList. A null value gives a null StringList, not an
		// empty one.
		if(null != iKweValue){			
			IKweList ilist = (IKweList) iKweValue.instanceValue();
			int iListValuesSize = ilist.GetSize();
			result = new StringList();
			for (int i = 1; i <= iListValuesSize; i++) { // IKweList items are 1-based
				IKweValue iListItemValue = ilist.GetItem(i);
				result.add(I3DXIKweValueConvertService.convertIKweValueToStringValue(ctx, iListItemValue, iAttrType));
			}
		}
		LOGGER.debug("I3DXIKweValueConvertService::convertIKweValueToStringListValue output : {}", result);				
		return result;
	}
	
	public static boolean isCustoAttributeType(Context context, String type, String attribute) throws MatrixException {
		boolean 	isfound=false;
		String		derived="";
		String 		parent=type;
		derived =parent;
		/*
		 * TODO: Verification if attribute is available with current user session
		 */
		while(isfound == false || derived.isBlank()) {
			parent =derived;
			derived =MQLCommand.exec(context, "print type $1 select $2 dump; ", new String[] {parent, "derived"} );
			if(derived.isBlank()) break;
			
			isfound =MQLCommand.exec(context, "print type $1 select $2 dump; ", new String[] {derived, "attribute"}).contains(attribute);
			
			isfound= !isfound;
			LOGGER.info("I3DXIKweValueConvertService::isCustoAttribute type "+parent+" is on a Custo Type");
		}

	String packageOfAttr =MQLCommand.exec(context, "print type $1 select $2 dump; ", new String[] {parent, "package"} );
	boolean isCusto = MQLCommand.exec(context, "print pack $1 select $2 dump; ", new String[] {packageOfAttr, "custom"}).equalsIgnoreCase("true");
	if(isCusto) {
		LOGGER.info("I3DXIKweValueConvertService::isCustoAttribute the attribute "+attribute+" is on a Custo Type");
		return true;
	}
	LOGGER.error("I3DXIKweValueConvertService::isCustoAttribute throws Exception because the attribute "+attribute+" is not accessible with the current user.");
		return false;
	}
	
	public static boolean isCustoAttributeReltype(Context context, String typeName, String attribute) throws MatrixException {
		boolean 	isfound=false;
		String		derived="";
		String 		parent=typeName;
		derived =parent;
		/*
		 * TODO: Verification if attribute is available with current user session
		 */
		while(isfound == false || derived.isBlank()) {
			parent =derived;
			derived =MQLCommand.exec(context, "print relationship $1 select $2 dump; ", new String[] {parent, "derived"} );
			if(derived.isBlank()) break;
			
			isfound =MQLCommand.exec(context, "print relationship $1 select $2 dump; ", new String[] {derived, "attribute"}).contains(attribute);
			
			isfound= !isfound;
			LOGGER.info("I3DXIKweValueConvertService::isCustoAttribute type "+parent+" is on a Custo Type");
		}

	String packageOfAttr =MQLCommand.exec(context, "print relationship $1 select $2 dump; ", new String[] {parent, "package"} );
	boolean isCusto = MQLCommand.exec(context, "print pack $1 select $2 dump; ", new String[] {packageOfAttr, "custom"}).equalsIgnoreCase("true");
	if(isCusto) {
		LOGGER.info("I3DXIKweValueConvertService::isCustoAttribute the attribute "+attribute+" is on a Custo Type");
		return true;
	}
	LOGGER.error("I3DXIKweValueConvertService::isCustoAttribute throws Exception because the attribute "+attribute+" is not accessible with the current user.");
		return false;
	}
	/**
	 * Check whether the type that immediately holds the attribute belongs to a custom package
	 * @param context
	 * @param type
	 * @param iAttributeName must have a systematic form with the package (BAU.PLM_Specification_Notice - MECA.MovingPartsElement - MAT.ForceToOrientateCS)
	 * @param bo_rel
	 * @return
	 * @throws MatrixException
	 */
	protected static boolean isCustoType(Context context, String type, String iAttributeName, String bo_rel) throws MatrixException {	
		String		parent="";
		String		derived=type;
		parent =type;
		boolean 	isfound=false;
		// Compares on the bare attribute name, because immediateAttribute lists names without the
		// owner prefix.
		String attrDico = getDicoAttributeName(iAttributeName);
		// Climbs the derived chain until a level lists the attribute among its own immediate
		// attributes. The attribute must be defined on some ancestor for this loop to end.
		while(!isfound) {
			LOGGER.info("I3DXIKweValueConvertService::isCustoAttribute type"+parent+" iAttributeName "+iAttributeName+ " String kind"+bo_rel);
			parent =derived;
			derived =MQLCommand.exec(context, "print "+bo_rel+" $1 select $2 dump; ", new String[] {parent, "derived"} );

			isfound =MQLCommand.exec(context, "print "+bo_rel+" $1 select $2 dump; ", new String[] {parent, "immediateAttribute"}).contains(attrDico);

		}

		// Only the package of the level that defines the attribute decides whether it is custom.
		String packageOfAttr =MQLCommand.exec(context, "print "+bo_rel+" $1 select $2 dump; ", new String[] {parent, "package"} );
		boolean isCusto = MQLCommand.exec(context, "print pack $1 select $2 dump; ", new String[] {packageOfAttr, "custom"}).equalsIgnoreCase("true");
		if(isCusto) {
			LOGGER.debug("I3DXIKweValueConvertService::isCustoAttribute the attribute "+iAttributeName+" is on a Custo Type");
			return true;
		}
		LOGGER.debug("I3DXIKweValueConvertService::isCustoAttribute throws Exception because the attribute "+iAttributeName+" is not accessible with the current user.");
		return false;
	}
	
	/**
	 * Attributes with a Protection property are decided by it alone. Without writeProtection,
	 * ExternalIn also counts as writable. Attributes without one fall back to the custom-package
	 * test on their defining type or interface.
	 */
	public static boolean checkProtectionWrite(Context context, String type, String attrName, BusinessInterfaceList bi, boolean writeProtection, String bo_rel) throws MatrixException {
		String attrInterface="";
		boolean isAttributeCusto = false;
		if(isAttributeHasProtection(context, attrName)){
			if(!writeProtection){
				isAttributeCusto =isAttributeFree(context, attrName) || isAttributeExternalIn(context, attrName); 
			}
			else {
				isAttributeCusto = isAttributeFree(context, attrName);
			}
		}
		else {
			attrInterface = I3DXIKweValueConvertService.getAttributeName(context,bo_rel, type, attrName, bi); 
			if(I3DXIKweValueConvertService.isInterfacetype(context, bo_rel,type,attrName,bi)) {
				String owner =MQLCommand.exec(context, "print attribute $1 select $2 dump; ", new String[] {attrInterface, "owner"} );
				// For an interface-held attribute, the owning interface's chain is searched, not
				// the business type's.
				isAttributeCusto = isCustoType(context, owner, attrInterface, "interface");
			}
			else {
				String sMqlKind = "type";

				// A relationship's derived chain is queried with the "relationship" keyword
				// instead of "type".
				if(!bo_rel.equals("businessobject")) 
					sMqlKind = "relationship";
				isAttributeCusto = isCustoType(context, type, attrInterface, sMqlKind);
			}
		}
		return isAttributeCusto;
	}
}
