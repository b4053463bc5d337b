package com.google.kml;

import com.ixnovia.io.StringTool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;

/**
 * Writes KML 2.2 (OGC 07-147r2) as UTF-8. The XML declaration and the &lt;kml&gt; root are written
 * before the first element, and close() ends the root. A KML file holds one root feature: a
 * Document or Folder printed first is that feature; when a style, placemark or line is printed
 * first, a &lt;Document&gt; is opened to hold everything printed, and close() ends it. The
 * underlying stream is flushed by close() but left open for its owner to close.
 */
public class KMLWriter {

	public static final String NAMESPACE = "http://www.opengis.net/kml/2.2";

	/**
	 * NOT_STARTED until the first print. ROOT_PRINTED after a Document or Folder, after which any
	 * print fails. IN_DOCUMENT after a style or placemark opened the implicit Document. CLOSED
	 * after close().
	 */
	private enum State { NOT_STARTED, ROOT_PRINTED, IN_DOCUMENT, CLOSED }

	private final PrintWriter out;
	private State state = State.NOT_STARTED;

	public KMLWriter(OutputStream out) {
		// UTF-8 here matches the encoding named in the XML declaration.
		this(new OutputStreamWriter(out, StandardCharsets.UTF_8));
	}

	public KMLWriter(Writer out) {
		// This PrintWriter has no autoflush and never throws on a failed write; close() checks for
		// errors instead.
		this.out = out instanceof PrintWriter ? (PrintWriter) out : new PrintWriter(out);
	}

	/**
	 * Writes the document as a whole KML file.
	 */
	public static void print(Document doc, File file) throws IOException {
		// close() flushes but leaves os open, so the try block closes the file.
		try (OutputStream os = new FileOutputStream(file)) {
			KMLWriter writer = new KMLWriter(os);
			writer.printDocument(doc);
			writer.close();
		}
	}

	public void printDocument(Document doc) {
		// startRoot must run first: it writes the header and refuses a second root.
		startRoot(true);
		printContainer("Document", doc);
	}

	public void printFolder(Folder folder) {
		startRoot(true);
		printContainer("Folder", folder);
	}

	public void printStyle(Style style) {
		startRoot(false);
		writeStyle(style, "  ");
	}

	public void printPlacemark(Placemark placemark) {
		startRoot(false);
		writePlacemark(placemark, "  ");
	}

	/**
	 * A geometry stands in KML only inside a placemark, so the line is written in one of its own.
	 */
	public void printLineString(LineString line) {
		Placemark p = new Placemark();
		p.object = line;
		printPlacemark(p);
	}

	/**
	 * Ends the KML root and flushes; an error writing any part of the file is thrown here.
	 */
	public void close() {
		if (state == State.CLOSED) {
			return;
		}
		if (state == State.NOT_STARTED) {
			// Nothing was printed: the header and closing tag still make a valid, empty KML file.
			writeHeader();
		} else if (state == State.IN_DOCUMENT) {
			// Ends the Document that startRoot opened for loose styles and placemarks.
			out.print("</Document>\n");
		}
		out.print("</kml>\n");
		// Set before the error check, so a second close() returns quietly instead of throwing
		// again.
		state = State.CLOSED;
		out.flush();
		// Reports any write failure since the writer was made, not only one from this flush.
		if (out.checkError()) {
			throw new UncheckedIOException(new IOException("Writing the KML failed"));
		}
	}

	// -----------------------------------------------------------------
	// Private part
	// -----------------------------------------------------------------

	private void startRoot(boolean isContainer) {
		switch (state) {
		case NOT_STARTED:
			writeHeader();
			if (isContainer) {
				state = State.ROOT_PRINTED;
			} else {
				out.print("<Document>\n");
				state = State.IN_DOCUMENT;
			}
			break;
		case IN_DOCUMENT:
			// Further styles, placemarks and containers all go inside the implicit Document.
			break;
		case ROOT_PRINTED:
			throw new IllegalStateException("A KML file holds one root feature, and it has been printed");
		case CLOSED:
			throw new IllegalStateException("The KML writer is closed");
		}
	}

	private void writeHeader() {
		out.print("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		out.print("<kml xmlns=\"" + NAMESPACE + "\">\n");
	}

	private void printContainer(String element, Container c) {
		// Inside the implicit Document a container is nested one level deeper.
		String indent = state == State.IN_DOCUMENT ? "  " : "";
		writeContainer(element, c, indent);
	}

	/**
	 * Feature elements come in the schema's order: name, then the styles, then the contained
	 * features.
	 */
	private void writeContainer(String element, Container c, String indent) {
		out.print(indent + "<" + element + ">\n");
		String inner = indent + "  ";
		writeText(inner, "name", c.name);
		if (c instanceof Document) {
			for (Style s : ((Document) c).getStyles()) {
				writeStyle(s, inner);
			}
		}
		for (Object f : c.getFeatures()) {
			if (f instanceof Placemark) {
				writePlacemark((Placemark) f, inner);
			} else {
				// Only Folder and Placemark entries are expected; any other type throws
				// ClassCastException.
				writeContainer("Folder", (Folder) f, inner);
			}
		}
		out.print(indent + "</" + element + ">\n");
	}

	private void writeStyle(Style s, String indent) {
		out.print(indent + "<Style" + idAttribute(s.id) + ">\n");
		String inner = indent + "  ";
		// An IconStyle without href is still written, as an element without an Icon.
		if (s.iconStyle != null) {
			out.print(inner + "<IconStyle>\n");
			if (s.iconStyle.href != null) {
				out.print(inner + "  <Icon>\n");
				writeText(inner + "    ", "href", s.iconStyle.href);
				out.print(inner + "  </Icon>\n");
			}
			out.print(inner + "</IconStyle>\n");
		}
		if (s.lineStyle != null) {
			out.print(inner + "<LineStyle" + idAttribute(s.lineStyle.id) + ">\n");
			writeText(inner + "  ", "color", s.lineStyle.getColor());
			// Width is always written; the default is 1 pixel.
			writeText(inner + "  ", "width", Integer.toString(s.lineStyle.width));
			out.print(inner + "</LineStyle>\n");
		}
		out.print(indent + "</Style>\n");
	}

	private void writePlacemark(Placemark p, String indent) {
		out.print(indent + "<Placemark" + idAttribute(p.id) + ">\n");
		String inner = indent + "  ";
		writeText(inner, "name", p.name);
		if (p.description != null) {
			// CDATA keeps HTML in the balloon text as it is
			out.print(inner + "<description><![CDATA[" + p.description.replace("]]>", "]]]]><![CDATA[>") + "]]></description>\n");
		}
		if (p.styleUrl != null) {
			// "band_2" is written as "#band_2"; "styles.kml#band_2" is kept as it is.
			writeText(inner, "styleUrl", p.styleUrl.indexOf('#') >= 0 ? p.styleUrl : "#" + p.styleUrl);
		}
		if (p.object instanceof Point) {
			writePoint((Point) p.object, inner);
		} else if (p.object instanceof LineString) {
			writeLineString((LineString) p.object, inner);
		} else if (p.object != null) {
			throw new IllegalArgumentException("Not a KML geometry: " + p.object.getClass().getName());
		}
		out.print(indent + "</Placemark>\n");
	}

	private void writePoint(Point point, String indent) {
		out.print(indent + "<Point" + idAttribute(point.id) + ">\n");
		if (point.extrude) {
			writeText(indent + "  ", "extrude", "1");
		}
		writeText(indent + "  ", "coordinates", coordinate(point.coordinate.latitude, point.coordinate.longitude, point.coordinate.altitude));
		out.print(indent + "</Point>\n");
	}

	/**
	 * The schema's order: extrude, tessellate, altitudeMode, coordinates.
	 */
	private void writeLineString(LineString line, String indent) {
		out.print(indent + "<LineString>\n");
		String inner = indent + "  ";
		if (line.extrude) {
			writeText(inner, "extrude", "1");
		}
		if (line.tessellate) {
			writeText(inner, "tessellate", "1");
		}
		writeText(inner, "altitudeMode", line.altitudeMode);
		StringBuilder coords = new StringBuilder();
		// A null lat gives an empty coordinates element; lon must hold at least as many values as
		// lat.
		int n = line.lat == null ? 0 : line.lat.length;
		for (int i = 0; i < n; i++) {
			if (i > 0) {
				coords.append(' ');
			}
			// A missing or short height array gives height 0 for those vertices.
			double h = line.height != null && i < line.height.length ? line.height[i] : 0;
			coords.append(coordinate(line.lat[i], line.lon[i], h));
		}
		writeText(inner, "coordinates", coords.toString());
		out.print(indent + "</LineString>\n");
	}

	/** KML orders a tuple as longitude,latitude,altitude */
	private static String coordinate(double lat, double lon, double height) {
		// Latitude 51.5, longitude -0.12, height 0 gives "-0.12,51.5,0".
		return number(lon) + "," + number(lat) + "," + number(height);
	}

	private static String number(double value) {
		// -0.0 == 0 holds, so it also prints "0". NaN and infinity are kept apart because
		// BigDecimal.valueOf throws NumberFormatException on them.
		if (value == 0 || Double.isNaN(value) || Double.isInfinite(value)) {
			return value == 0 ? "0" : Double.toString(value);
		}
		// Never exponent notation: 100.0 gives "100" and 1.0E-7 gives "0.0000001".
		return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
	}

	private void writeText(String indent, String element, String value) {
		// A null value leaves the element out.
		if (value != null) {
			out.print(indent + "<" + element + ">" + StringTool.toXML(value) + "</" + element + ">\n");
		}
	}

	private static String idAttribute(String id) {
		// A null id writes no attribute.
		return id == null ? "" : " id=\"" + StringTool.toXML(id) + "\"";
	}
}
