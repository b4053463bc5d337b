package solvedex.traffic.network.io;

import solvedex.traffic.formats.IdDesc;

/**
 * Network object types that GeoType does not have. The constant name is the ID used in network
 * URIs, e.g. "/index/network/all/route".
 */
public enum GeoType_Additional implements IdDesc {
	network("Network"),
	point("Point"),
	address("Address");

	private final String description;

	private GeoType_Additional(String description) {
		this.description = description;
	}

	@Override
	public String getId() {
		// The constant name is the ID, so renaming a constant changes the IDs used in network
		// URIs.
		return name();
	}

	@Override
	public String getDescription() {
		return description;
	}
}
