/*
 * Stand-in for the PLM framework's image description (see README: stubs/).
 */
package com.calnera.apps.common.util;

public class ImageManagerImageInfo {

    private final String imageName;
    private final String url;

    public ImageManagerImageInfo(String imageName, String url) {
        this.imageName = imageName;
        this.url = url;
    }

    public String getImageName() {
        return imageName;
    }

    public String getUrl() {
        return url;
    }
}
