package com.lanvebex.i3dx.xmql.engine;

import com.lanvebex.i3dx.core.util.I3DXActiveFeatures;
import com.lanvebex.i3dx.engineadapter.base.I3DXContext;
import com.lanvebex.i3dx.engineadapter.base.I3DXRequest;
import com.lanvebex.i3dx.engineadapter.base.I3DXResponse;
import com.lanvebex.i3dx.engineadapter.itf.I3DXIRequestRunner;
import com.lanvebex.i3dx.mql.output.JsonResponseWriter;
import com.lanvebex.i3dx.mql.output.ResponseWriter;
import com.lanvebex.i3dx.mql.output.SubResponseWriter;
import com.lanvebex.i3dx.mql.output.TclResponseWriter;
import com.lanvebex.i3dx.mql.output.TextResponseWriter;
import com.lanvebex.i3dx.mql.scripting.JSScript;
import com.lanvebex.i3dx.mql.scripting.Script;
import com.lanvebex.i3dx.mql.scripting.ScriptEngineException;
import com.lanvebex.i3dx.mql.scripting.ScriptFactory;
import com.lanvebex.i3dx.util.ContextUtil;
import com.lanvebex.i3dx.xmql.executeentity.Execute;
import com.lanvebex.i3dx.xmql.executeentity.ExecuteSequence;
import com.lanvebex.i3dx.xmql.executeentity.Param;
import com.lanvebex.i3dx.xmql.executeentity.Params;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Unmarshaller;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class XMQLRequestRunner implements I3DXIRequestRunner
{
    private final I3DXContext _context;
    private final I3DXRequest _request;
    private final I3DXResponse _response;
    private ResponseWriter _writer;
    /**
     * The logger is declared before the static block so that the block can log initialisation
     * failures.
     */
    private static final XLogger _log = XLoggerFactory.getXLogger(XMQLRequestRunner.class);

    /**
     * Header Content-Type name
     */
    private static final String CONTENT_TYPE_HEADER_NAME = "content-type";

    /**
     * application/x-tcl MIME type constant
     */
    private static final String TCL_MIME_TYPE = "application/x-tcl";

    /**
     * application/json MIME type constant
     */
    private static final String JSON_MIME_TYPE = "application/json";

    /**
     * text/plain MIME type constant
     */
    private static final String TEXT_MIME_TYPE = "text/plain";

    /**
     * application/xml MIME type constant
     */
    private static final String XML_MIME_TYPE = "application/xml";

    /**
     * Boolean flag indicating if development mode is allowed, i.e. if inline scripts are accepted
     */
    private boolean _isDevModeAllowed = I3DXActiveFeatures.get(I3DXActiveFeatures.Feature.XMQL_DEVMODE);

    /**
     * Stays null if initialisation fails. unmarshalXmlRequest then throws NullPointerException,
     * which execute reports as 500.
     */
    private static JAXBContext jaxbContext;

    static
    {
        try
        {
            // One context is shared by all requests. The root element may be either a sequence or
            // a single execute.
            jaxbContext = JAXBContext.newInstance(new Class[]
            { ExecuteSequence.class, Execute.class });
        }
        catch (JAXBException e)
        {
            _log.error("Error in JAXBContext initialization", e);
        }
    }

    /**
     * Sets if development mode is allowed
     *
     * @param isDevModeAllowed
     */
    public void setIsDevModeAllowed(boolean isDevModeAllowed)
    {
        this._isDevModeAllowed = isDevModeAllowed;
    }

    /**
     * Tells if you are allowed to use inline scripts
     *
     * @return
     */
    public boolean isDevModeAllowed()
    {
        return this._isDevModeAllowed;
    }

    /**
     * Exception thrown when the input cannot be accepted
     */
    private static class InvalidInputException extends Exception
    {
        private static final long serialVersionUID = -5452125894097757761L;

        /**
         * @param inputName
         */
        InvalidInputException(String inputName)
        {
            super(inputName);
        }
    }

    /**
     * @param inputStream
     *
     * @return
     *
     * @throws JAXBException
     */
    public static List<Execute> unmarshalXmlRequest(InputStream inputStream) throws JAXBException, XMLStreamException
    {
        // A new factory is created per call, so these security properties apply only to this
        // reader.
        XMLInputFactory xmlInputFactory = XMLInputFactory.newFactory();
        xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false); // We don't allow the use of a dtd
        // We prevent entity injections
        xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        XMLStreamReader xmlReader = xmlInputFactory.createXMLStreamReader(inputStream);

        Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();

        Object unmarhsalledObject = unmarshaller.unmarshal(xmlReader);
        // A lone execute is wrapped, so callers always iterate over a list.
        if (unmarhsalledObject instanceof Execute)
            return Collections.singletonList((Execute) unmarhsalledObject);
        else
            return ((ExecuteSequence) unmarhsalledObject).getExecute();
    }

    public XMQLRequestRunner(I3DXContext context, I3DXRequest request, I3DXResponse response)
    {
        this._context = context;
        this._request = request;
        this._response = response;
        // Text response writer by default, as not setting a content type is allowed
        _writer = new TextResponseWriter(response);
    }

    @Override
    public void execute()
    {
        // Only the first Content-Type value is examined. A prefix test lets parameters such as
        // charset pass.
        String contentType = _request.getHeader().getList().getFirst(CONTENT_TYPE_HEADER_NAME);
        if (contentType == null)
        {
            // no Content-Type header
            _response.setReturnCode(415);
        }
        else if (contentType.startsWith(XML_MIME_TYPE))
        {
            // XML : parse the input and dispatch functions for the calling to the proper called functions.
            try
            {
                // The writer must be chosen and started before any function runs, because scripts
                // and error output write through it.
                setAndStartXMQLWriter();
                // The functions run in document order. The first failure stops the rest, and
                // output already written stays in the reply.
                for (Execute execute : unmarshalXmlRequest(_request))
                {
                    processFunction(execute);
                }
            }
            catch (InvalidInputException e)
            {
                outputException(e, 400);
            }
            catch (NotAcceptableException e)
            {
                // None of the supported response types is acceptable
                outputException(e, 406);
            }
            catch (ScriptEngineException e)
            {
                // ScriptEngineException are usually wrapped
                _log.catching(e);
                _response.setReturnCode(500);
                // Only a cause exactly two levels down is unwrapped. Deeper nesting reports the
                // outer message.
                if (e.getCause() != null && e.getCause().getCause() instanceof ScriptEngineException)
                    e = (ScriptEngineException) e.getCause().getCause(); // In this case, the root exception is interesting

                try
                {
                    SubResponseWriter errorWriter = _writer.getGlobalErrorWriter();
                    new PrintWriter(errorWriter).print(e.getMessage());
                    errorWriter.end();
                }
                catch (IOException e1)
                {
                    _log.catching(e1);
                }
            }
            catch (Throwable e)
            {
                _log.catching(e);
                _response.setReturnCode(500);
                try
                {
                    SubResponseWriter errorWriter = _writer.getGlobalErrorWriter();
                    e.printStackTrace(new PrintWriter(errorWriter));
                    errorWriter.end();
                }
                catch (IOException e1)
                {
                    _log.catching(e1);
                }
            }
            finally
            {
                try
                {
                    // Close the output writer
                    _writer.close();
                }
                catch (Exception e)
                {
                    _response.setReturnCode(500);
                    _log.catching(e);
                }
            }
        }
        else
        {
            // Not an implemented or recognized Content-Type header
            _response.setReturnCode(415);
        }
    }

    /**
     * Set the output writer according to the Accept header of the http request, and starts it. Throws a {@link NotAcceptableException} if none of the
     * supported response types is acceptable. Throws a IOException if unable to get the proper output stream from the _response.
     *
     * @throws NotAcceptableException
     * @throws IOException
     */
    private void setAndStartXMQLWriter() throws NotAcceptableException, IOException
    {
        // to know if we return tcl, json, plain
        List<String> accept = _request.getHeader().getList().get("Accept");
        // The header is read as a list of separate entries, and each entry is parsed as one media
        // range with its parameters.
        if (accept != null)
        {
            MimeMatcher matcher = new MimeMatcher(accept);

            MimeMatcher.MediaRangeQualityPair textQuality = matcher.match(TEXT_MIME_TYPE);
            MimeMatcher.MediaRangeQualityPair tclQuality = matcher.match(TCL_MIME_TYPE);
            MimeMatcher.MediaRangeQualityPair jsonQuality = matcher.match(JSON_MIME_TYPE);

            // Only text, Tcl and JSON can be produced. A list that accepts none of them yields
            // 406.
            if (textQuality == null && tclQuality == null && jsonQuality == null)
            {
                throw new NotAcceptableException();
            }
            else if (textQuality != null && (tclQuality == null || textQuality.compareTo(tclQuality) >= 0)
                    && (jsonQuality == null || textQuality.compareTo(jsonQuality) >= 0))
            {
                // Plain best match or equal to other best
                _response.getHeader().add(CONTENT_TYPE_HEADER_NAME, TEXT_MIME_TYPE);
            }
            else if (tclQuality != null && (jsonQuality == null || tclQuality.compareTo(jsonQuality) >= 0))
            {
                // Tcl best match or equal to json best
                _response.getHeader().add(CONTENT_TYPE_HEADER_NAME, TCL_MIME_TYPE);
                _writer = new TclResponseWriter(_response);
            }
            else
            {
                // Json best match
                _response.getHeader().add(CONTENT_TYPE_HEADER_NAME, JSON_MIME_TYPE);
                _writer = new JsonResponseWriter(_response);
            }
        }
        else
        {
            // Without an Accept header the reply defaults to text.
            _response.getHeader().add(CONTENT_TYPE_HEADER_NAME, TEXT_MIME_TYPE);
        }
        // Runs after the Content-Type header is set, since starting the reply may commit the
        // headers.
        _writer.startReply();
    }

    /**
     * Output an exception in the http response
     *
     * @param e
     * @param returnCode
     */
    private void outputException(Exception e, int returnCode)
    {
        try
        {
            _response.setReturnCode(returnCode);
            _log.catching(e);
            // The error goes to the current writer, which may not have started if
            // setAndStartXMQLWriter failed before startReply.
            SubResponseWriter errorWriter = _writer.getGlobalErrorWriter();
            e.printStackTrace(new PrintWriter(errorWriter));
            errorWriter.end();
        }
        catch (IOException e1)
        {
            _log.catching(e1);
        }
    }

    /**
     * Process a "execute" XML tag and instantiate the associated function
     *
     * @param execute
     *
     * @throws JAXBException
     * @throws InvalidInputException
     * @throws IOException
     * @throws MatrixException
     * @throws ScriptEngineException
     */
    private void processFunction(Execute execute) throws JAXBException, IOException, InvalidInputException, MatrixException, ScriptEngineException
    {
        String fileContent = execute.getContent();
        Script script;
        // Inline content takes precedence over the function name and version. It is accepted only
        // in development mode and otherwise rejected with 400.
        if (fileContent != null)
        {
            if (!isDevModeAllowed())
            {
                throw new XMQLRequestRunner.InvalidInputException("Development mode not allowed");
            }

            // Inline script case
            script = new JSScript(null, null, fileContent);
        }
        else
        {
            // Registered function case
            String name = execute.getFunction();
            String version = execute.getVersion();
            script = ScriptFactory.getScript(_context.getM1Context(), name, version);
        }
        // Duplicate parameter names keep the last value.
        Map<String, String> params = parseParams(execute.getParams());

        // Run the script in itself : it is 'this' function
        script.run(_context.getM1Context(), params, _writer);
    }

    /**
     * Parse the XMQL xml tag "params" to return the java equivalent named parameters Map.
     *
     * @param params obtained from unmarshalling a request
     *
     * @return a Map, possibly empty, never null.
     */
    private Map<String, String> parseParams(Params params)
    {
        if (params == null)
            return Collections.emptyMap();
        List<Param> paramsList = params.getParam();
        if (paramsList != null)
        {
            Map<String, String> paramsMap = new HashMap<>(paramsList.size());
            // This call reads the list a second time; the loop expects it to return the same,
            // non-null list.
            for(Param p : params.getParam())
            {
                paramsMap.put(p.getName(), p.getValue());
            }
            return paramsMap;
        }
        return Collections.emptyMap();
    }

    @Override
    public void cancel() throws Exception
    {
        _log.info("Processing cancel request");
        if (_context == null)
        {
            _log.error("Context not defined");
            return;
        }

        Context m1context = _context.getM1Context();
        if (m1context == null)
        {
            _log.error("M1 context not defined");
            return;
        }

        // Cancel is best effort: a missing context or session is logged and the method returns
        // without throwing.
        String sessionId = m1context.getSession().getSessionId();
        if (sessionId == null)
        {
            _log.error("Session ID not defined");
            return;
        }

        if (ContextUtil.isPushContextAvailable())
        {
            // A separate frame context issues the kill, so the request's own context is not used.
            // It is always shut down.
            Context garbageContext = m1context.getFrameContext("xmql cancel");
            try
            {
                ContextUtil.pushContext(garbageContext);
                _log.info("Running command \"kill trans session {}\"", sessionId);
                MQLCommand threadMql = new MQLCommand();
                // The session ID is passed as a bound argument, not concatenated into the command
                // text.
                threadMql.executeCommand(garbageContext, "kill trans session $1 $2", new String[]
                { sessionId, "true" });
                String error = threadMql.getError();
                if (error != null && !error.isEmpty())
                    _log.error("While running \"kill trans session {}\", got error \"{}\"", sessionId, error);
            }
            finally
            {
                garbageContext.shutdown();
            }
        }
        else
        {
            _log.warn("Cannot kill transaction because com.calnera.apps.domain.util.ContextUtil.pushContext has not been found");
        }
    }
}
