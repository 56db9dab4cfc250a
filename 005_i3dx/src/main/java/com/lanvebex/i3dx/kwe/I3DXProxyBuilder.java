/*
 * Builds in-memory proxies for a new business object, connection or composee before anything is
 * written to the database. Each public build method follows the same path: it copies the caller's
 * interfaces, takes the policy out of the attribute map or rejects basic keys, converts the map to
 * an AttributeList, chooses a policy and adds role-based deployment extensions. It then wraps the
 * parameters in a proxy, fills the discipline, runs the identification-initialization business
 * rules, seeds PLM attributes and executes the init scripts. The proxy is rebuilt from the init
 * result, gets its revision and, if enabled, a recomputed interface list, and its integrity token
 * is computed last. Two feature flags read once in the constructor control vault and interface
 * computation, and the UX builders at the end only delegate to I3DXProxyForUX constructors.
 */
package com.lanvebex.i3dx.kwe;

import com.lanvebex.i3dx.core.util.I3DXActiveFeatures;
import com.lanvebex.i3dx.lwc.LWCServices;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicClassItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicEntityItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicFactory;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicInterfaceItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicRelationClassItf;
import com.lanvebex.knowledge_impls.KweTypeBase;
import com.lanvebex.knowledge_itfs.IKweBRServices;
import com.lanvebex.knowledge_itfs.IKweDictionary;
import com.lanvebex.knowledge_itfs.IKweDynamicAttributes;
import com.lanvebex.knowledge_itfs.IKweExecutionManager;
import com.lanvebex.knowledge_itfs.IKweInstance;
import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.IKweTypeExtension;
import com.lanvebex.knowledge_itfs.IKweValue;
import com.lanvebex.knowledge_itfs.IKweValueFactory;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;
import com.lanvebex.knowledge_itfs.KweValueException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.AttributeType;
import matrix.db.BusinessInterface;
import matrix.db.BusinessInterfaceList;
import matrix.db.ComposeeParameters;
import matrix.db.ConnectParameters;
import matrix.db.Context;
import matrix.db.CreateParameters;
import matrix.db.MQLCommand;
import matrix.db.Policy;
import matrix.db.Vault;
import matrix.util.MatrixException;
import matrix.util.ParamsBase;
import matrix.util.UUID;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/*
 * An instance of builders
 */
public class I3DXProxyBuilder
{
    private static final XLogger LOGGER = XLoggerFactory.getXLogger(I3DXProxyBuilder.class);

    /**
     * When true, every business object proxy gets its vault from the dictionary; when false, this
     * happens only in IMPORT authoring mode.
     */
    private final boolean VAULT_CALCULATED_I3DXPROXY;

    /**
     * When true, the interface list is recomputed after init scripts from the prefixes of
     * "Interface.attribute" names, through interfaceList.
     */
    private final boolean INTERFACES_CALCULATED_I3DXPROXY;

    /**
     * Constructor. Reads the active feature flags.
     */
    public I3DXProxyBuilder()
    {
        // The flags are final and read once per builder instance, so a change in active features
        // only reaches builders constructed afterwards.
        VAULT_CALCULATED_I3DXPROXY = I3DXActiveFeatures.get(I3DXActiveFeatures.Feature.VAULT_CALCULATED_I3DXPROXY);
        INTERFACES_CALCULATED_I3DXPROXY = I3DXActiveFeatures.get(I3DXActiveFeatures.Feature.INTERFACES_CALCULATED_I3DXPROXY);
    }

    /*
     * Build of I3DXBOProxy for new Instance
     */
    public I3DXBOProxy buildBusinessObjectProxy(Context context, String aType, BusinessInterfaceList interfaces, Map<String, String> attributes) throws MatrixException
    {
        LOGGER.debug("buildBusinesssObjectProxy, type : {} interfaces : {} attributes : {} context : {} ", aType, interfaces,
                attributes, context);

        // Local alias of the basic create-parameter map, used to tell basic properties such as
        // policy apart from ordinary attributes.
        I3DXProxyUtil.PropertyGetterAndSetterMap<?> CREATE_PARAM_BASICS = I3DXProxyUtil.CREATE_PARAM_BASICS;
        CreateParameters p = new CreateParameters();
        // The caller's list is copied so that deployment extensions and later interface additions
        // go into a private list and not into the argument.
        BusinessInterfaceList newInterfaces = new BusinessInterfaceList();
        if (null != interfaces) {
            newInterfaces.addAll(interfaces);
        }

        // Must run before checkAttributesAtBuild: it removes the "policy" entry from the caller's
        // map, so policy is not converted as an ordinary attribute. A null map yields null here
        // and nothing is removed.
        String policy = findPolicyInAttributesMapAndRemove(attributes, CREATE_PARAM_BASICS);

        // Attribute names are resolved against the type and the interfaces known at this point;
        // deployment extensions are only added a few lines later.
        p.setAttributeList(checkAttributesAtBuild(context, attributes, I3DXIKweValueConvertService.Kind.BO, aType, newInterfaces));
        // An explicit policy from the map wins; otherwise computePolicy tries each interface in
        // order and falls back to the primary type.
        p.setPolicy(policy != null ? policy : computePolicy(context, aType, newInterfaces));
        p.setType(aType);

        // One fresh hex UUID is both the physical id and, for PLMReference kinds, the V_VersionID
        // written by applyIRPCLogic.
        String versionID = UUID.getNewUUIDHEXString();
        p.setPhysicalId(versionID);

        // This receives the policy set on the previous lines, whether given by the caller or
        // computed, so deployment extensions are resolved with the policy actually used.
        computeDeploymentExtensions(context, aType, p.getPolicy(), newInterfaces);

        // Set after computeDeploymentExtensions so the parameters carry the role-based extensions
        // too.
        p.setInterfaceList(newInterfaces);
        LOGGER.debug("Interfaces: {}", newInterfaces);

        IPLMDictionaryPublicItf dic = new IPLMDictionaryPublicFactory().getDictionary();
        // Dictionary class of the primary type, needed only to retrieve vaults in the branch
        // below.
        IPLMDictionaryPublicClassItf classType = dic.getClass(context, aType);

        // Without the flag and outside IMPORT mode no vault is set on the parameters here.
        if (VAULT_CALCULATED_I3DXPROXY || LWCServices.AuthoringMode.IMPORT == LWCServices.getAuthoringMode(context)) {
            p.setVault(dic.retrieveVaults(context, classType, null, null, null));
        }

        I3DXBOProxy toReturn = new I3DXBOProxy(context, p, null);

        // Discipline is derived from the primary type first; this may also add
        // RelatedExtensionType extensions to the proxy's interface list.
        setDisciplineIfAny(context, toReturn, I3DXProxyUtil.getClassType(context, aType));

        // Each interface then gets a chance to set the discipline, but setDisciplineFromType
        // writes only while V_discipline is empty, so a discipline from the primary type is kept.
        for (Iterator<BusinessInterface> bit = newInterfaces.iterator(); bit.hasNext();) {
            BusinessInterface bi = bit.next();
            setDisciplineFromType(context, toReturn, bi.getName());
        }

        // Business Logic on proxy before create
        initializeProxyWithBusinessLogic(context, null, toReturn, newInterfaces);

        // Runs after the business rules and appends the PLM seed attributes to a copy of the
        // current attribute list.
        applyIRPCLogic(context, toReturn, versionID);

        // The init object wraps the proxy's current parameters; executeInit runs the init scripts
        // against it.
        I3DXBOProxyInit init = new I3DXBOProxyInit(context, toReturn.get(), null);
        IKweExecutionManager.Status status = KweInterfacesServices.getExecutionManager().executeInit(context, init);

        // Status codes 0 and 1 count as success; any other code is logged and the method returns
        // null instead of throwing, so callers must check for null.
        if (status.hr() == 0 || status.hr() == 1) {
            LOGGER.info("Execution BL Init success, Status : {}", status);
        } else {
            LOGGER.error("A problem occurred while executing the BL init's scripts, Status : {}", status);
            return null;
        }

        // The proxy is rebuilt from the init's parameters so script changes are kept, and the
        // names of attributes and extensions the scripts touched are carried over.
        toReturn = new I3DXBOProxy(context, init.get(), null);
        toReturn.addModifiedAttributeNames(init.getModifiedAttributeNames());
        toReturn.addAddedExtensions(init.getAddedExtensions());

        // Revision is only computed when a policy is set: the policy's revision sequence is
        // queried at the proxy's major and minor order, and the Policy handle is closed right
        // after.
        if (null != toReturn.get().getPolicy()) {
            Policy revSymName = new Policy(toReturn.get().getPolicy());
            String revision = revSymName.getRevisionString(context, toReturn.get().getMajorOrder(),
                    toReturn.get().getMinorOrder());
            revSymName.close(context);
            toReturn.get().setRevision(revision);
            // For business objects the interface recomputation sits inside the policy branch, so
            // it is skipped when no policy is set.
            if(INTERFACES_CALCULATED_I3DXPROXY)
                toReturn.get().setInterfaceList(interfaceList(context, toReturn.get(), newInterfaces, aType));
         }

        // Computed last so the token reflects the final revision, attributes and interfaces of the
        // returned proxy.
        toReturn._integrityToken = I3DXProxyUtil.computeIntegrityToken(toReturn.get(), context);

        return toReturn;
    }

    public I3DXBOProxy buildBusinesssObjectProxy(Context context, String aType, BusinessInterfaceList interfaces) throws MatrixException
    {
        // Passes a null attribute map, which the helpers treat as empty.
        return buildBusinessObjectProxy(context, aType, interfaces, null);
    }

    /**
     * Builds a connection proxy with the physical link between bus 1 and bus 2
     * @param context    The user Context
     * @param aType      Type name to create
     * @param aBus1Phid  Physical Id of first Bus
     * @param aBus2Phid  Physical Id of second Bus
     * @param interfaces List of subtypes (may be null)
     * @param attributes Map of Attributes to create
     * @throws MatrixException Exceptions on callings
     */
    public I3DXConnectionProxy buildConnectionProxy(Context context, String aType, String aBus1Phid, String aBus2Phid, BusinessInterfaceList interfaces, Map<String, String> attributes) throws MatrixException
    {
        I3DXProxyUtil.PropertyGetterAndSetterMap<?> CONNECT_PARAM_BASICS = I3DXProxyUtil.CONNECT_PARAM_BASICS;
        // Connections accept no basic property in the map at all: there is no policy extraction
        // here, so any basic key, policy included, throws MatrixException.
        checkBasicAttributes(attributes, CONNECT_PARAM_BASICS);
        ConnectParameters p = new ConnectParameters();
        // The link goes from the first physical id to the second.
        p.setFrom(true);
        p.setSource(aBus1Phid);
        p.setTarget(aBus2Phid);
        p.setRelType(aType);

        // Fresh physical id for the new connection; the connection variant of applyIRPCLogic does
        // not use it.
        String versionID = UUID.getNewUUIDHEXString();
        p.setPhysicalId(versionID);

        BusinessInterfaceList newInterfaces = new BusinessInterfaceList();
        if (null != interfaces) {
            newInterfaces.addAll(interfaces);
        }

        // Connections have no policy, so an empty policy name is given when asking the dictionary
        // for deployment extensions. Here the extended list is computed before attribute
        // conversion and is passed to checkAttributesAtBuild.
        computeDeploymentExtensions(context, aType, "", newInterfaces);

        // check attributes right now.
        p.setAttributeList(checkAttributesAtBuild(context, attributes, I3DXIKweValueConvertService.Kind.REL, aType, newInterfaces));

        // The proxy wraps the same ConnectParameters object that later feeds the integrity token.
        I3DXConnectionProxy toReturn = new I3DXConnectionProxy(context, p, null);

        // Discipline for a connection comes from the relationship type's dictionary entry.
        setDisciplineIfAny(context, toReturn, I3DXProxyUtil.getClassType(context, aType));

        // Business Logic on proxy before create
        initializeProxyWithBusinessLogic(context, null, toReturn, newInterfaces);

        // For connections only PLMEntity.C_updatestamp is seeded, and only when the relationship
        // is kind of PLMInstance.
        applyIRPCLogic(context, toReturn, versionID);

        I3DXConnectionProxyInit init = new I3DXConnectionProxyInit(context, toReturn.get(), null);
        IKweExecutionManager.Status status = KweInterfacesServices.getExecutionManager().executeInit(context, init);

        // Same success rule as for business objects: only status codes 0 and 1 go on, anything
        // else returns null.
        if (status.hr() == 0 || status.hr() == 1) {
            LOGGER.info("Execution BL Init success, Status : {}", status);
        } else {
            LOGGER.error("A problem occurred while executing the BL init's scripts, Status : {}", status);
            return null;
        }

        toReturn = new I3DXConnectionProxy(context, init.get(), null);
        toReturn.addModifiedAttributeNames(init.getModifiedAttributeNames());
        toReturn.addAddedExtensions(init.getAddedExtensions());

        // Not tied to a policy here, since connections get no revision.
        if(INTERFACES_CALCULATED_I3DXPROXY)
            toReturn.get().setInterfaceList(interfaceList(context, toReturn.get(), newInterfaces, aType));

        // The token is computed from the original ConnectParameters p.
        toReturn._integrityToken = I3DXProxyUtil.computeIntegrityToken(p, context);
        return toReturn;
    }

    /**
     * Builds a connection proxy with physical link
     *
     * @param context    The user Context
     * @param aType      Type name to create
     * @param aBus1Phid  Physical Id of first Bus
     * @param aBus2Phid  Physical Id of second Bus
     * @param interfaces List of subtypes (may be null)
     * @throws MatrixException Exceptions on callings
     */
    public I3DXConnectionProxy buildConnectionProxy(Context context, String aType, String aBus1Phid, String aBus2Phid, BusinessInterfaceList interfaces) throws MatrixException
    {
        return buildConnectionProxy(context, aType, aBus1Phid, aBus2Phid, interfaces, null);
    }

    /**
     * Builds a composee proxy
     *
     * @param context    The user Context
     * @param aType      Type name to create
     * @param aComposer  Physical Id of composer
     * @param aRelName   Relationship to use
     * @param interfaces List of subtypes (may be null)
     * @param attributes Map of Attributes to create
     * @throws MatrixException Exceptions on callings
     */
    public I3DXComposeeProxy buildComposeeProxy(Context context, String aType, String aComposer, String aRelName, BusinessInterfaceList interfaces, Map<String, String> attributes) throws MatrixException
    {
        I3DXProxyUtil.PropertyGetterAndSetterMap<?> COMPOSEE_PARAM_BASICS = I3DXProxyUtil.COMPOSEE_PARAM_BASICS;
        // Composee parameters carry the composer's physical id and the relationship used to attach
        // the new object to it.
        ComposeeParameters p = new ComposeeParameters();
        p.setType(aType);
        p.setComposerId(aComposer);
        p.setRelType(aRelName);

        String versionID = UUID.getNewUUIDHEXString();
        p.setPhysicalId(versionID);

        BusinessInterfaceList newInterfaces = new BusinessInterfaceList();
        if (null != interfaces) {
            newInterfaces.addAll(interfaces);
        }
        // Set here and set again after deployment extensions; both calls pass the same list
        // object.
        p.setInterfaceList(newInterfaces);

        // Policy is extracted before conversion for the same reason as in
        // buildBusinessObjectProxy; the caller's map is modified.
        String policy = findPolicyInAttributesMapAndRemove(attributes, COMPOSEE_PARAM_BASICS);

        p.setAttributeList(checkAttributesAtBuild(context, attributes, I3DXIKweValueConvertService.Kind.BO, aType, newInterfaces));
        p.setPolicy(policy != null ? policy : computePolicy(context, aType, newInterfaces));

        // Receives the policy actually chosen on the line above, whether given or computed.
        computeDeploymentExtensions(context, aType, p.getPolicy(), newInterfaces);

        p.setInterfaceList(newInterfaces);
        LOGGER.debug("Interfaces: {}", newInterfaces);

        I3DXComposeeProxy toReturn = new I3DXComposeeProxy(context, p, null);

        setDisciplineIfAny(context, toReturn, I3DXProxyUtil.getClassType(context, aType));

        // Business Logic on proxy before create
        initializeProxyWithBusinessLogic(context, null, toReturn, newInterfaces);

        // Composees get the same PLMReference and PLMEntity seeding as business objects.
        applyIRPCLogic(context, toReturn, versionID);

        I3DXComposeeProxyInit init = new I3DXComposeeProxyInit(context, toReturn.get(), null);
        IKweExecutionManager.Status status = KweInterfacesServices.getExecutionManager().executeInit(context, init);

        if (status.hr() == 0 || status.hr() == 1) {
            LOGGER.info("Execution BL Init success, Status : {}", status);
        } else {
            LOGGER.error("A problem occurred while executing the BL init's scripts, Status : {}", status);
            return null;
        }

        toReturn = new I3DXComposeeProxy(context, init.get(), null);
        toReturn.addModifiedAttributeNames(init.getModifiedAttributeNames());
        toReturn.addAddedExtensions(init.getAddedExtensions());

        // Revision and optional interface recomputation follow the business-object rules, both
        // only when a policy is set.
        if (null != toReturn.get().getPolicy()) {
            Policy revSymName = new Policy(toReturn.get().getPolicy());
            String revision = revSymName.getRevisionString(context, toReturn.get().getMajorOrder(),
                    toReturn.get().getMinorOrder());
            revSymName.close(context);
            toReturn.get().setRevision(revision);
            if(INTERFACES_CALCULATED_I3DXPROXY)
                toReturn.get().setInterfaceList(interfaceList(context, toReturn.get(), newInterfaces, aType));
       }
        // The token is computed from the original ComposeeParameters p.
        toReturn._integrityToken = I3DXProxyUtil.computeIntegrityToken(p, context);
        return toReturn;
    }

    /**
     * Builds a composee proxy
     *
     * @param context    The user Context
     * @param aType      Type name to create
     * @param aComposer  Physical Id of composer
     * @param aRelName   Relationship to use
     * @param interfaces List of subtypes (may be null)
     * @throws MatrixException Exceptions on callings
     */
    public I3DXComposeeProxy buildComposeeProxy(Context context, String aType, String aComposer, String aRelName, BusinessInterfaceList interfaces) throws MatrixException
    {
        return buildComposeeProxy(context, aType, aComposer, aRelName, interfaces, null);
    }

    /**
     * Sets the initial order, version id and update stamp attributes depending on the kind of the type.
     */
    private static void applyIRPCLogic(Context context, I3DXBOProxy toReturn, String versionID) throws MatrixException
    {
        // MQL "kindof" selections with dump print the bare answer, which is compared with "TRUE"
        // below; each call is one database round trip.
        String isReference = MQLCommand.exec(context, "print type $1 select $2 dump", new String[] {toReturn.get().getType(), "kindof[PLMReference]"}).toString();
        String isEntity = MQLCommand.exec(context, "print type $1 select $2 dump", new String[] {toReturn.get().getType(), "kindof[PLMEntity]"}).toString();
        // A new list is filled with the existing attributes plus the seeds and then replaces the
        // parameters' list.
        AttributeList al = new AttributeList();

        AttributeList alToReturn = toReturn.get().getAttributeList();
        if (null != alToReturn)
        {
            al.addAll(alToReturn);
        }
        // A PLMReference type gets order 1 and the physical id as version id; a type that is also
        // a PLMEntity additionally gets update stamp -1.
        if (null != isReference && isReference.equals("TRUE"))
        {
            addAttributeValue("PLMReference.V_order", "1", al);
            addAttributeValue("PLMReference.V_VersionID", versionID, al);
        }
        if (null != isEntity && isEntity.equals("TRUE"))
        {
            addAttributeValue("PLMEntity.C_updatestamp", "-1", al);
        }
        toReturn.get().setAttributeList(al);
    }


    /**
     * Sets the initial order, version id and update stamp attributes depending on the kind of the type.
     */
    private static void applyIRPCLogic(Context context, I3DXComposeeProxy toReturn, String versionID) throws MatrixException
    {
        // Same queries as the business-object variant, applied to the composee's type.
        String isReference = MQLCommand.exec(context, "print type $1 select $2 dump", new String[] {toReturn.get().getType(), "kindof[PLMReference]"}).toString();
        String isEntity = MQLCommand.exec(context, "print type $1 select $2 dump", new String[] {toReturn.get().getType(), "kindof[PLMEntity]"}).toString();
        AttributeList al = new AttributeList();

        AttributeList alToReturn = toReturn.get().getAttributeList();
        if (null != alToReturn)
        {
            al.addAll(alToReturn);
        }
        if (null != isReference && isReference.equals("TRUE"))
        {
            addAttributeValue("PLMReference.V_order", "1", al);
            addAttributeValue("PLMReference.V_VersionID", versionID, al);
        }
        if (null != isEntity && isEntity.equals("TRUE"))
        {
            addAttributeValue("PLMEntity.C_updatestamp", "-1", al);
        }
        toReturn.get().setAttributeList(al);
    }

    /**
     * Sets the initial update stamp attribute on PLM instances.
     */
    private static void applyIRPCLogic(Context context, I3DXConnectionProxy toReturn, String versionID) throws MatrixException
    {
        // Relationships are queried with "print rel" on the relationship type, not the object
        // type.
        String isInstance = MQLCommand.exec(context, "print rel $1 select $2 dump", new String[] {toReturn.get().getRelType(), "kindof[PLMInstance]"}).toString();
        AttributeList al = new AttributeList();

        AttributeList alToReturn = toReturn.get().getAttributeList();
        if (null != alToReturn)
        {
            al.addAll(alToReturn);
        }
        if (null != isInstance && isInstance.equals("TRUE"))
        {
           addAttributeValue("PLMEntity.C_updatestamp", "-1", al);
        }
        toReturn.get().setAttributeList(al);
    }

    /**
     * Adds an attribute to the specific list.
     *
     * @param attrName
     * @param attrValue
     * @param al
     */
    private static void addAttributeValue(String attrName, String attrValue, AttributeList al)
    {
        // The attribute type is built from the qualified name exactly as given, such as
        // "PLMEntity.C_updatestamp".
        Attribute attr = new Attribute(new AttributeType(attrName), attrValue);
        al.add(attr);
    }

    /*
     * Adds to bil the interfaces named by the prefix of the "Interface.attribute" names in the attribute list.
     */
    private BusinessInterfaceList interfaceList(Context context, ParamsBase<?> iParams, BusinessInterfaceList bil, String itype) throws MatrixException
    {
        // Adds to bil every interface named by the part before the first dot of an attribute name,
        // unless that prefix is already known. Example: type T, bil empty, attributes
        // PLMEntity.V_Name, X.a and X.b give bil [X], added once; names without a dot are ignored.
        AttributeList attributeList = null;
        // With no attributes, bil is returned unchanged.
        if (null != iParams.getAttributeList() && !(iParams.getAttributeList().isEmpty()))
        {
            // Add a list of predefined interfaces, to prevent incorrect extraction of interfaces from attributes
            final List<String> preregisteredInterfaces = new ArrayList<>();
            // The base PLM names, the primary type and the existing interfaces are excluded, since
            // their attribute prefixes name no extension to add.
            preregisteredInterfaces.add("PLMEntity");
            preregisteredInterfaces.add("PLMReference");
            preregisteredInterfaces.add("PLMInstance");
            preregisteredInterfaces.add("VPMReference");
            preregisteredInterfaces.add(itype);
            if (null != bil) {
                for (BusinessInterface businessInterface : bil) {
                    preregisteredInterfaces.add(businessInterface.getName());
                }
            }

            attributeList = iParams.getAttributeList();
            String interfaceName = null;
            for (Iterator<Attribute> iter = attributeList.iterator(); iter.hasNext();)
            {
                Attribute currentAttr = iter.next();
                if (currentAttr.getName().contains("."))
                {
                    interfaceName = currentAttr.getName().substring(0, currentAttr.getName().indexOf("."));
                    // Each added prefix is registered inside the loop, so two attributes with
                    // the same unknown prefix add that interface once.
                    if (!preregisteredInterfaces.contains(interfaceName))
                    {
                        // New interfaces are created in the context's vault.
                        BusinessInterface currentItf = new BusinessInterface(interfaceName, context.getVault());
                        if (null != currentItf)
                        {
                            bil.add(currentItf);
                            preregisteredInterfaces.add(interfaceName);
                        }
                    }
                }
            }
        }
        if (null != bil && !bil.isEmpty())
        {
            LOGGER.info("Interfaces: " + bil.toString());
        }
        // Returns the same list object it received, now possibly extended.
        return bil;
    }

    /*
     * Function which returns the policy to apply. Search done as following: - Search for a policy dynamic in one of the kind
     * of interfaces - If there is no specific policy on an interface (PLM extension like PLMCore), use is the one set on
     * the primary object type
     */
    private String computePolicy(Context context, String primaryTypeName, BusinessInterfaceList interfaceList) throws MatrixException
    {
        LOGGER.debug("computePolicy, context : {}", context);
        // The first interface, in list order, for which the dictionary gives a non-null policy
        // wins. Example: interfaces [A, B], A gives null, B gives P, so P is returned; if none
        // gives one, the primary type's policy is used, which may itself be null.
        String policy = null;
        final IPLMDictionaryPublicItf theDic = (new IPLMDictionaryPublicFactory()).getDictionary();
        if (null != interfaceList) {
            for (Iterator<BusinessInterface> bit = interfaceList.iterator(); bit.hasNext();) {
                BusinessInterface bi = bit.next();
                String secondaryTypeName = bi.getName();
                policy = theDic.computeNewPolicyToUse2(context, getExtensionType(context, secondaryTypeName), null);
                if (null != policy) {
                    LOGGER.debug("Computed policy : {} on secondaryTypeName : {}", policy, secondaryTypeName);
                    return policy;
                }
            }
        }

        policy = theDic.computeNewPolicyToUse2(context, I3DXProxyUtil.getClassType(context, primaryTypeName), null);
        LOGGER.debug("Computed policy : {} on primaryTypename : {}", policy, primaryTypeName);
        return policy;
    }

    /*
     * Compute for extensions contents to deploy. We'll apply for each created object the set of extensions computed from
     * the role.
     */
    private void computeDeploymentExtensions(Context context, String iTypeName, String iPolicyName, BusinessInterfaceList resultBILst) throws MatrixException
    {
        LOGGER.debug("Extensions_computation, context : {}", context);
        // The role is expected as "ctx::" followed by three dot-separated parts: company, role,
        // organization. Example: "ctx::Comp.Designer.Org" gives company Comp, role Designer,
        // organization Org; fewer than three parts throw ArrayIndexOutOfBoundsException.
        String role = context.getRole().substring("ctx::".length());
        String companyName = role.split("\\.")[0];
        String roleName = role.split("\\.")[1];
        String organizationName = role.split("\\.")[2];

        final IPLMDictionaryPublicItf theDic = (new IPLMDictionaryPublicFactory()).getDictionary();
        // The class lookup comes first and the relation class second, so one method serves object,
        // composee and connection types.
        IPLMDictionaryPublicEntityItf theTypeP = theDic.getClass(context, iTypeName);
        if (theTypeP == null) {
            theTypeP = theDic.getRelationClass(context, iTypeName);
        }

        // Names go into a set, so an extension returned twice is handled once.
        final Set<String> extensionList = theDic
                .computeExtensionsToApply(context, companyName, organizationName, roleName, iPolicyName, theTypeP).stream()
                .map(IPLMDictionaryPublicEntityItf::getName).collect(Collectors.toSet());

        LOGGER.debug("addDeploymentExtensions on {} = {}", extensionList);
        for (String string : extensionList)
        {
            BusinessInterface KBI = new BusinessInterface(string, context.getVault());
            // The contains check keeps an interface already supplied by the caller from being
            // added twice.
            if (!resultBILst.contains(KBI)) {
                resultBILst.add(KBI);
                LOGGER.debug("Add Interface {} ", KBI);
            } else {
                LOGGER.debug("Interface {} already exists", KBI);
            }
        }
    }

    /*
     * Loading generic and business form dependant, context dependant agents. This is currently triggered on object initialization.
     */
    private void initializeProxyWithBusinessLogic(Context context, Map<String, IKweValue> other_parameters, IKweInstance aProxy, BusinessInterfaceList resultBILst) throws MatrixException
    {
        LOGGER.debug("Initialization, context : {}", context);

        // Same role parsing as computeDeploymentExtensions, with the same three-part requirement.
        String role = context.getRole().substring("ctx::".length());
        String user = context.getUser();
        String companyName = role.split("\\.")[0];
        String roleName = role.split("\\.")[1];
        String organizationName = role.split("\\.")[2];

        // Business rule services are taken from a per-context cache.
        IKweBRServices services = getBRServices(context);
        IKweValueFactory vf = KweInterfacesServices.getKweValueFactory();
        // The operation context describes an "init" run of PLMIdentificationInitialization for
        // this user, company, organization and role.
        IKweInstance operationContext = services.generateContext(context, "init",
                "PLMIdentificationInitialization", user, companyName, organizationName, roleName);

        // OperationId "New" and OperationDetail "Create" tell the rules that an object is being
        // created.
        operationContext.setValue(context, "OperationId", vf.createString(context, "New"));
        operationContext.setValue(context, "OperationDetail", vf.createString(context, "Create"));

        // Discipline and policy are copied into the context before any rule runs, so rules can
        // read them.
        propagateFactAttributeToBRContext(context, aProxy, operationContext);

        // For the primary type any non-negative opening result triggers the rule; a negative
        // execution result throws MatrixException carrying the joined rule messages.
        if (0 <= services.hasOpening(context, "PLMIdentificationInitialization", aProxy.getType(), operationContext))
        {
            if (0 > services.executeRuleService(context, "PLMIdentificationInitialization", aProxy, operationContext))
            {
                String msg = getBRErrors(services);
                LOGGER.error("Error, msg : {}", msg);
                throw new MatrixException(msg);
            }
        }
        final IKweDictionary dic = KweInterfacesServices.getKweDictionary();
        for (Iterator<BusinessInterface> itfIt = resultBILst.iterator(); itfIt.hasNext();)
        {
            BusinessInterface itf = itfIt.next();
            // Each interface is resolved to its KWE type so that its own rules can run against the
            // proxy.
            IKweType types = dic.findType(context, itf.getName());

            // For interfaces only an opening result of exactly 0 triggers execution, on the
            // interface type's privileged axis.
            if (0 == services.hasOpening(context, "PLMIdentificationInitialization", types, operationContext))
            {
                if (0 > services.executeRuleServiceOnPrivilegedAxis(context, "PLMIdentificationInitialization", types, aProxy, operationContext))
                {
                    String msg = getBRErrors(services);
                    LOGGER.error("Error, msg : {}", msg);
                    throw new MatrixException(msg);
                }
            }
        }
    }

    /**
     * Copies the discipline and the policy of the proxy into the business rule context.
     */
    private void propagateFactAttributeToBRContext(Context context, IKweInstance aProxy, IKweInstance operationContext)
    {
        final IKweDictionary dic = KweInterfacesServices.getKweDictionary();
        final IKweValueFactory vf = KweInterfacesServices.getKweValueFactory();

        String discipline = "";
        // A missing or null V_discipline leaves discipline empty; a KweValueException is logged
        // and also leaves it empty.
        IKweValue vdiscip = aProxy.getValue(context, "V_discipline");
        if ((vdiscip != null) && !vdiscip.isNull()) {
            try {
                discipline = vdiscip.stringValue();
            } catch (KweValueException e) {
                LOGGER.catching(e);
            }
        }
        // The Discipline dynamic attribute is added to the operation context only when a
        // discipline is known.
        if ((null != discipline) && !"".equals(discipline))
        {
            IKweDynamicAttributes DAOC = (IKweDynamicAttributes) operationContext;
            DAOC.addAttribute("Discipline", dic.findType(context, "String"));
            operationContext.setValue(context, "Discipline", vf.createString(context, discipline));
            LOGGER.debug("Report discipline on context : {}", discipline);
        }

        // CustoType is always reset to null on the operation context.
        operationContext.setValue(context, "CustoType", null);

        // The Policy attribute is always declared; its value is set only when the proxy returns a
        // policy value.
        IKweDynamicAttributes DAOC = (IKweDynamicAttributes) operationContext;
        DAOC.addAttribute("Policy", KweInterfacesServices.getKweDictionary().findType(context, "String"));
        IKweValue policy = aProxy.getValue(context, "policy");
        if (null != policy) {
            operationContext.setValue(context, "Policy", policy);
            LOGGER.debug("policy -> Policy : {}", policy);
        } else {
            LOGGER.debug("policy -> Policy : policy object not found (?)");
        }
    }

    /**
     * Retrieve errors from BR services.
     *
     * @param services The BR services
     * @return A string containing the error messages separated by semicolons, in brackets
     */
    private String getBRErrors(final IKweBRServices services)
    {
        // Messages are joined with "; " inside brackets. Example: errors "a" and "b" give "[a;
        // b]"; no errors give "[]".
        return services.getLastErrorMessage().getErrors().stream().map(Throwable.class::cast).map(Throwable::getMessage)
                .collect(Collectors.joining("; ", "[", "]"));
    }

    /**
     * Returns the BR services cached for the context.
     */
    private IKweBRServices getBRServices(Context context)
    {
        return KweInterfacesServices.getBRServicesWithCacheForCtx(context);
    }

   /*
    * setDiscipline if required
    * @param context user context
    * @param aProxy Proxy
    */
    protected void setDisciplineIfAny(Context context, I3DXProxy<?> aProxy, IPLMDictionaryPublicEntityItf iType) throws MatrixException
    {
        // The discipline is computed from the dictionary entry, using the proxy's internal type
        // name for the MQL queries.
        String discipline = getDisciplineFromType(context, iType, aProxy.getTypeInternal().toString());
        if (null != discipline && !discipline.equals(""))
        {
            IKweValue aValue = aProxy.getValue(context, "V_discipline");
            String value = "";
            try {
                value = aValue.stringValue();
            } catch (KweValueException e) {
                LOGGER.catching(e);
            }
            // An empty V_discipline is filled with the computed discipline through the internal
            // setter.
            if (value.equals(""))
            {
                aProxy.setValueInternal(context, "V_discipline", KweInterfacesServices.getKweValueFactory().createString(context, discipline));
                LOGGER.info("Setting discipline on object : {}", discipline);
            }
            else // else check if same
            {
                // A different existing value throws, except when the computed discipline is
                // "Worker". Example: existing "E" with computed "M" throws; with computed "Worker"
                // the existing value is kept.
                if (!value.equals(discipline) && !discipline.equals("Worker")) {
                    throw new MatrixException("V_discipline already valuated");
                }
            }

            // RelatedExtensionType is read with inheritance; its semicolon-separated names, for
            // example "E1;E2", are each added as an interface and then used to try to set the
            // discipline.
            String extensionTypes = readDynamicPropertyWithInheritance(context, iType, "RelatedExtensionType");
            if (null != extensionTypes && !extensionTypes.equals(""))
            {
                LOGGER.debug("Related extensions = {}", extensionTypes);
                String[] extensions = extensionTypes.split(";");
                if (null != extensions)
                {
                    for (String extName : extensions)
                    {
                        createExtension(context, aProxy, extName);
                        setDisciplineFromType(context, aProxy, extName);
                    }
                }
            }
        }
    }

    /*
     * Method to compute and set discipline from the key definition in an extension or a class
     * @param context user context
     * @param aProxy I3DXProxy to use to get/set discipline
     * @param Name : The name of the extension
     */
    private static IKweInstance setDisciplineFromType(Context context, I3DXProxy<?> aProxy, String Name) throws MatrixException
    {
        try {
            // Acts only when V_discipline exists, is not null and is an empty string; the named
            // entry is looked up as an interface.
            IKweValue aValue = aProxy.getValue(context, "V_discipline");
            if (null != aValue && !aValue.isNull())
            {
                String discipline = aValue.stringValue();
                if (discipline.equals(""))
                {
                    String newDiscipline = getDisciplineFromType(context, getExtensionType(context, Name), Name);
                    if (null != newDiscipline && !newDiscipline.equals(""))
                    {
                        // Written through setAttribute, unlike setDisciplineIfAny, which uses
                        // setValueInternal.
                        aProxy.setAttribute("V_discipline", newDiscipline);
                        LOGGER.debug("Discipline set to : {}", newDiscipline);
                    }
                } else {
                    LOGGER.debug("Discipline already set : {}", discipline);
                }
            }
        } catch (KweValueException e) {
            // A value conversion failure is only logged, so the build continues without a
            // discipline from this name.
            LOGGER.catching(e);
        }
        // The proxy is returned, but the callers in this class ignore the result.
        return aProxy;
    }

    /*
     * Helper method to map type and extension
     * @param context user context
     * @param aProxy The I3DX proxy to add extension to
     * @param extName The name of the extension to add to the proxy
    */
    private static I3DXProxy<?> createExtension(Context context, I3DXProxy<?> aProxy, String extName) throws MatrixException
    {
        // The vault is resolved from the proxy's parameters, so the extension is created in the
        // same vault as the object.
        String vault = I3DXProxyUtil.getVault(context, aProxy.get());
        final Vault theVault = new Vault(vault);
        BusinessInterface KBI = new BusinessInterface(extName, theVault);
        // The interface is added to the list returned by the parameters only when it is not
        // already there.
        if (!aProxy.get().getInterfaceList().contains(KBI))
        {
            aProxy.get().getInterfaceList().add(KBI);
            LOGGER.debug("Add Interface {} ", KBI);
        }
        else
        {
            LOGGER.debug("Interface {} already exists", KBI);
        }
        return aProxy;
    }


    /**
     * Tells whether the dictionary entry is a class, a relation class or an interface.
     */
    private static I3DXProxyUtil.TypeType getTypeType(Context context, IPLMDictionaryPublicEntityItf theTypeP) throws MatrixException
    {
        // Class is the default; a class that is kind of PLMInstance is treated like a dictionary
        // relation class, and interfaces are tagged as Interface.
        I3DXProxyUtil.TypeType type = I3DXProxyUtil.TypeType.Class;

        if ((theTypeP.isIPLMDictionaryClass() && theTypeP.isKindOf(context, "PLMInstance")) ||
            theTypeP.isIPLMDictionaryRelationClass())
        {
            type = I3DXProxyUtil.TypeType.RelationClass;
        }
        else if (theTypeP.isIPLMDictionaryInterface())
        {
            type = I3DXProxyUtil.TypeType.Interface;
        }
        return type;
    }


    /*
     *  Method to compute and return discipline value from input entry type (interface, type or relationship)
     * @param context user context
     * @param Name : The name of the entry type
     * @param IPLMDictionaryPublicEntityItf : The IPLMDictionaryPublicEntityItf of the extension
     */
    private static String getDisciplineFromType(Context context, IPLMDictionaryPublicEntityItf theTypeP, String Name) throws MatrixException
    {
        // A null name or entry gives null, which callers treat as no discipline.
        if (null == Name || null == theTypeP)
        {
            return null;
        }
        LOGGER.info("getDisciplineFromExt : {}", Name);
        String oldDiscipline = null;
        IPLMDictionaryPublicEntityItf currentType = theTypeP;
        String currentName = Name;

        final String shortestName;

        // The kind picks which MQL print command, type, relationship or interface, is used for
        // every query below.
        I3DXProxyUtil.TypeType type = getTypeType(context, theTypeP);

        switch (type) {
        case Class:
            shortestName = "print type $1 select $2 dump";
            break;
        case RelationClass:
            shortestName = "print relationship $1 select $2 dump";
            break;
        case Interface:
            shortestName = "print interface $1 select $2 dump";
            break;
        default:
                throw new IllegalArgumentException("Got unknown TypeType: " + type);
        }

        // Walks up while the entry is custom, replacing currentName each step with the MQL
        // "derived" parent name. Example: custom C derived from out-of-the-box B gives one step,
        // leaving currentName B and currentType B; an out-of-the-box entry gives no step.
        while (null != currentType && !(currentType.isOOTB(context)))
        {
            currentName = MQLCommand.exec(context, shortestName, new String[] { currentName, "derived" });
            currentType = currentType.getParent(context);
        }
        if (null != currentName)
        {
            LOGGER.debug("getDisciplineFromExt : First OOTB = {}", Name);
            // The Discipline property is read on the original name, not on the ancestor; only the
            // exact answer "TRUE" continues, any other answer returns null.
            String hasDiscipline = MQLCommand.exec(context, shortestName, new String[] { Name, "property[Discipline].value" });
            if (hasDiscipline.equals("TRUE"))
            {
                // Searched from the first OOTB type found above
                IPLMDictionaryPublicEntityItf searchType = currentType;
                String typeName = null;
                // TypeForDisciplineValuation is searched from the out-of-the-box ancestor upward,
                // and the first non-null value wins.
                while (null != searchType)
                {
                    typeName = searchType.getPropertyValue(context, "TypeForDisciplineValuation");
                    if (null != typeName)
                    {
                        LOGGER.debug("getDisciplineFromExt : First TypeForDisciplineValuation = {} -> {}", searchType.getName(),
                                typeName);
                        break;
                    }
                    searchType = searchType.getParent(context);
                }
                // A non-empty value redirects the search to the entry of that name, looked up with
                // the same kind as the original.
                if (null != typeName && !"".equals(typeName))
                {
                    // Here we need to change the IPLMDictionaryPublicEntityItf type
                    switch (type) {
                    case Class:
                        searchType = (IPLMDictionaryPublicEntityItf)getClassType(context, typeName);
                        break;
                    case RelationClass:
                        searchType = (IPLMDictionaryPublicEntityItf)getInstanceType(context, typeName);
                        break;
                    case Interface:
                        searchType = (IPLMDictionaryPublicEntityItf)getExtensionType(context, typeName);
                        break;
                    default:
                        break;
                    }
                    // If the redirected entry cannot be found, the search falls back to the
                    // ancestor and currentType stays unchanged.
                    if (null == searchType)
                    {
                        LOGGER.debug("getDisciplineFromExt : inexisting TypeForDisciplineValuation-redirected type");
                        searchType = currentType;
                    }
                    else
                    {
                        currentType = searchType;
                    }
                }
                else
                {
                    searchType = currentType;
                }
                // KweDisciplineAttributeValue is then searched upward from the chosen entry, and
                // the first value found is returned.
                while (null == oldDiscipline && null != searchType)
                {
                    oldDiscipline = searchType.getPropertyValue(context, "KweDisciplineAttributeValue");
                    if (null != oldDiscipline)
                    {
                        LOGGER.debug("getDisciplineFromExt : First KweDisciplineAttributeValue = {}", searchType.getName());
                        return oldDiscipline;
                    }
                    searchType = searchType.getParent(context);
                }
                // If no entry in the chain carries a value, the name of currentType, the
                // redirected entry or the ancestor, is used as the discipline.
                if (null == oldDiscipline)
                {
                    return currentType.getName();
                }
            }
        }
        return oldDiscipline;
    }

    private static IPLMDictionaryPublicInterfaceItf getExtensionType(Context context, String Name)
    {
        // A MatrixException from the dictionary is printed and null is returned, so callers see
        // null both for failures and for unknown names.
        IPLMDictionaryPublicItf theDic = (new IPLMDictionaryPublicFactory()).getDictionary();
        IPLMDictionaryPublicInterfaceItf ret = null;
        try {
            ret = theDic.getInterface(context, Name);
        } catch (MatrixException e) {
            e.printStackTrace();
        }
        return ret;
    }

    private static IPLMDictionaryPublicClassItf getClassType(Context context, String Name)
    {
        // Same null-on-failure behavior as getExtensionType, for classes.
        IPLMDictionaryPublicItf theDic = (new IPLMDictionaryPublicFactory()).getDictionary();
        IPLMDictionaryPublicClassItf ret = null;
        try {
            ret = theDic.getClass(context, Name);
        } catch (MatrixException e) {
            e.printStackTrace();
        }
        return ret;
    }

    private static IPLMDictionaryPublicRelationClassItf getInstanceType(Context context, String Name)
    {
        // Same null-on-failure behavior as getExtensionType, for relation classes.
        IPLMDictionaryPublicItf theDic = (new IPLMDictionaryPublicFactory()).getDictionary();
        IPLMDictionaryPublicRelationClassItf ret = null;
        try {
            ret = theDic.getRelationClass(context, Name);
        } catch (MatrixException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /*
     * Method to read the RelatedExtensionType dynamic property inherited from parent
     * @param context user context
     * @param aType : The entry type to read
     * @param Name : The name of the dynamic property to read
     */
    private static String readDynamicPropertyWithInheritance(Context context, IPLMDictionaryPublicEntityItf aType, String Name)
    {
        // A null entry gives null; so does a name that the KWE dictionary cannot find.
        if (null == aType) return null;

        String value = null;
        IKweDictionary dic = KweInterfacesServices.getKweDictionary();
        IKweType theType = null;
        String Joker = aType.getName();
        // Relation classes are looked up in the KWE dictionary by their EKL name, other entries by
        // their plain name.
        if(aType instanceof IPLMDictionaryPublicRelationClassItf)
        {
            Joker = ((IPLMDictionaryPublicRelationClassItf)aType).getEKLName(context);
        }
        theType = dic.findType(context, Joker);

        if (null != theType)
        {
            // Whether the starting type is an extension is kept, so the walk below never moves
            // from an extension to a non-extension parent or the other way round.
            boolean isExtension = ((KweTypeBase) theType).isExtension();

            // Search in ItsExtensions
            while ((null == value) && (null != theType))
            {
                // Only extension-capable types are inspected for the property; other types in the
                // chain are skipped while the walk goes on to the father.
                if (theType instanceof IKweTypeExtension)
                {
                    IKweTypeExtension ext = (IKweTypeExtension) theType;
                    IKweValue theAttr = ext.findPropertyByName(context, Name);
                    if (null != theAttr)
                    {
                        value = theAttr.asString();
                    }
                }
                // The first non-null property value ends the loop, so the nearest type in the
                // chain wins.
                theType = theType.getFatherType();
                if (null != theType) {
                    if(((KweTypeBase) theType).isExtension() != isExtension)
                    {
                        theType = null;
                    }
                }
            }
        }
        return value;
    }

    /**
     * Checks map given in parameters and convert them in a AttributeList, taking into account ".attr" attribute syntax
     *  for multi-interface mechanism.
     * Builds and returns the attributeList
     *
     * @param attributes
     * @throws MatrixException
     */
    private static AttributeList checkAttributesAtBuild(Context context, Map<String, String> attributes,
            I3DXIKweValueConvertService.Kind kind, String aType, BusinessInterfaceList interfaceList)
            throws MatrixException
    {
        AttributeList myAttrList = new AttributeList();
        // A null map gives an empty AttributeList.
        Map<String, String> attributesCopy = _nullListChecker(attributes);
        for (Map.Entry<String, String> entry : attributesCopy.entrySet())
        {
            // Each key is resolved to its qualified attribute name from the kind, the type and the
            // interfaces, which covers the ".attr" syntax for extension attributes.
            String name = I3DXIKweValueConvertService.getAttributeName(context, kind, aType, entry.getKey(), interfaceList);
            // The first internally protected attribute ends the build with MatrixException, so no
            // partial list is returned.
            if(I3DXIKweValueConvertService.isAttributeInternal(context, name)) {
                LOGGER.error("Attribute {} is  Protection Internal. Exiting...", entry.getKey());
                throw new MatrixException("Attribute " + entry.getKey() + " is not Protection free. Exiting...");
            }
            myAttrList.add(new Attribute(new AttributeType(name), entry.getValue()));
        }
        return myAttrList;
    }

    /**
     * Extracts the policy from the attribute map and removes it from the map; fails on other basic attributes
     *
     * @param attributes
     * @param basics
     * @throws MatrixException
     */
    private static String findPolicyInAttributesMapAndRemove(Map<String, String> attributes, I3DXProxyUtil.PropertyGetterAndSetterMap<?> basics) throws MatrixException
    {
        String result = null;
        // A null map is treated as empty, so the result stays null.
        Map<String, String> attributesCopy = _nullListChecker(attributes);
        for (Map.Entry<String, String> entry : attributesCopy.entrySet())
        {
            // A basic key equal to "policy", ignoring case, gives its value as the policy; any
            // later matching entry overwrites an earlier one.
            if (basics.contains(entry.getKey()) && entry.getKey().equalsIgnoreCase("policy"))
            {
                result = entry.getValue();
            }
            else if (basics.contains(entry.getKey()) && !entry.getValue().equalsIgnoreCase("policy"))
            {
                LOGGER.error("Attribute " + entry.getKey() + " is basic and not policy. Exiting...");
                throw new MatrixException("Attribute " + entry.getKey() + " is basic and not policy. Exiting...");
            }
        }
        if (null != result)
        {
            // Only reached when a policy was found, which needs a non-null map; removing the
            // "policy" key changes the caller's map so conversion does not see it again.
            attributes.remove("policy");
        }
        return result;
    }

    /**
     * Fails if the attribute map contains a basic attribute
     *
     * @param attributes
     * @param basics
     * @throws MatrixException
     */
    private static void checkBasicAttributes(Map<String, String> attributes, I3DXProxyUtil.PropertyGetterAndSetterMap<?> basics) throws MatrixException
    {
        // Used only for connections, where no basic property is allowed in the map.
        Map<String, String> attributesCopy = _nullListChecker(attributes);
        for (Map.Entry<String, String> entry : attributesCopy.entrySet())
        {
            if (basics.contains(entry.getKey()))
            {
                LOGGER.error("Attribute {} is basic. Exiting...", entry.getKey());
                throw new MatrixException("Attribute " + entry.getKey() + " is basic. Exiting...");
            }
        }
    }

    /**
     * Returns the given map itself when it is not null, not a copy; null becomes a new empty
     * HashMap, so callers can iterate without null checks.
     */
    private static Map<String, String> _nullListChecker(Map<String, String> attribute)
    {
        if (attribute == null)
        {
            return new HashMap<>();
        }
        return attribute;
    }


    /**
     * Returns a I3DXProxyForUX loaded with properties
     *
     * @param context
     * @param proxy
     * @param properties
     * @return
     * @throws MatrixException
     *
     */
    public I3DXProxyForUX buildProxyForUXNew(final Context context, I3DXBOProxy proxy, Map<String, Map<String, Object>> properties)
            throws MatrixException
    {
        // No feature flag, business rule or init script is applied here; all the work happens in
        // the I3DXProxyForUX constructor.
        return new I3DXProxyForUX(context, proxy, properties);
    }

    /**
     * Returns a I3DXProxyForUX loaded with properties
     *
     * @param context
     * @param typeName
     * @param interfaceList
     * @param attributes
     * @param properties
     * @return
     * @throws MatrixException
     *
     */
    public I3DXProxyForUX buildProxyForUXNew(final Context context, String typeName, BusinessInterfaceList interfaceList, Map<String, String> attributes, Map<String, Map<String, Object>> properties)
            throws MatrixException
    {
        // Builds a UX proxy for a new object from the type, interfaces and attributes, with no
        // business logic run by this class.
        return new I3DXProxyForUX(context, typeName, interfaceList, attributes, properties);
    }

    /**
     * Returns a I3DXProxyForUX loaded with properties
     *
     * @param context
     * @param typeName
     * @param objectId
     * @param attributes
     * @param properties
     * @return
     * @throws MatrixException
     *
     */
    public I3DXProxyForUX buildProxyForUXEdit(final Context context, String typeName, String objectId, Map<String, String> attributes, Map<String, Map<String, Object>> properties)
            throws MatrixException
    {
        // Edit variant: takes the id of an existing object in place of an interface list, and the
        // constructor does all the work.
        return new I3DXProxyForUX(context, typeName, objectId, attributes, properties);
    }
}
