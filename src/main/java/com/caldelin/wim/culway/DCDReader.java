/*
 * Reads a single-lane Culway DCD text file line by line and turns each line into an object for the
 * filter chain. Lines starting with '$' are parsed as fixed-column vehicle records, lines starting
 * with '{' become raw tally records, and other lines come back as plain strings while input
 * remains. doProduce stores the logging position id, then loops over Next until it returns null,
 * forwarding vehicles, tallies and exceptions. read builds a separate decoder wired to a consumer
 * that collects the results into the caller's lists.
 */
package com.caldelin.wim.culway;

import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleList;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.TrafficFileDecoder;
import com.wellalin.traffic.filters.VehicleConsumer;
import com.ixnovia.apputils.TProperties;

import java.io.FileReader;
import java.io.LineNumberReader;
import java.text.DecimalFormat;
import java.util.List;

public class DCDReader extends TrafficFileDecoder {

	public DCDReader() {
		// WIM standard properties are switched on here; DCDReaderNoTallies switches them off again
		// in its own constructor.
		super.getInfo().dataTypes.setWIMStandardProperties(true);
		super.getInfo().key = "dcd";
		super.getInfo().description = "SL Culway DCD";
		
		super.getInfo().setVendor(EquipmentVendor.ARRB);
		
		super.getInfo().device = "Single lane Culway";
		super.getInfo().setFormatAsText(true);
		super.getInfo().setChannel(1, 1);
	}
	
    /**
     * Stays -1 until doProduce sets it, and is copied into every vehicle and tally record that
     * Next builds.
     */
    private int m_LoggingPositionID = -1;
    private String FLastLine;

    @Override
    public void doProduce(String address) throws Exception {
        // Uses the id of the site's first logging position (index 0), so the site must already be
        // set, for example through init.
        doProduce(address, getSite().getPosition(0).getId());
    }

    public void doProduce(String filename, int locid) throws Exception {
        LineNumberReader reader = new LineNumberReader(new FileReader(filename));
        try {
            m_LoggingPositionID = locid;
            // Next does not throw: parse failures come back as Exception objects and are
            // forwarded, so one bad line does not end the file.
            Object next = Next(reader);
            while (next != null) {
                try {
                    // Strings returned for unrecognised lines match none of these branches and are
                    // dropped.
                    if (next instanceof Vehicle) {
                        forward((Vehicle)next);
                    }
                    else if (next instanceof WimnetTally) {
                        forward((WimnetTally)next);
                    }
                    else if (next instanceof Exception) {
                        forward((Exception)next);
                    }
                }
                catch (Exception ex) {
					// A failure while forwarding is itself forwarded, and the loop moves on to the
					// next line.
					forward(ex);
                }
                next = Next(reader);
            }
        }
        finally {
            reader.close();
        }
    }

    public void read(String filename, VehicleList vehicles, java.util.List tallies) throws Exception {
    	// Works on a fresh decoder with a one-position station rather than on this instance, so
    	// this instance's site and consumers are untouched.
    	DCDReader reader = new DCDReader();
        TrafficMonitoringStation site = new TrafficMonitoringStation(1);
        class DCDVehicleConsumer extends VehicleConsumer {
			private VehicleList vehicles;
			private java.util.List tallies;
            public DCDVehicleConsumer(VehicleList vehicles, List tallies) {
                super(3, true);
                this.vehicles = vehicles;
                this.tallies = tallies;
            }
            @Override
            public boolean doFilter(Vehicle vehicle) throws Exception {
                this.vehicles.add(vehicle);
                return true;
            }
            @Override
            public boolean doFilter(WimnetTally someobject) throws Exception {
            	this.tallies.add(someobject);
                return true;
            }
        }
        // The consumer must be joined before doProduce so that every forwarded vehicle and tally
        // reaches the caller's lists.
        reader.join(new DCDVehicleConsumer(vehicles, tallies));
        try {
            reader.init(site, new TProperties());
            reader.doProduce(filename);
        }
        finally {
            reader.close();
        }
    }

    /**
     * Returns true only for a non-empty line starting with '$'; null at end of file and empty
     * lines give false.
     */
    private boolean isVehRec(String value) {
        if (value == null) {
            return false;
        }
        if (value.length() < 1) {
            return false;
        }
        return (value.charAt(0) == '$');
    }

    private boolean isTallyRec(String value) {
        if (value == null) {
            return false;
        }
        if (value.length() < 1) {
            return false;
        }
        return (value.charAt(0) == '{');
    }

    /**
     * Returns a Vehicle, a tally record, the raw line, null at end of input, or the exception
     * raised while parsing.
     */
    private Object Next(LineNumberReader reader)
    {
        try {

            FLastLine = reader.readLine();
            if (isVehRec(FLastLine)) {
                return stringToVehicle(FLastLine, m_LoggingPositionID);
            }
            else if (isTallyRec(FLastLine)) {
                return stringToTally(FLastLine, m_LoggingPositionID);
            }
            else {
                // This branch also receives null from readLine at end of file; ready() is then
                // false, so null ends the loop in doProduce.
                if (!reader.ready()) {
                    return null;
                }
                else {
                    // Headers and other unrecognised lines are returned as the raw string, which
                    // keeps the loop going.
                    return FLastLine;
                }
            }
            // todo - look for comment lines in dcd file
        }
        catch (Exception ex) {
            return ex;
        }
    }

    /**
     * Shared by the static parser; parse reads the leading digits of each fixed-width slice.
     */
    private static DecimalFormat vFormatter = new DecimalFormat();

    /**
     * Parses one fixed-column vehicle record. Field positions assume a four-digit year after the
     * '$', so "$9..." becomes "$199..." and any other two-digit year (a six-digit date, followed by
     * the space at column 7) gets "20" in front. For example, "$03" becomes "$2003" and "$15"
     * becomes "$2015".
     */
    public static Vehicle stringToVehicle(String s, int aLoggingPositionID) throws Exception
    {

        // The record carries the logging position id, and produceVehicle at the end builds the
        // Vehicle from the parsed fields.
        TDCDRecord vDCDRecord = new TDCDRecord(aLoggingPositionID);

        int j, i;

        if (s.charAt(1) == '9')
            s = s.charAt(0) + "19" + s.substring(1);

        if (s.charAt(7) == ' ')
            s = s.charAt(0) + "20" + s.substring(1);

        // get date
        vDCDRecord.year = vFormatter.parse(s.substring(1, 5)).intValue();
        vDCDRecord.month = vFormatter.parse(s.substring(5, 7)).intValue();
        vDCDRecord.day = vFormatter.parse(s.substring(7, 9)).intValue();
        // Hour and minute sit side by side in columns 10 to 13 (HHMM), with one separator column
        // before the seconds (15 to 16) and another before the milliseconds (18 to 20).
        vDCDRecord.hour = vFormatter.parse(s.substring(10, 12)).intValue();
        vDCDRecord.min = vFormatter.parse(s.substring(12, 14)).intValue();
        vDCDRecord.sec = vFormatter.parse(s.substring(15, 17)).intValue();
        vDCDRecord.msec = vFormatter.parse(s.substring(18, 21)).intValue();
  
        // Speed is right-aligned and ends before column 28; leading spaces are skipped because
        // parseInt rejects them, so "  87" is read as 87.
        j = 24;
        while (s.charAt(j) == ' ') {
            j++;
        }
        vDCDRecord.Speed = Integer.parseInt(s.substring(j, 28));
        // Axle and group counts are fixed two-digit fields in columns 29 to 30 and 31 to 32.
        vDCDRecord.NumberOfAxles = Integer.parseInt(s.substring(29, 31));
        vDCDRecord.NumberOfGroups = Integer.parseInt(s.substring(31, 33));

        // From column 33 on, fields are space-separated tokens: the gross mass, then one mass per
        // group.
        j = 33;
        while (s.charAt(j) == ' ') {
            j++;
        }

        i = j;
        // Every token must be followed by a space; a token that runs to the end of the line throws
        // StringIndexOutOfBoundsException, which Next returns as an error.
        while (s.charAt(i) != ' ') {
            i++;
        }

        vDCDRecord.GrossMass = Double.parseDouble(s.substring(j, i));
        j = i;
        for (i = 0; i < vDCDRecord.NumberOfGroups; i++)
        {
            while (s.charAt(j) == ' ') {
                j++;
            }
            int vStart = j;
            while (s.charAt(j) != ' ') {
                j++;
            }
            vDCDRecord.GroupMass[i] = Double.parseDouble(s.substring(vStart, j));
        }

        // Skips two columns after the last group mass before the axle spacings.
        j += 2;
        // Reads NumberOfAxles - 1 spacings, stored from index 0; for 5 axles that is
        // AxleSpacing[0] to [3].
        for (i = 1; i < vDCDRecord.NumberOfAxles; i++)
        {

            while (s.charAt(j) == ' ') {
                j++;
            }
            int vStart = j;
            while (s.charAt(j) != ' ') {
                j++;
            }
            vDCDRecord.AxleSpacing[i - 1] = Double.parseDouble(s.substring(vStart, j));
        }

        j++;
        for (i = 0; i < vDCDRecord.NumberOfGroups; i++) {
            // One digit per group with no separators, so each group count is limited to 0 to 9.
            vDCDRecord.AxleInGroup[i] = Integer.parseInt(s.substring(j, j + 1));
            j++;
        }

        j++;
        for (i = 0; i < vDCDRecord.NumberOfAxles - 1; i++) {
            // One code character for each axle spacing.
            vDCDRecord.AxleSpaceCode[i] = s.substring(j, j + 1).toCharArray()[0];
            j++;
        }

        j++;
        int vStart = j;
        while (s.charAt(j) != ' ') {
            j++;
        }
        vDCDRecord.ESA = Double.parseDouble(s.substring(vStart, j));
        // Three characters after the ESA token are skipped before the two-digit Ixdalin class.
        j++;
        j++;
        j++;
        // The class is taken from exactly two columns, so the line must reach at least j + 2
        // characters.
        vDCDRecord.IxdalinClass = Integer.parseInt(s.substring(j, j+2));
        return vDCDRecord.produceVehicle();
    }

    /**
     * The whole line is kept as the tally's DCD string together with the location id; nothing is
     * parsed here.
     */
    public static CulwayRawTallyRec stringToTally(String s, int locid) 
    {
        CulwayRawTallyRec result = new CulwayRawTallyRec();
        result.setDCDString(s);
        result.setLocId(locid);
        return result;
    }
}
