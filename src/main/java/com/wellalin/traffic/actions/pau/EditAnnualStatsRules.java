/*
 * Implements the editannualstatsrule command, which lists or edits per-year rules for annual
 * statistics. doPerform treats a missing parameter 0, or "list", as a request for the ten-year
 * summary; otherwise parameter 0 is a year. In that case the rule name in parameter 1 selects an
 * EditAnnualStatsYearRuleEnum constant, whose setValue parses parameter 2 into the rules object
 * fetched from the service. The rules are saved only when setValue returns true.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.adt.AnnualStationStatisticsYearHistory;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.tagext.LanguageLabel;

/**
 * 
 * Allows users to view and edit important business rules related to annual statistics
 *
 */
public class EditAnnualStatsRules  extends WellalinSystemCommand {
  
  public EditAnnualStatsRules(){
    super();
  }
  
  
  @Override
  public void initInfo(WellalinSystemCommandInfo result){
    result.command = "editannualstatsrule";
    result.visibility = CommandVisibility.needsupport;

    result.summaryInfo = "Edit business rules for controlling annual statistics";
    result.printResultOnCompletion = CompletionPrintOperation.printok;
    result.returnValue = "Edit made";
  }
  
  
  public enum EditAnnualStatsCmd  {
    list, byyear;
  };

  /**
   * Each constant parses the text value, writes one field of the rules object, and returns whether
   * the change should be saved.
   */
  public enum EditAnnualStatsYearRuleEnum  implements NameDescriptionInterface{
    seasonalmonth("Month to start the seasonal factors"){
      @Override
      public boolean setValue(String value, AnnualStationStatisticsYearHistory.AnnualProcessRules result)throws Exception {
        // The value is a 1-based month converted to 0-based, so "11" becomes 10. Only 1 to 12
        // pass, and non-numeric text throws NumberFormatException.
        int month = Integer.parseInt(value)-1;

        if (month >=0 && month <=11){
          // The lock is checked only after the month is in range, so an out-of-range month reports
          // the range error even while the factors are locked.
          if (!result.canEditStationFactors)
            throw new Exception("You must first unlock this year's traffic factors");
          
          // Returns false for an unchanged month, so byYear skips the save.
          if (month!=result.startMonthForSeasonalFactors){
            result.startMonthForSeasonalFactors = month;
            return true;
          } else
            return false;
        }
        else
          throw new Exception("Invalid month " + (month+1) );
      }
    },
    lockfactors("Year to lock traffic factors"){
      @Override
      public boolean setValue(String value, AnnualStationStatisticsYearHistory.AnnualProcessRules result)throws Exception {
        // Boolean.parseBoolean is true only for "true", ignoring case, so any other text,
        // including "yes", unlocks. The stored flag is the inverse of the value, and the change is
        // always reported for saving.
        boolean lock = Boolean.parseBoolean(value);
        result.canEditStationFactors = !lock;
        return true;
      }
    },
    lockstationstats("Year to lock station statistics"){
      @Override
      public boolean setValue(String value, AnnualStationStatisticsYearHistory.AnnualProcessRules result)throws Exception {
        // As with lockfactors, the value is inverted into the can-edit flag.
        boolean lock = Boolean.parseBoolean(value);
        result.canEditStationTrafficData = !lock;
        return true;
      }
    },
    locksegmentstats("Year to lock segment statistics"){
      @Override
      public boolean setValue(String value, AnnualStationStatisticsYearHistory.AnnualProcessRules result)throws Exception {
        boolean lock = Boolean.parseBoolean(value);
        result.canEditSegmentTrafficData = !lock;
        return true;
      }
    },
    usesdhvfactors("Should Short Term stats use DHV Factors"){
      @Override
      public boolean setValue(String value, AnnualStationStatisticsYearHistory.AnnualProcessRules result)throws Exception {
        // Unlike the lock rules, this value is stored as given, not inverted.
        boolean yesNo = Boolean.parseBoolean(value);
        result.usePeakHourFactoringForShortTerm = yesNo;
        return true;
      }
    },
    ;

    private final String desc;
    public abstract boolean setValue(String value, AnnualStationStatisticsYearHistory.AnnualProcessRules result)throws Exception;
    
    EditAnnualStatsYearRuleEnum(String description){
      this.desc = description;
    }

    @Override
    public String getId() {
      return this.name();
    }

    @Override
    public String getDescription() {
      return this.desc;
    }
  }
  
  
 
  @Override
  public void printHelpUsage(User user, MonitorDisplay out){
    out.printCommandSyntax(getCommand(), EditAnnualStatsCmd.list.name() );
    out.printHelpConstant(EditAnnualStatsCmd.list.name(),"List the rules for each year");
    
    out.printCommandSyntax(getCommand(),  "year,rule,value" );
    out.printHelpParameter("year", ParamRequiredStatus.always,  "The year of the rules set");
    out.printHelpParameter("rule", ParamRequiredStatus.always,  "Rule to edit", null, EditAnnualStatsYearRuleEnum.values() );
    out.printHelpParameter("value", ParamRequiredStatus.always,  "The value to edit");
    
    out.printExample(getCommand(),  "2015," + EditAnnualStatsYearRuleEnum.seasonalmonth.getId() + ",11" , "Set November as the start of the year for computing annual statistics for year ending 2015", null);
    out.printExample(getCommand(),  "2014," + EditAnnualStatsYearRuleEnum.lockfactors.getId() + ",false" , "Unlock the 2014 factors to allow editing", null);
  }
  
  @Override
  protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception {
     // When parameter 0 is absent the list command runs; the comparison ignores case.
     String p = command.getParam(0, EditAnnualStatsCmd.list.name());
     if (p.equalsIgnoreCase(EditAnnualStatsCmd.list.name())){
       listRules(env.getUser(), consoleOut);
       return "none";
     }
     
     
     // Any other first parameter is read as the ending year, and the result is "true" or "false"
     // depending on whether a save happened.
     int yearEnding = command.getParamAsInt(0);
     boolean result = byYear(yearEnding, command.getParam(1), command.getParam(2)); 
     return Boolean.toString(result);
  }
  
  private void listRules(User user, MonitorDisplay out){
    out.printHeaderRow("Year", "Locked Factors", "Season" );
    int nowYEar = TimeUtils.currentYear();
    // Covers ten years, from the current year down to the current year minus 9.
    for (int yearEnding=nowYEar; yearEnding>nowYEar-10; yearEnding--){
      AnnualStationStatisticsYearHistory.AnnualProcessRules currentRules = super.getService().getAnnualStationStatisticsComputer().getAnnualStationStatisticsRules().getRules(yearEnding);
      // month names are consecutive labels starting at 176
      String startMonth = LanguageLabel.getMessage(176+currentRules.startMonthForSeasonalFactors, user);
      String endMonth = LanguageLabel.getMessage(176+currentRules.getEndingMonthForSeasonalFactors(), user);
      // The Locked Factors column is the inverse of canEditStationFactors.
      out.printBodyRow(yearEnding, !currentRules.canEditStationFactors, startMonth + " - " + endMonth  );
    }  
    out.printCloseTable();
  }
  
  
  private boolean byYear(int yearEnding, String cmd, String newValue) throws Exception{
    // valueOf needs the exact constant name, including case.
    EditAnnualStatsYearRuleEnum rule = EditAnnualStatsYearRuleEnum.valueOf(cmd);
    boolean didEdit = false;
    AnnualStationStatisticsYearHistory.AnnualProcessRules currentRules = super.getService().getAnnualStationStatisticsComputer().getAnnualStationStatisticsRules().getRules(yearEnding);
    // setValue changes currentRules in place, and the object is persisted only when setValue
    // returns true.
    didEdit = rule.setValue(newValue, currentRules);
    if (didEdit){
      super.getService().getAnnualStationStatisticsComputer().getAnnualStationStatisticsRules().saveRules(currentRules);
    }
    
    return didEdit;
  }
}
