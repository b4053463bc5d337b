/*
 * Holds a mutable axle correction factor that scales axle counts to vehicle counts, and builds
 * empty EstimationProfile objects for each supported factor type. makeFactorProfile dispatches on
 * the FactorType to one maker per type. Each maker creates the profile and sets its name and
 * group, its description, and its year with a group index of 0. Most names follow a
 * prefix_year_fg_group pattern, while annual and ACF profiles are named by their own rules.
 */
package com.wellalin.traffic.common;

import com.wellalin.traffic.common.EstimationProfile.FactorType;

public class TrafficFactorManager
{
  private double ACF_DEFAULT = 0.5f;
  /**
   * Copied from the default only once, at construction; later setDefaultACF calls do not change
   * it, so only setACF affects convertAxleCount.
   */
  private  double ACF_CURRENT = ACF_DEFAULT;
  public final static String STATEWIDE = "STATEWIDE";
  
  /**
   * @param value -- new default axle correction factor
   */
  public void setDefaultACF(double value) {
    ACF_DEFAULT = value;
  }
  
  public void setACF(double value) {
    ACF_CURRENT = value;
  }
  
  /**
   * Multiplies by the current factor, so 4 axles at 0.5 give 2.0 vehicles; the result stays
   * fractional and is not rounded.
   */
  public double convertAxleCount (int numberOfAxles) {
    return ACF_CURRENT * numberOfAxles;
  }
  
  
  /**
   * Create an empty profile of the given factor type.
   * 
   * @param ft               Factor type
   * @param year             Year of factor profile
   * @param groupName        Group name of the profile
   * @param desc             Description of the profile
   * @return the new profile
   * @throws Exception if the factor type is not supported
   */
  public static EstimationProfile makeFactorProfile(FactorType ft, int year, String groupName, String desc) throws Exception  {
   // A null ft throws NullPointerException at the switch, and a type with no case throws the
   // checked Exception.
   switch (ft) {
    case ACF_And_Truck:
      return makeACFTruckProfile(year, groupName, desc);
    case SeasonalAndDaily:
      return makeSeasonalDailyProfile(year, groupName, desc);
    case Annual:
      return makeAnnualProfile(year, groupName, desc);
    case Phvdhv:
      return makePhvToDHVProfile(year, groupName, desc);
      case ClassFactors:
      return makeClassFactors(year,groupName, desc);
      case HourByDow:
        return makeHourByDOWProfile(year,groupName, desc);
    default:
      throw new Exception("Factor profile not supported: " + ft);
   }
  }
  
  /**
   * Create an empty annual profile.
   * @param year
   * @param groupName
   * @param groupDesc
   * @throws Exception
   */
  public static EstimationProfile makeAnnualProfile(int year, String groupName, String groupDesc) throws Exception {
    
    // An rfc of 0 makes the name end in _00, and -1 keeps the description free of an rfc suffix.
    String name = makeAnnualProfileName(year, groupName, 0);
    String desc = makeFactorGroupDescription(year, "Annual", groupDesc, -1);
    EstimationProfile annualProfile = new EstimationProfile(FactorType.Annual);
    annualProfile.setNames(name, groupName);
    annualProfile.setDescription(desc);
    annualProfile.setYearAndGroup(year, 0);
    return annualProfile;
   
  }
  
  public static EstimationProfile makeSeasonalDailyProfile(int year,  String groupName, String desc) throws Exception {
    EstimationProfile seasonalDailyProfile = new EstimationProfile(FactorType.SeasonalAndDaily);
    seasonalDailyProfile.setNames("sd_"+year+"_fg_" + groupName, groupName);
    seasonalDailyProfile.setDescription("Seasonal and Daily " + year + " : " + desc);
    seasonalDailyProfile.setYearAndGroup(year, 0);
    return seasonalDailyProfile;
  }
  
  public static EstimationProfile makeClassFactors(int year,  String groupName, String desc) throws Exception {
    EstimationProfile classProfile = new EstimationProfile(FactorType.ClassFactors);
    classProfile.setNames("cf_"+year+"_fg_" + groupName, groupName);
    classProfile.setDescription("Class "+ year + " : " + desc);
    classProfile.setYearAndGroup(year, 0);
    return classProfile;
  }
  
  public static EstimationProfile makePhvToDHVProfile(int year,  String groupName, String desc) throws Exception {
    EstimationProfile hpvDhvProfile = new EstimationProfile(FactorType.Phvdhv);
    hpvDhvProfile.setNames("dhv_"+year+"_fg_" + groupName, groupName);
    hpvDhvProfile.setDescription("PHV to DHV "+ year + " : " + desc);
    hpvDhvProfile.setYearAndGroup(year, 0);
    return hpvDhvProfile;
  }

  public static EstimationProfile makeHourByDOWProfile(int year,  String groupName, String desc) throws Exception {
    EstimationProfile hpvDhvProfile = new EstimationProfile(FactorType.HourByDow);
    hpvDhvProfile.setNames("hdow_"+year+"_fg_" + groupName, groupName);
    hpvDhvProfile.setDescription("Hour by DOW "+ year + " : " + desc);
    hpvDhvProfile.setYearAndGroup(year, 0);
    return hpvDhvProfile;
  }
  

  public static EstimationProfile makeACFTruckProfile(int year, String groupName, String desc) throws Exception {
    // The name carries no year, and passing 0 leaves it out of the description; the year goes into
    // the table info instead, as in "ACFT 2020".
    String name = "acf_" + groupName + "_rfc_0";
    String description = makeFactorGroupDescription(0 /*year*/, null, desc, -1);
    EstimationProfile p = new EstimationProfile(FactorType.ACF_And_Truck);
    p.setNames(name, groupName);
    p.setTableInfo("ACFT " + year, 1, 0);
    p.setDescription(description);
    p.setYearAndGroup(year, 0);
    return p;
  }
  
  /**
   * Parts are joined with spaces and skipped when absent: year 2020, name Annual, desc North and
   * rfc -1 give "Annual 2020 North", while rfc 5 adds " : 05". A null groupDesc is appended as the
   * text null.
   */
  private static String makeFactorGroupDescription(int year, String groupName, String groupDesc,  int rfc)  {
    StringBuffer result = new StringBuffer();
    if (groupName != null) {
      result.append(groupName);
      result.append(" ");
    }
    if (year > 0) {
      result.append(year);
      result.append(" ");
    }
    result.append(groupDesc);
    
    if (rfc > -1) {
      result.append(" : ");
      if (rfc < 10) result.append('0');
      result.append(rfc);
    }
    return result.toString();
  }
  
  public static String makeAnnualProfileName(int year, String stationGroupId, int rfc) {
    // Pipes in the group id become spaces and rfc is zero-padded to two digits, so 2021, "A|B", 3
    // gives "an_2021_A B_03"; a null id throws NullPointerException.
    String name = "an_"+year+"_" + stationGroupId.replace('|', ' ') + "_";
    if (rfc < 10) name = name + "0";
    name = name + rfc;
    return name;
  }
  
  public static String makeTruckFactorProfileName(int year, String stationGroupId, int rfc) {
    // Same pattern as the annual name, with a tk_ prefix.
    String name = "tk_"+year+"_" + stationGroupId.replace('|', ' ') + "_";
    if (rfc < 10) name = name + "0";
    name = name + rfc;
    return name;
  } 
}
