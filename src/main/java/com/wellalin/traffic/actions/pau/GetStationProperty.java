/*
 * Implements the "showstationprop" console command, printing a table of chosen station properties
 * for every station in a station group. doPerform treats parameter 0 as the group description and
 * each later parameter as a property id, then getValues resolves the group, loads its stations and
 * prints one row per station. Rows start with the station key, station ID and logger ID, followed
 * by one column per requested property evaluated by a shared StationPropertyCodeEditor.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.UnitFormatter;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.actions.StationPropertyCodeEditor;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.ps.PsSiteSearchKey;

public class GetStationProperty extends WellalinSystemCommand
{ 
    /**
     * One editor is created per command instance and reused for every station and property.
     */
    private StationPropertyCodeEditor spce;
    
    public GetStationProperty()
    {
        this.spce = new StationPropertyCodeEditor();
    }

    @Override
    protected void initInfo(WellalinSystemCommandInfo result)
    {
        result.command = "showstationprop";
        result.visibility = CommandVisibility.ispublic;
        result.summaryInfo = "Gets one or more station properties for all stations in a given station group";
        result.returnValue = "Number of properties";
    }
    
    @Override
    protected String doPerform(final PAUCommandStructure command, 
                               final ScriptExecutionEnvironment env, 
                               final MonitorDisplay consoleOut,
                               final WimnetProgressMeter meter) throws Exception
    {
        String groupName = command.getParam(0); 
        // With only a group given the array is empty and the table has just the three fixed
        // columns.
        String[] propertyNames = new String[command.numberOfParams() - 1];
        
        for(int i = 0; i < propertyNames.length; i ++)
        {
            propertyNames[i] = command.getParam(i + 1);
        }
        
        int count = getValues(groupName, propertyNames, meter, env.getUnits(), consoleOut);
        
        // The result is the number of stations printed, not the number of property columns.
        return Integer.toString(count);
    } 

   
    ////////////////////////////////////////////////////////////////////////////////////
    // GETTERS
    ////////////////////////////////////////////////////////////////////////////////////

    private int getValues(String groupName, String[] propertyNames, WimnetProgressMeter meter, UnitFormatter uf, MonitorDisplay out) throws Exception
    {
        // The group is found by its description, but its stations are then fetched by the group's
        // name.
        SiteGroup group = getService().getPs().getPsSitegroup().getSiteGroupByDescription(groupName);
        
        StationList station = new StationList();
        getService().getPs().getPsSite().getStations(PsSiteSearchKey.BY_STATIONGROUP, group.getName(), true, false, -1, station);
        
        // Headings follow the same layout as the fields in printValue, so each value sits under
        // its own property id.
        String[] headings = convertToFields("Station key", "Station Id", "Logger Id", propertyNames);
          
        out.printHeaderRow(headings); 
         
        for(int i = 0; i < station.size(); i++)
        { 
            printValue(station.get(i), propertyNames, uf, out);
        }
        
        out.printCloseTable();
        
        return station.size();
    }
 
    private void printValue(TrafficMonitoringStation station, String[] propertyNames, UnitFormatter uf, MonitorDisplay out)
    {  
        // The array is a String[] at runtime, so each value stored must be a String or the
        // assignment throws ArrayStoreException.
        Object[] fields = new String[propertyNames.length + 3];
        // Column 0 holds the internal station key, distinct from the client ID in column 1.
        fields[0] = Integer.toString(station.getId());
        fields[1] = station.getClientID();
        fields[2] = station.getLoggerSiteId();
        
        for(int i = 0; i < propertyNames.length; i++)
        {
            // Column i + 3 holds property i, matching the heading at the same index.
            fields[i + 3] = spce.getProperty(propertyNames[i], station, uf);
        }
 
        out.printBodyRow(fields);
    }
    
    private String[] convertToFields(String stationKey, String stationId, String loggerId, String[] propertyNames)
    {
        String[] result = new String[3 + propertyNames.length];
        
        result[0] = stationKey;
        result[1] = stationId;
        result[2] = loggerId;
        
        for(int i = 0; i < propertyNames.length; i++)
        {
            result[i + 3] = propertyNames[i];
        }
        
        return result;
    }
    
    @Override
    public void printHelpUsage(User user, MonitorDisplay out)
    { 
        out.printCommandSyntax(getCommand(), "groupdesc,property1[,property2]");
         
        out.printHelpParameter("groupdesc", ParamRequiredStatus.always, "The description of a station group");    
        out.printHelpParameter("property1", ParamRequiredStatus.always, "The id of the first station property");
        out.printHelpParameter("property2", ParamRequiredStatus.notrequired, "Second station property" + "1 - you can add as many as you wish");
    }
     
}
