/*
 * Groups property addresses into one list object with its own identity fields.
 */
package solvedex.traffic.network;

/**
 * Property addresses.
 */
public class GCPropertyAddressList extends GCNetworkObjectList<GCPropertyAddress> {

	private static final long serialVersionUID = 1L;
}
