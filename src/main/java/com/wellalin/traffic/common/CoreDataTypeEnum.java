package com.wellalin.traffic.common;

/**
 * The kinds of core record that a truth in data issue can be logged against. The id of a type,
 * as stored with the issue, is its name.
 */
public enum CoreDataTypeEnum implements NameDescriptionInterface {

	Unknown("Unknown record type"),
	Station("Station, identified by its station ID"),
	Location("Logging position (lane), identified by its client location ID"),
	StationGroup("Station group, identified by its name"),
	Survey("Traffic survey, identified by its survey ID"),
	DataFile("Traffic data file, identified by its file ID"),
	Publication("Published statistic of a station, identified by its station ID");

	private final String description;

	private CoreDataTypeEnum(String description) {
		this.description = description;
	}

	@Override
	public String getId() {
		// The constant name is what is stored with an issue, so renaming or removing a constant
		// leaves stored issues with an id that matches no type.
		return name();
	}

	@Override
	public String getDescription() {
		return description;
	}
}
