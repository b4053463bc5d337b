package solvedex.opengeodb.io;

import com.google.kml.Container;
import com.google.kml.Document;
import com.google.kml.Folder;
import com.google.kml.KMLWriter;
import com.google.kml.LineString;
import com.google.kml.Placemark;

import solvedex.traffic.formats.LatLongCoordinate;
import solvedex.traffic.network.GCNetworkPoint;
import solvedex.traffic.network.GCNetworkRoute;
import solvedex.traffic.network.GCNetworkSegment;

import java.io.File;
import java.util.function.BiConsumer;

public class GCNetworkKML {
	
	/**
	 * Optional hook, called for each segment placemark after its ID, name and description are set
	 * and before its line is attached, so it may overwrite them.
	 */
	public BiConsumer<GCNetworkSegment, Placemark> setSegmentData;

	public void printPointsAndSegments(
			File kml,
			Iterable<GCNetworkPoint> points, 
			Iterable<GCNetworkSegment> segments
	) throws Exception {
		Document doc = this.toDocumentPointsAndSegments(points, segments);
		KMLWriter.print(doc, kml);
	}
	
	public void printRoutes(
			File kml,
			Iterable<GCNetworkRoute> routes
	) throws Exception {
		Document doc = new Document();
		for(GCNetworkRoute rt : routes) {
			// Each route gets its own folder, named by the route's sourceID, that holds its
			// segments.
			Folder f = doc.addFolder(rt.sourceID);
			for(GCNetworkSegment s : rt.segments()) {
				this.addGCNetworkSegment(s, f);
			}
		}
		KMLWriter.print(doc, kml);
	}

	public Document toDocumentPointsAndSegments(
			Iterable<GCNetworkPoint> points, 
			Iterable<GCNetworkSegment> segments
	) {
		// create a new KML doc
		Document doc = new Document();
		// Points may be null and are then skipped; segments must not be null.
		if(points != null) {
			for(GCNetworkPoint p : points) {
				doc.addPlacemarkPoint(p.sourceID, p.getCoordinate().latitude, p.getCoordinate().longitude, p.getIDAsString(), null, null, false);
			}
		}
		// Network segments
		for(GCNetworkSegment s : segments ) {
			this.addGCNetworkSegment(s, doc);
		}
		return doc;
	}
	
	private void addGCNetworkSegment(GCNetworkSegment s, Container target) {
		LineString subLine = new LineString();
		// The arrays are sized from getNumberOfPoints, so iterating the segment must yield no more
		// coordinates than that count.
		subLine.setNumberOfPoint(s.getNumberOfPoints());
		int i = 0;
		for(LatLongCoordinate point : s ) {
			subLine.lat[i] = point.latitude;
			subLine.lon[i] = point.longitude;
			i++;
		}
		Placemark l = target.addPlacemark();
		l.id = s.getIDAsString();
		l.name = s.sourceID;
		l.description = s.attributes != null ? s.attributes.description : null;
		if(setSegmentData != null) {
			setSegmentData.accept(s, l);
		}
		l.object = subLine;
	}
}
