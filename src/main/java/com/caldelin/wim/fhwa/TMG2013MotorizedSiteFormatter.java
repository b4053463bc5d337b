/*
 * Builds and parses station records in the 2013 layout for the TMGSiteFormatter base.
 * is2001_Or_2013 returns false to select that layout. convert loads a full text line as a record.
 * createRecord fills a new record field by field from a TMGSiteNavigator: most values are read
 * from the site by their 2013 definition, while direction, lane, year and lane counts come from
 * the arguments and navigator methods. Every value passes through transform before set2013 pads
 * the field and writes it.
 */
package com.caldelin.wim.fhwa;

public class TMG2013MotorizedSiteFormatter extends TMGSiteFormatter {

    @Override
    public final String getId() {
        return "tmgscard2013";
    }

    @Override
    public final int getMessageID() {
        return 2173;
    }
    
    @Override
    protected boolean is2001_Or_2013() {
        return false;
    }

    @Override
    protected StationRecord convert(String data) throws Exception {
        // The text must supply at least 213 characters, the 2013 record length, or setFromString
        // throws.
        StationRecord result = new StationRecord(false);
        result.setFromString(data);
        return result;
    }
    
    @Override
    protected StationRecord createRecord(TMGSiteNavigator site, int stationindex,
                                         int yearOfLastData) {
        StationRecord result = new StationRecord(false);

        // The array must have at least three entries: index 0 fills both the lanes-in-direction
        // and traffic-volume lane counts, index 1 the vehicle-class count and index 2 the
        // truck-weight count.
        int[] lanesInDirection = site.getNumberOfLanesInDirection(stationindex);

        copy2013(result, StationRecordFieldEnum.FIPS_State_Code, site);
        copy2013(result, StationRecordFieldEnum.TMG_Station_ID, site);
        copy2013(result,
                 StationRecordFieldEnum.Direction_of_Travel_Code, Integer.toString(
                        site.getDirectionOfTravelTo(stationindex)));
        copy2013(result,
                 StationRecordFieldEnum.Lane_of_Travel,
                 Integer.toString(site.getLaneOfTravel(stationindex)));
        copy2013(result,
                 StationRecordFieldEnum.Year_of_Data,
                 Integer.toString(yearOfLastData));
        copy2013(result, StationRecordFieldEnum.Functional_Classification_Code, site);
        copy2013(result, StationRecordFieldEnum.Number_of_Lanes_in_Direction_Indicated, Integer.toString(lanesInDirection[0]));
        copy2013(result, StationRecordFieldEnum.Sample_Type_for_TMAS, site);
        copy2013(result, StationRecordFieldEnum.Number_of_Lanes_Monitored_for_Traffic_Volume, Integer.toString(lanesInDirection[0]));
        copy2013(result, StationRecordFieldEnum.Method_of_Traffic_Volume_Counting, site);
        copy2013(result, StationRecordFieldEnum.Number_of_Lanes_Monitored_for_Vehicle_Class,
                 Integer.toString(lanesInDirection[1]));
        copy2013(result, StationRecordFieldEnum.Method_of_Vehicle_Classification, site);
        copy2013(result, StationRecordFieldEnum.Algorithm_for_Vehicle_Classification, site);
        copy2013(result, StationRecordFieldEnum.Vehicle_Classification_Groupings, site);
        copy2013(result, StationRecordFieldEnum.Number_of_Lanes_Monitored_for_Truck_Weight,
                 Integer.toString(lanesInDirection[2]));
        copy2013(result, StationRecordFieldEnum.Method_of_Truck_Weighing, site);
        copy2013(result, StationRecordFieldEnum.Calibration_of_Weighing_System, site);

        copy2013(result, StationRecordFieldEnum.Method_of_Data_Retrieval, site);

        copy2013(result, StationRecordFieldEnum.Type_of_Sensor, site);
        copy2013(result, StationRecordFieldEnum.Second_Type_of_Sensor, site);
        copy2013(result, StationRecordFieldEnum.Primary_Purpose, site);
        copy2013(result, StationRecordFieldEnum.LRS_Identification, site);

        // The LRS location point is read from the site and passed through encodeLocationPoint2013
        // before being copied like the other fields.
        String encLocPoint = encodeLocationPoint2013(StationRecordFieldEnum.LRS_Location_Point.get2013Value(site));
        copy2013(result, StationRecordFieldEnum.LRS_Location_Point, encLocPoint);
        // Latitude and longitude are written by setLatLng2013, scaled to millionths with longitude
        // negated, rather than copied as text from the site.
        result.setLatLng2013(site.getLatLng());

        copy2013(result, StationRecordFieldEnum.LTPP_Site_Identification, site);
        copy2013(result, StationRecordFieldEnum.Previous_Station_ID, site);
        copy2013(result, StationRecordFieldEnum.Year_Station_Established, site);
        copy2013(result, StationRecordFieldEnum.Year_Station_Discontinued, site);
        copy2013(result, StationRecordFieldEnum.FIPS_County_Code, site);
        copy2013(result, StationRecordFieldEnum.HPMS_Sample_Type, site);
        copy2013(result, StationRecordFieldEnum.HPMS_Sample_Identifier, site);
        copy2013(result, StationRecordFieldEnum.National_Highway_System, site);
        copy2013(result, StationRecordFieldEnum.Posted_Route_Signing, site);
        copy2013(result, StationRecordFieldEnum.Posted_Signed_Route_Number, site);
        copy2013(result, StationRecordFieldEnum.Station_Location, site);

        return result;
    }

    /**
     * Pulls the field's 2013 value from the site and hands it to the string overload.
     */
    private void copy2013(StationRecord result, StationRecordFieldEnum field, TMGSiteNavigator site) {
        copy2013(result, field, field.get2013Value(site));
    }

    private void copy2013(StationRecord result, StationRecordFieldEnum field,
                          String fieldData) {
        // transform runs before set2013, so any value conversion happens before the field is
        // padded, truncated and aligned.
        result.set2013(transform(field, fieldData), field);
    }
}
