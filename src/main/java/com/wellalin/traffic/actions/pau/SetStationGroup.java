/*
 * Script command "editstationgroup" that changes one field of a station group found by its
 * description. Renaming goes through the group-name service and returns how many records changed.
 * Any other field is set on the group and saved through _UpdateSiteGroup, and the command then
 * returns "ok".
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.actions._UpdateSiteGroup;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.StationGroupFieldEnum;

public class SetStationGroup extends WellalinSystemCommand {

  @Override
  public void initInfo(WellalinSystemCommandInfo result) {
    result.command = "editstationgroup";
    result.visibility = CommandVisibility.ispublic;
    result.summaryInfo = "Edit a station group property";
    result.returnValue = "Station group name";
    result.printResultOnCompletion = CompletionPrintOperation.printok;
  }

  
  @Override
  protected String doPerform(PAUCommandStructure command,
      ScriptExecutionEnvironment env, MonitorDisplay consoleOut,
      WimnetProgressMeter meter) throws Exception {
    // The group is found by description (parameter 0), not by its name.
    SiteGroup sg = this.getService().getPs().getPsSitegroup().getSiteGroupByDescription(command.getParam(0));
    
    // valueOf is case-sensitive and throws IllegalArgumentException for an unknown field, before
    // anything is changed.
    StationGroupFieldEnum property = StationGroupFieldEnum.valueOf(command.getParam(1));
    String value = command.getParam(2);
    
    // The id field is a rename: changeGroupName takes the current name and the new value and
    // returns a count, which becomes the result. For example, 3 changed records gives "3".
    if (property == StationGroupFieldEnum.id) {
      int changedRecs =  this.getService().getPs().getPsSitegroup().changeGroupName(sg.getName(), value);
      return Integer.toString(changedRecs);
    }
        
    // Any other field is set on the object in memory and then saved through
    // _UpdateSiteGroup.execChange with the script's user.
    property.setValue(sg, value);
    
    _UpdateSiteGroup action = new _UpdateSiteGroup();
    action.execChange(sg, env.getUser());
    
    return "ok";
  }
  

  @Override
  public void printHelpUsage (User user, MonitorDisplay out) {
    out.printCommandSyntax(this.getCommand(), "groupdesc,property,newvalue");
    out.printHelpParameter("groupdesc",  ParamRequiredStatus.always, "Description of the station group to modify");
    out.printHelpParameter("property",  ParamRequiredStatus.always, "Property of the station group to modify", null, StationGroupFieldEnum.values());
    out.printHelpParameter("newvalue",  ParamRequiredStatus.always, "New value of the station group property");
  }


}
