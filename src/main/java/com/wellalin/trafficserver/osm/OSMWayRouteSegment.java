/*
 * Wraps one OSM way as one directed network segment if the way is one-way, or two (forward and
 * reverse) if it is two-way, each flagged available until a route marks it used. The way's node
 * coordinates sit in the shared points list, which must be filled before build is called. build
 * registers this object in the segment lists of its first and last nodes, then initialises each
 * directed segment from the points. The second segment gets the points reversed. Those end-node
 * lists then answer the neighbour, end-order and other-end queries, while a pass index limits how
 * many directions the availability lookups consider.
 */
package com.wellalin.trafficserver.osm;

import solvedex.traffic.formats.ChannelDirEnum;
import solvedex.traffic.network.GCNetworkSegment;
import solvedex.traffic.network.math.ComputeGradient;
import solvedex.traffic.network.math.ComputeLength;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.osm.OSMWay;

public class OSMWayRouteSegment {

	final OSMWay way;
	final List<OSMNodeLatLongCoordinate> points;
	/**
	 * Holds one entry for a one-way way and two for a two-way way; index 0 runs in way order and
	 * index 1, when present, runs reversed (see SegmentInDir.init).
	 */
	final SegmentInDir[] segs;

	private final int indexOfWayInSource;

	OSMWayRouteSegment(OSMWay w, int indexOfWayInSource){
		this.way = w;
		this.indexOfWayInSource = indexOfWayInSource;

		// The list starts empty, and getFirstPoint/getLastPoint throw on an empty list, so build,
		// toString and the end queries need at least one point here first.
		points = new ArrayList<>();
		if(isOneWay()){
			segs = new SegmentInDir[] {new SegmentInDir(this)};
			segs[0].available = true;
		}else{
			segs = new SegmentInDir[] { new SegmentInDir(this), new SegmentInDir(this) };
			segs[0].available = true;
			segs[1].available = true;
		}

	}
	public long getID() {
		return way.ID;
	}

	//flag all Segments as available
	protected void resetUsage(){
		// Makes every directed segment available again, so a new routing pass can reuse segments
		// an earlier pass marked used.
		for (int i = 0; i < segs.length; i++) {
			segs[i].available = true;
		}
	}

	public boolean isOneWay(){ return way.isOneWay(); }
	public boolean isTwoWay(){ return !isOneWay(); }

	public OSMNodeLatLongCoordinate getFirstPoint(){
		return points.get(0);
	}
	public OSMNodeLatLongCoordinate getLastPoint(){
		return points.get(points.size() - 1);
	}
	public double getLengthM(){
		return ComputeLength.getMeters(points);
	}

	//get details by joining to OSM nodes
	protected void build(){
		//attach ourselves to the first/last node
		getFirstPoint().attachSegment(this);
		// For a closed way whose first and last points are the same node object, this attaches
		// twice to that node's list.
		getLastPoint().attachSegment(this);

		//now build the Segments we might hand OUT
		for (int i = 0; i < segs.length; i++) {
			// Runs after both end attachments and after points is filled, because init copies
			// points and computes direction from them.
			segs[i].init();
		}
	}

	@Override
	public String toString(){
		StringBuilder result = new StringBuilder();
		result.append(getID());
		result.append(" src=");
		result.append(indexOfWayInSource);
		result.append(' ');
		result.append(isOneWay() ? "oneway" : "twoway");
		result.append(" pts=");
		result.append( points.size() );
		//usage flags
		result.append(' ');
		result.append(segs[0].usage());
		for (int i = 1; i < segs.length; i++) {
			result.append(':');
			result.append(segs[i].usage());
		}
		//channel direction flags
		result.append(' ');
		result.append(segs[0].getDirection());
		for (int i = 1; i < segs.length; i++) {
			result.append(':');
			result.append(segs[i].getDirection());
		}
		//start/end nodes with points available
		result.append(' ');
		result.append(getFirstPoint().getID());
		result.append('[');
		// Subtracting one leaves the count of other segments at this node, given that build
		// attached this one; e.g. a node shared by three ways prints [2].
		result.append( getFirstPoint().segments.size()  - 1  );
		result.append(']');
		result.append(" -> ");
		result.append(getLastPoint().getID());
		result.append('[');
		result.append( getLastPoint().segments.size()  - 1  );
		result.append(']');
		return result.toString();
	}

	//checks the direction of the first Segment
	public boolean isNorthSouthOrEastWest(){
		ChannelDirEnum d = segs[0].getDirection();
		return d.isNorthSouthOrEastWest();
	}

	//find the first available Segment up to the pass index
	public SegmentInDir getAvailableDirSegment(int passID){
		// Checks only the first min(segs.length, passID + 1) directions: pass 0 looks at the
		// forward segment only, pass 1 or higher also looks at the reverse one on a two-way way. A
		// negative passID checks nothing and returns null.
		int MAX = segs.length < passID +1 ? segs.length : passID +1;
		for (int i = 0; i < MAX; i++) {
			if(segs[i].isAvailable())
				return segs[i];
		}
		return null;
	}

	//fetch tagged Segment with no rules applied to availability
	public SegmentInDir getDirSegment(int passID){
		// Clamps the pass index to the last direction, so passID 5 on a two-way way gives segs[1]
		// and on a one-way way gives segs[0]; passID must not be negative, or the array index
		// throws.
		int ID = passID > segs.length -1 ? segs.length -1 : passID;
		return segs[ID];
	}

	public boolean isAvailableDirSegment(int passID){
		// Uses the same min(segs.length, passID + 1) window as getAvailableDirSegment, so this is
		// true exactly when that method would return non-null.
		int MAX = segs.length < passID +1 ? segs.length : passID +1;
		for (int i = 0; i < MAX; i++) {
			if(segs[i].isAvailable())
				return true;
		}
		return false;
	}


	//The container for our Segment data
	public static class SegmentInDir extends GCNetworkSegment {
		public final OSMWayRouteSegment parent;
		SegmentInDir(OSMWayRouteSegment p){
			super(0L);
			parent = p;
			// Attributes are copied from the way's tags; maxspeed and lanes fall back to the
			// inherited defaults when absent, and lanes is truncated to an int.
			this.attributes.OSM = parent.getID();
			this.attributes.surfaceType = parent.way.getTags().getValue("surface");
			this.attributes.pathid = parent.way.getTags().getValue("ref");
			this.attributes.pathname = parent.way.getTags().getName();
			this.attributes.speedlimit_kph = parent.way.getTags().getValueAsDouble("maxspeed", this.attributes.speedlimit_kph);
			this.attributes.lanes = (int) parent.way.getTags().getValueAsDouble("lanes", this.attributes.lanes);
			this.attributes.description = parent.way.getTags().getType();
		}
		public boolean isAvailable(){ return available; }
		public void setUsedInRoute(){ available = false; }
		private boolean available = true;
		public String usage(){
			return available ? "available" :"used";
		}
		public GCNetworkSegment init() {
			//get our points
			boolean reverse = parent.segs.length > 1 && parent.segs[1] == this;
			OSMNodeLatLongCoordinate[] pointsArray = new OSMNodeLatLongCoordinate[parent.points.size()];
			parent.points.toArray(pointsArray);
			if(reverse)
				Collections.reverse(Arrays.asList(pointsArray));
			// Points are set before computeDir runs, so the computed leg direction follows the
			// possibly reversed order.
			super.setPoints(pointsArray);
			// The length is cast to long, so fractional metres are dropped: 12.9 m becomes 12.
			super.setLengthM( (long) parent.getLengthM());
			//set the source Node from the source OSM way
			super.getOrigin().setID(0L);
			// In the reverse direction the way's destination node becomes this segment's origin,
			// and origin and destination OSM IDs swap.
			super.getOrigin().OSM = reverse ? parent.way.getDestination().ID : parent.way.getOrigin().ID;
			ChannelDirEnum d1 = ComputeGradient.computeDir(this);
			super.setOriginLeg(d1);
			super.getDestination().setID(0L);
			super.getDestination().OSM = reverse ? parent.way.getOrigin().ID : parent.way.getDestination().ID;
			// The destination leg is the opposite of the origin leg rather than being computed
			// separately.
			super.setDestinationLeg(d1.getOppositeDir());

			// The caller gets a copy, while this object keeps its own initialised points and legs.
			return super.copy();
		}
		@Override
		public SegmentInDir clone(){ return null; }
		@Override
		public String toString(){
			return parent.getID() + " " + getDirection()  + " " + usage() + " "+ super.toString();
		}
	}

	//find any other Segments that connect to our ends
	public OSMWayRouteSegmentList getSegmentsConnectedToEnds(){
		// Keying by way ID stores a way that touches both ends only once.
		HashMap<Long, OSMWayRouteSegment> result = new HashMap<>();
		//we must join to at least one other segment, so lookup our end nodes
		for(OSMWayRouteSegment s : getFirstPoint().segments){
			result.put(s.getID(), s);
		}
		for(OSMWayRouteSegment s : getLastPoint().segments){
			result.put(s.getID(), s);
		}
		//remove ourselves from other Segments
		result.remove(getID());
		OSMWayRouteSegmentList list = new OSMWayRouteSegmentList();
		list.addAll(result.values());
		return list;
	}

	/**
	 * Declared order gives ordinals none=0, last=1, first=2; the comparator in
	 * OSMWayRouteSegmentList subtracts these ordinals, so reordering the constants changes the
	 * sort.
	 */
	public enum PointOrderEnum {none, last, first}

	public PointOrderEnum getPointOrder(long nodeID){
		// On a closed way where both ends are the same node, first is returned.
		if(getFirstPoint().getID() == nodeID)
			return PointOrderEnum.first;
		if(getLastPoint().getID() == nodeID)
			return PointOrderEnum.last;
		return PointOrderEnum.none;
	}
	//return the end opposite the given point, or null if the point is not an end
	public OSMNodeLatLongCoordinate getOtherEnd(OSMNodeLatLongCoordinate p){
		if(getFirstPoint().getID() == p.getID())
			return getLastPoint();
		if(getLastPoint().getID() == p.getID())
			return getFirstPoint();
		return null;
	}
}
