/*
 * Handles a single xMQL request. It turns the request into a list of Input objects, either one raw
 * input taken from the request body or one template-generated input per deserialized Execute
 * entry, and runs them. xMQL/MQL inputs share one ResponseWriter, chosen from the Accept header
 * and started once before the first input runs. A single PLMQL or IPML input goes instead to
 * PlmqlIpmlRunner as XML. Failures become 400, 406 or 500 return codes, with the error text
 * written through the current writer's global error writer, and the writer is always ended in the
 * finally block.
 */
package com.lanvebex.i3dx.xmql.depr.engine;

import com.lanvebex.i3dx.engineadapter.base.I3DXContext;
import com.lanvebex.i3dx.engineadapter.base.I3DXRequest;
import com.lanvebex.i3dx.engineadapter.base.I3DXResponse;
import com.lanvebex.i3dx.engineadapter.itf.I3DXIMultiValuedMap;
import com.lanvebex.i3dx.engineadapter.itf.I3DXIRequestRunner;
import com.lanvebex.i3dx.xmql.depr.output.JsonResponseWriter;
import com.lanvebex.i3dx.xmql.depr.output.ResponseWriter;
import com.lanvebex.i3dx.xmql.depr.output.SubResponseWriter;
import com.lanvebex.i3dx.xmql.depr.output.TclResponseWriter;
import com.lanvebex.i3dx.xmql.depr.output.TextResponseWriter;
import com.lanvebex.i3dx.xmql.depr.parser.ParseException;
import com.lanvebex.i3dx.xmql.depr.parser.TokenMgrError;
import com.lanvebex.i3dx.xmql.depr.parser.XMQLParser;
import com.lanvebex.i3dx.xmql.depr.template.TemplateException;
import com.lanvebex.i3dx.xmql.depr.template.XMQLTemplates;
import com.lanvebex.i3dx.xmql.executeentity.Execute;
import com.lanvebex.i3dx.xmql.executeentity.Param;
import com.lanvebex.i3dx.xmql.executeentity.Params;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBException;
import javax.xml.stream.XMLStreamException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class XMQLRequestRunner implements I3DXIRequestRunner {
	private final XLogger _logger = XLoggerFactory.getXLogger("xMQLEngine");

	private final I3DXContext _context;
	private final I3DXRequest _request;
	private final I3DXResponse _response;

	private ResponseWriter _writer;

	/**
	 * Execute entries supplied by the caller; processTemplate turns each one into one Input when
	 * the request is not raw.
	 */
	private final List<Execute> _deserializedXml;

	private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SS");

	private static boolean _isKillOnBrokenPipe = false;

	private static final String RAW_PARAM_NAME = "raw";
	private static final String CONTENT_TYPE_HEADER_NAME = "content-type";
	private static final String PROCESSOR_PARAM_NAME = "processor";

	private static final String TCL_MIME_TYPE = "application/x-tcl";
	private static final String JSON_MIME_TYPE = "application/json";
	private static final String TEXT_MIME_TYPE = "text/plain";
	private static final String XML_MIME_TYPE = "application/xml";

	private static class InvalidInputException extends Exception {
		private static final long serialVersionUID = -5452125894097757761L;

		InvalidInputException(String string) {
			super(string);
		}
	}
	
	private static final String TEMPLATE_REL_PATH = ("WEB-INF" + File.separator + "resources" + File.separator + "xmql" + File.separator + "templates");
	
	/**
	 * Resolves the templates directory under the context path, e.g.
	 * <contextPath>/WEB-INF/resources/xmql/templates.
	 */
	public static XMQLTemplates buildTemplateEngine(I3DXContext context) throws TemplateException {
		File resourcesDir = new File(context.getPath(), TEMPLATE_REL_PATH);
		return new XMQLTemplates(resourcesDir);
	}

	public XMQLRequestRunner(I3DXContext context, I3DXRequest request, I3DXResponse response, List<Execute> deserializedXml) {
		_context = context;
		_request = request;
		_response = response;
		// The text writer is the default, so errors raised before format negotiation still have a
		// writer to report through.
		_writer = new TextResponseWriter(_response);
		_deserializedXml = deserializedXml;
	}

	public void execute() {
		try {
			try {
				List<Input> inputs = buildInput(_context, _request);
				boolean isXMQL = false;
				// With two or more inputs, each must be xMQL or MQL. Any other language throws
				// UnsupportedOperationException, which the Throwable handler reports as 500.
				if (inputs.size() >=2) {
					for (Input iter : inputs) {
						Input input = (Input) iter;
						Language language = input.getLanguage();
						if (language.equals(Language.xMQL) || language.equals(Language.MQL)) {
							isXMQL = true;
						} else {
							throw new UnsupportedOperationException("Multiple function call not supported for PLMQL or MQL");
						}
					};
				} else {
					// Only the first input is examined here. An empty list makes next() throw,
					// which is also reported as 500.
					Language language = inputs.iterator().next().getLanguage();
					isXMQL = language.equals(Language.xMQL) || language.equals(Language.MQL); 
				}
				if (!isXMQL) {
					runIPML_PLMQL(inputs.iterator().next());
				} else {
					/*
					 * setAndStartXMQLWriter() must be done once and before the first call only.
					 */
					setAndStartXMQLWriter();
					for (Input iter : inputs) {
						Input input = (Input) iter;
						runXMQL(input);
					};
				}
			} catch (ParseException | TokenMgrError e) {
				// Parser and lexer failures get a short fixed message rather than a stack trace,
				// with code 400.
				_logger.catching(e);
				_response.setReturnCode(400);
				try {
					SubResponseWriter errorWriter = _writer.getGlobalErrorWriter();
					errorWriter.append("Incorrect MQL statement");
					errorWriter.end();
				} catch (IOException ioe) {
					_logger.catching(ioe);
				}
			} catch (InvalidInputException | XMLStreamException e) {
				// Bad raw input, such as a missing processor or raw mode being disabled, and XML
				// read errors are client errors (400).
				outputException(e, 400);
			} catch (NotAcceptableException e) {
				// Raised when the Accept header allows none of the formats this runner can
				// produce.
				outputException(e, 406);
			} catch (Throwable t) {
				_logger.catching(t);
				_response.setReturnCode(500);
				try {
					SubResponseWriter errorWriter = _writer.getGlobalErrorWriter();
					t.printStackTrace(new PrintWriter(errorWriter));
					errorWriter.end();
				} catch (IOException ioe) {
					_logger.catching(ioe);
				}
			}
		} finally {
			try {
				// Runs on every path, including after errors, so the reply is always closed. A
				// failure here overrides the return code with 500.
				_writer.end();
			} catch (IOException e) {
				_response.setReturnCode(500);
				_logger.catching(e);
			}
		}
	}
	
	@Override
	public void cancel() throws Exception {
	}

	private void runXMQL(Input input) throws IOException, ParseException {
		// The parser flag is true for template-generated inputs, and for raw inputs only when
		// XMQL_ALLOW_RAW_EXECUTE_PROC was set at class load.
		boolean isXMQLCetc = _isRawExecuteProcAllowed || !input.isRaw();

		XMQLParser.parse(_context.getM1Context(), input.getInputStream(), _writer, isXMQLCetc);
	}

	private void setAndStartXMQLWriter() throws NotAcceptableException, IOException {
		List<String> accepts = _request.getHeader().getList().get("Accept");

		if (accepts != null) {
			MimeMatcher matcher = new MimeMatcher(accepts);
			final MimeMatcher.MediaRangeQualityPair matchesText = matcher.match(TEXT_MIME_TYPE);
			final MimeMatcher.MediaRangeQualityPair matchesTcl = matcher.match(TCL_MIME_TYPE);
			final MimeMatcher.MediaRangeQualityPair matchesJson = matcher.match(JSON_MIME_TYPE);

			if (matchesText == null && matchesTcl == null && matchesJson == null) {
				throw new NotAcceptableException();
			}

			// Ties go to text first, then to Tcl over JSON. For example, an Accept header of only
			// application/json leaves text and Tcl unmatched, so JSON is chosen.
			if (matchesText != null && (matchesTcl == null || matchesText.compareTo(matchesTcl) >= 0)
					&& (matchesJson == null || matchesText.compareTo(matchesJson) >= 0)) {
				// plain text
				_response.getHeader().add(CONTENT_TYPE_HEADER_NAME, TEXT_MIME_TYPE);
			} else if (matchesTcl != null && (matchesJson == null || matchesTcl.compareTo(matchesJson) >= 0)) {
				// tcl
				_response.getHeader().add(CONTENT_TYPE_HEADER_NAME, TCL_MIME_TYPE);
				// The writer is replaced only for Tcl and JSON. The text branch keeps the
				// constructor's TextResponseWriter.
				_writer = new TclResponseWriter(_response);
			} else {
				// json
				_response.getHeader().add(CONTENT_TYPE_HEADER_NAME, JSON_MIME_TYPE);
				_writer = new JsonResponseWriter(_response);
			}
		} else {
			// With no Accept header, plain text is used.
			_response.getHeader().add(CONTENT_TYPE_HEADER_NAME, TEXT_MIME_TYPE);
		}

		// Must come after the writer is chosen, because the writer that starts the reply is the
		// one every runXMQL call writes into.
		_writer.startReply();
	}

	private void runIPML_PLMQL(Input input) throws Exception {
		List<String> accepts = _request.getHeader().getList().get("Accept");

		// XML is the only output format here. It is used when Accept is absent or matches
		// application/xml, and anything else yields 406.
		if (accepts == null || new MimeMatcher(accepts).match(XML_MIME_TYPE) != null) {
			_response.getHeader().add(CONTENT_TYPE_HEADER_NAME, XML_MIME_TYPE);
			PlmqlIpmlRunner.run(_context.getM1Context(), input.getProcessorName(), input.getInputStream(), _response);
		} else {
			throw new NotAcceptableException();
		}
	}

	private void outputException(Exception e, int returncode) {
		try {
			_response.setReturnCode(returncode);
			_logger.catching(e);
			SubResponseWriter errorWriter = _writer.getGlobalErrorWriter();

			e.printStackTrace(new PrintWriter(errorWriter));
			errorWriter.end();
		} catch (IOException ioe) {
			_logger.catching(ioe);
		}
	}

	private List<Input> buildInput(I3DXContext context, I3DXRequest request) throws TemplateException, IOException, JAXBException, InvalidInputException, XMLStreamException {
		List<Input> inputList = new ArrayList<Input>();

		// Raw mode sends the request body itself as the single input. Otherwise the inputs come
		// from templates.
		if (isRaw(request)) {
			if (isRawAllowed()) {
				inputList.add(buildRawInput(request));
			} else {
				throw new InvalidInputException("Raw mode not allowed");
			}
		} else {
			inputList.addAll(processTemplate(context, request));
		}
		return inputList;
	}

	private boolean isRaw(I3DXRequest request) {
		boolean isRaw = false;

		I3DXIMultiValuedMap map = request.getArgs().getList();
		if (map != null) {
			// Boolean.parseBoolean is true only for "true" in any letter case. An absent "raw"
			// argument therefore means template mode.
			isRaw = Boolean.parseBoolean(map.getFirst(RAW_PARAM_NAME));
		}

		return isRaw;
	}

	/**
	 * Read once at class load. Setting NO_XMQL_RAW to any value turns raw requests into 400
	 * errors.
	 */
	private static boolean _isRawAllowed = System.getenv("NO_XMQL_RAW") == null;
	
	private boolean isRawAllowed() {
		return _isRawAllowed;
	}

	private Input buildRawInput(I3DXRequest request) throws InvalidInputException {
		String ctype = request.getHeader().getList().getFirst(CONTENT_TYPE_HEADER_NAME);

		// remove encoding, etc
		int posSemicolon = ctype.indexOf(';');
		// Strips media-type parameters, e.g. "application/plmql; charset=UTF-8" becomes
		// "application/plmql". A missing content-type header leaves ctype null, so indexOf throws
		// and the request fails with 500.
		if (posSemicolon >= 0) {
			ctype = ctype.substring(0, posSemicolon).trim();
		}

		Language language = null;
		// Matching ignores case. Any content type other than the two listed, including text/plain,
		// is treated as xMQL.
		switch (ctype.toLowerCase()) {
		case "application/plmql":
			language = Language.PLMQL;
			break;
		case "application/ipml":
			language = Language.IPML;
			break;
		default:
			language = Language.xMQL;
			break;
		}

		String processor = null;

		// PLMQL and IPML need a "processor" argument naming the processor that PlmqlIpmlRunner
		// runs. Without it the request fails with 400.
		if (language == Language.PLMQL || language == Language.IPML) {
			I3DXIMultiValuedMap map = request.getArgs().getList();
			processor = map.getFirst(PROCESSOR_PARAM_NAME);
			if (processor == null) {
				throw new InvalidInputException("Processor name missing with language " + language.toString());
			}
		}

		return new Input(language, processor, request, true);
	}

	private List<Input> processTemplate(I3DXContext context, I3DXRequest request) throws TemplateException, IOException, JAXBException, InvalidInputException, XMLStreamException {
		
		final List<Execute> executeList = _deserializedXml;

		List<Input> inputList = new ArrayList<Input>(executeList.size());

		for (Execute execute : executeList) {
			String function = execute.getFunction();
			String version = execute.getVersion();
			Params params = execute.getParams();

			Map<String, String> sParams = parseParams(params);
			
			// A new template engine is built for each Execute entry through the overridable
			// buildTemplateEngine_local. Each Execute yields exactly one Input, in list order.
			Input input = buildTemplateEngine_local(context).generate(function, version, sParams);
			
			inputList.add(input);
		};

		return inputList;
	}

	protected XMQLTemplates buildTemplateEngine_local(I3DXContext context) throws TemplateException {
		return buildTemplateEngine(context);
	}

	private Map<String, String> parseParams(Params params) {
		if (params == null) {
			// A missing params element gives an immutable empty map.
			return Collections.emptyMap();
		}

		Map<String, String> result = new HashMap<>();
		if (params != null) {
			for (Param param : params.getParam()) {
				// If a parameter name repeats, the later value replaces the earlier one.
				result.put(param.getName(), param.getValue());
			}
		}

		return result;
	}

	/**
	 * Read once at class load. When set, raw xMQL inputs also get the true flag in runXMQL.
	 */
	private static boolean _isRawExecuteProcAllowed = System.getenv("XMQL_ALLOW_RAW_EXECUTE_PROC") != null;

}
