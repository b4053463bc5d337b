package com.wellalin.traffic.actions.download.fieldsheets;

import java.util.Properties;

public class FieldSheetPrinterOptions {
  // these are for user display purposes only!
  public String version; 
  /**
   * The version, creator and mime type are only shown to users and do not change output.
   */
  public String creator;
  public String fileMimeType;
  
  // flags for the extra data the printer needs: the lane information, user information, and annual statistic data.
  public boolean needsLaneInformation=false;
  public boolean needsFieldTechInformation=false;
  public boolean needsAnnualStatsInformation=false;
  /**
   * -1 means the page size is not set.
   */
  public int surveysPerPage=-1;
  
  /*
   * Properties that the user can define themselves (IE: for a header)
   */
  public final Properties userDefined=new Properties();
}
