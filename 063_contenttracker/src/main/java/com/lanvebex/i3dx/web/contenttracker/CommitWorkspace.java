/*
 * Commits a chosen subset of a workspace only when the client's copy is current. The JSON array of
 * content ids with optional cestamps is compared against the cestamps stored for those ids, and
 * commitSubset runs only on an exact match. On success an empty JSON object is written. Any
 * exception, including a missing id or a cestamp mismatch, is logged and written as plain text
 * "exception: <message>" instead of being thrown, and out is closed in every case.
 */
package com.lanvebex.i3dx.web.contenttracker;

import com.lanvebex.i3dx.api.contenttracker.WSILoadServices;
import com.lanvebex.i3dx.api.contenttracker.WSIWorkspace;
import com.lanvebex.i3dx.mql.output.ResponseWriter;
import com.lanvebex.i3dx.mql.output.ResultBlockWriter;
import com.lanvebex.i3dx.mql.scripting.ContextWrapper;

import java.io.StringReader;
import java.io.Writer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.stream.JsonGenerator;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class CommitWorkspace {

    private static final XLogger LOGGER = XLoggerFactory.getXLogger(CommitWorkspace.class);

    /**
     * jsonIn must be an array of objects, each with a string contentid and an optional string
     * cestamp.
     */
    public static void run(ContextWrapper ctx, ResultBlockWriter out, WSIWorkspace ws, String jsonIn) throws Exception {


        // This check sits outside the try block, so these inputs throw to the caller instead of
        // being reported through out, which may be null.
        if (ctx == null || out == null) {
            throw new Exception("CommitWorkspace : invalid inputs");
        }

        Context context = ctx.getContext();

        try {

            // When the map is built, a missing cestamp is stored as null and a repeated content id
            // keeps its last cestamp; for example,
            // [{"contentid":"a"},{"contentid":"b","cestamp":"s1"}] gives {a=null, b=s1}.
            try (JsonReader jsonReader = JsonUtils.JSON_READER_FACTORY.createReader(new StringReader(jsonIn))) {

                // load content ids and potentially cestamp from json input
                Map<String, String> cestamps = jsonReader.readArray().getValuesAs(JsonObject.class).stream().collect(HashMap::new, (m, d) -> m.put(d.getString(Constants.CONTENT_ID), d.getString(Constants.CESTAMP, null)), HashMap::putAll);
                // load cestamps from referential for given content ids
                Map<String, String> cestampsDb = WSILoadServices.retrieveCestamp(context, ws, cestamps.keySet());
                // Compare the retrieved cestamps with the ones given in json
                if (!cestamps.equals(cestampsDb)) {
                    // Subset of the content is not retrieved
                    if (cestamps.size() != cestampsDb.size()) {
                        // Finds the ids that were requested but not returned; requesting {a,b,c}
                        // when the database returns {a,b} reports [c]. The key-set view changes
                        // cestamps too, but the exception follows at once.
                        Set<String> diff = cestamps.keySet();
                        diff.removeAll(cestampsDb.keySet());
                        throw new MatrixException("some content is not retrieved " + diff.toString());
                    }
                    // for each content id in requested content ids, make sure the cestamp is similar in referential
                    List<String> conFlicts = cestamps.entrySet()
                            .stream()
                            .filter(map -> {
                                // A client entry conflicts when it has no cestamp but the database
                                // has one, or when both are present and differ; for example, null
                                // against "s1" and "s1" against "s2" are both conflicts.
                                String cestampClient = map.getValue();
                                String cestampDb = cestampsDb.get(map.getKey());
                                return cestampClient == null ? cestampDb != null : !cestampClient.equals(cestampDb);
                            })
                            .map(Map.Entry::getKey)
                            .collect(Collectors.toList());

                    throw new MatrixException("cestamp mismatch on contentids " + conFlicts);
                }
                // Perform the commit operation on the subset
                ws.commitSubset(context, cestamps.keySet());

                // everything is ok
                try (Writer cmdOutputWriter = out.getCmdOutputWriter(ResponseWriter.Type.JSON);
                     JsonGenerator gen = JsonUtils.JSON_GEN_FACTORY.createGenerator(cmdOutputWriter)) {
                    // An empty JSON object is the success reply.
                    gen.writeStartObject();
                    gen.writeEnd();

                }
            }
        } catch (Exception e) {
            // Every exception is caught, so the caller sees only the message on the error writer.
            LOGGER.catching(e);
            try (Writer cmdOutputWriter = out.getCmdErrorWriter(ResponseWriter.Type.PLAIN_TEXT)) {
                cmdOutputWriter.write("exception: " + e.getMessage());
            }

        } finally {
            out.close();
        }
    }
}
