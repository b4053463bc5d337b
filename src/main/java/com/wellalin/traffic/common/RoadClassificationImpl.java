/*
 * Holds one road class of a classification system. Its fields are filled by setup, and it formats
 * the class's display text.
 */
package com.wellalin.traffic.common;

public class RoadClassificationImpl implements RoadClassification {

	private int id;
	private String publicId;
	private String description;
	private String category;

	private RoadClassificationSystem system;
	
	public void setup(int id, String publicId, String description, String category, RoadClassificationSystem system){
		this.id = id;
		// Without a public id, the numeric id is used as text, so id 12 gives "12".
		this.publicId = publicId != null ? publicId : Integer.toString(id);
		this.description = description;
		this.category = category;
		this.system = system;
	}
	
	@Override
	public String getPublicId(){
		return publicId;
	}

	@Override
	public int getIdAsInt(){
		return id;
	}
	
	@Override
	public String getId() {
		return Integer.toString(id);
	}

	@Override
	public String getDescription() {
		return description;
	}
	
	@Override
	public String getCategory() {
		return category;
	}
	
	public RoadClassificationSystem getSystem() { 
		return system;
	}

	/**
	 * Prefixes the description with the two-digit id for numeric systems
	 * and, if requested, with the category.
	 */
	@Override
	public String getExtendedDescription(boolean addCategory){
		// Needs setup first, because system must be non-null. Example: a numeric system with id 7,
		// category "Urban", addCategory true and description "Arterial" gives "07 Urban -
		// Arterial".
		StringBuilder result = new StringBuilder();

		if(system.isNumeric()){
			// Round-trips the id through its text form, which gives back the same int as the id
			// field.
			int id = Integer.parseInt(getId());
			if(id < 10) result.append("0");
			result.append(id);
			result.append(' ');
		}
		
		if(addCategory && this.category != null){
			result.append(this.category); result.append(" - ");
		}
		result.append(getDescription());
		return result.toString();
	}

}
