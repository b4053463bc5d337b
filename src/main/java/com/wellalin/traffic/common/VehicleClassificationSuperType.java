/*
 * Sorts vehicle classes into broad kinds. Each kind has three flags, passed in the order people or
 * goods, non-commercial, commercial, and a message label id. The error kind carries the same flags
 * as cars and buses.
 */
package com.wellalin.traffic.common;

public enum VehicleClassificationSuperType
{
	pedestrians(true, false, false, 2273),
	other_nonpowered(true, false, false, 1393),
	/**
	 * Several kinds, such as pedestrians, have neither commercial flag set, so isCommercial and
	 * isNonCommercial can both be false.
	 */
	motorcycles(true, true, false, 1388),

	passenger_cars(true, true, false, 1389),
	light_goods(false, true, false, 2310),
	buses(true, true, false, 1390),

	truck(false, false, true, 1742),
	single_unit_trucks(false, false, true, 1391),
	combination_trucks(false, false, true, 1392),

	error(true, true, false, 263);

	private boolean peopleOrGoods;
	private boolean isNonCommercial;
	private boolean isCommercial;

	private int labelId;

	VehicleClassificationSuperType(
			final boolean peopleMover,
			final boolean isNonComm,
			final boolean isComm,
			final int labelId
	) {
		peopleOrGoods = peopleMover;
		isNonCommercial = isNonComm;
		isCommercial = isComm;
		this.labelId = labelId;
	}

	/**
	 * Id of the label naming this supertype
	 */
	public int getLabelId() {
		return labelId;
	}

	/**
	 * Whether this supertype counts as commercial
	 */
	public boolean isCommercial() {
		return isCommercial;
	}

	/**
	 * Whether this supertype counts as non-commercial
	 */
	public boolean isNonCommercial() {
		return isNonCommercial;
	}

	public boolean forPeopleOrGoods() {
		return peopleOrGoods;
	}
}
