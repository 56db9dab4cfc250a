/*
 * Expands from root objects found by content id through a content resolver and streams each
 * visited node as JSON. Each selectable list is split by parseSelectables into kernel select
 * strings and a depth, and the depth goes to appendWSISelectables. The iterator yields nodes with
 * a level, and the reply is an array of objects holding level, relselect when the level is above
 * zero, and busselect.
 */
package com.lanvebex.i3dx.web.contenttracker;

import com.lanvebex.i3dx.api.contenttracker.WSIBusinessObject;
import com.lanvebex.i3dx.api.contenttracker.WSIContentResolver;
import com.lanvebex.i3dx.api.contenttracker.WSIExpandNode;
import com.lanvebex.i3dx.api.contenttracker.WSIExpandServices;
import com.lanvebex.i3dx.api.contenttracker.WSILoadServices;
import com.lanvebex.i3dx.api.contenttracker.WSIRelationship;
import com.lanvebex.i3dx.mql.output.ResponseWriter;
import com.lanvebex.i3dx.mql.output.ResultBlockWriter;
import com.lanvebex.i3dx.mql.scripting.ContextWrapper;

import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.json.stream.JsonGenerator;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.RelationshipWithSelect;

/**
 * Allows to expand within content tracker
 * 
 *
 */
public class Expand {

    public static void run(ContextWrapper ctx, ResultBlockWriter rbw, List<String> contentIds, String directionName, WSIContentResolver wsiRes, String busPattern, String relPattern, String busWhere, String relWhere, List<String> jsonBusSelectables, List<String> jsonRelSelectables, int numberExpandLevels)
            throws Exception {

        // The direction is upper-cased before valueOf, so "from" and "FROM" are equivalent; an
        // unknown name throws IllegalArgumentException before anything is loaded or written.
        WSIExpandServices.ExpandDirection direction = WSIExpandServices.ExpandDirection.valueOf(directionName.toUpperCase());

        Context context = ctx.getContext();
        List<String> busSelects = new ArrayList<>(jsonBusSelectables.size());
        // The returned depth is used only by appendWSISelectables, while the list filled here
        // holds the user selects sent to the kernel and read back per node.
        int busDepth = JsonUtils.parseSelectables(jsonBusSelectables, busSelects);

        List<String> relSelects = new ArrayList<>(jsonRelSelectables.size());
        int relDepth = JsonUtils.parseSelectables(jsonRelSelectables, relSelects);

        // load the expand roots from the given content ids
        Set<WSIBusinessObject> connectedObjects = WSILoadServices.loadBusinessObjectsFromContentIds(context, wsiRes, contentIds, null);

        // The resources close in reverse order (generator, writer, then iterator), and the finally
        // block then closes rbw; exceptions are not caught and reach the caller.
        try (WSIExpandServices.WSIExpandNodeIterator expandIterator = WSIExpandServices.expand(context, wsiRes, connectedObjects, direction, busPattern, relPattern, busWhere, relWhere, busSelects, relSelects, numberExpandLevels);

             Writer w = rbw.getCmdOutputWriter(ResponseWriter.Type.JSON);
             JsonGenerator gen = JsonUtils.JSON_GEN_FACTORY.createGenerator(w)) {

            gen.writeStartArray();

            while (expandIterator.hasNext()) {

                WSIExpandNode node = expandIterator.next();
                gen.writeStartObject();

                int level = node.getLevel();
                gen.write("level", level);

                // Only nodes with a level above zero get a relselect block and read a
                // relationship; level-zero nodes skip it.
                if (level > 0) {
                    WSIRelationship rel = node.getRelationship();

                    gen.writeStartObject("relselect");

                    JsonUtils.appendWSISelectables(context, gen, rel, relDepth);

                    // user selectables
                    RelationshipWithSelect relWithSub = rel.getKernelObject().get();
                    // Writes each user selectable as a key holding its selected value, in the
                    // order of the parsed list.
                    relSelects.forEach(r -> gen.write(r, relWithSub.getSelectData(r)));

                    gen.writeEnd(); // end Select
                }

                WSIBusinessObject bus = node.getTarget();
                gen.writeStartObject("busselect");

                JsonUtils.appendWSISelectables(context, gen, bus, busDepth);

                // user selectables
                BusinessObjectWithSelect busWithSub = bus.getKernelObject().get();
                // Business selects are written the same way as the relationship ones, from the
                // kernel object cached on the node's target.
                busSelects.forEach(r -> gen.write(r, busWithSub.getSelectData(r)));

                gen.writeEnd(); // end Select

                gen.writeEnd(); // end object
            }

            // Closes the top-level array that holds the nodes of all expand roots.
            gen.writeEnd(); // finish the whole array for all expand roots
        } finally {
            rbw.close();
        }
    }
}
