package solvedex.gcf.export.multi;

import solvedex.traffic.network.GCNetworkStation;
import solvedex.traffic.network.GCNetworkStationInfoRecord;

/**
 * Writes stations in the GeoServer property file format: a header line naming the attributes and
 * their types, then one line per station, "station.ID=value|value|...|POINT(lng lat)".
 */
public class GeoServer_StationExport {

	private static final char DELIM = '|';

	/**
	 * Column names and types must match, in order, the values toString writes; srid 4326 reads the
	 * point as WGS 84 longitude and latitude.
	 */
	public static String toHeaderLine() {
		return "_=stationid:String,description:String,regionname:String,urbanareaname:String,pathid:String,pathname:String,"
				+ "pathclass:Integer,dirntype:Integer,devtype:Integer,meastype:Integer,dsc:String,coord:Point:srid=4326";
	}

	public String toString(GCNetworkStation station) {
		GCNetworkStationInfoRecord a = station.attributes;
		StringBuilder result = new StringBuilder("station.");
		// The key is the station's numeric form; the station ID text is repeated as the first
		// value.
		result.append(station.getAsLong());
		result.append('=');
		result.append(toValue(station.getStationID())).append(DELIM);
		result.append(toValue(a.description)).append(DELIM);
		result.append(toValue(a.regionname)).append(DELIM);
		result.append(toValue(a.urbanareaname)).append(DELIM);
		result.append(toValue(a.pathid)).append(DELIM);
		result.append(toValue(a.pathname)).append(DELIM);
		// Integer columns are written bare; only text goes through toValue.
		result.append(a.pathclass).append(DELIM);
		result.append(a.dirntype).append(DELIM);
		result.append(a.devtype).append(DELIM);
		result.append(a.meastype).append(DELIM);
		result.append(toValue(a.dsc)).append(DELIM);
		// Well-known text puts longitude first.
		result.append("POINT(");
		result.append(station.getCoordinate().getLongitude());
		result.append(' ');
		result.append(station.getCoordinate().getLatitude());
		result.append(')');
		return result.toString();
	}

	/**
	 * The format has no quoting, so the delimiter and line breaks inside a value become spaces.
	 */
	private static String toValue(String value) {
		// A missing text becomes an empty value, so the column count stays the same.
		if (value == null) {
			return "";
		}
		return value.replace(DELIM, ' ').replace('\n', ' ').replace('\r', ' ');
	}
}
