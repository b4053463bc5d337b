/*
 * Holds a weigh-in-motion traffic summary for one stream: 14 per-class records in CLASS,
 * axle-group figures indexed 0 to 6, and speed, mass and overload histograms kept per class and
 * per hour. An instance is filled in one of three ways: converted from a
 * StandardCulwayReportResult, parsed from the comma-delimited layout that
 * writeFormatForSpreadsheet produces, or parsed line by line by readFormatForWeb. Once filled, the
 * same fields feed the delimited writer, the XML writer and the annual and monthly publication
 * records. The no-argument constructor must run first, because it creates the class records and
 * the empty histograms that the spreadsheet reader adds counts into. ASWRParsing turns unreadable
 * numeric tokens into 0, and rejParams carries the rejection limits that are copied, read and
 * written along with the rest of the data.
 */
package com.wellalin.traffic.report.util;

import com.caldelin.wim.culway.report.RejectionClass;
import com.caldelin.wim.culway.report.RejectionParameters;
import com.caldelin.wim.culway.report.StandardCulwayReportRejectionClassifier;
import com.caldelin.wim.culway.report.StandardCulwayReportResult;
import com.caldelin.wim.culway.report.StandardGroupClassReport;
import com.caldelin.wim.culway.report.StandardGroupReport;
import com.caldelin.wim.culway.report.StandardVehicleReport;
import com.wellalin.traffic.common.AnnualPublicationAccuracy;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.publish.PublishedAnnualRecord;
import com.wellalin.traffic.publish.PublishedValueKeys;
import com.wellalin.traffic.publish.ResultNotPublishedException;
import com.wellalin.traffic.report.ReportResult;
import com.ixnovia.io.DelimitedRecordSet;
import com.ixnovia.io.Field;
import com.ixnovia.math.Histogram;

import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;

import org.ixdalin.wimnet.IxdalinClassifier;

public class AustralianStandardWIMReportResult extends ReportResult implements com.wellalin.traffic.report.util.XMLReportResult {

    /**
     * Epoch milliseconds of the first and last data in the report. Both writers format them as
     * yyyy/MM/dd, so after a write and a read only the day survives, not the time of day.
     */
    public long firstTime;
    public long lastTime;
    /**
     * Divisor for the per-day figures built in the publishing methods, and the input to the
     * accuracy rating used by addAnnualLaneRecords.
     */
    public int numberOfDays;
    public int vehiclesTotal;
    public int groupsTotal;
    public int axlesTotal;

    public int vehiclesRejected;
    public int vehiclesLogged;
    public int vehiclesMissed;
    /**
     * Set from the speed limiter's default limit during conversion and written in the header
     * record. readFormatForWeb reads it as an integer token, so a token such as "80.0" fails to
     * parse there and becomes 0.
     */
    public double speedLimit;
    /**
     * Stored count, as read from a header or taken from the converted report. The method below
     * recomputes it by summing WeighedVehicleCountTotal over the 14 class records, so the two
     * values can differ when a file's header and class rows disagree.
     */
    public int vehiclesWeighed;
    public int vehiclesWeighed() {
        int result = 0;
        for(AustralianStandardWIMReportOneClass cvw : CLASS) {
            result += cvw.WeighedVehicleCountTotal;
        }
        return result;
    }

    /**
     * Hourly 85th-percentile speeds for the class ranges passed to the report as 3 to 12 (trucks)
     * and 1 to 13 (all). Only convertFromCulwayReport fills them; neither reader nor writer
     * touches them, and toMonthlyPublishedRecordSet publishes them.
     */
    public double[] Truck_85PctSpeedForHour = new double[24];
    public double[] All_85PctSpeedForHour = new double[24];

    /**
     * Stored totals. convertFromCulwayReport adds each class's count to them with +=, so they
     * start from whatever value they already hold. axlesWeighed() and groupsWeighed() instead
     * recompute the sums from the class records.
     */
    public int axlesWeighed;
    public int groupsWeighed;

    public int axlesWeighed() {
        int result = 0;
        for(AustralianStandardWIMReportOneClass caw : CLASS) {
            result += caw.AxlesWeighed;
        }
        return result;
    }

    public int groupsWeighed() {
        int result = 0;
        for(AustralianStandardWIMReportOneClass cgw : CLASS) {
            result += cgw.GroupsWeighed;
        }
        return result;
    }

    /**
     * Seven slots per array, indexed by axle group. Both readers and both writers use slots 1 to 6
     * only; slot 0 is filled by convertFromCulwayReport. NUM_GROUPS may be used here before its
     * declaration because it is a compile-time constant.
     */
    public double[] ESAAvgPerGroup = new double[NUM_GROUPS];
    public double[] ESAGroupUnloadedPerDay = new double[NUM_GROUPS];
    public double[] ESAGroupLegalPerDay = new double[NUM_GROUPS];
    public double[] ESAGroupOverloadedPerDay = new double[NUM_GROUPS];
    public double[] ESAGroupTotalPerDay = new double[NUM_GROUPS];
    public double[] ESAGroupTotal = new double[NUM_GROUPS];

    public long[] WeighedGroupCountTotal = new long[NUM_GROUPS];
    public double[] WeighedGroupCountPerDay = new double[NUM_GROUPS];
    public double[] WeighedGroupCountPercentOfTotal = new double[NUM_GROUPS];

    /**
     * These hold group counts, not percentages. The writers turn them into a percentage of
     * WeighedGroupCountTotal, and the spreadsheet reader turns that percentage back into a count.
     */
    public double[] GroupsUnloaded = new double[NUM_GROUPS];
    public double[] GroupsLegallyLoaded = new double[NUM_GROUPS];
    public double[] GroupsOverloaded = new double[NUM_GROUPS];
    public double[] GroupMeanWeight = new double[NUM_GROUPS];
    public double[] GroupWeight95Percentile = new double[NUM_GROUPS];
    public Histogram GroupMasses[] = new Histogram[NUM_GROUPS];

    /**
     * Twenty-five slots per class: slot c*25 holds the whole-period histogram for class c+1, and
     * slot c*25+1+k holds hour k. For example, class 4 at hour 10 is slot 3*25+11 = 86. The
     * readers and writers cover the first 13 classes, which is slots 0 to 324.
     */
    public Histogram Masses[] = new Histogram[NUM_CLASSES * 25];
    public Histogram Overloads[] = new Histogram[NUM_CLASSES * 25] ;
    public Histogram Speeds[] = new Histogram[NUM_CLASSES * 25];

	/**
	 * A compile-time constant, so the field initialisers above can use it even though it is
	 * declared later.
	 */
	public static final int NUM_CLASSES = 14;

	/**
	 * CLASS[i] describes vehicle class i+1. The XML rejection section is the one place that
	 * indexes rejections by the class number itself.
	 */
	public final AustralianStandardWIMReportOneClass[] CLASS = new AustralianStandardWIMReportOneClass[NUM_CLASSES];

	/**
	 * Creates 14 class records numbered 1 to 14, each linked back to this report, and fills every
	 * histogram slot so that none is null. readFormatForSpreadsheet depends on this, because it
	 * adds counts into existing categories instead of replacing the histograms.
	 */
	public AustralianStandardWIMReportResult() {
		for(int i=0; i<NUM_CLASSES; i++) {
			CLASS[i] = new AustralianStandardWIMReportOneClass(i+1, this);
		}
		for(int i=0; i<Masses.length; i++) { Masses[i] = new Histogram(0.0, 50, 2.0);}

		for(int i=0; i<Overloads.length; i++) {
			Overloads[i] = new Histogram(0.0, 40, 1.0);
		}
		for(int i=0; i<Speeds.length; i++) { Speeds[i] = new Histogram(40.0, 50, 2.5);}
		for(int i=0; i<GroupMasses.length; i++) { GroupMasses[i] = new Histogram(1.0, 50, 1.0);}
	}

	/**
	 * Runs the constructor above first so that the class records and histograms exist before
	 * convertFromCulwayReport overwrites them.
	 */
	public AustralianStandardWIMReportResult(StandardCulwayReportResult culwayReport) throws Exception {
		this();
		convertFromCulwayReport(culwayReport);
	}
	public static final int NUM_GROUPS = 7;

    /**
     * Taken from class 1's array alone. setNumberOfVendorCodes gives all 14 classes arrays of the
     * same length, so class 1 stands for the rest.
     */
    public int numberOfVendorCodes() {
        return CLASS[0].vendorCodeRejects.length;
    }
    /**
     * Replaces the arrays with new zero-filled ones, which drops any earlier counts. It must
     * therefore run before vendor counts are stored, as both readers and the converter do.
     */
    private void setNumberOfVendorCodes(int value) {
        for(int i=0; i<NUM_CLASSES; i++) {
            CLASS[i].vendorCodeRejects = new int[value];
        }
    }

    /**
     * Sums rule rej over all 14 class records; rej must be below
     * StandardCulwayReportRejectionClassifier.RULES or the array access fails.
     */
    public int getRejectionsForRuleTotal(int rej) {
        int result = 0;
        for(int vehclass=0; vehclass<NUM_CLASSES; vehclass++) {
            result += CLASS[vehclass].rejections[rej];
        }
        return result;
    }

    public int getRejectionsForClassTotal(int vehclass) {
        return CLASS[vehclass].getRejectionsForClassTotal();
    }

    /* Returns number of vehicles in the class rejected due to vendor code */
    public int getVendorCodeRejectsByClass(int vehClass) {
        return CLASS[vehClass].getVendorCodeRejectsByClass();
    }

    /**
     * Sums vendor code reason across the 14 classes; reason must be below numberOfVendorCodes().
     */
    public int getVendorCodeRejectsForRuleTotal(int reason) {
        int result = 0;
        for(int vehclass=0; vehclass<NUM_CLASSES; vehclass++) {
            result += CLASS[vehclass].vendorCodeRejects[reason];
        }
        return result;
    }

    /**
     * Adds up the per-class vendor totals that each class record computes for itself.
     */
    public int  getVendorCodeRejectsTotal() {
        int result = 0;
        for(int vehclass=0; vehclass<NUM_CLASSES; vehclass++) {
            result += getVendorCodeRejectsByClass(vehclass);
        }
        return result;
    }

    /**
     * Separator used by the readFormatForWeb tokenisers and written after every value by
     * printField.
     */
    private String DELIM = ",";
    
    private static final String TIME_FORMAT = "yyyy/MM/dd";
    
    /**
     * Reads the spreadsheet layout, decoding bytes with the platform default charset. The stream
     * is left open for the caller to close.
     */
    public void readStream(InputStream in) throws Exception { readFormatForSpreadsheet(new InputStreamReader(in)); }

    /**
     * Prints only the exception message to standard error. The failure is swallowed, so the caller
     * carries on with the fields it has already set.
     */
    private void debug(Exception ex) {
        System.err.println(ex.getMessage());
    }

    /**
     * Reads a fixed sequence of lines. Values read through parsing fall back to 0 when they are
     * missing or unreadable, but the date tokens, the group counts and the vendor-code block are
     * parsed directly and throw on bad input.
     */
    protected void readFormatForWeb(LineNumberReader br) throws Exception {

        SimpleDateFormat sdf = TimeUtils.simpleDateFormat(TIME_FORMAT);
        StringTokenizer st = null;
        // Header tokens, in order: first date, last date, days, weighed vehicles, groups and
        // axles, total vehicles, groups and axles, rejected, logged, missed, report version,
        // creation date and speed limit.
        st = new StringTokenizer(br.readLine(), DELIM);

        firstTime = sdf.parse(st.nextToken()).getTime();
        lastTime = sdf.parse(st.nextToken()).getTime();
        numberOfDays = parsing.parseInt(st);
        vehiclesWeighed = parsing.parseInt(st);
        groupsWeighed = parsing.parseInt(st);
        axlesWeighed = parsing.parseInt(st);
        vehiclesTotal = parsing.parseInt(st);
        groupsTotal = parsing.parseInt(st);
        axlesTotal = parsing.parseInt(st);
        vehiclesRejected = parsing.parseInt(st);
        vehiclesLogged = parsing.parseInt(st);
        vehiclesMissed = parsing.parseInt(st);
        setReportVersion(st.nextToken());
        setCreated(sdf.parse(st.nextToken()).getTime());
        speedLimit = (double)parsing.parseInt(st);

        for(int i=0; i<NUM_CLASSES; i++) {
            // One line for each of the 14 classes. Its first token is a label and is discarded.
            st = new StringTokenizer(br.readLine(), DELIM);
            st.nextToken();
            CLASS[i].ESA_AvgPerVehicle = parsing.parseDouble(st);
            CLASS[i].ESAVehicleUnloadedPerDay = parsing.parseDouble(st);
            CLASS[i].ESAVehicleLegalPerDay = parsing.parseDouble(st);
            CLASS[i].ESAVehicleOverloadedPerDay = parsing.parseDouble(st);
            CLASS[i].ESAVehicleTotalPerDay = parsing.parseDouble(st);
            CLASS[i].WeighedVehicleCountTotal = parsing.parseInt(st);
            CLASS[i].WeighedVehicleCountPerDay = parsing.parseDouble(st);
            CLASS[i].WeighedVehicleCountPercentOfTotal = parsing.parseDouble(st);
            CLASS[i].PercentVehiclesUnloaded = parsing.parseDouble(st);
            CLASS[i].PercentVehiclesLegallyLoaded = parsing.parseDouble(st);
            CLASS[i].PercentVehiclesAxleGroupOverloaded = parsing.parseDouble(st);
            CLASS[i].PercentVehiclesGrossMassOverloaded = parsing.parseDouble(st);
            CLASS[i].MeanNetLoadPerDay = parsing.parseDouble(st);
            CLASS[i].MeanNetLoadPerESA = parsing.parseDouble(st);
            CLASS[i].VehicleMeanSpeed = parsing.parseDouble(st);
            CLASS[i].VehicleSpeed85Percentile = parsing.parseDouble(st);
            CLASS[i].VehicleMeanWeight = parsing.parseDouble(st);
            CLASS[i].VehicleWeight95Percentile = parsing.parseDouble(st);
            CLASS[i].AxlesWeighed = parsing.parseInt(st);
            CLASS[i].GroupsWeighed = parsing.parseInt(st);
            CLASS[i].RejectedVehicles = parsing.parseInt(st);
            CLASS[i].Vehicles = parsing.parseInt(st);
            CLASS[i].VehicleMeanTare = parsing.parseDouble(st);
            CLASS[i].VehicleMeanNetLoad = parsing.parseDouble(st);
            CLASS[i].VehicleOverSpeed = parsing.parseDouble(st);

            // Eight group positions with two tokens each, the group count followed by the
            // overloaded count, which makes 16 tokens.
            for(int g=0; g<8; g++) {
                CLASS[i].GroupsByPosition[g] = parsing.parseInt(st);
                CLASS[i].GroupsOverloadedByPosition[g] = parsing.parseInt(st);
            }
            CLASS[i].SA_Cemented_AvgPerVehicle = parsing.parseDouble(st);
            CLASS[i].SA_Asphalt_AvgPerVehicle = parsing.parseDouble(st);
            CLASS[i].SA_Subgrade_AvgPerVehicle = parsing.parseDouble(st);
        }

        // skip the speed and mass histogram lines
        for(int i=0; i<NUM_CLASSES-1; i++) { br.readLine(); br.readLine(); br.readLine(); br.readLine(); }
        // The two loops together discard 2 × 13 × 4 = 104 lines. Nothing is kept from them, so
        // Speeds and Masses keep their constructed contents.
        for(int i=0; i<NUM_CLASSES-1; i++) { br.readLine(); br.readLine(); br.readLine(); br.readLine(); }
        // Fills group slots 1 to 6 and leaves slot 0 untouched. The group count goes through
        // Long.parseLong directly, so a bad token there throws out of the method.
        for(int i=1; i<NUM_GROUPS; i++) {
            st = new StringTokenizer(br.readLine(), DELIM);
            st.nextToken();
            ESAAvgPerGroup[i] = parsing.parseDouble(st);
            ESAGroupUnloadedPerDay[i] = parsing.parseDouble(st);
            ESAGroupLegalPerDay[i] = parsing.parseDouble(st);
            ESAGroupOverloadedPerDay[i] = parsing.parseDouble(st);
            ESAGroupTotalPerDay[i] = parsing.parseDouble(st);
            WeighedGroupCountTotal[i] = Long.parseLong(st.nextToken());
            WeighedGroupCountPerDay[i] = parsing.parseDouble(st);
            WeighedGroupCountPercentOfTotal[i] = parsing.parseDouble(st);
            GroupsUnloaded[i] = parsing.parseDouble(st);
            GroupsLegallyLoaded[i] = parsing.parseDouble(st);
            GroupsOverloaded[i] = parsing.parseDouble(st);
            GroupMeanWeight[i] = parsing.parseDouble(st);
            GroupWeight95Percentile[i] = parsing.parseDouble(st);
        }
        // skip the group mass and overload histogram lines
        for(int i=1; i<NUM_GROUPS; i++) { br.readLine(); }
        // Together with the line above, this discards 6 + 13 = 19 lines before the rejection rows.
        for(int i=0; i<NUM_CLASSES-1; i++) { br.readLine(); }
        boolean has13ClassesOfRejections = true;
        String line = null;
        // Reads up to 14 rejection rows. parsing.parseInt returns 0 instead of throwing, so the
        // try fails only when a line is null at end of input or has no tokens. If that happens on
        // the 14th row, the flag is cleared and line keeps the text that was read, so the next
        // block reuses it instead of reading another line.
        for(int i=0; i<NUM_CLASSES; i++) {
            try {
                line = br.readLine();
                st = new StringTokenizer(line, DELIM);
                st.nextToken(); // ignore class name header field
                for(int rej=0; rej<StandardCulwayReportRejectionClassifier.RULES; rej++) {
                    CLASS[i].rejections[rej] = parsing.parseInt(st);
                }
            } catch(Exception ex) { // catch if 13 classes only
                if (i == 13) {
                    has13ClassesOfRejections = false;
                }
            }
        }

        // rejection params
        try {
            // When the flag is false, line already holds the text read for the 14th row. If that
            // text is null, the tokeniser throws, the error is logged, and rejParams keeps its
            // previous values.
            if (has13ClassesOfRejections) {
                line = br.readLine();
            }
            st = new StringTokenizer(line, DELIM);
            rejParams.MaxVehSpeed = Double.parseDouble(st.nextToken());
            rejParams.MinVehSpeed = Double.parseDouble(st.nextToken());
            rejParams.MaxAxleSpacing = Double.parseDouble(st.nextToken());
            rejParams.MinAxleSpacing = Double.parseDouble(st.nextToken());
            rejParams.MinAxleCount = Integer.parseInt(st.nextToken());
            rejParams.MaxAxleMass = Double.parseDouble(st.nextToken());
            rejParams.MinVehicleMass = Double.parseDouble(st.nextToken());
            rejParams.MaxSteerMass = Double.parseDouble(st.nextToken());
            // Set to true only when the token equals "true" in any letter case; any other text
            // gives false.
            rejParams.useCRP = st.nextToken().equalsIgnoreCase("true");
        } catch (Exception ex) { debug(ex); }

        // vendor code rejects
        line = br.readLine();
        st = new StringTokenizer(line, DELIM);

        int numberOfVendorCodes = Integer.parseInt(st.nextToken());
        setNumberOfVendorCodes(numberOfVendorCodes);
        line = br.readLine();

        // The next line is always read ahead: once before the loop and again at the end of each
        // pass. Each row is a label followed by one count per class, in class order 1 to 14.
        for(int i=0; i<numberOfVendorCodes; i++) {
            st = new StringTokenizer(line, DELIM);
            st.nextToken(); // ignore vendor code name header field
            for(int j=0; j<NUM_CLASSES; j++) {
                CLASS[j].vendorCodeRejects[i] = Integer.parseInt(st.nextToken());
            }
            line = br.readLine();
        }
    }

    /**
     * The finally block closes the reader even when parsing throws.
     */
    public void readFormatForSpreadsheet(File f) throws Exception {
        FileReader in = new FileReader(f);
        try {
            readFormatForSpreadsheet(in);
        } finally {
            in.close();
        }
    }

    /**
     * Reads records in the fixed order that writeFormatForSpreadsheet writes them: the header, 14
     * class rows, 13×25 speed rows, 13×25 mass rows, 6 group rows, 6 group-weight rows and 13
     * overload rows. Each rs.next() moves exactly one row, so a block with the wrong number of
     * rows shifts every block after it.
     */
    public void readFormatForSpreadsheet(Reader in) throws Exception {

        DelimitedRecordSet rs = new DelimitedRecordSet();
        // The file has no heading row, so the first record is data.
        rs.setColumnheadings(false);
        rs.load(in);
        rs.next();

		setStreamId(rs.getInt(0));
        Field from = rs.getField(1);
        from.setDateFormat("yyyy/MM/dd");
		setFromTime(from.parseDate().getTime());
        Field to = rs.getField(2);
        to.setDateFormat("yyyy/MM/dd");
		setToTime(to.parseDate().getTime());
        Field first = rs.getField(3);
        first.setDateFormat("yyyy/MM/dd");
		firstTime = first.parseDate().getTime();
        Field last = rs.getField(4);
        last.setDateFormat("yyyy/MM/dd");
		lastTime = last.parseDate().getTime();
 		numberOfDays = rs.getInt(5);
		vehiclesWeighed = rs.getInt(6);
		vehiclesRejected = rs.getInt(7);
		vehiclesMissed = rs.getInt(8);
		vehiclesTotal = rs.getInt(9);
        axlesTotal = rs.getInt(10);
        groupsTotal = rs.getInt(11);
        // we know we can simply go through and check optional fields with this method as they are
        // at the end of the record set (no nulls spread in the middle)
		try {
            // Optional header fields: 12 version, 13 created date, 14 speed limit, 15 vendor-code
            // count, 16 to 24 the nine rejection limits, 25 useCRP, 26 default speed limit. The
            // first failure skips the rest of them, and those fields keep their previous values.
            int fi = 12; // field index
			setReportVersion(rs.getString(fi++));
            Field cr = rs.getField(fi++);
            cr.setDateFormat("yyyy/MM/dd");
			setCreated(cr.parseDate().getTime());
			speedLimit = rs.getDouble(fi++);

            // vendor code rejects
            int _numberOfVendorCodes = rs.getInt(fi++);
            setNumberOfVendorCodes(_numberOfVendorCodes);

            // rejection parameters
            RejectionClass.MaxAxleMass.set(rs.getString(fi++), rejParams);
            RejectionClass.MaxVehSpeed.set(rs.getString(fi++), rejParams);
            RejectionClass.MinVehSpeed.set(rs.getString(fi++), rejParams);
            RejectionClass.MaxAxleSpacing.set(rs.getString(fi++), rejParams);
            RejectionClass.MinAxleSpacing.set(rs.getString(fi++), rejParams);
            RejectionClass.MinAxleCount.set(rs.getString(fi++), rejParams);
            RejectionClass.MaxAxleMass.set(rs.getString(fi++), rejParams);
            RejectionClass.MinVehicleMass.set(rs.getString(fi++), rejParams);
            RejectionClass.MaxSteerMass.set(rs.getString(fi++), rejParams);
            rejParams.useCRP = rs.getBoolean(fi++);
            rejParams.SpeedLimit = rs.getDouble(fi++); // default speed limit

        } catch (Exception ex) {
            debug(ex);
        }
        rs.next();

		// Field 0 of each class row holds the label "classN" and is not read.
		for(int i=0; i<NUM_CLASSES; i++) {
			CLASS[i].ESA_AvgPerVehicle = rs.getDouble(1);
			CLASS[i].ESAVehicleUnloadedPerDay = rs.getDouble(2);
			CLASS[i].ESAVehicleLegalPerDay = rs.getDouble(3);
			CLASS[i].ESAVehicleOverloadedPerDay = rs.getDouble(4);
			CLASS[i].ESAVehicleTotalPerDay = rs.getDouble(5);
			CLASS[i].WeighedVehicleCountTotal = rs.getInt(6);
			CLASS[i].WeighedVehicleCountPerDay = rs.getDouble(7);
			CLASS[i].WeighedVehicleCountPercentOfTotal = rs.getDouble(8);
			CLASS[i].PercentVehiclesUnloaded = rs.getDouble(9);
			CLASS[i].PercentVehiclesLegallyLoaded = rs.getDouble(10);
			CLASS[i].PercentVehiclesAxleGroupOverloaded = rs.getDouble(11);
			CLASS[i].PercentVehiclesGrossMassOverloaded = rs.getDouble(12);
			CLASS[i].MeanNetLoadPerDay = rs.getDouble(13);
			CLASS[i].MeanNetLoadPerESA = rs.getDouble(14);
			CLASS[i].VehicleMeanSpeed = rs.getDouble(15);
            CLASS[i].VehicleSpeed85Percentile = rs.getDouble(16);
			CLASS[i].VehicleMeanWeight = rs.getDouble(17);
            CLASS[i].VehicleWeight95Percentile = rs.getDouble(18);
            CLASS[i].AxlesWeighed = rs.getInt(19);
            CLASS[i].GroupsWeighed = rs.getInt(20);

            // Fields 21 and 22 are guarded on their own, so a row that ends early still keeps
            // fields 1 to 20.
            try {
                CLASS[i].RejectedVehicles = rs.getInt(21);
                CLASS[i].Vehicles = rs.getInt(22);
            } catch (Exception ex) {
                debug(ex);
            }
            // Fields 23 onward share this try. A failure skips the rest of that row only, and
            // rs.next() below still runs, which keeps the rows aligned. Group positions g = 0 to 7
            // occupy fields 26+2g (count) and 27+2g (overloaded), which is 26 to 41. Field 45
            // holds the "classrej" label, rule r is at 46+r, field 46+RULES holds the "vendor"
            // label, and vendor code j is at 47+RULES+j.
            try {
                CLASS[i].VehicleMeanTare = rs.getDouble(23);
                CLASS[i].VehicleMeanNetLoad = rs.getDouble(24);
                CLASS[i].VehicleOverSpeed = rs.getDouble(25);
                for(int g=0; g<8; g++) {
                    CLASS[i].GroupsByPosition[g] = rs.getInt(26 + g*2);
				CLASS[i].GroupsOverloadedByPosition[g] = rs.getInt(27 + g*2);
			}
            CLASS[i].SA_Cemented_AvgPerVehicle = rs.getDouble(42);
            CLASS[i].SA_Asphalt_AvgPerVehicle = rs.getDouble(43);
            CLASS[i].SA_Subgrade_AvgPerVehicle = rs.getDouble(44);

            // rejections
            for(int rej=0; rej<StandardCulwayReportRejectionClassifier.RULES; rej++) {
                CLASS[i].rejections[rej] = rs.getInt(46 + rej);
            }
            try {
                for(int j=0; j<numberOfVendorCodes(); j++) {
                    CLASS[i].vendorCodeRejects[j] = rs.getInt(47 + j + StandardCulwayReportRejectionClassifier.RULES);
                }
            } catch (Exception ex) {
                debug(ex);
            }

            } catch (Exception ex) { debug(ex); }
            rs.next();
        }

		// For each of classes 1 to 13: one whole-period row, then 24 hourly rows. Field j+1 is
		// added into category j, so reading into an instance that already holds counts adds to
		// them. For example, class 2 at hour 0 goes into Speeds[26].
		for(int i=0; i<NUM_CLASSES-1; i++) {
			Histogram res = Speeds[i*25];
			for(int j=0; j<res.size(); j++) {
				res.getCategory(j).add(rs.getInt(j + 1));
			}
			rs.next();
			for(int k=0; k<24; k++) {
				res = Speeds[i*25+k+1];
				for(int j=0; j<res.size(); j++) {
					res.getCategory(j).add(rs.getInt(j + 1));
				}
				rs.next();
			}
		}
		// Same row layout and slot indexing as the speed block, applied to Masses.
		for(int i=0; i<NUM_CLASSES-1; i++) {
			Histogram res = Masses[i*25];
			for(int j=0; j<res.size(); j++) {
				res.getCategory(j).add(rs.getInt(j + 1));
			}
			rs.next();
			for(int k=0; k<24; k++) {
				res = Masses[i*25+k+1];
				for(int j=0; j<res.size(); j++) {
					res.getCategory(j).add(rs.getInt(j + 1));
				}
				rs.next();
			}
		}

		// Group rows fill slots 1 to 6. Field 0 holds the "groupN" label.
		for(int i=1; i<NUM_GROUPS; i++) {
			ESAAvgPerGroup[i] = rs.getDouble(1);
			ESAGroupUnloadedPerDay[i] = rs.getDouble(2);
			ESAGroupLegalPerDay[i] = rs.getDouble(3);
			ESAGroupOverloadedPerDay[i] = rs.getDouble(4);
			ESAGroupTotalPerDay[i] = rs.getDouble(5);
			WeighedGroupCountTotal[i] = rs.getInt(6);
			WeighedGroupCountPerDay[i] = rs.getDouble(7);
			WeighedGroupCountPercentOfTotal[i] = rs.getDouble(8);

            // old non-standard format had percentages: to make this get read as intended for either format,
            // scale the percentages to a fraction of the number of groups
			GroupsUnloaded[i] = rs.getDouble(9) / 100 * WeighedGroupCountTotal[i];
			GroupsLegallyLoaded[i] = rs.getDouble(10) / 100 * WeighedGroupCountTotal[i];
			GroupsOverloaded[i] = rs.getDouble(11) / 100 * WeighedGroupCountTotal[i];
            try {
                GroupMeanWeight[i] = rs.getDouble(12);
            } catch (Exception ex) { debug(ex); }
			GroupWeight95Percentile[i] = rs.getDouble(13);
			// Field 14 repeats the group count and overwrites the value from field 6, after the
			// scaling above has already used field 6.
			WeighedGroupCountTotal[i] = rs.getInt(14);
            ESAGroupTotal[i] = rs.getDouble(15);

            // STANDARD format data - overwrite previously calculated percentage values
            GroupsOverloaded[i] = rs.getDouble(16);

            rs.next();
		}

		// Category 0 gets field 1 added without being cleared, while categories 1 to size-1 are
		// cleared and then set. After the loop, j equals size, so the above-range count comes from
		// field size+1 and the below-range count from field size+2. The writer puts category 0
		// plus the below count into field 1, so category 0 read back includes the below count.
		for(int i=1; i<NUM_GROUPS; i++) {
            int j = 0;
			Histogram res = GroupMasses[i];
            res.getCategory(j).add(rs.getInt(1));

            for(j=1; j<res.size(); j++) {
                res.getCategory(j).clear();
                res.getCategory(j).add(rs.getInt(j + 1));
			}
            res.getAbove().add(rs.getInt(j + 1));
            res.getBelow().add(rs.getInt(j + 2));
			rs.next();
		}

		// Only the whole-period overload histograms, at slot i*25, are read. The hourly overload
		// slots keep their constructed contents.
		for(int i=0; i<NUM_CLASSES-1; i++) {
			Histogram res = Overloads[i*25];

			for(int j=0; j<res.size(); j++) {
                res.getCategory(j).clear();
                res.getCategory(j).add(rs.getInt(j + 1));
			}
			rs.next();
		}
	}

    /**
     * The stream is not closed here. writeFormatForSpreadsheet flushes the writer when it
     * finishes.
     */
    public void writeStream(OutputStream os, String EOL) throws Exception {
        PrintWriter pw = new PrintWriter(os);
        writeFormatForSpreadsheet(pw, EOL);    
    }

    /**
     * Writes an auswimreport element containing a summary, classes 1 to 13, groups 1 to 6 and
     * rejection counts. The finally blocks write the closing root and summary tags even when a
     * call such as getRequest() or a format throws part way through.
     */
    public void writeXML(PrintWriter out) throws Exception {

        DecimalFormat df0 = new DecimalFormat("0");
        DecimalFormat df1 = new DecimalFormat("0.0");
        DecimalFormat df2 = new DecimalFormat("0.00");
        SimpleDateFormat sdf = TimeUtils.simpleDateFormat(TIME_FORMAT);

        out.print("<auswimreport>");
        try {
            out.print("<summary>");
            try {
                printNameValue(out, "coveragefrom", sdf.format(new Date(firstTime)));
                printNameValue(out, "coverageto", sdf.format(new Date(lastTime)));
                printNameValue(out, "coveragedays", numberOfDays);
                printNameValue(out, "vehiclesweighed", vehiclesWeighed);
                printNameValue(out, "vehiclestotal", vehiclesTotal);
                printNameValue(out, "vehiclesrejected", vehiclesRejected);
                printNameValue(out, "vehicleslogged", vehiclesLogged);
                printNameValue(out, "vehiclesmissed", vehiclesMissed);
                try {
                    // The minimum mass comes from the site's logger properties, with a default of
                    // 0.0. If looking it up fails, the error is logged and the element is left
                    // out.
                    double minMass = getRequest().getSite().getLoggerProperty("minvehiclemass", 0.0);
                    printNameValue(out, "vehiclesminmass", df2.format(minMass));
                } catch (Exception ex) { debug(ex); }
                // groupsweighed is recomputed from the class records, while axlesweighed is the
                // stored field.
                printNameValue(out, "groupsweighed", groupsWeighed());
                printNameValue(out, "groupstotal", groupsTotal);
                printNameValue(out, "axlesweighed", axlesWeighed);
                printNameValue(out, "axlestotal", axlesTotal);
            } finally {
                out.print("</summary>");
            }

            out.print("<classifiedvehicles>");
    		// Only classes 1 to 13 (CLASS[0] to CLASS[12]) appear; the 14th class record is not
    		// written to XML.
    		for(int i=0; i<NUM_CLASSES-1; i++) {
                out.print("<vehicleclass>");
                printNameValue(out, "classid", i + 1);
                printNameValue(out, "classname", "CLS" + (i + 1));
                printNameValue(out, "esaavgveh", df2.format(CLASS[i].ESA_AvgPerVehicle));
                printNameValue(out, "esaunloadday", df2.format(CLASS[i].ESAVehicleUnloadedPerDay));
                printNameValue(out, "esalegalday", df2.format(CLASS[i].ESAVehicleLegalPerDay));
                printNameValue(out, "esaoverloadday", df2.format(CLASS[i].ESAVehicleOverloadedPerDay));
                printNameValue(out, "esatotalday", df2.format(CLASS[i].ESAVehicleTotalPerDay));
                printNameValue(out, "weighedtotal", CLASS[i].WeighedVehicleCountTotal);
                printNameValue(out, "weighedday", df2.format(CLASS[i].WeighedVehicleCountPerDay));
                printNameValue(out, "weighedpct", df2.format(CLASS[i].WeighedVehicleCountPercentOfTotal));
                printNameValue(out, "pctunload", df2.format(CLASS[i].PercentVehiclesUnloaded));
                printNameValue(out, "pctlegal", df2.format(CLASS[i].PercentVehiclesLegallyLoaded));
                printNameValue(out, "pctagoverload", df2.format(CLASS[i].PercentVehiclesAxleGroupOverloaded));
                printNameValue(out, "pctgmoverload", df2.format(CLASS[i].PercentVehiclesGrossMassOverloaded));
                printNameValue(out, "freightday", df0.format(CLASS[i].MeanNetLoadPerDay));
                printNameValue(out, "freightesa", df1.format(CLASS[i].MeanNetLoadPerESA));
                printNameValue(out, "speedavg", df1.format(CLASS[i].VehicleMeanSpeed));
                printNameValue(out, "speed85", df1.format(CLASS[i].VehicleSpeed85Percentile));
                printNameValue(out, "weightavg", df1.format(CLASS[i].VehicleMeanWeight));
                printNameValue(out, "weight95", df1.format(CLASS[i].VehicleWeight95Percentile));
                printNameValue(out, "weighedaxles", CLASS[i].AxlesWeighed);
                printNameValue(out, "weighedgroups", CLASS[i].GroupsWeighed);
                printNameValue(out, "rejectedvehs", CLASS[i].RejectedVehicles);
                // The vehicle count here is computed as weighed plus rejected; the stored Vehicles
                // field is not used.
                printNameValue(out, "vehicles", CLASS[i].WeighedVehicleCountTotal + CLASS[i].RejectedVehicles);
                printNameValue(out, "tareavg", df2.format(CLASS[i].VehicleMeanTare));
                printNameValue(out, "freightavg", df2.format(CLASS[i].VehicleMeanNetLoad));
                printNameValue(out, "speedover", df2.format(CLASS[i].VehicleOverSpeed));
                printNameValue(out, "sacavgveh", df2.format(CLASS[i].SA_Cemented_AvgPerVehicle));
                printNameValue(out, "saaavgveh", df2.format(CLASS[i].SA_Asphalt_AvgPerVehicle));
                printNameValue(out, "sasavgveh", df2.format(CLASS[i].SA_Subgrade_AvgPerVehicle));

                out.print("</vehicleclass>");
                out.flush();
            }
            out.print("</classifiedvehicles>");

            // Supplies the descriptive name for each group id from 1 to 6.
            IxdalinClassifier ac = new IxdalinClassifier();
            out.print("<classifiedgroups>");
    		for(int i=1; i<NUM_GROUPS; i++) {
                out.print("<axlegroup>");
                printNameValue(out, "classid", i);
                printNameValue(out, "classname", ac.getGroupDescription(i));
                printNameValue(out, "esaavggroup", df2.format(ESAAvgPerGroup[i]));
                printNameValue(out, "esaunloadday", df2.format(ESAGroupUnloadedPerDay[i]));
                printNameValue(out, "esalegalday", df2.format(ESAGroupLegalPerDay[i]));
                printNameValue(out, "esaoverloadday", df2.format(ESAGroupOverloadedPerDay[i]));
                printNameValue(out, "esatotalday", df0.format(ESAGroupTotalPerDay[i]));
                printNameValue(out, "weighedtotal", (int)WeighedGroupCountTotal[i]);
                printNameValue(out, "weighedday", df0.format(WeighedGroupCountPerDay[i]));
                printNameValue(out, "weighedpct", df1.format(WeighedGroupCountPercentOfTotal[i]));
                // Percentages are recomputed from the group counts. For example, 100 unloaded
                // groups out of 400 gives 25.0.
                printNameValue(out, "pctunload", df1.format(safeDiv.apply(GroupsUnloaded[i] * 100, WeighedGroupCountTotal[i])));
                printNameValue(out, "pctlegal", df1.format(safeDiv.apply(GroupsLegallyLoaded[i] * 100, WeighedGroupCountTotal[i])));
                printNameValue(out, "pctoverload", df1.format(safeDiv.apply(GroupsOverloaded[i] * 100, WeighedGroupCountTotal[i])));
                // Mean and 95th-percentile weights are passed through safeDiv with a divisor of
                // 1.0 before formatting.
                printNameValue(out, "weightavg", df1.format(safeDiv.apply(GroupMeanWeight[i], 1.0)));
                printNameValue(out, "weight95", df1.format(safeDiv.apply(GroupWeight95Percentile[i], 1.0)));

                out.print("</axlegroup>");
                out.flush();
            }
            out.print("</classifiedgroups>");


            // total rejections per class
            out.print("<rejections>");
            for(int i=1; i<NUM_CLASSES; i++) {
                out.print("<vehicleclass>");
                printNameValue(out, "classid", i);
                // Rejections are kept at the class number itself, the other fields at class - 1.
                for(int rej=0; rej<StandardCulwayReportRejectionClassifier.RULES; rej++)
				{
                    printNameValue(out, "rej" + Integer.toString(rej + 1), CLASS[i].rejections[rej]);
                }
                printNameValue(out, "weighedtotal", CLASS[i-1].WeighedVehicleCountTotal);
                printNameValue(out, "rejectedvehs", CLASS[i-1].RejectedVehicles);
                printNameValue(out, "vehicles", CLASS[i-1].WeighedVehicleCountTotal + CLASS[i-1].RejectedVehicles);
                out.print("</vehicleclass>");
            }
            out.print("</rejections>");

        } finally {
            out.print("</auswimreport>");
        }
        out.flush();
    }

    /**
     * Converts the int to text and writes it through the String overload.
     */
    private void printNameValue(PrintWriter out, String name, int value) throws Exception {
        printNameValue(out, name, Integer.toString(value));
    }
    /**
     * Writes one element as <name>value</name> followed by the platform line separator, then
     * flushes after each element.
     */
    private void printNameValue(PrintWriter out, String name, String value) throws Exception {
        out.print('<');
        out.print(name);
        out.print('>');
        out.print(value);
        out.print('<');
        out.print('/');
        out.print(name);
        out.println('>');
        out.flush();
    }

    /**
     * Every value is followed by DELIM, so each line ends with a delimiter before EOL. The order
     * of blocks and fields here must stay in step with readFormatForSpreadsheet, which reads by
     * fixed field positions and row counts.
     */
    public void writeFormatForSpreadsheet(PrintWriter pw, String EOL) {
        DecimalFormat df0 = new DecimalFormat("0");
        DecimalFormat df1 = new DecimalFormat("0.0");
        DecimalFormat df2 = new DecimalFormat("0.00");
        SimpleDateFormat sdf = TimeUtils.simpleDateFormat(TIME_FORMAT);

        // header record
        printField(getStreamId(), pw);
        printField(sdf.format(new Date(getFromTime())), pw);
        printField(sdf.format(new Date(getToTime())), pw);
        printField(sdf.format(new Date(firstTime)), pw);
        printField(sdf.format(new Date(lastTime)), pw);
        printField(numberOfDays, pw);
        printField(vehiclesWeighed, pw);
        printField(vehiclesRejected, pw);
        printField(vehiclesMissed, pw);
        printField(vehiclesTotal, pw);
        printField(axlesTotal, pw);
        printField(groupsTotal, pw);
        printField(getReportVersion(), pw);
        printField(sdf.format(new Date(getCreated())), pw);
        printField(speedLimit, pw);
        // The vendor-code count goes in header field 15, so the reader can size the class arrays
        // before it reaches the class rows.
        printField(numberOfVendorCodes(), pw);

        // rejection parameters
        printField(rejParams.MaxAxleMass, pw);
        printField(rejParams.MaxVehSpeed, pw);
        printField(rejParams.MinVehSpeed, pw);
        printField(rejParams.MaxAxleSpacing, pw);
        printField(rejParams.MinAxleSpacing, pw);
        printField(rejParams.MinAxleCount, pw);
        printField(rejParams.MaxAxleMass, pw);
        printField(rejParams.MinVehicleMass, pw);
        printField(rejParams.MaxSteerMass, pw);
        printField(rejParams.useCRP, pw);
        printField(rejParams.SpeedLimit, pw);
        println(pw, EOL);

        // one record per vehicle class
        for(int i=0; i<NUM_CLASSES; i++) {
            // Class rows are labelled from class1 to class14. Fields 1 to 44 follow in the order
            // readFormatForSpreadsheet expects.
            printField("class" + (i + 1), pw);
            printField(df2.format(CLASS[i].ESA_AvgPerVehicle), pw);
            printField(df1.format(CLASS[i].ESAVehicleUnloadedPerDay), pw);
            printField(df1.format(CLASS[i].ESAVehicleLegalPerDay), pw);
            printField(df1.format(CLASS[i].ESAVehicleOverloadedPerDay), pw);
            printField(df1.format(CLASS[i].ESAVehicleTotalPerDay), pw);
            printField(CLASS[i].WeighedVehicleCountTotal, pw);
            // This value is written as an unformatted double, unlike the neighbouring fields,
            // which go through DecimalFormat.
            printField(CLASS[i].WeighedVehicleCountPerDay, pw);
            printField(df1.format(CLASS[i].WeighedVehicleCountPercentOfTotal), pw);
            printField(df1.format(CLASS[i].PercentVehiclesUnloaded), pw);
            printField(df1.format(CLASS[i].PercentVehiclesLegallyLoaded), pw);
            printField(df1.format(CLASS[i].PercentVehiclesAxleGroupOverloaded), pw);
            printField(df1.format(CLASS[i].PercentVehiclesGrossMassOverloaded), pw);
            printField(df0.format(CLASS[i].MeanNetLoadPerDay), pw);
            printField(df1.format(CLASS[i].MeanNetLoadPerESA), pw);
            printField(df1.format(CLASS[i].VehicleMeanSpeed), pw);
            printField(df1.format(CLASS[i].VehicleSpeed85Percentile), pw);
            printField(df1.format(CLASS[i].VehicleMeanWeight), pw);
            printField(df1.format(CLASS[i].VehicleWeight95Percentile), pw);
            printField(CLASS[i].AxlesWeighed, pw);
            printField(CLASS[i].GroupsWeighed, pw);
            printField(CLASS[i].RejectedVehicles, pw);
            printField(CLASS[i].Vehicles, pw);
            printField(df1.format(CLASS[i].VehicleMeanTare), pw);
            printField(df1.format(CLASS[i].VehicleMeanNetLoad), pw);
            printField(df1.format(CLASS[i].VehicleOverSpeed), pw);
            for(int g=0; g<8; g++) {
                printField(CLASS[i].GroupsByPosition[g], pw);
                printField(CLASS[i].GroupsOverloadedByPosition[g], pw);
            }
            printField(df2.format(CLASS[i].SA_Cemented_AvgPerVehicle), pw);
            printField(df2.format(CLASS[i].SA_Asphalt_AvgPerVehicle), pw);
            printField(df2.format(CLASS[i].SA_Subgrade_AvgPerVehicle), pw);

            // rejections
            printField("classrej" + (i + 1), pw);
            for(int rej=0; rej<StandardCulwayReportRejectionClassifier.RULES; rej++) {
                printField(CLASS[i].rejections[rej], pw);
            }

            // vendor code rejects
            printField("vendor" + i, pw);
            for(int j=0; j<numberOfVendorCodes(); j++) {
                printField(CLASS[i].vendorCodeRejects[j], pw);
            }
            println(pw, EOL);
        }

        // i + 1 + "speed" adds the numbers before joining the text, so i = 2 gives "3speed", then
        // "3speed0" to "3speed23" for the hourly rows at Speeds[51] to Speeds[74].
        for(int i=0; i<NUM_CLASSES-1; i++) {
            printField(i + 1 + "speed", pw);
            Histogram res = Speeds[i*25];
            for(int j=0; j<res.size(); j++) {
                printField(res.getCategory(j).getNumber(), pw);
            }
            println(pw, EOL);
            for(int k=0; k<24; k++) {
                printField(i + 1 + "speed" + k, pw);
                res = Speeds[i*25+k+1];
                for(int j=0; j<res.size(); j++) {
                    printField(res.getCategory(j).getNumber(), pw);
                }
                println(pw, EOL);
            }
        }
        // Same layout as the speed rows, with "gvm" labels and Masses slots.
        for(int i=0; i<NUM_CLASSES-1; i++) {
            printField(i + 1 + "gvm", pw);
            Histogram res = Masses[i*25];
            for(int j=0; j<res.size(); j++) {
                printField(res.getCategory(j).getNumber(), pw);
            }
            println(pw, EOL);
            for(int k=0; k<24; k++) {
                printField(i + 1 + "gvm" + k, pw);
                res = Masses[i*25+k+1];
                for(int j=0; j<res.size(); j++) {
                    printField(res.getCategory(j).getNumber(), pw);
                }
                println(pw, EOL);
            }
        }

        // Fields 9 to 11 are percentages of the group count, field 14 repeats the count, field 16
        // is the raw overloaded count and field 17 is the weight histogram's sum.
        for(int i=1; i<NUM_GROUPS; i++) {
            printField("group" + i, pw);
            printField(df2.format(ESAAvgPerGroup[i]), pw);
            printField(df2.format(ESAGroupUnloadedPerDay[i]), pw);
            printField(df2.format(ESAGroupLegalPerDay[i]), pw);
            printField(df2.format(ESAGroupOverloadedPerDay[i]), pw);
            printField(df0.format(ESAGroupTotalPerDay[i]), pw);
            printField(WeighedGroupCountTotal[i], pw);
            printField(df0.format(WeighedGroupCountPerDay[i]), pw);
            printField(df1.format(WeighedGroupCountPercentOfTotal[i]), pw);
            printField(df1.format(safeDiv.apply(GroupsUnloaded[i] * 100, WeighedGroupCountTotal[i])), pw);
            printField(df1.format(safeDiv.apply(GroupsLegallyLoaded[i] * 100, WeighedGroupCountTotal[i])), pw);
            printField(df1.format(safeDiv.apply(GroupsOverloaded[i] * 100, WeighedGroupCountTotal[i])), pw);
            printField(df1.format(safeDiv.apply(GroupMeanWeight[i], 1.0)), pw);
            printField(df1.format(safeDiv.apply(GroupWeight95Percentile[i], 1.0)), pw);
            printField(WeighedGroupCountTotal[i], pw);
            printField(df0.format(ESAGroupTotal[i]), pw);
            printField(GroupsOverloaded[i], pw);
            printField(GroupMasses[i].getSum(), pw);
            println(pw, EOL);
        }

        // After the label come categories 0 to size-1, then the above-range count, then the
        // below-range count.
        for(int i=1; i<NUM_GROUPS; i++) {
            printField("grpweight" + i, pw);
            Histogram res = GroupMasses[i];
            // first category also holds the values below the range
            printField(res.getCategory(0).getNumber() + res.getBelow().getNumber(), pw);
            for(int j=1; j<res.size(); j++) {
                printField(res.getCategory(j).getNumber(), pw);
            }
            printField(res.getAbove().getNumber(), pw);
            printField(res.getBelow().getNumber(), pw);
            println(pw, EOL);
        }

        // Only the whole-period overload histogram for classes 1 to 13 is written, one row each.
        for(int i=0; i<NUM_CLASSES-1; i++) {
            printField(i + 1 + "overload", pw);
            Histogram overloads = Overloads[i*25];
            for(int j=0; j<overloads.size(); j++) {
                printField(overloads.getCategory(j).getNumber(), pw);
            }
            println(pw, EOL);
        }
        pw.flush();
    }
    ////////////////////

    static class ASWRParsing {
        private int parseInt(StringTokenizer st) {
            try {
                return _parseInt(st.nextToken());
            } catch(Exception ex) {
                return 0;
            }
        }

        private int _parseInt(String value) {
            try {
                return Integer.parseInt(value);
            } catch(Exception ex) {
                return 0;
            }
        }

        private double parseDouble(StringTokenizer st) {
            try {
                return _parseDouble(st.nextToken());
            } catch(Exception ex) {
                return 0;
            }
        }
        private double _parseDouble(String value) {
            try {
                return Double.parseDouble(value);
            } catch(Exception ex) {
                return 0;
            }
        }
    }

    /**
     * Shared by readFormatForWeb for every tolerant number it reads.
     */
    public ASWRParsing parsing = new ASWRParsing();

	/**
	 * The int product is widened to double; for example, 365 days gives 8760.0.
	 */
	private double numberOfHours() { return numberOfDays * 24; }

	/**
	 * A weighted mean over class records 3 to 14 (indexes 2 to 13), using the weighed counts as
	 * weights. Example: 100 vehicles at 1.5 and 300 at 3.0 give (150 + 900) / 400 = 2.625. The
	 * result is 0 when no vehicles are weighed.
	 */
	private double ESA_AvgPerVehicle() {
		double sum = 0.0;
		double totalVeh = 0.0;
		for(int i = 2; i< NUM_CLASSES; i++){
			totalVeh += CLASS[i].WeighedVehicleCountTotal;
			sum += CLASS[i].WeighedVehicleCountTotal * CLASS[i].ESA_AvgPerVehicle;
		}
		if(totalVeh > 0){
			return sum / totalVeh;
		} else {
			return 0;
		}
	}
	
	/**
	 * Same weighting over classes 3 to 14 as ESA_AvgPerVehicle, applied to the percentage
	 * overloaded by axle group.
	 */
	private double VehiclesAxleGroupOverloaded() {
		double sum = 0.0;
		double totalVeh = 0.0;
		for(int i = 2; i< NUM_CLASSES; i++){
			totalVeh += CLASS[i].WeighedVehicleCountTotal;
			sum += CLASS[i].WeighedVehicleCountTotal * CLASS[i].PercentVehiclesAxleGroupOverloaded;
		}
		if(totalVeh > 0){
			return sum / totalVeh;
		} else {
			return 0;
		}
	}
	
	/**
	 * Same weighting as ESA_AvgPerVehicle, applied to the gross-mass-overloaded percentage.
	 */
	private double VehiclesGrossMassOverloaded() {
		double sum = 0.0;
		double totalVeh = 0.0;
		for(int i = 2; i< NUM_CLASSES; i++){
			totalVeh += CLASS[i].WeighedVehicleCountTotal;
			sum += CLASS[i].WeighedVehicleCountTotal * CLASS[i].PercentVehiclesGrossMassOverloaded;
		}
		if(totalVeh > 0){
			return sum / totalVeh;
		} else {
			return 0;
		}
	}
	
	/**
	 * Total weighed count over classes 3 to 14, used as the truck count in the publishing methods.
	 */
	private int TruckCount() {
		int trucks = 0;
		for(int classid=2; classid<NUM_CLASSES; classid++){
			trucks += CLASS[classid].WeighedVehicleCountTotal;
		}
		return trucks;
	}

	/**
	 * A speed mean over all 14 classes, weighted by weighed count.
	 */
	private double SpeedAverage() {
		double sum = 0.0;
		double totalVeh = 0.0;
		for(int i = 0; i< NUM_CLASSES; i++){
			sum += (CLASS[i].VehicleMeanSpeed * CLASS[i].WeighedVehicleCountTotal);
			totalVeh += CLASS[i].WeighedVehicleCountTotal;
		}
		if(totalVeh > 0){
			return sum / totalVeh;
		} else {
			return 0;
		}
	}
	
	/**
	 * Adds the raw VehicleOverSpeed values and divides by the total weighed count. Example: 50 and
	 * 30 over-speed vehicles out of 400 and 600 weighed give 80 / 1000 = 0.08.
	 */
	private double SpeedOver() {
		double sum = 0.0;
		double totalVeh = 0.0;
		for(int i = 0; i< NUM_CLASSES; i++){
			sum += CLASS[i].VehicleOverSpeed;
			totalVeh += CLASS[i].WeighedVehicleCountTotal;
		}
		if(totalVeh > 0){
			return sum / totalVeh;
		} else {
			return 0;
		}
	}

	/**
	 * Same weighting over classes 3 to 14 as ESA_AvgPerVehicle, applied to the percentage
	 * unloaded.
	 */
	private double VehiclesUnloaded() {
		double sum = 0.0;
		double totalVeh = 0.0;
		for(int i = 2; i< NUM_CLASSES; i++){
			totalVeh += CLASS[i].WeighedVehicleCountTotal;
			sum += CLASS[i].WeighedVehicleCountTotal * CLASS[i].PercentVehiclesUnloaded;
		}
		if(totalVeh > 0){
			return sum / totalVeh;
		} else {
			return 0;
		}
	}
	
	/**
	 * Same weighting as ESA_AvgPerVehicle, applied to the net load per day.
	 */
	private double MeanNetLoadPerDay() {
		double sum = 0.0;
		double totalVeh = 0.0;
		for(int i = 2; i< NUM_CLASSES; i++){
			totalVeh += CLASS[i].WeighedVehicleCountTotal;
			sum += CLASS[i].WeighedVehicleCountTotal * CLASS[i].MeanNetLoadPerDay;
		}
		if(totalVeh > 0){
			return sum / totalVeh;
		} else {
			return 0;
		}
	}
	
	private final StandardCulwayReportResult.SafeDiv safeDiv = new StandardCulwayReportResult.SafeDiv();
	
	/**
	 * The report totals are set before the class loop because the class percentages divide by
	 * vehiclesTotal, and the group loop later divides by groupsTotal.
	 */
	private void convertFromCulwayReport(StandardCulwayReportResult culwayReport) {

		setStreamId(culwayReport.getLocId());
		setFromTime(culwayReport.getFromTime());
		setToTime(culwayReport.getToTime());
		firstTime = culwayReport.getFirstTime();
		lastTime = culwayReport.getLastTime();
		numberOfDays = culwayReport.getNumberOfDays();

        vehiclesWeighed = culwayReport.vehiclesWeighed();
        vehiclesRejected = culwayReport.rejectedVehicles();
        vehiclesMissed = culwayReport.missedVehicles();
        vehiclesTotal = culwayReport.totalVehicles();
        axlesTotal = culwayReport.totalAxles();
        groupsTotal = culwayReport.totalGroups();
        vehiclesLogged = culwayReport.vehiclesLogged();

		setReportVersion(culwayReport.getReportVersion());
		setCreated(culwayReport.getCreated());

		try {
			// A report without a speed limiter throws NullPointerException here. It is logged, and
			// speedLimit keeps its current value, which is 0.0 on a new instance.
			speedLimit = culwayReport.getSpeedLimiter().getDefaultLimit();
		} catch(NullPointerException ex) {
            debug(ex);
        }
        // i is the 1-based class number used by the report. The report must have no more than
        // NUM_CLASSES classes, or CLASS[i-1] goes out of bounds.
        for(int i=1; i<culwayReport.getVehicleReport().numberOfClasses() + 1; i++){
			CLASS[i-1].ESA_AvgPerVehicle = culwayReport.ESAPerVeh(i);
			CLASS[i-1].SA_Cemented_AvgPerVehicle = culwayReport.SA_Cemented_PerVeh(i);
			CLASS[i-1].SA_Asphalt_AvgPerVehicle = culwayReport.SA_Asphalt_PerVeh(i);
			CLASS[i-1].SA_Subgrade_AvgPerVehicle = culwayReport.SA_Subgrade_PerVeh(i);

            // load categories: 0 unloaded, 1 legal, 2 overloaded
            CLASS[i-1].ESAVehicleUnloadedPerDay = culwayReport.ESAPerDay(i, 0);
			CLASS[i-1].ESAVehicleLegalPerDay = culwayReport.ESAPerDay(i, 1);
			CLASS[i-1].ESAVehicleOverloadedPerDay = culwayReport.ESAPerDay(i, 2);
            CLASS[i-1].ESAVehicleTotalPerDay = culwayReport.ESAPerDay(i);
			CLASS[i-1].WeighedVehicleCountTotal = culwayReport.vehiclesWeighed(i);
			CLASS[i-1].WeighedVehicleCountPerDay = culwayReport.countVehiclesPerDay(i);
            // The weighed count is taken as a percentage of all vehicles. For example, 50 weighed
            // out of 1000 gives 5.0.
            CLASS[i-1].WeighedVehicleCountPercentOfTotal = safeDiv.apply((culwayReport.vehiclesWeighed(i) * 100), vehiclesTotal);
            CLASS[i-1].PercentVehiclesUnloaded = safeDiv.apply(culwayReport.unloaded(i) * 100, culwayReport.vehiclesWeighed(i));
            CLASS[i-1].PercentVehiclesLegallyLoaded = safeDiv.apply(culwayReport.legallyLoaded(i) * 100, culwayReport.vehiclesWeighed(i));
            CLASS[i-1].PercentVehiclesAxleGroupOverloaded = safeDiv.apply(culwayReport.axleGroupOverload(i) * 100, culwayReport.vehiclesWeighed(i));
            CLASS[i-1].PercentVehiclesGrossMassOverloaded = safeDiv.apply(culwayReport.grossMassOverload(i) * 100, culwayReport.vehiclesWeighed(i));
            CLASS[i-1].MeanNetLoadPerDay = culwayReport.freightPerDay(i);
			CLASS[i-1].MeanNetLoadPerESA = culwayReport.freightPerESA(i);
			CLASS[i-1].VehicleMeanTare = culwayReport.tarePerVehicle(i);
			CLASS[i-1].VehicleMeanNetLoad = culwayReport.freightPerVehicle(i);
			CLASS[i-1].VehicleMeanSpeed = culwayReport.meanSpeed(i);
            CLASS[i-1].VehicleOverSpeed = culwayReport.overSpeed(i);

            // Replaces the class record's arrays with the ones the report returns.
            CLASS[i-1].GroupsByPosition = culwayReport.groupsByPosition(i);
            CLASS[i-1].GroupsOverloadedByPosition = culwayReport.groupsOverloadedByPosition(i);
            // For each hour, categories 0 to 149 are read as per-speed counts, so the report's
            // hourly histogram needs at least 150 categories. The publishing code later treats
            // these indexes as km/h thresholds.
            for (int hour = 0; hour < 24; hour++) {
                CLASS[i - 1]._85PctSpeedForHour[hour] = (culwayReport.getSpeedsInHour(i, hour)).getPercentile(0.85);
                CLASS[i - 1].VehicleMeanSpeedForHour[hour] = (culwayReport.getSpeedsInHour(i, hour)).getAverage();

                for (int speed = 0; speed < 150; speed++) {
                    CLASS[i - 1].CountWithGivenSpeedForHour[hour][speed] = (int)(culwayReport.getSpeedsInHour(i, hour)).getCategory(speed).getNumber();
                }
                CLASS[i - 1].CountForHour[hour] = culwayReport.countVehiclesInHour(i, hour);
            }
            CLASS[i-1].VehicleSpeed85Percentile = culwayReport.percentileSpeed(i, 85);
            CLASS[i-1].VehicleMeanWeight = culwayReport.meanMass(i);
			CLASS[i-1].VehicleWeight95Percentile = culwayReport.percentileMass(i, 95);

            CLASS[i-1].AxlesWeighed = culwayReport.axlesWeighed(i);
            // Accumulates into the stored totals instead of assigning them.
            axlesWeighed += CLASS[i-1].AxlesWeighed;
            CLASS[i-1].GroupsWeighed = culwayReport.groupsWeighed(i);
            groupsWeighed += CLASS[i-1].GroupsWeighed;
            CLASS[i-1].RejectedVehicles = culwayReport.rejectedVehicles(i);
            CLASS[i-1].Vehicles = culwayReport.talliedVehicles(i);
		}

        // The class bounds passed are 3 and 12 for trucks and 1 and 13 for all vehicles, matching
        // the ranges used by the hourly publishing helpers.
        for (int hour=0; hour<24; hour++) {
            Histogram truckSpeedsForHour = culwayReport.getSpeedsInHourForSpecifiedClasses(3, 12, hour);
            Histogram allSpeedsForHour = culwayReport.getSpeedsInHourForSpecifiedClasses(1, 13, hour);

            Truck_85PctSpeedForHour[hour] = truckSpeedsForHour.getPercentile(0.85);
            All_85PctSpeedForHour[hour] = allSpeedsForHour.getPercentile(0.85);
        }

		// speeds, masses and overloads
		StandardVehicleReport vr = culwayReport.getVehicleReport();
        // The slots are replaced with the report's histograms. Slots for classes beyond the
        // report's class count keep the ones created by the constructor.
        for(int i=1; i<vr.numberOfClasses() + 1; i++) {
                            int index = (i-1) * 25;
			Speeds[index] = vr.getClassReport(i).getSpeedDaily();

			for(int k=0; k<24; k++) {
				index = (i-1) * 25 + k + 1;
				Speeds[index] = vr.getPeriodClassReport(i, k).getSpeedDaily();
			}
		}
        
        for(int i=1; i<vr.numberOfClasses() + 1; i++) {
			int index = ((i-1) * 25);
			Masses[index] = vr.getClassReport(i).getGVM();
			Overloads[index] = vr.getClassReport(i).getAboveMassLimit();
		
			for(int k=0; k<24; k++) {
				index = (i-1) * 25 + k + 1;
				Masses[index] = vr.getPeriodClassReport(i, k).getGVM();
				Overloads[index] = vr.getPeriodClassReport(i, k).getAboveMassLimit();
			}
		}
		
		// groups
		StandardGroupReport gr = culwayReport.getGroupReport();
		// Unlike the readers and writers, this loop fills group slot 0 as well as slots 1 to 6.
		for(int i=0; i<NUM_GROUPS; i++) {
			StandardGroupClassReport rep = gr.getClassReport(i);
			ESAAvgPerGroup[i] = safeDiv.apply(rep.getESA(), rep.getNumber());
			ESAGroupUnloadedPerDay[i] = safeDiv.apply(rep.getESA(0), culwayReport.getNumberOfDays());
			ESAGroupLegalPerDay[i] = safeDiv.apply(rep.getESA(1), culwayReport.getNumberOfDays());
			ESAGroupOverloadedPerDay[i] = safeDiv.apply(rep.getESA(2), culwayReport.getNumberOfDays());
			ESAGroupTotalPerDay[i] = safeDiv.apply(rep.getESA(), culwayReport.getNumberOfDays());
			WeighedGroupCountTotal[i] = rep.getNumber();
			WeighedGroupCountPerDay[i] = safeDiv.apply(rep.getNumber(), culwayReport.getNumberOfDays());
			// 100L makes the multiplication long, so a large group count cannot overflow int
			// before the division.
			WeighedGroupCountPercentOfTotal[i] = safeDiv.apply(rep.getNumber() * 100L, groupsTotal);
            GroupsUnloaded[i] = rep.getNumber(0);
            GroupsLegallyLoaded[i] = rep.getNumber(1);
            GroupsOverloaded[i] = rep.getNumber(2);
			GroupMeanWeight[i] = rep.getAverageWeight();
			GroupWeight95Percentile[i] = rep.getPercentileWeight(0.95);

            ESAGroupTotal[i] = rep.getESA();
			GroupMasses[i] = rep.getWeight();
		}

        // The vendor arrays are resized before the loop fills them, because setNumberOfVendorCodes
        // discards existing contents.
        int _numberOfVendorCodes = culwayReport.vendorRejectsSize();
        setNumberOfVendorCodes(_numberOfVendorCodes);
        // The 0-based array index i is passed unchanged to the report for both rejections and
        // vendor codes.
        for(int i=0; i<NUM_CLASSES; i++) {
            for(int rej=0; rej<StandardCulwayReportRejectionClassifier.RULES; rej++) {
                CLASS[i].rejections[rej] = culwayReport.rejectedVehicles(i, rej);
            }
            for(int j=0; j<_numberOfVendorCodes; j++) {
                CLASS[i].vendorCodeRejects[j] = culwayReport.vendorRejects(i, j);
            }
        }
        // copy rejection params
        rejParams.copyFrom(culwayReport.getRejectionParameters());
	}
	////////////////////////////////////////////////////////////////////////////////
    //  PUBLISHING
    ////////////////////////////////////////////////////////////////////////////////

    public final static int PUBLISH_ANNUAL_ONLY_AS_IS = 0;
    public final static int PUBLISH_ANNUAL_ONLY_BY_EXTRAPOLATING = 1;

    /**
     * Writes only the line ending and flushes; the trailing delimiter has already been written by
     * printField.
     */
    private void println(PrintWriter pw, String EOL) {
        pw.print(EOL);
        pw.flush();
    }

    private void printField(String value, PrintWriter out) {
        out.print(value);
        out.print(DELIM);
        out.flush();
    }
    private void printField(long value, PrintWriter out) {
        if(Double.isInfinite(value)) {
            value = 0;
        }
        out.print(value);
        out.print(DELIM);
        out.flush();
    }
    /**
     * Infinite values are written as 0. NaN passes through and is printed as the text NaN.
     */
    private void printField(double value, PrintWriter out) {
        if (Double.isInfinite(value)) {
            value = 0;
        }
        out.print(value);
        out.print(DELIM);
        out.flush();
    }

    private void printField(boolean value, PrintWriter pw) {
        pw.print(value);
        pw.print(DELIM);
        pw.flush();
    }

    /**
     * Publishes both volume and WIM values, using the site's client ID as the station.
     */
    public PublishedAnnualRecord toPublication() throws Exception {
        boolean addVol = true;
        boolean addWIM = true;
        return toPublication(getRequest().getSite().getClientID(), PUBLISH_ANNUAL_ONLY_AS_IS, addVol, addWIM);
    }
    
    /**
     * Same as toPublication(), but without the volume records.
     */
    public PublishedAnnualRecord toWIMPublicationsOnly() throws Exception {
        boolean addVol = false;
        boolean addWIM = true;
        return toPublication(getRequest().getSite().getClientID(), PUBLISH_ANNUAL_ONLY_AS_IS, addVol, addWIM);
    }

    /**
     * Calendar months are 0-based. numMonths compares only the month fields of the two times, so
     * the year of lastTime is ignored. Example: first data in March (2) and last in June (5) gives
     * 5 - 2 + 1 = 4 months, in the year of firstTime.
     */
    public static class AnnualStatsYearInfo {
        final Calendar calStart;
        public final int firstMonth;
        public final int numMonths;
        public final int year;
        AnnualStatsYearInfo(long firstTime, long lastTime) {
            calStart = TimeUtils.newCalendar(firstTime);
            firstMonth = calStart.get(Calendar.MONTH);
            numMonths = TimeUtils.newCalendar(lastTime).get(Calendar.MONTH) - firstMonth + 1;
            year = calStart.get(Calendar.YEAR);
        }
    }
    public AnnualStatsYearInfo getAnnualStatsYearInfo() { return new AnnualStatsYearInfo(firstTime, lastTime); }

    /**
     * For any extrapolation type other than PUBLISH_ANNUAL_ONLY_AS_IS, the result carries only the
     * station and year, with no lane records.
     */
    private PublishedAnnualRecord toPublication(String stationID, int extrapolation_type, boolean addVol, boolean addWIM) throws Exception {
        AnnualStatsYearInfo yearInfo = getAnnualStatsYearInfo();
        PublishedAnnualRecord result = new PublishedAnnualRecord(stationID, yearInfo.year);
        switch(extrapolation_type) {
            case PUBLISH_ANNUAL_ONLY_AS_IS:
                addAnnualLaneRecords(result, getLocId(), addVol, addWIM);
                break;
            default:
                // not implemented
        }
        return result;
    }

    public void addAnnualLaneRecords(PublishedAnnualRecord prs, int locid, boolean addVol, boolean addWIM) throws Exception {
        // Every lane record added below carries the same accuracy index, rated from numberOfDays.
        int accuracy = AnnualPublicationAccuracy.getRating(numberOfDays).getIndex();
        if (addVol) {
            addAnnualVolume(prs, locid, accuracy);
        }
        if (addWIM) {
            addAnnualWIM(prs, locid, accuracy);
        }
    }
    private void addAnnualVolume(PublishedAnnualRecord prs, int locid, int accuracy) {
		// Example: 36500 vehicles over 365 days gives an aadt of 100.
		double aadt = safeDiv.apply(vehiclesTotal, numberOfDays);

        prs.addLaneRecord(locid, "actualhours", numberOfHours(), accuracy);
        prs.addLaneRecord(locid, "aadt", aadt, accuracy);
        prs.addLaneRecord(locid, "aadtt", safeDiv.apply(TruckCount(), numberOfDays), accuracy);
        // Example: 2000 trucks out of 10000 vehicles gives 20.0.
        prs.addLaneRecord(locid, "pctcv", 100.0 * safeDiv.apply(TruckCount(), vehiclesTotal), accuracy);
        prs.addLaneRecord(locid, "spdavg", SpeedAverage(), accuracy);
        prs.addLaneRecord(locid, "spdlim", speedLimit, accuracy);
        prs.addLaneRecord(locid, "spdpctlim", SpeedOver(), accuracy);

        // Classes 1 to 13 are published from CLASS[classid-1], so the 14th class record is left
        // out. Volume here uses the Vehicles field per day.
        for (int classid = 1; classid < NUM_CLASSES; classid++) {

            prs.addLaneRecord(locid, PublishedValueKeys.PUB_VOLCLASS(classid), safeDiv.apply(CLASS[classid-1].Vehicles, numberOfDays), accuracy);
            prs.addLaneRecord(locid, PublishedValueKeys.PUB_SPEEDPCTLCLASS(85, classid), CLASS[classid - 1].VehicleSpeed85Percentile, accuracy);
            prs.addLaneRecord(locid, PublishedValueKeys.PUB_SPEEDCLASS(classid), CLASS[classid - 1].VehicleMeanSpeed, accuracy);
            prs.addLaneRecord(locid, PublishedValueKeys.PUB_ABOVESPEEDLIMITCLASS(classid), safeDiv.apply(CLASS[classid - 1].VehicleOverSpeed, numberOfDays), accuracy);
        }
	}

    private void addAnnualWIM(PublishedAnnualRecord prs, int locid, int accuracy) {
        if (locid == 0) { // WIM values for location 0 are published at -1
            locid = -1;
        }
        // WIM values are published for classes 3 to 13 only.
        for(int classid = 3; classid < NUM_CLASSES; classid++){
            prs.addLaneRecord(locid, PublishedValueKeys.PUB_GVWCLASS(classid), CLASS[classid-1].VehicleMeanWeight, accuracy);
            prs.addLaneRecord(locid, PublishedValueKeys.PUB_ESALAVGCLASS(classid), CLASS[classid-1].ESA_AvgPerVehicle, accuracy);
            prs.addLaneRecord(locid, PublishedValueKeys.PUB_ESALCLASS(classid), CLASS[classid-1].ESAVehicleTotalPerDay, accuracy);
            prs.addLaneRecord(locid, PublishedValueKeys.PUB_FREIGHTCLASS(classid), CLASS[classid-1].MeanNetLoadPerDay, accuracy);
            prs.addLaneRecord(locid, PublishedValueKeys.PUB_UNLCLASS(classid), CLASS[classid-1].PercentVehiclesUnloaded, accuracy);
            prs.addLaneRecord(locid, PublishedValueKeys.PUB_OVLGRPCLASS(classid), CLASS[classid-1].PercentVehiclesAxleGroupOverloaded, accuracy);
            prs.addLaneRecord(locid, PublishedValueKeys.PUB_OVLGVMCLASS(classid), CLASS[classid-1].PercentVehiclesGrossMassOverloaded, accuracy);
        }
    }

    /**
     * Sets one month's value on station records that are looked up by key, creating a lane record
     * when the key has not been published yet.
     */
    public void toMonthlyPublishedRecordSet(PublishedAnnualRecord prs, int locid, int month) {

		double aadt = safeDiv.apply(vehiclesTotal, numberOfDays);

        toMonthlyRecord(prs, locid, month, "actualhours", numberOfHours());
        toMonthlyRecord(prs, locid, month, "aadt", aadt);
        toMonthlyRecord(prs, locid, month, "aadtt", safeDiv.apply(TruckCount(), numberOfDays));
        toMonthlyRecord(prs, locid, month, "pctcv", 100.0 * safeDiv.apply(TruckCount(), vehiclesTotal));
        toMonthlyRecord(prs, locid, month, "spdavg", SpeedAverage());
        toMonthlyRecord(prs, locid, month, "spdpctlim", SpeedOver());
        toMonthlyRecord(prs, locid, month, "wgtesal", ESA_AvgPerVehicle());
        toMonthlyRecord(prs, locid, month, "wgtfrt", MeanNetLoadPerDay());

        toMonthlyRecord(prs, locid, month, "wgtunl", VehiclesUnloaded());
        toMonthlyRecord(prs, locid, month, "wgtovlgrp", VehiclesAxleGroupOverloaded());
        toMonthlyRecord(prs, locid, month, "wgtovlgvm", VehiclesGrossMassOverloaded());

		for(int classid=1; classid<NUM_CLASSES; classid++) {

            // The class volume is derived from its share of the total. Example: 12.5 % of an aadt
            // of 100 gives 12.5 vehicles a day.
            toMonthlyRecord(prs, locid, month, PublishedValueKeys.PUB_VOLCLASS(classid), CLASS[classid-1].WeighedVehicleCountPercentOfTotal * aadt / 100);
            toMonthlyRecord(prs, locid, month, PublishedValueKeys.PUB_ESALCLASS(classid), CLASS[classid-1].ESAVehicleTotalPerDay);
            toMonthlyRecord(prs, locid, month, PublishedValueKeys.PUB_FREIGHTCLASS(classid), CLASS[classid-1].MeanNetLoadPerDay);
            toMonthlyRecord(prs, locid, month, PublishedValueKeys.PUB_GVWCLASS(classid), CLASS[classid-1].VehicleMeanWeight);
            toMonthlyRecord(prs, locid, month, PublishedValueKeys.PUB_UNLCLASS(classid), CLASS[classid-1].PercentVehiclesUnloaded);
            toMonthlyRecord(prs, locid, month, PublishedValueKeys.PUB_OVLGRPCLASS(classid), CLASS[classid-1].PercentVehiclesAxleGroupOverloaded);
            toMonthlyRecord(prs, locid, month, PublishedValueKeys.PUB_OVLGVMCLASS(classid), CLASS[classid-1].PercentVehiclesGrossMassOverloaded);
            toMonthlyRecord(prs, locid, month, PublishedValueKeys.PUB_SPEEDPCTLCLASS(85, classid), CLASS[classid-1].VehicleSpeed85Percentile);
            toMonthlyRecord(prs, locid, month, PublishedValueKeys.PUB_SPEEDCLASS(classid), CLASS[classid-1].VehicleMeanSpeed);
            toMonthlyRecord(prs, locid, month, PublishedValueKeys.PUB_ABOVESPEEDLIMITCLASS(classid), safeDiv.apply(CLASS[classid-1].VehicleOverSpeed, numberOfDays));

            if (classid == 1) { // hourly datapoints are published for class 1 only
                for (int hour = 0; hour < 24; hour++) {
                    toMonthlyRecord(prs, locid, month, PublishedValueKeys.PUB_CLASS_HOUR_AVERAGE(classid, hour), safeDiv.apply(CLASS[classid - 1].CountForHour[hour], numberOfDays));
                    toMonthlyRecord(prs, locid, month, PublishedValueKeys.PUB_SPEEDPCTL_CLASS_HOURLY(85, classid, hour), safeDiv.apply(CLASS[classid - 1]._85PctSpeedForHour[hour], 1.0));
                    toMonthlyRecord(prs, locid, month, PublishedValueKeys.PUB_AVGSPEED_CLASS_HOURLY(classid, hour), safeDiv.apply(CLASS[classid - 1].VehicleMeanSpeedForHour[hour], 1.0));

                    // Six thresholds, from 70 to 120 in steps of 10. sumAbove includes the
                    // category equal to the threshold in its count.
                    for (int kmhValue = 70; kmhValue < 130; kmhValue += 10) {
                        toMonthlyRecord(prs, locid, month, PublishedValueKeys.PUB_ABOVEGIVENSPEED_CLASS_HOURLY(kmhValue, classid, hour),
                                safeDiv.apply(100.0 * sumAbove(CLASS[classid - 1].CountWithGivenSpeedForHour[hour], kmhValue),
                                        CLASS[classid - 1].CountForHour[hour]));
                    }
                }
            }
        }
        // Hourly series for the truck range (classes 3 to 12) and the all-vehicle range (classes 1
        // to 13), averaged per day.
        for(int hour = 0; hour < 24; hour++){
            int Truck_Count = Veh_CountForHour(hour, 3, 12);
            int All_Count = All_CountForHour(hour);

            toMonthlyRecord(prs, locid, month, PublishedValueKeys.PUB_CV_HOUR_AVERAGE(hour),
                    safeDiv.apply(Truck_Count, numberOfDays));
            toMonthlyRecord(prs, locid, month, PublishedValueKeys.PUB_ALL_HOUR_AVERAGE(hour),
                    safeDiv.apply(All_Count, numberOfDays));

            toMonthlyRecord(prs, locid, month, PublishedValueKeys.PUB_SPEEDPCTL_CV_HOURLY(85, hour), safeDiv.apply(Truck_85PctSpeedForHour[hour], 1.0));
            toMonthlyRecord(prs, locid, month, PublishedValueKeys.PUB_SPEEDPCTL_ALL_HOURLY(85, hour), safeDiv.apply(All_85PctSpeedForHour[hour], 1.0));

            toMonthlyRecord(prs, locid, month, PublishedValueKeys.PUB_AVGSPEED_CV_HOURLY(hour), safeDiv.apply(Veh_MeanSpeedForHour(hour, 3, 12), 1.0));
            toMonthlyRecord(prs, locid, month, PublishedValueKeys.PUB_AVGSPEED_ALL_HOURLY(hour), safeDiv.apply(All_MeanSpeedForHour(hour), 1.0));

            for (int kmhValue=70; kmhValue < 130; kmhValue+=10) {
                // The truck and all-class helpers count only categories strictly above the
                // threshold, and each result is a percentage of that hour's count.
                toMonthlyRecord(prs, locid, month, PublishedValueKeys.PUB_ABOVEGIVENSPEED_CV_HOURLY(kmhValue, hour), safeDiv.apply(100.0 * Truck_CountWithGivenSpeedForHour(hour, kmhValue), Truck_Count));
                toMonthlyRecord(prs, locid, month, PublishedValueKeys.PUB_ABOVEGIVENSPEED_ALL_HOURLY(kmhValue, hour), safeDiv.apply(100.0 * All_CountWithGivenSpeedForHour(hour, kmhValue), All_Count));
            }
        }
    }

    // CV = classes 3 through 12, All = classes 1 through 13
    private int Veh_CountForHour(int hour, int fromClass, int toClassInc){
		// The class range is inclusive of both ends; 3 to 12 covers ten class records.
		int result = 0;
        for(int classid=fromClass; classid<toClassInc+1; classid++){
			result += CLASS[classid - 1].CountForHour[hour];
		}
		return result;
	}
	private int All_CountForHour(int hour){
        return Veh_CountForHour(hour, 1, 13);
	}
    /**
     * Classes whose hourly mean is NaN are skipped, so they add neither count nor speed. Example:
     * 10 vehicles at 90 and 30 at 100 give (900 + 3000) / 40 = 97.5. The result is 0.0 when
     * nothing counts.
     */
    private double Veh_MeanSpeedForHour(int hour, int fromClass, int toClassInc) {
        int count = 0;
        double sumSpeed = 0.0;
        for (int classid = fromClass; classid < toClassInc + 1; classid++) {
            if(!Double.isNaN(CLASS[classid - 1].VehicleMeanSpeedForHour[hour])) {
                count += CLASS[classid - 1].CountForHour[hour];
                sumSpeed += CLASS[classid - 1].CountForHour[hour] * CLASS[classid - 1].VehicleMeanSpeedForHour[hour];
            }
        }
        if(count > 0) {
            return sumSpeed / count;
        } else {
            return 0.0;
        }
    }
    /**
     * Covers classes 3 to 12 and adds the counts at indexes kphAbove+1 up to the end of each speed
     * array.
     */
    private double Truck_CountWithGivenSpeedForHour(int hour, int kphAbove){
        int result = 0;
        for(int vehClass = 3; vehClass < 13; vehClass++) {
            int[] speedFreq = CLASS[vehClass-1].CountWithGivenSpeedForHour[hour];

            for (int kph = kphAbove+1; kph < speedFreq.length; kph++) {
                result += speedFreq[kph];
            }
        }
        return result;
    }
    /**
     * Covers classes 1 to 13 with the same strictly-above counting as
     * Truck_CountWithGivenSpeedForHour.
     */
    private double All_CountWithGivenSpeedForHour(int hour, int kphAbove){
        int result = 0;
        for(int vehClass = 1; vehClass < 14; vehClass++) {
            int[] speedFreq = CLASS[vehClass-1].CountWithGivenSpeedForHour[hour];

            for (int kph = kphAbove+1; kph < speedFreq.length; kph++) {
                result += speedFreq[kph];
            }
        }
        return result;
    }

    private double All_MeanSpeedForHour(int hour){
        return Veh_MeanSpeedForHour(hour, 1, 13);
    }


    /**
     * If the key has no lane record yet, ResultNotPublishedException triggers adding one with
     * value 0.0 and accuracy 0, and the month value is then set on it. Any other failure is
     * logged, and that value is skipped.
     */
    private void toMonthlyRecord(PublishedAnnualRecord prs, int locid, int month, String key, double value){
        try {
            try {
                prs.getStationRecord(key).getLaneRecordAtLocation(locid).setMonthValue(month, value);
            } catch(ResultNotPublishedException rnpe) {
                prs.addLaneRecord(locid, key, 0.0, 0);
                prs.getStationRecord(key).getLaneRecordAtLocation(locid).setMonthValue(month, value);
            }
        } catch (Exception ex) {
            debug(ex);
        }
    }

    /**
     * Adds values from fromIndex inclusive to the end of the array; a fromIndex at or past the end
     * gives 0.
     */
    private int sumAbove(int[] values, int fromIndex) {
        int result = 0;
        for(int i=fromIndex; i<values.length; i++) {
            result += values[i];
        }
        return result;
    }

    /*
        RejectionParameters encapsulates the rej params into a single object.
     */
    private final RejectionParameters rejParams = new RejectionParameters();

    /**
     * Returns the field itself, so changes the caller makes show up in later writes and
     * publications.
     */
    public RejectionParameters getRejectionParameters() { return rejParams; }
}
