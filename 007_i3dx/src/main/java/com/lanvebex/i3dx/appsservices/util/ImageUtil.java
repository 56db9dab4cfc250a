/*
 * Turns a PNG data URI into a grayscale PNG data URI. The header is kept and checked, the base64
 * payload is decoded with ImageIO, the image is redrawn into an alpha-preserving buffer and
 * converted to gray, and the result is encoded again behind the same header.
 */
package com.lanvebex.i3dx.appsservices.util;

import java.awt.Graphics2D;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.apache.commons.codec.binary.Base64;

public class ImageUtil {
	
	public static String grayscale(String dataurl) throws IOException {
		String[] parts = dataurl.split(",");
		// Requires exactly one comma, which separates the header from the payload.
		if(parts.length!=2) throw new IOException("Invalid data URI");
		
		String mime = parts[0];
		// The header is tested only for containing "image/png", so any parameters around it pass
		// through unchanged.
		if(!mime.contains("image/png")) throw new IOException("Data-URI mime type must be image/png");
		
		byte[] bytes = Base64.decodeBase64(parts[1]);
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(bytes));
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ImageIO.write(grayscale(img), "png", baos);
		
		return mime+","+Base64.encodeBase64String(baos.toByteArray());
	}

	private static BufferedImage grayscale(BufferedImage src){
		
		Integer WIDTH = src.getWidth();
		Integer HEIGHT = src.getHeight();
		// A premultiplied ABGR buffer keeps the source's transparency through the conversion.
		BufferedImage target = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_4BYTE_ABGR_PRE);
		
		Graphics2D g = target.createGraphics();
		
		g.drawImage(src, 0, 0, WIDTH, HEIGHT, null); 
		ColorSpace gray = ColorSpace.getInstance(ColorSpace.CS_GRAY);
		// Filters the buffer in place, with the gray space as the source and the buffer's own
		// color space as the destination.
		new ColorConvertOp(gray, target.getColorModel().getColorSpace(), null).filter(target, target);
		return target;
	}
}
