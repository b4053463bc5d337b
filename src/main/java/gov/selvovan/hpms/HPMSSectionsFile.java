/*
 * Writes traffic sections as HPMS sections file rows, one delimited line per data item, using the
 * options, df3 formatter and notNull helper of the WellalinHPMSTrafficFile base class. toStrings
 * builds four lines per section from a single reused record, and toString lays them out in the
 * eleven columns named by getHeader. toData reads those same columns back into a record.
 */
package gov.selvovan.hpms;

import com.ixnovia.io.DelimitedRecordSet;

public class HPMSSectionsFile extends WellalinHPMSTrafficFile {


    /**
     * Set before any conversion, because toStrings reads useRouteIDOrSectionID for every section.
     */
    public HPMSSectionsFile() {
        options.useDFOWhenSectionHasNoLength = true;
        options.useRouteIDOrSectionID = false;
        options.truncateOverlappingSections = true;
    }




    protected String[] getHeader() {
        return new String[] {"Year_Record",
        "State_Code",
        "Route_ID",
        "Begin_Point",
        "End_Point",
        "Data_Item",
        "Section_Length",
        "Value_Numeric",
        "Value_Text",
        "Value_Date",
        "Comments"
        };
    }

    protected String[] toStrings(HPMSTrafficSectionData rec, Iterable<HPMSTrafficSectionDataQC> qcFlags) {
        if(rec.getSectionLengthMiles()==0) return new String[0]; // skip sections without length
        String[] result = new String[4];
        // One record is reused: only Data_Item and Value_Numeric change between the four lines, so
        // year, route and points are the same on each.
        HPMSSectionsFileRecord d = new HPMSSectionsFileRecord();
        d.Year_Record = rec.year;
        // With the constructor's setting of false, the LRS ID from getLRSID is used instead of
        // routeId.
        d.Route_ID = options.useRouteIDOrSectionID?rec.routeId:rec.getLRSID();
        if (d.Route_ID==null) return new String[0];  // not an lrs
        d.Begin_Point_Miles = rec.getMilepoint_start();
        d.End_Point_Miles = rec.getMilepoint_end();
        d.Section_Length_Miles = rec.getSectionLengthMiles();
        d.Data_Item = HPMSDataItem.AADT;
        d.Value_Numeric = rec.data_items.AADT;
        result[0] = toString(d);
        d.Data_Item = HPMSDataItem.F_System;
        // A functional class of 0 or less is written as 1.
        d.Value_Numeric = rec.rfc>0?rec.rfc:1;
        result[1] = toString(d);
        d.Data_Item = HPMSDataItem.Urban_Code;
        // Urban code and through lanes are fixed values here and are not read from the section.
        d.Value_Numeric = 99998;
        result[2] = toString(d);
        d.Data_Item = HPMSDataItem.Through_Lanes;
        d.Value_Numeric = 2;
        result[3] = toString(d);
        return result;
    }

    protected HPMSTrafficSectionData toData(DelimitedRecordSet dr) throws Exception {
        HPMSSectionsFileRecord rec = new HPMSSectionsFileRecord();
        rec.Year_Record = dr.getInt(0);
        rec.Route_ID = dr.getString(2);
        rec.Begin_Point_Miles = dr.getDouble(3);
        rec.End_Point_Miles = dr.getDouble(4);
        // valueOf needs the exact constant name, as toString writes it with name(); any other text
        // throws IllegalArgumentException.
        rec.Data_Item = HPMSDataItem.valueOf(dr.getString(5));
        rec.Section_Length_Miles = dr.getDouble(6);
        rec.Value_Numeric = dr.getDouble(7);
        rec.Value_Text = dr.getString(8);
        rec.Value_Date = dr.getString(9);
        rec.Comments = dr.getString(10);
        HPMSTrafficSectionData result = new HPMSTrafficSectionData();
        return result;
    }

    /**
     * Column order matches getHeader; the state code comes from options rather than from the
     * record, and the text fields go through notNull.
     */
    public String toString(HPMSSectionsFileRecord rec) {
        StringBuilder result = new StringBuilder();
        result.append(rec.Year_Record);
        result.append(options.DELIM);
        result.append(options.stateCode);
        result.append(options.DELIM);
        result.append(rec.Route_ID);
        result.append(options.DELIM);
        result.append(df3.format(rec.Begin_Point_Miles));
        result.append(options.DELIM);
        result.append(df3.format(rec.End_Point_Miles));
        result.append(options.DELIM);
        result.append(rec.Data_Item.name());
        result.append(options.DELIM);
        result.append(df3.format(rec.Section_Length_Miles));
        result.append(options.DELIM);
        // Formatted per data item, so an AADT of 1234.6 prints as 1235 and a K_Factor of 0.1
        // prints as 0.100.
        result.append(rec.getValue());
        result.append(options.DELIM);
        result.append(notNull(rec.Value_Text));
        result.append(options.DELIM);
        result.append(notNull(rec.Value_Date));
        result.append(options.DELIM);
        result.append(notNull(rec.Comments));
        return result.toString();
    }


    public static class HPMSSectionsFileRecord {
        public int Year_Record;
        private int State_Code;
        public String Route_ID;
        public double Begin_Point_Miles, End_Point_Miles;
        public HPMSDataItem Data_Item;
        public double Section_Length_Miles;
        public double Value_Numeric;
        public String Value_Text;
        public String Value_Date;
        public String Comments;

        public String getValue() {
            return Data_Item.format(Value_Numeric);
        }
    }
}
