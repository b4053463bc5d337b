/*
 * Script command "setcityprops" that changes one attribute of a city. It looks the city up by
 * name, maps the property argument to an UrbanAreaAttributesEnum constant, and then either renames
 * the city or sets the attribute and registers the city again.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.UrbanArea;
import com.wellalin.traffic.common.UrbanAreaAttributesEnum;

public class SetCityStats extends WellalinSystemCommand {

  @Override
  public void initInfo(WellalinSystemCommandInfo result) {
    result.command = "setcityprops";
    result.visibility = CommandVisibility.ispublic;
    result.summaryInfo = "Sets the extended properties of a city or town";
    result.returnValue = null;
    result.since = 64;
    result.printResultOnCompletion = CompletionPrintOperation.printok;
  }

  @Override
  protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception {
    // Parameter 0 is the city name and parameter 2 is the new value as text.
    UrbanArea city = super.getService().getPs().getPsCity().getCity(command.getParam(0));
    // valueOf needs the exact constant name and is case-sensitive; an unknown property throws
    // IllegalArgumentException before the city is changed.
    UrbanAreaAttributesEnum property = UrbanAreaAttributesEnum.valueOf(command.getParam(1));
    String value = command.getParam(2);
    
    // A rename goes through updateCityName with the user and the current name. Every other
    // attribute is set on the city object and then saved by registerCity.
    if (property == UrbanAreaAttributesEnum.name) {
      super.getService().getPs().getPsCity().updateCityName(env.getUser(), city.name(), value);
    }
    else {
      property.set(city, value);
      super.getService().getPs().getPsCity().registerCity(city);
    }
    
    return null;

  }
  
  
  @Override
  public void printHelpUsage (User user, MonitorDisplay out) {
    out.printCommandSyntax(this.getCommand(), "city,property,value");
    out.printHelpParameter("city",  ParamRequiredStatus.always, "Name of the city/town/urban area");
    out.printHelpParameter("property",  ParamRequiredStatus.always, "Property to modift", null, UrbanAreaAttributesEnum.values());
    out.printHelpParameter("value",  ParamRequiredStatus.always, "New value of the property");
    // Example: "Rutland,code,521" resolves property "code" and sets it on Rutland to "521".
    out.printExample(this.getCommand(), "Rutland,code,521", "Sets the code for the city 'Rutland' to 521", null);
  }


}
