/*
 * Implements the "createstation" command, which builds one physical station from ten positional
 * parameters. doPerform calls doTypeAParams, which fills a ParamList through parseParametersTypeA
 * and adds the state from the program options. It then looks up the primary region group by its
 * description and requires that group's category to be regn. All values go to the new-station
 * service's doProcess, and the site id it writes into the result is returned as text.
 * printHelpUsage documents the same parameter order that parseParametersTypeA reads.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.UnitFormatter;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.actions._NewSite;
import com.wellalin.traffic.actions.upload._SiteListener;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.StationGroupCategory;
import com.wellalin.traffic.common.TrafficMonitoringStation;

import java.util.HashMap;
import java.util.Map;

public class CreateStation extends WellalinSystemCommand {

    @Override
    protected void initInfo(WellalinSystemCommandInfo result) {
        result.command = "createstation";
        result.summaryInfo = "Creates a new physical station";
        result.isLongRunning = false;
        // printreturnvalue prints whatever doPerform returns, which is the new station's site id.
        result.printResultOnCompletion = CompletionPrintOperation.printreturnvalue;
        result.returnValue = "Station primary key";
    }

    @Override
    protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env,
                               MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception {
        // doProcess fills result.siteid, and it is turned into a decimal string here, so a site id
        // of 1234 returns "1234".
        _SiteListener.StationImport_OneResult result = doTypeAParams(command, env.getUser());
        return Integer.toString(result.siteid);
    }

    /* command line syntax:
       ownersiteid,numlocs,directionality,vehclassifier,sitedatatype,city,speedlimit,primaryregion,refprops,tmgprops
    */
    private _SiteListener.StationImport_OneResult doTypeAParams(PAUCommandStructure command, User user) throws Exception {
        // The formatter comes from the command's environment, so the speed limit is parsed in the
        // units of whoever runs the command.
        com.wellalin.traffic.UnitFormatter uf = command.getEnv().getUnits();
        ParamList params = new ParamList();
        // Offset 0 means the parameters are read from positions 0 through 9, in the order given in
        // the syntax comment.
        int startParamIndex = 0;
        parseParametersTypeA(command, params, uf, startParamIndex);

        // State is not a command parameter; parseParametersTypeA leaves it unset and it is filled
        // from the server's program options here.
        params.state = super.getService().getConfiguration().getProgramOptions().getState();

        // These three values are fixed for this command and passed to doProcess unchanged; the
        // command line cannot change them.
        String formatReader = "";
        boolean overrideClassification = false;
        boolean useDefaults = true;
        SiteGroup sg = getService().getPs().getPsSitegroup().getSiteGroupByDescription(params.primarystationgroup);
        // Only a group whose category is regn is accepted, so naming an ordinary station group
        // fails before any station is created.
        if (sg.getCategory() != StationGroupCategory.regn)
            throwException("Not a primary region", params.primarystationgroup);

        _NewSite newStation = getService().getNewStation();
        _SiteListener.StationImport_OneResult result = new _SiteListener.StationImport_OneResult();
        // The group's name, not the description the user typed, is passed on, and the service
        // writes siteid and numberOfLocationsCreated into result.
        newStation.doProcess(getService().getApplication(),
                user,
                formatReader,
                params.numlocs,
                params.directionality,
                params.vehclassifier,
                params.sitedatastoretype,
                overrideClassification,
                params.ownersiteid,
                params.state,
                params.speedlimitKPH,
                sg.getName(),
                params.city,
                params.methodofcounting,
                useDefaults,
                params.refprops,
                params.tmgprops,
                result);
        // The log detail joins site id and location count with "::", so site 1234 with 2 locations
        // is logged as "1234::2".
        log(user, "addsite", result.siteid + "::" + result.numberOfLocationsCreated);
        return result;
    }

    private void parseParametersTypeA(PAUCommandStructure command, ParamList params,
                                      UnitFormatter uf, int startParamIndex) {
        params.ownersiteid = command.getParam(startParamIndex);
        params.numlocs = command.getParamAsInt(startParamIndex+1);
        params.directionality = command.getParam(startParamIndex+2);
        params.vehclassifier = command.getParam(startParamIndex+3);
        params.sitedatastoretype = command.getParam(startParamIndex+4);
        params.city = command.getParam(startParamIndex+5);
        // The counting method is hard-coded to 2 instead of being read from the command, which is
        // why speed limit follows city directly at offset 6.
        params.methodofcounting = 2;
        // parseSpeed converts the text using the user's units, and the result is stored in
        // speedlimitKPH.
        params.speedlimitKPH = uf.parseSpeed(command.getParam(startParamIndex+6));
        params.primarystationgroup = command.getParam(startParamIndex+7);
        // The two map parameters are the last positions; the help example passes refprops as
        // semicolon-separated key=value pairs and tmgprops as a single key=value pair.
        params.refprops = command.getParamAsMap(startParamIndex+8);
        params.tmgprops = command.getParamAsMap(startParamIndex+9);
    }

    /**
     * Plain holder for the parsed parameters; the empty maps it starts with are replaced by
     * parseParametersTypeA.
     */
    static class ParamList {
        String ownersiteid;
        int numlocs;
        String directionality;
        String vehclassifier;
        String sitedatastoretype;
        int methodofcounting;
        String city;
        double speedlimitKPH;
        String primarystationgroup;
        Map<String, String> refprops = new HashMap<String, String>();
        Map<String, String> tmgprops = new HashMap<String, String>();
        String state;
    }

    @Override
    public void printHelpUsage(User user, MonitorDisplay out) {
        // The formatter is used only to print the user's speed unit in the first example.
        UnitFormatter uf = UnitFormatter.create(user);
        out.printCommandSyntax(getCommand(), "ownersiteid,numlocs,directionality,vehclassifier,sitedatatype,city,speedlimit,primaryregion,refprops,tmgprops");
        out.printHelpParameter("ownersiteid", ParamRequiredStatus.always, "The station identifier which must be unique in the database");
        out.printHelpParameter("numlocs", ParamRequiredStatus.always, "Number of locations");
        String[] dirnames = {"N", "S", "E", "W", "NS", "EW", "LayoutField"};
        String[] dirinfo = {"North", "South", "East", "West", "North/South", "East/West",
                    "A string of text encoded in Traffic Server 'Roadway Layout' encoding"};
        out.printHelpParameter("directionality", ParamRequiredStatus.always, "Can be one of the options", dirnames, dirinfo);
        String[] vcNames = {"fhwaschemef", "ixdalin94", "austroads94X", "noclassifier"};
        String[] vcDesc = {"FHWA Scheme F", "Ixdalin 94", "Ixdalin 94 + Motorcycles", "Volumes only"};
        out.printHelpParameter("vehclassifier", ParamRequiredStatus.always, "Choose one of the options (or see others using help on Vehicle Classifiers)", vcNames, vcDesc);
        String[] dtname = {TrafficMonitoringStation.DataStorageType.vbv.name(),
                TrafficMonitoringStation.DataStorageType.vehicletallies.name()};
        String[] dtvalues = {"Per vehicle storage (WIM)", "Vehicle hourly statistics"};
        out.printHelpParameter("sitedatatype", ParamRequiredStatus.always, "Can be one of the options", dtname, dtvalues);
        out.printHelpParameter("city", ParamRequiredStatus.notrequired, "The city");
        out.printHelpParameter("speedlimit", ParamRequiredStatus.always, "Speed limit, in your units");
        out.printHelpParameter("primaryregion", ParamRequiredStatus.always, "The name of the primary region station group. See the Primary Regions screen");
        out.printHelpParameterAsProperties("refprops", ParamRequiredStatus.notrequired, "Reference properties", null);
        out.printHelpParameterAsProperties("tmgprops", ParamRequiredStatus.notrequired, "TMG properties", null);
        String explanation1 = "Creates station '031fs000345' with 2 directions (east and west) in the 'Travis' primary region with a speed limit of 60 " + uf.getSpeedUnits();
        String explanation2 = "This station records traffic volumes (not class) in hourly tallies";
        // The first example stops at primaryregion, leaving out both optional property maps.
        out.printExample(getCommand(), "031fs000345,2,EW,noclassifier," + TrafficMonitoringStation.DataStorageType.vehicletallies + ",Austin,60,Travis", explanation1, explanation2);
        explanation1 = "Creates station '052_1657_1,2' with 2 directions in the 'Moreland' primary region and adds coordinates";
        explanation2 = "This station records classified traffic in Ixdalin 94X as per-vehicle data. The LRS ID will be 1657_1";
        out.printExample(getCommand(), "052_1657_1,2,EW,ixdalin94X,vbv,Coburg,50,Moreland,road=Jessie Street;description=Midblock between west end Station Street;mapref=29G4;latitude=-37.753962;longitude=144.960761,25=1657_1", explanation1, explanation2);
    }

}
