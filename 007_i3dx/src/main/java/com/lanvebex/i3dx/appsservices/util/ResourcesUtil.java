package com.lanvebex.i3dx.appsservices.util;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.filefilter.FileFileFilter;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility Class for accessing resources
 */

public class ResourcesUtil
{

	private static final Logger logger = LoggerFactory.getLogger( ResourcesUtil.class);


	/**
	 * Get access to an image through InputStream
	 * @param fileName
	 * @return
	 */

	public static InputStream getImageInputStream(String fileName)
	{
		try {
			return myApps(fileName).openStream();
		} catch (IOException e) {
			// Any I/O failure, including a missing file, gives null instead of an exception;
			// getBytes then throws on that null.
			return null;
		}
	}

	/**
	 * A file of the war's widget/images/MyApps folder, two levels above this jar in WEB-INF/lib
	 * (a class loader finds no resource outside its class path, so "../../" is resolved here)
	 */
	private static URL myApps(String fileName) throws MalformedURLException
	{
		// Resolved against the code source location; with fileName "" the URL names the folder
		// itself, which getResources relies on.
		return new URL(ResourcesUtil.class.getProtectionDomain().getCodeSource().getLocation(), "../../widget/images/MyApps/" + fileName);
	}


	/**
	 * Get list of icons stored in our jar
	 * @return
	 * @throws IOException
	 * @throws URISyntaxException
	 */

	public static Set<String> getIcons() throws IOException, URISyntaxException
	{

		return getResources(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith("_AppIcon.svg") ;
			}
		});
	}


	/**
	 * Get list of files stored in our jar, filtered by FilenameFilter
	 * @param filter - optional
	 * @return
	 * @throws IOException
	 * @throws URISyntaxException
	 */

	public static Set<String> getResources(FilenameFilter filter) throws IOException, URISyntaxException {

		// File(URI) accepts only file: URIs, so this works only when the code source is a file on
		// disk.
		File directory  = new File(myApps("").toURI());

		if (!directory.exists()) {
			throw new IOException("Folder " + "../../widget/images/MyApps" + " not found");
		}

		if (directory.isDirectory()) {

			Set<String> builder = new HashSet<String>();

			// Without a filter only regular files are listed, not subfolders. Only bare names are
			// returned, not paths.
			builder.addAll(Arrays.asList((filter != null) ? directory.list(filter) : directory.list(FileFileFilter.FILE)));
			return builder;
		} else {
			throw new IOException("Folder " +  "../../widget/images/MyApps" + " must be a directory");
		}
	}


	/**
	 * Converts InputStream to byte array
	 * @param input
	 * @return
	 * @throws IOException
	 */


	public static byte[] getBytes(InputStream input) throws IOException {
		
		
		if(input == null)
		{
			logger.error("Cannot get bytes from null InputStream");
			throw new IOException("InputStream is null");
		}
		
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// Reads in 16 KB chunks until end of stream, so the whole input ends up in memory. The
		// input stream is not closed here.
		byte[] buffer = new byte[16384];

		int bytesRead;

		while ((bytesRead = input.read(buffer, 0, buffer.length)) != -1) {
			output.write(buffer, 0, bytesRead);
		}
		output.flush();
		byte[] image = output.toByteArray();
		output.close();

		return image;
	}


}
