package com.wellalin.traffic.common;

/**
 * Categories of cost that can be priced for each class of a vehicle classification scheme.
 * The prices of a classifier are indexed by the ordinal, and the id is the name.
 */
public enum EnumVehicleCostType implements NameDescriptionInterface {

	/**
	 * As prices are indexed by ordinal, a new type goes at the end, and reordering the types would
	 * move stored prices to other types.
	 */
	highway("Highway (road use) cost per vehicle"),
	toll("Toll charged per vehicle"),
	operating("Vehicle operating cost per vehicle");

	private final String description;

	private EnumVehicleCostType(String description) {
		this.description = description;
	}

	@Override
	public String getId() {
		return name();
	}

	@Override
	public String getDescription() {
		return description;
	}
}
