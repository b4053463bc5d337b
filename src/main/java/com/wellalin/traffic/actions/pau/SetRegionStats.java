/*
 * Script command "setregionprops" that loads statistics for one primary region. It finds the
 * region through the application's regional hierarchy and passes the year and the numeric
 * arguments by position to that region's setupStatistics.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.RegionalHierarchy;

public class SetRegionStats extends WellalinSystemCommand {

  @Override
  public void initInfo(WellalinSystemCommandInfo result) {
    result.command = "setregionprops";
    result.visibility = CommandVisibility.experimental;
    result.summaryInfo = "Sets the extended properties of a primary region";
    result.returnValue = null;
    result.printResultOnCompletion = CompletionPrintOperation.printok;
  }

  @Override
  protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception {
    RegionalHierarchy hier = super.getService().getApplicationCustomizationFactory().getRegionalHierarchy();
    // Parameter 0 names the region, looked up by getPrimaryRegion.
    RegionalHierarchy.RegionDefinition regDef = hier.getPrimaryRegion(command.getParam(0));
    int year = command.getParamAsInt(1);
    // The arguments passed are population (parameter 2, int), the year, area and the four road and
    // lane lengths (parameters 3 to 7, doubles) and car registrations (parameter 8, int). The year
    // is parameter 1 but is passed second.
    regDef.setupStatistics(
        command.getParamAsInt(2),
        year,
        command.getParamAsDouble(3),
        command.getParamAsDouble(4),
        command.getParamAsDouble(5),
        command.getParamAsDouble(6),
        command.getParamAsDouble(7),
        command.getParamAsInt(8)
            );


    return null;
  }
  

  @Override
  public void printHelpUsage (User user, MonitorDisplay out) {
    out.printCommandSyntax(this.getCommand(), "region,yearofdata,population,areasqkm,roadclkm_managed,roadclkm_total,laneclkm_managed,laneclkm_total,reg_car,reg_commercial");
    out.printHelpParameter("region",  ParamRequiredStatus.always, "Primary region");
    out.printHelpParameter("yearofdata",  ParamRequiredStatus.always, "Year this information applies to");
    out.printHelpParameter("population",  ParamRequiredStatus.always, "Population of the region");
    out.printHelpParameter("areasqkm",  ParamRequiredStatus.always, "Area of the region in square km");
    out.printHelpParameter("roadclkm_managed",  ParamRequiredStatus.always, "Length of the managed road centerline in km");
    out.printHelpParameter("roadclkm_total",  ParamRequiredStatus.always, "Length of the total road centerline in km");
    out.printHelpParameter("laneclkm_managed",  ParamRequiredStatus.always, "Length of the managed lane centerline in km");
    out.printHelpParameter("laneclkm_total",  ParamRequiredStatus.always, "Length of the total lane centerline in km");
    out.printHelpParameter("reg_car",  ParamRequiredStatus.always, "Number of private car registrations in the region");
    out.printHelpParameter("reg_commercial",  ParamRequiredStatus.notrequired, "Number of commercial vehicle registrations in the region");
    
    // Example: for Alcorn, the year is 2010, population 12300 and area 425, and the lengths are
    // 4564, 7643, 12515 and 26463. Car registrations are 5363 and commercial registrations 1922.
    out.printExample(this.getCommand() + " Alcorn,2010,12300,425,4564,7643,12515,26463,5363,1922", "Sets each of the 2010 properties for the Primary region 'Alcorn'", null);
  }


}
