/*
 * Exposes a POST endpoint that writes a server diagnostics report to a fixed log file in a server
 * directory chosen by the caller, then answers with a JSON status. Run checks the directory and
 * renames any earlier report through rollFile. It then connects a database context as the caller
 * and writes sections in a fixed order: server monitor output, a stack dump of the threads in this
 * JVM, memory monitor output and, on request, context monitor output. writeDateHeader stamps each
 * section with the current UTC time. Errors raised while connecting or writing are caught and
 * returned in the JSON body with code 1.
 */
package com.lanvebex.i3dx.rest.appservices;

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
 * Ressource rest permettant de lancer les commandes monitor sur le serveur
 */
@Path("/run")
public class MonitorServer extends RestService {

    /**
     * methode Rest permettant de lancer la commande monitor sur le serveur,
     * le rapport est écrit dans monitorServer.log du répertoire d'export
     *
     * @param request HTTP request
     * @param userid username
     * @param password password
     * @param outputdir export directory (server side)
     * @param doMonitorContext true pour exporter le monitor context
     * @return la réponse HTTP de la requête rest
     * @throws MatrixException si le répertoire d'export est inutilisable ou si l'ancien rapport ne peut être renommé
     * @throws IOException si l'ancien rapport ne peut être lu
     */
    @POST
    @Produces({"application/json", "application/ds-json"})
    @Consumes({"application/x-www-form-urlencoded"})
    public Response Run(@Context HttpServletRequest request,
                        @FormParam("userid") String userid,
                        @FormParam("password") String password,
                        @FormParam("outputdir") String outputdir,
                        @FormParam("doMonitorContext") String doMonitorContext) throws MatrixException, IOException {

        final Logger logger = LoggerFactory.getLogger(MonitorServer.class);

        matrix.db.Context oContext = null;
        int success = 1;
        // Only the exact string "true" enables the context section; if the form field is absent
        // this value is null, so the equals call throws before any file is touched.
        boolean isMonitorContext = doMonitorContext.equals("true") ? Boolean.TRUE : Boolean.FALSE;
        String errorMsg = null;

        File fOutdir = new File(outputdir);
        // Both directory checks throw out of the method instead of building a JSON reply, so a bad
        // directory reaches the caller as an exception.
        if(!fOutdir.isDirectory()) {
            logger.error("input directory doesn't exist");
            throw new MatrixException("input directory doesn't exist");
        }
        if(!fOutdir.canWrite()) {
            logger.error("input directory isn't writtable");
            throw new MatrixException("input directory isn't writtable");
        }

        // The report name is fixed, so an earlier report is renamed first rather than overwritten;
        // if renaming fails, the MatrixException ends the request before any connection is made.
        File file = new File(fOutdir + File.separator + "monitorServer.log");
        if(file.exists()) {
            rollFile(file);
        }

        String REPORT_HEADER_MONITOR    = "====================================   MONITOR SERVER   ====================================";
        String REPORT_HEADER_JSTACK     = "====================================      JSTACK        ====================================";
        String REPORT_HEADER_MEMORY     = "====================================   MONITOR MEMORY   ====================================";
        String REPORT_HEADER_CONTEXT    = "====================================  MONITOR CONTEXT   ====================================";

        try {

            FileWriter writer = new FileWriter(file.getAbsoluteFile());
            BufferedWriter wrt = new BufferedWriter(writer);

            oContext = new matrix.db.Context("");
            oContext.setUser(userid);
            // The password-free path is taken only when all three hold: the one named cloud user,
            // an empty password and a loopback remote address. It connects with the home value
            // read from the environment plus a fixed suffix, while every other caller logs in with
            // the given password.
            if("ENOVIA_CLOUD".equals(userid) && password.isEmpty() && InetAddress.getByName(request.getRemoteAddr()).isLoopbackAddress()){
                String defaultApp = Environment.getValue(oContext, "MATRIXHOME") + ".cldusr";
                oContext.connect(defaultApp);
            } else {
                oContext.setPassword(password);
                oContext.connect();
            }
            // Pushes a context for the user agent person in the production vault, both resolved
            // through schema properties; the finally block pops it before shutdown, so these two
            // calls must stay paired.
            ContextUtil.pushContext(oContext, PropertyUtil.getSchemaProperty(oContext, "person_UserAgent"), null, PropertyUtil.getSchemaProperty(oContext, "vault_eServiceProduction"));

            // Each monitor command's output is copied line by line and flushed after every line,
            // so the sections written so far stay on disk if a later step fails.
            BufferedReader bReader = new BufferedReader(MQLCommand.runCommandStream(oContext, "monitor $1", "server"));

            String strLine = "";
            wrt.write(REPORT_HEADER_MONITOR);
            wrt.newLine();
            writeDateHeader(wrt);
            while((strLine = bReader.readLine()) != null) {
                wrt.write(strLine);
                wrt.newLine();
                wrt.flush();
            }

            wrt.newLine();
            wrt.write(REPORT_HEADER_JSTACK);
            wrt.newLine();
            writeDateHeader(wrt);
            // Only threads of this JVM are dumped, numbered from 1 in map iteration order, and the
            // whole dump is built in memory before one write. No newline follows the heading, so a
            // thread with three frames yields its heading with the first frame on one line, then
            // two more frame lines.
            Map<Thread, StackTraceElement[]> map = Thread.getAllStackTraces();
            StringBuilder dump = new StringBuilder();
            dump.append("Full threads dump: \n");
            int i = 0;
            Iterator<Map.Entry<Thread, StackTraceElement[]>> iterator = map.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Thread, StackTraceElement[]> entry = iterator.next();
                Thread key = entry.getKey();
                StackTraceElement[] value = entry.getValue();
                i++;
                dump.append("\n\nthread ").append(i).append(":")
                        .append(key)
                        .append("(alive=").append(key.isAlive()).append(",daemon=").append(key.isDaemon()).append(")");
                for (int j1 = 0; j1 < value.length; j1++)
                {
                    dump.append(" ").append(value[j1].toString()).append("\n");
                }

            }
            wrt.write(dump.toString());
            wrt.flush();
            wrt.newLine();
            wrt.write(REPORT_HEADER_MEMORY);
            wrt.newLine();
            writeDateHeader(wrt);
            bReader = new BufferedReader(MQLCommand.runCommandStream(oContext, "monitor $1", "memory"));
            while((strLine = bReader.readLine()) != null) {
                wrt.write(strLine);
                wrt.newLine();
                wrt.flush();
            }

            // The context section is optional and always comes last, after memory.
            if(isMonitorContext)
            {
                wrt.newLine();
                wrt.write(REPORT_HEADER_CONTEXT);
                wrt.newLine();
                writeDateHeader(wrt);
                bReader = new BufferedReader(MQLCommand.runCommandStream(oContext, "monitor $1", "context"));
                while((strLine = bReader.readLine()) != null) {
                    wrt.write(strLine);
                    wrt.newLine();
                    wrt.flush();
                }
            }

            wrt.close();
            bReader.close();


        } catch (Exception ex) {
            // Any exception from connecting, running a command or writing lands here; its message
            // becomes the error text and success 0 selects code 1.
            logger.error("Exception in MonitorServer", ex);
            errorMsg = ex.getMessage();
            success = 0;
        }
        finally
        {
            // Shutdown errors are only logged, so they cannot change the result already decided
            // above.
            try
            {
                if (oContext!=null)
                {
                    ContextUtil.popContext(oContext);
                    oContext.shutdown();
                }
            }
            catch(Exception e)
            {
                logger.error("Exception in shutdown context", e);
            }
        }

        // Json JSONObject creation
        JSONObject pJSO = new JSONObject();
        // The JSON code is the inverse of the success flag: 0 for success, 1 for failure. Both
        // cases are sent with HTTP status 200.
        if (success != 0) {
            pJSO.put("code", 0);
            pJSO.put("message", "Execution successfull");
        } else {
            pJSO.put("code", 1);
            pJSO.put("message", "EXCEPTION: " + errorMsg);
        }
        return Response.ok(pJSO.toString()).header("Content-Type", "application/json").build();
    }

    /**
     * Builds the new name from the old report's creation time, formatted in UTC with one-second
     * precision as monitorServer_yyyy-MM-dd_HH:mm:ss.log, and keeps it in the same directory; a
     * false result from renameTo becomes a MatrixException.
     */
    private static void rollFile(File file) throws MatrixException, IOException{
        BasicFileAttributes attr = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
        Date date = Date.from(attr.creationTime().toInstant());
        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String newName = "monitorServer_" + sdf.format(date) + ".log";
        if(!file.renameTo(new File(file.getParentFile(), newName))){
            throw new MatrixException("renaming file failed");
        }

    }

    /**
     * Writes one banner line holding the current instant in UTC; the X pattern prints Z for a zero
     * offset, so the stamp ends in seconds followed by Z, and the line ends with a plain newline
     * character.
     */
    private static void writeDateHeader(Writer wrt) throws IOException{
        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        wrt.write("====================================   ");
        wrt.write(sdf.format(new Date()));
        wrt.write("   ====================================\n");
    }

}
