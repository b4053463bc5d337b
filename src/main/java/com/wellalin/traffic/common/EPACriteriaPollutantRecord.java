package com.wellalin.traffic.common;

import java.io.Serializable;

/**
 * Air quality readings of EPA criteria pollutants taken with a traffic tally, as the
 * monitoring device reports them.
 */
public class EPACriteriaPollutantRecord implements Serializable {

	/**
	 * The readings start at 0, which cannot be told apart from a reading of 0.
	 */
	private static final long serialVersionUID = 1L;

	/** Nitrogen dioxide. */
	public int NO2;

	/** Particulate matter up to 10 micrometres. */
	public int PM10;
}
