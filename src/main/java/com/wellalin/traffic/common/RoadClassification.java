package com.wellalin.traffic.common;

/**
 * A road class with public and numeric ids, a category and display text.
 */
public interface RoadClassification extends NameDescriptionInterface {

	public String getPublicId();
	public int getIdAsInt();

	public String getExtendedDescription(boolean addCategory);

	public String getCategory();
	
}
