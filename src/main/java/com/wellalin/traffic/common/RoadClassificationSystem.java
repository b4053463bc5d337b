/*
 * Describes a set of road classes looked up by id, with their categories, numbering style, type
 * and reference, as an extension component.
 */
package com.wellalin.traffic.common;

import com.wellalin.traffic.ExtensionFrameworkComponent;

public interface RoadClassificationSystem extends ExtensionFrameworkComponent,  NameDescriptionInterface {
	
	int MAX_ROAD_CLASSES = 20;

	public int getMaxID();
	
	public RoadClassification getRoadClass(int id);

	public String[] getCategories();

	public boolean isNumeric();
	
	public RoadClassificationSystemType getType();
	public String getReference();
	public long getGCID();
	
}
