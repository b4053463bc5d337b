package gov.noaa.nhc;

/**
 * One product of a storm, an item of the NHC feed.
 */
public class HurricaneAdvisoryItem {

	private final HurricaneAdvisoryItemType itemType;
	private final String title;
	private final String link;
	private final String description;

	HurricaneAdvisoryItem(HurricaneAdvisoryItemType itemType, String title, String link, String description) {
		this.itemType = itemType;
		this.title = title;
		this.link = link;
		this.description = description;
	}

	public HurricaneAdvisoryItemType getItemType() {
		return itemType;
	}

	/** the product's page on the NHC site */
	public String getLink() {
		return link;
	}

	/**
	 * @return the item's description as the feed publishes it: an HTML block, which for the
	 *         graphics holds the linked images; empty when the item has none
	 */
	public String getGraphicsBlock() {
		// The description is returned exactly as it was passed in; this class neither parses nor
		// escapes its HTML.
		return description;
	}

	@Override
	public String toString() {
		return title;
	}
}
