package com.lanvebex.i3dx.appsmodel.util;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * This class loads a resource from the classpath and can return it as an {@link URL#toExternalForm() external form} or as a {@link File}.
 */
public class FileLoader {

  private String fileUri;
  private File file;

  /**
   * Constructor that loads a resource from the classpath and stores it as an {@link URL#toExternalForm() external form}.
   * 
   * @param fileName The name of the file to find from the classpath
   */
  public FileLoader(String fileName) {
    // If the resource is not on the classpath, fileUri stays null and getFile returns null.
    URL resourceUrl = this.getClass().getClassLoader().getResource(fileName);
    if (resourceUrl != null) {
      this.fileUri = resourceUrl.toExternalForm();
    }
  }

  /**
   * Get the file URI
   * 
   * @return The resource {@link URL#toExternalForm() external URI}
   */
  public String getFileUri() {
    return fileUri;
  }

  /**
   * Get the {@link File} object matching resource.
   * 
   * @return A File corresponding to resource
   * @throws URISyntaxException if the resource cannot be resolved as a valid {@link File}
   */
  public File getFile() throws URISyntaxException {
    // The File is built once and cached. A resource URI that is not a file URI, such as one inside
    // a jar, makes the File constructor throw IllegalArgumentException.
    if (file == null && fileUri != null) {
      file = new File(new URI(fileUri));
    }

    return file;
  }
}
