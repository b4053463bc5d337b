package solvedex.traffic.network;

import java.util.function.Predicate;

/**
 * Network points. As a predicate it collects every point it is given.
 */
public class GCNetworkPointList extends GCNetworkObjectList<GCNetworkPoint> implements Predicate<GCNetworkPoint> {

	private static final long serialVersionUID = 1L;

	/**
	 * Adds the point.
	 *
	 * @return true, to be given more
	 */
	@Override
	public boolean test(GCNetworkPoint point) {
		// ArrayList.add always returns true, so a caller feeding points until false is returned
		// never stops early.
		return add(point);
	}
}
