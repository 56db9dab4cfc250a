package com.lanvebex.i3dx.api.contenttracker;

import com.lanvebex.i3dx.core.contenttracker.api.I3DXNavigationManager;
import com.lanvebex.i3dx.core.contenttracker.model.I3DXContentEntity;
import com.lanvebex.i3dx.core.contenttracker.model.I3DXContentState;
import com.lanvebex.i3dx.core.contenttracker.model.I3DXNavigationEntity;
import com.lanvebex.i3dx.core.workspace.api.I3DXWorkspaceManager;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.RelationshipWithSelect;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Create WSI Objects from Tracker ContentState as a Kernel Object from the DataBase.
 */
public class WSILoadServices {

    /**
     * Logger for the workspace checkout traces.
     */
    private static final XLogger LOGGER = XLoggerFactory.getXLogger(WSILoadServices.class);

    private WSILoadServices() {}

    /**
     * load all the workspace elements
     * @param context the matrix context
     * @param workspace the workspace
     * @return the loaded objects
     * @throws MatrixException if the checkout failed or the id are not correct
     */
    public static Collection<WSIAbstractObject> loadWorkspace(Context context, WSIWorkspace workspace) throws MatrixException {
        I3DXWorkspaceManager workspaceManager = workspace.getWorkspaceManager();
        LOGGER.debug("loading of workspace {}", workspaceManager);
        Collection<I3DXContentState> contentStateList = workspaceManager.checkout(context);
        contentStateList.removeIf(I3DXContentState::isDeleted);
        LOGGER.debug("loading of workspace {} got states {}", workspaceManager, contentStateList);
        // With null select lists only physicalid and type are queried, and no kernel object is
        // attached to the built objects.
        return buildWSIObjects(context, new HashSet<>(contentStateList), null, null, "");
    }

    /**
     * load all the workspace elements
     * @param context the matrix context
     * @param workspace the workspace
     * @param boSelectList the business object select that need to be loaded
     * @param relSelectList the relationship select that need to be loaded
     * @return the loaded objects
     * @throws MatrixException if the checkout failed or the id are not correct
     */
    public static Collection<WSIAbstractObject> loadWorkspace(Context context, WSIWorkspace workspace, Collection<String> boSelectList, Collection<String> relSelectList) throws MatrixException {
        I3DXWorkspaceManager workspaceManager = workspace.getWorkspaceManager();
        LOGGER.debug("loading of workspace {}", workspaceManager);
        Collection<I3DXContentState> contentStateList = workspaceManager.checkout(context);
        contentStateList.removeIf(I3DXContentState::isDeleted);
        LOGGER.debug("loading of workspace {} got states {}", workspaceManager, contentStateList);
        Set<WSIAbstractObject> wsiObjects = new HashSet<>();

        // Grouping by kind lets each kind be loaded with one batched query instead of one query
        // per state.
        Map<I3DXContentEntity.Kind, List<I3DXContentState>> contentTypeMap = contentStateList.stream()
                .collect(Collectors.groupingBy(I3DXContentEntity::getKind));

        if(contentTypeMap.containsKey(I3DXContentEntity.Kind.ATOM_BO)) {
            wsiObjects.addAll(loadBusinessObjectsFromContentState(context,
                    contentTypeMap.get(I3DXContentEntity.Kind.ATOM_BO), boSelectList, ""));
        }

        if(contentTypeMap.containsKey(I3DXContentEntity.Kind.ATOM_COMP)) {
            wsiObjects.addAll(loadBusinessObjectsFromContentState(context,
                    contentTypeMap.get(I3DXContentEntity.Kind.ATOM_COMP), boSelectList, ""));
        }

        if(contentTypeMap.containsKey(I3DXContentEntity.Kind.ATOM_REL)) {
            wsiObjects.addAll(loadRelationshipsFromContentState(context,
                    contentTypeMap.get(I3DXContentEntity.Kind.ATOM_REL), relSelectList, ""));
        }

        return wsiObjects;
    }

    /**
     * load the objects from the content Ids
     *
     * @param context the matrix context
     * @param contentResolver the contentResolver
     * @param contentIds the content Ids
     * @return the loaded objects
     * @throws MatrixException if a query failed
     */
    public static Set<WSIAbstractObject> loadObjectsFromContentIds(Context context, WSIContentResolver contentResolver, Set<String> contentIds) throws MatrixException {
        return loadObjectsFromContentIds(context, contentResolver, contentIds, null, null);
    }

    /**
     * load the objects from the content Ids
     * @param context the matrix context
     * @param contentResolver the contentResolver
     * @param contentIds the content Ids
     * @param boSelectList the business object selects to load
     * @param relSelectList the relationship select to load
     * @return the loaded objects
     * @throws MatrixException if a query failed
     */
    public static Set<WSIAbstractObject> loadObjectsFromContentIds(Context context, WSIContentResolver contentResolver, Collection<String> contentIds, Collection<String> boSelectList, Collection<String> relSelectList) throws MatrixException {
        return loadObjectsFromContentIds(context, contentResolver, contentIds, boSelectList, relSelectList,"");
    }

    static Set<WSIAbstractObject> loadObjectsFromContentIds(Context context, WSIContentResolver contentResolver, Collection<String> contentIds, Collection<String> boSelectList, Collection<String> relSelectList, String objWhere) throws MatrixException {
        // Deleted states are dropped before grouping. Kinds other than ATOM_BO, ATOM_COMP and
        // ATOM_REL are ignored by buildWSIObjects and produce nothing.
        return buildWSIObjects(context,
                contentResolver.resolveCids(context, contentIds).stream().filter(state -> !state.isDeleted()).collect(Collectors.toList()),
                boSelectList, relSelectList, objWhere);
    }

    /**
     * load the business Objects from the content Ids
     * @param context the Matrix context
     * @param contentResolver the contentResolver
     * @param contentIds the cids to load
     * @param selectList the business object selects to load
     * @return the loaded business objects
     * @throws MatrixException if the id are not correct or the select are not correct
     */
    public static Set<WSIBusinessObject> loadBusinessObjectsFromContentIds(Context context, WSIContentResolver contentResolver, Collection<String> contentIds, Collection<String> selectList) throws MatrixException {
        return loadBusinessObjectsFromContentIds(context, contentResolver, contentIds, selectList, "");
    }

    static Set<WSIBusinessObject> loadBusinessObjectsFromContentIds(Context context, WSIContentResolver contentResolver, Collection<String> contentIds, Collection<String> selectList, String objWhere) throws MatrixException {
        // The cast below holds because only ATOM_BO and ATOM_COMP states reach buildWSIObjects,
        // and those are built as WSIBusinessObject.
        return buildWSIObjects(context, contentResolver.resolveCids(context, new HashSet<>(contentIds)).stream()
                .filter(state -> !state.isDeleted() && (state.getKind().equals(I3DXContentEntity.Kind.ATOM_BO) || state.getKind().equals(I3DXContentEntity.Kind.ATOM_COMP)))
                .collect(Collectors.toSet()),
                selectList, null, objWhere)
                .stream()
                .map(obj -> (WSIBusinessObject) obj)
                .collect(Collectors.toSet());
    }

    /**
     * load the relationships from the content Ids
     * @param context the Matrix context
     * @param contentResolver the contentResolver
     * @param contentIds the cids to load
     * @param selectList the relationship selects to load
     * @return the loaded relationships
     * @throws MatrixException if the id are not correct or the select are not correct
     */
    public static Set<WSIRelationship> loadRelationshipsFromContentIds(Context context, WSIContentResolver contentResolver, Collection<String> contentIds, Collection<String> selectList) throws MatrixException {
        return loadRelationshipsFromContentIds(context, contentResolver, contentIds, selectList, "");
    }

    static Set<WSIRelationship> loadRelationshipsFromContentIds(Context context, WSIContentResolver contentResolver, Collection<String> contentIds, Collection<String> selectList, String relWhere) throws MatrixException {
        return buildWSIObjects(context, contentResolver.resolveCids(context, new HashSet<>(contentIds)).stream()
                .filter(state -> !state.isDeleted() && state.getKind().equals(I3DXContentEntity.Kind.ATOM_REL))
                .collect(Collectors.toSet()),
                null, selectList, relWhere)
                .stream().map(obj -> (WSIRelationship) obj)
                .collect(Collectors.toSet());
    }

    /**
     * Returns only the objects the database query returns for the given where clause. States whose
     * object is filtered out or not found are left out silently.
     */
    static Set<WSIAbstractObject> buildWSIObjects(Context context, Collection<I3DXContentState> stateList, Collection<String> boSelectList, Collection<String> relSelectList, String wsiObjWhere) throws MatrixException {
        Set<WSIAbstractObject> wsiObjects = new HashSet<>();

        Map<I3DXContentEntity.Kind, List<I3DXContentState>> contentTypeMap = stateList.stream()
                .collect(Collectors.groupingBy(I3DXContentEntity::getKind));

        if(contentTypeMap.containsKey(I3DXContentEntity.Kind.ATOM_BO)) {
            wsiObjects.addAll(loadBusinessObjectsFromContentState(context,
                    contentTypeMap.get(I3DXContentEntity.Kind.ATOM_BO), boSelectList, wsiObjWhere));
        }

        if(contentTypeMap.containsKey(I3DXContentEntity.Kind.ATOM_COMP)) {
            wsiObjects.addAll(loadBusinessObjectsFromContentState(context,
                    contentTypeMap.get(I3DXContentEntity.Kind.ATOM_COMP), boSelectList, wsiObjWhere));
        }

        if(contentTypeMap.containsKey(I3DXContentEntity.Kind.ATOM_REL)) {
            wsiObjects.addAll(loadRelationshipsFromContentState(context,
                    contentTypeMap.get(I3DXContentEntity.Kind.ATOM_REL), relSelectList, wsiObjWhere));
        }

        return wsiObjects;
    }

    /**
     * update the wsiobjects with the required select
     * @param context the matrix context
     * @param wsiBoList the business object list
     * @param selectList the business object selects to load
     * @throws MatrixException if the id are not correct or the select are not correct
     */
    public static void loadBusinessObjectSelectData(Context context, Collection<WSIBusinessObject> wsiBoList, Collection<String> selectList) throws MatrixException {
        loadBusinessObjectSelectData(context, wsiBoList, selectList, "");
    }

    /**
     * Updates the given objects in place and returns nothing. Objects that the where clause or the
     * query leave out are not touched, so callers check getKernelObject().isPresent() to tell
     * which ones were loaded.
     */
    static void loadBusinessObjectSelectData(Context context, Collection<WSIBusinessObject> wsiBoList, Collection<String> selectList, String whereClause) throws MatrixException {
        // get known objects
        Map<String, WSIBusinessObject> wsiBoMap = wsiBoList.stream().collect(Collectors.toMap(WSIBusinessObject::getPhysicalId, Function.identity()));
        Collection<String> physicalIdsList = wsiBoList.stream()
                .map(WSIBusinessObject::getPhysicalId)
                .collect(Collectors.toList());

        StringList selects = new StringList();
        if( selectList != null) {
            selects.addAll(selectList);
            // mandatories
            if(!selectList.contains("physicalid")) {
                // physicalid is always requested, since the results are matched back to their
                // objects by it.
                selects.add("physicalid");
            }
        } else {
            // mandatories
            selects.add("physicalid");
            selects.add("type");
        }
        List<BusinessObjectWithSelect> objWithSelectList = WSIUtils.loadBusinessObjectFromPids(context, physicalIdsList, selects, whereClause);
        objWithSelectList.forEach(data -> wsiBoMap.get(data.getSelectData("physicalid")).setKernelObject(data));
    }

    /**
     * update the wsiobjects with the required select
     * @param context the matrix context
     * @param wsiRelList the relationship list
     * @param selectList the relationship selects to load
     * @throws MatrixException if the id are not correct or the select are not correct
     */
    public static void loadRelationshipSelectData(Context context, Collection<WSIRelationship> wsiRelList, Collection<String> selectList) throws MatrixException {
        loadRelationshipSelectData(context, wsiRelList, selectList, "");
    }

    /**
     * Same contract as the business object variant: relationships left out by the where clause or
     * the query are not updated, and physical ids must be unique.
     */
    static void loadRelationshipSelectData(Context context, Collection<WSIRelationship> wsiRelList, Collection<String> selectList, String whereClause) throws MatrixException {
        // get known objects
        Map<String, WSIRelationship> wsiRelMap = wsiRelList.stream().collect(Collectors.toMap(WSIRelationship::getPhysicalId, Function.identity()));
        Collection<String> physicalIdsList = wsiRelList.stream()
                .map(WSIRelationship::getPhysicalId)
                .collect(Collectors.toList());

        StringList selects = new StringList();
        if( selectList != null) {
            selects.addAll(selectList);
            // mandatories
            if(!selectList.contains("physicalid")) {
                selects.add("physicalid");
            }
        } else {
            // mandatories
            selects.add("physicalid");
            selects.add("type");
        }

        // loading data
        List<RelationshipWithSelect> objWithSelectList = WSIUtils.loadRelationshipFromPids(context, physicalIdsList, selects, whereClause);
        objWithSelectList.forEach(data -> wsiRelMap.get(data.getSelectData("physicalid")).setKernelObject(data));
    }

    /**
     * The content reference is used as the physical id to query, so each result is mapped back to
     * its state through its physicalid select.
     */
    private static Collection<WSIBusinessObject> loadBusinessObjectsFromContentState(Context context, Collection<I3DXContentState> contentStateList, Collection<String> selectList, String whereClause) throws MatrixException {

        Map<String, I3DXContentState> cidToState = contentStateList.stream()
                .collect(Collectors.toMap(I3DXContentState::getContentReference, Function.identity()));

        StringList selects = new StringList();
        if( selectList != null) {
            selects.addAll(selectList);
            if(!selectList.contains("physicalid")) {
                selects.add("physicalid");
            }
            // type is needed as well because buildWSIBO passes it to the constructor.
            if(!selectList.contains("type")) {
                selects.add("type");
            }
        } else {
            // mandatories
            selects.add("physicalid");
            selects.add("type");
        }

        // loading data
        List<BusinessObjectWithSelect> objWithSelectList = WSIUtils.loadBusinessObjectFromPids(
                context,
                cidToState.keySet(),
                selects, whereClause);

        // The kernel object is attached only when the caller asked for selects. With null it would
        // hold only the mandatory fields.
        return objWithSelectList.stream()
                .map(data -> buildWSIBO(selectList != null, cidToState, data))
                .collect(Collectors.toList());
    }

    private static Collection<WSIRelationship> loadRelationshipsFromContentState(Context context, Collection<I3DXContentState> contentStateList, Collection<String> selectList, String whereClause) throws MatrixException {

        I3DXNavigationManager navigationManager = new I3DXNavigationManager();
        Set<String> cids = contentStateList.stream().map(I3DXContentEntity::getContentId).collect(Collectors.toSet());
        // Equal navigation entries are collapsed before keying by content id, since toMap throws
        // on a repeated key.
        Map<String, I3DXNavigationEntity> cidToNav = new HashSet<>(navigationManager.expandRelationships(context, cids))
                .stream()
                .collect(Collectors.toMap(I3DXNavigationEntity::getContentId, Function.identity()));

        Map<String, I3DXContentState> cidToState = contentStateList.stream()
                .collect(Collectors.toMap(I3DXContentState::getContentReference, Function.identity()));

        StringList selects = new StringList();
        if( selectList != null) {
            selects.addAll(selectList);
            if(!selectList.contains("physicalid")) {
                selects.add("physicalid");
            }
            if(!selectList.contains("type")) {
                selects.add("type");
            }
        } else {
            // mandatories
            selects.add("physicalid");
            selects.add("type");
        }

        // loading data
        List<RelationshipWithSelect> relWithSelectList = WSIUtils.loadRelationshipFromPids(
                context,
                cidToState.keySet(),
                selects, whereClause);

        // The from and to content ids come from the navigation entity and not from the kernel
        // selects.
        return relWithSelectList.stream()
                .map(data -> buildWSIREL(selectList != null, cidToState, cidToNav, data))
                .collect(Collectors.toList());
    }

    private static WSIBusinessObject buildWSIBO(boolean ksoDataAvailable, Map<String, I3DXContentState> cidToContentState, BusinessObjectWithSelect kernelObject) {
        WSIBusinessObject wsiObj = new WSIBusinessObject(
                cidToContentState.get(kernelObject.getSelectData("physicalid")),
                kernelObject.getSelectData("type"));
        if(ksoDataAvailable) {
            wsiObj.setKernelObject(kernelObject);
        }
        return wsiObj;
    }

    /**
     * The state is found by physical id and the navigation entity by content id, so both maps must
     * cover every returned relationship.
     */
    private static WSIRelationship buildWSIREL(boolean ksoDataAvailable, Map<String, I3DXContentState> cidToContentState, Map<String, I3DXNavigationEntity> cidToNav, RelationshipWithSelect kernelObject) {
        I3DXContentState contentState = cidToContentState.get(kernelObject.getSelectData("physicalid"));
        I3DXNavigationEntity navEntity = cidToNav.get(contentState.getContentId());
        WSIRelationship wsiObj = new WSIRelationship(
                contentState,
                kernelObject.getSelectData("type"),
                navEntity.getFromContentId(),
                navEntity.getToContentId());

        if(ksoDataAvailable) {
            wsiObj.setKernelObject(kernelObject);
        }
        return wsiObj;
    }

    /**
     * Retrieve the cestamp of the elements.<br>
     * If the element is deleted the map will contain null as value for the corresponding content Id
     *
     * @param context the Matrix context
     * @param contentResolver the contentResolver
     * @param contentId the contentId to load
     * @return a map pointing the cid to the timestamp
     * @throws MatrixException if the loading from mql failed
     */
    public static Map<String, String> retrieveCestamp(Context context, WSIContentResolver contentResolver, Collection<String> contentId) throws MatrixException {
        // Deleted states map to null. Ids whose object the query does not return get no entry at
        // all. Kinds other than the three atoms fail the whole call.
        Collection<I3DXContentState> states = contentResolver.resolveCids(context, contentId);

        HashMap<String, String> results = new HashMap<>();
        Map<String, String> refToCidBO = new HashMap<>();
        Map<String, String> refToCidREL = new HashMap<>();

        for (I3DXContentState state : states) {
            if(state.isDeleted()) {
                results.put(state.getContentId(), null);
                continue;
            }
            switch (state.getKind()) {
                case ATOM_BO:
                case ATOM_COMP:
                    refToCidBO.put(state.getContentReference(), state.getContentId());
                    break;
                case ATOM_REL:
                    refToCidREL.put(state.getContentReference(), state.getContentId());
                    break;
                default:
                    throw new MatrixException("kind not supported " +  state.toString());
            }
        }

        // Business objects and relationships are queried separately with the same selects.
        // physicalid maps each row back to its content id.
        StringList selectList = new StringList(new String[]{"cestamp", "physicalid"});
        WSIUtils.loadBusinessObjectFromPids(context, refToCidBO.keySet(), selectList, "")
                .forEach(select -> results.put(refToCidBO.get(select.getSelectData("physicalid")), select.getSelectData("cestamp")));

        WSIUtils.loadRelationshipFromPids(context, refToCidREL.keySet(), selectList, "")
                .forEach(select -> results.put(refToCidREL.get(select.getSelectData("physicalid")), select.getSelectData("cestamp")));

        return results;
    }
}
