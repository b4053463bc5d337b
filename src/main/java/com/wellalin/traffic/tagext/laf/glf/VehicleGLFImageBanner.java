/*
 * Stamps a text banner onto a vehicle image and saves it as a JPEG. The public addBanner turns the
 * vehicle, its logging position and its group data into four lines. The lines overload then loads
 * the background image and stacks it with a filled box and one text layer per line in a
 * LayerComposition. It renders that offscreen and encodes it to JPEG bytes, which are then written
 * to the output file. Font, spacing and colours come from the options object that the constructor
 * creates.
 */
package com.wellalin.traffic.tagext.laf.glf;

import com.sun.glf.Anchor;
import com.sun.glf.FillRenderer;
import com.sun.glf.ImageLayer;
import com.sun.glf.Layer;
import com.sun.glf.LayerComposition;
import com.sun.glf.Position;
import com.sun.glf.ShapeLayer;
import com.sun.glf.TextAlignment;
import com.sun.glf.TextLayer;
import com.sun.glf.util.CompositionComponent;
import com.sun.glf.util.ImageEncoder;
import com.sun.glf.util.JPEGEncoder;
import com.sun.glf.util.Toolbox;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleTextGraphics;
import com.wellalin.traffic.tagext.laf.LocationLabeling;
import com.wellalin.traffic.tagext.laf.VehicleImageBanner;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

/**
 * add banner to vehicle image using GLF.
 */
public class VehicleGLFImageBanner extends VehicleImageBanner {

	/**
	 * Adds banner colours to the inherited options: the text is drawn in foregroundColor over a
	 * box filled with backgroundColor.
	 */
	public class VehicleGLFImageBannerOptions extends VehicleImageBannerOptions {
		public Color foregroundColor = Color.white;
		public Color backgroundColor = Color.darkGray;
	}
	
	/**
	 * The cast holds because the constructor stores a VehicleGLFImageBannerOptions in options; any
	 * other subtype placed there would make it throw ClassCastException.
	 */
	public VehicleGLFImageBannerOptions getOptions() {
		return (VehicleGLFImageBannerOptions) options;
	}
	
	public VehicleGLFImageBanner() {
		options = new VehicleGLFImageBannerOptions();
	}
	
	private byte[] compositionToJPEGBytes(LayerComposition cmp) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
	        CompositionComponent comp= new CompositionComponent(cmp);
	        // Prepares the offscreen image, which getOffscreen reads back for encoding below.
	        comp.prepareOffscreen();
	        
	        // Encode the rendered composition as JPEG bytes
	        ImageEncoder encoder = new JPEGEncoder();
	        encoder.encode(comp.getOffscreen(), out);
			
	        out.flush();

	        return out.toByteArray();
	        
        } finally {
        	out.close();
        }
		
	}

	private void writeBytesToFile(byte[] data, File fileName) throws Exception {
		// FileOutputStream truncates an existing file, so the output replaces any earlier content;
		// the stream is closed in finally even when the write fails.
		FileOutputStream out = new FileOutputStream(fileName);
		try {
	        out.write(data);
	        out.flush();
		} finally {
        	out.close();
		}
	}

	private Layer createTextLayer(LayerComposition cmp, float x, float y, String text, String fontName, int fontSize, Color fontColor) {
        
        // A null line becomes empty text. Each line is anchored by its top-left corner at (x, y),
        // gets the full composition width as its layout width, and is left aligned.
        Layer layer = new TextLayer(cmp, 
							        text == null ? "" : text,
							        new Font(fontName, Font.PLAIN, fontSize),
							        new FillRenderer(fontColor),
							        new Position(Anchor.TOP_LEFT, x, y), 
							        (float) cmp.getSize().getWidth(),
							        TextAlignment.LEFT);
		
		return layer;
		
	}

	private Layer createPointLayer(LayerComposition cmp, float posx, float posy, int width, int height, Color color) {
	
		// A filled rectangle of width by height pixels, with its top-left corner at (posx, posy).
		final Rectangle graphic = new Rectangle(width, height);
		final Position graphicPosition = new Position(Anchor.TOP_LEFT, posx, posy);
		return new ShapeLayer(cmp, graphic, new FillRenderer(color), graphicPosition);
		
	}

	private byte[] addBanner(File backgroundImg, String[] lines) throws Exception {
 
        BufferedImage base = Toolbox.loadImage(backgroundImg, BufferedImage.TYPE_INT_RGB);
        
        // Get 'base' dimensions
        Dimension size = new Dimension(base.getWidth(), base.getHeight());
        
        // Create composition
        final LayerComposition composition = new LayerComposition(size);
        composition.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
 
        // Slot 0 holds the image, slot 1 the background box, and slots 2 onward one text layer per
        // line. The box is created after the loop because its height depends on the total text
        // height.
        final Layer[] layers = new Layer[lines.length+2];
        
        // Base image as the first layer
        layers[0] = new ImageLayer(composition, base);
        // lineStartTop is the top of the next line and ends up as the banner height. Example:
        // lineSpacing 4, fontSize 12 and four lines put the tops at 4, 20, 36 and 52 and leave 68,
        // so the box is 68 pixels tall.
        int lineStartTop = options.lineSpacing;
        for (int i=0; i<lines.length; i++) {
        	layers[i+2] = createTextLayer(composition, 2, lineStartTop, lines[i], options.fontName, options.fontSize, getOptions().foregroundColor);
        	lineStartTop += options.fontSize + options.lineSpacing;
        }

        // The box spans the full width of the base image layer.
        final int width = (int) Math.round(layers[0].getBounds().getWidth());

        // add a box
        layers[1] = createPointLayer(composition, 0, 0, width, lineStartTop, getOptions().backgroundColor);
        
        composition.setLayers(layers);
 
		return compositionToJPEGBytes(composition);

	}

	private byte[] addBanner(File backgroundFile, LoggingPosition lp, Vehicle veh) throws Exception {

		VehicleTextGraphics vtg = new VehicleTextGraphics();
	    vtg.setVehicle(veh);

		final SimpleDateFormat sdf = TimeUtils.simpleDateFormat("yyyy/MM/dd HH:mm:ss");
	    final DecimalFormat df0 = new DecimalFormat("0");
	    final DecimalFormat df1 = new DecimalFormat("0.0");

	    // create lines
        final String[] lines = new String[4];
        lines[0] = sdf.format(veh.getDate()) + "  Serial: " + veh.getId();
        lines[1] = LocationLabeling.toDescDirtoLane(lp);
        lines[2] = "GVW: " + df1.format(veh.grossMass()) + "  Speed: " + df0.format(veh.getSpeed()) + "  Class: " + veh.getVehicleClass();
        
        lines[3] = "Groups: " + vtg.getGroupPattern() + "   ";
        for (int i=0; i<veh.numberOfGroups(); i++) {
        	lines[3] = lines[3] + " " + df1.format(veh.getGroup(i).getMass());
        }
        lines[3] = lines[3] + "    " + vtg.toString();
        
        // now generate image
        return addBanner(backgroundFile, lines);
	
	}

	@Override
	public void addBanner(File backgroundFile, File outputFile, LoggingPosition lp, Vehicle veh) throws Exception {
		// The whole image is built in memory first, so the output file is opened only after
		// rendering and encoding succeed.
		byte[] bytes = addBanner(backgroundFile, lp, veh);
        writeBytesToFile(bytes, outputFile);
	}
	
	/**
	 * Writes a banner made from caller-supplied lines instead of vehicle data.
	 */
	private void addBanner(File backgroundFile, File outputFile, String[] lines) throws Exception {
		byte[] bytes = addBanner(backgroundFile, lines);
        writeBytesToFile(bytes, outputFile);
	}

}
