/*
 * Script command "setfactor" that updates one value in a factor group for a given year. It first
 * checks that the year's rules allow station factors to be edited. It then finds the group by
 * description among that year's profiles of the given type, sets the value at the given index and
 * saves the profile for the user.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.EstimationProfile;
import com.wellalin.traffic.common.EstimationProfileList;

public class SetFactor extends WellalinSystemCommand {

  @Override
  protected void initInfo (WellalinSystemCommandInfo result) {
    result.command = "setfactor";
    result.visibility = CommandVisibility.needsupport;
    result.summaryInfo = "Sets the factor value in the given table for the given index";
    result.printResultOnCompletion = CompletionPrintOperation.printok;
  }
  

  @Override
  protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception {
    
    // Parameter 0 is a factor type id, parsed by fromId, and parameter 1 is the year, which picks
    // both the rules and the profiles.
    EstimationProfile.FactorType type = EstimationProfile.FactorType.fromId(command.getParam(0));
    int yearEnding = command.getParamAsInt(1);

    // The lock comes from the annual statistics rules for that year; locked years go to
    // throwException before anything is read or changed.
    boolean canEditStationFactors = super.getService().getAnnualStationStatisticsComputer().getAnnualStationStatisticsRules().getRules(yearEnding).canEditStationFactors;
    if (!canEditStationFactors) {
      super.throwException("The factors are locked", yearEnding);
    }
      
    
    EstimationProfileList epl = super.getService().getPs().getPsTrafficFactors().getProfilesForYear(type, yearEnding);

    // Parameter 2 is matched against group descriptions, and the match can give zero, one or many
    // profiles.
    EstimationProfileList epl2 = epl.getFromDescription(command.getParam(2));
    
    // An empty match and more than one match both go to throwException, so only a single matching
    // group reaches get(0).
    if (epl2.size() == 0) {
      super.throwException("Group not found", command.getParam(2));
    }
    if (epl2.size() > 1) {
      super.throwException("Group name is ambiguous", epl2.size());
    }
    
    EstimationProfile profile = epl2.get(0);
    
    // Parameter 3 is the index as an int and parameter 4 the new value as a double; the changed
    // profile is then saved with the user through update.
    profile.setValue(command.getParamAsInt(3), command.getParamAsDouble(4));

    super.getService().getPs().getPsTrafficFactors().update(env.getUser(), profile);


    return "ok";
  }
  
  
  @Override
  public void printHelpUsage (User user, MonitorDisplay out) {
    out.printCommandSyntax(this.getCommand(), "factortype,year,groupname,index,value");
    out.printHelpParameter("factortype",  ParamRequiredStatus.always, "The type of factor groups to update");
    out.printHelpParameter("year",  ParamRequiredStatus.always, "Year of the group");
    out.printHelpParameter("groupname",  ParamRequiredStatus.always, "The name of the factor group");
    out.printHelpParameter("index",  ParamRequiredStatus.always, "The inxex of the factor value to update");
    out.printHelpParameter("value",  ParamRequiredStatus.always, "The value of factor");
    
    // Example: "SeasonalAndDaily,2011,Rural - I-75,4,.89" sets index 4 of that 2011 group to 0.89.
    out.printExample(this.getCommand(), EstimationProfile.FactorType.SeasonalAndDaily.getId() +",2011,Rural - I-75,4,.89", "Sets the SeasonalAndDaily groups 'Rural - I-75' in May of 2011 to .89", null);
  }

}
