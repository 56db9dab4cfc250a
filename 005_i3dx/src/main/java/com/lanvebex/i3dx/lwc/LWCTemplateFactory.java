/*
 * Builds LWCTemplate objects for the knowledge layer. References and representations are built
 * from a pid alone. Instances and rep instances are built from a relationship name between two
 * wrapped endpoints. Connections and ports are composed objects tied to a target through a fixed
 * owner relationship. Extensions add a business interface to an existing template, and
 * cloneRelTemplate copies a relationship. Endpoints must be LWCKweKernelObjectWrapper or
 * ERKweInstanceImpl, whose real objects are cast to BusinessObjectWithSelect; MatrixException is
 * logged and rewrapped as PLMKweException everywhere except cloneRelTemplate.
 */
package com.lanvebex.i3dx.lwc;

import com.lanvebex.i3dx.kwe.ERKweInstanceImpl;
import com.lanvebex.knowledge_itfs.IKweInstance;
import com.lanvebex.knowledge_itfs.IPLMKweFactory;
import com.lanvebex.knowledge_itfs.PLMKweException;
import com.lanvebex.knowledge_itfs.PLMKweFactoryAdapter;

import java.util.Iterator;

import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.BusinessInterface;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.db.RelationshipWithSelect;
import matrix.db.Vault;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class LWCTemplateFactory extends PLMKweFactoryAdapter implements IPLMKweFactory
{
	/**
	 * The logger is named from getClass(), so a subclass of this factory logs under its own class
	 * name.
	 */
	private final XLogger LOGGER = XLoggerFactory.getXLogger(getClass());

	public LWCTemplateFactory()
	{
	}

	@Override
	public LWCTemplate createReference(Context context, String pid) throws PLMKweException
	{
		LWCTemplate aRef = null;
		try
		{
			aRef = new LWCTemplate(context, pid);
		}
		catch (MatrixException mtx)
		{
			// The exception is logged here and also kept as the cause of the PLMKweException, so
			// callers still see the original MatrixException.
			LOGGER.catching( mtx);
			throw new PLMKweException("LightTemplateFactory.createReference fails", mtx);
		}
		return aRef;
	}

	@Override
	public LWCTemplate createRepresentation(Context context, String pid) throws PLMKweException
	{
		// A representation is built exactly like a reference, from the pid alone.
		return createReference(context, pid);
	}

	@Override
	public LWCTemplate createInstance(Context context, String rel, IKweInstance from, IKweInstance to) throws PLMKweException
	{
		LWCTemplate aInstance = null;
		// Both endpoints are checked before anything is built; a null endpoint fails instanceof
		// and so throws too. A bad from reports "wrong Aggregating object" and a bad to reports
		// "wrong Instantiated object".
		if ((from instanceof LWCKweKernelObjectWrapper) || (from instanceof ERKweInstanceImpl))
		{
			if ((to instanceof LWCKweKernelObjectWrapper) || (to instanceof ERKweInstanceImpl))
			{
				try
				{
					// If getRealObject returns something other than BusinessObjectWithSelect, the
					// cast throws ClassCastException, which this catch does not handle.
					aInstance = new LWCTemplate(context, rel, (BusinessObjectWithSelect)from.getRealObject(), (BusinessObjectWithSelect)to.getRealObject());
				}
				catch (MatrixException mtx)
				{
					LOGGER.catching( mtx);
					throw new PLMKweException("LightTemplateFactory.createInstance fails", mtx);
				}
			}
			else
				throw new PLMKweException("LightTemplateFactory.createInstance : wrong Instantiated object");
		}
		else
			throw new PLMKweException("LightTemplateFactory.createInstance : wrong Aggregating object");

		return aInstance;
	}

	@Override
	public LWCTemplate createRepInstance(Context context, String rel, IKweInstance from, IKweInstance to) throws PLMKweException
	{
		// Rep instances are built the same way as instances.
		return createInstance(context, rel, from, to);
	}

	@Override
	public LWCTemplate createExtension(Context context, IKweInstance object, String type) throws PLMKweException
	{
		// Only an existing LWCTemplate can be extended; the same object is changed in place and
		// returned, not a copy.
		if (object instanceof LWCTemplate)
		{
			LWCTemplate aPoint = null;
			try
			{
				aPoint = ((LWCTemplate)object);
				// The interface is created in the vault the template reports through getVault().
				aPoint.addBusinessInterface( context, new BusinessInterface(type, new Vault(aPoint.getVault()) ) );
			}
			catch (MatrixException mtx)
			{
				LOGGER.catching( mtx);
				throw new PLMKweException("fail adding businessInterface", mtx);
			}
			return aPoint;
		}
		else
			throw new PLMKweException("LightTemplateFactory.createExtension fails");
	}

	@Override
	public LWCTemplate createConnection(Context context, String pid, IKweInstance to) throws PLMKweException
	{
		// The pid argument is passed as the type of the composed object, owned by to through the
		// PLMConnection V_Owner relationship.
		return createComposedBusinessObject(context, pid, "VPLMrel/PLMConnection/V_Owner", to);
	}

	@Override
	public LWCTemplate createPort(Context context, String pid, IKweInstance to) throws PLMKweException
	{
		// Same as createConnection, but the owner relationship is the PLMPort one.
		return createComposedBusinessObject(context, pid, "VPLMrel/PLMPort/V_Owner", to);
	}

	// Builds a new relationship template copying the original's interfaces and attributes not reset on clone
	public LWCTemplate cloneRelTemplate(Context iCtx, RelationshipWithSelect iOriginalRel, IKweInstance from, IKweInstance to, boolean iHasSameId) throws MatrixException
	{
		
		// Unlike the other creators, type errors here are thrown as MatrixException rather than
		// PLMKweException.
		if ((from instanceof LWCKweKernelObjectWrapper) || (from instanceof ERKweInstanceImpl))
		{
			if ((to instanceof LWCKweKernelObjectWrapper) || (to instanceof ERKweInstanceImpl))
			{
				// The new relationship takes the type selected from the original relationship.
				LWCTemplate result = new LWCTemplate(iCtx, iOriginalRel.getSelectData("type"), 
											(BusinessObjectWithSelect) from.getRealObject(), (BusinessObjectWithSelect) to.getRealObject());

				// Set target rel's LogicalId identical to the original one's
				if (iHasSameId)
				{
					result.setLogicalid(iOriginalRel.getSelectData("logicalid"));
				}

				// business interface from original relationship
				StringList itfList = iOriginalRel.getSelectDataList("interface");

				// With a null or empty interface list, no interfaces are added and only the
				// attributes are copied.
				if (itfList != null && !itfList.isEmpty())
				{
					
					Iterator itr = itfList.iterator();
					String lInterface = null;
					
					while(itr.hasNext()) {
						
						lInterface = (String) itr.next();
						// One MQL query is run per interface to read its resetonclone setting;
						// dump returns the bare value.
						String lResetValue = MQLCommand.exec(iCtx, "print interface  $1 select $2 dump", new String[]{lInterface, "resetonclone"});
						
						LOGGER.debug("interface {} reset on clone {}",lInterface,lResetValue);
						// An interface is copied only when the value is FALSE, ignoring case; any
						// other value leaves it off the clone.
						if (lResetValue.equalsIgnoreCase("FALSE"))
						{
							result.addBusinessInterface(iCtx, new BusinessInterface( lInterface, new Vault("")) );
						}
						
					}
					
				} //itfList
				
				
				
				AttributeList clonedAttrs = new AttributeList();

				AttributeList originalAttrs = iOriginalRel.getAttributeValues(iCtx, true);

				for (Object oneOriginalAttr : originalAttrs)
				{
					Attribute attr = (Attribute) oneOriginalAttr;
					
					boolean lhasResetOnClone = attr.hasResetOnClone();
					
					LOGGER.debug("attribute {} reset on clone {} value {}",attr.getAttributeType().getName(),lhasResetOnClone,attr.getValue());
					
					// Attributes flagged reset-on-clone are left out of the list, so the clone
					// does not receive the original's value for them.
					if (!attr.hasResetOnClone())
					{
						clonedAttrs.add(attr);
					}

				}

				// All kept attributes are written in a single call, after the interface loop has
				// run.
				result.setAttributes(iCtx, clonedAttrs);
				return result;

			} //to
			else
				throw new MatrixException("LightTemplateFactory.cloneRelTemplate : wrong To object type");			
		} //from
		else
			throw new MatrixException("LightTemplateFactory.cloneRelTemplate : wrong From object type");
		
	}

	@Override
	public LWCTemplate createComposedBusinessObject(Context context, String type, String rel, IKweInstance to) throws PLMKweException
	{
		LWCTemplate aComposedBO = null;
		// Only the target is checked here; the type and rel strings are passed through unchecked.
		if ((to instanceof LWCKweKernelObjectWrapper) || (to instanceof ERKweInstanceImpl))
		{
			try
			{
				aComposedBO = new LWCTemplate(context, type, (BusinessObjectWithSelect) to.getRealObject(), rel);
			}
			catch (MatrixException mtx)
			{
				LOGGER.catching( mtx);
				throw new PLMKweException("LightTemplateFactory.createComposedBusinessObject fails", mtx);
			}
		}
		else
			throw new PLMKweException("LightTemplateFactory.createComposedBusinessObject : wrong arguments");
		return aComposedBO;
	}

}//LWCTemplateFactory
