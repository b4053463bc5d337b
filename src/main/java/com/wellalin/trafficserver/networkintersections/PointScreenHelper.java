/*
 * Gathers everything a screen needs about one network point: the point itself, its owner, the
 * segments that end at it, and up to 100 points within a radius. Point and segment lookups go
 * through the TrafficServer's OpenGeo stores, always scoped to its OpenGeo network ID. Calling
 * addExtendedObjects, which create does when asked, fills the intersection list and the id-keyed
 * maps with the nearby points, their segments and those segments' end points.
 * printExtendedPointsAndSegments writes those collections as one GeoJSON feature collection, so it
 * shows nothing until addExtendedObjects has run.
 */
package com.wellalin.trafficserver.networkintersections;

import com.wellalin.trafficserver.TrafficServer;
import com.wellalin.trafficserver.screens.SegmentTextWidget;
import com.wellalin.trafficserver.search.SpatialSearchPoints;
import com.ixnovia.io.json.GeoJSONWriter;

import solvedex.domod.SolveDexOrganization;
import solvedex.opengeodb.io.GCNetworkObjectGeoJsonPrinter;
import solvedex.traffic.formats.CoordinateObject;
import solvedex.traffic.formats.LatLongCoordinate;
import solvedex.traffic.network.GCNetworkPoint;
import solvedex.traffic.network.GCNetworkSegment;
import solvedex.traffic.network.GCNetworkStation;

import java.io.IOException;
import java.io.Writer;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PointScreenHelper  implements CoordinateObject{
	
	/**
	 * Loads the point by ID, then builds the helper; addExtendedObjects runs only when the flag is
	 * set, so without it the extended collections stay empty.
	 */
	public static PointScreenHelper create(TrafficServer trafficServer, long pointID, double radiusM, boolean addExtendedObjects) throws Exception{
		GCNetworkPoint pt=getPoint(trafficServer, pointID);
		PointScreenHelper result=new PointScreenHelper(trafficServer, pt, radiusM);
		if(addExtendedObjects){result.addExtendedObjects();}
		return result;
	}
	
	/**
	 * Looks the ID up in the point store of the server's current OpenGeo network; whatever the
	 * store returns, null included, is passed back as is.
	 */
	public static GCNetworkPoint getPoint(TrafficServer trafficServer, long intID) throws Exception{
		return trafficServer.getPsOpenGeo().getPsPoints().getItem(trafficServer.getOpenGeoNetworkID(), intID);
	}

	private final TrafficServer trafficServer;
	public final GCNetworkPoint pt;
	public final List<GCNetworkSegment> input_segments;
	public final List<GCNetworkSegment> output_segments;
	final public List<GCNetworkPoint> nearbyPoints;
	public final SegmentTextWidget segText;
	public final DecimalFormat df5;
	
	/**
	 * Both segment lists come from the same query and differ only in the end selector, 1 for
	 * input_segments and 2 for output_segments.
	 */
	public PointScreenHelper(TrafficServer ts, GCNetworkPoint pt, double radiusM) throws Exception {
		owner=ts.getPsNetworkOwners().getOwner(pt.owner);
		this.pt=pt;
		this.trafficServer=ts;
		input_segments=ts.getPsOpenGeo().getPsSegments().getSegmentsWithEndPoint(ts.getOpenGeoNetworkID(), pt.getAsLong(), 1);
		output_segments=ts.getPsOpenGeo().getPsSegments().getSegmentsWithEndPoint(ts.getOpenGeoNetworkID(), pt.getAsLong(), 2);
		SpatialSearchPoints spatial=new SpatialSearchPoints();
		// Caps the spatial search at 100 results, so a large radius in a dense area still yields
		// at most 100 nearby points.
		spatial.MAX_SIZE=100;
		spatial.init(ts,null);
		nearbyPoints=spatial.get(pt.getCoordinate(), radiusM);
		segText=new SegmentTextWidget();
		df5=new DecimalFormat("0.000000");
	}

	/**
	 * Starts empty, so intersections() returns an empty list until addExtendedObjects replaces it.
	 */
	private List<GCNetworkStation> intersections=new ArrayList<>();
	
	/**
	 * Keyed by the object's long ID, so a point or segment reached from several neighbours is
	 * stored only once.
	 */
	private Map<Long, GCNetworkPoint> extendedPoints=new HashMap<>();
	private Map<Long, GCNetworkSegment> extendedInputSegments=new HashMap<>();
	private Map<Long, GCNetworkSegment> extendedOutputSegments=new HashMap<>();
	
	@Override
	public LatLongCoordinate getCoordinate() {
		return pt.getCoordinate();
	}
	
	/**
	 * The centre point goes in first; the intersection query is limited to 200 around it.
	 */
	public void addExtendedObjects()throws Exception {
		extendedPoints.put(pt.getAsLong(), pt);
		intersections=trafficServer.getPsOpenGeo().getPsIntersections().getAllIntersections(trafficServer.getOpenGeoNetworkID(),pt, 200);
		
		for(GCNetworkPoint p:nearbyPoints){
			extendedPoints.put(p.getAsLong(), p);
			
			// Here end selector 1 fills the output map and 2 the input map.
			List<GCNetworkSegment> outputs=trafficServer.getPsOpenGeo().getPsSegments().getSegmentsWithEndPoint(trafficServer.getOpenGeoNetworkID(), p.getAsLong(), 1);
			List<GCNetworkSegment> inputs=trafficServer.getPsOpenGeo().getPsSegments().getSegmentsWithEndPoint(trafficServer.getOpenGeoNetworkID(), p.getAsLong(), 2);
			for(GCNetworkSegment s:outputs){
				extendedOutputSegments.put(s.getAsLong(), s);
			}
			for(GCNetworkSegment s:inputs){
				extendedInputSegments.put(s.getAsLong(), s);
			}
		}
		
		// Second pass: pulls in the far end of every collected segment, so points just outside the
		// radius still appear with their segments.
		for(GCNetworkSegment s:extendedInputSegments.values()){
			addToPoints(s.getOriginPointID(), extendedPoints);
			addToPoints(s.getDestinationPointID(), extendedPoints);
		}
		for(GCNetworkSegment s:extendedOutputSegments.values()){
			addToPoints(s.getOriginPointID(), extendedPoints);
			addToPoints(s.getDestinationPointID(), extendedPoints);
		}
		
	}
	
	public Iterable<GCNetworkPoint> extendedPoints(){
		return extendedPoints.values();
	}
	
	public Iterable<GCNetworkStation> intersections(){
		return intersections;
	}
	
	public Iterable<GCNetworkSegment> extendedSegments(boolean inputOrOutput){
		return inputOrOutput?extendedInputSegments.values():extendedOutputSegments.values();
	}
	
	public final SolveDexOrganization owner;
	public String getOwnerString(){
		// Owner 0 gives an empty string; an owner ID with no organization record falls back to the
		// raw number.
		if(pt.owner==0)return "";
		return owner!=null?owner.getName():Long.toString(pt.owner);
	}
	
	/**
	 * Skips IDs already in the map to save a store lookup; an ID the store cannot resolve is
	 * silently left out.
	 */
	private void addToPoints(long ID, Map<Long, GCNetworkPoint> result)throws Exception{
		if(result.containsKey(ID))return;
		GCNetworkPoint p=trafficServer.getPsOpenGeo().getPsPoints().getItem(trafficServer.getOpenGeoNetworkID(), ID);
		if(p!=null){
			result.put(p.getAsLong(), p);
		}	
	}
	
	/**
	 * Output order is intersections, points, input segments, then output segments; the finally
	 * block closes the GeoJSON writer even when printing throws.
	 */
	public void printExtendedPointsAndSegments(Writer out) throws IOException{
		GCNetworkObjectGeoJsonPrinter printer=new GCNetworkObjectGeoJsonPrinter();
		GeoJSONWriter writer=GeoJSONWriter.initAsFeatureCollection(out);
		try{
			printer.printPoints(this.intersections(), writer);
			printer.printPoints(this.extendedPoints(), writer);
			printer.printSegments(this.extendedSegments(true), null, null,null, writer);
			printer.printSegments(this.extendedSegments(false), null, null,null, writer);
		}finally{
			writer.close();
		}
	}
}
