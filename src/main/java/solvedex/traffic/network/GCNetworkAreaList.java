/*
 * Groups areas into one list object with its own ID and owner.
 */
package solvedex.traffic.network;

/**
 * Network areas.
 */
public class GCNetworkAreaList extends GCNetworkObjectList<GCNetworkArea> {

	private static final long serialVersionUID = 1L;
}
