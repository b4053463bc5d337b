/*
 * Enumerates the kinds of station group, each with a short label, a longer explanation, a minimum
 * and maximum number of station assignments, whether a group of that kind can be made private, and
 * whether it carries traffic factors. The factor-group and region entries use the six-argument
 * constructor with a range of 0 to 1; all the others use the three-argument constructor, which
 * fixes the range at 0 to 1000, the value isUnlimited treats as no limit.
 */
package com.wellalin.traffic.common;

/**
 * Different pre-defined categories for station groups.
 */
 
public enum StationGroupCategory implements NameDescriptionInterface {
  /** Starts with a four letter prefix */
  patta("Axle/Class factor group",
  "Stations that exhibit the same vehicle classification patterns",0,1,false,true),
  pattn("Seasonal/Daily factor group",
  "Stations that exhibit the same patterns on a seasonal and daily basis",0,1,false,true),
  pattg("Annual Growth factor group",
  "Stations that exhibit the same growth pattern",0,1,false,true),
  pattp("PHV to DHV factor group",
  "Stations that exhibit the same patterns on a seasonal and daily basis",0,1,false,true),
  pattc("Class factor group",
  "Stations that exhibit the same class pattern.",0,1,false,true),
  patth("Hour of day adjustment factors",
    "Stations that exhibit the same hourly patterns on an hourly basis.",0,1,false,true),
  /**
   * Region entries share the 0 to 1 range of the factor groups but pass false for
   * hasTrafficFactors and canBeMadePrivate.
   */
  regn("Primary region",
    "Primary regions are strongly related to the regional hierarchy. " + 
    "The set of these should completely cover the territory",
    0,1,false,false),
  regn2("Other region",
    "Some other kind of region, such as local government. " + 
    "These do not completely cover the overall territory",
    0,1,false,false),
  /**
   * Built with the three-argument constructor, so it gets the 0 to 1000 range and no traffic
   * factors; unlike most entries of this kind, job and ramp pass false and cannot be made private.
   */
  job("Survey project","An assignment given to a field crew to collect short-term data",false),
  data("Data group","Stations related by the type or format of data collected",true),
  twrg("Truck weight road group",
    "A group of stations that, when averaged together, can be considered representative of the traffic load",true),
  reprt("Report group","Stations that are required to be reported together",true),
  cmper("Computation error","Stations that have been grouped due to an error in a computation process",true),
  ramp("Ramp balancing group",
    "A group consisting of two anchor points and ramps along a highway used to compute balanced traffic volumes",
    false),
  crm("Customer enquiry","A group created to respond to a customer enquiry",true),
  other("Other group","Any other kind of grouping, including for temporary reasons",true);
  
  private String description = null;
  
  public final String moreDetails;
  private int minNumberAStationCanHave = 0;
  private int maxNumberAStationCanHave = 0;
  private boolean canBePrivate = false;
  private boolean isFactorGroup = false;

  
  /**
   * Delegates with 1000 as the maximum and false for traffic factors. isUnlimited tests for
   * exactly 1000, so changing the number here alone would make isUnlimited return false for all
   * eight entries built this way.
   */
  private StationGroupCategory(String desc, String moreDetails,boolean canBePrivate) {
    this(desc,moreDetails,0,1000,canBePrivate,false);}
  
  private StationGroupCategory(String desc, String moreDetails,
      int minNumber,int maxNum,boolean canBePrivate,boolean isTrafficFactorGroup){
    this.description=desc;
    this.moreDetails=moreDetails;
    this.minNumberAStationCanHave=minNumber;
    this.maxNumberAStationCanHave=maxNum;
    this.canBePrivate=canBePrivate;
    this.isFactorGroup=isTrafficFactorGroup;
  }
  
  /**
   * The ID is the constant name, so renaming a constant changes the ID that string lookups, such
   * as valueOf in StationGroupFieldEnum.category, must match.
   */
  public String getId(){return this.name();}
  public String getDescription(){return this.description;}
  public boolean canBeMadePrivate(){return this.canBePrivate;}
  public boolean hasTrafficFactors(){return this.isFactorGroup;}
  public int getMinimumNumberOfStationAssignments(){return this.minNumberAStationCanHave;}
  public int getMaximumNumberOfStationAssignments(){return this.maxNumberAStationCanHave;}
  /**
   * Compares against the single value 1000 rather than a threshold, so a six-argument entry given
   * a maximum of 1000 would also count as unlimited.
   */
  public boolean isUnlimited(){return this.maxNumberAStationCanHave==1000;}


  
}
