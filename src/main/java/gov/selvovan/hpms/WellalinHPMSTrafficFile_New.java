/*
 * Maps one traffic-section record to and from one delimited text row whose 38 columns are listed
 * by getHeader. toData walks the columns by position with a running index and fills an
 * HPMSTrafficSectionData, skipping derived columns and tolerating many missing values. toStrings
 * writes the same columns in the same order, blanking truck columns when the record has no trucks
 * and computation columns when the record carries no usable computation info. The private toString
 * joins source id lists for the v_sids and c_sids columns.
 */
package gov.selvovan.hpms;

import com.wellalin.traffic.sectioncomp.ComputeSectionAlgorithmEnum;
import com.wellalin.traffic.sectioncomp.SectionAnnualStats;
import com.ixnovia.io.DelimitedRecordSet;

import java.util.List;

public class WellalinHPMSTrafficFile_New extends WellalinHPMSTrafficFile {
    @Override
    protected String[] getHeader() {
        // Column order is the contract shared with toData and toStrings, which both work by
        // position, so adding, removing or moving a name here needs matching changes in both
        // methods.
        return new String[] {
            // spatial:
            "stationid",
            "sectionid",
            "segmentid",
            "segmentid_client",
            "MeasureStart",
            "MeasureEnd",
            "sectionlenmiles",
            // location:
            "Route_Number",
            "F_System",
            "RFC",
            "region",
            "Urban_Rural",
            // data:
            "year",
            "AADT",
            "AADT_Single_Unit",
            "Pct_Peak_Single",
            "AADT_Combination",
            "Pct_Peak_Combination",
            "K_Factor",
            "Dir_Factor",
            "Future_AADT",
            "Pct_MC",
            "Pct_Cars",
            "Pct_Lgt_Trucks",
            "Pct_Buses",
            "Pct_SU_Trucks",
            "Pct_CU_Trucks",
            "pcttrucks",
            "actualhours",
            "v_method",
            "v_sids",
            "c_method",
            "c_sids",
            "rawcount",
            "Comment",
            "Warnings"
        };
    }

    @Override
    protected HPMSTrafficSectionData toData(DelimitedRecordSet dr) throws Exception {
        HPMSTrafficSectionData rec = new HPMSTrafficSectionData();
        // Running column index: each header column advances it by exactly one, whether or not its
        // value is read, so every later read stays aligned.
        int field = 0;
        rec.setStationID(dr.getString(field++));
        rec.setLRSID(dr.getString(field++));
        rec.setSegmentID((long)dr.getDouble(field++));
        rec.setClientSegmentID(dr.getString(field++));
        double MeasureStart = dr.getDouble(field++);
        double MeasureEnd = dr.getDouble(field++);
        // Read only to step past the column; the value is dropped and the section bounds come from
        // MeasureStart and MeasureEnd alone.
        dr.getDouble(field++); // sectionlenmiles
        rec.setSectionStartEndMiles(MeasureStart, MeasureEnd);
        rec.routeId = dr.getString(field++);
        rec.roadSystemID = dr.getInt(field++);
        rec.rfc = dr.getInt(field++);
        rec.regionDescription = dr.getString(field++);
        // Only the exact lowercase text "urban" gives true; a missing or unreadable value leaves
        // urbanRural as it was.
        try { rec.urbanRural = dr.getString(field).equals("urban"); } catch(Exception ex) {  }
        // Kept outside the try so the index advances even when the read above fails.
        field++;
        rec.year = dr.getInt(field++);
        rec.data_items.AADT = dr.getDouble(field++);
        field++; // skip AADT_Single_Unit
        // Pct_Peak_Single is at field and Pct_Peak_Combination at field+2, skipping
        // AADT_Combination; if the first read throws, the second is never attempted.
        try {
            rec.data_items.Pct_Peak_Single = dr.getDouble(field);
            rec.data_items.Pct_Peak_Combination = dr.getDouble(field+2);
        } catch (Exception ex) { /* attempt to read; ignore missing or invalid values */ }
        // Steps over Pct_Peak_Single, AADT_Combination and Pct_Peak_Combination.
        field += 3;
        // The file holds percentages and the record holds fractions, for example 9.5 becomes
        // 0.095; toStrings multiplies by 100 again.
        rec.data_items.K_Factor = dr.getDouble(field++) / 100.0;
        rec.data_items.D_Factor = dr.getDouble(field++) / 100.0;
        try { rec.data_items.Future_AADT = dr.getDouble(field); } catch(Exception ex) {  }
        field++;
        // Columns field to field+5 are Pct_MC through Pct_CU_Trucks and field+6 is pcttrucks; with
        // AADT 10000 and pcttrucks 12, aadtt is 10000 * 12 / 100 = 1200.
        try {
            rec.vehicle_summaries.setFromCounts(dr.getDouble(field),
                                                dr.getDouble(field+1),
                                                dr.getDouble(field+2),
                                                dr.getDouble(field+3),
                                                dr.getDouble(field+4),
                                                dr.getDouble(field+5));
            rec.aadtt = rec.data_items.AADT * dr.getDouble(field+6) / 100.0;
        } catch(Exception ex) {
            // attempt to read; ignore missing or invalid values
        }
        // Steps over the six class percentages and pcttrucks.
        field += 7;
        // Not guarded, so a missing or invalid actualhours value throws out of toData.
        rec.actualHours = dr.getInt(field++);
        SectionAnnualStats sas = null;
        // computation info can only be stored when the record is a SectionAnnualStats;
        // incomplete info is allowed here.
        try {
            // If the cast fails, sas stays null, so each later sas.computation access throws
            // inside its own try and that value is left unset.
            sas = (SectionAnnualStats)rec;
            sas.computation.v_method = ComputeSectionAlgorithmEnum.fromCode(dr.getInt(field));
        } catch(Exception ex) { }
        // Advances past v_method and v_sids; v_sids is never read back.
        field += 2;
        try {
            sas.computation.c_method = ComputeSectionAlgorithmEnum.fromCode(dr.getInt(field));
        } catch(Exception ex) { }
        // Steps over c_method and c_sids; c_sids is not read back either.
        field += 2;
        try { rec.rawCount = dr.getInt(field); } catch(Exception ex) {  }
        field++;
        try { sas.computation.comment = dr.getString(field); } catch(Exception ex) {  }
        // The Warnings column is never read.
        field++;
        return rec;
    }

    @Override
    protected String[] toStrings(HPMSTrafficSectionData rec, Iterable<HPMSTrafficSectionDataQC> qcFlags) {
        // All columns go into this single builder, separated by options.DELIM.
        StringBuilder result = new StringBuilder();
        append(result, rec.getStationID()); result.append(options.DELIM); // stationid
        append(result, rec.getLRSID()); result.append(options.DELIM);
        append(result, rec.getSegmentID()); result.append(options.DELIM);
        append(result, rec.getClientSegmentID()); result.append(options.DELIM);
        result.append(df2.format(rec.getMilepoint_start())); result.append(options.DELIM);
        result.append(df2.format(rec.getMilepoint_end())); result.append(options.DELIM);
        result.append(df2.format(rec.getSectionLengthMiles())); result.append(options.DELIM);
        append(result, rec.routeId); result.append(options.DELIM);
        result.append(rec.getRoadSystemID()); result.append(options.DELIM);
        result.append(rec.rfc); result.append(options.DELIM);
        append(result, rec.regionDescription); result.append(options.DELIM);
        result.append(rec.urbanRural ? "urban" : "rural"); result.append(options.DELIM);
        result.append(rec.year); result.append(options.DELIM);
        // round all values according to rounding rules.
        appendAsDouble(result, options.aadtRounding.format(rec.data_items.AADT));
        // Without trucks, each of the four truck columns is written as a single space, so the
        // column count still matches the header.
        if(rec.hasTrucks()) {
            result.append(options.DELIM);
            appendAsDouble(result, df3.format(rec.data_items.AADT_Single_Unit()));
            result.append(options.DELIM);
            appendAsDouble(result, df3.format(rec.data_items.Pct_Peak_Single));
            result.append(options.DELIM);
            appendAsDouble(result, df3.format(rec.data_items.AADT_Combination()));
            result.append(options.DELIM);
            appendAsDouble(result, df3.format(rec.data_items.Pct_Peak_Combination));
        } else {
            result.append(options.DELIM); // AADT_Single_Unit
            result.append(' ');
            result.append(options.DELIM); // Pct_Peak_Single
            result.append(' ');
            result.append(options.DELIM); // AADT_Combination
            result.append(' ');
            result.append(options.DELIM); // Pct_Peak_Combination
            result.append(' ');
        }
        result.append(options.DELIM);
        // Converts the fraction back to a percentage, for example 0.095 is written as 9.50 under
        // df2.
        appendAsDouble(result, df2.format(rec.data_items.K_Factor*100.0)); // Pct
        result.append(options.DELIM);
        appendAsDouble(result, df2.format(normalizeDFactor(rec.data_items.D_Factor)*100.0)); // Pct
        result.append(options.DELIM);
        appendAsDouble(result, options.aadtRounding.format(rec.data_items.Future_AADT));
        if(rec.hasTrucks()) {
            result.append(options.DELIM);
            appendAsDouble(result, df3.format(rec.vehicle_summaries.Pct_MC));
            result.append(options.DELIM);
            appendAsDouble(result, df3.format(rec.vehicle_summaries.Pct_Cars));
            result.append(options.DELIM);
            appendAsDouble(result, df3.format(rec.vehicle_summaries.Pct_Lgt_Trucks));
            result.append(options.DELIM);
            appendAsDouble(result, df3.format(rec.vehicle_summaries.Pct_Buses));
            result.append(options.DELIM);
            appendAsDouble(result, df3.format(rec.vehicle_summaries.Pct_SU_Trucks));
            result.append(options.DELIM);
            appendAsDouble(result, df3.format(rec.vehicle_summaries.Pct_CU_Trucks));
            result.append(options.DELIM);
            appendAsDouble(result, df3.format(rec.getPctTrucks()));
        } else {
            result.append(options.DELIM); // Pct_MC
            result.append(' ');
            result.append(options.DELIM); // Pct_Cars
            result.append(' ');
            result.append(options.DELIM); // Pct_Lgt_Trucks
            result.append(' ');
            result.append(options.DELIM); // Pct_Buses
            result.append(' ');
            result.append(options.DELIM); // Pct_SU_Trucks
            result.append(' ');
            result.append(options.DELIM); // Pct_CU_Trucks
            result.append(' ');
            result.append(options.DELIM); // pcttrucks
            result.append(' ');
        }
        result.append(options.DELIM);
        result.append(rec.actualHours);
        result.append(options.DELIM);
        String comment = null;
        // Length saved before the computation columns, so a failure can roll the builder back to
        // this point.
        int computationStart = result.length();
        try {
            // A failed cast or a null method throws part way through; the catch drops any partial
            // computation output and writes the empty computation columns.
            SectionAnnualStats sas = (SectionAnnualStats)rec;
            // Read before the method codes, so the comment is still written when v_method or
            // c_method is null.
            comment = sas.computation.comment;
            result.append(sas.computation.v_method.getCode()); // v_method
            result.append(options.DELIM);
            result.append(toString(sas.computation.v_sids)); // v_sids
            result.append(options.DELIM);
            result.append(sas.computation.c_method.getCode()); // c_method
            result.append(options.DELIM);
            result.append(toString(sas.computation.c_sids)); // c_sids
        } catch(Exception ex) {
            // section does not contain computation info
            result.setLength(computationStart);
            result.append(options.DELIM); // v_method
            result.append(options.DELIM); // v_sids
            result.append(options.DELIM); // c_method
        }
        result.append(options.DELIM);
        // The cast truncates any fractional part of rawCount.
        result.append((int)rec.rawCount); // rawcount
        result.append(options.DELIM);
        append(result, comment); // Comment
        result.append(options.DELIM);
        // Each flag name is followed by "|", for example "A|B|"; a null or empty iterable leaves
        // Warnings empty after its delimiter.
        if(qcFlags != null) {
            for(HPMSTrafficSectionDataQC dataQC : qcFlags) {
                result.append(dataQC.name()); result.append("|");
            }
        }
        // The whole row is returned as a single element.
        return new String[] { result.toString() };
    }

    /**
     * Joins ids with commas inside double quotes, for example ["12","34"] becomes "12,34" with the
     * quotes; an empty list gives an empty string, and a null list throws, which toStrings
     * catches.
     */
    private String toString(List<String> ids) {
        if(ids.size() == 0) return "";
        StringBuilder result = new StringBuilder();
        result.append('"');
        for(int i = 0; i < ids.size(); i++) {
            if(i > 0)
                result.append(',');
            result.append(ids.get(i));
        }
        result.append('"');
        return result.toString();
    }
}
