package com.lanvebex.i3dx.kwe;

import com.lanvebex.knowledge_itfs.IKweDictionary;
import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.IKweValue;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Vector;
import java.util.stream.Collectors;

import matrix.db.Context;
import matrix.db.ObjectWithSelect;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/***
 * class bridging IKweInstance to ObjectSelected
 * implementation of kwe interface
 *
 * Used by SelectFastProxy and should contain all that is need by UX
 */
public class ERKweInstanceImplReadOnly extends ERKweInstanceImpl {

	/**
	 * This field hides the inherited _object, so inherited methods that read the parent's field
	 * still see null.
	 */
	protected ObjectWithSelect _object;

	private static final XLogger _logger = XLoggerFactory.getXLogger("EKLProgramJPO");
	private static final String SELECTABLE_TYPE 		= "type";
	private static final String SELECTABLE_ID 			= "id";
	private static final String SELECTABLE_INTERFACE 	= "interface";

	/***
	 *
	 * @param context
	 * @param objectWithSelect
	 * @param objectKind
	 * @throws MatrixException
	 */
	public ERKweInstanceImplReadOnly(Context context, ObjectWithSelect objectWithSelect, String objectKind) throws MatrixException {
		// Id and type come from the pre-fetched selection, so no query is needed. The readonly
		// flag is false, and setValueInternal is overridden below.
		super(context, objectWithSelect.getSelectData(SELECTABLE_ID), objectKind,false, objectWithSelect.getSelectData(SELECTABLE_TYPE));
		this._object = objectWithSelect;

	}

	@Override
	public Object getRealObject() {
		return _object;
	}



	/**
	 * Get the value of the attribute
	 * Search if the selectables were gathered without searching it on the M1 DB
	 *
	 * @param perspective : not used
	 * @param attributeName : name of the searched attribute
	 */
	@Override
	protected IKweValue getValueInternal(Object perspective, String attributeName) {
		_logger.debug("ERKweInstanceImplReadOnly::getValueInternal "+ attributeName);
		IKweValue result = null;
		String compSelect;
		// Only the keys already in the selection are searched, with no database fallback; the
		// first match wins.
		for (String select : (Vector<String>) _object.getSelectKeys()) {
			compSelect = select;
			// select can be an attribute's value. so we get the name only
			if (select.contains("[")) {
				// Turns "attribute[X]" into "X". A key with "[" but no "]" throws
				// StringIndexOutOfBoundsException.
				select = select.substring(select.indexOf("[") + 1, select.indexOf("]"));
			}
			// Also matches dotted keys ending in ".name", so a related object's value can be
			// matched first.
			if (select.equals(attributeName) || select.contains("." + attributeName)) {
				String value = _object.getSelectData(compSelect);
				// Values present but empty come back as the NULL constant, and every value is
				// returned as a string with no date or boolean conversion.
				if (value == null
						|| value.isEmpty()) {
					result = KweInterfacesServices.getKweDictionary().findConstant(_context, "NULL");
				} else {
					result = KweInterfacesServices.getKweValueFactory().createString(_context, value);
				}
				break;
			}
		}
		if (result == null) {//If selectable is not defined at all, return null
			_logger.info("ERKweInstanceImplReadOnly::getValueInternal returns null because the attribute "+ attributeName+"does not exist on the object "+_mainId);

		}

		return result;
	}

	/** This method should never be called because a ERKweInstanceImplReadOnly should
	 * never be reported to be readOnly
	 * @return 1
	 */
	@Override
	protected int setValueInternal(Object perspective, String attributeName, IKweValue value) {
		_logger.error("ERKweInstance call to setValueInternal in a read only object");
		return 1;
	}

	/**
	 * get the M1 type of the current object, and return its
	 * equivalent kwe type
	 **/
	@Override
	protected IKweType getTypeInternal() {
		// Uses only the pre-fetched type and never loads the object.
		return KweInterfacesServices.getKweDictionary().findType(_context, _m1type);
	}


	@Override
	public String toString() {
		return "ERKweInstanceImplReadOnly " + this._object.toString();
	}

	@Override
	protected IKweType[] listSupportedTypesInternal() {
		List<IKweType> types = new ArrayList<>();

		types.add(getTypeInternal());

		// Read from the selection; it is empty unless "interface" was selected.
		StringList slTypeName = _object.getSelectDataList(SELECTABLE_INTERFACE);
		_logger.debug("interfaces : "+slTypeName);
		IKweDictionary kweDico = KweInterfacesServices.getKweDictionary();
		if(slTypeName != null && ! slTypeName.isEmpty()) {
			types.addAll(slTypeName.toList().stream()
					.map(str -> kweDico.findType(_context, str))
					.filter(Objects::nonNull)
					.collect(Collectors.toList()));
			for(IKweType t: types) {
				_logger.debug("listSupportedTypesInternal : "+t.getNLSName(_context));
			}
		}

		return types.stream().toArray(IKweType[]::new);
	}


}
