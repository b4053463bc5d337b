/*
 * Script command "setcobrand" that edits brand partner records. Each call either sets one named
 * property on the partner or, when the property name is REMOVE, deletes the partner.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.OrganizationProperty;

public class SetCoBrandPartnerProperty extends WellalinSystemCommand {

  @Override
  protected void initInfo (WellalinSystemCommandInfo result) {
    result.command = "setcobrand";
    result.summaryInfo = "Set a property of a brand partner record";
    result.isLongRunning = false;
    result.visibility = WellalinSystemCommand.CommandVisibility.ispublic;
    result.printResultOnCompletion = CompletionPrintOperation.printok;
  }

  
  @Override
  protected String doPerform(PAUCommandStructure command,
      ScriptExecutionEnvironment env, MonitorDisplay consoleOut,
      WimnetProgressMeter meter) throws Exception {
    // The value is optional and stays null when omitted, and null is passed on to
    // setOrganizationProperty.
    String brandId = command.getParam(0);
    String propertyName = command.getParam(1);
    String propValue = command.getParam(2, null);
    
    // REMOVE is matched ignoring case, so "remove" also deletes the record, and any value is
    // ignored.
    if (propertyName.equalsIgnoreCase("REMOVE")) {
      super.getService().getPs().getPsOrganizations().removeOrganization(brandId);
    } else {
      super.getService().getPs().getPsOrganizations().setOrganizationProperty(brandId, propertyName, propValue);
    }
    
    return null;
  }
  
  
  @Override
  public void printHelpUsage (User user, MonitorDisplay out) {
    out.printCommandSyntax(this.getCommand(), "brandid,propertyname,value");
    // According to this help text, setting a property on an unknown ID creates the record; that
    // behaviour lives in setOrganizationProperty.
    out.printHelpParameter("brandid",  ParamRequiredStatus.always, "The brand partner ID. If this does not exist, a new record will be created");
    out.printHelpParameter("propertyname",  ParamRequiredStatus.always, "The name of the property to set", null, OrganizationProperty.values());
    out.printHelpParameter("value",  ParamRequiredStatus.notrequired, "The value of the property. If this is not set, the property is cleared");
    
    out.println("To remove a brand partner record, set 'propertyname' = REMOVE");
    
    out.printExample(this.getCommand() + " myco,company_name,My Co", "Sets the company name of 'myco' to 'My Co'", null);
    out.printExample(this.getCommand() + " myco,REMOVE", "Removes the brand partner 'myco'", null);
  }



}
