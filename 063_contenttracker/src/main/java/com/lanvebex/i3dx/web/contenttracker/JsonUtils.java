/*
 * Helpers shared by the content-tracker endpoints for building JSON output with javax.json
 * streaming generators and reading JSON requests. A request's selectable names are split by
 * parseSelectables into a bit mask for the five VCSelectable values, with every other name kept
 * for the kernel. appendWSISelectables later writes the masked values for one object. It also maps
 * object kinds to their JSON labels, reads mandatory string parameters and writes error responses.
 */
package com.lanvebex.i3dx.web.contenttracker;

import com.lanvebex.i3dx.api.contenttracker.WSIAbstractObject;
import com.lanvebex.i3dx.mql.output.ResponseWriter;
import com.lanvebex.i3dx.mql.output.ResultBlockWriter;
import com.lanvebex.i3dx.mql.output.SubResponseWriter;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReaderFactory;
import javax.json.stream.JsonGenerator;
import javax.json.stream.JsonGeneratorFactory;

import matrix.db.Context;
import matrix.util.MatrixException;

final class JsonUtils
{
	/**
	 * Both factories are created once with no configuration and shared by every caller in the
	 * package.
	 */
	static final JsonGeneratorFactory JSON_GEN_FACTORY = Json.createGeneratorFactory(null);
	static final JsonReaderFactory JSON_READER_FACTORY = Json.createReaderFactory(null);
	static final String JSON_LEVEL_KEY = "level";
	static final String JSON_BUSSELECT_KEY = "busselect";
	static final String JSON_RELSELECT_KEY = "relselect";
	static final String JSON_SELECTDATA_KEY = "selectdata";
	static final String JSON_KIND_KEY = "kind";
	static final String JSON_KIND_BUS = "BUS";
	static final String JSON_KIND_REL = "REL";
	static final String JSON_KIND_COMP = "COMP";
	
	/**
	 * Selectables answered from the WSIAbstractObject itself rather than from the kernel. Each
	 * constant pairs the name a client sends with the getter that yields its value.
	 */
	enum VCSelectable 
	{
		CONTENTID {
			@Override
			String getSelectableName() {
				return "contentid";
			}

			@Override
			Function<WSIAbstractObject,String> getExtractor() {
				return WSIAbstractObject::getContentId;
			}
		},
		MODULEID
		{
			@Override
			String getSelectableName() {
				return "moduleid";
			}

			@Override
			Function<WSIAbstractObject,String> getExtractor() {
				return WSIAbstractObject::getModuleId;
			}
		},
		REPOID
		{
			@Override
			String getSelectableName() {
				return "repositoryid";
			}

			@Override
			Function<WSIAbstractObject,String> getExtractor() {
				return WSIAbstractObject::getRepoId;
			}
		},
		TAG
		{
			@Override
			String getSelectableName() {
				return "resolutiontag";
			}

			@Override
			Function<WSIAbstractObject,String> getExtractor() {
				return WSIAbstractObject::getResolutionTagName;
			}
		},
		VCSTATUS
		{
			@Override
			String getSelectableName() {
				return "vcstatus";
			}

			@Override
			Function<WSIAbstractObject,String> getExtractor() {
				// Always writes an empty string, whatever the object.
				return obj -> "";
			}
		};
		
		abstract String getSelectableName();
		abstract Function<WSIAbstractObject,String> getExtractor();
		/**
		 * One bit per constant by declaration order: CONTENTID 1, MODULEID 2, REPOID 4, TAG 8,
		 * VCSTATUS 16. Reordering or inserting constants changes the bits and the order of the
		 * written fields.
		 */
		int getFlag() { return 1<<this.ordinal();}
	}

	private JsonUtils(){
		// Utility class
	}
	
	/**
	 * Matching is exact and case-sensitive. An unknown name yields an empty Optional.
	 */
	private static Optional<Integer> findFlag(String selectableName) {
		return Stream.of(VCSelectable.values())
				.filter(s -> s.getSelectableName().equals(selectableName))
				.findAny()
				.map(VCSelectable::getFlag);
	}
	
	/**
	 * Splits toSel into the returned mask and the names added to remainingOnes. For example,
	 * ["moduleid","name","vcstatus"] gives 2|16 = 18 and appends "name". A repeated known name
	 * sets its bit once, but a repeated unknown name is appended each time. An empty input returns
	 * 0.
	 */
	static final int parseSelectables(Collection<String> toSel, List<String> remainingOnes) {
		int ret = 0;
		for(String selectableName : toSel) {
			Optional<Integer> opt = findFlag(selectableName);
			if(opt.isPresent()) {
				ret |= opt.get();
			}
			else {
				remainingOnes.add(selectableName);
			}
		}
		return ret;
	}
	
	 /**
	  * Writes fields in enum order, not the order the client asked for. A mask of 0 writes
	  * nothing.
	  */
	 static void appendWSISelectables(Context ctx,JsonGenerator gen, WSIAbstractObject obj, int selectables) throws MatrixException {
		Stream.of(VCSelectable.values())
		.filter(s -> isPredicateIncluded(s, selectables))
		.forEach(s -> writeJson(gen,obj,s));
	}

	private static boolean isPredicateIncluded(VCSelectable toTest, int selectables) {
			return (toTest.getFlag() & selectables) != 0 ;
	}

	/**
	 * A null getter result becomes a JSON null, not a missing key.
	 */
	private static void writeJson(JsonGenerator gen, WSIAbstractObject obj, VCSelectable selectable) {
		String selectableName = selectable.getSelectableName();
		 String ret = selectable.getExtractor().apply(obj);
		if(ret == null) {
			gen.writeNull(selectableName);
		}
		else {
			gen.write(selectableName,ret);
		}		
	}
	
	/**
	 * javax.json returns the default for a missing key and also for a value that is not a JSON
	 * string, so both cases throw here.
	 */
	static String getMand(JsonObject req, String key) throws  MatrixException{
		final String ret = req.getString(key,null);
		if(null == ret) {
			throw new MatrixException("Parameter " + key + " is mandatory in this situation and has to be defined !");
		}
		else {
			return ret;
		}
	}
	
	
	/**
	 * For "WCT100" the body lists each toRefresh entry as a contentid/physicalid pair and ignores
	 * e. For any other code it carries e's message and ignores toRefresh. The generator is closed
	 * before the sub-writer.
	 */
	static void returnJsonErrorResponse(ResultBlockWriter out,String errCode, Exception e, Map<String,String> toRefresh) throws IOException {
		try(SubResponseWriter sub = out.getCmdErrorWriter(ResponseWriter.Type.JSON); JsonGenerator gen = JSON_GEN_FACTORY.createGenerator(sub);)
		{
			gen.writeStartObject().write("code", errCode);
			if(errCode.equals("WCT100"))
			{
				gen.writeStartArray("torefresh");
				for(Map.Entry<String,String> ent : toRefresh.entrySet()) {
					gen.writeStartObject();
					gen.write("contentid",ent.getKey());
					gen.write("physicalid",ent.getValue());
					gen.writeEnd();
				}
				gen.writeEnd();
			}
			else {
				if(e.getMessage() == null) {
					gen.writeNull("message");
				}
				else {
					gen.write("message", e.getMessage());
				}
			}
			gen.writeEnd();
		}
	}
	
	/**
	 * A null kind fails in the switch with a NullPointerException before the default branch is
	 * reached.
	 */
	static String toJsonString(WSIAbstractObject.Kind k)
	{
		switch(k)
		{
			case BUSINESSOBJECT : return JSON_KIND_BUS;
			case COMPOSEE : return JSON_KIND_COMP;
			case RELATIONSHIP : return JSON_KIND_REL;
		default:
			throw new IllegalArgumentException("unknown kind " + k);
		}
	}
}
