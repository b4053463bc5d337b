/*
 * Keeps timestamped restore points of traffic monitoring stations on disk and compares station
 * fields between two versions. Each restore point is a pair of files in a per-site directory:
 * "<time>.xml" holds the station as written by SiteXMLWriter, and "<time>.info" holds the time,
 * user name and notes. The capture time in milliseconds serves as the version ID that names both
 * files. createRestorePoint writes the pair, getStationRestorePoints lists the .info files sorted
 * by time, and retrieve parses the .xml back. The diff overloads run compare over a set of fields
 * and keep only the fields that are not the same.
 */
package com.wellalin.traffic;

import bias.security.User;

import com.wellalin.traffic.common.SiteXMLParser;
import com.wellalin.traffic.common.SiteXMLWriter;
import com.wellalin.traffic.common.StationFieldEnum;
import com.wellalin.traffic.common.TrafficMonitoringStation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VersionControl
{
    /**
     * Result of comparing one field: leftnull or rightnull when only that side is null or blank,
     * same when both are null or equal, and different otherwise.
     */
    public static enum CompareResultStatusEnum
    {
        same,
        different,
        rightnull,
        leftnull
    }

    /**
     * Metadata of one restore point, kept in its .info file; time also names the matching .xml
     * file.
     */
    public class VersionInfo implements Comparable<VersionInfo>
    {
        public String userName;
        public long time;
        public String notes;

        public long getID() { return time; }

        @Override
        public int compareTo(VersionInfo o) 
        {
            // Gives 1 when this point is later and -1 otherwise, so Collections.sort puts restore
            // points with distinct times from oldest to newest.
            long diff = time - o.time;
            return diff > 0 ? 1 : -1;
        }
    }

    /**
     * Root under the configured versioning directory; each site gets a subdirectory named by its
     * numeric ID.
     */
    private File stationsDir;

    public VersionControl(WimnetServiceImpl service) throws Exception
    {
        stationsDir = new File(service.getConfiguration().getVersioningDirectory(),"stations");
    }

    private File getStationFile(int siteID, long time)
    {
        // For example, site 12 at time 1000 maps to stations/12/1000.xml, and getStationInfoFile
        // maps it to stations/12/1000.info.
        return new File(new File(stationsDir,Integer.toString(siteID)),Long.toString(time) + ".xml");
    }

    private File getStationInfoFile(int siteID, long time)
    {
        return new File(new File(stationsDir,Integer.toString(siteID)),Long.toString(time) + ".info");
    }

    /**
     * Returns the capture time, which callers pass back as versionID to retrieve, diff and
     * getStationRestorePoint.
     */
    public long createRestorePoint(User user, TrafficMonitoringStation station, String userNotes) throws Exception
    {
        VersionInfo info = new VersionInfo();
        info.userName = user.getName();
        info.time = System.currentTimeMillis();
        info.notes = userNotes;
        File f = getStationFile(station.getId(),info.time);
        File infoFile = getStationInfoFile(station.getId(),info.time);
        // Creates the site's directory on its first restore point, because the files cannot be
        // created inside a directory that does not exist.
        f.getParentFile().mkdirs();

        SiteXMLWriter writer = new SiteXMLWriter();
        writer.write(f, station, user);
        writeInfo(info, infoFile);

        return info.time;
    }

    /**
     * Rewrites only the .info metadata of the restore point selected by version.time; the station
     * XML is left as it was.
     */
    public long updateRestorePoint(int siteid, VersionInfo version) throws Exception
    {
        File infoFile = getStationInfoFile(siteid,version.time);
        if (infoFile.exists())
        {
            infoFile.delete();
        }
        writeInfo(version, infoFile);

        return version.time;
    }

    public List<VersionInfo> getStationRestorePoints(int siteID) throws Exception
    {
        ArrayList<VersionInfo> result = new ArrayList<VersionInfo>();

        File dir = new File(stationsDir,Integer.toString(siteID));
        // listFiles gives null when the site directory does not exist, which yields an empty list
        // instead of an exception.
        File[] files = dir.listFiles();
        if (files == null)
        {
            return result;
        }

        for (File f : files)
        {
            // Only .info files are read, so the .xml files are skipped; an unreadable .info file
            // makes readInfo throw and the whole call fails.
            if (f.getName().endsWith(".info"))
            {
                VersionInfo info = readInfo(f);
                result.add(info);
            }
        }

        Collections.sort(result);

        return result;
    }

    public VersionInfo getStationRestorePoint(int siteID, long versionID) throws Exception
    {
        File file = getStationInfoFile(siteID,versionID);
        // Reads only metadata; a missing file makes the FileReader inside readInfo throw.
        return readInfo(file);
    }

    public TrafficMonitoringStation retrieve(int siteID, long versionID) throws Exception
    {
        File file = getStationFile(siteID,versionID);
        SiteXMLParser parser = new SiteXMLParser();
        // Only the first station the parser returns is used.
        TrafficMonitoringStation result = parser.read(file, null).get(0);
        return result;
    }

    /**
     * The given station becomes the left side and the stored version the right, so rightnull means
     * the field is set now but null or blank in that version.
     */
    public List<FieldCompareResult> diff(TrafficMonitoringStation station, long versionID) throws Exception
    {
        TrafficMonitoringStation versionedStation = retrieve(station.getId(),versionID);
        return diff(station,versionedStation,StationFieldEnum.values());
    }

    /**
     * The result follows the order of compareFields and leaves out fields with status same, so an
     * empty list means no differences.
     */
    public List<FieldCompareResult> diff(TrafficMonitoringStation left, TrafficMonitoringStation right, 
                                         StationFieldEnum[] compareFields) throws Exception
    {
        ArrayList<FieldCompareResult> fields = new ArrayList<FieldCompareResult>();

        for (StationFieldEnum field : compareFields)
        {
            FieldCompareResult c = compare(left, right, field);
            if (c.status != CompareResultStatusEnum.same)
            {
                fields.add(c);
            }
        }

        return fields;
    }

    public List<FieldCompareResult> diff(int siteID, long vn1, long vn2) throws Exception
    {
        // The station stored as vn1 is the left side and the one stored as vn2 the right side;
        // both files are read.
        TrafficMonitoringStation versionedStation = retrieve(siteID,vn1);
        return diff(versionedStation, vn2);
    }

    /**
     * Maps an empty string to null so that "" and null compare as same; a string of spaces stays
     * non-null.
     */
    private Object convertBlankToNull(Object value)
    {
        if (value == null)
        {
            return null;
        }
        if (value instanceof String)
        {
            String s = (String)value;
            if (s.length() == 0)
            {
                return null;
            }
        }
        
        return value;
    }

    /**
     * A field whose value cannot be read, because getValue throws, counts as null on that side
     * instead of failing the comparison.
     */
    public FieldCompareResult compare(TrafficMonitoringStation left, TrafficMonitoringStation right, StationFieldEnum field)
    {
        FieldCompareResult result = new FieldCompareResult(field);
        try
        {
            result.left = convertBlankToNull(field.getValue(left));
        }
        catch (Exception e)
        {
            result.left = null;
        }
        try
        {
            result.right = convertBlankToNull(field.getValue(right));
        }
        catch(Exception e)
        {
            result.right = null;
        }

        // Reference equality covers both sides being null; the two null checks then run before
        // equals so that equals is never called on null.
        if (result.left == result.right)
        {
            result.status = CompareResultStatusEnum.same;
        }
        else if (result.left == null)
        {
            result.status = CompareResultStatusEnum.leftnull;
        }
        else if (result.right == null)
        {
            result.status = CompareResultStatusEnum.rightnull;
        }
        else
        {
            // Uses the left value's equals, so "A" against "B" gives different and two equal
            // strings give same.
            result.status =  result.left.equals(result.right) ? CompareResultStatusEnum.same : CompareResultStatusEnum.different;
        }

        return result;
    }

    /**
     * The constructor is private, so only VersionControl creates these; status, left and right are
     * filled in by compare.
     */
    public class FieldCompareResult
    {
        public final StationFieldEnum field;
        public CompareResultStatusEnum status;
        public Object left;
        public Object right;

        private FieldCompareResult(StationFieldEnum f) { field = f; }
    }


    /**
     * Time and user name on one line each, then the notes on the remaining lines; null notes are
     * written as an empty line and read back as null.
     */
    private void writeInfo(VersionInfo info, File file) throws Exception
    {
        PrintWriter out = new PrintWriter(file);
        try
        {
            out.println(info.time);
            out.println(info.userName);
            // Notes with line breaks span several lines, and readInfo joins every line after the
            // user name with '\n', so they read back unchanged.
            out.println(info.notes != null ? info.notes : "");  
            out.flush();
        }
        finally
        {
            out.close();
        }
    }

    /**
     * Line one must parse as a long, or Long.parseLong throws; line two is the user name and is
     * null in a one-line file.
     */
    private VersionInfo readInfo(File file) throws Exception
    {
        VersionInfo result = new VersionInfo();
        BufferedReader br = new BufferedReader(new FileReader(file));
        try
        {
            result.time = Long.parseLong(br.readLine());
            result.userName = br.readLine();
            String line = br.readLine();
            // A file with only two lines yields empty notes instead of failing.
            StringBuilder notes = new StringBuilder(line != null ? line : "");
            while ((line = br.readLine()) != null)
            {
                notes.append('\n').append(line);
            }
            // A restore point saved with empty-string notes also reads back as null.
            result.notes = (String)convertBlankToNull(notes.toString());
        }
        finally
        {
            br.close();
        }

        return result;
    }

}
