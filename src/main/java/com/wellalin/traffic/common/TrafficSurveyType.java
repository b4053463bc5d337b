/*
 * Enumerates survey types, each with a short id, a display description, a normal-or-special flag
 * and a flag for whether vehicle classes apply. fromID turns a stored id back into a type.
 */
package com.wellalin.traffic.common;

public enum TrafficSurveyType implements NameDescriptionInterface  {
  volume("volume", "Volume", true, false),
  classification("class", "Classification", true, true),
  speed("speed", "Speed", true, true),
  wim("wim", "WIM", true, true),
  nonmot("nonmot", "Non motorized", false, false),  
  volumesp("volumesp", "Volume", false, false),
  classificationsp("classsp", "Classification", false, true),
  speedsp("speedsp", "Speed", false, true),
  wimsp("wimsp", "WIM", false, true),
  intsn("intsn", "Turning Movement", false, true);

  private TrafficSurveyType(String id, String desc, boolean normalOrSpecial, boolean hasVehicleClass)  {
    this.id = id;
    // Special types get a suffix, so volumesp describes itself as Volume (special).
    this.description = desc + (normalOrSpecial ? "" : " (special)");
    this.normalOrSpecial = normalOrSpecial;
    this.hasVehicleClass = hasVehicleClass;
  }
  
  private boolean normalOrSpecial;
  private boolean hasVehicleClass;
  private String id;
  private String description;
  
  // Interface
  @Override
  public String getId() {
    return this.id;
  }
  
  @Override
  public String getDescription() {
    return this.description;
  }

  public boolean isNormal()  {
    return this.normalOrSpecial;
  }

  public boolean isSpecial()  {
    return !this.normalOrSpecial;
  }
  
  public boolean hasVehicleClass()  {
    return this.hasVehicleClass;
  }
  
  /*
   *  Get the survey type from the ID of the type
   */
  public static TrafficSurveyType fromID(String id)  {
    try {
      for (TrafficSurveyType st : values())  {
        // Ids are not always the constant names; for example, classification has the id class. A
        // null or unknown id finds no match and gives null.
        if (st.id.equals(id))  return st;
      }
      return null;
    }  catch (Exception e)  {
      return null;
    }
  }


}
