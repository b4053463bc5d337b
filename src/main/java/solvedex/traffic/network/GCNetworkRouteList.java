package solvedex.traffic.network;

/**
 * A group of routes, stored as a named network (route group) of its own.
 */
public class GCNetworkRouteList extends GCNetworkObjectList<GCNetworkRoute> {

	/**
	 * Fixed because the list is Serializable through ArrayList.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The road classification of the group, 0 when none.
	 */
	public int classification;
}
