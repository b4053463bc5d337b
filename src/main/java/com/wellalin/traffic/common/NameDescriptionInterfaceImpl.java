package com.wellalin.traffic.common;

import java.io.Serializable;

/**
 * A plain id and description pair.
 */
public class NameDescriptionInterfaceImpl implements NameDescriptionInterface, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Both values are kept exactly as given, null included, and never change after construction.
	 */
	private final String id;

	private final String description;

	public NameDescriptionInterfaceImpl(String id, String description) {
		this.id = id;
		this.description = description;
	}

	/**
	 * A numeric id is held as its decimal text, e.g. 2 becomes "2".
	 */
	public NameDescriptionInterfaceImpl(int id, String description) {
		this(Integer.toString(id), description);
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getDescription() {
		return description;
	}
}
