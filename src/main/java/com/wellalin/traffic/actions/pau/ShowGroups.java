/*
 * Implements the showgroups console command, which lists station groups using ShowGroup's header
 * and row printers so both commands share one column layout. Public groups are always requested,
 * and private ones are added with the p switch. Category and year filters are applied afterwards
 * in canShow, and the number of printed rows is returned.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.SiteGroupList;
import com.wellalin.traffic.common.StationGroupCategory;
import com.wellalin.traffic.ps.PsSiteGroup;

/**
 * List all station groups
 *
 */
public class ShowGroups extends WellalinSystemCommand {

    public ShowGroups()  {
        super();
    }

    public void initInfo( WellalinSystemCommandInfo result ) {
        result.command = "showgroups";
        result.summaryInfo = "Shows all public station groups";
        result.returnValue = "Number of groups";
        result.shouldLog = false;
    }

    public void printHelpUsage(User user, MonitorDisplay out) {
        out.printCommandSyntax(this.getCommand(), "category,year,p");
        out.printHelpParameter( "category",
            ParamRequiredStatus.notrequired,
            "Limits the output to just groups of the given category",
             null,
             StationGroupCategory.values());
        out.printHelpParameter( "year", 
            ParamRequiredStatus.notrequired,
            "If this is greater than 0, limit the output to just this year");
        out.printHelpParameter( "p",
            ParamRequiredStatus.notrequired,
            "If this switch is present, will show private groups");
    }
    
    protected String doPerform( PAUCommandStructure cs, ScriptExecutionEnvironment env, MonitorDisplay out, WimnetProgressMeter progressMeter ) throws Exception {
        int result = 0;

        boolean showPublic = true;
        boolean showPrivate = cs.hasParam("p", 0);
        
        StationGroupCategory groupCat = null;
        // The parameter is lower-cased before valueOf, so only enum constants spelled in lower
        // case can match. A missing or unrecognised value throws, the exception is swallowed, and
        // groupCat stays null, which disables the category filter.
        try{
            groupCat = StationGroupCategory.valueOf(cs.getParam(0).toLowerCase());
        } catch ( Exception e ) {}
        int year = 0;
        // A missing or non-numeric year is swallowed and stays 0, which canShow treats as no year
        // filter.
        try {
            year = cs.getParamAsInt(1);
        } catch( Exception e ) {}
        // This instance is used only for its row printers, so the columns match the showgroup
        // output.
        ShowGroup sgPAU = new ShowGroup();
        sgPAU.printStationGroupRowHeader( out, env.getUser() );

        PsSiteGroup psG = super.getService().getPs().getPsSitegroup();
        SiteGroupList groups = psG.getSiteGroups(showPublic, showPrivate, env.getUser());
        for (int i = 0; i < groups.size(); i++) {
            SiteGroup sg = groups.getGroup(i);
            if ( canShow(sg, groupCat, year) ) {
                // Stations are counted only for groups that pass the filters, and the count is
                // stored so the shared row printer can show it.
                int countStations = psG.getNumberOfStationsInGroup(sg.getName());
                sg.setSize(countStations);
                sgPAU.printStationGroupRow(sg, env.getUser(), out);
                result++;
            }
        }
        
        out.printCloseTable();

        return Integer.toString(result);
    }

    /**
     * Both filters must pass. For example, with year 2011 a group from 2010 is rejected, while
     * year 0 and a null category accept every group.
     */
    private boolean canShow( SiteGroup sg, StationGroupCategory groupCat, int year ) {
        if ( groupCat != null ) {
            if ( groupCat != sg.getCategory() )
                return false;
        } 
        if ( year > 0 ) {
            if ( year != sg.getYear() )
                return false;
        }
        
        return true;
    }
}
