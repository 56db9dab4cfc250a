/*
 * Script-facing procedure object: it validates and publishes input parameters, writes result
 * blocks to the response, and logs through a logger chosen by procedure name and version.
 * declareParameters reads values from the input map and converts typed ones through
 * SerializerManager. It puts each value both into the engine bindings, where it becomes a script
 * global, and into the returned Parameters. The write overloads all lead to one private method,
 * which opens a block and writes output and error, each only when not null.
 */
package com.lanvebex.i3dx.mql.scripting;

import com.lanvebex.i3dx.mql.output.ResponseWriter;
import com.lanvebex.i3dx.mql.output.ResultBlockWriter;
import com.lanvebex.i3dx.mql.output.SubResponseWriter;
import com.lanvebex.i3dx.util.ToolBox;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.script.Bindings;

import org.openjdk.nashorn.api.scripting.ScriptUtils;
import org.slf4j.ext.XLogger;

public class Proc {
	private final XLogger _logger;
	private final Map<String, String> _inputParams;
	private final ResponseWriter _writer;
	private final Bindings _bindings;

	Proc(String name, String version, Map<String, String> inputParams, ResponseWriter writer, Bindings bindings) {
		_inputParams = inputParams;
		_writer = writer;
		_bindings = bindings;
		_logger = ToolBox.getLogger(name, version);
	}

	public Parameters declareParameters(List<Object> varNames)
			throws ScriptEngineException, ClassNotFoundException, InstantiationException, IllegalAccessException, IOException {
		return declareParameters(varNames, null);
	}

	/**
	 * Each entry is either a plain name or a script object with a name and an optional type. All
	 * mandatory entries are checked before throwing, so the exception lists every missing name,
	 * though the bindings may already hold the present ones by then.
	 */
	public Parameters declareParameters(List<Object> varNames, List<Object> optionalVarNames)
			throws ScriptEngineException, ClassNotFoundException, InstantiationException, IllegalAccessException, IOException {
		Map<String, Object> parameters = new HashMap<String, Object>(_inputParams.size());

		// first, get mandatory parameters
		List<String> missingParams = new ArrayList<String>();
		for (Object varNameObj : varNames) {
			if (varNameObj instanceof String) {
				final String value = _inputParams.get(varNameObj);
				if (value == null) {
					missingParams.add((String) varNameObj);
				} else {
					parameters.put(varNameObj.toString(), value);
					_bindings.put(varNameObj.toString(), value);
				}
			} else {
				// if we have structure {name:"paramName",type:"paramType"}
				@SuppressWarnings("unchecked")
				final Map<String, String> varDesc = (Map<String, String>) ScriptUtils.convert(varNameObj, Map.class);
				final String varName = varDesc.get("name");
				final String varType = varDesc.get("type");
				final String value = _inputParams.get(varName);
				if (value == null) {
					missingParams.add(varName);
				} else {
					// With a type, the raw text is converted through SerializerManager; without
					// one the string is used as it is.
					if (null != varType) {
						Object o = SerializerManager.deserialize(varType, value);
						parameters.put(varName, o);
						_bindings.put(varName, o);
					} else {
						parameters.put(varName, value);
						_bindings.put(varName, value);
					}
				}
			}
		}

		if (!missingParams.isEmpty()) {
			throw new ParameterMissingException(missingParams);
		}

		if (optionalVarNames != null) {
			// Now, get optional parameters
			for (Object varNameObj : optionalVarNames) {
				// A plain optional name is always bound, as null when absent, so the global exists
				// either way, and only present values enter Parameters. Structured optional
				// entries are bound only when present.
				if (varNameObj instanceof String) {
					final String s = _inputParams.get(varNameObj);
					_bindings.put(varNameObj.toString(), s);
					if (s != null) {
						parameters.put(varNameObj.toString(), s);
					}
				} else {
					@SuppressWarnings("unchecked")
					final Map<String, String> varDesc = (Map<String, String>) ScriptUtils.convert(varNameObj, Map.class);
					final String varName = varDesc.get("name");
					final String varType = varDesc.get("type");
					final String value = _inputParams.get(varName);
					if (value != null) {
						if (null != varType) {
							Object o = SerializerManager.deserialize(varType, value);
							parameters.put(varName, o);
							_bindings.put(varName, o);
						} else {
							parameters.put(varName, value);
							_bindings.put(varName, value);
						}
					}
				}
			}
		}

		return new Parameters(parameters);
	}

	/**
	 * The level is passed as text to ToolBox.log.
	 */
	public void log(String level, String message) {
		ToolBox.log(_logger, level, message);
	}

	public void write(String blockName, String output, String error) throws Exception {
		write(blockName, output, error, ResponseWriter.Type.PLAIN_TEXT);
	}

	/**
	 * The script's type name is mapped through ResponseWriter.Type.JSValueOf.
	 */
	public void write(String blockName, String output, String error, String jsType) throws Exception {
		write(blockName, output, error, ResponseWriter.Type.JSValueOf(jsType));
	}

	/**
	 * Serializes the object with the given format before writing it as output.
	 */
	public void write(String blockName, Object output, String error, String jsType, String format) throws Exception {
		write(blockName, SerializerManager.serialize(output, format), error, ResponseWriter.Type.JSValueOf(jsType));
	}

	/**
	 * The try-with-resources closes each sub-writer before the block itself.
	 */
	private void write(String blockName, String output, String error, ResponseWriter.Type type) throws Exception {
		try (ResultBlockWriter rwb = _writer.getResultBlockWriter(blockName)) {
			if (output != null) {
				try (SubResponseWriter subWriter = rwb.getCmdOutputWriter(type)) {
					subWriter.append(output);
				}
			}
			if (error != null) {
				try (SubResponseWriter subWriter = rwb.getCmdErrorWriter(type)) {
					subWriter.append(error);
				}
			}
		}
	}

	/**
	 * Returns an open block writer that the caller owns and must close.
	 */
	public ResultBlockWriter getResultBlockWriter(String blockName) throws IOException {
		return _writer.getResultBlockWriter(blockName);
	}
}
