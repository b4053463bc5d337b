/*
 * Turns the ways of OSM relations into a pair of directed routes. The constructor sorts out
 * unwanted ways, shares one coordinate object per node ID, and links each segment to its end
 * nodes. computeRoute builds every segment, then walks the chain twice, pass 0 for the positive
 * route and pass 1 for the negative one. Each walk starts at a free end and follows the next
 * segment at each node, marking direction segments as used. The optional predicate can reject ways
 * and is also handed each walked segment and each finished list.
 */
package com.wellalin.trafficserver.osm;

import solvedex.gcfuri.drivers.OSMLoader;
import solvedex.traffic.formats.ChannelDirEnum;
import solvedex.traffic.formats.CoordinateAngle;
import solvedex.traffic.network.GCNetworkRoute;
import solvedex.traffic.network.GCNetworkRoutePair;
import solvedex.traffic.network.GCNetworkSegmentList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.osm.OSMNode;
import org.osm.OSMWay;
import org.osm.OSM_WKHighwayEnum;

public class OSMRelationToRouteComputer {
	
	final OSMWayRouteSegmentList allSegments;
	final Map<Long, OSMNodeLatLongCoordinate> allPoints;
	final Predicate<Object> cb;
	
	/**
	 * The callback may be null, in which case every way is accepted.
	 */
	public OSMRelationToRouteComputer(List<OSMLoader.OSMRelationFull> relations, Predicate<Object> callback) {
		allSegments=new OSMWayRouteSegmentList();
		allPoints=new HashMap<>();
		this.cb=callback;
		for(OSMLoader.OSMRelationFull rel:relations) {
			addOSMRelation(rel);
		}
	}




	private boolean callback(Object o) {
		if(cb!=null) {
			return cb.test(o);
		}else {
			return true;
		}
	}




	/**
	 * Rejects only ways tagged as proposed highways; every other way passes.
	 */
	static class AcceptableWay implements Predicate<OSMWay>{

		@Override
		public boolean test(OSMWay t) {
			if(t.getWKHighwayType()==OSM_WKHighwayEnum.proposed) return false;
			return true;
		}
		
	}
	
	private final Predicate<OSMWay> acceptableWay=new AcceptableWay();

	public void addWay(OSMWay way) {
		addWay(way,0);
	}

	/**
	 * The index is the way's position in its relation, or 0 when it is added on its own.
	 */
	private void addWay(OSMWay way, int indexOfWayInSource) {
		
		if(!acceptableWay.test(way)) {
			return;
		}
		
		if(!callback(way)) {
			return;
		}
		
		OSMWayRouteSegment _segmentPair=null;
		
		_segmentPair=new OSMWayRouteSegment(way, indexOfWayInSource);
		// Reusing an existing coordinate per node ID is what makes two ways meet at the same
		// object.
		for(OSMNode node:way) {
			OSMNodeLatLongCoordinate c=allPoints.get(node.ID);
			if(c==null) {
				c=new OSMNodeLatLongCoordinate(node);
				allPoints.put(c.getID(), c);
			}
			_segmentPair.points.add(c);
		}
		
		allSegments.add(_segmentPair);
	}
	
	


	private void addOSMRelation(OSMLoader.OSMRelationFull rel) {
		int i=0;
		for(OSMWay way:rel.getWays()) {
			addWay(way,i);
			i++;
		}
	}
	
	
	
	/**
	 * Compares the first direction segment of each; a raw difference of 350 degrees folds to 10,
	 * so the result lies between 0 and 180.
	 */
	private double getAngle(OSMWayRouteSegment current, OSMWayRouteSegment s) {
		ChannelDirEnum d1=current.segs[0].getDirection();
		ChannelDirEnum d2=s.segs[0].getDirection();
		CoordinateAngle diff=d1.getAngle().getDifference(d2.getAngle());
		double deg=Math.abs(diff.toDegrees());
		if(deg>180) {
			deg=360-deg;
		}
		return deg;
	}






	/**
	 * Picks the segment to follow from currentPoint. Candidates are the other segments attached
	 * there that are still open for this pass; none gives null.
	 */
	private OSMWayRouteSegment selectNext(OSMWayRouteSegment current, OSMNodeLatLongCoordinate currentPoint, int passID) {
		
		OSMWayRouteSegmentList availableSegments=new OSMWayRouteSegmentList();
		for(OSMWayRouteSegment s:currentPoint.segments) {
			if(s.getID()==current.getID()) {
				continue;
			}
			if(s.isAvailableDirSegment(passID)) {
				availableSegments.add(s);
			}
		}
		if(availableSegments.size()==0) {
			return null; // can be no more segments
		}

		// On a one-way segment the walk prefers any two-way candidate, then a one-way that
		// continues in the same sense: leaving this point when current ended here, entering it
		// when current started here.
		if(current.isOneWay()) {
			if(current.getLastPoint().getID()==currentPoint.getID()) {
				for(OSMWayRouteSegment s:availableSegments) {
					if(s.isTwoWay()) {
						return s; // return first two way segment (prefer two way segments)
					}
				}
				for(OSMWayRouteSegment s:availableSegments) {
					if(s.isOneWay()) {
						if(s.getFirstPoint().getID()==currentPoint.getID()) {
							return s; 
						}
					}
				}
			}
			if(current.getFirstPoint().getID()==currentPoint.getID()) {
				
				for(OSMWayRouteSegment s:availableSegments) {
					if(s.isTwoWay()) {
						return s; // return first two way segment (prefer two way segments)
					}
				}
				
				for(OSMWayRouteSegment s:availableSegments) {
					if(s.isOneWay()) {
						if(s.getLastPoint().getID()==currentPoint.getID()) {
							return s; 
						}
					}
				}
			}
		}else {
			// currently two way segment
			if(availableSegments.size()==0) return null;
			// With one candidate that is one-way and touches this point, it is taken without the
			// angle test.
			if(availableSegments.size()==1) {
				OSMWayRouteSegment s=availableSegments.get(0);
				if(s.isOneWay()) {
					if(s.getFirstPoint().getID()==currentPoint.getID()) {
						return availableSegments.get(0);
					}
					if(s.getLastPoint().getID()==currentPoint.getID()) {
						return availableSegments.get(0);
					}
				}
			}
			
			// candidates: one way segments leaving this point, or two way segments within 45 degrees
			List<OSMWayRouteSegment> options=new ArrayList<>();
			// Keeps one-way segments leaving this point and two-way segments within 45 degrees. An
			// exact 0 degree match settles ties; otherwise more than one option throws.
			OSMWayRouteSegment bestCase=null;
			for(OSMWayRouteSegment s:availableSegments) {
				if(s.isOneWay() && s.getFirstPoint().getID()==currentPoint.getID()) {
					options.add(s);					
				}else if(s.isTwoWay()) {
					double deg=getAngle(current, s);
					if(deg<=45) {
						options.add(s);
					}
					if(deg==0) {
						bestCase=s;
					}
				}
			}
			if(options.size()==1){
				return options.get(0);
			}else if(options.size()>1) {
				if(bestCase!=null) return bestCase;
				throw new RuntimeException(current.getID()+" has non unique segment options: "+options.size());
			}
			
		}
		return null;
	}
	
	/**
	 * Walks one chain for the given pass and returns its segments in walking order, empty when no
	 * starting segment is found.
	 */
	public OSMWayRouteSegmentList getSegmentsInOrder(int passID) {
		OSMWayRouteSegmentList result=new OSMWayRouteSegmentList();
		List<OSMNodeLatLongCoordinate> endPoints=new ArrayList<>();
		
		// Starting point: a segment whose one end is joined to no other segment; with none left in
		// this pass's direction, or if neither end is free, the route stays empty.
		OSMWayRouteSegment.SegmentInDir segmentInDir=allSegments.getNextOpenStartSegment(passID);
		if(segmentInDir==null) return result;
		OSMNodeLatLongCoordinate currentPoint=null;
		// If the first point joins only this segment it is the free end, so the walk continues
		// from the last point, and the reverse.
		if(segmentInDir.parent.getFirstPoint().segments.size()==1) {
			currentPoint=segmentInDir.parent.getLastPoint();
		}else
		if(segmentInDir.parent.getLastPoint().segments.size()==1) {
			currentPoint=segmentInDir.parent.getFirstPoint();
		}
		
		if(currentPoint==null) return result;
		// Each step marks the direction segment as used, so later passes and selections do not
		// pick it again.
		while(currentPoint!=null) {
			endPoints.add(currentPoint);
			result.add(segmentInDir.parent);
			segmentInDir.setUsedInRoute();
			
			callback(segmentInDir.parent);
			
			OSMWayRouteSegment segment=selectNext(segmentInDir.parent, currentPoint, passID);
			
			if(segment!=null) {
				segmentInDir=segment.getAvailableDirSegment(passID);
				// The walk moves to the far end of the chosen segment, ready for the next
				// selection.
				currentPoint=segment.getOtherEnd(currentPoint);
			}else {
				currentPoint=null;
				segmentInDir=null;
			}
		}
		
		return result;
	}
	
	/**
	 * Every segment must be built before walking, since the walk relies on each segment's
	 * direction segments.
	 */
	public GCNetworkRoutePair computeRoute() {
		
		for(OSMWayRouteSegment s:allSegments) {
			s.build();
		}
		
		// Pass 0 yields the positive route from each segment's direction 0; pass 1 yields the
		// negative route from direction 1.
		OSMWayRouteSegmentList segmentsInOrder1=getSegmentsInOrder(0);
		
		callback(segmentsInOrder1);
		
		OSMWayRouteSegmentList segmentsInOrder2=getSegmentsInOrder(1);
		
		callback(segmentsInOrder2);
		
		GCNetworkRoutePair result=new GCNetworkRoutePair();
		result.positive=new GCNetworkRoute();
		result.negative=new GCNetworkRoute();
		
		for(OSMWayRouteSegment s:segmentsInOrder1) {
			result.positive.add(s.getDirSegment(0));
		}
		
		for(OSMWayRouteSegment s:segmentsInOrder2) {
			result.negative.add(s.getDirSegment(1));
		}
		
		return result;
	}

	private void sortSegmentsIntoRoute(GCNetworkSegmentList sortedSegments, GCNetworkRoutePair result) {

	}

}
