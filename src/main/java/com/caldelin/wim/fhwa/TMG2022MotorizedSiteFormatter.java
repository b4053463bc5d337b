/*
 * Writes station records as pipe-delimited text lines, one line per station lane. The overload
 * taking TMGSiteNavigator objects writes a short eight-value record for each station index of each
 * site. The StationList overload writes a longer record for each logging position of each station,
 * adding classification, sensor, location, date and route values. Both overloads open the file,
 * write every line through the private print helpers and close the writer in a finally block.
 */
package com.caldelin.wim.fhwa;

import bias.security.User;

import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.filters.VehicleClassifier;

import solvedex.traffic.formats.operators.usa.TMG2022VehicleClassificationGroupings;

import gov.selvovan.hpms.HPMSRoadFunctionalClass;

import java.io.File;
import java.io.PrintWriter;
import java.util.List;

public class TMG2022MotorizedSiteFormatter extends TMGSiteFormatter {
    
    /**
     * Each value is followed by this character, including the last value on a line, so every
     * record ends with '|' just before the line break.
     */
    private static final char DELIM = '|';
    
    @Override
    public void write(File stationCardFile, List<TMGSiteNavigator> listOfTmgStations, User user) throws Exception {
        // The year is read once per call, so every record in one file carries the same year even
        // if writing crosses midnight on New Year's Eve.
        int year = TimeUtils.currentYear();
        PrintWriter pw = null;
        try {
            pw = new PrintWriter(stationCardFile);
            for (TMGSiteNavigator site : listOfTmgStations) {
                // One record per station index; a site reporting three stations yields three lines
                // that differ only in direction, lane and lane count.
                for (int idx = 0; idx < site.getNumberOfStations(); idx++) {
                    print("S", pw);
                    print(site.getFIPSStateCode(), pw);
                    print(site.get2001StationID(), pw);
                    print(site.getDirectionOfTravelTo(idx), pw);
                    print(site.getLaneOfTravel(idx), pw);
                    print(year, pw);
                    print(HPMSRoadFunctionalClass.getTMASID(site.getFunctionalClassification()), pw);
                    // Only the first element of the returned lane-count array is written.
                    print(site.getNumberOfLanesInDirection(idx)[0], pw);
                    pw.println();
                }
            }
        } finally {
            // pw stays null when the PrintWriter constructor throws, for example on an unwritable
            // path, so the guard avoids a NullPointerException that would hide the original
            // exception.
            if (pw != null) { pw.flush(); pw.close(); }
        }
    }
    
    public void write(File stationCardFile, StationList stations, User user) throws Exception {
        int year = TimeUtils.currentYear();
        PrintWriter pw = null;
        try {
            pw = new PrintWriter(stationCardFile);
            for (TrafficMonitoringStation tms : stations) {
                for (LoggingPosition lp : tms.getLoggingPositions()) {
                    print("S", pw);
                    print(tms.getState(), pw);
                    String stationid = tms.getClientID();
                    // A non-blank TMG ID takes precedence over the client ID. The blank test
                    // trims, but the untrimmed value is printed, so " 123 " is written with its
                    // spaces.
                    if (tms.getTMGID() != null && tms.getTMGID().trim().length() > 0) {
                        stationid = tms.getTMGID();
                    }
                    print(stationid, pw);
                    print(lp.getDirectionTo(), pw);  // field 4
                    print(lp.getLane(), pw);
                    print(year, pw);
                    print(HPMSRoadFunctionalClass.getTMASID(tms.getRoadClassAsInt()), pw);
                    print(lp.getLaneSpan(), pw);   // field 8
                    // Field 9 is the grouping code when the station's classifier maps to a known
                    // TMG 2022 grouping. Otherwise it is the class count of the station's own
                    // classifier, looked up through the web service.
                    TMG2022VehicleClassificationGroupings classifier = TMG2022VehicleClassificationGroupings.fromTCID(tms.getVehicleClassifier());
                    if (classifier != TMG2022VehicleClassificationGroupings.OTHER) {
                        print(classifier.getCode(), pw);
                    } else {
                        VehicleClassifier vc = WimnetWebHelper.getWimnetService().getUDVCQuery().getClassifier(tms.getVehicleClassifier());
                        int numClasses = vc.getNumberOfClasses();
                        // Pads to two digits: 9 classes gives "09", while 13 gives "13".
                        print(numClasses < 10 ? "0" + numClasses : ("" + numClasses), pw);
                    }
                    print(tms.get2001TMGProperty(StationRecordFieldEnum.Calibration_of_Weighing_System, ""), pw); // field 10
                    print(tms.get2001TMGProperty(StationRecordFieldEnum.Type_of_Sensor, ""), pw); // field 11
                    print(tms.get2001TMGProperty(StationRecordFieldEnum.Second_Type_of_Sensor, ""), pw); // field 12
                    print(tms.getCoordinate().getLatitude(), pw);  // field 13
                    print(tms.getCoordinate().getLongitude(), pw); // field 14
                    print(tms.get2001TMGProperty(StationRecordFieldEnum.Previous_Station_ID, ""), pw); // field 15
                    // A created or archive date of zero or less leaves the field empty; otherwise
                    // only its year is written.
                    print(tms.getCreatedDate() > 0 ? Integer.toString(TimeUtils.getYear(tms.getCreatedDate())) : "", pw); // field 16
                    print(tms.getArchiveDate() > 0 ? Integer.toString(TimeUtils.getYear(tms.getArchiveDate())) : "", pw); // field 17
                    print(tms.get2001TMGProperty(StationRecordFieldEnum.FIPS_County_Code, ""), pw); // field 18
                    print(tms.get2001TMGProperty(StationRecordFieldEnum.National_Highway_System, ""), pw); // field 19
                    print(tms.get2001TMGProperty(StationRecordFieldEnum.Posted_Route_Signing, ""), pw); // field 20
                    print(tms.get2001TMGProperty(StationRecordFieldEnum.Posted_Signed_Route_Number, ""), pw); // field 21
                    print(tms.getDescription(), pw); // field 22
                    
                    pw.println();
                }
            }
        } finally {
            if (pw != null) { pw.flush(); pw.close(); }
        }
    }
    
    /**
     * All print overloads funnel here, so value-then-delimiter ordering is kept in one place.
     */
    private void print(String val, PrintWriter pw) {
        pw.print(val);
        pw.print(DELIM);
    }
    
    private void print(int val, PrintWriter pw) {
        print(Integer.toString(val), pw);
    }
    
    private void print(double val, PrintWriter pw) {
        print(Double.toString(val), pw);
    }
}
