/*
 * Builds a list of installed releases from files whose names start with "release_cert-" and
 * records each service startup's version and timing in a properties file. The constructor reads
 * the previous startup record before anything can overwrite it, then scans the directory with
 * itself as the FilenameFilter: accept parses each matching file into an item as a side effect.
 * The items are then sorted by build, highest first. storeCurrentStartup must run before
 * lastUpdateWithin can return true, because currentVersion stays null until then.
 */
package com.wellalin.traffic;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Properties;

public class WimnetChangeLog implements FilenameFilter
{
    /**
     * Defaults to zero or null fields with record_exists false, which is what a missing started
     * file yields.
     */
    public class StartedVersionRecord
    {
        public boolean record_exists = false;
        public String ts_main;
        public int ts_build;
        public int bias_build;
        public int utils_build;
        public long startup_time;
        public long startup_duration;
    }

    private File startedFile;
    private StartedVersionRecord previousVersion;
    private StartedVersionRecord currentVersion;

    private ArrayList<WimnetChangeLogItem> items = new ArrayList<WimnetChangeLogItem>();

    public WimnetChangeLog(File dirWithReleaseCerts, File startedFile)
    {
        this.startedFile = startedFile;
        try
        {
            // A record that cannot be read or parsed is replaced by an empty record instead of
            // failing construction.
            previousVersion = getStartedVersionRecord();
        }
        catch(Exception ex)
        {
            previousVersion = new StartedVersionRecord();
        }

        try
        {
            // The array listFiles returns is ignored; items are filled by accept, and any failure
            // leaves the list empty or partly filled.
            dirWithReleaseCerts.listFiles(this);
            Collections.sort(items);
        }
        catch(Exception e) {}
    }

    public int size()
    {
        return items.size();
    }

    public WimnetChangeLogItem getItem(int index)
    {
        return items.get(index);
    }

    @Override
    public boolean accept(File dir, String name) 
    {
        if (name.startsWith("release_cert-"))
        {
            // A file that cannot be parsed is printed and skipped, yet still reported as accepted.
            try { items.add(convert(new File(dir,name))); }
            catch(Exception ex) { ex.printStackTrace(); }
            
            return true;
        }

        return false;
    }

    private WimnetChangeLogItem convert(File file)
    {
        String fileName = file.getName();
        WimnetChangeLogItem result = new WimnetChangeLogItem();

        // For "release_cert-8.1.176900.txt" the text between the dash and the second dot gives
        // version 8.1, and the text up to the third dot gives build 176900; a name with fewer dots
        // makes substring throw.
        int dash = fileName.indexOf('-');
        int firstDot = fileName.indexOf('.',dash+1);
        int secondDot = fileName.indexOf('.',firstDot+1);
        int thirdDot = fileName.indexOf('.',secondDot+1);

        result.setVersion(Double.parseDouble(fileName.substring(dash+1,secondDot)));
        result.setBuild(Integer.parseInt(fileName.substring(secondDot+1,thirdDot)));
        result.setDate(file.lastModified());

        return result;
    }

    /**
     * The version fields are fixed constants and only the timing varies; startup_duration runs
     * from startupCommenced to now, so commenced at 1000 and built at 4500 gives 3500.
     */
    private StartedVersionRecord newStartedVersionRecord(long startupCommenced)
    {
        StartedVersionRecord result = new StartedVersionRecord();
        result.ts_main = "8.1";
        result.ts_build = 176900;
        result.bias_build = 184;
        result.utils_build = 263;
        result.startup_time = startupCommenced;
        result.startup_duration = System.currentTimeMillis() - startupCommenced;
        return result;
    }

    public void storeCurrentStartup(long startupCommenced) throws Exception
    {
        // Overwrites the started file; previousVersion keeps the earlier record in memory for
        // lastUpdateWithin.
        currentVersion = newStartedVersionRecord(startupCommenced);
        writeStartedRec(currentVersion);
    }

    private void writeStartedRec(StartedVersionRecord rec) throws Exception
    {
        // The keys must match those that getStartedVersionRecord reads back.
        Properties p = new Properties();
        p.setProperty("version.trafficserver.main", rec.ts_main);
        p.setProperty("version.trafficserver.build", Integer.toString(rec.ts_build));
        p.setProperty("version.bias.build", Integer.toString(rec.bias_build));
        p.setProperty("version.utils.build", Integer.toString(rec.utils_build));
        p.setProperty("startup.time", Long.toString(rec.startup_time));
        p.setProperty("startup.duration", Long.toString(rec.startup_duration));
        FileOutputStream out = new FileOutputStream(startedFile);
        try
        {
            p.store(out, "Record of Startup");
        }
        finally
        {
            out.close();
        }
    }

    public StartedVersionRecord getStartedVersionRecord() throws Exception
    {
        StartedVersionRecord result = new StartedVersionRecord();

        if (!startedFile.exists())
        {
            return result;
        }

        Properties p = PropertiesIO.load(startedFile);

        result.ts_main = p.getProperty("version.trafficserver.main");
        // A missing key makes parseInt or parseLong throw, which the constructor turns into an
        // empty previous record.
        result.ts_build = Integer.parseInt(p.getProperty("version.trafficserver.build"));
        result.bias_build = Integer.parseInt(p.getProperty("version.bias.build"));
        result.utils_build = Integer.parseInt(p.getProperty("version.utils.build"));
        result.startup_time = Long.parseLong(p.getProperty("startup.time"));
        result.startup_duration = Long.parseLong(p.getProperty("startup.duration"));
        result.record_exists = true;

        return result;
    }

    public boolean lastUpdateWithin(long timePeriod)
    {
        if (previousVersion == null || currentVersion == null)
        {
            return false;
        }

        // True only when the build changed and the startups are less than timePeriod apart:
        // previous at 0, current at 5000, period 10000 and different builds give true.
        if (currentVersion.ts_build == previousVersion.ts_build ||
            currentVersion.startup_time - previousVersion.startup_time >= timePeriod)
        {
            return false;
        }

        return true;
    }

    public StartedVersionRecord previousStartup() { return previousVersion; }
    public StartedVersionRecord currentStartup() { return currentVersion; }
}
