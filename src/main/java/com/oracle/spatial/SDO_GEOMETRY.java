package com.oracle.spatial;

/**
 * An Oracle Spatial geometry value, written as the SQL that constructs it
 * ("MDSYS.SDO_GEOMETRY(gtype, srid, point, elem_info, ordinates)").
 */
public class SDO_GEOMETRY {

	/** a two-dimensional point */
	public static final int GTYPE_POINT = 2001;
	/** a two-dimensional line string */
	public static final int GTYPE_LINE = 2002;
	/** a two-dimensional polygon */
	public static final int GTYPE_POLYGON = 2003;

	public final int gtype;
	public final int srid;
	/** {x, y} of a point geometry, else null */
	public final double[] point;
	/** the element info triplets of a line or polygon, else null */
	public final int[] elemInfo;
	/** x1, y1, x2, y2, ... of a line or polygon, else null */
	public final double[] ordinates;

	public SDO_GEOMETRY(int gtype, int srid, double[] point, int[] elemInfo, double[] ordinates) {
		this.gtype = gtype;
		this.srid = srid;
		this.point = point;
		this.elemInfo = elemInfo;
		this.ordinates = ordinates;
	}

	/**
	 * @return the SQL constructor of this geometry
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("MDSYS.SDO_GEOMETRY(");
		sb.append(gtype).append(", ").append(srid).append(", ");
		// A missing part is written as SQL NULL. A point has no element info or ordinates, and a
		// line or polygon has no point.
		if (point == null) {
			sb.append("NULL");
		}
		else {
			// The third ordinate is NULL because these points are two-dimensional.
			sb.append("MDSYS.SDO_POINT_TYPE(").append(point[0]).append(", ").append(point[1]).append(", NULL)");
		}
		sb.append(", ");
		if (elemInfo == null) {
			sb.append("NULL");
		}
		else {
			sb.append("MDSYS.SDO_ELEM_INFO_ARRAY(");
			for (int i = 0; i < elemInfo.length; i++) {
				// Values are separated by ", ", with no trailing comma.
				sb.append(i > 0 ? ", " : "").append(elemInfo[i]);
			}
			sb.append(')');
		}
		sb.append(", ");
		if (ordinates == null) {
			sb.append("NULL");
		}
		else {
			sb.append("MDSYS.SDO_ORDINATE_ARRAY(");
			// Doubles are written as Java prints them, for example 151.2 or 1.0E-5.
			for (int i = 0; i < ordinates.length; i++) {
				sb.append(i > 0 ? ", " : "").append(ordinates[i]);
			}
			sb.append(')');
		}
		return sb.append(')').toString();
	}
}
