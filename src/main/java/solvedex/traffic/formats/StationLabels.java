package solvedex.traffic.formats;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

/**
 * The labels of a station (the SL header records): texts attached to the station, to a channel
 * or to a direction, each under a {@link StationLabelElementField}. Labels from other systems
 * (field othersystemid) are further keyed by the system's name. Adding a label replaces the one
 * with the same element, field and system name; a null value adds nothing.
 */
public class StationLabels implements Iterable<StationLabels.StationLabelRec> {

	/** What a label is attached to. */
	public enum ElementType {
		station,
		channel,
		direction
	}

	/** The text of a label. */
	public static class LabelTextValue {
		private final String text;

		public LabelTextValue(String text) {
			this.text = text;
		}

		public String getText() {
			return text;
		}

		@Override
		public String toString() {
			return text;
		}
	}

	/** The text of a label given by another system: the system's name and its ID for the element. */
	public static class OtherSystemIDLabelTextValue extends LabelTextValue {
		private final String systemName;

		public OtherSystemIDLabelTextValue(String systemName, String systemValueID) {
			super(systemValueID);
			this.systemName = systemName;
		}

		public String getSystemName() {
			return systemName;
		}

		public String getSystemValueID() {
			return getText();
		}

		@Override
		public String toString() {
			return systemName + "=" + getText();
		}
	}

	/** One label. */
	public static class StationLabelRec {
		public final ElementType elementType;
		/** the channel ID or direction code; 0 for the station */
		public final int ElementID;
		public final StationLabelElementField field;
		private final LabelTextValue text;

		public StationLabelRec(ElementType elementType, int elementID, StationLabelElementField field, LabelTextValue text) {
			this.elementType = elementType;
			this.ElementID = elementID;
			this.field = field;
			this.text = text;
		}

		public LabelTextValue getText() {
			return text;
		}

		private boolean sameKey(StationLabelRec other) {
			if (elementType != other.elementType || ElementID != other.ElementID || field != other.field) {
				return false;
			}
			// Two othersystemid labels match only when they name the same system, so one element
			// can hold IDs from several systems. When only one side names a system, element and
			// field alone decide.
			if (text instanceof OtherSystemIDLabelTextValue && other.text instanceof OtherSystemIDLabelTextValue) {
				return ((OtherSystemIDLabelTextValue) text).getSystemName()
						.equals(((OtherSystemIDLabelTextValue) other.text).getSystemName());
			}
			return true;
		}
	}

	/** The labels of one element. */
	public static class LabelSetForElement {
		private final List<StationLabelRec> recs;

		private LabelSetForElement(List<StationLabelRec> recs) {
			this.recs = recs;
		}

		/** @return the text of the field, or null */
		public String get(StationLabelElementField field) {
			// The first match wins. For othersystemid this is the label of whichever system was
			// added first.
			for (StationLabelRec r : recs) {
				if (r.field == field) {
					return r.getText().getText();
				}
			}
			return null;
		}

		/** @return the label given by the named system, or null */
		public OtherSystemIDLabelTextValue getOtherSystemID(String systemName) {
			for (StationLabelRec r : recs) {
				if (r.getText() instanceof OtherSystemIDLabelTextValue) {
					OtherSystemIDLabelTextValue v = (OtherSystemIDLabelTextValue) r.getText();
					if (v.getSystemName().equals(systemName)) {
						return v;
					}
				}
			}
			return null;
		}
	}

	private final List<StationLabelRec> labels = new ArrayList<StationLabelRec>();

	@Override
	public Iterator<StationLabelRec> iterator() {
		// This iterates the live list. Adding a label during iteration causes
		// ConcurrentModificationException.
		return labels.iterator();
	}

	/**
	 * Adds the label, replacing one with the same key.
	 *
	 * @return false when the value is null and nothing was added
	 */
	public boolean add(ElementType type, int elementID, StationLabelElementField field, Object value) {
		if (value == null) {
			return false;
		}
		// Any object is stored as its text, e.g. Integer 50 becomes "50".
		return add(new StationLabelRec(type, elementID, field, new LabelTextValue(value.toString())));
	}

	private boolean add(StationLabelRec rec) {
		for (int i = 0; i < labels.size(); i++) {
			// A replaced label keeps its old position, so the order of first addition is kept.
			if (labels.get(i).sameKey(rec)) {
				labels.set(i, rec);
				return true;
			}
		}
		labels.add(rec);
		return true;
	}

	private boolean addOtherSystem(ElementType type, int elementID, String systemName, Object value) {
		if (value == null) {
			return false;
		}
		return add(new StationLabelRec(type, elementID, StationLabelElementField.othersystemid,
				new OtherSystemIDLabelTextValue(systemName, value.toString())));
	}

	private List<StationLabelRec> get(ElementType type, int elementID) {
		List<StationLabelRec> result = new ArrayList<StationLabelRec>();
		for (StationLabelRec r : labels) {
			// Each lookup scans all labels of the station.
			if (r.elementType == type && r.ElementID == elementID) {
				result.add(r);
			}
		}
		return result;
	}

	// STATION

	public boolean addStationLabel(StationLabelElementField field, Object value) {
		return add(ElementType.station, 0, field, value);
	}

	/** @return the text, or null when the station has no such label */
	public String getStationLabel(StationLabelElementField field) {
		// With no station labels the set is empty and get gives null.
		return new LabelSetForElement(get(ElementType.station, 0)).get(field);
	}

	public boolean addOtherSystemStationLabel(String systemName, Object value) {
		return addOtherSystem(ElementType.station, 0, systemName, value);
	}

	/**
	 * @return the station's ID in the named system as an integer; the default when there is
	 *         none or it is not an integer
	 */
	public Integer getOtherSystemStationLabel(String systemName, Integer defaultValue) {
		OtherSystemIDLabelTextValue v = new LabelSetForElement(get(ElementType.station, 0)).getOtherSystemID(systemName);
		if (v == null) {
			return defaultValue;
		}
		try {
			// Surrounding blanks are ignored: " 12 " gives 12. A text such as "A7" gives the
			// default.
			return Integer.valueOf(v.getSystemValueID().trim());
		} catch (NumberFormatException ex) {
			return defaultValue;
		}
	}

	// CHANNELS

	public boolean addChannelLabel(int channelID, StationLabelElementField field, Object value) {
		return add(ElementType.channel, channelID, field, value);
	}

	public boolean addOtherSystemChannelLabel(String systemName, int channelID, Object value) {
		return addOtherSystem(ElementType.channel, channelID, systemName, value);
	}

	/** @return the labels of the channel, or null when it has none */
	public LabelSetForElement getChannelLabel(int channelID) {
		List<StationLabelRec> recs = get(ElementType.channel, channelID);
		// This gives null rather than an empty set, so callers must check it before use.
		return recs.isEmpty() ? null : new LabelSetForElement(recs);
	}

	/** @return the text, or null when the channel has no such label */
	public String getChannelLabel(int channelID, StationLabelElementField field) {
		return new LabelSetForElement(get(ElementType.channel, channelID)).get(field);
	}

	/** @return every channel label, in the order they were added */
	public List<StationLabelRec> getLabelsForChannels() {
		List<StationLabelRec> result = new ArrayList<StationLabelRec>();
		for (StationLabelRec r : labels) {
			if (r.elementType == ElementType.channel) {
				result.add(r);
			}
		}
		return result;
	}

	/** @return the IDs of the channels that have labels, in ascending order */
	public Collection<Integer> getChannelsWithLabels() {
		// The TreeSet drops repeated channel IDs and sorts them ascending.
		TreeSet<Integer> result = new TreeSet<Integer>();
		for (StationLabelRec r : labels) {
			if (r.elementType == ElementType.channel) {
				result.add(r.ElementID);
			}
		}
		return result;
	}

	// DIRECTIONS

	public boolean addDirectionLabel(ChannelDirEnum dir, StationLabelElementField field, Object value) {
		// Directions are keyed apart from channels, so a direction code may equal a channel ID
		// without clashing.
		return add(ElementType.direction, dir.getCode(), field, value);
	}
}
