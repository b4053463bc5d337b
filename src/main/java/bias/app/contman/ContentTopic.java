package bias.app.contman;

/**
 * A topic (stream) of the content management service: a named list of content items of one
 * application. Its profile names the key parts that its items carry.
 */
public class ContentTopic {
	private int id;
	private String realm;
	private String name;
	private String description;
	private String type;
	private boolean textSearchable;
	/**
	 * Final and made with the topic: callers fill in the profile through getProfile rather than
	 * replacing it.
	 */
	private final ContentKey profile = new ContentKey();

	public ContentTopic() {
	}

	public int getId() {
		return id;
	}

	/**
	 * Package-private, so only code of this package assigns a topic's id.
	 */
	void setId(int value) {
		id = value;
	}

	/**
	 * The application the topic belongs to; a topic is created by the content management service
	 * of that application.
	 */
	public void setRealm(String value) {
		realm = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String value) {
		name = value;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String value) {
		description = value;
	}

	public String getType() {
		return type;
	}

	public void setType(String value) {
		type = value;
	}

	public boolean isTextSearchable() {
		return textSearchable;
	}

	public void setTextSearchable(boolean value) {
		textSearchable = value;
	}

	public ContentKey getProfile() {
		return profile;
	}
}
