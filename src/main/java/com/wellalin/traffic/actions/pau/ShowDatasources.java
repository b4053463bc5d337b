/*
 * Implements the showdatasources console command, which prints one table row per data source known
 * to the service's data loader. Sources are visited in the order of the loader's name iterator and
 * can be filtered by year. Two helpers turn the stored status string and the owner group name into
 * display text.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.processor.DataLoader;
import com.wellalin.traffic.processor.DataSource;

import java.util.Iterator;

/**
 * Displays the available data sources and their details
 * 
 *
 */
public class ShowDatasources extends WellalinSystemCommand {

    public ShowDatasources() {
        super();
    }

    public void initInfo(WellalinSystemCommandInfo result) {
        result.command = "showdatasources";
        result.summaryInfo = "Shows all datasources";
        result.isLongRunning = false;
        result.shouldLog = false;
        result.returnValue = null;
        result.printResultOnCompletion = WellalinSystemCommand.CompletionPrintOperation.printnothing;
    }

    public void printHelpUsage(User user, MonitorDisplay out) {
        out.printCommandSyntax(this.getCommand(), "[year]");        
        out.printHelpParameter("year", ParamRequiredStatus.notrequired, "If supplied only data sources in the given year will be shown");
    }
    
    protected String doPerform( PAUCommandStructure cs, ScriptExecutionEnvironment env, MonitorDisplay out, WimnetProgressMeter progressMeter ) throws Exception { 

        DataLoader dl = super.getService().getDataloader();
        Iterator<String> it = dl.getDataSourceNames();
        // -1 means no year filter. A year given as the first parameter replaces it, and then only
        // sources whose properties report that year are printed.
        int year = -1;
        if ( cs.numberOfParams() > 0 )
            year = cs.getParam(0, year);       
        
        String row[] = { "Id",
                         "Status",
                         "Year",
                         "Description",
                         "Owner Group",
                         "Decoder",
                         "Source Folder",
                         "ST Project"                        
                         };
        // The header has eight columns, and each body row below supplies the same eight values in
        // the same order.
        out.printHeaderRow(row);

        while (it.hasNext()) {
            String name = it.next();
            DataSource ds = dl.getDataSource(name);
            if ( year == -1 || (year > -1 && year == ds.getProps().getYear()) )
                out.printBodyRow(new Object[]{
                    ds.getName(),
                    toStatusString( ds.getProps().getStatus() ),
                    ds.getProps().getYear(),
                    ds.getProps().getDescription(),
                    getGroup(ds.getProps().getOwnerGroup() ),
                    ds.getProps().getDecoder(),
                    ds.getProps().getInputDirectory(),
                    ds.getProps().getSurveyProject()               
            });
        }
        
        out.printCloseTable();
        return null;
    }

    /**
     * Maps the stored status strings true, false and archive to On, Off and Archive; null stays
     * null and any other value is shown unchanged.
     */
    private String toStatusString( String status ) {
        if ( status == null )
            return null;
        if ( status.equals("true") )
            return "On";
        if ( status.equals("false") )
            return "Off";
        if ( status.equals("archive") )
            return "Archive";
        return status;
    }
    
    /**
     * Looks up the group's description through the realm's element manager. Any exception during
     * the lookup makes the raw group name appear instead, so a failed lookup does not stop the
     * listing.
     */
    private String getGroup( String groupName ) {
        try {
            return super.getService().getPs().getRealm().getElementManager().getGroup(groupName).getDescription();
        } catch( Exception ex ) {
            return groupName;
        }
        
    }
}
