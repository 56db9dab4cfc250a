/*
 * Builds and checks integrity tokens for create, connect and composee parameter objects. For each
 * kind, a key-to-value map is filled in three steps: a filtered list of the object's interfaces,
 * its attributes whose Protection property is free, and a fixed set of basic properties read
 * through static getter/setter tables. The map is then sorted by key, joined into one string and
 * hashed with SHA-256 into a hex token. Each checkToken overload recomputes that token from a
 * proxy's parameters and compares it with the stored one. The static tables are built once at
 * class load and only read afterwards; helpers also resolve a parameter object's vault and look up
 * a dictionary class.
 */
package com.lanvebex.i3dx.kwe;

import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicClassItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicFactory;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicInterfaceItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicItf;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.BusinessInterface;
import matrix.db.BusinessInterfaceList;
import matrix.db.BusinessObject;
import matrix.db.ComposeeParameters;
import matrix.db.ConnectParameters;
import matrix.db.Context;
import matrix.db.CreateParameters;
import matrix.db.CreateParametersBase;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;
import matrix.util.ParamsBase;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Class that computes and checks the integrity tokens stored on the EKProxies Business Object.
 *
 */
public class I3DXProxyUtil {

	/**
	 * Used by the nested table class as well: unknown keys give a warning on read and an error log
	 * before the exception on write.
	 */
	private static final XLogger LOGGER = XLoggerFactory.getXLogger(I3DXProxyUtil.class);

	/**
	 * Inner class to have all the getters and setters of the parameter properties in one location.
	 */
	static class PropertyGetterAndSetterMap<T> {
		/**
		 * Holds the read and write functions for one named property of a parameter object of type
		 * T, with values always exchanged as strings.
		 */
		private static class GetterAndSetter<T> {
			Function<T, String>   getter;
			BiConsumer<T, String> setter;

			public GetterAndSetter(Function<T, String> pGet, BiConsumer<T, String> pSet) {
				getter = pGet;
				setter = pSet;
			}
		}

		/**
		 * Keyed by property name; a second addDeclaration with the same name replaces the first
		 * pair. Being a HashMap, it gives getValues no fixed order.
		 */
		private Map<String, GetterAndSetter<T>> _map = new HashMap<>();

		private void addDeclaration(String pProperty, Function<T, String> pGet, BiConsumer<T, String> pSet) {
			_map.put(pProperty, new GetterAndSetter<>(pGet, pSet));
		}

		/**
		 * An unregistered name does not throw here: it logs a warning and returns null, and the
		 * integrity computations store that null under the name, so it reaches the signature text
		 * as "null".
		 */
		String getValue(T pT, String pProperty) {
			GetterAndSetter lGetSet = _map.get(pProperty);
			if (lGetSet != null) {
				return (String) lGetSet.getter.apply(pT);
			} else {
				LOGGER.warn("Got unknown property to extract: {}", pProperty);
				return null;
			}
		}

		/**
		 * Writing is stricter than reading: an unregistered name throws IllegalArgumentException
		 * instead of being ignored.
		 */
		void setValue(T pT, String pProperty, String pValue) {
			GetterAndSetter lGetSet = _map.get(pProperty);
			if (lGetSet != null) {
				lGetSet.setter.accept(pT, pValue);
			} else {
				String lMessage = "Got unknown property to set: " + pProperty;
				LOGGER.error(lMessage);
				throw new IllegalArgumentException(lMessage);
			}
		}

		/**
		 * Keeps only non-null, non-empty values, so an object with every property blank yields an
		 * empty map.
		 */
		Map<String, String> getValues(T pT) {
			Map<String, String> lProperties = new HashMap<>();
			for (Map.Entry<String, GetterAndSetter<T>> lEntry : _map.entrySet()) {
				String lProp = lEntry.getKey();
				String lValue = lEntry.getValue().getter.apply(pT);
				if (lValue != null && !lValue.isEmpty()) {
					lProperties.put(lProp, lValue);
				}
			}
			return lProperties;
		}

		boolean contains(String pProperty) {
			return _map.containsKey(pProperty);
		}
	}

	//@formatter:off
	/** Properties extracted from matrix.db.CreateParameters */
	final static PropertyGetterAndSetterMap<CreateParameters> CREATE_PARAM_BASICS = new PropertyGetterAndSetterMap<>();
	/**
	 * Left without an initializer and assigned once in the static block below, as a static final
	 * field must be.
	 */
	final static PropertyGetterAndSetterMap<ConnectParameters> CONNECT_PARAM_BASICS;
	final static PropertyGetterAndSetterMap<ComposeeParameters> COMPOSEE_PARAM_BASICS;

	static {
		// The block runs once when the class is loaded; the three tables are not changed after it.
		CREATE_PARAM_BASICS.addDeclaration("type",		CreateParametersBase::getType,		CreateParametersBase::setType);
		CREATE_PARAM_BASICS.addDeclaration("name",		CreateParametersBase::getName,		CreateParametersBase::setName);
		CREATE_PARAM_BASICS.addDeclaration("revision",	CreateParametersBase::getRevision,	CreateParametersBase::setRevision);
		CREATE_PARAM_BASICS.addDeclaration("statename",	CreateParametersBase::getStateName,	CreateParametersBase::setStateName);
		CREATE_PARAM_BASICS.addDeclaration("policy",	CreateParametersBase::getPolicy,	CreateParametersBase::setPolicy);

		CREATE_PARAM_BASICS.addDeclaration("owner",			ParamsBase::getOwner,			ParamsBase::setOwner);
		CREATE_PARAM_BASICS.addDeclaration("organization",	ParamsBase::getOrganization,	ParamsBase::setOrganization );
		CREATE_PARAM_BASICS.addDeclaration("project",		ParamsBase::getProject,			ParamsBase::setProject);
		CREATE_PARAM_BASICS.addDeclaration("updatestamp",	ParamsBase::getUpdateStamp,		ParamsBase::setUpdateStamp);
		CREATE_PARAM_BASICS.addDeclaration("vault",			CreateParametersBase::getVault,		CreateParametersBase::setVault);
		CREATE_PARAM_BASICS.addDeclaration("module",		CreateParametersBase::getModule,	CreateParametersBase::setModule);
		CREATE_PARAM_BASICS.addDeclaration("branch",		CreateParametersBase::getBranch,	CreateParametersBase::setBranch);
		CREATE_PARAM_BASICS.addDeclaration("contentURL",	ParamsBase::getContentURL,			ParamsBase::setContentURL);

		CREATE_PARAM_BASICS.addDeclaration("physicalid",	ParamsBase::getPhysicalId,			ParamsBase::setPhysicalId);
		CREATE_PARAM_BASICS.addDeclaration("logicalid",		ParamsBase::getLogicalId,			ParamsBase::setLogicalId);
		CREATE_PARAM_BASICS.addDeclaration("majorid",		ParamsBase::getMajorId,				ParamsBase::setMajorId);
		CREATE_PARAM_BASICS.addDeclaration("versionid",		CreateParametersBase::getVersionId,	ParamsBase::setVersionId);

		CREATE_PARAM_BASICS.addDeclaration("description",	ParamsBase::getDescription,	ParamsBase::setDescription);
		// The order travels as text: the getter renders it with String.valueOf and the setter
		// parses it with Integer.valueOf, so "3" sets 3 and a non-numeric value throws
		// NumberFormatException.
		CREATE_PARAM_BASICS.addDeclaration("majorOrder",	params -> String.valueOf(params.getMajorOrder()),
															(params, value) -> params.setMajorOrder(Integer.valueOf(value)));
		CREATE_PARAM_BASICS.addDeclaration("minorOrder",	params -> String.valueOf(params.getMinorOrder()),
															(params, value) -> params.setMinorOrder(Integer.valueOf(value)));

		CONNECT_PARAM_BASICS = new PropertyGetterAndSetterMap<>();
		CONNECT_PARAM_BASICS.addDeclaration("owner",		ParamsBase::getOwner,			ParamsBase::setOwner);
		CONNECT_PARAM_BASICS.addDeclaration("organization",	ParamsBase::getOrganization,	ParamsBase::setOrganization );
		CONNECT_PARAM_BASICS.addDeclaration("project",		ParamsBase::getProject,			ParamsBase::setProject);
		CONNECT_PARAM_BASICS.addDeclaration("updatestamp",	ParamsBase::getUpdateStamp,		ParamsBase::setUpdateStamp);
		CONNECT_PARAM_BASICS.addDeclaration("contentURL",	ParamsBase::getContentURL,		ParamsBase::setContentURL);
		CONNECT_PARAM_BASICS.addDeclaration("physicalid",	ParamsBase::getPhysicalId,		ParamsBase::setPhysicalId);
		CONNECT_PARAM_BASICS.addDeclaration("logicalid",	ParamsBase::getLogicalId,		ParamsBase::setLogicalId);
		CONNECT_PARAM_BASICS.addDeclaration("majorid",		ParamsBase::getMajorId,			ParamsBase::setMajorId);
		CONNECT_PARAM_BASICS.addDeclaration("versionid",	ParamsBase::getVersionId,		ParamsBase::setVersionId);
		CONNECT_PARAM_BASICS.addDeclaration("description",	ParamsBase::getDescription,		ParamsBase::setDescription);
		// The source is read through getSource, which takes the private _source field of
		// ConnectParameters by reflection.
		CONNECT_PARAM_BASICS.addDeclaration("source",		I3DXProxyUtil::getSource,		ConnectParameters::setSource);
		CONNECT_PARAM_BASICS.addDeclaration("target",		ConnectParameters::getTarget,	ConnectParameters::setTarget);
		// Parsed with Boolean.parseBoolean, so "TRUE" or "true" gives true and any other text,
		// such as "yes", gives false.
		CONNECT_PARAM_BASICS.addDeclaration("from",			params -> Boolean.toString(params.getFrom()),
															(params, value) -> params.setFrom(Boolean.parseBoolean(value)));
		CONNECT_PARAM_BASICS.addDeclaration("type",			ConnectParameters::getRelType,	ConnectParameters::setRelType);

		COMPOSEE_PARAM_BASICS = new PropertyGetterAndSetterMap<>();
		COMPOSEE_PARAM_BASICS.addDeclaration("type",			CreateParametersBase::getType,		CreateParametersBase::setType);
		COMPOSEE_PARAM_BASICS.addDeclaration("name",			CreateParametersBase::getName,		CreateParametersBase::setName);
		COMPOSEE_PARAM_BASICS.addDeclaration("revision",		CreateParametersBase::getRevision,	CreateParametersBase::setRevision);
		COMPOSEE_PARAM_BASICS.addDeclaration("statename",		CreateParametersBase::getStateName,	CreateParametersBase::setStateName);
		COMPOSEE_PARAM_BASICS.addDeclaration("policy",			CreateParametersBase::getPolicy,	CreateParametersBase::setPolicy);

		COMPOSEE_PARAM_BASICS.addDeclaration("owner",			ParamsBase::getOwner,				ParamsBase::setOwner);
		COMPOSEE_PARAM_BASICS.addDeclaration("organization",	ParamsBase::getOrganization,		ParamsBase::setOrganization );
		COMPOSEE_PARAM_BASICS.addDeclaration("project",			ParamsBase::getProject,				ParamsBase::setProject);
		COMPOSEE_PARAM_BASICS.addDeclaration("updatestamp",		ParamsBase::getUpdateStamp,			ParamsBase::setUpdateStamp);
		COMPOSEE_PARAM_BASICS.addDeclaration("vault",			CreateParametersBase::getVault,		CreateParametersBase::setVault);
		COMPOSEE_PARAM_BASICS.addDeclaration("module",			CreateParametersBase::getModule,	CreateParametersBase::setModule);
		COMPOSEE_PARAM_BASICS.addDeclaration("branch",			CreateParametersBase::getBranch,	CreateParametersBase::setBranch);
		COMPOSEE_PARAM_BASICS.addDeclaration("contentURL",		ParamsBase::getContentURL,			ParamsBase::setContentURL);

		COMPOSEE_PARAM_BASICS.addDeclaration("physicalid",		ParamsBase::getPhysicalId,			ParamsBase::setPhysicalId);
		COMPOSEE_PARAM_BASICS.addDeclaration("logicalid",		ParamsBase::getLogicalId,			ParamsBase::setLogicalId);
		COMPOSEE_PARAM_BASICS.addDeclaration("majorid",			ParamsBase::getMajorId,				ParamsBase::setMajorId);
		COMPOSEE_PARAM_BASICS.addDeclaration("versionid",		CreateParametersBase::getVersionId,	ParamsBase::setVersionId);

		COMPOSEE_PARAM_BASICS.addDeclaration("description",		ParamsBase::getDescription,	ParamsBase::setDescription);
		COMPOSEE_PARAM_BASICS.addDeclaration("majorOrder",		params -> String.valueOf(params.getMajorOrder()),
																(params, value) -> params.setMajorOrder(Integer.valueOf(value)));
		COMPOSEE_PARAM_BASICS.addDeclaration("minorOrder",		params -> String.valueOf(params.getMinorOrder()),
																(params, value) -> params.setMinorOrder(Integer.valueOf(value)));

		COMPOSEE_PARAM_BASICS.addDeclaration("composerId",				ComposeeParameters::getComposerId,				ComposeeParameters::setComposerId);
		COMPOSEE_PARAM_BASICS.addDeclaration("compRelationPhysicalId",	ComposeeParameters::getCompRelationPhysicalId,	ComposeeParameters::setCompRelationPhysicalId);
		COMPOSEE_PARAM_BASICS.addDeclaration("compRelationLogicalId",	ComposeeParameters::getCompRelationLogicalId,	ComposeeParameters::setCompRelationLogicalId);
		COMPOSEE_PARAM_BASICS.addDeclaration("compRelationMajorId",		ComposeeParameters::getCompRelationMajorId,		ComposeeParameters::setCompRelationMajorId);
		COMPOSEE_PARAM_BASICS.addDeclaration("relType",					ComposeeParameters::getRelType,					ComposeeParameters::setRelType);

	}

	/**
	 * Each name is looked up in CREATE_PARAM_BASICS and becomes a key of the signature map; a
	 * repeated name just writes the same entry again. Any change to this list changes every
	 * computed token, so tokens stored earlier would stop matching.
	 */
	private static final String[]	BO_INTEGRITY_BASICS =
			new String[] {
				"type", "name", "policy", "revision", "minorOrder", "vault", "statename", "module", "branch", "revision", "majorOrder",
				"owner", "organization", "updatestamp", "project",
				"physicalid", "logicalid", "versionid", "majorid", "contentURL"
			};

	/**
	 * Names looked up in CONNECT_PARAM_BASICS when hashing connection parameters; like the other
	 * lists, it fixes which properties a connection token covers.
	 */
	private static final String[]	REL_INTEGRITY_BASICS =
			new String[] {
				"owner", "organization", "updateStamp", "project",
				"physicalid", "logicalid", "versionid", "majorid", "contentURL",
				"project", "target", "type"
			};

	/**
	 * Names looked up in COMPOSEE_PARAM_BASICS; it combines the connection-style basics, the
	 * object basics and the composition relation identifiers.
	 */
	private static final String[]	COMP_INTEGRITY_BASICS =
			new String[] {
				"owner", "organization", "updatestamp", "project",
				"physicalid", "logicalid", "versionid", "majorid", "contentURL",
				"project",
				"type", "name", "policy", "revision", "minorOrder", "vault", "statename", "module", "branch", "revision", "majorOrder",
				"compRelationLogicalId", "compRelationMajorId", "compRelationPhysicalId", "relType"
			};
	//@formatter:on 
	/**
	 * Computes the integrity token of the given parameters: the SHA-256 hash, in hexadecimal, of the
	 * retained interfaces, the free attributes and the basic properties, sorted by key.
	 *
	 * @param pProps
	 *            the creation parameters to compute the token of
	 * @return see above
	 */

	static String computeIntegrityToken(CreateParameters pProps, Context ctx) {

		// One map collects all three steps; when two steps use the same key, the later put wins.
		Map<String, String> lKeySignatureMap = new HashMap<>();

		// Stored under the single key "interfacelist", so interface names cannot clash with
		// attribute or property keys unless an attribute has that exact name.
		addInterfaceListForIntegrityToken(ctx, pProps, lKeySignatureMap);

		addAttributes(ctx, pProps, lKeySignatureMap);

		// Basics are written after the attributes, so a basic property overrides a free attribute
		// that happens to share its name.
		for (String lFieldName : BO_INTEGRITY_BASICS) {
			lKeySignatureMap.put(lFieldName, CREATE_PARAM_BASICS.getValue(pProps, lFieldName));
		}
		return keySignature(lKeySignatureMap);
	}

	private static void addInterfaceListForIntegrityToken(Context ctx, ParamsBase<?> pProps,
			Map<String, String> pLKeySignatureMap) {
		pLKeySignatureMap.put("interfacelist", buildInterfaceListForIntegrityToken(ctx, pProps));
	}

	private static String buildInterfaceListForIntegrityToken(Context ctx, ParamsBase<?> pProps) {
		// Names are kept in the order the interface list iterates them, with no sorting, so the
		// same interfaces in a different order give a different token.
		List<String> lIFs = new ArrayList<>();
		IPLMDictionaryPublicItf dict = new IPLMDictionaryPublicFactory().getDictionary();
		try {
			// A null interface list adds nothing, and the key then holds the empty string.
			BusinessInterfaceList biL = pProps.getInterfaceList();
			if (biL != null) {
				for (Iterator<?> iterator = biL.iterator(); iterator.hasNext();) {
					BusinessInterface businessInterface = (BusinessInterface) iterator.next();
					String nameIF = businessInterface.getName();
					IPLMDictionaryPublicInterfaceItf ifItf = dict.getInterface(ctx, nameIF);
					// An interface whose Discipline property prints as text containing "TRUE" is
					// kept at once, without any dictionary check.
					String output = MQLCommand.exec(ctx, "print interface $1 select $2 dump",
							new String[] {nameIF, "property[Discipline]"
							}).toString();
					if (output.contains("TRUE")) {
						lIFs.add(nameIF);
						continue;
					}
					// Otherwise a deployment interface, as judged by the dictionary, is kept
					// directly.
					if (ifItf != null && ifItf.isDeploymentInterface(ctx)) {
						lIFs.add(nameIF);
						continue;
					}
					// Otherwise the interface is kept only through the first ancestor that defines
					// IPML.TypeForDisciplineValuation; when the dictionary had no entry, ifItf is
					// null, the body does nothing and the loop exits with the interface dropped.
					String typeForDiscipline = null;
					do {
						// walk up the parents until one defines TypeForDisciplineValuation,
						// then keep the interface if that one is a discipline or deployment interface
						if (ifItf != null) {
							typeForDiscipline = ifItf.getPropertyValue(ctx, "IPML.TypeForDisciplineValuation");
							if (typeForDiscipline != null) {
								LOGGER.info("getDisciplineFromExt : First TypeForDisciplineValuation = {} -> {}",
										ifItf.getName(), typeForDiscipline);
								output = MQLCommand.exec(ctx, "print interface $1 select $2 dump",
										new String[] {ifItf.getName(), "property[Discipline]"
										}).toString();
								// Only the ancestor that carries the property is tested, for
								// Discipline or deployment; whatever the answer, the walk stops
								// there.
								if (output.contains("TRUE") || ifItf.isDeploymentInterface(ctx)) {
									lIFs.add(nameIF);
								}
								break;
							} else {
								// A parent that is not an interface ends the walk with ifItf null,
								// so the interface is left out.
								if (ifItf.getParent(ctx) instanceof IPLMDictionaryPublicInterfaceItf) {
									ifItf = (IPLMDictionaryPublicInterfaceItf) ifItf.getParent(ctx);
								} else {
									ifItf = null;
								}
							}
						}

					} while (ifItf != null);
				}
			}
		} catch (MatrixException e) {
			// The error is only logged, so the interfaces collected before the failure still go
			// into the token.
			LOGGER.catching(e);
		}
		// Joined with ";", so ["A","B"] gives "A;B" and an empty list gives "".
		return Stream.of(lIFs.toArray(new String[lIFs.size()])).collect(Collectors.joining(";"));
	}

	static String buildInterfaceList(ParamsBase<?> pProps) {
		// Unlike the token version, this joins every interface name with no dictionary or
		// Discipline filtering.
		return Stream.of(pProps.getInterfaces()).collect(Collectors.joining(";"));
	}

	private static void addAttributes(Context ctx, ParamsBase<?> pProps, Map<String, String> pLKeySignatureMap) {
		AttributeList al = pProps.getAttributeList();
		if (al != null) {
			for (Iterator<?> iterator = al.iterator(); iterator.hasNext();) {
				Attribute a = (Attribute) iterator.next();
				String cmd;
				try {
					// The dump output is trimmed and compared case-insensitively, so only an
					// attribute whose Protection property reads as free, in any letter case, is
					// hashed, keyed by its name.
					cmd = MQLCommand.exec(ctx, "print attribute $1 select $2 dump", new String[] {a.getName(),
							"property[Protection]"
					}).toString().trim();
					// with dump the line is "Protection value Free", as I3DXIKweValueConvertService.isAttributeFree reads it
					if (cmd.equalsIgnoreCase("Protection value free")) {
						pLKeySignatureMap.put(a.getName(), a.getValue());
					}
				} catch (MatrixException e) {
					// Unlike the interface step, a failed query aborts the whole token computation
					// with an unchecked exception.
					throw new RuntimeException(e);
				}
			}
		}
	}

	private static String keySignature(Map<String, String> pMap) {
		// The TreeMap puts keys in natural String order, which is case-sensitive, so uppercase
		// keys sort before lowercase ones and the token does not depend on insertion order.
		Map<String, String> sorted = new TreeMap<>(pMap);

		// Each entry becomes key|value and entries are joined with ";"; {type=Part, name=X} gives
		// "name|X;type|Part", and a null value gives text such as "name|null". The text is then
		// encoded with the platform's default charset before hashing.
		String sortedSignatureBase = sorted.entrySet().stream().map(entry -> entry.getKey() + "|" + entry.getValue())
				.collect(Collectors.joining(";"));

		// build signature
		final byte[] bytes = sortedSignatureBase.getBytes();
		MessageDigest digest;
		try {
			// SHA-256 is a standard algorithm on the Java platform; if it is missing, the checked
			// exception is rethrown unchecked.
			digest = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e0) {
			throw new RuntimeException(e0);
		}
		// Signum 1 makes the digest a positive number. toString(16) gives lowercase hex without
		// leading zeros, so a digest whose first byte is 0x0f yields 63 digits rather than 64.
		final BigInteger progKey = new BigInteger(1, digest.digest(bytes));
		return progKey.toString(16);
	}

	/**
	 * Same three steps as the create version, with the basics read through CONNECT_PARAM_BASICS
	 * and REL_INTEGRITY_BASICS.
	 */
	static String computeIntegrityToken(ConnectParameters pProps, Context ctx) {

		Map<String, String> lKeySignatureMap = new HashMap<>();

		addInterfaceListForIntegrityToken(ctx, pProps, lKeySignatureMap);

		addAttributes(ctx, pProps, lKeySignatureMap);

		for (String lFieldName : REL_INTEGRITY_BASICS) {
			lKeySignatureMap.put(lFieldName, CONNECT_PARAM_BASICS.getValue(pProps, lFieldName));
		}
		return keySignature(lKeySignatureMap);
	}

	/**
	 * Same three steps as the create version, with the basics read through COMPOSEE_PARAM_BASICS
	 * and COMP_INTEGRITY_BASICS.
	 */
	static String computeIntegrityToken(ComposeeParameters pProps, Context ctx) {

		Map<String, String> lKeySignatureMap = new HashMap<>();

		addInterfaceListForIntegrityToken(ctx, pProps, lKeySignatureMap);

		addAttributes(ctx, pProps, lKeySignatureMap);

		for (String lFieldName : COMP_INTEGRITY_BASICS) {
			lKeySignatureMap.put(lFieldName, COMPOSEE_PARAM_BASICS.getValue(pProps, lFieldName));
		}
		return keySignature(lKeySignatureMap);
	}

	public static boolean checkToken(I3DXBOProxy pProxy, Context ctx) {
		// True only if the stored token and a fresh computation are the identical string. The
		// fresh value also depends on the current dictionary and attribute definitions seen
		// through ctx, not just on the parameters.
		return pProxy.getIntegrityToken().equals(
				I3DXProxyUtil.computeIntegrityToken(
						pProxy.get(),
						ctx));
	}

	public static boolean checkToken(I3DXConnectionProxy pProxy, Context ctx) {
		return pProxy.getIntegrityToken().equals(
				I3DXProxyUtil.computeIntegrityToken(
						pProxy.get(),
						ctx));
	}

	public static boolean checkToken(I3DXComposeeProxy pProxy, Context ctx) {
		return pProxy.getIntegrityToken().equals(
				I3DXProxyUtil.computeIntegrityToken(
						pProxy.get(),
						ctx));
	}

	/**
	 * Type names of known type on the underlying DB as enum to differentiate them
	 */
	public static enum TypeType {
		/**
		 * Each constant carries the lowercase label of the type kind it stands for.
		 */
		Reference("reference"),
		RepReference("representation reference"),
		Composed("composed object"),
		Instance("instance"),
		RepInstance("representation instance"),
		Connection("connection"),
		Port("port"),
		Class("class"),
		RelationClass("relation"),
		Interface("extension"),
		Unknown("unknown");

		private final String _name;

		private TypeType(String name) {
			_name = name;
		}

		/**
		 * Returns the label, not the constant name, so Interface prints as "extension".
		 */
		@Override
		public String toString() {
			return _name;
		}
	}

	/**
	 * Returns null when the dictionary lookup throws, after printing the stack trace, or when the
	 * dictionary itself returns null.
	 */
	static IPLMDictionaryPublicClassItf getClassType(Context ctx, String type) {
		IPLMDictionaryPublicItf lIPLM = new IPLMDictionaryPublicFactory().getDictionary();
		IPLMDictionaryPublicClassItf classnameUsedInTypeChecking = null;
		try {
			classnameUsedInTypeChecking = lIPLM.getClass(ctx, type);
		} catch (MatrixException e) {
			e.printStackTrace();
		}
		return classnameUsedInTypeChecking;
	}

	static String getVault(Context pCtx, ParamsBase<?> pProps) {
		try {
			// The vault comes from a different place per parameter kind: a composee takes its
			// composer's vault, a creation its own, a connection its source object's.
			if (pProps instanceof ComposeeParameters) {
				// Opens the composer business object from the id, which needs a database round
				// trip through pCtx.
				BusinessObject lBOToBeComposed = BusinessObject.open(pCtx, ((ComposeeParameters) pProps).getComposerId());
				return lBOToBeComposed.getVault();
			} else if (pProps instanceof CreateParameters) {
				return ((CreateParameters) pProps).getVault();
			} else if (pProps instanceof ConnectParameters) {
				// The source id is taken by reflection, then the object is opened to read its
				// vault.
				BusinessObject lBOToBeConnected = BusinessObject.open(pCtx, getSource((ConnectParameters) pProps));
				return lBOToBeConnected.getVault();
			} else {
				// Any other ParamsBase subtype is rejected, with the class and the object in the
				// message.
				throw new IllegalArgumentException(
						"Got invalid type " + pProps.getClass() + " for object " + pProps
								+ ", expected one of CreateParameters, ConnectParameters, ComposeeParameters");
			}
		} catch (MatrixException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Reads the private _source field of ConnectParameters directly; a missing field or denied
	 * access surfaces as a RuntimeException wrapping the cause.
	 */
	private static String getSource(ConnectParameters pParams) {
		try {
			Field lField = ConnectParameters.class.getDeclaredField("_source");
			// Access is re-enabled on each call, since the Field object is looked up anew every
			// time and not cached.
			lField.setAccessible(true);
			return (String) lField.get(pParams);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
