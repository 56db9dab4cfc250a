/*
 * Implements a set of EKL custom methods, each as a nested KweSignatureMethodAdapter subclass
 * whose executeInternal receives the matrix Context as a plain Object plus an argument array whose
 * first element is the instance the method runs on. Most handlers branch on the runtime kind of
 * that instance: proxy objects (I3DXProxy, I3DXConnectionProxy, I3DXProxyForUX) are handled
 * through their own methods, while ERKweInstanceImpl instances are unwrapped to matrix.db business
 * objects or relationships and queried or expanded directly. Two private static helpers are
 * shared: _checkTargetBO decides whether GetFrom and GetTo return an object or the EKL NULL
 * constant, and _checkRelTypeString validates the relationship type given to GetRelationships and
 * GetComposees. Errors are funnelled into KweEvaluationException by each handler's outer catch,
 * and the only shared state is the static logger.
 */
package com.lanvebex.i3dx.kwe;

import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicFactory;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicInterfaceItf;
import com.lanvebex.knowledge_itfs.IKweDictionary;
import com.lanvebex.knowledge_itfs.IKweInstance;
import com.lanvebex.knowledge_itfs.IKweSignatureMethod;
import com.lanvebex.knowledge_itfs.IKweValue;
import com.lanvebex.knowledge_itfs.IKweValueFactory;
import com.lanvebex.knowledge_itfs.KweEvaluationException;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;
import com.lanvebex.knowledge_itfs.KweSignatureMethodAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import matrix.db.BusinessInterface;
import matrix.db.BusinessInterfaceList;
import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.ErrorObject;
import matrix.db.ExpandParams;
import matrix.db.ExpansionIterator;
import matrix.db.MQLCommand;
import matrix.db.ObjectWithSelect;
import matrix.db.Relationship;
import matrix.db.RelationshipWithSelect;
import matrix.util.MatrixException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Holds no state of its own beyond the logger; each EKL method is a separate static nested class,
 * so a handler can be instantiated without an outer instance.
 */
public class EKLMethodsImplementation {

	/** Logger */
	private final static XLogger LOGGER = XLoggerFactory.getXLogger(EKLMethodsImplementation.class);

	/** EKL Methods **/
	/**
	 * Method AddInterface
	 *
	 */
	public static class AddInterface extends KweSignatureMethodAdapter implements IKweSignatureMethod {
		/**
		 * Expects iArguments[0] to be the target instance and iArguments[1] an interface name; the
		 * name is resolved twice, once as a database BusinessInterface that is actually added and
		 * once as a dictionary entry used only to decide whether the add is allowed. Returns null
		 * as the EKL result.
		 */
		@Override
		public IKweValue executeInternal(Object iContext, IKweValue[] iArguments) throws KweEvaluationException {
			try {
				LOGGER.debug("execute add Interface start");
				Context context = (Context)iContext;
				IKweInstance iThis = iArguments[0].instanceValue();
				String idInterface = iArguments[1].stringValue();
				BusinessInterfaceList bil = BusinessInterface.getBusinessInterfaces(context);
				BusinessInterface bi = bil.find(idInterface);
				LOGGER.debug("add Interface : {}", idInterface);

				final IPLMDictionaryPublicFactory dictFactory = new IPLMDictionaryPublicFactory();
				final IPLMDictionaryPublicInterfaceItf dictInterface = dictFactory.getDictionary().getInterface(context, idInterface);

				if (iThis instanceof I3DXProxy) {
					LOGGER.info("Add Interface on Proxy {}", idInterface);
					I3DXProxy proxy = (I3DXProxy) iThis;

					// Non automatic deployment interfaces are added directly,
					// any other interface must be a customer interface
					if (dictInterface.isAutomaticDeploymentInterface(context) || !dictInterface.isDeploymentInterface(context)) {
						// Reached for automatic deployment interfaces and for any interface that
						// is not a deployment interface, and only these must also be customer
						// interfaces; a non-automatic deployment interface skips this check and is
						// added directly. Example: an automatic deployment interface that is not a
						// customer interface is rejected with an exception.
						if (dictInterface.isCustomerInterface(context)) {
							proxy.addInterface(bi);
							LOGGER.debug("Add customer Interface on Proxy OK ({})", idInterface);
						} else {
							LOGGER.error("addInterface unauthorized ({})", idInterface);
							throw new KweEvaluationException("addInterface unauthorized: " + idInterface);
						}
					} else {
						proxy.addInterface(bi);
						LOGGER.debug("Add non automatic deployment interface on Proxy OK ({})", idInterface);
					}
				} else {
					// assume that cast to ERKweInstanceImpl will success
					ERKweInstanceImpl kweInstance = (ERKweInstanceImpl)iThis;
					// Same rule as the proxy branch plus a third condition: the customer check is
					// also required whenever the MQL environment EVENT is not "Create". Because of
					// short-circuit evaluation the MQL call runs only for non-automatic deployment
					// interfaces. Example: such an interface added during an event other than
					// Create must be a customer interface, while during Create it goes to the
					// direct add below.
					if (dictInterface.isAutomaticDeploymentInterface(context)
							|| !dictInterface.isDeploymentInterface(context)
							// restrict addInterface with deployment interface on precommit during create event
							|| !MQLCommand.exec(context, "get env EVENT").equals("Create")) 
							 {
						if (dictInterface.isCustomerInterface(context)) {
							kweInstance.addInterface(bi);
							LOGGER.debug("Add customer interface OK ({})", idInterface);
						} else {
							LOGGER.error("addInterface unauthorized ({})", idInterface);
							throw new KweEvaluationException("addInterface unauthorized: " + idInterface);
						}
					} else {
						kweInstance.addInterface(bi);
						LOGGER.debug("Add non automatic deployment interface OK ({})", idInterface);
					}
				}
			} catch (Exception e) {
				// This catch also receives the KweEvaluationException thrown for an unauthorized
				// interface, so that message reaches the caller wrapped inside "Error while
				// AddInterface occurs".
				LOGGER.error("addInterface failed ({})", e.getMessage());
				throw new KweEvaluationException("Error while AddInterface occurs : " + e.getMessage(), e);
			}

			// The method produces no EKL value; success is signalled only by not throwing.
			return null;
		}

	}

	/**
	 * Method removeInterface
	 **
	 */
	public static class RemoveInterface extends KweSignatureMethodAdapter implements IKweSignatureMethod {

		/**
		 * Mirrors AddInterface with identical authorization rules, including the Create-event
		 * condition for non-proxy instances, but calls removeInterface on the proxy or the
		 * instance. Returns null.
		 */
		@Override
		public IKweValue executeInternal(Object iContext, IKweValue[] iArguments) throws KweEvaluationException {
			try {
				LOGGER.debug("execute remove Interface start");
				Context context = (Context)iContext;
				IKweInstance iThis = iArguments[0].instanceValue();
				String idInterface = iArguments[1].stringValue();
				BusinessInterfaceList bil = BusinessInterface.getBusinessInterfaces(context);
				BusinessInterface bi = bil.find(idInterface);

				final IPLMDictionaryPublicFactory dictFactory = new IPLMDictionaryPublicFactory();
				final IPLMDictionaryPublicInterfaceItf dictInterface = dictFactory.getDictionary().getInterface(context, idInterface);

				if (iThis instanceof I3DXProxy) {
					LOGGER.debug("remove Interface on Proxy", idInterface);
					I3DXProxy proxy = (I3DXProxy) iThis;

					// Non automatic deployment interfaces are removed directly,
					// any other interface must be a customer interface
					if (dictInterface.isAutomaticDeploymentInterface(context) || !dictInterface.isDeploymentInterface(context)) {
						if (dictInterface.isCustomerInterface(context)) {
							proxy.removeInterface(bi);
							LOGGER.debug("Remove customer interface on Proxy OK ({})", idInterface);
						} else {
							LOGGER.error("RemoveInterface on Proxy unauthorized ({})", idInterface);
							throw new KweEvaluationException("RemoveInterface unauthorized: " + idInterface);
						}
					} else {
						proxy.removeInterface(bi);
						LOGGER.debug("Remove non automatic deployment interface on Proxy OK ({})", idInterface);
					}
				} else {
					// assume that cast to ERKweInstanceImpl will success
					ERKweInstanceImpl kweInstance = (ERKweInstanceImpl)iThis;
					// As in AddInterface, the direct path without the customer check is taken only
					// for a non-automatic deployment interface while the MQL EVENT environment
					// value equals "Create".
					if (dictInterface.isAutomaticDeploymentInterface(context)
							|| !dictInterface.isDeploymentInterface(context)
							// restrict removeInterface with deployment interface on precommit during create event
							|| !MQLCommand.exec(context, "get env EVENT").equals("Create")) 
							 {
						if (dictInterface.isCustomerInterface(context)) {
							kweInstance.removeInterface(bi);
							LOGGER.debug("RemoveInterface OK ({})", idInterface);
						} else {
							LOGGER.error("RemoveInterface unauthorized ({})", idInterface);
							throw new KweEvaluationException("RemoveInterface unauthorized: " + idInterface);
						}
					} else {
						kweInstance.removeInterface(bi);
						LOGGER.debug("RemoveInterface OK ({})", idInterface);
					}
				}
			} catch (Exception e) {
				LOGGER.error("addInterface failed ({})", e.getMessage());
				// Unauthorized-interface exceptions thrown above are rewrapped here together with
				// any other failure.
				throw new KweEvaluationException("Error while RemoveInterfaces occurs : " + e.getMessage(), e);
			}

			return null;
		}
	}

	/**
	 * Handler of EKL CustomMethod : getFrom
	 */
	public static class GetFrom extends KweSignatureMethodAdapter implements IKweSignatureMethod {

		/**
		 * Returns the source business object of a connection. A connection proxy supplies the id
		 * through getSource, while an ERKweInstanceImpl is assumed to wrap a Relationship and is
		 * queried with the "from.id" select. In both cases the id is checked by _checkTargetBO and
		 * either wrapped as an EKL value or replaced by the dictionary's NULL constant.
		 */
		@Override
		public IKweValue executeInternal(Object iContext, IKweValue[] iArguments) throws KweEvaluationException {

			try {
				LOGGER.debug("execute Relationship GetFrom start");
				Context context = (Context) iContext;
				IKweInstance iThis = iArguments[0].instanceValue();

				IKweValueFactory vFactory = KweInterfacesServices.getKweValueFactory();
				IKweDictionary kweDictionary = KweInterfacesServices.getKweDictionary();

				if (iThis instanceof I3DXConnectionProxy) {
					LOGGER.debug("GetFrom on Connection Proxy");

					// Failures on the proxy path are logged and answered with a Java null rather
					// than an exception; this inner catch keeps them away from the outer one.
					try {
						String from = ((I3DXConnectionProxy) iThis).getSource();

						BusinessObject bo = new BusinessObject(from);
						// The instance is built before the check because _checkTargetBO reads its
						// type to decide whether the type is public.
						ERKweInstanceImpl key = new ERKweInstanceImpl(context, from, "businessobject");

						// A missing, inaccessible or non-public source yields the NULL constant
						// instead of an error, so EKL scripts can test the result.
						if (!_checkTargetBO(context, bo, key))
							return kweDictionary.findConstant(context, "NULL");

						LOGGER.debug("GetFrom Proxy successful, retrieving Source BO: " + from);

						return vFactory.createValueFromInstance(context, key);

					} catch (Exception e) {
						LOGGER.error("GetFrom Proxy object acquisition failure : " + e.getMessage());
						return null;
					}

				} else if (iThis instanceof ERKweInstanceImpl) {
					LOGGER.debug("GetFrom on Relationship");

					// If the instance wraps something other than a Relationship, this cast throws
					// ClassCastException, which the outer catch rewraps as a
					// KweEvaluationException.
					String from = (((Relationship) ((ERKweInstanceImpl) iThis).getObject())
							.select(context, "from.id"));

					BusinessObject bo = new BusinessObject(from);
					ERKweInstanceImpl key = new ERKweInstanceImpl(context, from, "businessobject");

					if (!_checkTargetBO(context, bo, key))
						return kweDictionary.findConstant(context, "NULL");

					LOGGER.debug("GetFrom execution successful, retrieving Source BO: " + bo);

					return vFactory.createValueFromInstance(context, key);

				} else {
					// Thrown inside the try block, so it is caught below and reported with the
					// "Error while GetFrom occurs" prefix.
					throw new KweEvaluationException("Can't operate GetFrom on this object: " + iThis);
				}

			} catch (Exception e) {
				throw new KweEvaluationException("Error while GetFrom occurs: " + e.getMessage(), e);
			}
		}
	}

	/**
	 * Handler of EKL CustomMethod : getTo
	 */
	public static class GetTo extends KweSignatureMethodAdapter implements IKweSignatureMethod {

		/**
		 * Counterpart of GetFrom for the target end: the proxy path uses getTarget, the
		 * relationship path reads "to.id", and the result goes through the same _checkTargetBO
		 * test and NULL-constant fallback.
		 */
		@Override
		public IKweValue executeInternal(Object iContext, IKweValue[] iValues) throws KweEvaluationException {

			try {
				LOGGER.debug("execute Relationship GetTo start");
				Context context = (Context) iContext;
				IKweInstance iThis = iValues[0].instanceValue();

				IKweValueFactory vFactory = KweInterfacesServices.getKweValueFactory();
				IKweDictionary kweDictionary = KweInterfacesServices.getKweDictionary();

				if (iThis instanceof I3DXConnectionProxy) {
					LOGGER.debug("GetTo on Proxy");

					try {
						String to = ((I3DXConnectionProxy) iThis).getTarget();

						BusinessObject bo = new BusinessObject(to);
						ERKweInstanceImpl key = new ERKweInstanceImpl(context, to, "businessobject");

						if (!_checkTargetBO(context, bo, key))
							return kweDictionary.findConstant(context, "NULL");

						LOGGER.debug("GetTo execution successful, retrieving Target BO: " + to);

						return vFactory.createValueFromInstance(context, key);

					} catch (Exception e) {
						// Unlike GetFrom, the exception message is not logged here; the method
						// returns a Java null.
						LOGGER.error("GetTo Proxy Object Acquisition failure");
						return null;
					}

				} else if (iThis instanceof ERKweInstanceImpl) {
					LOGGER.debug("GetTo on Relationship");
					Relationship rel = null;

					// Read-only instances take the id from already-selected data through
					// getRealObject and getSelectData, so no select call is made; other instances
					// run a "to.id" select on their Relationship.
					String target = (iThis instanceof ERKweInstanceImplReadOnly)
							? ((ObjectWithSelect) ((ERKweInstanceImplReadOnly) iThis).getRealObject()).getSelectData("to.id")
							: (rel = (Relationship) ((ERKweInstanceImpl) iThis).getObject()).select(context, "to.id");

					BusinessObject bo = new BusinessObject(target);
					ERKweInstanceImpl key = new ERKweInstanceImpl(context, target, "businessobject");

					if (!_checkTargetBO(context, bo, key))
						return kweDictionary.findConstant(context, "NULL");

					IKweValue toValue = vFactory.createValueFromInstance(context, key);

					LOGGER.debug("GetTo execution successful, retrieveing Target BO: " + target);

					return toValue;

				} else {
					throw new KweEvaluationException("Can't operate GetTo on this object: " + iThis);
				}

			} catch (Exception e) {
				throw new KweEvaluationException("Error while GetTo occurs: " + e.getMessage(), e);
			}
		}
	}

	/**
	 * Check Target BO validity: it must exist, be readable and have a public type
	 *
	 * @throws MatrixException
	 */
	private static Boolean _checkTargetBO(Context context, BusinessObject bo, ERKweInstanceImpl key)
			throws MatrixException {

		// Checks run in order (existence, then access, then public type) and the first failure
		// returns false. A missing object is logged as a proxy.
		if (!bo.exists(context)) {
			LOGGER.info("Target Object is a Proxy.");
			return false;
		}

		// Any failed access check ends the validation with false, not with an exception.
		if (!bo.checkAccess(context, (short) 0)) {
			LOGGER.info("Target Object is not accessible (Access Denied).");
			return false;
		}

		// A null type on the wrapping instance is taken as meaning the type is not public; this
		// runs only after the object is known to exist and be accessible.
		if (key.getType() == null) {
			LOGGER.info("Target Business Object type is not public.");
			return false;
		}

		return true;
	}

	/**
	 * Method setPolicy :
	 *
	 */
	public static class SetPolicy extends KweSignatureMethodAdapter implements IKweSignatureMethod {

		/**
		 * Only proxy instances accept a policy change; any other instance raises an exception.
		 * iArguments[1] is passed to the proxy unchanged as the policy name, and the context
		 * argument is not used.
		 */
		@Override
		public IKweValue executeInternal(Object iContext, IKweValue[] iArguments) throws KweEvaluationException {
			try {
				IKweInstance iThis = iArguments[0].instanceValue();
				String idPolicy = iArguments[1].stringValue();

				if (iThis instanceof I3DXProxy) {
					LOGGER.info("Add policy on Proxy {}", idPolicy);
					I3DXProxy proxy = (I3DXProxy) iThis;

					// Set policy is allowed on Proxy
					proxy.setPolicy(idPolicy);

				} else {
					LOGGER.error("Add policy unauthorized ({})", idPolicy);
					throw new KweEvaluationException("Add policy unauthorized: " + idPolicy);

				}
			} catch (Exception e) {
				// The wrapping message omits the policy name, but the original exception is kept
				// as the cause.
				throw new KweEvaluationException("Error while adding policy", e);
			}

			return null;
		}
	}

	/**
	 * Getter for Relationships of given Object
	 */
	public static class GetRelationships extends KweSignatureMethodAdapter implements IKweSignatureMethod {
		/**
		 * Takes the instance and one relationship type name and returns the relationships leaving
		 * the object, one level deep, as an EKL list. The type name is validated before the proxy
		 * test, so a bad type is reported even when the instance is a proxy.
		 */
		@Override
		public IKweValue executeInternal(Object iContext, IKweValue[] iValues) throws KweEvaluationException {

			try {
				Context context = (Context) iContext;
				IKweInstance iThis = iValues[0].instanceValue();
				String relTypeStr = iValues[1].stringValue();

				// Filled with RelationshipWithSelect items from the expansion and handed to the
				// list converter; stays empty when nothing matches.
				List res = new ArrayList<>();

				_checkRelTypeString(context, relTypeStr);

				if (iThis instanceof I3DXProxy) {
					LOGGER.info("Get Relationships on Proxy situation");
					// A plain Exception, caught below and rewrapped with the "Error on
					// GetRelationships" message.
					throw new Exception("Proxies are not handled by GetRelationships");
				} else { // pre-commit situation
					LOGGER.info("Get Relationships on Precommit situation");
					BusinessObject bo = null;

					try {
						// Any failure while casting or opening is reported as a wrong object type,
						// and the original exception is not attached.
						bo = (BusinessObject) ((ERKweInstanceImpl) iThis).getObject();
						bo.open(context);
					} catch (Exception e1) {
						throw new KweEvaluationException("Reference Object is not a business object type.");
					}
					
					// FROM direction with recurse level 1 limits the result to relationships
					// starting at this object; the pattern acts as a single exact type because
					// _checkRelTypeString rejects wildcards and commas.
					ExpandParams expParams = ExpandParams.getParams().setDirection(ExpandParams.ExpandDirection.FROM)
							.setRelPattern(relTypeStr).setRecurse((short) 1);

					// try-with-resources closes the expansion iterator even if collecting the
					// results fails.
					try (ExpansionIterator eIt = bo.getExpansionIterator(context, expParams)) {
						for (Iterator<RelationshipWithSelect> it=eIt.iterator(); it.hasNext();) {
							RelationshipWithSelect rws = it.next();
							res.add(rws);
						}
					}
				}

				return I3DXIKweValueConvertService.convertObjectListToIKweValue(context, res);

			} catch (Exception e) {
				LOGGER.info("ERROR: " + e.getMessage());
				throw new KweEvaluationException("Error on GetRelationships", e);
			}
		}
	}

	/**
	 * Method IsComposee : check if current object is a composee
	 */
	public static class IsComposee extends KweSignatureMethodAdapter implements IKweSignatureMethod {
		/**
		 * Reads the "iscomposee" select value from the wrapped object and compares it
		 * case-insensitively with "TRUE". Proxies are rejected with an exception, and any other
		 * instance must wrap an ObjectWithSelect, or the cast fails and is rewrapped.
		 */
		@Override
		public IKweValue executeInternal(Object iContext, IKweValue[] iValues) throws KweEvaluationException {
			LOGGER.info("IsComposee entered...");
			try {
				Context context = (Context) iContext;
				IKweInstance iThis = iValues[0].instanceValue();

				IKweValueFactory vFactory = KweInterfacesServices.getKweValueFactory();

				// ------------------------------ Handle Proxy
				if (iThis instanceof I3DXProxy) {
					LOGGER.error("IsComposee on Proxy: forbidden situation.");
					throw new KweEvaluationException("IsComposee can't operate on Proxy. Exiting...");
				}

				// ------------------------------ Handle Relationship
				if (iThis instanceof Relationship) {
					LOGGER.error("GetComposer on Relationship: forbidden situation.");
					throw new KweEvaluationException("GetComposer can't operate on Relationship. Exiting...");
				}

				// ------------------------------ Handle Business Objects
				ObjectWithSelect bo = (ObjectWithSelect) ((ERKweInstanceImpl) iThis).getObject();
				// Check if object is a composee
				Boolean isComposee = Boolean.valueOf(bo.getSelectData("iscomposee").equalsIgnoreCase("TRUE"));
				// Any select value other than "TRUE" in some letter case, for example "False",
				// gives false.
				return vFactory.createBoolean(context, isComposee);

			} catch (Exception e) {
				LOGGER.error("Error occured in method IsComposee: " + e.getMessage());
				throw new KweEvaluationException("Error on IsComposee", e);
			}
		}
	}

	/**
	 * Method GetComposer : get the object that is composing current one
	 * 
	 */
	public static class GetComposer extends KweSignatureMethodAdapter implements IKweSignatureMethod {
		/**
		 * Returns the object that composes this one: the instance must wrap an ObjectWithSelect
		 * whose "iscomposee" value is "TRUE", and the "composer" select value is used as the id of
		 * the returned business object.
		 */
		@Override
		public IKweValue executeInternal(Object iContext, IKweValue[] iValues) throws KweEvaluationException {
			LOGGER.info("GetComposer entered...");
			try {
				Context context = (Context) iContext;
				IKweInstance iThis = iValues[0].instanceValue();

				IKweValueFactory vFactory = KweInterfacesServices.getKweValueFactory();

				// ------------------------------ Handle Proxy
				if (iThis instanceof I3DXProxy) {
					LOGGER.error("GetComposer on Proxy: forbidden situation.");
					throw new KweEvaluationException("GetComposer can't operate on Proxy. Exiting...");
				}

				// ------------------------------ Handle Relationship
				if (iThis instanceof Relationship) {
					LOGGER.error("GetComposer on Relationship: forbidden situation.");
					throw new KweEvaluationException("GetComposer can't operate on Relationship. Exiting...");
				}

				// ------------------------------ Handle Business Objects
				ObjectWithSelect bo = (ObjectWithSelect) ((ERKweInstanceImpl) iThis).getObject();
				// Check if object is a composee
				Boolean isComposee = Boolean.valueOf(bo.getSelectData("iscomposee").equalsIgnoreCase("TRUE"));
				// A non-composee is an error here rather than a NULL result; the exception is
				// rewrapped by the catch below.
				if (!isComposee) {
					throw new KweEvaluationException("Reference object is not composee.");
				}
				// Get Composer of object
				String composer = bo.getSelectData("composer");
				// The composer id is wrapped directly and is not passed through _checkTargetBO as
				// GetFrom and GetTo do.
				return vFactory.createValueFromInstance(context, new ERKweInstanceImpl(context, composer, "businessobject"));

			} catch (Exception e) {
				LOGGER.error("Error occured in EKL method GetComposer: " + e.getMessage());
				throw new KweEvaluationException("Error on GetComposer", e);
			}
		}
	}

	/**
	 * Method GetComposees : get the direct composees of the current object
	 *
	 */
	public static class GetComposees extends KweSignatureMethodAdapter implements IKweSignatureMethod {

		/**
		 * Acts only as a guard that throws for proxies; for any other instance it returns null,
		 * and the caller ignores the return value.
		 */
		private IKweValue _handleProxy(Context context, IKweInstance iThis) throws KweEvaluationException {
			if (iThis instanceof I3DXProxy) {
				LOGGER.error("GetComposees on Proxy: forbidden situation.");
				throw new KweEvaluationException("GetComposees can't operate on Proxy. Exiting...");
			}
			return null;
		}

		/**
		 * Expands one level in the FROM direction, keeps only relationships whose type is
		 * compositional, and collects the business object at the "to" end of each, giving the
		 * direct composees.
		 */
		private IKweValue _handleObjects(Context context, IKweInstance iThis) throws Exception {
			List res = new ArrayList<>();
			BusinessObject bo = null;
			try {
				bo = (BusinessObject) ((ERKweInstanceImpl) iThis).getObject();
				bo.open(context);
			} catch (Exception e) {
				throw new KweEvaluationException("Reference object is not a Business Object type. Exiting...");
			}
			ExpandParams expParams = ExpandParams.getParams().setRecurse((short) 1)
					.setRelWhere("type.compositional == TRUE").setDirection(ExpandParams.ExpandDirection.FROM);
			try (ExpansionIterator eIt = bo.getExpansionIterator(context, expParams)) {
				eIt.forEach((x) -> res.add(x.getTo()));
			}
			return I3DXIKweValueConvertService.convertObjectListToIKweValue(context, res);
		}

		/**
		 * Same expansion as _handleObjects, additionally restricted to the given relationship
		 * type. The object is opened before the type is validated, so a non-business-object
		 * instance is reported first even when the type string is also invalid.
		 */
		private IKweValue _handleObjectsWithRelSelect(Context context, IKweInstance iThis, String relTypeStr)
				throws Exception {
			List res = new ArrayList<>();
			BusinessObject bo = null;
			try {
				bo = (BusinessObject) ((ERKweInstanceImpl) iThis).getObject();
				bo.open(context);
			} catch (Exception e) {
				throw new KweEvaluationException("Reference object is not a Business Object type. Exiting...");
			}

			_checkRelTypeString(context, relTypeStr);
			
			ExpandParams expParams = ExpandParams.getParams().setRecurse((short) 1)
					.setRelWhere("type.compositional == TRUE").setRelPattern(relTypeStr)
					.setDirection(ExpandParams.ExpandDirection.FROM);
			try (ExpansionIterator eIt = bo.getExpansionIterator(context, expParams)) {
				eIt.forEach((x) -> res.add(x.getTo()));
			}
			return I3DXIKweValueConvertService.convertObjectListToIKweValue(context, res);
		}

		/**
		 * The argument count selects the variant: exactly two arguments means iValues[1] is a
		 * relationship type filter, and any other count takes the unfiltered path.
		 */
		@Override
		public IKweValue executeInternal(Object iContext, IKweValue[] iValues) throws KweEvaluationException {
			LOGGER.info("GetComposees entered...");
			try {
				Context context = (Context) iContext;
				IKweInstance iThis = iValues[0].instanceValue();

				// ------------------------------ Handle Proxy
				_handleProxy(context, iThis);

				// ------------------------------ Handle Business Objects
				if (iValues.length == 2) {
					// Runs only after _handleProxy has thrown for proxies, so both helpers can
					// assume an ERKweInstanceImpl.
					return _handleObjectsWithRelSelect(context, iThis, iValues[1].stringValue());
				} else {
					return _handleObjects(context, iThis);
				}

			} catch (Exception e) {
				// The cause keeps the detail; the log line does not include the exception message.
				LOGGER.error("Error occured in EKL GetComposees");
				throw new KweEvaluationException("Error on GetComposees", e);
			}
		}
	}

	/**
	 * Performs verification on relationship type : no pattern or concatenation
	 * character, and is a public relationship type
	 *
	 * @throws KweEvaluationException
	 */
	private static void _checkRelTypeString(Context context, String relTypeStr) throws KweEvaluationException {

		// Throws on the first failed rule and returns normally otherwise. A null string fails at
		// contains with NullPointerException, which the callers' catch blocks rewrap.
		IKweDictionary kweDictionary = KweInterfacesServices.getKweDictionary();
		
		// Example: "A*" or "A,B" is rejected, so the expansion patterns built by the callers
		// always name a single type.
		if (relTypeStr.contains("*") || relTypeStr.contains(",")) {
			LOGGER.error("Relationship Type is not correct. Exiting with error...");
			throw new KweEvaluationException("Relationship Type cannot be a pattern or concatenation.");
		}
		// A type the EKL dictionary cannot find is treated as not public, and the call fails.
		if (kweDictionary.findType(context, relTypeStr) == null) {
			LOGGER.info("Relationship Type " + relTypeStr + " is not public. Exiting with error...");
			throw new KweEvaluationException("Relationship type is not public.");
		}
	}

	/**
	 * Method GetAttributeValue: Getter of attribute values for EKL
	 * ex:
	 * aValue = getAttributeValue(aSender, "attributeName")
	 * 
	 */
	public static class GetAttributeValue extends KweSignatureMethodAdapter implements IKweSignatureMethod { 
		/**
		 * iArguments[0] is the instance and iArguments[1] the attribute name; the read is
		 * delegated to the instance's own getValueInternal, the same path as the standard EKL
		 * getter. Instances that are neither proxies nor ERKweInstanceImpl raise an exception.
		 */
		@Override
		public IKweValue executeInternal(Object iContext,IKweValue[] iArguments) throws KweEvaluationException {
			try
			{
				Context context=(Context) iContext;
				IKweInstance iThis = iArguments[0].instanceValue();
				String idAttribute = iArguments[1].stringValue();
				
				IKweValue value = KweInterfacesServices.getKweDictionary().findConstant(context, "NULL");
				
				if(iThis instanceof I3DXProxy) {
					// Get value of standard KWEGetter method on Proxies
					LOGGER.info("Getting attribute {} on Proxy {}", idAttribute);
					// The proxy's getValueInternal receives the original context object uncast.
					value = ((I3DXProxy)iThis).getValueInternal(iContext, idAttribute);
				}
				else
				{
					if(iThis instanceof ERKweInstanceImpl) {						
						LOGGER.info("Getting attribute {} on KweInstance {}", idAttribute);
						ERKweInstanceImpl kwiThis = (ERKweInstanceImpl)iThis;
						value = kwiThis.getValueInternal(iContext,idAttribute);
					}
					else {
						LOGGER.error("GetAttributeValue on wrong IKweInstance");
						throw new KweEvaluationException("Cannot get attribute on ThisObject");
					}
				}
				return value;
				
			}
			
			catch(Exception e)
			{
				// The exception is logged through the XLogger catching call before being rewrapped
				// with a generic message.
				LOGGER.catching(e);
				throw new KweEvaluationException("Error while getting attribute value",e);
			}
		}
	}

	/**
	 * Method SetAttributeValue: Setter of attribute values for EKL
	 * 
	 * ex:
	 * setAttributeValue(aTarget,"attributeName", Double(1.0))
	 */
	public static class SetAttributeValue extends KweSignatureMethodAdapter implements IKweSignatureMethod { 
		  
		/**
		 * iArguments[2] is passed as-is to the instance's setValueInternal, so any conversion to
		 * the attribute's type happens there. Returns null, and the context is forwarded uncast.
		 */
		@Override
		public IKweValue executeInternal(Object iContext,IKweValue[] iArguments) throws KweEvaluationException {
			try {
				IKweInstance iThis = iArguments[0].instanceValue();
				String idAttribute = iArguments[1].stringValue();
				IKweValue iValue = iArguments[2];
				
				if(iThis instanceof I3DXProxy)
				{
					// Call to standard Setter on Proxy
					LOGGER.info("Set attribute {} on Proxy", idAttribute);
					((I3DXProxy)iThis).setValueInternal(iContext, idAttribute, iValue);
				}
				else
				{
					// Any instance that is neither a proxy nor an ERKweInstanceImpl is refused,
					// and the exception thrown is rewrapped by the catch below.
					if(iThis instanceof ERKweInstanceImpl) {
						LOGGER.info("Set attribute {} on KweInstance", idAttribute);
						((ERKweInstanceImpl)iThis).setValueInternal(iContext,idAttribute,iValue);
					}
					else {
						LOGGER.error("SetAttributeValue on wrong IKweInstance");
						throw new KweEvaluationException("Cannot set attribute on ThisObject");
					}
				}				
			}
			
			catch(Exception e)
			{
				LOGGER.catching(e);
				throw new KweEvaluationException("Error while setting attribute value",e);
			}
			return null;
		}   	
	}

	/**
	 * Method HasAttributeProperty - check if given attribute has given property
	 * Only operates on I3DXProxyForUX instances.
	 * 
	 */
	public static class HasAttributeProperty extends KweSignatureMethodAdapter implements IKweSignatureMethod {
		/**
		 * Takes the instance, an attribute name and a property name, and returns an EKL boolean
		 * from the instance's hasProperty.
		 */
		@Override
		public IKweValue executeInternal(Object iContext, IKweValue[] iValues) throws KweEvaluationException {
			LOGGER.info("HasAttributeProperty entered...");
			try {
				Context context = (Context) iContext;
				IKweInstance iThis = iValues[0].instanceValue();
				String attributeName = iValues[1].stringValue();
				String propertyName = iValues[2].stringValue();

				IKweValueFactory vFactory = KweInterfacesServices.getKweValueFactory();

				// ------------------------------ Handle Proxy
				if (iThis instanceof I3DXProxyForUX == false) {
					// Any instance type other than I3DXProxyForUX ends here, including other
					// proxies and ERKweInstanceImpl.
					LOGGER.error("HasAttributeProperty on something not I3DXProxyForUX: forbidden situation.");
					throw new KweEvaluationException(
							"HasAttributeProperty can only operate on I3DXProxyForUX. Exiting...");

				}
				// ------------------------------ Handle I3DXProxyForUX
				Boolean has = ((I3DXProxyForUX) iThis).hasProperty(attributeName, propertyName);
				// The Boolean from hasProperty is handed to the value factory, which builds the
				// EKL boolean result.
				return vFactory.createBoolean(context, has);
			} catch (Exception e) {
				LOGGER.error("Error occured in method HasAttributeProperty: " + e.getMessage());
				throw new KweEvaluationException("Error on HasAttributeProperty", e);
			}
		}
	}
}
