/*
 * Builds LWCTemplate instances, picking the constructor by the role asked for. References and
 * representations become root-object templates. Instances and rep instances become relationship
 * templates, which require both ends to be LWCKweKernelObjectWrapper. Connections and ports become
 * objects composed under a representation through a fixed V_Owner relationship. An extension is
 * not a new template: the interface is added to the given template, and that same template is
 * returned. cloneRelTemplate copies an existing relationship's type, interfaces and attributes not
 * flagged reset-on-clone into a new relationship template. In the overrides, MatrixException is
 * wrapped in PLMKweException.
 */
package com.lanvebex.i3dx.lwc;

import com.lanvebex.knowledge_itfs.IKweInstance;
import com.lanvebex.knowledge_itfs.IPLMKweFactory;
import com.lanvebex.knowledge_itfs.PLMKweException;
import com.lanvebex.knowledge_itfs.PLMKweFactoryAdapter;

import java.util.Iterator;

import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.BusinessInterface;
import matrix.db.Context;
import matrix.db.RelationshipWithSelect;
import matrix.db.Vault;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class LWCTemplateFactory extends PLMKweFactoryAdapter implements IPLMKweFactory 

{

	private final XLogger LOGGER = XLoggerFactory.getXLogger(getClass());
	
	public LWCTemplateFactory() {
	}

	@Override
	public LWCTemplate createReference( Context context, String m1type) throws  PLMKweException {
		LWCTemplate res = null;

		try {
			res = new LWCTemplate(context,m1type);
		} catch (MatrixException e) {
			LOGGER.catching(e);
			throw new PLMKweException("LightTemplateFactory.createReference fails",e);
		}
		return res;
	}
	@Override
	public LWCTemplate createRepresentation( Context context, String m1type) throws  PLMKweException {
		return createReference(context,m1type);
	}
	@Override
	public LWCTemplate createInstance( Context context, String instanceKweType, IKweInstance fromReference, IKweInstance toReference) throws  PLMKweException {
		LWCTemplate res = null;

		if ((fromReference instanceof LWCKweKernelObjectWrapper) && (toReference instanceof LWCKweKernelObjectWrapper)) {
			try {
				res = new LWCTemplate(context,instanceKweType,(LWCKweKernelObjectWrapper)fromReference, (LWCKweKernelObjectWrapper)toReference);
			} catch (MatrixException e) {
				LOGGER.catching(e);
				throw new PLMKweException("LightTemplateFactory.createInstance fails",e);
			}
		}
		else
			throw new PLMKweException("LightTemplateFactory.createInstance : wrong arguments");
		return res;
	}
	@Override
	public LWCTemplate createRepInstance( Context context, String instanceKweType, IKweInstance fromReference, IKweInstance toReference) throws  PLMKweException {
		return createInstance(context,instanceKweType,fromReference,toReference);
	}

	@Override
	public LWCTemplate createExtension( Context context, IKweInstance data, String extensionKweType) throws  PLMKweException {
		LWCTemplate res = null;
		BusinessInterface biface = null;
		if (data instanceof LWCTemplate) {
			try {
				biface = new BusinessInterface(extensionKweType, new Vault(((LWCTemplate)data).getVault()));
				((LWCTemplate)data).addBusinessInterface(context, biface);
				res = (LWCTemplate)data;

			} catch (MatrixException e) {
				LOGGER.catching(e);
				throw new PLMKweException("fail adding businessInterface",e);
			}
		}
		else
			throw new PLMKweException("LightTemplateFactory.createExtension fails");
		return res;
	}
	
	@Override
	public LWCTemplate createConnection( Context context, String connectionKweType, IKweInstance representation) throws  PLMKweException {
		return createComposedBusinessObject(context, connectionKweType, "VPLMrel/PLMConnection/V_Owner", representation);
	}

	@Override
	public LWCTemplate createPort( Context context, String portKweType, IKweInstance representation) throws  PLMKweException {
		return createComposedBusinessObject(context, portKweType, "VPLMrel/PLMPort/V_Owner",representation);
	}
	
	/**
	 * The physical id is not copied, so doCreate generates a new one. Without setLogId the logical
	 * id also becomes that new physical id.
	 */
	public LWCTemplate cloneRelTemplate (Context context, RelationshipWithSelect relSel, LWCKweKernelObjectWrapper from, LWCKweKernelObjectWrapper to, boolean setLogId) throws MatrixException {
		LWCTemplate ret = null;
		StringList biList;
		AttributeList atlist;
		String type = relSel.getSelectData("type"); 
		ret = new LWCTemplate(context,type,from,to);
		if (setLogId) {
			String logid = relSel.getSelectData("logicalid");
			ret.setLogicalid(logid);
		}
		biList = relSel.getSelectDataList("interface");
		if ((biList != null) && (!biList.isEmpty())) {
			for (Iterator<String> it = biList.iterator();it.hasNext();) {
				String itfname = it.next();
				// Interfaces are rebuilt by name only, with an empty vault name.
				BusinessInterface bi = new BusinessInterface(itfname,new Vault(""));
				ret.addBusinessInterface(context, bi);
			}
		}
		atlist = new AttributeList();
		for (Iterator<?> itr = relSel.getAttributeValues(context,true).iterator();itr.hasNext();){
			Attribute attr = (Attribute)itr.next();
			LOGGER.debug("attribute {} reset on clone {} value {}",attr.getAttributeType().getName(), attr.hasResetOnClone(),attr.getValue());
			// Attributes flagged reset-on-clone are dropped, so the new relationship gets their
			// defaults instead of the source values.
			if (!attr.hasResetOnClone()){
				atlist.add(attr);
			}
		}
		
		ret.setAttributes(context, atlist);
		return ret;
	}
	
	@Override
	public LWCTemplate createComposedBusinessObject( Context context, String businessObjectKweType,
			String compositionRelationshipKweType, IKweInstance representation) throws  PLMKweException {
		LWCTemplate res = null;
		if (!(representation instanceof LWCKweKernelObjectWrapper))
			throw new PLMKweException("LightTemplateFactory.createComposedBusinessObject : wrong arguments");
		try {
			res = new  LWCTemplate(context,businessObjectKweType,(LWCKweKernelObjectWrapper)representation, compositionRelationshipKweType);
		} catch (MatrixException e) {
			LOGGER.catching(e);
			throw new PLMKweException("LightTemplateFactory.createComposedBusinessObject fails",e);
		} 

		return res;
	}





}
