/*
 * Applies a batch of client changes, given as three JSON array strings for created, updated and
 * deleted entries, to a workspace inside one database transaction, and streams back the content id
 * and physical id of each checked-in object. run opens a transaction if none is active and hands
 * each non-empty array to processOperations. processOperations builds created entries one at a
 * time through registerCreateEntry, resolves updated or deleted entries by content id in one
 * batch, then has appendOutputs write the results. The reply is one JSON object whose keys follow
 * the fixed order created, updated, deleted, and a commit happens only after all three arrays are
 * processed.
 */
package com.lanvebex.i3dx.web.contenttracker;

import com.lanvebex.i3dx.api.contenttracker.WSIAbstractObject;
import com.lanvebex.i3dx.api.contenttracker.WSIBusinessObject;
import com.lanvebex.i3dx.api.contenttracker.WSILoadServices;
import com.lanvebex.i3dx.api.contenttracker.WSIWorkspace;
import com.lanvebex.i3dx.core.contenttracker.model.I3DXContentEntity;
import com.lanvebex.i3dx.mql.output.ResponseWriter;
import com.lanvebex.i3dx.mql.output.ResultBlockWriter;
import com.lanvebex.i3dx.mql.scripting.ContextWrapper;

import java.io.StringReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.stream.JsonGenerator;

import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class CheckIn {

    private static StringList selectables;

    static {
        selectables = new StringList();
    }

    private CheckIn() {
    }

    /**
     * Each JSON string may be null or empty, in which case that operation is skipped and its key
     * is absent from the reply; for example, passing only itemsToUpdateJson yields
     * {"updated":[...]}.
     */
    public static void run(ContextWrapper ctx,
                           ResultBlockWriter out,
                           String itemsToCreateJson,
                           String itemsToUpdateJson,
                           String itemsToDeleteJson,
                           WSIWorkspace ws) throws Exception {

        Context context = ctx.getContext();

        // Records whether this call opened the transaction, so the finally block aborts only a
        // transaction started here and leaves one owned by a caller alone.
        boolean startedTransaction = false;
        if (!context.isTransactionActive()) {
            context.start(true);
            startedTransaction = true;
        }

        selectables.add(Constants.CESTAMP);

        // Both resources close before the catch and finally blocks run, so the generator has
        // flushed its JSON before out.close() is called.
        try (Writer w = out.getCmdOutputWriter(ResponseWriter.Type.JSON);
             JsonGenerator gen = JsonUtils.JSON_GEN_FACTORY.createGenerator(w)) {

            gen.writeStartObject();

            JsonReader jsonReader = null;

            // The three operations run in this order in the same transaction and share one reader
            // variable, so only the reader created last is closed below.
            if (null != itemsToCreateJson && !itemsToCreateJson.isEmpty()) {
                jsonReader = JsonUtils.JSON_READER_FACTORY.createReader(new StringReader(itemsToCreateJson));
                processOperations(context, ws, gen, jsonReader.readArray(), Constants.OP_CREATED);
            }

            if (null != itemsToUpdateJson && !itemsToUpdateJson.isEmpty()) {
                jsonReader = JsonUtils.JSON_READER_FACTORY.createReader(new StringReader(itemsToUpdateJson));
                processOperations(context, ws, gen, jsonReader.readArray(), Constants.OP_UPDATED);
            }

            if (null != itemsToDeleteJson && !itemsToDeleteJson.isEmpty()) {
                jsonReader = JsonUtils.JSON_READER_FACTORY.createReader(new StringReader(itemsToDeleteJson));
                processOperations(context, ws, gen, jsonReader.readArray(), Constants.OP_DELETED);
            }

            if (null != jsonReader) {
                jsonReader.close();
            }

            // Closes the top-level object opened at the start of the try block.
            gen.writeEnd();

            // This line is reached only if every operation finished without throwing; if any step
            // fails earlier, the finally block aborts the transaction started here and no partial
            // batch is committed.
            context.commit();
        } catch (MatrixException e) {
            // Only MatrixException becomes a JSON error response; other exceptions, such as the
            // IllegalArgumentException from an unknown kind, propagate to the caller after the
            // finally block.
            JsonUtils.returnJsonErrorResponse(out, "WCTNoCode", e, null);
        } finally {
            out.close();
            if (startedTransaction && context.isTransactionActive()) {
                context.abort();
            }
        }

    }

    /**
     * Writes one JSON array named after the operation and fills it with the objects that were
     * checked in. An unknown operation name throws after the array has already been opened.
     */
    private static void processOperations(Context context, WSIWorkspace ws, JsonGenerator gen, JsonArray changes, String operation) throws MatrixException {
        gen.writeStartArray(operation);

        Collection<WSIAbstractObject> wsiObjectsToCheckIn = new ArrayList<>();

        if (operation.equals(Constants.OP_CREATED)) {
            for (int i = 0; i < changes.size(); i++) {
                JsonObject structure = changes.getJsonObject(i);
                wsiObjectsToCheckIn.add(registerCreateEntry(context, ws, structure));
            }
        } else if (operation.equals(Constants.OP_UPDATED) || operation.equals(Constants.OP_DELETED)) {
            // Maps content id to physical id; if the same content id appears twice, put keeps the
            // last physical id, so entries (a,p1) and (a,p2) leave only a→p2.
            Map<String, String> toUpdateCestampPidMap = new HashMap<>();
            JsonObject structure;
            for (int i = 0; i < changes.size(); i++) {
                structure = changes.getJsonObject(i);
                toUpdateCestampPidMap.put(JsonUtils.getMand(structure, Constants.CONTENT_ID), JsonUtils.getMand(structure, Constants.PHYSICAL_ID));
            }

            // Get wsi objects to update/delete and check for valid pid
            Collection<WSIAbstractObject> koTypes = WSIUtils.loadAndCheckPids(context, ws, toUpdateCestampPidMap);

            // The collection returned by the check-in call replaces the empty list, so the reply
            // lists exactly what the workspace reports as checked in.
            if (operation.equals(Constants.OP_UPDATED)) {
                wsiObjectsToCheckIn = ws.checkInUpdate(context, koTypes);
            } else {
                wsiObjectsToCheckIn = ws.checkInDelete(context, koTypes);
            }
        } else {
            throw new MatrixException("RegisterChanges : Wrong operation name !");
        }

        appendOutputs(context, gen, wsiObjectsToCheckIn);

        gen.writeEnd();
    }


    /**
     * Helper function called for each structure given for object created.
     *
     * @param context matrix context
     * @param ws workspace
     * @param structure structure of given object as {@link JsonObject}
     * @return checked-in object built with data given in json structure
     * @throws MatrixException thrown if a mandatory parameter in structure is missing, if the kind is not
     *             BO, REL or COMP, or if a referenced object has a wrong type
     */
    private static WSIAbstractObject registerCreateEntry(Context context, WSIWorkspace ws, JsonObject structure) throws MatrixException {

        // getKind accepts only "BO", "REL" or "COMP" and throws IllegalArgumentException
        // otherwise, so an invalid kind fails here before any id is read.
        I3DXContentEntity.Kind kind = Constants.getKind(JsonUtils.getMand(structure, Constants.KIND));
        WSIAbstractObject wsiObjectsNew;

        String physicalId = JsonUtils.getMand(structure, Constants.PHYSICAL_ID);
        String repoId = JsonUtils.getMand(structure, Constants.REPOSITORY_ID);

        switch (I3DXContentEntity.Kind.valueOf(kind.getValue())) {
        case ATOM_BO:
            wsiObjectsNew = ws.checkInBusCreation(context, physicalId, JsonUtils.getMand(structure, Constants.TYPE), repoId, null);
            break;
        // A relationship can be created only after both end objects are loaded by content id and
        // their stored types match the from and to types supplied by the client.
        case ATOM_REL: {
            // We load wsi objects with provided contentid and check the
            // types given in json are correct
            WSIBusinessObject from = loadAndCheckBoType(context, ws, JsonUtils.getMand(structure, Constants.FROM_CONTENT_ID), JsonUtils.getMand(structure, Constants.FROM_TYPE));
            WSIBusinessObject to = loadAndCheckBoType(context, ws, JsonUtils.getMand(structure, Constants.TO_CONTENT_ID), JsonUtils.getMand(structure, Constants.TO_TYPE));

            wsiObjectsNew = ws.checkInRelCreation(context, physicalId, JsonUtils.getMand(structure, Constants.TYPE), repoId, null, from, to);
            break;
        }
        // A composee needs its owner, loaded and type-checked by content id, together with the
        // relationship type that links it to that owner.
        case ATOM_COMP: {
            WSIBusinessObject owner = loadAndCheckBoType(context, ws, JsonUtils.getMand(structure, Constants.OWNER_CONTENT_ID), JsonUtils.getMand(structure, Constants.OWNER_TYPE));
            wsiObjectsNew = ws.checkInComposeeCreation(context, physicalId, JsonUtils.getMand(structure, Constants.TYPE), repoId, null, owner, JsonUtils.getMand(structure, Constants.RELATIONSHIP_TYPE));

            break;
        }
        default:
            throw new MatrixException("Wrong kind given, following kinds are accepted : BO, REL and COMP");
        }
        return wsiObjectsNew;
    }

    /**
     * Writes one {contentid, physicalid} object per checked-in item, in the collection's iteration
     * order; an empty collection leaves the enclosing array empty.
     */
    private static void appendOutputs(Context context, JsonGenerator gen, Collection<WSIAbstractObject> wsiObjects) throws MatrixException {
        for (WSIAbstractObject wsiObject : wsiObjects) {
            gen.writeStartObject();
            gen.write(Constants.CONTENT_ID, wsiObject.getContentId());
            gen.write(Constants.PHYSICAL_ID, wsiObject.getPhysicalId());
            gen.writeEnd();
        }
    }

    /**
     * Helper function which helps getting back the business WSI object for given content id and checking its type.
     *
     * @param context matrix context
     * @param ws workspace
     * @param contentId content id of object to load
     * @param type expected type of object
     * @return {@link WSIBusinessObject} object
     * @throws MatrixException throw if object is not found or object type is not what client expects
     */
    private static WSIBusinessObject loadAndCheckBoType(Context context, WSIWorkspace ws, String contentId, String type) throws MatrixException {
        // Loads by a single content id, so the result holds at most the one object this method
        // needs.
        Collection<?> loadedBus = WSILoadServices.loadBusinessObjectsFromContentIds(context, ws, Collections.singleton(contentId), null);

        // If nothing was loaded, get() on the empty Optional throws NoSuchElementException.
        WSIBusinessObject wsiBusinessObject = (WSIBusinessObject) loadedBus.stream().findFirst().get();

        // The check uses exact, case-sensitive string equality; for example, an expected type
        // "Part" against a stored "part" throws.
        if (!wsiBusinessObject.getType().equals(type)) {
            throw new MatrixException("Given type " + type + " for object with contentid " + contentId + " is wrong, we found " + wsiBusinessObject.getType());
        }
        return wsiBusinessObject;
    }
}
