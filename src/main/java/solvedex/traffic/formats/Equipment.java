package solvedex.traffic.formats;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The equipment records of a station (SE): values that describe the counter and its sensors,
 * for the station as a whole or for one channel. Besides the well-known fields, a device may
 * record values under its own names (the "XX" records). Values are kept as text; a null value
 * is not recorded.
 */
public class Equipment {

	/** station records by field ID, then own names, in the order added */
	private final Map<String, String> station = new LinkedHashMap<String, String>();
	/** channel records by channel ID, then by field ID or own name */
	private final Map<Integer, Map<String, String>> channels = new LinkedHashMap<Integer, Map<String, String>>();

	public void addStationRec(EquipmentStationElementField field, Object value) {
		// Field IDs and own names share one key space, so an own name equal to a field ID
		// overwrites that field's value.
		put(station, field.getId(), value);
	}

	/** @return the value, or null */
	public String getStationRec(EquipmentStationElementField field) {
		return station.get(field.getId());
	}

	/** Records a value under a name of the device's own. */
	public void addStationRecXX(String name, Object value) {
		put(station, name, value);
	}

	/** @return the value recorded under the device's own name, or null */
	public String getStationRecXX(String name) {
		return station.get(name);
	}

	public void addChannelRec(EquipmentChannelElementField field, int channelID, Object value) {
		put(getChannel(channelID), field.getId(), value);
	}

	/** @return the value, or null */
	public String getChannelRec(int channelID, EquipmentChannelElementField field) {
		Map<String, String> ch = channels.get(channelID);
		// An unknown channel has no map, so the result is null rather than an exception.
		return (ch != null) ? ch.get(field.getId()) : null;
	}

	/** Records a channel value under a name of the device's own. */
	public void addChannelRecXX(String name, int channelID, Object value) {
		put(getChannel(channelID), name, value);
	}

	/** @return the station records, field ID or own name to value */
	public Map<String, String> getStationRecs() {
		// The live map is returned, so changes made through it change the records.
		return station;
	}

	/** @return the channel records, channel ID to (field ID or own name to value) */
	public Map<Integer, Map<String, String>> getChannelRecs() {
		return channels;
	}

	private Map<String, String> getChannel(int channelID) {
		// The map is created on the first add even when the value is null, so a channel may appear
		// with no records.
		Map<String, String> result = channels.get(channelID);
		if (result == null) {
			result = new LinkedHashMap<String, String>();
			channels.put(channelID, result);
		}
		return result;
	}

	private static void put(Map<String, String> target, String key, Object value) {
		if (value != null) {
			// A null value leaves any earlier value under the key in place. Other values are
			// stored through toString.
			target.put(key, value.toString());
		}
	}
}
