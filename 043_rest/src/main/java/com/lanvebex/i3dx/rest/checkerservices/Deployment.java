package com.lanvebex.i3dx.rest.checkerservices;

import com.lanvebex.platform.restServices.RestService;

import jakarta.json.Json;
import jakarta.json.stream.JsonGenerator;
import jakarta.json.stream.JsonGeneratorFactory;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.Encoded;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.StreamingOutput;
import jakarta.xml.bind.DatatypeConverter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import matrix.db.Person;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * <p>
 * Title: Deployment
 * </p>
 * <p>
 * Description : REST service listing the files of the server deployment
 * </p>
 * 
 */

@Path("/service")
@Encoded
public class Deployment extends RestService
{
	/**
	 * Logger for the class.
	 */
	private static XLogger _logger = XLoggerFactory.getXLogger(Deployment.class);
	/**
	 * Shared by the streaming callback and the recursive walk, so it belongs to one response at a
	 * time; two requests served by the same instance at once would write through the same
	 * generator.
	 */
	private JsonGenerator jg = null;
	/**
	 * Returns to a system administrator all files of the server deployment directory
	 * with their size and md5 checksum as a json tree.
	 */
	@GET
	@Path("/deployment")
	@Produces("application/json;charset=utf-8")
	public Response streamingFiles(@Context final HttpServletRequest request,
			@DefaultValue("false") @QueryParam("odtmode") Boolean odtmode)
	{

		// Get context
		matrix.db.Context ctx = null;
		Person pers = null;


		// An array so the anonymous StreamingOutput below can set it, because a captured local
		// must be effectively final.
		final boolean[] okResponse = new boolean[] { true };
		try {

			ctx = authenticate(request);
			pers = new Person(ctx.getUser());
			pers.open(ctx);

			// check for person admin
			if(!pers.isSystemAdmin()) {
				// return unauthorized if user is not administrator (you can not download corresponding server file of Deployment folder)
				okResponse[0] = false;
			} 		       

			pers.close(ctx);

		} catch (Exception e1) {
			// Any failure in authentication or the person lookup is answered as unauthorized,
			// never as a server error.
			okResponse[0] = false;
		}
		if(!okResponse[0]) {
			// return unauthorized if error
			return Response.status(Response.Status.UNAUTHORIZED).build();		
		}

		// Runs only after this method has returned the response, so errors raised while writing
		// cannot change the status already chosen.
		StreamingOutput so = new StreamingOutput() {
			@Override
			public void write(OutputStream responseOutput) throws IOException, WebApplicationException {

				// json creation
				JsonGeneratorFactory jgf = Json.createGeneratorFactory(null);
				jg = jgf.createGenerator(responseOutput);

				// open json object
				jg.writeStartObject();

				try {
					String warPath=null;
					String serverPath=null;

					// get path of the war from the classes root
					URL url = Deployment.class.getResource("/");
					if (url != null) {
						String classesPath = url.getPath();
						// Cuts the path just before "WEB-INF/classes/", so
						// "/srv/app.war/WEB-INF/classes/" gives "/srv/app.war/". An index of 0 or
						// no match leaves warPath null and nothing is listed.
						int index = classesPath.lastIndexOf("WEB-INF/classes/");                                               
						serverPath = classesPath;
						if (index > 0) {
							warPath = classesPath.substring(0, index);
						} 					       
					}

					// In odt mode the ODTDIR environment variable wins, and otherwise the folder
					// is resolved under the classes root, not under the war root.
					if(odtmode == true ) {
						if(System.getenv("ODTDIR") != null) {
							warPath = System.getenv("ODTDIR");
						}
						else {
							// serverPath keeps its trailing slash from getResource("/"), so plain
							// concatenation forms a valid path; it is null when url was null,
							// giving "nullvplm/warutilodt/".
							warPath = serverPath + "vplm/warutilodt/";
						}
					}

					// calculate json response (file tree of the war with size and md5 checksum)
					if( warPath != null) {		

						File serverDir = new File(warPath);					       
						// recursive method to retrieve information of each file/dir of this directory
						getServerFilesGenAux(serverDir);					       					       

					}				       
				}

				catch (Exception e2) {
					// write exception in json response
					_logger.error("INTERNAL_SERVER_ERROR, exception: "+e2.toString());
					// The error is added as one more member of the object already being streamed,
					// so the client still gets well-formed JSON with the files listed up to the
					// failure.
					jg.write("INTERNAL_SERVER_ERROR", e2.toString());
					e2.printStackTrace();
					// Too late to change the response, since the status was already chosen when
					// this callback runs.
					okResponse[0] = false;
				}

				finally {
					// close json object
					jg.writeEnd();

					jg.flush();
					jg.close();
				}

			}
		};

		// Always false here, because the callback has not run yet; only the authentication check
		// above decides the status.
		if(!okResponse[0]) {
			// return error if exception occurred
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();		
		}

		// normal case : return json response
		return Response.ok()
				.entity(so)
				.build();    
	}

	/**
	 * Depth-first walk: a file becomes an array [size, md5 hex], a directory becomes a nested
	 * object with the same layout.
	 */
	private void getServerFilesGenAux(File serverDir) throws Exception {

		if(serverDir != null) {

			// listFiles returns null when the path is not a readable directory, and the loop then
			// throws.
			File[] listOfFiles = serverDir.listFiles();   
			for(int i = 0; i < listOfFiles.length; i++) {

				String name = listOfFiles[i].getName();

				// for each element of the directory, add a "description" to the json : 
				//  - file: array keyed by file name, with size in bytes and md5 checksum
				//  - directory: object keyed by directory name, filled recursively
				if(listOfFiles[i].isFile()) {

					// file => get size and calculate checksum
					MessageDigest md = MessageDigest.getInstance("MD5");
					// A new digest for each file; getDigest closes the stream only after a full
					// read, so a read error leaves it open.
					String digest = getDigest(new FileInputStream(listOfFiles[i]), md, 2048);
					jg.writeStartArray(name);
					jg.write(listOfFiles[i].length());
					jg.write(digest);
					jg.writeEnd();
				} else if(listOfFiles[i].isDirectory()) {

					// directory => recursive call
					jg.writeStartObject(name);
					try {
						getServerFilesGenAux(listOfFiles[i]);
					} finally {
						jg.writeEnd();
					}
				}
			}
		}

	}

	/**
	 * Reads the stream in chunks of byteArraySize bytes and returns the digest as uppercase hex,
	 * 32 characters for MD5.
	 */
	private String getDigest(InputStream is, MessageDigest md, int byteArraySize) 
			throws NoSuchAlgorithmException, IOException { 

		// Clears any earlier state so a reused digest covers only this stream.
		md.reset(); 
		byte[] bytes = new byte[byteArraySize]; 
		int numBytes; 
		while ((numBytes = is.read(bytes)) != -1) { 
			md.update(bytes, 0, numBytes); 
		} 
		is.close();
		byte[] digest = md.digest(); 
		return DatatypeConverter.printHexBinary(digest);
	}
}
