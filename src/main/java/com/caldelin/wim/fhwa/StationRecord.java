/*
 * Holds one station record as a fixed-width character array in one of two layouts, 167 characters
 * (2001) or 213 (2013), with the record type ID in the first cell. Field positions come from
 * StationRecordFieldEnum. The typed getters read each field by its 2001 position and turn the text
 * into ints, doubles, strings or lat/lng. set2001 and set2013 fill a field with its padding and
 * then write a value aligned to the left or right. clone converts between the layouts field by
 * field, toString and to2ElementArray export the contents, and compareTo orders records by the
 * code built from station ID, direction and lane.
 */
package com.caldelin.wim.fhwa;

import gov.selvovan.hpms.HPMSRoadFunctionalClass;

import java.text.DecimalFormat;
import java.util.List;

public class StationRecord implements Comparable<StationRecord> {
    public String trafficServerStationID;
    public int trafficServerLocID;
    private final char[] data;


    public StationRecord(boolean _2001_or_2013) {
        // The array length is what marks the format later (167 for 2001, 213 for 2013), so it must
        // never be replaced with one of another size; unset cells stay as char 0 until written.
        data = new char[_2001_or_2013 ? 167 : 213];
        data[0] = TMGRecordType.RECORD_STATION.ID;
    }

    /**
     * Converts the record to the other format. Copies each field that is common to both formats.
     * @param n_2001_or_2013 the format to convert to
     * @return a copy of the record in the new format
     * @throws Exception
     */
    public StationRecord clone(boolean n_2001_or_2013) throws Exception {


        // With the same layout the whole array is copied through its text form, so every cell,
        // including the record type, carries over unchanged.
        if (is2001_or_2013() == n_2001_or_2013) {
            StationRecord result = new StationRecord(n_2001_or_2013);

            result.setFromString(new String(data));

            return result;
        }

        StationRecord result = new StationRecord(n_2001_or_2013);


        // Only fields present in both layouts are moved, read at the source positions and written
        // at the target positions; fields unique to one layout stay as char 0 in the result.
        for (StationRecordFieldEnum field: StationRecordFieldEnum.values()) {

            if (field.is2001Field() && field.is2013Field()) {

                // A target of 2001 means the source is 2013, so the value is read by 2013
                // positions and written by 2001 positions, and the reverse in the else branch.
                if (n_2001_or_2013) {
                    field.set2001Value(field.get2013Value(data), result.data);
                }
                else {
                    field.set2013Value(field.get2001Value(data), result.data);
                }
            }
        }
        
        return result;
    }

    public boolean is2001_or_2013() {
        // The format is derived only from the array length fixed in the constructor, so no
        // separate flag can fall out of step with it.
        return data.length == 167;
    }

    public final char[] FIPS_State_Code() {
        return StationRecordFieldEnum.FIPS_State_Code.get2001ValueC(data);
    }

    public void setFIPSStateCode(int statecode) {
        String stateCode = null;
        // Pads a single digit to two characters, e.g. 6 becomes "06" while 48 stays "48".
        if (statecode < 10) {
            stateCode = "0" + statecode;
        } else {
            stateCode = Integer.toString(statecode);
        }

        StationRecordFieldEnum.FIPS_State_Code.set2001Value(stateCode, data);
    }

    public int getFIPSStateCodeAsInt() {
        // Integer.parseInt throws NumberFormatException when the field holds blanks or any
        // non-digit character.
        return Integer.parseInt(new String(FIPS_State_Code()));
    }

    public final char[] Station_ID() {
        return StationRecordFieldEnum.TMG_Station_ID.get2001ValueC(data);
    }

    public void setStationID(String stationid) {
        StationRecordFieldEnum.TMG_Station_ID.set2001Value(stationid, data);
    }

    public String toStationID(boolean trim) {
        if (trim) {
            return new String(Station_ID()).trim();
        }
        return new String(Station_ID());
    }

    public final char[] Direction_of_Travel_Code() {
        return StationRecordFieldEnum.Direction_of_Travel_Code.get2001ValueC(data);
    }

    public int getDirection_of_Travel_Code() {
        // Only the first character is read; a digit such as '3' gives 3, and a blank gives -1 from
        // Character.getNumericValue.
        return Character.getNumericValue(Direction_of_Travel_Code()[0]);
    }

    public void setDirection_of_Travel_Code(int direction) {

        // Only the first character of the decimal text is stored, so values of 10 and above keep
        // just their leading digit, e.g. 12 stores '1'.
        char v = Integer.toString(direction).charAt(0);
        int pos = StationRecordFieldEnum.Direction_of_Travel_Code.startPos2001;
        data[pos] = v;
    }

    public final char[] Lane_of_Travel() {
        return StationRecordFieldEnum.Lane_of_Travel.get2001ValueC(data);
    }

    public int getLane_of_Travel() {
        // fixBlank maps a blank to '0', so an unset lane reads as 0 rather than -1.
        return Character.getNumericValue(fixBlank(Lane_of_Travel()[0]));
    }

    private char fixBlank(char value) {
        if (value == ' ' || value == '0') {
            return '0';
        }
        return value;
    }

    public void setLane_of_Travel(int lane) {
        char v = Integer.toString(lane).charAt(0);
        int pos = StationRecordFieldEnum.Lane_of_Travel.startPos2001;
        data[pos] = v;
    }

    public final char[] Year_of_Data() {
        return StationRecordFieldEnum.Year_of_Data.get2001ValueC(data);
    }

    public final char[] Functional_Classification_Code() {
        return StationRecordFieldEnum.Functional_Classification_Code.get2001ValueC(data);
    }

    public int getFunctional_Classification_Code() {
        // The code is trimmed before lookup so padding does not affect the match in
        // HPMSRoadFunctionalClass.fromTMASID.
        String result = new String(Functional_Classification_Code()).trim();

        return HPMSRoadFunctionalClass.fromTMASID(result);
    }

    public final char[] Number_of_Lanes_in_Direction_Indicated() {
        return StationRecordFieldEnum.Number_of_Lanes_in_Direction_Indicated.get2001ValueC(data);
    }

    public final char[] Sample_Type_for_Traffic_Volume() {
        return StationRecordFieldEnum.Sample_Type_for_TMAS.get2001ValueC(data);
    }


    public final char[] Number_of_Lanes_Monitored_for_Traffic_Volume() {
        return StationRecordFieldEnum.Number_of_Lanes_Monitored_for_Traffic_Volume.get2001ValueC(data);
    }

    public int getNumber_of_Lanes_Monitored_for_Traffic_Volume() {

        return StationRecordFieldEnum.Number_of_Lanes_Monitored_for_Traffic_Volume.get2001ValueI(data);
    }

    public final char[] Method_of_Traffic_Volume_Counting() {
        return StationRecordFieldEnum.Method_of_Traffic_Volume_Counting.get2001ValueC(data);
    }

    public int getMethod_of_Traffic_Volume_Counting() {
        return StationRecordFieldEnum.Method_of_Traffic_Volume_Counting.get2001ValueI(data);
    }

    public final char[] Sample_Type_for_Vehicle_Classification() {
        return StationRecordFieldEnum.Sample_Type_for_Vehicle_Classification.get2001ValueC(data);
    }

    public final char[] Number_of_Lanes_Monitored_for_Vehicle_Class() {
        return StationRecordFieldEnum.Number_of_Lanes_Monitored_for_Vehicle_Class.get2001ValueC(data);
    }

    public final int getNumber_of_Lanes_Monitored_for_Vehicle_Class() {
        return StationRecordFieldEnum.Number_of_Lanes_Monitored_for_Vehicle_Class.get2001ValueI(data);
    }

    public final char[] Method_of_Vehicle_Classification() {
        return StationRecordFieldEnum.Method_of_Vehicle_Classification.get2001ValueC(data);
    }

    public int getMethod_of_Vehicle_Classification() {
        return StationRecordFieldEnum.Method_of_Vehicle_Classification.get2001ValueI(data);
    }

    public final char[] Algorithm_for_Vehicle_Classification() {
        return StationRecordFieldEnum.Algorithm_for_Vehicle_Classification.get2001ValueC(data);
    }

    public final char[] Classification_System_for_Vehicle_Classification() {
        return StationRecordFieldEnum.Classification_System_for_Vehicle_Classification.get2001ValueC(data);
    }

    public int getClassification_System_for_Vehicle_Classification() {
        return StationRecordFieldEnum.Classification_System_for_Vehicle_Classification.get2001ValueI(data);
    }

    public final char[] Sample_Type_for_Truck_Weight() {
        return StationRecordFieldEnum.Sample_Type_for_Truck_Weight.get2001ValueC(data);
    }

    public final char[] Number_of_Lanes_Monitored_for_Truck_Weight() {
        return StationRecordFieldEnum.Number_of_Lanes_Monitored_for_Truck_Weight.get2001ValueC(data);
    }

    public int getNumber_of_Lanes_Monitored_for_Truck_Weight() {
        return StationRecordFieldEnum.Number_of_Lanes_Monitored_for_Truck_Weight.get2001ValueI(data);
    }

    public final char[] Method_of_Truck_Weighing() {
        return StationRecordFieldEnum.Method_of_Truck_Weighing.get2001ValueC(data);
    }

    public int getMethod_of_Truck_Weighing() {
        return StationRecordFieldEnum.Method_of_Truck_Weighing.get2001ValueI(data);
    }

    public final char[] Calibration_of_Weighing_System() {
        return StationRecordFieldEnum.Calibration_of_Weighing_System.get2001ValueC(data);
    }

    public final char[] Method_of_Data_Retrieval() {
        return StationRecordFieldEnum.Method_of_Data_Retrieval.get2001ValueC(data);
    }

    public int getMethod_of_Data_Retrieval() {
        return StationRecordFieldEnum.Method_of_Data_Retrieval.get2001ValueI(data);
    }

    public final char[] Type_of_Sensor() {
        return StationRecordFieldEnum.Type_of_Sensor.get2001ValueC(data);
    }

    public final char[] Second_Type_of_Sensor() {
        return StationRecordFieldEnum.Second_Type_of_Sensor.get2001ValueC(data);
    }

    public final char[] Primary_Purpose() {
        return StationRecordFieldEnum.Primary_Purpose.get2001ValueC(data);
    }

    public final char[] LRS_Identification() {
        return StationRecordFieldEnum.LRS_Identification.get2001ValueC(data);
    }

    public final char[] LRS_Location_Point() {
        return StationRecordFieldEnum.LRS_Location_Point.get2001ValueC(data);
    }

    public double getLRS_Location_Point() {
        // The field text is trimmed and divided by 1000, e.g. "001500" gives 1.5; blank or
        // unparsable text is caught and returns 0.
        String strval = new String(LRS_Location_Point()).trim();
        double result = 0;
        try {
            result = Double.parseDouble(strval);
            result = result / 1000;
        } catch (Exception exc) {
        }

        return result;
    }

    public final char[] Latitude() {
        return StationRecordFieldEnum.Latitude.get2001ValueC(data);
    }

    public final char[] Longitude() {
        return StationRecordFieldEnum.Longitude.get2001ValueC(data);
    }

    public final char[] SHRP_Site_Identification() {
        return StationRecordFieldEnum.LTPP_Site_Identification.get2001ValueC(data);
    }

    public final char[] Previous_Station_ID() {
        return StationRecordFieldEnum.Previous_Station_ID.get2001ValueC(data);
    }

    public final char[] Year_Station_Established() {
        return StationRecordFieldEnum.Year_Station_Established.get2001ValueC(data);
    }

    public final char[] Year_Station_Discontinued() {
        return StationRecordFieldEnum.Year_Station_Discontinued.get2001ValueC(data);
    }

    public final char[] FIPS_County_Code() {
        return StationRecordFieldEnum.FIPS_County_Code.get2001ValueC(data);
    }

    public int getFIPSCountyCodeAsInt() {
        // Integer.parseInt throws NumberFormatException if the field text is not a plain integer.
        return Integer.parseInt(StationRecordFieldEnum.FIPS_County_Code.get2001Value(data));
    }

    public final char[] HPMS_Sample_Type() {
        return StationRecordFieldEnum.HPMS_Sample_Type.get2001ValueC(data);
    }

    public final char[] HPMS_Sample_Identifier() {
        return StationRecordFieldEnum.HPMS_Sample_Identifier.get2001ValueC(data);
    }

    public final char[] National_Highway_System() {
        return StationRecordFieldEnum.National_Highway_System.get2001ValueC(data);
    }

    public final char[] Posted_Route_Signing() {
        return StationRecordFieldEnum.Posted_Route_Signing.get2001ValueC(data);
    }

    public final char[] Posted_Signed_Route_Number() {
        return StationRecordFieldEnum.Posted_Signed_Route_Number.get2001ValueC(data);
    }

    public final char[] Concurrent_Route_Signing() {
        return StationRecordFieldEnum.Concurrent_Route_Signing.get2001ValueC(data);
    }

    public final char[] Concurrent_Signed_Route_Number() {
        return StationRecordFieldEnum.Concurrent_Signed_Route_Number.get2001ValueC(data);
    }

    public final char[] Station_Location() {
        return StationRecordFieldEnum.Station_Location.get2001ValueC(data);
    }

    public String getStation_Location() {
        return new String(Station_Location()).trim();
    }

    public String getStationCode() {
        // Joins station ID, direction and lane into one key, e.g. "000123" + '1' + '2' gives
        // "00012312".
        StringBuilder result = new StringBuilder();
        result.append(Station_ID());
        result.append(Direction_of_Travel_Code());
        result.append(Lane_of_Travel());
        for (int i = 0; i < result.length(); i++) {
            // Cells never written still hold char 0; turning them into spaces lets trim remove
            // them at the ends.
            if (result.charAt(i) == 0) {
                result.setCharAt(i, ' ');
            }
        }

        return result.toString().trim();
    }

    /**
     *
     * @return latitude and longitude
     */
    public double[] getLatLng() {
        double[] result = new double[2];

        String[] latlon = new String[2];

        latlon[0] = new String(Latitude());
        latlon[1] = new String(Longitude());

        try {
            // Stored values are in millionths of a degree; longitude is divided by a negative
            // number, so a stored "074123456" yields -74.123456 and latitude "40123456" yields
            // 40.123456. If parsing fails, the values not yet parsed stay 0.
            result[0] = Double.parseDouble(latlon[0]) / 1000000;

            result[1] = Double.parseDouble(latlon[1]) / -1000000;
        } catch (Exception exc) {
        }

        return result;
    }

    /**
     * Sets latitude and longitude.
     *
     * @param latLng array of double,
     *               element 0 is latitude,
     *               element 1 is longitude
     */
    public void setLatLng(double[] latLng) {
        String[] latlon = new String[2];

        // Inverse of getLatLng: 40.123456 becomes "40123456" and longitude -74.123456 is negated
        // to "074123456", both written at the 2001 positions.
        latlon[0] = dfLat.format(latLng[0] * 1000000);
        latlon[1] = dfLng.format(-latLng[1] * 1000000);

        set2001(latlon[0], StationRecordFieldEnum.Latitude);
        set2001(latlon[1], StationRecordFieldEnum.Longitude);
    }

    /**
     * Same scaling and sign flip as setLatLng, but written at the 2013 field positions.
     */
    public void setLatLng2013(double[] latLng) {
        String[] latlon = new String[2];

        latlon[0] = dfLat.format(latLng[0] * 1000000);
        latlon[1] = dfLng.format(-latLng[1] * 1000000);

        set2013(latlon[0], StationRecordFieldEnum.Latitude);
        set2013(latlon[1], StationRecordFieldEnum.Longitude);
    }

    /**
     * The patterns zero-pad to 8 digits for latitude and 9 for longitude, matching the width of
     * the scaled values.
     */
    private static DecimalFormat dfLat = new DecimalFormat("00000000");
    private static DecimalFormat dfLng = new DecimalFormat("000000000");

    @Override
    public String toString() {
        String result = new String(data);

        // Unwritten cells hold char 0, so they are shown as spaces to keep the output fixed-width.
        result = result.replace((char) 0, ' ');

        return result;
    }

    /**
     * To an array with [][0] = field name, [][1] = value.
     *
     * @param pw
     */
    public void to2ElementArray(List<String[]> pw) {

        // Starts at index 1, so the first StationRecordFieldEnum constant is never listed; each
        // other field is listed only if it exists in this record's layout, read at that layout's
        // positions.
        for (int i = 1; i < StationRecordFieldEnum.values().length; i++) {

            StationRecordFieldEnum sr = StationRecordFieldEnum.values()[i];

            if (is2001_or_2013()) {
                if (sr.is2001Field()) {
                    println(pw, sr.getId(), sr.get2001Value(data));
                }
            } else {
                if (sr.is2013Field()) {
                    println(pw, sr.getId(), sr.get2013Value(data));
                }
            }

        }
    }

    private void println(List<String[]> result, String name, String value) {
        String[] pw = new String[2];
        result.add(pw);

        pw[0] = name;

        // Quotes around the value keep leading and trailing blanks visible, e.g. "  5" becomes "'
        // 5'".
        StringBuilder sb = new StringBuilder("\'");
        sb.append(value);
        sb.append("\'");

        pw[1] = sb.toString();
    }


    public void setFromString(String data) throws Exception {

        // Copies exactly data.length characters; a shorter string throws
        // StringIndexOutOfBoundsException and extra characters are ignored.
        for (int i = 0; i < this.data.length; i++) {
            this.data[i] = data.charAt(i);
        }
    }

    public void set2001(String fieldData, StationRecordFieldEnum f) {

        // The field is first filled with its padding character, so old contents are cleared and a
        // short value leaves padding in the unused cells; a null value leaves the field fully
        // padded.
        for (int i = f.startPos2001; i < f.get2001EndPos(); i++) {
            data[i] = f.padding;
        }

        set(fieldData, f.startPos2001, f.length2001, f.flushDir);
    }

    /**
     * Same as set2001 but uses the 2013 start position and length for the field.
     */
    public void set2013(String fieldData, StationRecordFieldEnum f) {

        for (int i = f.startPos2013; i < f.get2013EndPos(); i++) {
            data[i] = f.padding;
        }

        set(fieldData, f.startPos2013, f.length2013, f.flushDir);
    }

    /**
     * A null value leaves the array untouched.
     */
    public void set(String fieldData, int start, int len, boolean flushDir) {
        if (fieldData == null) {
            return;
        }

        //adjust size
        if (fieldData.length() > len) {
            // Values longer than the field are cut from the right, keeping the first len
            // characters.
            fieldData = fieldData.substring(0, len);
        }

        for (int i = 0; i < fieldData.length(); i++) {
            int pos = 0;
            if (flushDir) {
                //right
                pos = start + i + (len - fieldData.length());
            } else {
                pos = start + i;
            }

            // Positions past the end of the array are skipped instead of throwing.
            if (pos < data.length) {
                data[pos] = fieldData.charAt(i);
            }
        }
    }

    @Override
    public int compareTo(StationRecord o) {
        // Orders records lexicographically by the station code string, so records with the same
        // ID, direction and lane compare as equal.
        return getStationCode().compareTo(o.getStationCode());
    }

}
