package solvedex.traffic.formats;

/**
 * A latitude/longitude box given by its south west and north east corners.
 */
public interface CoordinateBoundingBox {

	/** @return the south west corner */
	LatLongCoordinate bottomLeft();

	/** @return the north east corner */
	LatLongCoordinate topRight();
}
