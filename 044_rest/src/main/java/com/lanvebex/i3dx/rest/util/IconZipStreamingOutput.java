package com.lanvebex.i3dx.rest.util;

import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsservices.util.ResourcesUtil;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.StreamingOutput;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A simple Streaming Output used to generate a zip on the fly with the icons
 * requested using add()
 * 
 */
public class IconZipStreamingOutput implements StreamingOutput {
	/**
	 * Requested icon names are kept in a set, so adding the same name twice writes only one zip
	 * entry.
	 */
	private static final Logger logger = LoggerFactory.getLogger(IconZipStreamingOutput.class);
	private final Set<String> icons = new HashSet<>();

	/**
	 * If set to true, all icons will be added in the zip
	 */
	private boolean all;

	/**
	 * Adds an icon to the ZIP
	 * 
	 * @param name
	 */
	public void add(String name) {
		this.icons.add(name);
	}

	/**
	 * Requests that all known icons be written to the stream
	 */
	public void all() {
		this.all = true;
	}

	/**
	 * Icons are written first and status.txt last, so the status file covers every icon processed
	 * before it; a missing icon is logged in it and skipped without failing the zip.
	 */
	@Override
	public void write(OutputStream output) throws IOException, WebApplicationException {
		PCS pcs = new PCS("icon-zip-streaming-output");
		ZipOutputStream stream = new ZipOutputStream(output);
		try {
			pcs.lap("stream");

			StringBuilder sb = new StringBuilder();
			pcs.lap("string-builder");

			// all() replaces any icons added by name with every known icon plus three fixed extra
			// files.
			if (this.all) {
				logger.debug("all is enabled: return all known icons");
				// This changes the instance's own set, so the object is not meant to be reused
				// with a different set of names after a write.
				this.icons.clear();
				this.icons.addAll(ResourcesUtil.getIcons());
				this.icons.add("ROLE_64_granted.png");
				this.icons.add("ROLE_64_notgranted.png");
				this.icons.add("3DExpPlatform_Default.svg");
			}

			sb.append("### 3DCompass icon pack: ").append(icons.size()).append(" icons").append("\n");

			pcs.comment(this.icons.size() + " icons to process");
			// 1. store the images
			for (String img : this.icons) {
				// try-with-resources closes each image stream even when writing its entry fails.
				try (InputStream is = ResourcesUtil.getImageInputStream(img)) {
					if (is == null) {
						logger.error("Image {} not found", img);
						sb.append(img).append(" 404 Not found").append("\n");
					} else {
						putIconEntry(stream, img, is);
						logger.debug("Image {} added to the ZIP", img);
						sb.append(img).append(" 200 OK").append("\n");
					}
				}
			}
			pcs.lap("icons"); // 1

			// 2. Store a text file with the output (for debug purpose)
			stream.putNextEntry(new ZipEntry("status.txt"));
			// The status text is encoded as UTF-8 whatever the platform default is.
			stream.write(sb.toString().getBytes("UTF-8"));
			stream.closeEntry();
			pcs.lap("readme"); // 2
		} catch (IOException | URISyntaxException ioe) {
			logger.error("ZIP creation error", ioe);
			throw new WebApplicationException(ioe);
		} finally {
			// Closing the zip stream writes the zip's central directory; without it the archive is
			// unreadable. It also closes the container's output stream.
			stream.close();
			pcs.lap("close").log();
		}
	}

	private void putIconEntry(ZipOutputStream stream, String path, InputStream image) throws IOException {
		PCS pcs = new PCS("icon-zip-streaming-output-icon-entry");
		stream.putNextEntry(new ZipEntry(path));
		pcs.lap("next");
		stream.write(ResourcesUtil.getBytes(image));
		pcs.lap("write");
		stream.closeEntry();
		pcs.stop().log();
	}

}
