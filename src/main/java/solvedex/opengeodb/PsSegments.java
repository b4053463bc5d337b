/*
 * Declares the operations on network segments and binds PsOpenGeoObject to GCNetworkSegment.
 * Queries select a network's segments by user, source ID, road or description text, end point,
 * region or distance from a coordinate, and each returns a GCNetworkSegmentList. Every method is
 * scoped by an OpenGeoNetworkID and declared to throw Exception.
 */
package solvedex.opengeodb;

import solvedex.traffic.formats.LatLongCoordinate;
import solvedex.traffic.network.GCNetworkSegment;
import solvedex.traffic.network.GCNetworkSegmentField;
import solvedex.traffic.network.GCNetworkSegmentList;
import solvedex.traffic.network.GCNetworkSegmentTrafficAnnualSummary;

import java.util.function.BiFunction;
import java.util.function.ToLongFunction;

// ..............................................................................
//
// Interface of Segments Permanent Store
//
// ..............................................................................

public interface PsSegments extends PsOpenGeoObject<GCNetworkSegment> {
	GCNetworkSegmentList	getSegments(OpenGeoNetworkID networkID) throws Exception;
	GCNetworkSegmentList	getUserSegments(OpenGeoNetworkID networkID, long userID, boolean includeGeometry) throws Exception;
	/**
	 * Overloaded with the single-String form below; this one takes several source IDs at once.
	 */
	GCNetworkSegmentList	getSegmentsWithSourceID(OpenGeoNetworkID networkID, Iterable<String> sourceID) throws Exception;
	GCNetworkSegmentList	getSegmentsWithSourceID(OpenGeoNetworkID networkID, String sourceID) throws Exception;
	GCNetworkSegmentList	getSegmentsWithRoadContains(OpenGeoNetworkID networkID, String attributesRoad) throws Exception;
	GCNetworkSegmentList	getSegmentsWithDescriptionContains(OpenGeoNetworkID networkID, String attributesDescription) throws Exception;
	/**
	 * Takes a caller-supplied GCNetworkSegment as well as returning one.
	 */
	GCNetworkSegment getSegment(OpenGeoNetworkID networkID, long segmentID, GCNetworkSegment result) throws Exception;
	int			updateSegment(OpenGeoNetworkID networkID, GCNetworkSegment segmentToUpdate) throws Exception;
	/**
	 * Updates one field, chosen by GCNetworkSegmentField, with a String value and reports a
	 * boolean, where the other update methods return an int.
	 */
	boolean updateSegmentField(OpenGeoNetworkID networkID, long segementID, GCNetworkSegmentField fieldToUpdate, String newValue) throws Exception;
	int			updateSegmentGeometry(OpenGeoNetworkID networkID, GCNetworkSegment updatedGeometry) throws Exception;
	long addSegment(OpenGeoNetworkID networkID, long userID, GCNetworkSegment newSegment) throws Exception;
	/**
	 * The end-point selector is an int, not a boolean.
	 */
	GCNetworkSegmentList getSegmentsWithEndPoint(OpenGeoNetworkID networkID, long pointID, int isEndPoint) throws Exception;
	/**
	 * Returns a function rather than acting at once: the function is bound to the network, user
	 * name and user ID given here and maps each GCNetworkSegment to a long.
	 */
	ToLongFunction<GCNetworkSegment> newAddSegments(OpenGeoNetworkID networkID, String userName, long userID) throws Exception;
	BiFunction<String, GCNetworkSegmentTrafficAnnualSummary, Integer> newAddTrafficCounts(OpenGeoNetworkID networkID, String userName, long userID) throws Exception;
	GCNetworkSegmentList getSegmentsWithRegion(OpenGeoNetworkID networkID, String region, boolean includeDetails) throws Exception;
	GCNetworkSegmentList getSegmentsNear(OpenGeoNetworkID networkID, LatLongCoordinate latLongCoordinate, int searchDistanceInMetres) throws Exception;
	GCNetworkSegmentList getSegmentsNear_OtherNetworks(OpenGeoNetworkID networkID, LatLongCoordinate latLongCoordinate, int searchDistanceInMetres) throws Exception;
}
