/*
 * Indexes geolocations of one GeoLocationType under string keys. Each add creates a
 * GRIDDataIndexKey, appends it to a list kept in insertion order, maps it by key id and registers
 * it with the location. Lookups go by position, by key id or by a scan of the list. The owner key
 * links this index to its owning location.
 */
package solvedex.domod;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * This class knows:
 * how to enumerate GRID keyed GeoLocation's,
 * The GeoLocationType in use,
 * Geolocations associated with this GRID
 *
 */
public class GRIDData
{
	/**
	 * Keeps insertion order for getKey(index); a duplicate keyID adds a second entry here, while
	 * itemMap keeps only the latest.
	 */
	private final ArrayList<GRIDDataIndexKey> itemList = new ArrayList<>();
	/**
	 * Created with a null key and a null location; once its LOCATION is set, getOwnerGeoLocID
	 * reports that location's ID instead of the ownerGeoLocID field.
	 */
	public final GRIDDataIndexKey owner = new GRIDDataIndexKey(this, null, null);
	private final HashMap<String,GRIDDataIndexKey> itemMap = new HashMap<>();
	
	public long ID;
	public long ownerGeoLocID;
	public Object ownershipType;
	public final GeoLocationType TYPE; // Should be specified at construction 
	public long getOwnerGeoLocID() {
		if (owner == null) {
			return ownerGeoLocID;
		}
		return owner.LOCATION != null ? owner.LOCATION.getGeoLocID() : ownerGeoLocID;
	}
	public Object getOwnershipType() { return ownershipType; }
	
	public final String NAME_SHORT;
	public String NAME_LONG;
	public String URL;
	
	public GRIDData(GeoLocationType type, String shortName)
	{
		this.TYPE = type;
		this.NAME_SHORT = shortName;
	}
	/**
	 * A location whose type differs from TYPE is rejected with an exception before anything is
	 * stored, so the list, the map and the location stay unchanged.
	 */
	public GRIDDataIndexKey add(String keyID, GeoLocation loc) throws Exception
	{
		if (loc.getLocationType() != this.TYPE) {
			throw new Exception("Types do not match " + loc);
		}		
		GRIDDataIndexKey keyData = new GRIDDataIndexKey(this, keyID, loc);
		boolean added = itemList.add(keyData);
		if (added) {
			itemMap.put(keyID, keyData);
			loc.addGRIDKey(keyData);
			return keyData;
		}
		throw new Exception("Location already in index " + loc);
	}
	public GRIDDataIndexKey add(GeoLocation loc, String key) throws Exception
	{
		return add(loc.name, loc);
	}
		
	/**
	 * A null or empty code becomes "GL " plus the ID, for example 42 gives "GL 42"; the new
	 * location has zero coordinates, and its name becomes the key id.
	 */
	public GRIDDataIndexKey add(long geolocid, String code) throws Exception
	{
		if (code == null || code.length() == 0) {
			code = "GL " + geolocid;
		}
		return add(new GeoLocation(TYPE, geolocid, code, 0, 0), null);
	}
	public boolean contains(long geolocid) {
		for (GRIDDataIndexKey item : itemList) {
			if (item.LOCATION != null && item.LOCATION.getGeoLocID() == geolocid) {
				return true;
			}
		}
		return false;
	}
	public GRIDDataIndexKey getKey(int index) { return itemList.get(index); }
	public GRIDDataIndexKey getKeyFromId(String keyid) { return itemMap.get(keyid); }
	
	/**
	 * Maps each location ID to its key; if two keys share a location, the later one in the list
	 * wins.
	 */
	public Map<Long,String> getKeyEntries()
	{
		HashMap<Long,String> result = new HashMap<>();
		for (GRIDDataIndexKey item : itemList) {
			result.put(item.LOCATION.getGeoLocID(), item.KEY);
		}
		return result;
	}
	public Collection<GeoLocation> getGeolocations()
	{
		ArrayList<GeoLocation> result = new ArrayList<>();
		for (GRIDDataIndexKey item : itemList) {
			result.add(item.LOCATION);
		}
		return result;
	}
	/**
	 * Matching ignores case and returns the first match in insertion order; locations without a
	 * long name are skipped.
	 */
	public GRIDDataIndexKey getFromLongName(String longName) {
		String lwrCase = longName.toLowerCase();
		for (GRIDDataIndexKey item : itemList) {
			if (item.LOCATION.NAME_LONG != null) {
				if (lwrCase.equals(item.LOCATION.NAME_LONG.toLowerCase())) {
					return item;
				}
			}
		}
		return null;
	}
	/**
	 * Mean of the set of locations in this index
	 * @return Mean of this index. latLng index 0 is the mean latitude in decimal degrees, index 1 is mean longitude
	 */
	public double[] getCentroidLatLng()
	{
		// Only locations whose latLng is set are counted; if none are, the result stays {0, 0}.
		double[] result = new double[2];
		int count = 0;
		for (GRIDDataIndexKey item : itemList) {
			if (item.LOCATION.latLng.isSet()) {
				count++;
				result[0] += item.LOCATION.latLng.latitude;
				result[1] += item.LOCATION.latLng.longitude;
			}
		}
		if (count > 0) {
			result[0] /= count;
			result[1] /= count;
			// For example, mean longitudes from 190 and 200 give 195, which becomes -165.
			if (result[1] > 180) {
				result[1] -= 360; // Get -180 <= x < 180
			}
		}
		return result;
	}
	public final int size()
	{
		return itemList.size();
	}
}
