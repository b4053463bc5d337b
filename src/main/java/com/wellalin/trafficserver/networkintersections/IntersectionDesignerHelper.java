/*
 * Turns an edit sent from the intersection designer, as GeoJSON features, into changes to the
 * stored network. The constructor splits point features into new and existing points and loads
 * every referenced segment into a cache that also counts region names; addTurn then records turns,
 * resolving their points by leg and role. execute has to come last and keeps a fixed order: move
 * existing points, insert new points, link new points to segment ends through their dummy IDs,
 * rewrite segment ends and geometry, then update or create one segment per turn. The helper is
 * also the coordinate used to look up the region.
 */
package com.wellalin.trafficserver.networkintersections;

import com.wellalin.trafficserver.TrafficServer;
import com.ixnovia.io.json.GeoJSONFeature;
import com.ixnovia.io.json.GeoJSONFeatureCollection;

import solvedex.opengeodb.OpenGeoNetworkID;
import solvedex.opengeodb.PsOpenGeoFactory;
import solvedex.traffic.formats.ChannelDirEnum;
import solvedex.traffic.formats.CoordinateObject;
import solvedex.traffic.formats.CoordinateObjectComputation;
import solvedex.traffic.formats.LatLongCoordinate;
import solvedex.traffic.network.GCNetworkArea;
import solvedex.traffic.network.GCNetworkPoint;
import solvedex.traffic.network.GCNetworkSegment;
import solvedex.traffic.network.GCNetworkSegmentAttributes;
import solvedex.traffic.network.GCNetworkSegmentField;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** 
 * 
 * This class helps build a request from the intersection designer front end
 *
 */
public class IntersectionDesignerHelper implements CoordinateObject {
	
	
	private final List<GCNetworkPointPlusSegmentID> newPoints = new ArrayList<>(); // points flagged isnew
	/**
	 * Point features not flagged isnew, each holding the stored point with the same ID.
	 */
	private final List<GCNetworkPointPlusSegmentID> existingPoints = new ArrayList<>();
	/**
	 * Cache of loaded segments by ID; filled only through getSegment, so each segment is counted
	 * once in regionNameCounts.
	 */
	private final Map<Long,GCNetworkSegment> segments = new HashMap<>();
	/**
	 * Turns in the order addTurn received them; execute handles them in that order.
	 */
	private final List<TMData> turns = new ArrayList<>();
	
	private final OpenGeoNetworkID networkID;
	private final PsOpenGeoFactory ps;
	private final String  chainID;
	
	/**
	 * Number of cached segments per region name; a one-element array serves as a counter that can
	 * be raised without putting it back.
	 */
	private Map<String,int[]> regionNameCounts = new HashMap<>();
	
	public IntersectionDesignerHelper(final TrafficServer ts, final GeoJSONFeatureCollection features, final String chainID) throws Exception { 
		this(features, ts.getOpenGeoNetworkID(), ts.getPsOpenGeo(), chainID); 
	}
	
	private IntersectionDesignerHelper(final GeoJSONFeatureCollection features, 
			final OpenGeoNetworkID networkID, 
			final PsOpenGeoFactory ps,
			final String chainID) throws Exception {
		this.networkID = networkID;
		this.ps = ps;
		this.chainID = chainID;
		
		for(GeoJSONFeature fpoint: features) {
			// Features with no dimensions are points; the other features are skipped in this pass.
			if (fpoint.geometry.numberOfDimensions() == 0) { // points
				GCNetworkPointPlusSegmentID point = new GCNetworkPointPlusSegmentID(fpoint.getID_AsLong());
				point.getCoordinate().setLatLng(fpoint.getCenter().latitude, fpoint.getCenter().longitude);
				
				long segmentID = fpoint.properties.getLong("segmentid");
				// getSegment throws when the segment is not stored, so every point feature must
				// name an existing segment.
				point.segment = this.getSegment(segmentID);
				point.segmentOriginID = fpoint.properties.getLong("segmentoriginid");
				point.segmentDestinationID = fpoint.properties.getLong("segmentdestinationid");
				point.segmentOriginLeg = fpoint.properties.getInt("segmentoriginleg");
				point.segmentDestinationLeg = fpoint.properties.getInt("segmentdestinationleg");
				// The "legid" property is taken as an ordinal of ChannelDirEnum; a value outside
				// its range throws ArrayIndexOutOfBoundsException.
				point.legid = ChannelDirEnum.values()[fpoint.properties.getInt("legid")];
				point.isIntersectionApproach = fpoint.properties.getBoolean("isapproach");
				
				if (fpoint.properties.getBoolean("isnew")) {
					 // new points keep their dummy id until they have been added
					this.newPoints.add(point);
				} else {
					
					
					// Loaded by the feature's own ID, which for an existing point is its stored
					// ID.
					point.existingPoint = ps.getPsPoints().getItem(networkID, point.getAsLong());			
					this.existingPoints.add(point);
				}
			}
		}
		
		// make sure segments are loaded so we get name of highest proportion
		for(GeoJSONFeature fsegment: features) {
			long segmentID = fsegment.getID_AsLong();
			// A segment that a point has already loaded comes from the cache and is not counted
			// again.
			if (fsegment.geometry.numberOfDimensions() == 1) { // segments
				this.getSegment(segmentID);
			}

		}
		
	}
	
	/**
	 * Finds the region through the centroid of the existing points first, and falls back to the
	 * most common region name among the cached segments.
	 */
	private String regionName() throws Exception {
		// get the regionname
		GCNetworkArea region = ps.getPsRegions().getNetworkArea(networkID, this);
		if (region != null)
			return region.sourceID;

		// if co-ords fail take the region name with the max counts
		// contained by the nodes of the segments
		String regionName = null;
		int maxCount = 0;
		for (Map.Entry<String,int[]> e: this.regionNameCounts.entrySet()) {
			// Only a strictly greater count wins, so on a tie the first name met in hash-map order
			// stays; with counts A=3 and B=1 the result is A, and with no counts it is null.
			if (e.getValue()[0] > maxCount) {
				regionName = e.getKey();
				maxCount = e.getValue()[0];
			}
		}		
		return regionName;
	}

	@Override
	public LatLongCoordinate getCoordinate() {
		// Only existing points make up the centroid, so new points never move the region lookup.
		return CoordinateObjectComputation.getCentroid(this.existingPoints);
	}

	// cache segments
	private GCNetworkSegment getSegment(long segmentID) throws Exception {
		// With segment 7 cached, a second call returns it without a store lookup or a count.
		GCNetworkSegment segment = segments.get(segmentID);
		if (segment != null) return segment; // return cached
		segment = ps.getPsSegments().getItem(networkID, segmentID);
		
		if (segment == null) { 
			throw new Exception("Segment not found " + segmentID);
		}
		
		segments.put(segmentID, segment);
		
		// Counting happens only on the first load, right after the segment is cached.
		if (segment.attributes.regionname != null) {
			int[] counts = regionNameCounts.get(segment.attributes.regionname);
			if (counts == null) {
				regionNameCounts.put(segment.attributes.regionname, new int[] { 1 });
			} else {
				counts[0]++;
			}
		}
		
		return segment;
	}

	/**
	 * New points are searched before existing ones, so a new point for the same leg and role wins;
	 * within a list the first match is returned.
	 */
	private GCNetworkPointPlusSegmentID getPoint(ChannelDirEnum leg, boolean isApproachOrDepart) throws Exception {
		for(GCNetworkPointPlusSegmentID p: this.newPoints) {
			if (p.isIntersectionApproach == isApproachOrDepart)
				if (p.legid == leg)
					return p;
		}
		
		for(GCNetworkPointPlusSegmentID p: this.existingPoints) {
			if (p.isIntersectionApproach == isApproachOrDepart)
				if (p.legid == leg)
					return p;
		}
		
		throw new Exception("Point not found " + leg + " " + (isApproachOrDepart ? "approach" : "depart"));
	}

	/**
	 * Must be called after construction and before execute, since it resolves points and segments
	 * from what the constructor read.
	 */
	public void addTurn(final long segmentID,  
		long pointFromID, int legFrom, long segmentFrom, 
		long pointToID, int legTo, long segmentTo) throws Exception {
		
		TMData turn = new TMData();
		
		// an existing segment for this turn; without one a new segment is created in execute
		if (segmentID > 0) {
			turn.newSegment = getSegment(segmentID);
		}
				
		turn.pointFromID = pointFromID;
		turn.pointToID = pointToID;
		
		// The from point is the approach on legFrom and the to point is the departure on legTo;
		// ChannelDirEnum.fromCode maps the leg codes.
		turn.pointFrom = this.getPoint(ChannelDirEnum.fromCode(legFrom), true);
		turn.pointTo = this.getPoint(ChannelDirEnum.fromCode(legTo), false);
		
		turn.segmentFrom = getSegment(segmentFrom);
		turn.segmentTo = getSegment(segmentTo);

		this.turns.add(turn);
	}
	
	// this point should be a new point
	private void assignNewPointToSegments(GCNetworkPointPlusSegmentID newPoint) {
		for(GCNetworkPointPlusSegmentID point: this.newPoints) {
			point.assignEndPoint(newPoint);
		}
		for(GCNetworkPointPlusSegmentID point: this.existingPoints) {
			point.assignEndPoint(newPoint);
		}
	}
	
	/**
	 * The steps must run in this order: new points need their stored IDs before segments and turns
	 * refer to them, and all links must exist before any segment end is rewritten.
	 */
	public void execute(final long userID) throws Exception {
				
		// update position:
		for(GCNetworkPointPlusSegmentID point: this.existingPoints) {
			point.didUpdate = ps.getPsPoints().updatePointGeometry(this.networkID, point.getAsLong(), point.getCoordinate());
		}
		
		// now add the points
		for(GCNetworkPointPlusSegmentID point: this.newPoints) {
			// setID replaces the dummy ID with the one returned by the store; oldID keeps the
			// dummy for matching.
			point.setID(ps.getPsPoints().addPoint(this.networkID, this.chainID, userID, point));
		}

		// assign all the new origins / destinations to segments
		// Runs for every new point before any segment is updated, even when it has no segment,
		// because other points may refer to it.
		for(GCNetworkPointPlusSegmentID p: this.newPoints) {
			assignNewPointToSegments(p);
		}

		// for new points
		for(GCNetworkPointPlusSegmentID p: this.newPoints) {
			if (p.segment == null) continue;
			// Set only when the origin ID matched a new point's dummy ID, so only ends that lead
			// to a new point are rewritten here.
			if (p.segmentOrigin != null) {
				p.updatedID = ps.getPsSegments().updateSegmentField(this.networkID, p.segment.getAsLong(), 
						GCNetworkSegmentField.originid, p.segmentOrigin.getIDAsString());
				// A leg of 0 or less is taken as not given and leaves the stored leg as it is.
				if (p.segmentOriginLeg > 0)
					p.updatedLeg = ps.getPsSegments().updateSegmentField(this.networkID, p.segment.getAsLong(), 
						GCNetworkSegmentField.originleg, Integer.toString(p.segmentOriginLeg));				
			}
			if (p.segmentDestination != null) {
				p.updatedID = ps.getPsSegments().updateSegmentField(this.networkID, p.segment.getAsLong(), 
						GCNetworkSegmentField.destinationid, p.segmentDestination.getIDAsString());
				if (p.segmentDestinationLeg > 0)
					p.updatedLeg = ps.getPsSegments().updateSegmentField(this.networkID, p.segment.getAsLong(), 
						GCNetworkSegmentField.destinationleg, Integer.toString(p.segmentDestinationLeg));							
			}
			
			// update geometry
			updateGeometry(this.networkID, p.segment.getAsLong(),ps);
			
		}
		
		// for old points
		for(GCNetworkPointPlusSegmentID p: this.existingPoints) {
			// Both ends are rewritten only when both IDs are given; an end that is not a new point
			// keeps the ID read from the feature.
			if (p.segmentOriginID > 0 && p.segmentDestinationID > 0) {
				p.updatedID = ps.getPsSegments().updateSegmentField(this.networkID, p.segment.getAsLong(), 
						GCNetworkSegmentField.originid, p.segmentOrigin != null ? p.segmentOrigin.getIDAsString() : Long.toString(p.segmentOriginID));
				if (p.segmentOriginLeg > 0)
					p.updatedLeg = ps.getPsSegments().updateSegmentField(this.networkID, p.segment.getAsLong(), 
						GCNetworkSegmentField.originleg, Integer.toString(p.segmentOriginLeg));				
	
				p.updatedID = ps.getPsSegments().updateSegmentField(this.networkID, p.segment.getAsLong(), 
						GCNetworkSegmentField.destinationid, p.segmentDestination != null ? p.segmentDestination.getIDAsString() : Long.toString(p.segmentDestinationID));
				if (p.segmentDestinationLeg > 0)
					p.updatedLeg = ps.getPsSegments().updateSegmentField(this.networkID, p.segment.getAsLong(), 
						GCNetworkSegmentField.destinationleg, Integer.toString(p.segmentDestinationLeg));	
			}
			
			// Runs even when no end was rewritten, so the segment's end vertices follow the moved
			// points.
			updateGeometry(this.networkID, p.segment.getAsLong(),ps);
		}
		
		// execute the TM data (add new segments to database)
		
		// get the regionname
		String regionName = this.regionName();
		
		for(TMData turn: this.turns) {
			// An existing segment is re-pointed from the turn's approach point to its departure
			// point, with the legs stored as ChannelDirEnum ordinals.
			if (turn.exists()) {
				// set origin / destination legs / points				
				ps.getPsSegments().updateSegmentField(this.networkID, turn.getSegmentID(), 
						GCNetworkSegmentField.destinationid, turn.pointTo.getIDAsString());
				ps.getPsSegments().updateSegmentField(this.networkID, turn.getSegmentID(), 
						GCNetworkSegmentField.destinationleg, Long.toString(turn.pointTo.legid.ordinal()));				
				ps.getPsSegments().updateSegmentField(this.networkID, turn.getSegmentID(), 
						GCNetworkSegmentField.originid, turn.pointFrom.getIDAsString());
				ps.getPsSegments().updateSegmentField(this.networkID, turn.getSegmentID(), 
						GCNetworkSegmentField.originleg, Long.toString(turn.pointFrom.legid.ordinal()));								
				
			} else {
				turn.createNewSegment(regionName);
				
				// The new segment takes the ID the store returns.
				long segmentID = ps.getPsSegments().addSegment(networkID, userID, turn.newSegment);				
				turn.newSegment.setID(segmentID);
			}
		}
		
	}

	/**
	 * Reloads the segment and both of its end points from the store, so it sees any end IDs just
	 * rewritten.
	 */
	public static int updateGeometry(OpenGeoNetworkID networkID, long segmentID, PsOpenGeoFactory ps) throws Exception {
		GCNetworkSegment segment = ps.getPsSegments().getItem(networkID, segmentID);			
		GCNetworkPoint origin = ps.getPsPoints().getItem(networkID, segment.getOriginPointID());			
		GCNetworkPoint destination = ps.getPsPoints().getItem(networkID, segment.getDestinationPointID());
		
		// A segment of two or fewer points becomes a straight line between its end points; a
		// longer one keeps its inner vertices and moves only its first and last.
		if (segment.getNumberOfPoints() <= 2) {
			segment.setPoints(origin.getCoordinate(),destination.getCoordinate());		
		} else {
			segment.getOriginPoint().getCoordinate().setFrom(origin.getCoordinate());
			segment.getDestinationPoint().getCoordinate().setFrom(destination.getCoordinate());
		}			
		
		return ps.getPsSegments().updateSegmentGeometry(networkID, segment);
	}
	
	/**
	 * A network point plus the segment context the designer sent with it; the linked end points
	 * are filled in by assignEndPoint during execute.
	 */
	public static class GCNetworkPointPlusSegmentID extends GCNetworkPoint {

		/**
		 * The ID given at construction, kept after setID stores the new ID, so references to the
		 * dummy ID still match.
		 */
		final long oldID;
		
		boolean didUpdate;
		
		/**
		 * Origin and destination IDs as sent by the designer; the point fields next to them are
		 * set only when an ID matches a new point.
		 */
		long segmentOriginID;
		GCNetworkPoint segmentOrigin;
		int segmentOriginLeg;
		
		long segmentDestinationID;
		GCNetworkPoint segmentDestination;
		int segmentDestinationLeg;
		
		GCNetworkSegment segment;
		
		ChannelDirEnum legid;
				
		boolean isIntersectionApproach;
		
		public GCNetworkPoint existingPoint;
		
		/**
		 * Results of the last field updates in execute; each later update overwrites them, so when
		 * both ends are written they hold the destination's result.
		 */
		boolean updatedID;
		boolean updatedLeg;
		
		public GCNetworkPointPlusSegmentID(long ID) {
			super(ID);
			this.oldID = ID;
		}

		private void assignEndPoint(GCNetworkPointPlusSegmentID newPoint) {
			// Both ends may match the same new point, and then both links are set.
			if (this.segmentOriginID == newPoint.oldID)
				this.segmentOrigin = newPoint;
			if (this.segmentDestinationID == newPoint.oldID)
				this.segmentDestination = newPoint;			
		}
		
	}

	/**
	 * One turn from an approach point to a departure point; newSegment is either the existing
	 * segment given to addTurn or the one created for the turn.
	 */
	public static class TMData {
		long pointFromID;
		GCNetworkPointPlusSegmentID pointFrom;			
		GCNetworkSegment segmentFrom;
		
		long pointToID;
		GCNetworkPointPlusSegmentID pointTo;
		GCNetworkSegment segmentTo;			
		
		GCNetworkSegment newSegment;

		/**
		 * 0 when the turn has no segment yet.
		 */
		public long getSegmentID() {
			if (this.exists()) {
				return this.newSegment.getAsLong();
			}
			return 0;
		}
		
		public boolean exists() {
			return newSegment != null;
		}
		
		/**
		 * Builds a two-point segment from the approach point to the departure point, owned by the
		 * approach point's owner; the point IDs are already stored ones, as execute adds points
		 * before turns.
		 */
		private void createNewSegment(String regionName) {
			newSegment = new GCNetworkSegment();
			newSegment.owner = pointFrom.owner;
			newSegment.created = System.currentTimeMillis();
			
			newSegment.attributes = new GCNetworkSegmentAttributes();
			newSegment.attributes.regionname = regionName;

			newSegment.getOrigin().setID(pointFrom.getAsLong());
			newSegment.setOriginLeg(pointFrom.legid);
			
			newSegment.getDestination().setID(pointTo.getAsLong());
			newSegment.setDestinationLeg(pointTo.legid);
			
			newSegment.setPoints(pointFrom.getCoordinate(), pointTo.getCoordinate());		
		}

		/**
		 * Shows the legs of the two points joined by an arrow.
		 */
		@Override
		public String toString() {
			// X -> Y
			return pointFrom.legid + " -> " + pointTo.legid;
		}

	}


}
