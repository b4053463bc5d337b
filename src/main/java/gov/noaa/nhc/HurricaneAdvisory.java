package gov.noaa.nhc;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The current products of one storm in a basin.
 */
public class HurricaneAdvisory implements Iterable<HurricaneAdvisoryItem> {

	/**
	 * The classification of a storm, as the NHC names it, with a heading level (1 the most
	 * prominent) to show it by. A major hurricane is one of Saffir-Simpson category 3 or more,
	 * sustained winds of 111 mph or more.
	 */
	public enum StormType {
		TYPE_MAJOR_HURRICANE("Major Hurricane", 1),
		TYPE_HURRICANE("Hurricane", 2),
		TYPE_TROPICAL_STORM("Tropical Storm", 3),
		TYPE_SUBTROPICAL_STORM("Subtropical Storm", 3),
		TYPE_TROPICAL_DEPRESSION("Tropical Depression", 4),
		TYPE_SUBTROPICAL_DEPRESSION("Subtropical Depression", 4),
		TYPE_POTENTIAL_TROPICAL_CYCLONE("Potential Tropical Cyclone", 4),
		TYPE_POST_TROPICAL_CYCLONE("Post-Tropical Cyclone", 4),
		TYPE_REMNANTS("Remnants Of", 5);

		private final String name;
		private final int index;

		StormType(String name, int index) {
			this.name = name;
			this.index = index;
		}

		public String getName() {
			return name;
		}

		/** the heading level, 1 to 5 */
		public int getIndex() {
			return index;
		}

		/**
		 * @return the type that the text starts with, ignoring case, '-' and spacing
		 *         ("POST-TROPICAL CYCLONE", "Post-Tropical Cyclone Oscar"), or null
		 */
		static StormType startOf(String text) {
			// Case, dashes and runs of spaces are ignored, so "post-tropical  cyclone oscar"
			// matches TYPE_POST_TROPICAL_CYCLONE.
			String t = normalize(text);
			StormType result = null;
			for (StormType s : values()) {
				String n = normalize(s.name);
				// A name must end at the end of the text or at a space, so "HURRICANES" does not
				// match. When several names match, the longest wins, not the first declared.
				if ((t.equals(n) || t.startsWith(n + " ")) && (result == null || n.length() > normalize(result.name).length())) {
					result = s;
				}
			}
			return result;
		}

		private static String normalize(String s) {
			return s.trim().toUpperCase().replace('-', ' ').replaceAll("\\s+", " ");
		}
	}

	/** sustained winds from which a hurricane is a major one (category 3) */
	static final int MAJOR_HURRICANE_MPH = 111;

	private StormType stormType;
	private final String stormName;
	private final List<HurricaneAdvisoryItem> items = new ArrayList<>();

	HurricaneAdvisory(StormType stormType, String stormName) {
		this.stormType = stormType;
		this.stormName = stormName;
	}

	public StormType getStormType() {
		return stormType;
	}

	/**
	 * Only the type can change after creation; the storm name is final.
	 */
	void setStormType(StormType value) {
		this.stormType = value;
	}

	public String getStormName() {
		return stormName;
	}

	/**
	 * @return the first product of that type, or null when the storm has none
	 */
	public HurricaneAdvisoryItem getItemWithType(HurricaneAdvisoryItemType type) {
		// The first match is taken in the order the products were added.
		for (HurricaneAdvisoryItem item : items) {
			if (item.getItemType() == type) {
				return item;
			}
		}
		return null;
	}

	@Override
	public Iterator<HurricaneAdvisoryItem> iterator() {
		return items.iterator();
	}

	void add(HurricaneAdvisoryItem item) {
		items.add(item);
	}

	@Override
	public String toString() {
		return stormType.getName() + " " + stormName + " (" + items.size() + " products)";
	}
}
