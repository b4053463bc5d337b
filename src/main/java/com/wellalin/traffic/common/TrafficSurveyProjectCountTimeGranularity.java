/*
 * Lists the ways a survey project's counts can be grouped in time, each with a display
 * description.
 */
package com.wellalin.traffic.common;

public enum TrafficSurveyProjectCountTimeGranularity implements NameDescriptionInterface  {
    normalhourly("Normal Hourly"), 
    totalvolumecount("Total Volume Count"), 
    pervehicle("Per vehicle");
  
  
  private String description;

  private TrafficSurveyProjectCountTimeGranularity(String desc)  {
    this.description = desc;
  }
  
  public String getId() { return name(); }
  
  public String getDescription()  {
    return this.description;  
  }
  
  
  public static TrafficSurveyProjectCountTimeGranularity decode(String id)  {
    // The id is the constant name, so only exact names such as pervehicle decode; any other string
    // makes valueOf throw.
    return valueOf(id);
  }
}
