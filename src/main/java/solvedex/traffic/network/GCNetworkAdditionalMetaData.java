package solvedex.traffic.network;

/**
 * The description of a group of additional attributes of network objects: its ID, a label and its
 * properties.
 */
public interface GCNetworkAdditionalMetaData extends Iterable<GCNetworkAdditionalMetaDataProperty> {

	/**
	 * The group's ID; getDescription gives its label.
	 */
	String getId();

	String getDescription();
}
