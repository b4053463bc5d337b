/*
 * Converts an axle CSV export into RawTrafficData text files. splitAxleFile streams the CSV
 * through NHVR_ExcelRecSplitter into one CSV per station and month, then can pass those files to
 * convertAxleFiles. That method decodes each file with decodeAxleFile, which feeds rows through
 * NHVRWIMRecordConverter into NHVRWIMAxleRecordReceiver, classifies vehicles that have no class,
 * and writes the result under a per-station directory. The nested classes hold one parsed row,
 * split into WIM, site, vehicle and axle sections, each linked back to its parent row.
 */
package com.wellalin.traffic.codecs.nhvr;

import com.ixnovia.apputils.CopyUtils;

import solvedex.formats.io.RawTrafficDataFileTXTEncoder;
import solvedex.traffic.formats.RawFmtUtils;
import solvedex.traffic.formats.RawTrafficData;
import solvedex.traffic.formats.RawTrafficDataFilename;
import solvedex.traffic.formats.TimedObject;
import solvedex.traffic.formats.VehicleRec;
import solvedex.traffic.formats.operators.ObservationClassifier;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Utility to decode the Excel format from the National Heavy Vehicle Register
 * Extracts the vehicle that can be part of a RawTrafficData file
 */
public class NHVRWIMDBDecoder {
    
    /**
     * Creates the record converter; the variant is ignored.
     * 
     * @param variant
     * @return 
     */
    static Function<List<String>, NHVR_ExcelRec> createVariant(int variant){
        return new ToNHVR_ExcelRec();
    }
    
    /**
     * Splits the CSV into one file per station and month in outDir
     * (by default a new directory beside the source), optionally converting them to GCF.
     */
    public static List<File> splitAxleFile(File csv, File outDir, boolean convertToGCF, NHVRWIMCSVConverterVariantEnum variant, Predicate<Object> callback) throws Exception{
        // The default directory is named after the current time in milliseconds and placed beside
        // the source file.
        if (outDir == null) outDir = new File(csv.getParentFile(), Long.toString(System.currentTimeMillis()));
        NHVR_ExcelRecSplitter axleReceiver = new NHVR_ExcelRecSplitter(outDir, variant.createExcelRec(), callback);
        CopyUtils.parseStrings(csv, axleReceiver);
        // The writers must be closed before the names are listed, because the split files are only
        // complete after close.
        axleReceiver.close();
        List<File> resultCSVs = new ArrayList<File>();
        // There is one name per station and month, taken from the splitter's open-writer map.
        for(String fn: axleReceiver.getFilenames()){
            resultCSVs.add(new File(outDir, fn));
        }
        if (!convertToGCF){
            return resultCSVs;
        }
        
        // The intermediate split CSVs are deleted once each is converted.
        return convertAxleFiles(resultCSVs, outDir, csv.getName(), variant, true, callback);
    }
    
    /**
     * 
     * @param CSVs list of axle CSV files
     * @param outDir location to place the GCF files
     * @param srcName name of source file
     * @param variant CSV variant
     * @param deleteCSVAfterConvert delete each CSV once converted
     * @param callback callback to provide feedback
     * @return the written GCF files
     * @throws java.lang.Exception 
     */
    public static List<File> convertAxleFiles(List<File> CSVs, File outDir, String srcName, NHVRWIMCSVConverterVariantEnum variant, boolean deleteCSVAfterConvert, Predicate<Object> callback) throws Exception {
        // Sorting by path name orders split files named station_yyyyMM by station and then month,
        // and the result list follows that order.
        Collections.sort(CSVs);
        List<File> result = new ArrayList<File>();

        for(File csv : CSVs){
            RawTrafficData data = decodeAxleFile(csv, variant, callback);
            data.header.F.FV.addSource(srcName);
            //make certain year and month is used
            GregorianCalendar startTime = RawFmtUtils.newGregorianCalendar(data.header.S.SR.getStartTime());
            RawFmtUtils.trimDay(startTime);
            RawTrafficDataFilename fn = RawTrafficDataFilename.create(data.header.S.SI.getValue(), startTime, 0);
            // The station ID comes from site data and could contain path characters, so the
            // canonical-path check runs before any directory or file is created.
            File outGCF = new File(new File(outDir, data.header.S.SI.getValue()), fn.toString());
            requireWithin(outDir, outGCF);
            // mkdir creates only the station directory, so outDir itself must already exist.
            outGCF.getParentFile().mkdir();
            
            RawTrafficDataFileTXTEncoder.writeData(outGCF, data);

            // delete the CSV once converted
            if (deleteCSVAfterConvert) {
                // Reached only after writeData returns, so an exception during writing leaves the
                // source CSV in place.
                csv.delete();
            }

            result.add(outGCF);
        } //for each file
        return result;
    }

    /**
     * Ensures that the file lies within the base directory.
     */
    private static void requireWithin(File base, File f) throws IOException {
        // Both paths are made canonical so ".." and links are resolved before comparing, and a
        // null base means the working directory. Path.startsWith compares whole name elements, so
        // /out2/x is not within /out.
        File baseDir = (base == null ? new File("") : base).getCanonicalFile();
        File target = f.getCanonicalFile();
        if (!target.toPath().startsWith(baseDir.toPath())) {
            throw new IOException("File outside output directory: " + f);
        }
    }

    public static RawTrafficData decodeAxleFile(
            File csv,
            NHVRWIMCSVConverterVariantEnum variant,
            Predicate<Object> callback) throws Exception {
        NHVRWIMAxleRecordReceiver axleReceiver = new NHVRWIMAxleRecordReceiver(callback);
        // Lines go to the converter, which passes parsed rows on to the axle receiver that groups
        // them into vehicles.
        NHVRWIMRecordConverter lineReceiver = new NHVRWIMRecordConverter(axleReceiver, variant.createExcelRec());
        try {
            CopyUtils.parseStrings(csv, lineReceiver);
        } catch (IndexOutOfBoundsException ioobe) {
            // A short row ends parsing early; the finally block still flushes the last vehicle and
            // sets the station range, so the vehicles decoded so far are returned.
            callback.test(ioobe);
        } finally {
            axleReceiver.close();
            // Observations are sorted first so the station start and stop come from the earliest
            // and latest vehicles.
            axleReceiver.gcf.sortObservations();
            axleReceiver.gcf.setStationStartStopFromObservations();
        }

        //classify
        
        ObservationClassifier vclassifier = null;
        
        try {
            // The classifier class is named by the classification scheme and created through its
            // no-argument constructor; any failure leaves vclassifier null, and vehicles keep the
            // class they have.
            Object vc = Class.forName(axleReceiver.gcf.header.T.TC.WKID.getRuleClassname()).getConstructor().newInstance();
            if (vc instanceof ObservationClassifier)
                vclassifier = (ObservationClassifier)vc;
        } catch(Throwable t){
            // no classifier available
        }
        if (vclassifier != null){
            for(VehicleRec v : axleReceiver.gcf.observations()){
                // Only vehicles whose class value is zero or negative are classified, so positive
                // PAT_CLASS values are kept.
                if (v.getTCValue() <= 0){
                    vclassifier.apply(v);
                }
            }
        }
        
        for(String s : axleReceiver.MISSED_classifications) {
            if (callback != null) callback.test("MISSED " + s);
        }
        // The three counts are printed in enum order: forwards, backwards, unknown.
        if (callback != null) callback.test("Axle ordering count: " + axleReceiver.axleOrderCount[0] + " " + axleReceiver.axleOrderCount[1] + " " + axleReceiver.axleOrderCount[2]);
        
        return axleReceiver.gcf;
    }
    
    /**
     * Writes the lines of an axle CSV into one file per station and month
     */
    static class NHVR_ExcelRecSplitter implements CopyUtils.OnReadLine, AutoCloseable {

        final File outDir;
        final Predicate<Object> callback;
        final SimpleDateFormat yyyyHH;
        String headerLine, lastFilename;
        
        /**
         * Number of input lines between progress callbacks.
         */
        int CALLBACK_RECORDS = 100000;
        /**
         * Keyed by file name; its keys are also the list getFilenames returns.
         */
        private final Map<String, PrintWriter> currentPW = new HashMap<String, PrintWriter>();
        final NHVRWIMRecordConverter _converter;

        public NHVR_ExcelRecSplitter(File outD, Function<List<String>,NHVR_ExcelRec> variant, Predicate<Object> callback){
            outDir = outD;
            outDir.mkdir();
            this.callback = callback;
            yyyyHH = RawFmtUtils.simpleDateFormat("yyyyMM");
            // Used only for its field splitter and row parser, so no downstream receiver is
            // needed.
            _converter = new NHVRWIMRecordConverter(null, variant);
        }

        
        private PrintWriter getPW(String stationID, long time) throws IOException{
            // Example: station S1 gives "S1_" plus the month formatted as yyyyMM plus ".csv". The
            // name is kept in lastFilename for the progress message.
            lastFilename = stationID + "_" + yyyyHH.format(time) + ".csv";
            PrintWriter result = currentPW.get(lastFilename);
            if (result == null){
                File f = new File(outDir, lastFilename);
                requireWithin(outDir, f);
                result = new PrintWriter(f);
                if (headerLine != null)
                    result.println(headerLine);
                currentPW.put(lastFilename, result);
            }
            return result;
        }
        
        
        @Override
        public boolean receive(int lineNumber, String line) {   
            if (lineNumber == 1){
                headerLine = line;
                return true;
            }
            List<String> fields = _converter.fieldSplitter.apply(line);

            // Each row is parsed only to find its station and time; the original line is written
            // unchanged.
            NHVR_ExcelRec rec = _converter.toNHVR_ExcelRec.apply(fields);
            
            try {
                PrintWriter pw = getPW(rec.getStationID(), rec.getTime());

                pw.println(line);
            } catch(RuntimeException rte){
                throw rte;
            }
            catch(Exception ee){
                throw new RuntimeException(ee);
            }
            
            if ((lineNumber % CALLBACK_RECORDS) == 0 ){
                // A false answer from the callback is returned, which passes the stop request back
                // to the line reader.
                if (!callback.test(Integer.toString(lineNumber) + " " + lastFilename)){
                    return false;
                }
            }
            return true;
        }

        @Override
        public void close() throws Exception {
            // Flushing and closing every writer is what completes the split files.
            for(PrintWriter pw : currentPW.values()){
                pw.flush();
                pw.close();
            }
        }

        public Collection<String> getFilenames(){
            // HashMap.keySet is a live view of the map, not a copy.
            return currentPW.keySet();
        }
    }
    /**
     * One row of the WIM export: WIM, site, vehicle and axle fields
     */
    public static class NHVR_ExcelRec implements TimedObject {
        public final TBS_WIM WIM;
        
        public TBS_SITE SITE;
        public final TBS_VEHICLE VEHICLE;
        public final TBS_AXLE AXLE;
        
        NHVR_ExcelRec(){
            // WIM, VEHICLE and AXLE receive this before the constructor finishes; their
            // constructors only store it.
            SITE = new TBS_SITE();
            WIM = new TBS_WIM(this);
            VEHICLE = new TBS_VEHICLE(this);
            AXLE = new TBS_AXLE(this);
        }
        
        @Override
        public long getTime(){
            return WIM.getTime();
        }
        
        /**
         * ID of station (ie weigh station, classifier)
         * @return site name, or site code if no name
         */
        public String getStationID(){
            // The site name is preferred and the code is the fallback; if both are null, the ID is
            // null.
            if (SITE.SITE_NAME != null) return SITE.SITE_NAME;
            return SITE.SITE_CODE;
        }
    }

    /**
     * Data for WIM
     */
    public static class TBS_WIM implements TimedObject {
        private final NHVR_ExcelRec parent;
        /**
         * Rows that share this ID in sequence are merged into one vehicle by
         * NHVRWIMAxleRecordReceiver.
         */
        long WIM_ID;
        long TIME_STAMP;
        int TIME_STAMP_USECS;
        String CLASSIFICATION;
        String NHVR_VEHICLE_TYPE;
        /**
         * speed [mm/sec]
         */
        int SPEED; 
        /**
         * length [mm]
         */
        int LENGTH;
        /**
         * number of axles
         */
        int NUM_AXLES;
        int NUM_AXLEGROUPS;
        /**
         * Gross mass in kg
         */
        int GROSS_MASS;
        boolean OVER_HEIGHT;
        boolean OUT_OF_BALANCE;
        boolean ERROR;
        boolean OVER_LENGTH;
        boolean OVER_HANG;
        long UPDATED;
        String UPDATED_BY;
        String UPDATED_COMMENT;
        String UPDATED_STATUS;
        long WIM_REF;
        /**
         * class value, used as the vehicle class
         */
        int PAT_CLASS;
        /**
         * Passed as the channel when the vehicle record is created.
         */
        int LANE;
        int IXDALIN_LEVEL_3_VEHICLE_CLASSIFICATION_CODE;
        String IXDALIN_LEVEL_3_VEHICLE_CLASSIFICATION_DESCRIPTION;
        int IXDALIN_LEVEL_4_VEHICLE_CLASSIFICATION_CODE;
        String IXDALIN_LEVEL_4_VEHICLE_CLASSIFICATION_DESCRIPTION;
        int WHEELBASE;

        TBS_WIM(NHVR_ExcelRec parent){
            this.parent = parent;
        }

        @Override
        public long getTime(){
            // The sub-second part is added only when it is in range: 1000000 or more is ignored,
            // below 1000 is added as is (500 adds 500), and otherwise it is divided by 1000
            // (250000 adds 250).
            if (TIME_STAMP_USECS >= 1000000) return TIME_STAMP;
            if (TIME_STAMP_USECS < 1000) return TIME_STAMP + TIME_STAMP_USECS;
            return TIME_STAMP + (TIME_STAMP_USECS / 1000);
        }
        
        /**
         * Extended axle information
         */
        final List<TBS_AXLE> axles = new ArrayList<TBS_AXLE>();
        
        /**
         * Spacing is in mm, converted to metres downstream, and mass is in kg; each axle's parent
         * is this WIM's parent row.
         */
        public void addAxle(int spacing, int weightKg){
            TBS_AXLE axle = new TBS_AXLE(parent);
            axle.AXLE_SPACING = spacing;
            axle.AXLE_MASS= weightKg;
            axles.add(axle);
        }
        
    }
    
    /**
     * additional site info from TBS_SITE
     */
    public static class TBS_SITE {
        /**
         * Site ID
         */
        String SITE_CODE;
        /**
         * Site name
         */
        String SITE_NAME;
        String DIRECTION;
        String LOCATION_NAME;
        String SCREEN_SITE_NAME;
        String HIGHWAY_SITE_NAME;
        String BYPASS_SITE_NAME;
        String DESCRIPTION;
        String SYS_MODE;
        String SWITCH_SETTING;
        String ROAD_TYPE;
        String ROAD_NAME;
        String ROAD_NUMBER;
        String LOCATION;
        String POSTCODE;
        String TEMPLATE_ID;
        String WEIGH_INSPECTOR_ID;
        String SITE_STATE;
        String TIMEZONE;
        String OFFICE_ID;
        String AREA_ID;
        String ACTIVE_SESSION_ID;
        String ACTIVE;
        String AUTOMATED;
        String SCREEN_SITE_NAME2;
        String BYPASS_SITE_NAME2;
        String UPDATED;
        String UPDATED_BY;
        String UPDATED_COMMENT;
        String UPDATED_STATUS;
        /**
         * Station latitude
         */
        public double STATION_LATITUDE;
        /**
         * Station longitude
         */
        public double STATION_LONGITUDE;
        
    }
    
    /**
     * TBS_VEHICLE
     */
    public static class TBS_VEHICLE {
        public final NHVR_ExcelRec parent;
        
        String VEHICLE_ID;
        String VSM_STATE;
        String RELEASE_CODE;
        String CODE;
        String SIGHTING_ID;
        long WIM_ID;
        String VEHICLE_SIZE;
        long ENTER_DATE;
        int ENTER_DATE_USECS;
        long STC_LOOP_TIME;
        long WIM_LOOP_TIME;
        long DRL_LOOP_TIME;
        long VGS_LOOP_TIME;
        long DRV_QUERY_TIME;
        long TBS_QUERY_TIME;
        long STC_QUERY_TIME;
        /**
         * PLATE and the converted REGO_STATE together form the vehicle's licence plate.
         */
        String VGS_DECISION, PLATE;
        String REGO_STATE;
        String REGO_EXPIRY_DATE;
        String REGO_STATUS;
        String WIM_MINOR_GROSS_OVER;
        String WIM_MAJOR_GROSS_OVER;
        String WIM_MINOR_AXLE_OVER;
        String WIM_MAJOR_AXLE_OVER;
        String WIM_AXLE_SPACING;
        String WIM_SPEED;
        String WIM_BALANCE;
        String WIM_OVERHEIGHT;
        String WIM_NODATA;
        String SRV_MARGINAL_PASS;
        String SRV_NO_RECENT_INSPECT;
        String SRV_NO_RECENT_ENTER;
        String SRV_OPERATOR_PROFILE;
        String SRV_VEHICLE_PROFILE;
        String SRV_NO_RELEASE;
        String SRV_NODATA;
        String SRV_RANDOM;
        String STC_ALERT;
        String STC_FATIGUE;
        String STC_NODATA;
        String OCR_NOPLATE;
        String OCR_NODATA;
        String DRV_REGO_INVALID;
        String DRV_VEHICLE_AGE;
        String DRV_DEFECTS;
        String DRV_NODATA;
        String PREV_PLATE;
        String HELD;
        String ADDED;
        String CHECK_STC;
        String RELEASE_COMMENT;
        String STC_TAILGATING;
        long LOCAL_TIME;
        String SYSTEM_MODE;
        String PLATE_TYPE;
        String PRI_REG_OWNER;
        String SEC_REG_OWNER;
        boolean WIM_OVER_LENGTH;
        boolean WIM_OVER_HANG;
        String UNCORRECTED_PLATE;
        String RELEASE_DATE;
        String INSPECTOR_ID;
        boolean COMMS_UP;
        String DRVR_1_LICENCE;
        String DRVR_2_LICENCE;
        String REPROCESSED;
        String MOBILE_DESC;
        String DRVR_1_LOGBOOK;
        String DRVR_2_LOGBOOK;
        String ORDER_DATE;
        String ENTRY_SITE;
        boolean FIRS;
        boolean VSM;
        String DRVR_1_ALERT;
        String DRVR_2_ALERT;
        boolean DRV_MI_DEFECT;
        boolean DRV_MA_DEFECT;
        String DEQUEUE;
        String SCHEMES;
        String PROC_HISTORY;
        String PATROL_CAR;
        String MODIFIERS;
        String AVOIDANCE_TYPE;
        String CHANGED_PLATE;
        String VSM_XML;

        long UPDATED;

        String UPDATED_BY;
        String UPDATED_COMMENT;
        String UPDATED_STATUS;

        String TIRTL_NODATA;
        String SRV_ALERT_HR_BYPASS;
        String SRV_ALERT_AVOIDANCE;
        String SRV_OFF_ROUTE;
        String SRV_VEHICLE_LIST;
        String NAKED;
        String AXLE_GROUP_PATTERN;

        /**
         * Private, so it is created only in the NHVR_ExcelRec constructor.
         */
        private TBS_VEHICLE(NHVR_ExcelRec parent){
            this.parent = parent;
        }
    }
    

    /**
     * Axle info
     */
    public static class TBS_AXLE {
        public final NHVR_ExcelRec parent;
        String WIMDATE;
        int GROUP_AXLES;
        int GROUP_SPACING;
        int GROUP_MASS;
        String GROUP_STATUS;
        int AXLE_NUM;
        boolean AXLE_DUAL_TYRE;
        /**
         * In mm; a zero at the first or last row of a vehicle decides its axle ordering.
         */
        int AXLE_SPACING;
        int AXLE_MASS;
        
        /**
         * Private, so it is created only by NHVR_ExcelRec and TBS_WIM.addAxle.
         */
        private TBS_AXLE(NHVR_ExcelRec parent){
            this.parent = parent;
        } 
    }
    
}
