/*
 * Reads and writes the 2016 layout of the section file: 36 columns in the order getHeader lists.
 * toData walks a column counter through a row, fills an HPMSTrafficSectionData and skips columns
 * that are derived on output. toStrings writes the same columns back from a record, using its
 * vehicle summaries, data items and computation details. Many reads sit in their own try blocks,
 * so a bad value leaves that field at its default and parsing goes on.
 */
package gov.selvovan.hpms;

import com.wellalin.traffic.sectioncomp.ComputeSectionAlgorithmEnum;
import com.wellalin.traffic.sectioncomp.SectionAnnualStats;
import com.ixnovia.io.DelimitedRecordSet;

import java.util.List;

public class WellalinHPMSTrafficFile_2016 extends WellalinHPMSTrafficFile {

    @Override
    protected String[] getHeader() {
        String[] header = {"stationid",
                "sectionid",
                "segmentid",
                "segmentid_client",
                "MeasureStart",
                "MeasureEnd",
                "sectionlenmiles",
                "Route_Number",
                "F_System",
                "RFC",
                "region",
                "Urban_Rural",
                "year",
                "AADT",
                "AADT_Single_Unit",
                "PCT_DH_SINGLE_UNIT",
                "AADT_Combination",
                "PCT_DH_COMBINATION",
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
                "c_method", "c_sids", "rawcount",
                "Comment",
                "Warnings"
        };
        return header;
    }

    @Override
    protected HPMSTrafficSectionData toData(DelimitedRecordSet dr) throws Exception {
        HPMSTrafficSectionData rec = new HPMSTrafficSectionData();
        // field is the column index. Every path below must advance it by one per column, so later
        // reads stay aligned with the header.
        int field = 0;

        rec.setStationID(dr.getString(field++));
        rec.setLRSID(dr.getString(field++));
        rec.setSegmentID((long) dr.getDouble(field++));
        rec.setClientSegmentID(dr.getString(field++));

        double MeasureStart = dr.getDouble(field++);
        double MeasureEnd = dr.getDouble(field++);
        // section length column is read but the length comes from the measures
        dr.getDouble(field++);
        rec.setSectionStartEndMiles(MeasureStart, MeasureEnd);

        rec.routeId = (dr.getString(field++));
        rec.roadSystemID = (dr.getInt(field++));
        rec.rfc = (dr.getInt(field++));
        rec.regionDescription = dr.getString(field++);
        try {
            // Only the exact text "urban" sets urbanRural; anything else gives false, and a failed
            // read leaves the default.
            rec.urbanRural = dr.getString(field).equals("urban");
        } catch (Exception ex) {
        }
        field++;
        rec.year = dr.getInt(field++);
        rec.data_items.AADT = dr.getDouble(field++);

        // Column 14 is derived on output and is not read back. Columns 15 and 17,
        // PCT_DH_SINGLE_UNIT and PCT_DH_COMBINATION, fill the peak percentages, and column 16 is
        // skipped.
        field++; // AADT_Single_Unit
        try {
            rec.data_items.Pct_Peak_Single = dr.getDouble(field);
            rec.data_items.Pct_Peak_Combination = dr.getDouble(field + 2);
        } catch (Exception ex) {
        }
        field += 3;

        // The file holds K and D as percentages and the record holds fractions, so 9.5 becomes
        // 0.095; toStrings multiplies by 100 again.
        rec.data_items.K_Factor = dr.getDouble(field++) / 100.0;
        rec.data_items.D_Factor = dr.getDouble(field++) / 100.0;

        try {
            rec.data_items.Future_AADT = dr.getDouble(field);
        } catch (Exception ex) {
        }
        field++;
        // Columns 21 to 26 go through setFromCounts, which rescales them to sum to 100. Column 27,
        // pcttrucks, gives aadtt: AADT 10000 at 9 percent is 900. All six arguments are read
        // before the call, so one bad value means setFromCounts does not run, and a failed read
        // also skips the aadtt line.
        try {
            rec.vehicle_summaries.setFromCounts(dr.getDouble(field),
                    dr.getDouble(field + 1), dr.getDouble(field + 2),
                    dr.getDouble(field + 3), dr.getDouble(field + 4),
                    dr.getDouble(field + 5));
            rec.aadtt = rec.data_items.AADT * dr.getDouble(field + 6) / 100.0;
        } catch (Exception ex) {
        }
        field += 7;

        // This read is outside any try, so a failure here propagates out of toData and readFile.
        rec.actualHours = dr.getInt(field++);

        // The cast is caught like the reads. If it fails, sas stays null and the later uses of sas
        // land in their own catch blocks.
        SectionAnnualStats sas = null;
        try {
            sas = (SectionAnnualStats) rec;
            sas.computation.v_method = ComputeSectionAlgorithmEnum.fromCode(
                    dr.getInt(field));
        } catch (Exception ex) {
        }
        // The id lists are written by toStrings but not read back.
        field += 2; // v_method, v_sids
        try {
            sas.computation.c_method = ComputeSectionAlgorithmEnum.fromCode(
                    dr.getInt(field));
        } catch (Exception ex) {
        }
        field += 2; // c_method, c_sids

        try {
            rec.rawCount = dr.getInt(field);
        } catch (Exception ex) {
        }
        field++;
        try {
            sas.computation.comment = dr.getString(field);
        } catch (Exception ex) {
        }
        field++;
        // The Warnings column is not read.
        return rec;
    }

    @Override
    protected String[] toStrings(HPMSTrafficSectionData rec, Iterable<HPMSTrafficSectionDataQC> qcFlags) {
        // String ids go through append(String), quoted with commas replaced, while the segment id
        // is written as a plain number.
        StringBuilder result = new StringBuilder();
        append(result, rec.getStationID());
        result.append(options.DELIM);
        append(result, rec.getLRSID());
        result.append(options.DELIM);
        append(result, rec.getSegmentID());
        result.append(options.DELIM);
        append(result, rec.getClientSegmentID());
        result.append(options.DELIM);
        result.append(df2.format(rec.getMilepoint_start()));
        result.append(options.DELIM);
        result.append(df2.format(rec.getMilepoint_end()));
        result.append(options.DELIM);
        result.append(df2.format(rec.getSectionLengthMiles()));
        result.append(options.DELIM);

        append(result, rec.routeId);
        result.append(options.DELIM);
        result.append(rec.getRoadSystemID());
        result.append(options.DELIM);
        result.append(rec.rfc);
        result.append(options.DELIM);
        append(result, rec.regionDescription);
        result.append(options.DELIM);
        result.append(rec.urbanRural ? "urban" : "rural");
        result.append(options.DELIM);
        result.append(rec.year);
        result.append(options.DELIM);
        // options.aadtRounding has no default, so it must be set before any record is written.
        appendAsDouble(result, options.aadtRounding.format(rec.data_items.AADT));
        // Without trucks, the four truck columns are written as single spaces, which keeps the row
        // at 36 columns; the seven-column block below does the same.
        if (rec.hasTrucks()) {
            result.append(options.DELIM);

            appendAsDouble(result,
                    df3.format(rec.data_items.AADT_Single_Unit()));
            result.append(options.DELIM);
            appendAsDouble(result,
                    df3.format(rec.data_items.Pct_Design_Single));
            result.append(options.DELIM);
            appendAsDouble(result, df3.format(rec.data_items.AADT_Combination()));
            result.append(options.DELIM);
            appendAsDouble(result,
                    df3.format(rec.data_items.Pct_Design_Combination));
        } else {
            result.append(options.DELIM).append(' ');
            result.append(options.DELIM).append(' ');
            result.append(options.DELIM).append(' ');
            result.append(options.DELIM).append(' ');
        }
        result.append(options.DELIM);
        appendAsDouble(result, df2.format(rec.data_items.K_Factor * 100.0));
        result.append(options.DELIM);
        // D is written as the larger directional share, so a stored 0.42 appears as 58.00.
        appendAsDouble(result, df2.format(normalizeDFactor(rec.data_items.D_Factor) * 100.0));
        result.append(options.DELIM);
        appendAsDouble(result, options.aadtRounding.format(rec.data_items.Future_AADT));

        if (rec.hasTrucks()) {
            result.append(options.DELIM);
            appendAsDouble(result, df3.format(rec.vehicle_summaries.Pct_MC));
            result.append(options.DELIM);
            appendAsDouble(result, df3.format(rec.vehicle_summaries.Pct_Cars));
            result.append(options.DELIM);
            appendAsDouble(result,
                    df3.format(rec.vehicle_summaries.Pct_Lgt_Trucks));
            result.append(options.DELIM);
            appendAsDouble(result, df3.format(rec.vehicle_summaries.Pct_Buses));
            result.append(options.DELIM);
            appendAsDouble(result,
                    df3.format(rec.vehicle_summaries.Pct_SU_Trucks));
            result.append(options.DELIM);
            appendAsDouble(result,
                    df3.format(rec.vehicle_summaries.Pct_CU_Trucks));
            result.append(options.DELIM);
            appendAsDouble(result, df3.format(rec.getPctTrucks()));
        } else {
            result.append(options.DELIM).append(' ');
            result.append(options.DELIM).append(' ');
            result.append(options.DELIM).append(' ');
            result.append(options.DELIM).append(' ');
            result.append(options.DELIM).append(' ');
            result.append(options.DELIM).append(' ');
            result.append(options.DELIM).append(' ');
        }
        result.append(options.DELIM);
        result.append(rec.actualHours);

        String comment = null;
        result.append(options.DELIM);
        int computationStart = result.length();
        // If the record has no computation data, the catch drops any partial output and writes
        // three delimiters so the column count matches.
        try {
            SectionAnnualStats sas = (SectionAnnualStats) rec;
            // comment is read before any append, so it is still written when a later method or id
            // list is missing.
            comment = sas.computation.comment;
            result.append(sas.computation.v_method.getCode());
            result.append(options.DELIM);
            result.append(toString(sas.computation.v_sids));
            result.append(options.DELIM);
            result.append(sas.computation.c_method.getCode());
            result.append(options.DELIM);
            result.append(toString(sas.computation.c_sids));
        } catch (Exception ex) {
            result.setLength(computationStart);
            result.append(options.DELIM).append(options.DELIM).append(
                    options.DELIM);
        }

        result.append(options.DELIM);
        // The cast drops any fraction of rawCount.
        result.append((int) rec.rawCount);
        result.append(options.DELIM);
        append(result, comment);
        result.append(options.DELIM);
        // Each failing check's name is followed by "|", so two checks give both names, each ending
        // in "|". A null or empty list leaves the last column empty.
        if (qcFlags != null) {
            for (HPMSTrafficSectionDataQC dataQC : qcFlags) {
                result.append(dataQC.name());
                result.append("|");
            }
        }

        return new String[]{result.toString()};
    }

    /**
     * Joins ids with commas inside one pair of quotes, so a quote-aware reader sees one column:
     * ids 12 and 7 give "12,7". An empty list gives an empty column.
     */
    private String toString(List<String> ids) {
        if (ids.size() == 0)
            return "";
        StringBuilder result = new StringBuilder();
        result.append('"');
        for (int i = 0; i < ids.size(); i++) {
            if (i > 0)
                result.append(',');
            result.append(ids.get(i));
        }
        result.append('"');
        return result.toString();
    }

}
