package com.wellalin.traffic.common;

import java.io.Serializable;

/**
 * An asset used for traffic counting (a counter, or a vehicle that carries counters), known by
 * its serial number.
 */
public class CountAsset implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * null until setSerialNumber is called. The value is not checked.
	 */
	private String serialNumber;

	public String serialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String value) {
		serialNumber = value;
	}
}
