package com.ixnovia.io.json;

import java.util.List;
import java.util.Map;

/**
 * Typed access to a parsed JSON array (a List), by index from 0.
 */
public class JSONArrayFacade {

	private final List<?> list;

	public JSONArrayFacade(List<?> list) {
		this.list = list;
	}

	public int size() {
		return list.size();
	}

	/** The element as an object, or null for a JSON null. */
	public JSONObjectFacade getObject(int index) {
		Object value = list.get(index);
		// An element that is not an object throws ClassCastException.
		return value == null ? null : new JSONObjectFacade((Map<?, ?>) value);
	}

	/** The element as text, or null for a JSON null. */
	public String getString(int index) {
		Object value = list.get(index);
		return value == null ? null : value.toString();
	}

	/** @throws NullPointerException for a JSON null */
	public double getDouble(int index) {
		// Numeric strings are accepted too. The index takes the place of the key in the error
		// message.
		return JSONObjectFacade.toNumber(index, list.get(index)).doubleValue();
	}
}
