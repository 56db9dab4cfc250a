/*
 * Answers a load request with one JSON array holding the business objects and then the
 * relationships found for the given content ids. Each id list is processed only when it is
 * non-empty. Its selectables are first split into the object-level bit mask and the kernel names
 * passed to the load service. Every loaded object becomes {"kind":…, "selectdata":{…}}, with
 * object-level values written before kernel values.
 */
package com.lanvebex.i3dx.web.contenttracker;

import com.lanvebex.i3dx.api.contenttracker.WSIAbstractObject;
import com.lanvebex.i3dx.api.contenttracker.WSIContentResolver;
import com.lanvebex.i3dx.api.contenttracker.WSILoadServices;
import com.lanvebex.i3dx.mql.output.ResponseWriter;
import com.lanvebex.i3dx.mql.output.ResultBlockWriter;
import com.lanvebex.i3dx.mql.scripting.ContextWrapper;

import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;

import javax.json.stream.JsonGenerator;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.ErrorObject;
import matrix.db.RelationshipWithSelect;
import matrix.util.MatrixException;

/**
 * load the obj
 */
public class Load {
	public static void run(final ContextWrapper scriptContext, final ResultBlockWriter out,
			WSIContentResolver cR, List<String> contentIdsBus, List<String> contentIdsRel, List<String> busSelect, List<String> relSelect)
			throws Exception {
		final Context ctx = scriptContext.getContext();
		// The generator is closed before the writer. The finally block then closes out even when
		// loading or writing throws.
		try(final Writer finalWriter = out.getCmdOutputWriter(ResponseWriter.Type.JSON); 
				final JsonGenerator gen = JsonUtils.JSON_GEN_FACTORY.createGenerator(finalWriter);)
		{
			gen.writeStartArray();
			if(!contentIdsBus.isEmpty()) {
				List<String> busSelects = new ArrayList<>(busSelect.size());
				int flag = JsonUtils.parseSelectables(busSelect, busSelects);
				Set<? extends WSIAbstractObject> loaded = WSILoadServices.loadBusinessObjectsFromContentIds(ctx, cR, contentIdsBus, busSelects);
				// The lambda's parameter type fixes K, so business objects are read as
				// BusinessObjectWithSelect and relationships as RelationshipWithSelect.
				processKind(ctx, gen, busSelects, flag, loaded, (BusinessObjectWithSelect iObject, String selName) -> iObject.getSelectData(selName));
			}
			if(!contentIdsRel.isEmpty()) {
				List<String> relSelects = new ArrayList<>(relSelect.size());
				int flag = JsonUtils.parseSelectables(relSelect, relSelects);
				Set<? extends WSIAbstractObject> loaded = WSILoadServices.loadRelationshipsFromContentIds(ctx, cR, contentIdsRel, relSelects);
				processKind(ctx, gen, relSelects, flag, loaded, (RelationshipWithSelect iObject, String selName) -> iObject.getSelectData(selName));
			}
			gen.writeEnd();
		}
		finally {
			out.close();
		}
	}
	
	/**
	 * The unchecked cast relies on the caller pairing each loaded set with a lambda for that set's
	 * kernel type. Kernel values are written under the names the client sent, in list order.
	 */
	@SuppressWarnings("unchecked")
	private static <W extends WSIAbstractObject,K extends ErrorObject<?>> void processKind(Context ctx, JsonGenerator gen, List<String> kindSelectables, int flag,
			Set<W> loaded, BiFunction<K, String, String> bf) throws MatrixException {
		for(WSIAbstractObject w : loaded) {
			gen.writeStartObject();
			gen.write(JsonUtils.JSON_KIND_KEY, JsonUtils.toJsonString(w.getKind()));
			gen.writeStartObject(JsonUtils.JSON_SELECTDATA_KEY);
			    JsonUtils.appendWSISelectables(ctx, gen, w, flag);
				K kernelObject = (K)w.getKernelObject().get();
				kindSelectables.forEach((selName) -> gen.write(selName, bf.apply(kernelObject, selName)));
			gen.writeEnd();
			gen.writeEnd();
		}
	}
}
