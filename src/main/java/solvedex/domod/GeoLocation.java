package solvedex.domod;

import com.ixnovia.apputils.LatLngPoint;
import com.wellalin.traffic.sytator.domod.StationInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A named place of a given kind at a latitude and longitude, identified by its geo location ID.
 * It keeps the GRID keys it is indexed under and the GRIDs it owns.
 */
public class GeoLocation extends GCObject
{
	private static final long serialVersionUID = 1L;

	/**
	 * Fixed at construction, like the ID and position.
	 */
	private final GeoLocationType locationType;

	public String name;
	/**
	 * Not set by the constructor; null until assigned.
	 */
	public String NAME_LONG;

	public final LatLngPoint latLng;

	/**
	 * Survey status and channels carried along for the GeoJSON export of mobile surveys.
	 */
	public final MobileSurveyInfo KLUDGE = new MobileSurveyInfo();

	/**
	 * Filled by addGRIDKey.
	 */
	private final List<GRIDDataIndexKey> ownedByGRIDKeys = new ArrayList<>();
	/**
	 * Read through getOwnerOfGRIDs and hasGRIDKeys(false).
	 */
	private final List<GRIDData> ownerOfGRIDs = new ArrayList<>();

	public GeoLocation(GeoLocationType type, long geolocid, String name, double latitude, double longitude)
	{
		this.locationType = type;
		// uniqueID comes from GCObject, so getGeoLocID and uniqueID are always the same value.
		this.uniqueID = geolocid;
		this.name = name;
		this.latLng = new LatLngPoint(latitude, longitude);
	}

	public long getGeoLocID()
	{
		return uniqueID;
	}

	public GeoLocationType getLocationType()
	{
		return locationType;
	}

	/**
	 * Called by a GRID when this location is indexed in it under the key.
	 */
	public void addGRIDKey(GRIDDataIndexKey key)
	{
		// Duplicates are not checked; a key added twice is listed twice.
		ownedByGRIDKeys.add(key);
	}

	/**
	 * @param ownedBy true asks for keys of GRIDs that index this location, false for GRIDs that
	 *        this location owns
	 */
	public boolean hasGRIDKeys(boolean ownedBy)
	{
		return ownedBy ? !ownedByGRIDKeys.isEmpty() : !ownerOfGRIDs.isEmpty();
	}

	public Iterable<GRIDData> getOwnerOfGRIDs()
	{
		// Returns the list itself, so callers see later changes.
		return ownerOfGRIDs;
	}

	public Iterable<GRIDDataIndexKey> getOwnedByGRIDKeys()
	{
		return ownedByGRIDKeys;
	}

	@Override
	public String toString()
	{
		// The name only, null when there is none.
		return name;
	}

	public static class MobileSurveyInfo implements java.io.Serializable
	{
		private static final long serialVersionUID = 1L;

		public String MOBILE_STATUS;

		public final List<StationInfo.StationChannel> CHANNELS = new ArrayList<>();

		public void ADD_CHANNELS(Collection<? extends StationInfo.StationChannel> channels)
		{
			// Appends; channels added earlier stay.
			CHANNELS.addAll(channels);
		}
	}
}
