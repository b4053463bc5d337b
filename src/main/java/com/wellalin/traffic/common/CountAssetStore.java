package com.wellalin.traffic.common;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A place where counting assets are kept.
 */
public class CountAssetStore implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The counting devices held by a store or carried by a vehicle, in the order added.
	 */
	public static class ListOfCountAssets extends ArrayList<CountOfAsset> {
		/**
		 * The list can be serialized through ArrayList only if its elements can be too, which
		 * CountOfAsset can because CountAsset is Serializable.
		 */
		private static final long serialVersionUID = 1L;
	}
}
