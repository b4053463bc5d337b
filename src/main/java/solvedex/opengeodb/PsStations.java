/*
 * Declares the operations on stations and binds PsOpenGeoObject to GCNetworkStation. List queries
 * select stations by kind, user or region, and every method is scoped by an OpenGeoNetworkID and
 * declared to throw Exception.
 */
package solvedex.opengeodb;

import solvedex.traffic.network.GCNetworkStation;
import solvedex.traffic.network.GCNetworkStationList;

import java.util.List;
import java.util.function.Predicate;

public interface PsStations extends PsOpenGeoObject<GCNetworkStation> {
	GCNetworkStationList	getStations(OpenGeoNetworkID networkID, int stationKind) throws Exception;
	GCNetworkStationList	getUserStations(OpenGeoNetworkID networkID, long userID, int stationKind) throws Exception;
	GCNetworkStationList	getStationsInRegion(OpenGeoNetworkID networkID, String region) throws Exception;
	/**
	 * Receives the new records as a list, together with a Predicate over long values.
	 */
	void syncStations(OpenGeoNetworkID networkID, List<? extends GCNetworkStation> newRecords, long userID, String sourceID, Predicate<Long> metBridpcObject) throws Exception;
	long addStation(OpenGeoNetworkID networkID, long userID, int stationKind, double latitude, double longitude, String sourceID, String description, String photo) throws Exception;
	/**
	 * This overload ties the station to a segment and an offset and returns nothing, unlike the
	 * one above.
	 */
	void addStation(OpenGeoNetworkID networkID, long userID, long segmentID, int segmentOffset, double latitude, double longitude) throws Exception;
	GCNetworkStation getStation(OpenGeoNetworkID networkID, long id, long stationID) throws Exception;
	GCNetworkStation getStation(OpenGeoNetworkID networkID, long id, boolean requireSegment) throws Exception;
}
