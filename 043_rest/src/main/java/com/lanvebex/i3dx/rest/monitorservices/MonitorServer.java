/*
 * Exposes a POST endpoint that writes server diagnostics into a log file in a caller-given
 * directory and answers with a JSON status. Run first validates the directory and renames any
 * earlier log with rollFile, so each call starts a new monitorServer.log. It then logs in to the
 * database, switches to an agent user, and writes three sections in order: server monitor output,
 * a thread dump of this JVM and, optionally, context monitor output. Each section opens with a
 * banner and a UTC timestamp from writeDateHeader. The context is popped and shut down in the
 * finally block before the response is built.
 */
package com.lanvebex.i3dx.rest.monitorservices;

import com.lanvebex.platform.restServices.RestService;
import com.calnera.apps.domain.util.ContextUtil;
import com.calnera.apps.domain.util.PropertyUtil;
import com.calnera.json.JSONObject;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

import matrix.db.Environment;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of service to get MX monitor outputs
 *
 */

@Path("/run")
public class MonitorServer extends  RestService {
	
	/**
	 * Monitor server
	 * @param request
	 * @param userid name of the user running the command
	 * @param password  password of the user running the command
	 * @param outputdir the outputdir full path
	 * @param strDoMonitorContext "true" to also write the monitor context output
	 * @return JSON response with the execution code and message
	 * @throws MatrixException
	 * @throws IOException 
	 */
    @POST
    @Produces({MediaType.APPLICATION_JSON, "application/ds-json"})
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public Response Run(
    		@Context HttpServletRequest request,
    		@FormParam(value = "userid") String userid,
    		@FormParam(value = "password") String password,
    		@FormParam(value = "outputdir") String outputdir,
    		@FormParam(value = "doMonitorContext") String strDoMonitorContext
    		) throws MatrixException, IOException {
    	Logger logger = LoggerFactory.getLogger(MonitorServer.class);
    	matrix.db.Context context = null;
    	boolean isExecutionSuccessful = true;
    	// Only the exact, case-sensitive string "true" turns on the context section; "TRUE" or
    	// "yes" leave it off.
    	boolean doMonitorContext = (strDoMonitorContext.equals("true") ) ? Boolean.TRUE : Boolean.FALSE;
    	String exceptionMessage= null;
    	
		// These directory checks and rollFile run outside the try, so their failures leave the
		// method as exceptions instead of a JSON error response.
		File output = new File(outputdir);
		if (!output.isDirectory()) {
			logger.error("input directory doesn't exist");
			throw new MatrixException("input directory doesn't exist");
		}
		if (!output.canWrite()) {
			logger.error("input directory isn't writtable");
			throw new MatrixException("input directory isn't writtable");
		}
		// Renaming an existing log first means the FileWriter below creates a fresh file, and
		// earlier output is kept under a timestamped name.
		File historyfile = new File(output + File.separator + "monitorServer.log");
		if (historyfile.exists()) {
			rollFile(historyfile);
		}

        final String MONITOR_SERVER_HEADER = "====================================   MONITOR SERVER   ====================================";
        final String JSTACK_HEADER = "====================================      JSTACK        ====================================";
        final String MONITOR_CONTEXT_HEADER = "====================================  MONITOR CONTEXT   ====================================";
        
		try {
			java.io.FileWriter mqlllogFileWriter = new java.io.FileWriter(historyfile.getAbsoluteFile());
			java.io.BufferedWriter mqllogWriter = new java.io.BufferedWriter(mqlllogFileWriter);

			context = new matrix.db.Context("");
			context.setUser(userid);
			
	    	// When the user id is this fixed value, the password is empty and the request came
	    	// from a loopback address, connect is given a path built from the MATRIXHOME
	    	// environment value plus ".cldusr"; any other request logs in with the supplied
	    	// password.
	    	if("ENOVIA_CLOUD".equals(userid) && password.isEmpty() && InetAddress.getByName(request.getRemoteAddr()).isLoopbackAddress())
	    		context.connect(Environment.getValue(context,"MATRIXHOME")+".cldusr");
	    	else {
				context.setPassword(password);
				context.connect();
	    	}
	    	
			// Commands below run as the agent person in the production vault, both resolved from
			// schema properties; the finally block pops this pushed context.
			ContextUtil.pushContext(context, PropertyUtil.getSchemaProperty(context, "person_UserAgent"), null,
					PropertyUtil.getSchemaProperty(context, "vault_eServiceProduction"));
			
	        // Output is copied line by line with a flush after each line, so lines already written
	        // stay in the file if a later step fails.
	        java.io.BufferedReader inMonitorOutput = new java.io.BufferedReader(MQLCommand.runCommandStream(context, "monitor $1", "server"));
			mqllogWriter.write(MONITOR_SERVER_HEADER);
			mqllogWriter.newLine();
			writeDateHeader(mqllogWriter);
			String currentline;
            while ((currentline = inMonitorOutput.readLine()) != null) {
                mqllogWriter.write(currentline);
                mqllogWriter.newLine();
                mqllogWriter.flush();
            }
            mqllogWriter.newLine();

            mqllogWriter.write(JSTACK_HEADER);
            mqllogWriter.newLine();
            writeDateHeader(mqllogWriter);
            // The dump is built in memory and numbers threads from 1 in map iteration order, which
            // is not fixed between runs. The first frame follows the thread line after a space,
            // and every frame ends with a newline, e.g. two frames give "thread
            // 1:...(alive=true,daemon=false) f1\n f2\n".
            StringBuilder jstackoutput = new StringBuilder();
            jstackoutput.append("Full threads dump: \n");
            int i = 0;
            for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
                Thread t = entry.getKey();
                StackTraceElement[] stackArray = entry.getValue();
                i++;
                jstackoutput.append("\n\nthread ").append(i).append(":").append(t).append("(alive=").append(t.isAlive()).append(",daemon=").append(t.isDaemon()).append(")");

                for (int j = 0; j < stackArray.length; j++) {
                    jstackoutput.append(" ").append(stackArray[j].toString()).append("\n");
                }
            }
            mqllogWriter.write(jstackoutput.toString());
            mqllogWriter.flush();
            if (doMonitorContext) {
	            mqllogWriter.newLine();

	            mqllogWriter.write(MONITOR_CONTEXT_HEADER);
                mqllogWriter.newLine();
                writeDateHeader(mqllogWriter);
                // The same reader variable now holds the context monitor stream, and it is the one
                // closed after the writer.
                inMonitorOutput = new java.io.BufferedReader(MQLCommand.runCommandStream(context, "monitor $1", "context"));
                while ((currentline = inMonitorOutput.readLine()) != null) {
                    mqllogWriter.write(currentline);
                    mqllogWriter.newLine();
                    mqllogWriter.flush();
                }
            }
            mqllogWriter.close();
            inMonitorOutput.close();
            
        } catch (Exception e) {
			logger.error("Exception in MonitorServer", e);
			isExecutionSuccessful = false;
			exceptionMessage=e.getMessage();
        } finally {
            // Shutdown errors are only logged, so they never change the status already recorded.
            try {
                if (context != null) {
        			ContextUtil.popContext(context);
                	context.shutdown();
                }
            } catch (Exception e) {
            	logger.error("Exception in shutdown context", e);
            }
        }
		
		JSONObject jsonRes = new JSONObject();
		
		// Code 0 means all sections were written; code 1 means a step in the try failed.
		if(isExecutionSuccessful) {
			jsonRes.put("code", 0);
			jsonRes.put("message", "Execution successfull");
		}else {
			jsonRes.put("code", 1);
			jsonRes.put("message", "EXCEPTION: "+exceptionMessage);
		}

		// The HTTP status is 200 in both cases; callers must read the code field to detect
		// failure.
		return Response.ok(jsonRes.toString()).header("Content-Type", "application/json").build();

    }

    /**
     * Rolls the specified file by renaming it to include its creation time.
     *
     * @param file the file to roll
     * @throws MatrixException if the renaming operation fails
     * @throws IOException if an I/O error occurs
     */
    private static void rollFile(File file)
            throws MatrixException, IOException
    {
        // The new name uses the file's creation time in UTC, following the pattern
        // monitorServer_yyyy-MM-dd_HH:mm:ss.log, and the renamed file stays in the same directory.
        java.nio.file.Path path = file.toPath();
        BasicFileAttributes attrs = Files.readAttributes(path,
                BasicFileAttributes.class);
        Date date = Date.from(attrs.creationTime().toInstant());
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd_HH:mm:ss");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String newFileName = "monitorServer_" + dateFormat.format(date)
                + ".log";

        // renameTo reports failure by returning false rather than throwing, so that result is
        // turned into a MatrixException that stops Run before the new log is opened.
        if (!file.renameTo(new File(file.getParentFile(), newFileName))) {
            throw new MatrixException("renaming file failed");
        }
    }
    /**
     * Writes a banner line holding the current time as ISO-8601 in UTC; the X pattern letter
     * prints "Z" for UTC. The line ends with "\n" rather than the platform line separator that
     * newLine uses.
     */
    private static void writeDateHeader(Writer writer) throws IOException {
        SimpleDateFormat isoDateFormat = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ssX");
        isoDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        writer.write("====================================   ");
        writer.write(isoDateFormat.format(new Date()));
        writer.write("   ====================================\n");
    }
}
