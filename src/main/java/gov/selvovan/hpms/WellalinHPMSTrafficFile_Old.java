/*
 * Maps one traffic-section record to and from a 15-column delimited row. toStrings writes the
 * columns in getHeader order, and toData reads them back by position in the same order, rebuilding
 * the truck split through setAADT instead of setting each share directly. Unlike the larger
 * format, nothing here is optional: every column must hold a readable value.
 */
package gov.selvovan.hpms;

import com.ixnovia.io.DelimitedRecordSet;

public class WellalinHPMSTrafficFile_Old extends WellalinHPMSTrafficFile {
    @Override
    protected String[] getHeader() {
        // toData and toStrings both rely on this order, so any change here needs matching changes
        // in both.
        return new String[] { "stationid",
            "road",
            "funcsys",
            "region",
            "year",
            "aadt",
            "pcttrucks",
            "pct_single_trucks_peak",
            "pct_buses",
            "pct_single_trucks_adt",
            "pct_comb_trucks_peak",
            "pct_comb_trucks_adt",
            "kfactor",
            "dfactor",
            "actualhours"
        };
    }

    @Override
    protected String[] toStrings(HPMSTrafficSectionData rec, Iterable<HPMSTrafficSectionDataQC> qcFlags) {
        StringBuilder result = new StringBuilder();
        append(result, rec.getStationID()); result.append(options.DELIM);
        append(result, rec.road); result.append(options.DELIM);
        result.append(rec.rfc); result.append(options.DELIM);
        append(result, rec.regionDescription); result.append(options.DELIM);
        result.append(rec.year); result.append(options.DELIM);
        // round all values according to rounding rules.
        result.append(options.aadtRounding.format(rec.data_items.AADT)); result.append(options.DELIM);
        // Truck share is written with one decimal place through df1, while the peak and class
        // shares use df3.
        result.append(df1.format(rec.getPctTrucks())); result.append(options.DELIM);
        result.append(df3.format(rec.data_items.Pct_Peak_Single)); result.append(options.DELIM);
        result.append(df3.format(rec.vehicle_summaries.Pct_Buses)); result.append(options.DELIM);
        result.append(df3.format(rec.vehicle_summaries.Pct_SU_Trucks)); result.append(options.DELIM);
        result.append(df3.format(rec.data_items.Pct_Peak_Combination)); result.append(options.DELIM); // Pct
        result.append(df3.format(rec.data_items.getPctCombination())); result.append(options.DELIM); // Pct
        // K and D are stored as fractions and written as percentages, for example 0.095 becomes
        // 9.5.
        result.append(df1.format(rec.data_items.K_Factor*100.0)); result.append(options.DELIM); // Pct
        result.append(df1.format(normalizeDFactor(rec.data_items.D_Factor)*100.0)); result.append(options.DELIM); // Pct
        // The row ends with a delimiter after actualhours.
        result.append(rec.actualHours); result.append(options.DELIM);
        return new String[] { result.toString() };
    }

    @Override
    protected HPMSTrafficSectionData toData(DelimitedRecordSet dr) throws Exception {
        // There is no try block, so any missing or invalid column throws out of toData.
        HPMSTrafficSectionData rec = new HPMSTrafficSectionData();
        int field = 0;
        rec.setStationID(dr.getString(field++));
        rec.road = dr.getString(field++);
        rec.rfc = dr.getInt(field++);
        rec.regionDescription = dr.getString(field++);
        rec.year = dr.getInt(field++);
        double aadt = dr.getDouble(field++);
        double pctTrucks = dr.getDouble(field++);
        rec.data_items.Pct_Peak_Single = dr.getDouble(field++);
        double PctBus = dr.getDouble(field++);
        double PctSingle_Unit = dr.getDouble(field++);
        rec.data_items.Pct_Peak_Combination = dr.getDouble(field++);
        double pctCombo = dr.getDouble(field++);
        // The AADT, truck, bus, single-unit and combination percentages are passed together to
        // setAADT instead of being stored field by field.
        rec.setAADT(aadt, 0.0, pctTrucks, PctBus, PctSingle_Unit, pctCombo);
        // Percentages in the file become fractions, the inverse of the scaling in toStrings.
        rec.data_items.K_Factor = dr.getDouble(field++) / 100.0;
        rec.data_items.D_Factor = dr.getDouble(field++) / 100.0;
        rec.actualHours = dr.getInt(field++);
        return rec;
    }
}
