/*
 * Wraps an OSM node as a lat/long coordinate and records every route segment attached to it. Nodes
 * shared between ways get one instance, so the segment list shows how ways join at that point.
 */
package com.wellalin.trafficserver.osm;

import solvedex.traffic.formats.ChannelDirEnum;
import solvedex.traffic.formats.ChannelTurnEnum;
import solvedex.traffic.formats.LatLongCoordinate;

import java.util.ArrayList;
import java.util.List;

import org.osm.OSMNode;

public class OSMNodeLatLongCoordinate extends LatLongCoordinate{

	private static final long serialVersionUID = 1L;
	public final OSMNode node;

	OSMNodeLatLongCoordinate(OSMNode n) {
		super(n.getLatLngPoint().toLatLngHeight());
		this.node=n;
	}
	
	public long getID(){
		return node.ID;
	}
	
	final List<OSMWayRouteSegment> segments=new ArrayList<>();
	
	public void attachSegment(OSMWayRouteSegment s){
		segments.add(s);
	}
	
	/**
	 * Matches the end pair in either order, so (5,9) finds a segment running 9 to 5; returns the
	 * first match or null.
	 */
	public OSMWayRouteSegment getSegment(long n1, long n2){
		for(OSMWayRouteSegment s:segments){
			if((s.getFirstPoint().getID()==n1&&s.getLastPoint().getID()==n2)||
			   (s.getLastPoint().getID()==n1&&s.getFirstPoint().getID()==n2)) {
					return s;
			}
		}
		return null;
	}

	/**
	 * Returns the first attached segment still open for this pass whose turn, measured from the
	 * approach direction, is at most a quarter of a full turn.
	 */
	public OSMWayRouteSegment selectNextDriveableSegment(ChannelDirEnum approach_from, int passID) {
		
		for(OSMWayRouteSegment s:segments) {
			OSMWayRouteSegment.SegmentInDir dirSeg=s.getAvailableDirSegment(passID);
			if(dirSeg!=null) {
				ChannelTurnEnum turn=ChannelTurnEnum.compute(approach_from, dirSeg.getDirection());
				double f=turn.getAngle().toFraction();
				// A fraction of 0.25 equals 90 degrees, so for example a 0.1 turn is accepted and
				// a 0.4 turn is skipped.
				if(f<=0.25) {
					return s;
				}
			}
		}
		
		return null;
	}
	
	public String toString() {
		return getID()+" "+getLatitude()+","+getLongitude()+" segs="+segments.size();
	}
}
