package solvedex.traffic.network;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A node of additional attribute metadata: a group holds properties (items), a property holds the
 * options it may take; a property without options takes free text.
 */
public class GCNetworkAdditionalMetaDataProperty implements GCNetworkAdditionalMetaData {

	private final String id;
	private final String description;
	/**
	 * Items and options share this list, so iteration yields both, in the order added.
	 */
	private final List<GCNetworkAdditionalMetaDataProperty> children = new ArrayList<>();

	public GCNetworkAdditionalMetaDataProperty(String id, String description) {
		this.id = id;
		this.description = description;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getDescription() {
		return description;
	}

	/**
	 * @return the new property, to add options to
	 */
	public GCNetworkAdditionalMetaDataProperty addItem(String id, String description) {
		// The only way to reach a new item, since addOption returns nothing and options cannot
		// take children.
		GCNetworkAdditionalMetaDataProperty result = new GCNetworkAdditionalMetaDataProperty(id, description);
		children.add(result);
		return result;
	}

	public void addOption(String id, String description) {
		children.add(new GCNetworkAdditionalMetaDataProperty(id, description));
	}

	/**
	 * @return the number of items or options
	 */
	public int size() {
		return children.size();
	}

	@Override
	public Iterator<GCNetworkAdditionalMetaDataProperty> iterator() {
		return children.iterator();
	}
}
