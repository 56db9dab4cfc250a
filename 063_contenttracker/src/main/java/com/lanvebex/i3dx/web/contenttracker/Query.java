/*
 * Wraps WSIBusinessObjectQuery, forwarding each setter to it. It then streams the matching
 * business objects as a JSON array of {"selectdata":{…}} objects, with no kind field. Selectables
 * are split as in Load: the mask picks object-level fields and the remaining names are read from
 * each kernel object. The iterator is asked for pages of 60.
 */
package com.lanvebex.i3dx.web.contenttracker;

import com.lanvebex.i3dx.api.contenttracker.WSIBusinessObject;
import com.lanvebex.i3dx.api.contenttracker.WSIBusinessObjectQuery;
import com.lanvebex.i3dx.api.contenttracker.WSIBusinessObjectQueryIterator;
import com.lanvebex.i3dx.api.contenttracker.WSIContentResolver;
import com.lanvebex.i3dx.mql.output.ResponseWriter;
import com.lanvebex.i3dx.mql.output.ResultBlockWriter;
import com.lanvebex.i3dx.mql.scripting.ContextWrapper;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.json.stream.JsonGenerator;

import matrix.db.BusinessObjectWithSelect;

public class Query {
	private static final short DEFAULT_PAGESIZE = 60;
	private WSIBusinessObjectQuery _wrapped;

	public Query(WSIContentResolver contentResolver) {
		_wrapped = new WSIBusinessObjectQuery(contentResolver);
	}

	public void setBusinessObjectType(String string) {
		_wrapped.setBusinessObjectType(string);
	}

	public void setExpandType(boolean b) {
		_wrapped.setExpandType(b);
	}

	public void setBusinessObjectName(String string) {
		_wrapped.setBusinessObjectName(string);
	}

	public void setBusinessObjectRevision(String string) {
		_wrapped.setBusinessObjectRevision(string);
	}

	public void setOwnerPattern(String string) {
		_wrapped.setOwnerPattern(string);
	}

	public void setVaultPattern(String string) {
		_wrapped.setVaultPattern(string);
	}

	public void setWhereExpression(String string) {
		_wrapped.setWhereExpression(string);
	}

	public void setObjectLimit(String string) {
		// Throws NumberFormatException for text that is not an integer or lies outside
		// -32768..32767.
		_wrapped.setObjectLimit(Short.parseShort(string));
	}

	public void setCaseSensitiveOverride(boolean b) {
		_wrapped.setCaseSensitiveOverride(b);
	}

	public void setSearchFormat(String string) {
		_wrapped.setSearchFormat(string);
	}

	public void run(final ContextWrapper scriptContext, final ResultBlockWriter out, List<String> selectables,
			List<String> relSelect) throws Exception {
		List<String> dataSelects = new ArrayList<>(selectables.size());
		int flag = JsonUtils.parseSelectables(selectables ,dataSelects);
		// A null relationship list is passed to the iterator as empty.
		if (relSelect == null) {
			relSelect = Collections.emptyList();
		}
		// Only dataSelects are handed to the iterator and read back from the kernel object.
		try (WSIBusinessObjectQueryIterator it = _wrapped.getIterator(scriptContext.getContext(), dataSelects,
						DEFAULT_PAGESIZE, relSelect, false);
					final Writer finalWriter = out.getCmdOutputWriter(ResponseWriter.Type.JSON) ;
					final JsonGenerator gen = JsonUtils.JSON_GEN_FACTORY.createGenerator(finalWriter)) 
		{
					gen.writeStartArray();
					// Refers to the same generator as gen, so writes through either go into the
					// same output.
					JsonGenerator local =gen;
					while (it.hasNext()) {
						WSIBusinessObject curr = it.next();
						local.writeStartObject();
						gen.writeStartObject(JsonUtils.JSON_SELECTDATA_KEY);
						JsonUtils.appendWSISelectables(scriptContext.getContext(), gen, curr, flag);
							BusinessObjectWithSelect k = curr.getKernelObject().get();
							dataSelects.forEach((String selectableName) -> local.write(selectableName, k.getSelectData(selectableName)));
							gen.writeEnd();
						gen.writeEnd();
					}
					gen.writeEnd();
		}
		finally {
			out.close();
		}
	}

}
