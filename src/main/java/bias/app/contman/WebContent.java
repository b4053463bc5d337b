package bias.app.contman;

import bias.security.Resource;

import java.util.Date;

/**
 * An item of content: its id within a topic, a name (also its heading), description, owner, date,
 * the key that describes it, and facts about its stored data (size, type, file name).
 */
public class WebContent {
	private int id;
	private String name;
	private String description;
	private String owner;
	private Date date;
	private int size;
	private String type;
	private String contentName;
	private boolean shouldIndex;
	/**
	 * Final and made with the item: the key is filled in through getKey and never replaced.
	 */
	private final ContentKey key = new ContentKey();

	public WebContent() {
	}

	public int getId() {
		return id;
	}

	public void setId(int value) {
		id = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String value) {
		name = value;
	}

	/**
	 * The heading shown for the item, its name.
	 */
	public String getHeading() {
		// Same value as getName, so sorting by heading orders items by name.
		return name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String value) {
		description = value;
	}

	/**
	 * The name of the user that owns the item.
	 */
	public String getOwner() {
		return owner;
	}

	public void setOwner(String value) {
		owner = value;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date value) {
		date = value;
	}

	/**
	 * The size of the item's data in bytes.
	 */
	public int getSize() {
		return size;
	}

	public void setSize(int value) {
		// An int, so a single item's size is at most Integer.MAX_VALUE bytes.
		size = value;
	}

	/**
	 * The MIME type of the item's data.
	 */
	public String getType() {
		return type;
	}

	public void setType(String value) {
		type = value;
	}

	/**
	 * The file name of the item's data.
	 */
	public String getContentName() {
		return contentName;
	}

	public void setContentName(String value) {
		contentName = value;
	}

	/**
	 * Whether the item takes part in text searches.
	 */
	public boolean getShouldIndex() {
		return shouldIndex;
	}

	public void setShouldIndex(boolean value) {
		shouldIndex = value;
	}

	public ContentKey getKey() {
		return key;
	}

	/**
	 * Takes the name and description of a resource.
	 */
	public void assign(Resource resource) {
		// Only name and description are taken; id, owner, date, key and data facts keep their
		// values.
		setName(resource.getName());
		setDescription(resource.getDescription());
	}
}
