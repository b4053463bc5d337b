/*
 * Implements the showarchive console command, which prints either a table of every archive
 * reported by the archive manager or a two-column table describing one archive. doPerform maps the
 * parameter count to a display option and dispatches to list or printOneArchive. printOneArchive
 * locates the archive directory, builds an ArchiveStructure from it and hands it to printArchive.
 * Dates are formatted with a UnitFormatter created for the calling user, and file sizes in the
 * detail view go through convertBytes.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.UnitFormatter;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.archive.ArchiveStructure;
import com.wellalin.traffic.archive.ArchiveStructureBuilder;
import com.wellalin.traffic.archive.UTCArchiveEntry;

import java.io.File;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Displays the available archives
 *
 */
public class ShowArchive extends WellalinSystemCommand {

    public ShowArchive() {
        super();
    }

    /**
     * Registers the command under the name showarchive; it returns no value and prints nothing on
     * completion, because all output is written while it runs.
     */
    public void initInfo(WellalinSystemCommandInfo result) {
        result.command = "showarchive";
        result.summaryInfo = "Display the list of Wellalin data archives available from this service";
        result.returnValue = null;
        result.isLongRunning = false;
        result.printResultOnCompletion = CompletionPrintOperation.printnothing;
        result.shouldLog = false;
    }

    /**
     * Chosen in doPerform from the parameter count, then used to pick which printing method runs.
     */
    enum ShowArchiveDisplayOption {
        listall,         // List all archives
        singlesummary,   // Display limited info about a single archive
        singledetails;   // Display full info about a single archive including files at the filesystem level
    }
    
    protected String doPerform( PAUCommandStructure cs, ScriptExecutionEnvironment env, MonitorDisplay out, WimnetProgressMeter progressMeter ) throws Exception { 

        String archiveID = null;
        // Zero parameters, or any count other than one or two, leave this listing default in place
        // because the switch below has no other cases.
        ShowArchiveDisplayOption option = ShowArchiveDisplayOption.listall;

        switch (cs.numberOfParams()) {
        case 1:
            archiveID = cs.getParam(0);
            option = ShowArchiveDisplayOption.singlesummary;
            break;
        case 2:
            archiveID = cs.getParam(0);
            // false is passed as the fallback for the detail flag, so the summary view results
            // unless the flag reads as true.
            boolean showdetails = cs.getParamAsBoolean(1, false);
            option = showdetails ? ShowArchiveDisplayOption.singledetails : ShowArchiveDisplayOption.singlesummary;
            break;
        }
        
        switch (option) {
        case listall:
            list( env.getUser(), out );
            break;
        case singlesummary:
            printOneArchive( archiveID, false, env.getUser(), out );
            break;  
        case singledetails:
            printOneArchive( archiveID, true, env.getUser(), out );
            break;
        };
        
        // All output has already been written to the display, so no result string is returned.
        return null;
    }

    /**
     * Resolves the archive ID to its directory through the archive manager and rebuilds the
     * archive's structure from the files in that directory before printing it.
     */
    private void printOneArchive( String item, boolean showDetails, User user, MonitorDisplay out ) throws Exception {
        
        File f = WimnetWebHelper.getWimnetService().getArchiveManager().getArchiveDirectory(item);
        
        ArchiveStructureBuilder builder = new ArchiveStructureBuilder();
        ArchiveStructure structure = builder.createFromDirectory(f.getAbsolutePath());
        UnitFormatter uf = UnitFormatter.create(user);
        
        printArchive(structure, uf, showDetails, out);
    }

    /**
     * Prints one row per archive, including its start date; when the archive manager reports none,
     * a single message line replaces the table.
     */
    private void list( User user, MonitorDisplay out ) throws Exception { 
        List<UTCArchiveEntry> archives = WimnetWebHelper.getWimnetService().getArchiveManager().getArchives();
        if ( archives.size() > 0 ) {
            UnitFormatter uf = UnitFormatter.create(user);
            out.printHeaderRow(new Object[] { "ID", "Description", "Organization", "Group", "From Date" });
            for (int i = 0; i < archives.size(); i++) {
                UTCArchiveEntry a = archives.get(i);
                out.printBodyRow(new Object[] { a.address, a.description, a.getFromClientOrg(), a.region,
                    uf.formatDate(new Date(a.getFromDate()))});
            }
            out.printCloseTable();
        } else {
            out.println( "No archives found" );
        }
    }
    
    /**
     * Always prints the ten summary rows. With showDetails it appends one row per traffic data
     * entry (key and value) and one row per raw file with its name and size, all inside the same
     * table, which is closed once at the end.
     */
    private void printArchive(ArchiveStructure structure, UnitFormatter uf, boolean showDetails, MonitorDisplay out) throws Exception {
        
        UTCArchiveEntry entry = structure.getEntry();
        
        out.printHeaderRow( new Object[] { "Item", "Details" });
        
        out.printBodyRow( new Object[] { "ID", entry.address } );
        out.printBodyRow( new Object[] { "Description", entry.description});
        out.printBodyRow( new Object[] { "Organization",entry.getFromClientOrg() } );
        out.printBodyRow( new Object[] { "Region", entry.region } );
        out.printBodyRow( new Object[] { "Size", entry.size } );
        out.printBodyRow( new Object[] { "From Date", uf.formatDate(new Date(entry.getFromDate()))});
        out.printBodyRow( new Object[] { "To Date", uf.formatDate(new Date(entry.getToDate()))});
        out.printBodyRow( new Object[] { "Stations", structure.getStations().length });
        out.printBodyRow( new Object[] { "Source station group", structure.getStationgroup() });
        out.printBodyRow( new Object[] { "Traffic Data", structure.format.getDescription()});
        
        if (showDetails) {
            Iterator<Map.Entry<Integer, String>> dataIt = structure.getTrafficData();
            while ( dataIt.hasNext() ) {
                Map.Entry<Integer, String> e = dataIt.next();
                out.printBodyRow( new Object[] { e.getKey(), e.getValue() });
            }
            Iterator<ArchiveStructure.VTE_File> rawIt = structure.getRawFiles();
            while ( rawIt.hasNext() ) {
                ArchiveStructure.VTE_File vte = rawIt.next();
                // A raw file entry can carry either path, both or neither; each present path gets
                // its own row and absent ones are skipped. The size shown is read from the
                // filesystem at display time through File.length.
                if ( vte.vbv != null ) {
                    File rf = new File( vte.vbv );
                    out.printBodyRow( new Object[] {
                        rf.getName(),
                        convertBytes(rf.length())
                    });
                }  
                if ( vte.tly != null ) {
                    File rf = new File( vte.tly );
                    out.printBodyRow( new Object[] {                        
                        rf.getName(),
                        convertBytes(rf.length())
                    });
                }
               
            }
        }
        out.printCloseTable();
    }
    
    /**
     * Scales a byte count to B, K, M or G using powers of 1024 and integer division, so the value
     * is truncated rather than rounded: 1536 gives 1 K and 5,000,000 gives 4 M. 1024 cubed is
     * 1073741824, which still fits in an int.
     */
    private String convertBytes( long length ) {
        int divisor = 1024;
        if ( length < divisor )
            return length + " B";
        if ( length < (divisor * divisor) )
            return length / divisor + " K";
        if ( length < (divisor *divisor*divisor) )
            return length / (divisor*divisor) + " M";
        return length / (divisor*divisor*divisor) + " G";
    }
    
    /**
     * The archiveid is optional. The detail flag only has effect when an archive ID comes before
     * it, because doPerform reads the flag as the second parameter.
     */
    public void printHelpUsage(User user, MonitorDisplay out) {
        out.printCommandSyntax(this.getCommand(), "archiveid,showdetails");
        out.printHelpParameter("archiveid", ParamRequiredStatus.notrequired, "If not present, all archives will be printed");
        out.printHelpParameterAsBoolean("showdetails", ParamRequiredStatus.notrequired, "Show details about the contents of the archive", 
            "Details will be printed", "Details will not be printed");
    }
}
