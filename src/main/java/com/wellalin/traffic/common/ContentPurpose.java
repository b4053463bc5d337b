package com.wellalin.traffic.common;

/**
 * Purpose of a file (content) attached to a station. The id of a purpose, as stored with the
 * file, is its name.
 */
public enum ContentPurpose implements NameDescriptionInterface {

	/** A photograph of the station. */
	image("Station image"),
	/** A photograph taken by the field technician during a survey. */
	survimg("Survey image"),
	/** A photograph of a vehicle. */
	imageveh("Vehicle image"),
	/** A note written by the field technician when placing or retrieving a counter. */
	survnote("Survey note"),
	/** A report. */
	rep("Report"),
	/** A file linked to a survey. */
	link("Linked file"),
	/** A calibration file. */
	cal("Calibration file");

	private final String description;

	private ContentPurpose(String description) {
		this.description = description;
	}

	@Override
	public String getId() {
		// The constant name is the stored id, so renaming a constant leaves files stored under the
		// old name unmatched.
		return name();
	}

	@Override
	public String getDescription() {
		return description;
	}

	/**
	 * @return true if files of the purpose with this id are images
	 */
	public static boolean isImage(String purposeId) {
		// Compares by name, so a null or unknown id gives false.
		return image.name().equals(purposeId) || survimg.name().equals(purposeId) || imageveh.name().equals(purposeId);
	}
}
