/*
 * Converts geographic geometry into SVG drawings in a local pixel frame. toSVG for a GeoJSON
 * feature passes each consecutive coordinate pair to SVGBuilder. SVGBuilder projects the pair
 * through LatLngToPixel centred on the feature, adds a line and a marker circle, and tracks the
 * pixel extent in PixelBoundingBox. On close it sets the viewBox to that extent plus 10 px
 * padding. toSVG for a network segment draws one line between origin and destination with coloured
 * end markers, and the static print methods hand a result to SVGPrinter.
 */
package com.wellalin.trafficserver.screens;

import com.ixnovia.apputils.LatLngPoint;
import com.ixnovia.apputils.PointXY;
import com.ixnovia.apputils.PointXYMath;
import com.ixnovia.io.json.GeoJSONFeature;
import com.ixnovia.io.json.GeoJSONParser;
import com.ixnovia.math.BoundingBox;
import com.ixnovia.math.LatLngToPixel;

import solvedex.traffic.formats.CoordinateObject;
import solvedex.traffic.formats.LatLongCoordinate;
import solvedex.traffic.network.GCNetworkSegment;

import java.io.File;
import java.io.PrintWriter;

import org.w3c.svg.SVG;
import org.w3c.svg.SVGCircle;
import org.w3c.svg.SVGLine;
import org.w3c.svg.SVGPrinter;

public class SVGNetworkObjectBuilder {

	public SVG toSVG(GeoJSONFeature feature)
	{		
		SVGBuilder svgBuilder = new SVGBuilder(feature.getCenter());
		
		// Only LineString and MultiLineString add content; for other types close derives the
		// viewBox from a bounding box that has seen no points.
		switch (feature.geometry.getEnum()) {
		case LineString:
		{
			GeoJSONParser.LineString line = (GeoJSONParser.LineString) feature.geometry;
			
			
			// Starting at 1 joins point i to point i-1, passing the later point first; a line with
			// fewer than two coordinates draws nothing.
			for (int i = 1; i < line.coordinates.size(); i++)
			{
				// A single LineString never calls startLine, so it is drawn in the default black.
				svgBuilder.addLineSegment(line.coordinates.get(i), 
						line.coordinates.get(i-1));
				
			}
		}
			break;
			
		case MultiLineString:
		{
			GeoJSONParser.MultiLineString lines = (GeoJSONParser.MultiLineString)feature.geometry;
			
			int lineID = 0;
			String[] colors = new String[] {"blue", "red", "green", "yellow"};
			
			for (GeoJSONParser.LineString line : lines)
			{
				// Colours cycle through four entries, so the fifth line is blue again; startLine
				// also resets the counter that decides which end gets a marker.
				svgBuilder.startLine(colors[lineID]);
				
				lineID++;
				if (lineID == colors.length)
					lineID = 0;
				
				for (int i = 1; i < line.coordinates.size(); i++)
				{
					svgBuilder.addLineSegment(line.coordinates.get(i), 
							line.coordinates.get(i-1));
				}				
			}
		}
			break;
			
		default:
			break;
		}
		
		svgBuilder.close();
		
		return svgBuilder.svg;
	}
	
	public static void print(SVG svg, File svgFile) throws Exception
	{
		SVGPrinter printer = new SVGPrinter();
		printer.print(svg, svgFile);
	}
	
	public static void print(SVG svg, PrintWriter out)
	{
		SVGPrinter printer = new SVGPrinter();
		printer.print(svg, out);
	}
	
	static class SVGBuilder implements AutoCloseable
	{
		final SVG svg = new SVG();
		
		private final PixelBoundingBox bbPixels = new PixelBoundingBox();
		
		private LatLngToPixel toP;
		
		private int lines = 0;
		
		private String lineColor = "black";
		
		SVGBuilder(LatLngPoint latLngPoint)
		{
			toP = new LatLngToPixel(latLngPoint);
			// Same scale settings as toSVG(GCNetworkSegment), so both kinds of drawing share one
			// pixel scale.
			toP.setMetersPerPixel(1.0, -1.0);
		}
		
		/**
		 * Must run after every segment is added; e.g. an x extent of 100 to 300 gives a viewBox
		 * min x of 90 and a width of 220.
		 */
		@Override
		public void close()
		{
			//10px padding
			
			svg.viewBox.min.set(
					bbPixels.Min.getX() - 10,
					bbPixels.Min.getY() - 10);

			svg.viewBox.height = Math.abs(bbPixels.Max.getY() - bbPixels.Min.getY()) + 20;
			svg.viewBox.width = Math.abs(bbPixels.Max.getX() - bbPixels.Min.getX()) + 20;
		}
		
		public void startLine(String color)
		{
			this.lineColor = color;
			lines = 0;
		}
		
		public void addLineSegment(double[] longLat1, double[] longLat2)
		{
			// GeoJSON positions are [longitude, latitude], so the indices are swapped to build
			// LatLngPoint(lat, lng).
			LatLngPoint p1 = new LatLngPoint(longLat1[1], longLat1[0]);
			LatLngPoint p2 = new LatLngPoint(longLat2[1], longLat2[0]);
			
			PointXY XY1 = toP.getPixelXY(p1);				
			PointXY XY2 = toP.getPixelXY(p2);
			
			bbPixels.add(XY1);
			bbPixels.add(XY2);
					
			SVGLine line = new SVGLine();
			line.stroke = this.lineColor;
			line.stroke_width = 2.0;
			line.p1.set(XY1);
			line.p2.set(XY2);					
			
			svg.body.add(line);
			
			// create a point along the path
			
			SVGCircle p = new SVGCircle();
			
			p.stroke = "black";
			p.stroke_width = 3;
			p.fill = "red";
			p.r = 10.0;
			
			// The first segment of a line marks its second argument, the earlier point; each later
			// segment marks its first argument, the later point.
			if (lines > 0)
				p.c.set(XY1);
			else
				p.c.set(XY2);
			
			svg.body.add(p);
			
			lines++;
		}
	}
	
	private static LatLngPoint toLatLngPoint(CoordinateObject c)
	{			
		LatLongCoordinate llh = c.getCoordinate();
		
		return new LatLngPoint(
				llh.latitude,
				llh.getLongitude());
	}
	
	public SVG toSVG(GCNetworkSegment segment)
	{
		// The box covers just the two end points, and the projection is centred on its middle.
		BoundingBox bb = new BoundingBox();
		
		bb.add(segment.getOrigin().getCoordinate().toLatLngHeight());
		bb.add(segment.getDestination().getCoordinate().toLatLngHeight());		
		
		LatLngToPixel toP = new LatLngToPixel(bb.getCenterLatLng());
		toP.setMetersPerPixel(1.0, -1.0);
		
		PointXY min = toP.getPixelXY(bb.getBottomLeft());
		PointXY max = toP.getPixelXY(bb.getTopRight());
		
		PointXY XY1 = toP.getPixelXY(toLatLngPoint(segment.getOrigin()));
		PointXY XY2 = toP.getPixelXY(toLatLngPoint(segment.getDestination()));
		
		SVG svg = new SVG();
		svg.viewBox.min.set(
				min.getX() - 10,
				Math.min(min.getY(), max.getY()) - 10);
		svg.viewBox.height = Math.abs(max.getY() - min.getY()) + 20;
		svg.viewBox.width = Math.abs(max.getX() - min.getX()) + 20;
		
		SVGLine line = new SVGLine();
		line.stroke = "black";
		line.stroke_width = 2.0;
		line.p1.set(XY1);
		line.p2.set(XY2);
		
		SVGCircle c = new SVGCircle();
		c.stroke = "black";
		c.stroke_width = 4;
		c.fill = "black";
		c.r = 3.0;
		
		SVGCircle p1 = new SVGCircle();
		p1.stroke = "black";
		p1.stroke_width = 3;
		p1.fill = "blue";
		p1.r = 10.0;
		p1.c.set(XY1);

		SVGCircle p2 = new SVGCircle();
		p2.stroke = "black";
		p2.stroke_width = 3;
		p2.fill = "red";
		p2.r = 10.0;
		p2.c.set(XY2);
		
		// Painted in this order, so the blue origin and red destination markers sit on top of the
		// line.
		svg.body.add(c);
		svg.body.add(line);
		svg.body.add(p1);
		svg.body.add(p2);
	
		return svg;
	}
	
	static class PixelBoundingBox 
	{
		/**
		 * Starts inverted so the first point added sets both corners.
		 */
		private PointXY Min = PointXYMath.newPointXY(Double.MAX_VALUE, Double.MAX_VALUE);
		private PointXY Max = PointXYMath.newPointXY(-Double.MAX_VALUE, -Double.MAX_VALUE);
		
		public void add(PointXY p)
		{
			// Each axis is checked on its own, so Min and Max can mix coordinates from different
			// points.
			if (p.getX() < Min.getX())
				Min.set(p.getX(), Min.getY());
			
			if (p.getY() < Min.getY())
				Min.set(Min.getX(), p.getY());
			
			if (p.getX() > Max.getX())
				Max.set(p.getX(), Max.getY());
			
			if (p.getY() > Max.getY())
				Max.set(Max.getX(), p.getY());
		}
	}
}
