/*
 * Turns an SVG model into SVG 1.1 markup: an XML declaration and doctype, an svg root with the
 * viewBox, then one empty element per body shape in list order, each followed by its stroke and
 * fill attributes. Only lines and circles are handled. Every coordinate passes through number,
 * which rounds to three decimals and never uses an exponent. The file overload writes through the
 * PrintWriter overload and turns a silent PrintWriter error into an IOException.
 */
package org.w3c.svg;

import com.ixnovia.io.StringTool;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;

/**
 * Writes an SVG as a standalone SVG 1.1 document.
 */
public class SVGPrinter {

	public static final String NAMESPACE = "http://www.w3.org/2000/svg";

	public void print(SVG svg, File file) throws IOException {
		try (PrintWriter out = new PrintWriter(file, StandardCharsets.UTF_8)) {
			print(svg, out);
			// PrintWriter swallows IOExceptions, so the error flag is the only sign that a write
			// failed; try-with-resources still closes the file when this throws.
			if (out.checkError()) {
				throw new IOException("Writing " + file + " failed");
			}
		}
	}

	public void print(SVG svg, PrintWriter out) {
		out.print("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n");
		out.print("<!DOCTYPE svg PUBLIC \"-//W3C//DTD SVG 1.1//EN\" \"http://www.w3.org/Graphics/SVG/1.1/DTD/svg11.dtd\">\n");
		out.print("<svg xmlns=\"" + NAMESPACE + "\" version=\"1.1\"");
		out.print(" viewBox=\"" + number(svg.viewBox.min.getX()) + " " + number(svg.viewBox.min.getY()) + " "
				+ number(svg.viewBox.width) + " " + number(svg.viewBox.height) + "\">\n");
		for (SVG.Shape shape : svg.body) {
			out.print("  ");
			if (shape instanceof SVGLine) {
				SVGLine l = (SVGLine) shape;
				out.print("<line x1=\"" + number(l.p1.getX()) + "\" y1=\"" + number(l.p1.getY())
						+ "\" x2=\"" + number(l.p2.getX()) + "\" y2=\"" + number(l.p2.getY()) + "\"");
			} else if (shape instanceof SVGCircle) {
				SVGCircle c = (SVGCircle) shape;
				out.print("<circle cx=\"" + number(c.c.getX()) + "\" cy=\"" + number(c.c.getY()) + "\" r=\"" + number(c.r) + "\"");
			} else {
				// Shapes before this one are already written, so the output is left partly
				// written.
				throw new IllegalArgumentException("Not an SVG shape: " + shape.getClass().getName());
			}
			printPresentation(shape, out);
			out.print("/>\n");
		}
		out.print("</svg>\n");
		out.flush();
	}

	private void printPresentation(SVG.Shape shape, PrintWriter out) {
		if (shape.stroke != null) {
			out.print(" stroke=\"" + StringTool.toXML(shape.stroke) + "\" stroke-width=\"" + number(shape.stroke_width) + "\"");
		}
		if (shape.fill != null) {
			out.print(" fill=\"" + StringTool.toXML(shape.fill) + "\"");
		}
	}

	/** up to three decimals, no exponent: SVG numbers may not be written as 1.0E7 in every viewer */
	private static String number(double value) {
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			throw new IllegalArgumentException("Not an SVG number: " + value);
		}
		// For example, 1.23456 gives 1.235, and 1.0E7 gives 10000000.
		return BigDecimal.valueOf(value).setScale(3, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
	}
}
