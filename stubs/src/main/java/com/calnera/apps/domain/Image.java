/*
 * Stand-in for the PLM framework's image holder (com.calnera.apps.domain.Image): the image file names
 * sit in its attribute "Image Names", separated by "|" (see README: stubs/).
 */
package com.calnera.apps.domain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.calnera.apps.domain.util.FrameworkException;

import matrix.db.Context;
import matrix.util.MatrixException;

public class Image extends DomainObject {

    public Image(String id) {
        super(id);
    }

    public List<String> getImageNames(Context ctx) throws MatrixException {
        String names = getInfo(ctx, "attribute[Image Names]");
        return names.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(names.split("\\|")));
    }

    public void deleteImages(Context ctx, String[] fileNames) throws FrameworkException {
        try {
            List<String> names = getImageNames(ctx);
            names.removeAll(Arrays.asList(fileNames));
            setAttributeValue(ctx, "Image Names", String.join("|", names));
        } catch (MatrixException e) {
            throw new FrameworkException(e);
        }
    }
}
