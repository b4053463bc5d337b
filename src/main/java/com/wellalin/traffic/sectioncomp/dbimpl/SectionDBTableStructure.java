/*
 * Describes the columns of the annual segment statistics tables, builds SQL column lists and a
 * table definition from them, and moves values between JDBC rows and SectionAnnualStats. Each
 * field object is created during instance initialization and added to an ordered list (reference,
 * traffic or process), and that order sets both the column lists that getFieldsSQL writes and the
 * column positions the readers expect. To read a row, callers select the reference, traffic and
 * process column lists in that order, then call setReferenceFields(ResultSet, boolean),
 * setTrafficFields(ResultSet, int, ...) and setProcessingFields, passing each method's returned
 * column count on as the next start index. Each traffic field subclass knows how to read its value
 * from a SectionAnnualStats and from a PublishedAnnualRecord, and the published keys it depends on
 * are indexed so callers can find the columns a key affects.
 */
package com.wellalin.traffic.sectioncomp.dbimpl;

import com.wellalin.traffic.common.VehicleClassificationSuperType;
import com.wellalin.traffic.publish.PublishedAnnualRecord;
import com.wellalin.traffic.publish.PublishedValueKeys;
import com.wellalin.traffic.sectioncomp.SectionAnnualStats;
import com.wellalin.traffic.sectioncomp.VCW;
import com.ixnovia.apputils.jdbc.SQLTable;

import gov.selvovan.hpms.HPMSTrafficSectionData;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * The structure of the segments database
 */
public class SectionDBTableStructure {
    /**
     * Design hour used to build the published K, D and per-class peak keys. It is public, static
     * and not final, and the field constructors read it when they run, so changing it only affects
     * structures created afterwards; kfactor and dfactor also read it again inside fromAnnualPubs.
     */
    public static int DESIGN_HOUR = 30;

    /**
     * Registration order is the column order. setTrafficFields(ResultSet, ...) reads 22 doubles in
     * exactly this order, and getTrafficFields(null) returns this list itself rather than a copy.
     */
    public final ArrayList<TrafficSegmentDBField> trafficFieldsInDB = new ArrayList<>(); //these are the fields that are processed
    /**
     * Maps each published value key to every traffic field that lists it, filled by
     * addTrafficField. For example, the PUB_K design hour key maps to both aadt_dhv and kfactor.
     */
    private final HashMap<String, List<TrafficSegmentDBField>> trafficFieldsByKey = new HashMap<>();

    /**
     * Holds the reference columns in registration order. A field's fieldIndex is its 1-based
     * position in this list, and that position is also its JDBC column number when the reference
     * list is selected first.
     */
    public final ArrayList<ReferenceField> referenceFields = new ArrayList<>();
    /**
     * Holds the process columns in registration order. Process fields carry no index and are read
     * by offset in setProcessingFields.
     */
    public final ArrayList<ProcessField> processFields = new ArrayList<>();
    //reference fields
    public final ReferenceField segment_id = createReferenceField(getPKField(), Types.INTEGER, -1, true, false, "Unique identifier for the segment");
    public final ReferenceField lrs_id = createReferenceField("lrs_id", Types.VARCHAR, 32, false, false, "The primary LRS roadway identifier that the segment sits on");
    public final ReferenceField lrs_id2 = createReferenceField("lrs_id2", Types.VARCHAR, 32, false, false, "The secondary LRS roadway identifier that the segment sits on");
    public final ReferenceField s_region = createReferenceField("s_region", Types.VARCHAR, 128, false, true, "The region for the segment");
    public final ReferenceField s_dir = createReferenceField("s_dir", Types.SMALLINT, -1, false, true, "A direction field. -1 means not assigned");
    public final ReferenceField s_hwyid = createReferenceField("s_hwyid", Types.VARCHAR, 16, false, true, "The highway identifier");
    public final ReferenceField s_rfc = createReferenceField("s_rfc", Types.SMALLINT, -1, false, true, "The road functional class that this segment refers to");
    public final ReferenceField s_cseg_id = createReferenceField("s_cseg_id", Types.VARCHAR, 32, false, false, "The client's identifier for the segment. This is referenced by the station. This may be reused if the segment has two direction fields.");
    public final ReferenceField s_sys = createReferenceField("s_sys", Types.SMALLINT, -1, false, true, "The road system that this segment refers to");
    public final ReferenceField s_onsys = createReferenceField("s_onsys", Types.SMALLINT, -1, false, true, "Whether the segment is on or off system");
    public final ReferenceField s_dfo_start = createReferenceField("s_dfo_start", Types.DOUBLE, -1, false, false, "The distance from the origin of the LRS roadway identifier where this segment begins");
    public final ReferenceField s_dfo_end = createReferenceField("s_dfo_end", Types.DOUBLE, -1, false, false, "The distance from the origin of the LRS roadway identifier where this segment ends. This must be greater than s_dfo_start");
    public final ReferenceField s_description = createReferenceField("s_description", Types.VARCHAR, 255, false, true, "A description of the segment");
    /**
     * The year constructor sets fieldIndex to 14, one past the 13 registered reference fields, but
     * does not add itself to referenceFields. It is appended to the column list only when
     * getFieldsSQL is called with addYear.
     */
    public final ReferenceField year = new year(referenceFields);

    //traffic fields - V = volume, C = class, W = weight
    public final TrafficSegmentDBField aadt = addTrafficField(new aadt());
    /**
     * The declaration order from aadt through rigidk must match the parameter order of setFromDB,
     * because the ResultSet reader passes the columns positionally.
     */
    public final TrafficSegmentDBField aadt_dhv = addTrafficField(new aadt_dhv());
    public final TrafficSegmentDBField kfactor = addTrafficField(new kfactor());
    public final TrafficSegmentDBField dfactor = addTrafficField(new dfactor());
    public final TrafficSegmentDBField aadt_f20 = addTrafficField(new aadt_f20());

    /**
     * The class-based percentage fields share the vehicle class key list from classdata, so each
     * of them is indexed under the same 15 published keys.
     */
    public final TrafficSegmentDBField pctmcycles = addTrafficField(new pctmcycles());
    public final TrafficSegmentDBField pctcars = addTrafficField(new pctcars());
    public final TrafficSegmentDBField pctruck = addTrafficField(new pctruck());
    public final TrafficSegmentDBField pctlight = addTrafficField(new pctlight());
    public final TrafficSegmentDBField pctbuses = addTrafficField(new pctbuses());
    public final TrafficSegmentDBField pctruck_single_ind = addTrafficField(new pctruck_single_ind());
    public final TrafficSegmentDBField pctruck_single_summ = addTrafficField(new pctruck_single_summ());
    public final TrafficSegmentDBField pctruck_combo = addTrafficField(new pctruck_combo());
    public final TrafficSegmentDBField pctmcycles_dhv = addTrafficField(new pctmcycles_dhv());
    public final TrafficSegmentDBField pctruck_dhv = addTrafficField(new pctruck_dhv());
    public final TrafficSegmentDBField pctruck_dhv_single = addTrafficField(new pctruck_dhv_single());
    public final TrafficSegmentDBField pctruck_dhv_combo = addTrafficField(new pctruck_dhv_combo());

    /**
     * The remaining five fields are the last columns read by setTrafficFields(ResultSet, ...).
     * growth, athwld_sin, athwld_tan, flexk and rigidk pass null key arrays.
     */
    public final TrafficSegmentDBField growth = addTrafficField(new growth());
    public final TrafficSegmentDBField athwld_sin = addTrafficField(new athwld_sin());
    public final TrafficSegmentDBField athwld_tan = addTrafficField(new athwld_tan());
    public final TrafficSegmentDBField flexk = addTrafficField(new flexk());
    public final TrafficSegmentDBField rigidk = addTrafficField(new rigidk());

    //process fields
    public final ProcessField batch_id = createProcessField("batch_id", Types.BIGINT, -1, "Batch load ID");
    /**
     * The process fields must stay in the order batch_id, status, statuscomment, the three source
     * IDs, then the three methods. setProcessingFields reads them by offset, and
     * buildCurrentSegments declares the same columns separately.
     */
    public final ProcessField status = createProcessField("status", Types.SMALLINT, -1, "Status of this statistic: -1 = waiting, 0 = confirmed, 1 = error");
    public final ProcessField statuscomment = createProcessField("statuscomment", Types.VARCHAR, 128, "Comment on the status of this statistic");
    public final ProcessField v_sid = createProcessField("v_sid", Types.VARCHAR, 128, "Source ID for volume");
    public final ProcessField c_sid = createProcessField("c_sid", Types.VARCHAR, 128, "Source ID for class");
    public final ProcessField w_sid = createProcessField("w_sid", Types.VARCHAR, 128, "Source ID for weight");
    public final ProcessField v_method = createProcessField("v_method", Types.SMALLINT, -1, "Method of computing volume");
    public final ProcessField c_method = createProcessField("c_method", Types.SMALLINT, -1, "Method of computing class");
    public final ProcessField w_method = createProcessField("w_method", Types.SMALLINT, -1, "Method of computing weight");

    /**
     * Builds the column list of only the traffic fields in the given category, or of all traffic
     * fields when vcw is null.
     */
    public String getTrafficSegmentFieldsSQL(FieldSetOperation setParam, VCW vcw) {
        return getFieldsSQL(getTrafficFields(vcw),setParam,false);
    }

    /**
     * With a vcw, returns a new list holding the fields whose vcw matches, in registration order.
     */
    public List<TrafficSegmentDBField> getTrafficFields(VCW vcw) {
        // A null category returns the internal list itself, so any change the caller makes to it
        // also changes the registered fields.
        if (vcw == null) return trafficFieldsInDB;

        ArrayList<TrafficSegmentDBField> result = new ArrayList<>();
        for (TrafficSegmentDBField field : trafficFieldsInDB) {
            if (vcw != null) {
                if (vcw == field.vcw) result.add(field);
            } else {
                result.add(field);
            }
        }
        return result;
    }

    /**
     * For example, asEqualsParam gives "aadt = ?, aadt_dhv = ?, ..." across all 22 traffic
     * columns.
     */
    public String getTrafficFieldsSQL(FieldSetOperation setParam) {
        return getFieldsSQL(trafficFieldsInDB,setParam,false);
    }


    public final String getPKField() {
        return "segment_id";
    }

    /**
     * With addYear the year column is added after s_description, so it lands at column 14,
     * matching year.fieldIndex when this list is selected first.
     */
    public String getReferenceFieldsSQL(FieldSetOperation setParam, boolean addYear) {
        return getFieldsSQL(referenceFields,setParam,addYear);
    }

    public String getProcessFieldsSQL(FieldSetOperation setParam) {
        return getFieldsSQL(processFields,setParam,false);
    }

    /**
     * Maps a category to the process column that records how that category was computed. Any other
     * value gives null.
     */
    public ProcessField getComputationMethod(VCW vcw) {
        switch(vcw) {
            case V: return v_method;
            case C: return c_method;
            case W: return w_method;
            default: return null;
        }
    }

    //build up a field SQL string
    private String getFieldsSQL(List<? extends SegmentDBField> fields,
                                FieldSetOperation setParam, boolean addYear) {
        // Joins the field names with ", " and appends the operation suffix to each name. For
        // example, two fields with asEqualsParam give "segment_id = ?, lrs_id = ?".
        StringBuilder result = new StringBuilder();
        int i = 0;
        for(; i < fields.size(); i++) {
            if (i > 0) {
                result.append(", ");
            }
            result.append(fields.get(i).fieldName);
            result.append(setParam.sqlToAdd);
        }
        // i equals fields.size() after the loop, so the separator is written only when at least
        // one field came before. An empty list with addYear gives just "year" plus the suffix.
        if (addYear) {
            if (i > 0) {
                result.append(", ");
            }
            result.append(year.fieldName);
            result.append(setParam.sqlToAdd);
        }
        return result.toString();
    }

    /**
     * Decides what follows each column name: nothing for a select list, " = ?" for parameter
     * binding, or " = NULL".
     */
    public enum FieldSetOperation {
        asSelect(""),
        asEqualsParam(" = ?"),
        asNull(" = NULL");

        public final String sqlToAdd;

        FieldSetOperation(String sql) {
            this.sqlToAdd = sql;
        }
    }

    //specify fields
    public void setReferenceFields(SectionAnnualStats section, PreparedStatement ps) {

    }

    //populate the reference fields from this row 
    public SectionAnnualStats setReferenceFields(ResultSet rs, boolean addYear) throws Exception {
        // Expects the reference columns at positions 1 to 13 in referenceFields order, as written
        // by getReferenceFieldsSQL(asSelect, ...) when it is selected first. The LRS ids and the
        // start and end distances go into the constructor; the other values are set afterwards.
        SectionAnnualStats result = new SectionAnnualStats(rs.getString(lrs_id.fieldIndex), rs.getString(lrs_id2.fieldIndex),
                rs.getDouble(s_dfo_start.fieldIndex), rs.getDouble(s_dfo_end.fieldIndex));
        result.setSegmentID(rs.getLong(segment_id.fieldIndex));
        result.s_dir = rs.getInt(s_dir.fieldIndex);
        result.regionDescription = rs.getString(s_region.fieldIndex);
        result.routeId = rs.getString(s_hwyid.fieldIndex);
        result.rfc = rs.getInt(s_rfc.fieldIndex);
        result.setClientSegmentID(rs.getString(s_cseg_id.fieldIndex));
        result.roadSystemID = rs.getInt(s_sys.fieldIndex);
        // s_onsys is a SMALLINT column read through getBoolean, so the JDBC driver converts the
        // numeric value to a boolean.
        result.s_onsys = rs.getBoolean(s_onsys.fieldIndex);
        result.description = rs.getString(s_description.fieldIndex);
        // Year is read from column 14 only when the query selected it. Otherwise result.year keeps
        // whatever value the constructor gave it.
        if (addYear) {
            result.year = rs.getInt(year.fieldIndex);
        }
        return result;
    }

    public int setProcessingFields(ResultSet rs, int startingFieldIndex,
                                   SectionAnnualStats result) throws Exception {
        // Reads batch_id, status and statuscomment from the three columns starting at
        // startingFieldIndex.
        int columnIndex = startingFieldIndex;
        result.batchID = rs.getLong(columnIndex++);
        result.computation.status = (rs.getInt(columnIndex++));
        result.computation.comment = (rs.getString(columnIndex++));

        //the method columns follow the three source ID columns
        for (VCW vcw : VCW.values()) {
            // For each category in VCW.values() order, the source ID sits at the current column
            // and its method sits three columns later. This relies on the categories being
            // declared in the same order as the v_, c_ and w_ columns.
            vcw.sid.set(rs.getString(columnIndex), result);
            vcw.method.set(rs.getString(columnIndex + 3), result);
            columnIndex++;
        }
        // The count is the three status columns plus one per VCW value, because the method columns
        // are reached only through the +3 offset.
        return columnIndex - startingFieldIndex;
    }

    //set the traffic fields from the query set
    public int setTrafficFields(ResultSet rs, int startingFieldIndex,
                                SectionAnnualStats result) throws Exception {
        // fieldID walks through 22 consecutive double columns starting at startingFieldIndex.
        int fieldID = startingFieldIndex;
        // Java evaluates arguments left to right, so each fieldID++ reads the next column in
        // declaration order, from aadt through rigidk.
        setFromDB(result, rs.getDouble(fieldID++), rs.getDouble(fieldID++), rs.getDouble(fieldID++), rs.getDouble(fieldID++),
               rs.getDouble(fieldID++), rs.getDouble(fieldID++), rs.getDouble(fieldID++), rs.getDouble(fieldID++), rs.getDouble(fieldID++),
               rs.getDouble(fieldID++), rs.getDouble(fieldID++), rs.getDouble(fieldID++), rs.getDouble(fieldID++),
               rs.getDouble(fieldID++), rs.getDouble(fieldID++), rs.getDouble(fieldID++),
               rs.getDouble(fieldID++), rs.getDouble(fieldID++), rs.getDouble(fieldID++), rs.getDouble(fieldID++),
                rs.getDouble(fieldID++), rs.getDouble(fieldID++));
        // Returns 22, so the caller can pass startingFieldIndex + 22 on to the next reader.
        return fieldID - startingFieldIndex;
    }

    /**
     * Copies the positional values into the statistics object. Vehicle percentages go through
     * setFromCounts, and the stored truck percentage is turned into a truck volume.
     */
    private void setFromDB(SectionAnnualStats result, double aadt_rs, double aadt_dhv_rs, double kfactor_rs, double dfactor_rs, double aadt_f20_rs,
                           double pctmcycles_rs, double pctcars_rs, double pctruck_rs,
                           double pctlight_rs, double pctbus_rs, double pctruck_single_rs, double pctruck_single_summ_rs, double pctruck_combo_rs,
                           double pctmcycles_dhv_rs, double pctruck_dhv_rs, double pctruck_dhv_single_rs, double pctruck_dhv_combo_rs, double growth_rs, double athwld_sin_rs, double athwld_tan_rs, double flexk_rs, double rigidk_rs) {
        result.data_items.AADT = aadt_rs;
        result.data_items.Future_AADT = aadt_f20_rs;
        result.data_items.K_Factor = kfactor_rs;
        result.data_items.D_Factor = dfactor_rs;
        result.vehicle_summaries.setFromCounts(pctmcycles_rs, pctcars_rs, pctlight_rs, pctbus_rs,
                pctruck_single_summ_rs, pctruck_combo_rs);
        // Truck volume is AADT times the truck percentage. For example, 12000 × 8.5 / 100 = 1020.
        result.aadtt = aadt_rs * pctruck_rs / 100;
        result.cars_peak = 0; //TODO this value is not retained
        result.data_items.Pct_Peak_Single = pctruck_dhv_single_rs;
        result.data_items.Pct_Peak_Combination = pctruck_dhv_combo_rs;        
        result.motorcycles_peak = pctmcycles_dhv_rs;

        //segment growth
        result.growthFraction = growth_rs;
        result.athwld_sin = athwld_sin_rs;
        result.athwld_tan = athwld_tan_rs;
        result.flexK = flexk_rs;
        result.rigidK = rigidk_rs;
    }

    //set the traffic fields to the prepared statement
    public int setTrafficFields(List<? extends TrafficSegmentDBField> fields,
                                SectionAnnualStats segment, PreparedStatement ps) throws Exception {
        // JDBC parameters are 1-based, so binding starts at 1 in the order of the given list. That
        // list should match the one used to build the " = ?" SQL, for example
        // getTrafficFields(vcw).
        int fieldID = 1;
        for (TrafficSegmentDBField field : fields) {
            // The value is taken from the segment through the accessor that matches the field's
            // declared type. A type with no case here binds nothing and does not advance the
            // index.
            switch (field.getType()) {
                case _double:
                    ps.setDouble(fieldID++, field.asDouble(segment));
                    break;
                case _int:
                    ps.setInt(fieldID++, field.asInt(segment));
                    break;
                case _string:
                    ps.setString(fieldID++, field.asString(segment));
                    break;
            }
        }
        // Returns the next unused parameter index, which is the number of fields plus one. For
        // example, 22 fields return 23, ready for binding further parameters.
        return fieldID;
    }


    /**
     * Builds the table definition. true gives segments_current, keyed by s_cseg_id; false gives
     * segments_all, which adds a year column and is keyed by segment_id and year.
     */
    public static SQLTable buildCurrentSegments(SectionDBTableStructure sdb, boolean currentOrAll) {
        String tableName = currentOrAll ? "segments_current" : "segments_all";
        SQLTable result = new SQLTable(tableName);
        result.setComment("Represents annual statistics on the network's traffic segments");
        result.setDocVersion(15);
        // Reference columns carry their own length, and only segment_id is marked as a key column
        // here. A field that is not nullable gets NOT NULL.
        for(ReferenceField field : sdb.referenceFields) {
            SQLTable.SQLTableColumn col = result.addCol(field.fieldName,
                    field.dbSQLType, field.fieldLength, null, field.description, null, 14);
            if (field.isPK) {
                col.setPrimaryKey();
            }
            if (!field.nullable) {
                col.notNull();
            }
        }
        // Traffic columns are added in registration order, with no length and no NOT NULL
        // constraint.
        for(TrafficSegmentDBField field : sdb.trafficFieldsInDB) {
            result.addCol(field.fieldName,
                    field.dbSQLType, -1, null, field.description, null, 14);
        }
        // These process columns repeat the names, types and lengths of the ProcessField
        // definitions above and must be kept in step with them.
        result.addCol("batch_id", Types.BIGINT, -1, null, "Batch load ID", null, 14);
        result.addCol("status", Types.SMALLINT, -1, null, "Status of this statistic: -1 = waiting, 0 = confirmed, 1 = error", null, 14);
        result.addCol("statuscomment", Types.VARCHAR, 128, null, "Comment on the status of this statistic", null, 14);

        result.addCol("v_sid", Types.VARCHAR, 128, null, "Source ID for volume", "Station ID or county, etc", 14);
        result.addCol("c_sid", Types.VARCHAR, 128, null, "Source ID for class", "Station ID or county, etc", 14);
        result.addCol("w_sid", Types.VARCHAR, 128, null, "Source ID for weight", "Station ID or county, etc", 14);
        result.addCol("v_method", Types.SMALLINT, -1, null, "Method of computing volume", null, 14);
        result.addCol("c_method", Types.SMALLINT, -1, null, "Method of computing class", null, 14);
        result.addCol("w_method", Types.SMALLINT, -1, null, "Method of computing weight", null, 14);

        // Only the all-years table stores year. It uses a fresh year instance, whose fieldIndex is
        // not used here.
        if (!currentOrAll) {
            //year of collection
            ReferenceField yr = new year();
            result.addCol(yr.fieldName, yr.dbSQLType, -1, null, yr.description, null, 14).notNull();
            // The composite key allows one row per segment per year.
            result.setPrimaryKey(tableName + "_pk", new String[]{"segment_id", "year"});
        } else {
            //PK
            result.setPrimaryKey(tableName + "_pk", new String[]{"s_cseg_id"});
            // The current table keeps one row per client segment id, with an index on segment_id.
            result.addIndex(tableName + "_idx1", "segment_id", true);
        }

        return result;
    }


    /**
     * Collects the distinct published keys used by any traffic field. Null key arrays and null
     * entries are skipped.
     */
    public String[] getTrafficPubKeys() {
        // The HashSet removes keys shared by several fields, such as the classdata list, so the
        // array order is unspecified.
        HashSet<String> keys = new HashSet<>();
        for(TrafficSegmentDBField field : trafficFieldsInDB) {
            if (field.pubsKeys != null) {
                for(String s : field.pubsKeys) {
                    if (s != null) {
                        keys.add(s);
                    }
                }
            }
        }
        String [] result = new String[keys.size()];
        keys.toArray(result);
        return result;
    }

    //utility to add a traffic field
    private TrafficSegmentDBField addTrafficField(TrafficSegmentDBField result) {
        // Appends the field to the ordered list, then indexes it under each of its published keys.
        trafficFieldsInDB.add(result);
        //add to the traffic fields by key map
        for(String key : result.pubsKeys) {
            // Creates the list for a key the first time it is seen. Later fields with the same key
            // are added to the same list in registration order.
            List<TrafficSegmentDBField> fields = trafficFieldsByKey.get(key);
            if (fields == null) {
                fields = new ArrayList<>();
                trafficFieldsByKey.put(key, fields);
            }
            fields.add(result);
        }
        return result;
    }

    //utility to create a reference field for iterating
    private ReferenceField createReferenceField(String name, int dbType, int length,
                                 boolean isPK, boolean nullable, String desc) {
        ReferenceField result = new ReferenceField(name);
        result.fieldLength = length;
        result.description = desc;
        result.dbSQLType = dbType;
        result.nullable = nullable;
        result.isPK = isPK;
        // Sets the 1-based column position from the list size before the field is added, so the
        // first field gets 1.
        result.fieldIndex = referenceFields.size() + 1;
        referenceFields.add(result);
        return result;
    }

    //utility to create a process field for iterating
    private ProcessField createProcessField(String name, int dbSQLType, int length, String desc) {
        // Process fields get no column index. Their positions are fixed by the offsets in
        // setProcessingFields.
        ProcessField result = new ProcessField(name,dbSQLType);
        result.fieldLength = length;
        result.description = desc;
        processFields.add(result);
        return result;
    }

    /**
     * Returns one representative column per category: aadt for V, pctruck for C and flexk for W.
     * Any other value gives null.
     */
    public TrafficSegmentDBField getTrafficField(VCW vcw) {
        switch (vcw) {
            case V: return aadt;
            case C: return pctruck;
            case W: return flexk;
        }
        return null;
    }

    /**
     * Finds the traffic fields that depend on a published key.
     */
    public List<TrafficSegmentDBField> getTrafficFields(String key) {
        List<TrafficSegmentDBField> result = trafficFieldsByKey.get(key);
        // An unknown key gets a new empty list, while a known key returns the internal list
        // itself.
        return result != null ? result : new ArrayList<>();
    }

    /**
     * A column that identifies the segment. Its fieldIndex gives its position in a reference-first
     * select.
     */
    public static class ReferenceField extends SegmentDBField {
        public ReferenceField(String name) {
            super(name);
        }

        /**
         * True unless set otherwise. When false, buildCurrentSegments adds NOT NULL to the column.
         */
        public boolean nullable = true;
        public int fieldIndex;
        public boolean isPK;
    }

    /**
     * The SQL type is fixed at construction. No column index is kept.
     */
    public static class ProcessField extends SegmentDBField {
        public ProcessField(String name, int dbSQLType) {
            super(name);
            this.dbSQLType = dbSQLType;
        }
    }

    /**
     * Definitions of traffic fields
     */
    public static class aadt extends TrafficSegmentDBField {
        /**
         * Its only published key is "aadt", so changes to that key map to this column.
         */
        public aadt() {
            super("aadt", VCW.V, false, "The average annual daily traffic", new String[]{"aadt"});
        }

        @Override
        public double fromAnnualPubs(PublishedAnnualRecord rec) throws Exception {
            // Reads the overall published AADT directly.
            return rec.getOverallValue("aadt");
        }

        @Override
        public int asInt(SectionAnnualStats segment) throws Exception {
            // Math.rint rounds to the nearest integer and sends halves to the even value, so 2.5
            // becomes 2 and 3.5 becomes 4.
            return (int) Math.rint(segment.data_items.AADT);
        }
    }

    public static class aadt_dhv extends TrafficSegmentDBField {
        public aadt_dhv() {
            super("aadt_dhv", VCW.V, false, "The average annual daily traffic for the design hourly volume",
                    new String[]{PublishedValueKeys.PUB_K(DESIGN_HOUR)});
        }

        @Override
        public double fromAnnualPubs(PublishedAnnualRecord rec) throws Exception {
            // Builds HPMS section data from the whole record and takes its peak AADT.
            return HPMSTrafficSectionData.createFromPub(rec).getAADTPeak();
        }

        @Override
        public int asInt(SectionAnnualStats segment) throws Exception {
            // The peak AADT is rounded the same way as aadt, with halves going to the even value.
            return (int)Math.rint(segment.getAADTPeak());
        }
    }

    public static class kfactor extends TrafficSegmentDBField {
        /**
         * The K factor uses the design hour key, for example PUB_K(30) with the default
         * DESIGN_HOUR.
         */
        public kfactor() {
            super("kfactor", VCW.V, true, "", new String[]{PublishedValueKeys.PUB_K(DESIGN_HOUR)});
        }

        @Override
        public double asDouble(SectionAnnualStats segment) throws Exception {
            return segment.data_items.K_Factor;
        }

        @Override
        public double fromAnnualPubs(PublishedAnnualRecord rec) throws Exception {
            return rec.getOverallValue(PublishedValueKeys.PUB_K(DESIGN_HOUR));
        }
    }

    public static class dfactor extends TrafficSegmentDBField {
        public dfactor() {
            // The D factor uses the design hour key from PUB_D.
            super("dfactor", VCW.V, true, "", new String[]{PublishedValueKeys.PUB_D(DESIGN_HOUR)});
        }

        @Override
        public double asDouble(SectionAnnualStats segment) throws Exception {
            return segment.data_items.D_Factor;
        }

        @Override
        public double fromAnnualPubs(PublishedAnnualRecord rec) throws Exception {
            return rec.getOverallValue(PublishedValueKeys.PUB_D(DESIGN_HOUR));
        }
    }


    public static class aadt_f20 extends TrafficSegmentDBField {
        public aadt_f20() {
            super("aadt_f20", VCW.V, true, "", new String[0]);
        }

        @Override
        public double asDouble(SectionAnnualStats segment) throws Exception {
            return segment.data_items.Future_AADT;
        }

        @Override
        public double fromAnnualPubs(PublishedAnnualRecord rec) throws Exception {
            return 0; //TODO fix this
        }
    }

    public abstract static class classdata extends TrafficSegmentDBField {
        /**
         * Every class-based subclass depends on "aadt", "aadtt" and the 13 per-class volume keys,
         * so any of those keys maps to all of them.
         */
        protected classdata(String key, String desc) {
            super(key, VCW.C, true, desc, new String[]{
                    "aadt","aadtt",
                    PublishedValueKeys.PUB_VOLCLASS(1),
                    PublishedValueKeys.PUB_VOLCLASS(2),
                    PublishedValueKeys.PUB_VOLCLASS(3),
                    PublishedValueKeys.PUB_VOLCLASS(4),
                    PublishedValueKeys.PUB_VOLCLASS(5),
                    PublishedValueKeys.PUB_VOLCLASS(6),
                    PublishedValueKeys.PUB_VOLCLASS(7),
                    PublishedValueKeys.PUB_VOLCLASS(8),
                    PublishedValueKeys.PUB_VOLCLASS(9),
                    PublishedValueKeys.PUB_VOLCLASS(10),
                    PublishedValueKeys.PUB_VOLCLASS(11),
                    PublishedValueKeys.PUB_VOLCLASS(12),
                    PublishedValueKeys.PUB_VOLCLASS(13)});
        }
    }

    public static class pctmcycles extends classdata {
        public pctmcycles() {
            super("pctmcycles","The percentage of motorcycles on the segment");
        }

        @Override
        public double asDouble(SectionAnnualStats segment) throws Exception {
            return segment.vehicle_summaries.Pct_MC;
        }

        @Override
        public double fromAnnualPubs(PublishedAnnualRecord rec) throws Exception {
            // Each classdata subclass builds the HPMS section data from the whole record and reads
            // one vehicle summary percentage from it.
            return HPMSTrafficSectionData.createFromPub(rec).vehicle_summaries.Pct_MC;
        }
    }

    public static class pctcars extends classdata {
        public pctcars() {
            super("pctcars","The percentage of cars on the segment");
        }

        @Override
        public double fromAnnualPubs(PublishedAnnualRecord rec) throws Exception {
            return HPMSTrafficSectionData.createFromPub(rec).vehicle_summaries.Pct_Cars;
        }

        @Override
        public double asDouble(SectionAnnualStats segment) throws Exception {
            return segment.vehicle_summaries.Pct_Cars;
        }
    }

    public static class pctlight extends classdata {
        public pctlight() {
            super("pctlight","The percentage of light trucks on the segment");
        }

        @Override
        public double fromAnnualPubs(PublishedAnnualRecord rec) throws Exception {
            return HPMSTrafficSectionData.createFromPub(rec).vehicle_summaries.Pct_Lgt_Trucks;
        }

        @Override
        public double asDouble(SectionAnnualStats segment) throws Exception {
            return segment.vehicle_summaries.Pct_Lgt_Trucks;
        }
    }

    public static class pctruck extends classdata {
        public pctruck() {
            // Unlike the other classdata subclasses, the value comes from getPctTrucks on both the
            // segment and the HPMS data instead of a stored percentage.
            super("pctruck", "The average percentage trucks");
        }

        @Override
        public double asDouble(SectionAnnualStats segment) throws Exception {
            return segment.getPctTrucks();
        }

        @Override
        public double fromAnnualPubs(PublishedAnnualRecord rec) throws Exception {
            return HPMSTrafficSectionData.createFromPub(rec).getPctTrucks();
        }
    }

    public static class pctbuses extends classdata {
        public pctbuses() {
            // The column is named pctbus, even though the class is named pctbuses.
            super("pctbus", "The percentage of buses on the segment");
        }

        @Override
        public double fromAnnualPubs(PublishedAnnualRecord rec) throws Exception {
            return HPMSTrafficSectionData.createFromPub(rec).vehicle_summaries.Pct_Buses;
        }

        @Override
        public double asDouble(SectionAnnualStats segment) throws Exception {
            return segment.vehicle_summaries.Pct_Buses;
        }
    }

    public static class pctruck_single_ind extends classdata {
        public pctruck_single_ind() {
            // The column is named pctruck_single, and its values come from getPctSingle_Unit
            // rather than from the vehicle summaries.
            super("pctruck_single", "The percentage of single unit trucks and buses on the segment");
        }

        @Override
        public double fromAnnualPubs(PublishedAnnualRecord rec) throws Exception {
            return HPMSTrafficSectionData.createFromPub(rec).data_items.getPctSingle_Unit();
        }

        @Override
        public double asDouble(SectionAnnualStats segment) throws Exception {
            return segment.data_items.getPctSingle_Unit();
        }
    }

    public static class pctruck_single_summ extends classdata {
        public pctruck_single_summ() {
            super("pctruck_single_summ", "The percentage of single unit trucks (not buses) on the segment");
        }

        @Override
        public double fromAnnualPubs(PublishedAnnualRecord rec) throws Exception {
            return HPMSTrafficSectionData.createFromPub(rec).vehicle_summaries.Pct_SU_Trucks;
        }

        @Override
        public double asDouble(SectionAnnualStats segment) throws Exception {
            return segment.vehicle_summaries.Pct_SU_Trucks;
        }
    }

    public static class pctruck_combo extends classdata {
        public pctruck_combo() {
            super("pctruck_combo", "The percentage of combination unit trucks on the segment");
        }

        @Override
        public double fromAnnualPubs(PublishedAnnualRecord rec) throws Exception {
            return HPMSTrafficSectionData.createFromPub(rec).vehicle_summaries.Pct_CU_Trucks;
        }

        @Override
        public double asDouble(SectionAnnualStats segment) throws Exception {
            return segment.vehicle_summaries.Pct_CU_Trucks;
        }
    }

    public abstract static class pctclassdata_dhv extends TrafficSegmentDBField {
        /**
         * The design hour subclasses depend on the five super-type K keys at DESIGN_HOUR plus the
         * NHOUR keys for classes 1 to 13, 18 keys in all.
         */
        protected pctclassdata_dhv(String id, String desc) {
            super(id, VCW.C, true, desc, new String[]{
                    PublishedValueKeys.PUB_VOLCLASS_K(VehicleClassificationSuperType.motorcycles, DESIGN_HOUR),
                    PublishedValueKeys.PUB_VOLCLASS_K(VehicleClassificationSuperType.passenger_cars, DESIGN_HOUR),
                    PublishedValueKeys.PUB_VOLCLASS_K(VehicleClassificationSuperType.buses, DESIGN_HOUR),
                    PublishedValueKeys.PUB_VOLCLASS_K(VehicleClassificationSuperType.single_unit_trucks, DESIGN_HOUR),
                    PublishedValueKeys.PUB_VOLCLASS_K(VehicleClassificationSuperType.combination_trucks, DESIGN_HOUR),
                    PublishedValueKeys.PUB_VOLCLASS_NHOUR(1,1),
                    PublishedValueKeys.PUB_VOLCLASS_NHOUR(2,1),
                    PublishedValueKeys.PUB_VOLCLASS_NHOUR(3,1),
                    PublishedValueKeys.PUB_VOLCLASS_NHOUR(4,1),
                    PublishedValueKeys.PUB_VOLCLASS_NHOUR(5,1),
                    PublishedValueKeys.PUB_VOLCLASS_NHOUR(6,1),
                    PublishedValueKeys.PUB_VOLCLASS_NHOUR(7,1),
                    PublishedValueKeys.PUB_VOLCLASS_NHOUR(8,1),
                    PublishedValueKeys.PUB_VOLCLASS_NHOUR(9,1),
                    PublishedValueKeys.PUB_VOLCLASS_NHOUR(10,1),
                    PublishedValueKeys.PUB_VOLCLASS_NHOUR(11,1),
                    PublishedValueKeys.PUB_VOLCLASS_NHOUR(12,1),
                    PublishedValueKeys.PUB_VOLCLASS_NHOUR(13,1)
            });
        }
    }

    public static class pctmcycles_dhv extends pctclassdata_dhv {
        public pctmcycles_dhv() {
            super("pctmcycles_dhv","The percentage of motorcycles on the segment for the design hour");
        }

        @Override
        public double fromAnnualPubs(PublishedAnnualRecord rec) throws Exception {
            return HPMSTrafficSectionData.createFromPub(rec).motorcycles_peak;
        }

        @Override
        public double asDouble(SectionAnnualStats segment) throws Exception {
            return segment.motorcycles_peak;
        }
    }

    public static class pctruck_dhv extends pctclassdata_dhv {
        public pctruck_dhv() {
            super("pctruck_dhv","The average percentage trucks during the design hour");
        }

        @Override
        public double fromAnnualPubs(PublishedAnnualRecord rec) throws Exception {
            // The peak truck percentage is computed by getPctTrucksPeak on both sides, rather than
            // read from a stored field.
            return HPMSTrafficSectionData.createFromPub(rec).getPctTrucksPeak();
        }

        @Override
        public double asDouble(SectionAnnualStats segment) throws Exception {
            return segment.getPctTrucksPeak();
        }
    }

    public static class pctruck_dhv_single extends pctclassdata_dhv {
        public pctruck_dhv_single() {
            super("pctruck_dhv_single","The average percentage single unit trucks for the design hour");
        }

        @Override
        public double fromAnnualPubs(PublishedAnnualRecord rec) throws Exception {
            return HPMSTrafficSectionData.createFromPub(rec).data_items.Pct_Peak_Single;
        }

        @Override
        public double asDouble(SectionAnnualStats segment) throws Exception {
            return segment.data_items.Pct_Peak_Single;
        }
    }

    public static class pctruck_dhv_combo extends pctclassdata_dhv {
        public pctruck_dhv_combo() {
            super("pctruck_dhv_combo","The average percentage combination trucks for the design hour");
        }

        @Override
        public double fromAnnualPubs(PublishedAnnualRecord rec) throws Exception {
            return HPMSTrafficSectionData.createFromPub(rec).data_items.Pct_Peak_Combination;
        }

        @Override
        public double asDouble(SectionAnnualStats segment) throws Exception {
            return segment.data_items.Pct_Peak_Combination;
        }
    }

    //-----------------------------------

    public static class growth extends TrafficSegmentDBField {
        public growth() {
            // The null key array means getTrafficPubKeys skips this field. The stored value comes
            // from growthFraction.
            super("growth", VCW.V, true, "Traffic data - aadt traffic growth factor", (String[]) null);
        }

        @Override
        public double fromAnnualPubs(PublishedAnnualRecord rec) throws Exception {
            return 0.0;
        }

        @Override
        public double asDouble(SectionAnnualStats segment) throws Exception {
            return segment.growthFraction;
        }
    }

    public static class athwld_sin extends TrafficSegmentDBField {
        public athwld_sin() {
            // Weight category field with no published keys. Its segment value comes from the
            // inherited asDouble.
            super("athwld_sin", VCW.W, true, "Average 10 highest wheel loads - single", (String[]) null);
        }

        @Override
        public double fromAnnualPubs(PublishedAnnualRecord rec) throws Exception {
            return 0;
        }
    }

    public static class athwld_tan extends TrafficSegmentDBField {
        public athwld_tan() {
            super("athwld_tan", VCW.W, true, "Average 10 highest wheel loads - tandem", (String[]) null);
        }

        @Override
        public double fromAnnualPubs(PublishedAnnualRecord rec) throws Exception {
            return 0;
        }
    }

    public static class flexk extends TrafficSegmentDBField {
        public flexk() {
            // Weight category field that getTrafficField returns as the representative for W.
            super("flexk", VCW.W, true, "Flexible pavement K", (String []) null);
        }

        @Override
        public double fromAnnualPubs(PublishedAnnualRecord rec) throws Exception {
            // Reads the overall published value under the "wgtesal" key.
            return rec.getOverallValue("wgtesal");
        }
    }

    public static class rigidk extends TrafficSegmentDBField {
        public rigidk() {
            super("rigidk", VCW.W, true, "Rigid pavement K", (String []) null);
        }

        @Override
        public double fromAnnualPubs(PublishedAnnualRecord rec) throws Exception {
            return 0;
        }

        @Override
        public double asDouble(SectionAnnualStats segment) throws Exception {
            return 0;
        }
    }

    public static class year extends ReferenceField {
        /**
         * The year column is a SMALLINT that is not nullable and not a key on its own. Key
         * membership comes from setPrimaryKey in buildCurrentSegments.
         */
        public year() {
            super("year");
            dbSQLType = Types.SMALLINT;
            description = "The year this annual segment statistics refers to";
            fieldLength = -1;
            nullable = false;
            isPK = false;
        }

        public year(ArrayList<ReferenceField> referenceFields) {
            this();
            // Takes the position after the registered reference fields, 14 here, without joining
            // the list.
            fieldIndex = referenceFields.size()+1;
        }

        @Override
        public int asInt(SectionAnnualStats segment) throws Exception {
            // Writes the segment's year as an integer value.
            return segment.year;
        }
    }

}
