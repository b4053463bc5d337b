/*
 * Parses the positional command parameters, gathers image files under the data source's source
 * folder, and fetches the Relay listing for the data source's chain. Both sides are grouped first
 * by station and then by day, and doStation matches files by exact name within each station-day.
 * Depending on the chosen action and on show or process, each matched or unmatched disk file is
 * reported, uploaded or deleted. The number of files acted on is returned as text. Station and day
 * on the disk side come only from fixed ancestor directory names, never from file contents.
 */
package gov.ixnoro.traffic.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.actions.pau.MonitorDisplay;
import com.wellalin.traffic.actions.pau.PAUCommandStructure;
import com.wellalin.traffic.actions.pau.ScriptExecutionEnvironment;
import com.wellalin.traffic.actions.pau.WellalinSystemCommand;
import com.wellalin.traffic.actions.pau.WellalinSystemCommandInfo;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.processor.DataSource;
import com.wellalin.traffic.processor.DataSourceProperties;

import solvedex.relayapi.ContentDataFile;
import solvedex.traffic.formats.RawFmtUtils;
import solvedex.traffic.formats.StationID;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Command that reconciles a data source's image folder with the files posted under its SOLVEDEX
 * Relay chain, either uploading disk files the Relay lacks or deleting disk files the Relay
 * already has.
 */
public class SyncImagesWithRelay extends WellalinSystemCommand
{
    /**
     * Used only to print the day headers, so a day key parsed from a folder named 20240315 prints
     * as 2024-03-15.
     */
    private final SimpleDateFormat sdf = RawFmtUtils.simpleDateFormat("yyyy-MM-dd");

    @Override
    protected void initInfo(WellalinSystemCommandInfo result)
    {
        // This is the name the command is invoked by, and it does not match the class name.
        result.command = "mndotimagerelay";
        result.summaryInfo = "Deletes images from the disk that are on the SOLVEDEX Relay or uploads from the disk that are not on the Relay.";
        result.returnValue = "Images processed";
        result.visibility = WellalinSystemCommand.CommandVisibility.experimental;
        // The string returned by doPerform, which is a count or the nothing-to-do message, is
        // printed when the command finishes.
        result.printResultOnCompletion = CompletionPrintOperation.printreturnvalue;
    }

    @Override
    protected String doPerform(PAUCommandStructure command,
                               ScriptExecutionEnvironment env,
                               MonitorDisplay consoleOut,
                               WimnetProgressMeter meter)
        throws Exception
    {
        // The enum names are lower case, so valueOf accepts exactly add or remove here and show or
        // process below; anything else throws IllegalArgumentException before any file is touched.
        final CommandAction action = CommandAction.valueOf(command.getParam(0));
        final String datasource = command.getParam(1);
        final EnumShowOrProcess removeAction = EnumShowOrProcess.valueOf(command.getParam(2));
        // The fourth parameter is optional, and when it is null every station folder under the
        // source folder is processed.
        final String stationid = command.getParam(3, null);
        final DataSource ds = getService().getDataloader().getDataSourceFromDescription(datasource);
        final File srcDir = ds.getProps().getSourceFolder();
        DataSourceProperties.GCRelayProps gcRelayProps = ds.getProps().getGCRelayProps();

        // With a station given, only that station's subtree is listed, which keeps the walk and
        // the later maps small.
        List<DiskFile> filesOnDisk = listFilesRecursive(srcDir, stationid);
        // An empty folder returns early, so the Relay is never queried.
        if(filesOnDisk.size() > 0)
        {
            HashMap<String, List<DiskFile>> mapOfFilesOnDisk = convertDiskFilesToStationMap(filesOnDisk);
            // Passes the chain ID, null and the data source year as text, so the Relay listing is
            // requested once and shared by every station.
            List<ContentDataFile> relayFiles = getService().getGCDataRelay().listAllInPackage(gcRelayProps.getChainID(), null, Integer.toString(ds.getProps().getYear()));
            // Keys are geo_id values, which must equal the disk station directory names for any
            // file to be found on the Relay.
            HashMap<String, List<ContentDataFile>> cdfMap = convertRelayFilesToStationMap(relayFiles);

            int filesIdentified = 0;
            if(stationid == null)
            {
                // Loop through all stations
                for(String geoId : mapOfFilesOnDisk.keySet())
                {
                    meter.setProgressTarget(filesOnDisk.size());
                    consoleOut.println("#Doing station " + geoId);
                    List<DiskFile> filesForStationOnDisk = mapOfFilesOnDisk.get(geoId);
                    // A station with no Relay files yields null here, and doStation then treats
                    // every disk file of that station as absent.
                    List<ContentDataFile> relayFilesForStation = cdfMap.get(geoId);
                    filesIdentified += doStation(gcRelayProps, action, filesForStationOnDisk, relayFilesForStation, removeAction, consoleOut, meter);
                }
            }
            else
            {
                // Do this one station
                List<DiskFile> filesForStationOnDisk = mapOfFilesOnDisk.get(stationid);
                List<ContentDataFile> relayFilesForStation = cdfMap.get(stationid);
                // The station key comes from the directory three levels above each file, so it
                // should match the stationid folder when all files follow the expected layout.
                meter.setProgressTarget(filesForStationOnDisk.size());
                filesIdentified += doStation(gcRelayProps, action, filesForStationOnDisk, relayFilesForStation, removeAction, consoleOut, meter);
            }

            // The count is of files identified, meaning files shown or acted on, not of successful
            // uploads or deletions.
            return Integer.toString(filesIdentified);
        }

        return "No files on disk there's nothing to do.";
    }

    @Override
    public void printHelpUsage(User user, MonitorDisplay out)
    {
        out.printCommandSyntax(getCommand(), "datadource,action");
        out.printHelpParameter("datadource", ParamRequiredStatus.always, "The description of the image Datasource");
        // Lists show and process as the allowed values, with their enum descriptions.
        out.printHelpParameter("action", ParamRequiredStatus.always, "What to do with the files found on the relay", "", EnumShowOrProcess.values());
        out.printHelpParameter("datadource", ParamRequiredStatus.always, "The description of the image Datasource");

        out.printExample(getCommand(), "2024 iSINC Images,show", "Lists images on the disk that are already uploaded to the relay.", null);

    }

    /**
     * Compares one station's disk files with its Relay files day by day and returns how many disk
     * files were selected by the action. For example, with img1 and img2 on disk for a day and
     * only img1 on the Relay, add selects img2 and remove selects img1, so each returns 1.
     */
    private int doStation(DataSourceProperties.GCRelayProps gcRelayProps, CommandAction action, List<DiskFile> filesForStationOnDisk, List<ContentDataFile> relayFilesForStation, EnumShowOrProcess removeAction, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception
    {
        HashMap<Long, List<DiskFile>> diskFileDateMap = convertDiskFilesToDateMap(filesForStationOnDisk);
        // Both maps key on epoch milliseconds, so a day matches only if the disk parse and the
        // Relay file date give the identical value.
        HashMap<Long, List<ContentDataFile>> relayDateFileMap = convertRelayFilesToDateMap(relayFilesForStation);

        int filesIdentified = 0;
        for(Long date : diskFileDateMap.keySet())
        {
            consoleOut.println("Doing Day " + sdf.format(RawFmtUtils.newGregorianCalendar(date).getTime()));
            List<DiskFile> diskFilesForDay = diskFileDateMap.get(date);
            // This is null when the Relay has nothing with that exact day key, and fileOnRelay
            // then reports every file of that day as missing.
            List<ContentDataFile> relayFilesForDay = relayDateFileMap.get(date);

            for(DiskFile df : diskFilesForDay)
            {
                meter.progress(filesIdentified);
                // The lookup is a linear scan of that day's Relay files.
                ContentDataFile cdf = fileOnRelay(df, relayFilesForDay);
                switch(action)
                {
                    case add:
                    {
                        if(cdf == null)
                        {
                            add(removeAction, gcRelayProps, df, consoleOut);
                            filesIdentified++;
                        }
                        break;
                    }
                    case remove:
                    {
                        if(cdf != null)
                        {
                            remove(removeAction, df, cdf, consoleOut);
                            filesIdentified++;
                        }
                        break;
                    }
                }
            }
        }

        return filesIdentified;
    }

    /**
     * Returns the first Relay file whose file_name equals the disk file's name exactly, case
     * included, or null if there is none or the list is null.
     */
    private ContentDataFile fileOnRelay(DiskFile diskFile, List<ContentDataFile> relayFilesForStationDay) throws Exception
    {
        if(relayFilesForStationDay != null)
        {
            for(ContentDataFile cdf : relayFilesForStationDay)
            {
                if(cdf.file_name.equals(diskFile.getName()))
                    return cdf;
            }
        }

        return null;
    }

    private void remove(EnumShowOrProcess removeAction, DiskFile df, ContentDataFile cdf, MonitorDisplay consoleOut)
    {
        switch(removeAction)
        {
            case show ->
                consoleOut.println("Local file " + df.getName() + " found on relay " + cdf.file_name);
            case process ->
            {
                consoleOut.println("Removing local file " + df.getName());
                // The deletion works on the local file only, and the Relay copy is left in place.
                df.delete();
            }
            default -> throw new IllegalArgumentException("Unexpected value: " + removeAction);
        }
    }

    private void add(EnumShowOrProcess showOrProcess, DataSourceProperties.GCRelayProps gcRelayProps, DiskFile df, MonitorDisplay consoleOut) throws Exception
    {
        switch(showOrProcess)
        {
            case show ->
                consoleOut.println(df.getName() + " is not on the relay.");
            case process ->
            {
                // When the chain uses the current-year reference ID, the file's own year is used,
                // so a file dated in 2023 posts under 2023 whatever the configured reference ID
                // is.
                String referenceID = gcRelayProps.isReferenceIDCurrentYear() ? Integer.toString(TimeUtils.getYear(df.getDate())) : gcRelayProps.getReferenceID();
                StationID sID = new StationID();
                // The station ID is built from the station directory name.
                sID.set(df.getStationID());
                // The DiskFile itself is posted as the content, with the day parsed from its
                // folder as the file date.
                String result = getService().getGCDataRelay().postContentFile(gcRelayProps.getChainID(), gcRelayProps.getSecurityKey(), df, sID, df.getDate(), referenceID);
                // A null result is treated as success, and any other string is printed as the
                // failure reason.
                if(result == null)
                    consoleOut.println("Uploaded " + df.getName());
                else
                    consoleOut.println("Upload fail " + result);
            }
            default -> throw new IllegalArgumentException("Unexpected value: " + showOrProcess);
        }
    }

    /**
     * Walks depth first and collects every regular file as a DiskFile, at any depth. The stationid
     * only picks the starting folder, and recursion always passes null so that nested folders are
     * listed directly.
     */
    private List<DiskFile>  listFilesRecursive(File root, String stationid)
    {
        List<DiskFile> result = new ArrayList<>();
        File[] files;
        if(stationid == null)
            files = root.listFiles();
        else
            files = new File(root, stationid).listFiles();
        for(File f : files)
        {
            // Directories are never returned themselves, only the files inside them.
            if(f.isDirectory())
                result.addAll(listFilesRecursive(f, null));
            else
            {
                DiskFile df = new DiskFile(f);
                result.add(df);
            }
        }

        return result;
    }

    /**
     * Groups files by their station directory name while keeping the walk order inside each group.
     */
    private HashMap<String, List<DiskFile>> convertDiskFilesToStationMap(List<DiskFile> files)
    {
        HashMap<String, List<DiskFile>> result = new HashMap<>();
        for(DiskFile df : files)
        {
            if(result.containsKey(df.getStationID()) == false)
            {
                result.put(df.getStationID(), new ArrayList<DiskFile>());
            }
            result.get(df.getStationID()).add(df);
        }

        return result;
    }

    private HashMap<String, List<ContentDataFile>> convertRelayFilesToStationMap(List<ContentDataFile> contentDataFiles) {
        HashMap<String, List<ContentDataFile>> result = new HashMap<>();
        for(ContentDataFile cdf : contentDataFiles)
        {
            if(result.containsKey(cdf.geo_id) == false)
            {
                result.put(cdf.geo_id, new ArrayList<ContentDataFile>());
            }
            result.get(cdf.geo_id).add(cdf);

        }

        return result;
    }

    /**
     * A day folder name that fails to parse as yyyyMMdd throws ParseException, which aborts the
     * whole command.
     */
    private HashMap<Long, List<DiskFile>> convertDiskFilesToDateMap(List<DiskFile> files) throws Exception
    {
        HashMap<Long, List<DiskFile>> result = new HashMap<>();
        for(DiskFile df : files)
        {
            if(result.containsKey(df.getDate()) == false)
            {
                result.put(df.getDate(), new ArrayList<DiskFile>());
            }
            result.get(df.getDate()).add(df);
        }

        return result;
    }

    private HashMap<Long, List<ContentDataFile>> convertRelayFilesToDateMap(List<ContentDataFile> contentDataFiles)
    {
        HashMap<Long, List<ContentDataFile>> result = new HashMap<>();
        // A null list, from a station absent on the Relay, gives an empty map rather than an
        // error.
        if(contentDataFiles != null)
        {
            for(ContentDataFile cdf : contentDataFiles)
            {
                if(result.containsKey(cdf.getFileDate()) == false)
                {
                    result.put(cdf.getFileDate(), new ArrayList<ContentDataFile>());
                }
                result.get(cdf.getFileDate()).add(cdf);
            }
        }

        return result;
    }

    private enum CommandAction implements NameDescriptionInterface
    {
        add("Upload files to the Relay."),
        remove("Delete files from the disk.");

        private final String desc;

        CommandAction(String desc)
        {
            this.desc = desc;
        }

        /**
         * Returns the enum name, the same text that valueOf parses in doPerform.
         */
        @Override
        public String getId()
        {
            return name();
        }

        @Override
        public String getDescription()
        {
            return desc;
        }
    }

    private enum EnumShowOrProcess implements NameDescriptionInterface
    {
        show("Print the files need to be uploaded to the Felay or deleted from the disk."),
        process("Uploads files to the Relay or deletes them from the disk.");

        private final String desc;

        EnumShowOrProcess(String desc)
        {
            this.desc = desc;
        }

        @Override
        public String getId()
        {
            return name();
        }

        @Override
        public String getDescription()
        {
            return desc;
        }
    }


    /**
     * Wraps a path found during the walk and derives station and day purely from its ancestor
     * directory names.
     */
    private static class DiskFile extends File
    {
        /**
         * Per instance because SimpleDateFormat keeps mutable parse state.
         */
        private final SimpleDateFormat sdf = RawFmtUtils.simpleDateFormat("yyyyMMdd");

        // Expected layout: station directory / day directory / directory / file
        public DiskFile(File parent)
        {
            // Uses the absolute path so the getParentFile chains below always have enough levels
            // to climb.
            super(parent.getAbsolutePath());
        }

        public String getStationID()
        {
            // Takes the great-grandparent folder name, so root/ABC/20240315/x/img.jpg gives ABC.
            return getParentFile().getParentFile().getParentFile().getName();
        }

        public long getDate() throws ParseException
        {
            String date = getParentFile().getParentFile().getName();
            // The value is midnight of that day in the formatter's time zone, expressed in
            // milliseconds, and it is used as the day key on the disk side.
            return sdf.parse(date).getTime();
        }

    }
}
