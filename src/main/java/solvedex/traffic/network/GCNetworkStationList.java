/*
 * Groups stations into one list object with its own ID and owner.
 */
package solvedex.traffic.network;

/**
 * Stations.
 */
public class GCNetworkStationList extends GCNetworkObjectList<GCNetworkStation> {

	private static final long serialVersionUID = 1L;
}
