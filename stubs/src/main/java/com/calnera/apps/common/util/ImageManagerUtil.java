/*
 * Stand-in for the PLM framework's image manager helpers: an image's URL is the file-store URL
 * (request key "MCSURL") followed by the file name (see README: stubs/).
 */
package com.calnera.apps.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.calnera.apps.domain.Image;

import matrix.db.Context;
import matrix.util.MatrixException;

public class ImageManagerUtil {

    public static String defaultThumbnailUrl(Context ctx) {
        return "";
    }

    public static List<ImageManagerImageInfo> getImageViewerData(Context ctx, Image image, Map<?, ?> request,
            String thumbnailUrl) throws MatrixException {
        List<ImageManagerImageInfo> out = new ArrayList<>();
        for (String name : image.getImageNames(ctx)) {
            out.add(new ImageManagerImageInfo(name, request.get("MCSURL") + "/" + name));
        }
        return out;
    }
}
