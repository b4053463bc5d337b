/*
 * Parses TIRTL .tcf text files, which are made of named brace-delimited brackets holding "name =
 * value" entries, quoted text lines and nested brackets. Each public read method calls find, which
 * reopens the file, scans to the first line ending in "{" whose last word is the wanted name, and
 * builds a TCFBracket tree from there with readBracket. That tree is then turned into a station, a
 * vehicle class scheme or a list of vehicle lines. readVehicleFormat instead scans raw lines for
 * the first format entry. A required bracket or entry that is absent raises
 * NoSuchElementException.
 */
package com.caldelin.wim.tirtl;

import com.wellalin.traffic.actions.download.MimeInfo;
import com.wellalin.traffic.common.SiteReader;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TrafficMonitoringStation;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Read a site file in TIRTL .tcf format
 */
public class SystemTCFReader implements SiteReader
{
    public final String getId()
    {
        return "tirtl148";
    }

    public final int getMessageID()
    {
        return 748;
    }

    public final String getExtension()
    {
        return "tcf";
    }

    public final MimeInfo getMimetype()
    {
        return MimeInfo.MIME_TXT;
    }

    /**
     * Each call opens and closes the file again, so reading several sections rereads the file once
     * per section.
     */
    public TCFBracket find(File f, String bracketName) throws NoSuchElementException, IOException
    {
        LineNumberReader lnr;

        lnr = new LineNumberReader(new FileReader(f));
        try
        {
            while (lnr.ready())
            {
                String line = lnr.readLine();
                if (line.endsWith("{"))
                {
                    // Dropping the last two characters expects a space before the brace, and only
                    // the last word is compared, so a line such as "x site_info {" yields
                    // "site_info". The comparison ignores case.
                    String n = line.substring(0, line.length() - 2).trim();
                    if (n.lastIndexOf(' ') > 0)
                    {
                        n = n.substring(n.lastIndexOf(' ') + 1);
                    }
                    if (n.equalsIgnoreCase(bracketName))
                    {
                        TCFBracket result = new TCFBracket();
                        result.name = bracketName;
                        readBracket(lnr, result);
                        return result;
                    }
                }
            }
        }
        finally
        {
            lnr.close();
        }
        // Reached only when the whole file has been scanned without a match, after the reader has
        // been closed.
        throw new NoSuchElementException(bracketName);
    }

    /**
     * Reads lines into result until a line ending in "}" closes it. A line ending in "{" starts a
     * child that is read recursively, so the child consumes its own closing line. Unlike find, the
     * child keeps its whole trimmed text as its name, without reducing it to the last word. Lines
     * that are neither entries nor quoted text are skipped.
     */
    private void readBracket(LineNumberReader lnr, TCFBracket result) throws IOException
    {
        while (lnr.ready())
        {
            String line = lnr.readLine();
            if (line.endsWith("{"))
            {
                TCFBracket next = result.addBracket(line.substring(0, line.length() - 2).trim());
                readBracket(lnr, next);
            }
            else
                if (line.endsWith("}"))
                {
                    break;
                }
                else
                {
                    int splitPos = line.indexOf('=');
                    if (splitPos > -1)
                    {
                        // The split expects one space on each side of '=': the line `units = "mm"`
                        // gives the name "units" and the value "\"mm\"", and the quotes are
                        // stripped below to give mm.
                        String name = line.substring(0, splitPos - 1).trim();
                        String value = line.substring(splitPos + 2).trim();
                        // A value consisting of a single quote character is kept as it is, because
                        // it is too short to strip.
                        if (value.length() > 1 && value.charAt(0) == '"')
                        {
                            value = value.substring(1, value.length() - 1);
                        }
                        result.addEntry(name, value);
                    }
                    else
                        if (line.length() > 0 && line.charAt(0) == '"')
                        {
                            // It's a line of text, so add it to result.textData...
                            // First remove leading & trailing " chars...
                            line = line.substring(1, line.length() - 1);
                            // Then add to our 'List'...
                            result.textData.add(line);
                        }
                }
        }
    }

    /**
     * Read the station described in the "site_info" section of the file.
     * 
     * @param file the .tcf file
     * @return the station
     * @throws Exception
     */
    public TrafficMonitoringStation readStation(File file) throws Exception
    {
        // read always puts exactly one station in its list, so index 0 is that station.
        return this.read(file, null).get(0);
    }

    /**
     * Return the value of the first "format" entry in the file
     */
    public String readVehicleFormat(File file) throws Exception
    {
        LineNumberReader lnr = new LineNumberReader(new FileReader(file));
        try
        {
            while (lnr.ready())
            {
                String line = lnr.readLine();
                // The last character is dropped before matching, so the line `format = "abc"`
                // becomes `format = "abc`, and the 10-character prefix is cut off to return abc.
                String n = line.substring(0, Math.max(0, line.length() - 1)).trim();
                if (n.startsWith("format = \""))
                {
                    return n.substring(10);
                }
            }
        }
        finally
        {
            lnr.close();
        }
        throw new NoSuchElementException("format");
    }

    public VehicleClassScheme readVehicleScheme(File file) throws Exception
    {
        TCFBracket class_scheme = find(file, "class_scheme");
        return convertToVehicleClassScheme(class_scheme);
    }

    public void readVehicles(File file, Collection<String> result) throws Exception
    {
        // The vehicle lines are the quoted text lines of the "text" bracket, already unquoted by
        // readBracket.
        TCFBracket vehs = find(file, "text");
        // Now copy all the vehicle data-lines into the return Collection, 'result'...
        result.addAll(vehs.textData);
    }

    private VehicleClassScheme convertToVehicleClassScheme(TCFBracket class_scheme) throws Exception
    {
        VehicleClassScheme result = new VehicleClassScheme();

        // iterate through the class_scheme, its fields and its sub-fields

        Iterator<TCFEntry> it = class_scheme.entries.iterator();
        // Pattern numbers run across all classes starting at 1, so if the first class has two
        // patterns (1 and 2), the next class's first pattern is 3.
        int countOfPatterns = 0;
        String nameDesc = null;

        // Only the top-level entries of class_scheme are read here. Keys match ignoring case,
        // unknown keys are skipped, and a non-numeric spacing value stops the conversion with a
        // NumberFormatException.
        while (it.hasNext())
        {
            TCFEntry e = it.next();
            if (e.keyEquals("groupSpacing"))
            {
                result.setGrouplengthMM(Double.parseDouble(e.toString()));
            }
            else
                if (e.keyEquals("maxAxleSpacing"))
                {
                    result.maxAxleSpacing = Double.parseDouble(e.toString());
                }
                else
                    if (e.keyEquals("units"))
                    {
                        result.units = e.toString();
                    }
                    else
                        if (e.keyEquals("name"))
                        {
                            nameDesc = e.toString();
                            continue;
                        }

        }

        // For the "vehicleClasses" sub-field bracket
        TCFBracket vehClasses = class_scheme.getFirstBracket("vehicleClasses");
        // count of them
        int numberOfClasses = vehClasses.countBrackets();
        // Set cuurent descriptions
        result.setNameDescription(numberOfClasses, nameDesc, nameDesc);

        // iterate fields in vehClassDetail
        for (int i = 0; i < numberOfClasses; i++)
        {
            // Each child bracket of vehicleClasses is one class, taken in file order, and its own
            // entries supply the class fields.
            TCFBracket vehClass = vehClasses.getBracket(i);
            it = vehClass.entries.iterator();

            // A class without these entries keeps a null name, number 0 and a null type.
            String name = null;
            int number = 0;
            String type = null;

            // Fields in ea. of the "vehClassDetail" sections of the TCF file
            while (it.hasNext())
            {
                TCFEntry e = it.next();
                if (e.keyEquals("name"))
                {
                    name = e.toString();
                }
                else
                    if (e.keyEquals("number"))
                    {
                        number = Integer.parseInt(e.toString());
                    }
                    else
                        if (e.keyEquals("type"))
                        {
                            type = e.toString();
                        }
            }

            // vehiclePatterns is looked up without a catch, so a class lacking it ends the whole
            // conversion with NoSuchElementException.
            VehicleClass vc = new VehicleClass(name);
            vc.number = number;
            vc.type = type;

            // For the "vehiclePatterns" sub-field bracket
            TCFBracket vehiclePatterns = vehClass.getFirstBracket("vehiclePatterns");
            // count of them
            int numberOfPatterns = vehiclePatterns.countBrackets();
            for (int j = 0; j < numberOfPatterns; j++)
            {
                countOfPatterns++;
                VehiclePattern vp = new VehiclePattern(countOfPatterns);
                vc.addPattern(vp);

                TCFBracket vehiclePattern = vehiclePatterns.getBracket(j);

                // iterate fields in vehClassPattern
                it = vehiclePattern.entries.iterator();

                // Fields in ea. of the "vehClassPattern" sections of the TCF
                // file
                while (it.hasNext())
                {
                    TCFEntry e = it.next();
                    if (e.keyEquals("minAxles"))
                    {
                        vp.minAxles = Integer.parseInt(e.toString());
                    }
                    else
                        if (e.keyEquals("maxAxles"))
                        {
                            vp.maxAxles = Integer.parseInt(e.toString());
                        }
                        else
                            if (e.keyEquals("minGroups"))
                            {
                                vp.minGroups = Integer.parseInt(e.toString());
                            }
                            else
                                if (e.keyEquals("maxGroups"))
                                {
                                    vp.maxGroups = Integer.parseInt(e.toString());
                                    continue;
                                }

                }

                // For the "spacings" sub-field bracket in vehPattern
                try
                {
                    // getFirstBracket throws when a pattern has no spacings bracket, so the catch
                    // below also covers patterns that have no spacings at all.
                    TCFBracket spacings = vehiclePattern.getFirstBracket("spacings");
                    // count of them
                    int numberOfSpacings = spacings.countBrackets();
                    for (int k = 0; k < numberOfSpacings; k++)
                    {
                        VehiclePattern.Spacing sp = vp.newSpacing();

                        TCFBracket spacing = spacings.getBracket(k);

                        // iterate fields in spacing
                        it = spacing.entries.iterator();
                        while (it.hasNext())
                        {
                            TCFEntry e = it.next();
                            if (e.keyEquals("number"))
                            {
                                sp.number = Integer.parseInt(e.toString());
                            }
                            else
                                if (e.keyEquals("min"))
                                {
                                    sp.min = Double.parseDouble(e.toString());
                                }
                                else
                                    if (e.keyEquals("max"))
                                    {
                                        sp.max = Double.parseDouble(e.toString());
                                        continue;
                                    }
                        }
                    }// end for
                }
                catch (Exception e)
                {
                    // No or invalid spacings: keep whatever was read so far
                }
            }

            // The class is registered under the number read from its entries, or 0 when it had
            // none.
            result.addVehicleClass(number, vc);
        }

        return result;
    }

    public StationList read(File file, String[] userParams) throws Exception
    {
        StationList result = new StationList();
        TCFBracket site_info = find(file, "site_info");
        result.add(convertToStation(site_info));
        return result;
    }

    /**
     * Builds the station from site_info. Lanes are counted first because the station is created
     * with one position per lane, right-bound lanes first and then left-bound ones.
     */
    private TrafficMonitoringStation convertToStation(TCFBracket site_info) throws Exception
    {
        // First get the lane info so we can create the station object with an appropriate
        // getPositions().length....
        // The # of lanes found in the 'lane_spec' section are stored as
        // right bound [0] and left bound [1]
        int[] dirLanes = new int[2];
        // The method entry names the sub-bracket of lane_spec that holds the lane counts. toInt(0)
        // turns a non-numeric count into zero lanes, while a missing count entry throws.
        String method = site_info.getFirstBracket("lane_spec").getFirstEntry("method").toString();
        // Now get the specific info from the appropriate bracket...
        dirLanes[0] = site_info.getFirstBracket("lane_spec").getFirstBracket(method)
                .getFirstEntry("right_bound_lanes").toInt(0);
        dirLanes[1] = site_info.getFirstBracket("lane_spec").getFirstBracket(method)
                .getFirstEntry("left_bound_lanes").toInt(0);
        // The right bound lanes come first,
        // followed directly by the left bound lanes...

        TrafficMonitoringStation result = new TrafficMonitoringStation(dirLanes[0] + dirLanes[1]);
        result.setClientID(site_info.getFirstEntry("site_id").toString());

        // The location description set below replaces this site_name text, and getFirstEntry
        // yields null when location has no description.
        result.setDescription(site_info.getFirstEntry("site_name").toString());

        TCFBracket location = site_info.getFirstBracket("location");
        result.setDescription(getFirstEntry(location, "description"));
        result.setDefaultPrimaryRegion(getFirstEntry(location, "municipality"));
        result.setRoad(getFirstEntry(location, "road"));
        result.setState(getFirstEntry(location, "state"));

        // Unlike the optional location fields above, both direction entries are required and throw
        // when absent.
        String leftDir = location.getFirstEntry("left_bound_direction").toString();
        String rightDir = location.getFirstEntry("right_bound_direction").toString();
        // With 2 right-bound and 1 left-bound lanes, positions 0 and 1 become lanes 1 and 2 with
        // directions (left, right), and position 2 becomes lane 3 with the pair reversed.
        for (int i = 0; i < dirLanes[0]; i++)
        {
            result.getPosition(i).setLane(i + 1);
            result.getPosition(i).setDirections(leftDir, rightDir);
        }
        for (int i = 0; i < dirLanes[1]; i++)
        {
            result.getPosition(dirLanes[0] + i).setLane(dirLanes[0] + i + 1);
            result.getPosition(dirLanes[0] + i).setDirections(rightDir, leftDir);
        }

        return result;
    }

    /**
     * Returns null for an absent entry or a null value, so optional location fields do not stop
     * the conversion.
     */
    private String getFirstEntry(TCFBracket location, String id)
    {
        try
        {
            return location.getFirstEntry(id).toString();
        }
        catch (Exception e)
        {
            return null; // field not found
        }
    }
}
