package com.wellalin.traffic.common;

/**
 * A counting device, as an asset: kept in an asset store or carried by a vehicle.
 */
public class CountOfAsset extends CountAsset {

	/**
	 * Adds no state of its own. The serial number comes from CountAsset.
	 */
	private static final long serialVersionUID = 1L;
}
