/*
 * Loads business objects and relationships by physical id in batches, and rebuilds workspace
 * wrapper objects around new content states. Both loaders split the ids into batches of at most
 * SELECT_SIZE. With a where expression, each batch becomes a query that combines an id match list
 * with that expression and is read through a paged iterator. Without one, each batch is fetched
 * directly with the select list. Results from every batch are appended to one list in batch order.
 * buildWSIObject pairs a content state returned by a workspace check-in with the object it came
 * from, and keeps that object's loaded data only while it still matches the state.
 */
package com.lanvebex.i3dx.api.contenttracker;

import com.lanvebex.i3dx.core.contenttracker.model.I3DXContentState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.db.Relationship;
import matrix.db.RelationshipQuery;
import matrix.db.RelationshipQueryIterator;
import matrix.db.RelationshipWithSelect;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Utils class for WSI
 */
public class WSIUtils {

    /**
     * Page size handed to the query iterators, so each batch's results are read in pages of 60.
     */
    private static final short PAGE_SIZE   = 60;
    /**
     * Maximum ids per batch; for example, 1200 ids become batches of 500, 500 and 200.
     */
    private static final short SELECT_SIZE = 500;

    /**
     * Only static helpers, so instances are never created.
     */
    private WSIUtils() {
    }

    /**
     * Scans database to return a List of all BusinessObjects matching the given PhysicalIds and whereExpression
     * 
     * @param context
     * @param pids
     *            PhysicalIds of requested objects
     * @param selects
     * @param whereExpression
     * @return List of result Objects
     * @throws MatrixException
     */
    protected static List<BusinessObjectWithSelect> loadBusinessObjectFromPids(Context context,
            Collection<String> pids,
            StringList selects,
            String whereExpression)
            throws MatrixException {

        // whereExpression must not be null. A non-empty expression forces a filtered query, and an
        // empty one lets each batch be fetched directly by id.
        if (!whereExpression.equals("")) {
            List<BusinessObjectWithSelect> results = new ArrayList<>(pids.size());
            Iterator<String> it = pids.iterator();
            while (it.hasNext()) {
                // Fills the batch until it holds SELECT_SIZE ids or the shared iterator runs out,
                // so the outer loop resumes where this batch stopped.
                List<String> selectPids = new ArrayList<>(SELECT_SIZE);
                while (it.hasNext() && selectPids.size() < SELECT_SIZE) {
                    selectPids.add(it.next());
                }
                Query query = new Query();
                StringBuilder searchTermBuilder = new StringBuilder();
                // Builds a clause of the form: physicalid matchlist 'id1,id2' ','. The ids are
                // joined with commas, and a comma is passed as the list separator.
                searchTermBuilder.append("physicalid").append(
                        " matchlist '").append(selectPids.stream().collect(Collectors.joining(","))).append("' ','");
                if (!whereExpression.isEmpty()) {
                    searchTermBuilder.append(" AND (").append(whereExpression).append(")");
                }
                query.setWhereExpression(searchTermBuilder.toString());
                // The select list decides which values each returned BusinessObjectWithSelect
                // carries.
                QueryIterator queryIterator = query.getIterator(context, selects, PAGE_SIZE);
                try {
                    while (queryIterator.hasNext()) {
                        results.add(queryIterator.next());
                    }
                } finally {
                    // Closing in finally releases the iterator even if reading a row throws,
                    // before the next batch opens its own.
                    queryIterator.close();
                }
            }
            return results;

        } else {

            Iterator<String> iterator = pids.iterator();
            List<BusinessObjectWithSelect> boToSelect = new ArrayList<>();
            while (iterator.hasNext()) {
                List<String> batch = new ArrayList<>(SELECT_SIZE);
                while (iterator.hasNext() && batch.size() < SELECT_SIZE) {
                    batch.add(iterator.next());
                }
                // Fetches the batch in one call; the results are appended, so their order follows
                // the batches.
                boToSelect.addAll(BusinessObject.getSelectBusinessObjectData(
                        context,
                        batch.toArray(new String[batch.size()]),
                        selects));
            }

            return boToSelect;
        }
    }

    /**
     * Scans database to return a List of all Relationships matching the given PhysicalIds and whereExpression
     * 
     * @param context
     * @param pids
     *            PhysicalIds of requested objects
     * @param selects
     * @param whereExpression
     * @return List of result Objects
     * @throws MatrixException
     */
    protected static List<RelationshipWithSelect> loadRelationshipFromPids(Context context,
            Collection<String> pids,
            StringList selects,
            String whereExpression)
            throws MatrixException {

        // Mirrors loadBusinessObjectFromPids for relationships, using RelationshipQuery and
        // getSelectRelationshipData with the same batching.
        if (!whereExpression.equals("")) {
            List<RelationshipWithSelect> results = new ArrayList<>(pids.size());
            Iterator<String> it = pids.iterator();
            while (it.hasNext()) {
                List<String> selectPids = new ArrayList<>(SELECT_SIZE);
                while (it.hasNext() && selectPids.size() < SELECT_SIZE) {
                    selectPids.add(it.next());
                }
                RelationshipQuery query = new RelationshipQuery();
                StringBuilder searchTermBuilder = new StringBuilder();
                searchTermBuilder.append("physicalid").append(
                        " matchlist '").append(selectPids.stream().collect(Collectors.joining(","))).append("' ','");
                if (!whereExpression.isEmpty()) {
                    searchTermBuilder.append(" AND (").append(whereExpression).append(")");
                }
                query.setWhereExpression(searchTermBuilder.toString());
                RelationshipQueryIterator queryIterator = query.getIterator(context, selects, PAGE_SIZE);
                try {
                    while (queryIterator.hasNext()) {
                        results.add(queryIterator.next());
                    }
                } finally {
                    queryIterator.close();
                }
            }
            return results;

        } else {

            Iterator<String> iterator = pids.iterator();
            List<RelationshipWithSelect> relToSelect = new ArrayList<>();
            while (iterator.hasNext()) {
                List<String> batch = new ArrayList<>(SELECT_SIZE);
                while (iterator.hasNext() && batch.size() < SELECT_SIZE) {
                    batch.add(iterator.next());
                }
                // An empty pids collection skips this loop and returns an empty list, as the query
                // branch does.
                relToSelect.addAll(Relationship.getSelectRelationshipData(
                        context,
                        batch.toArray(new String[batch.size()]),
                        selects));
            }

            return relToSelect;
        }
    }

    /**
     * Returns a fresh object of the same kind, built on the new state. wsiObj must be a
     * WSIRelationship or a WSIBusinessObject, because any other type is cast to WSIBusinessObject.
     */
    static WSIAbstractObject buildWSIObject(WSIAbstractObject wsiObj, I3DXContentState state) {
        if (wsiObj instanceof WSIRelationship) {
            WSIRelationship rel = ((WSIRelationship) wsiObj);
            WSIRelationship res = new WSIRelationship(
                    state,
                    wsiObj.getType(),
                    rel.getFromCid(),
                    rel.getToCid());
            Optional<RelationshipWithSelect> relKernelObj = rel.getKernelObject();
            // Kernel data is carried over only when the new state has a content reference and the
            // loaded object's physicalid equals it. Otherwise the result is left without the old
            // kernel object.
            if (relKernelObj.isPresent() && null != state.getContentReference()) {
                RelationshipWithSelect relSelect = relKernelObj.get();
                String pid = relSelect.getSelectData("physicalid");
                if (pid != null && pid.equals(state.getContentReference())) {
                    res.setKernelObject(relSelect);
                }
            }
            return res;
        } else {
            // The endpoint content ids used in the relationship branch do not apply here, so only
            // the state and type are passed.
            WSIBusinessObject res = new WSIBusinessObject(
                    state,
                    wsiObj.getType());
            Optional<BusinessObjectWithSelect> boKernelObj = ((WSIBusinessObject) wsiObj).getKernelObject();
            if (boKernelObj.isPresent() && null != state.getContentReference()) {
                BusinessObjectWithSelect boSelect = boKernelObj.get();
                String pid = boSelect.getSelectData("physicalid");
                if (pid != null && pid.equals(state.getContentReference())) {
                    res.setKernelObject(boSelect);
                }
            }
            return res;
        }
    }

}
