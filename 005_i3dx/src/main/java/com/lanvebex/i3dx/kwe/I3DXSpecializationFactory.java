package com.lanvebex.i3dx.kwe;

import com.lanvebex.i3dx.lwc.LWCKweKernelObjectWrapper;
import com.lanvebex.knowledge_itfs.IKweInstance;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.ErrorObject;
import matrix.db.MQLCommand;
import matrix.db.RelationshipWithSelect;
import matrix.util.MatrixException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * This class is the main factory for {@link IKweInstance}s.
 * 
 */
public class I3DXSpecializationFactory {

	private static final XLogger	_logger						=
		                                                         XLoggerFactory
		                                                         .getXLogger("I3DXSpecializationFactory");

	/**
	 * Selectables read from the found instance; when both are non-empty they replace the physical
	 * id as the instance id.
	 */
	private static final String		SELECTABLE_CONTENTURL		= "contenturl";
	private static final String		SELECTABLE_ATTACHEDBRANCH	= "attachedbranch";

	private I3DXSpecializationFactory() {
		/* empty constructor */
	}

	/**
	 * Wraps the provided found instance into a LWCKweKernelObjectWrapper for PLM entities, or into an
	 * ERKweInstanceImpl otherwise.
	 *
	 * @param context
	 *            The underlying database context
	 * @param instance
	 *            The found business object to wrap
	 * @return the appropriate specialization
	 * @throws MatrixException
	 */
	public static IKweInstance wrapFromBusinessObject(Context context, BusinessObjectWithSelect instance)
	                                                  throws MatrixException {

		// Only types of kind PLMEntity are wrapped as kernel objects. The cast to ErrorObject
		// assumes the found instance is one.
		if (MQLCommand.exec(context, "print type $1 select $2 dump", new String[] {instance.getSelectData("type"),
				"kindof[PLMEntity]"}).equalsIgnoreCase("TRUE")) {
			_logger.debug("wrapFromBusinessObject : LWCKweKernelObjectWrapper");
			return new LWCKweKernelObjectWrapper(context, (ErrorObject) instance);
		} else {
			_logger.debug("wrapFromBusinessObject : ERKweInstanceImpl");

			// By default the physical id is the instance id. It is replaced by
			// "<contenturl>/<attachedbranch>" only when both selectables are non-empty; example:
			// "u" and "b" give "u/b".
			String strInstanceId = instance.getSelectData("physicalid");
			// this is to manage more easly multi instantiation data
			if ((instance.getSelectData(SELECTABLE_CONTENTURL) != null) && !instance.getSelectData(SELECTABLE_CONTENTURL).isEmpty()) {
				if ((instance.getSelectData(SELECTABLE_ATTACHEDBRANCH) != null)
						&& !instance.getSelectData(SELECTABLE_ATTACHEDBRANCH).isEmpty()) {
					_logger.debug("wrapFromBusinessObject : ERKweInstanceImpl MIB mode");
					strInstanceId = instance.getSelectData(SELECTABLE_CONTENTURL) + "/" + instance.getSelectData(SELECTABLE_ATTACHEDBRANCH);
				} 
			}

			return new ERKweInstanceImpl(context, strInstanceId, "businessobject");
		}
	}

	/**
	 * Wraps the provided found instance into a LWCKweKernelObjectWrapper for PLM instances, or into an
	 * ERKweInstanceImpl otherwise.
	 *
	 * @param context
	 *            The underlying database context
	 * @param instance
	 *            The found relationship to wrap
	 * @return the appropriate specialization
	 * @throws MatrixException
	 */
	public static IKweInstance wrapFromRelationship(Context context, RelationshipWithSelect instance)
	                                                throws MatrixException {

		// Same rule as wrapFromBusinessObject, but the test is kindof PLMInstance on the
		// relationship type.
		if (MQLCommand.exec(context, "print relationship $1 select $2 dump", new String[] {instance.getSelectData("type"),
				"kindof[PLMInstance]"}).equalsIgnoreCase("TRUE")) {
			_logger.debug("wrapFromRelationship : LWCKweKernelObjectWrapper");
			return new LWCKweKernelObjectWrapper(context, (ErrorObject) instance);
		} else {
			_logger.debug("wrapFromRelationship : ERKweInstanceImpl");
			String strInstanceId = instance.getSelectData("physicalid");
			if ((instance.getSelectData(SELECTABLE_CONTENTURL) != null) && !instance.getSelectData(SELECTABLE_CONTENTURL).isEmpty()) {
				if ((instance.getSelectData(SELECTABLE_ATTACHEDBRANCH) != null)
						&& !instance.getSelectData(SELECTABLE_ATTACHEDBRANCH).isEmpty()) {
					_logger.debug("wrapFromRelationship : ERKweInstanceImpl MIB mode");
					strInstanceId = instance.getSelectData(SELECTABLE_CONTENTURL) + "/" + instance.getSelectData(SELECTABLE_ATTACHEDBRANCH);
				}  
			}
			// The second argument marks the id as a relationship's, so it is not resolved as a
			// business object.
			return new ERKweInstanceImpl(context, strInstanceId, "relationship");
		}
	}
}
