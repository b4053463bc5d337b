/*
 * Decodes comma-separated vehicle records whose header line names the columns. createSchema splits
 * the header, and addField maps each column, by position, to one of twelve shared field objects
 * plus a slot inside that field. setValue then parses each column of a row into its field, and
 * toVehicle builds a Vehicle from the axle count and applies every active field. The field objects
 * are reused from row to row, so a value stays until a later row overwrites it. Calls must go
 * createSchema, then setValue for the row's columns, then toVehicle.
 */
package com.caldelin.wim.pat;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.TrafficFileDecoder;

import java.util.GregorianCalendar;
import java.util.StringTokenizer;

class TXTVehicleFileSchema implements TrafficFileDecoder.VehicleRecordBuilder {
    /**
     * One instance of each field kind. Slot 0 must stay UNKNOWN and slot 1 NumAxles, because
     * addField and toVehicle depend on those positions.
     */
    private VehicleField[] allVehFields = new VehicleField[12];
    /**
     * Maps a column position to its field; more than 50 header columns throws
     * ArrayIndexOutOfBoundsException.
     */
    private VehicleField[] index = new VehicleField[50];
    /**
     * For each column, the slot inside its field, such as the date part or the axle number.
     */
    private int[] compositeIndex = new int[50];
    private int numberOfFields = 0;

    /**
     * Holds one parsed value, or an array of parts, in value. isActive is set once any column maps
     * to the field, and nothing here clears it again.
     */
    abstract class VehicleField {
        protected Object value;
        private boolean isActive;

        protected void setInt(String field) throws Exception {
            value = Integer.parseInt(field);
        }

        protected int asInt() {
            return ((Integer) value).intValue();
        }

        protected void setDouble(String field) throws Exception {
            value = Double.parseDouble(field);
        }

        protected double asDouble() {
            return ((Double) value).doubleValue();
        }

        protected abstract void setValue(int compositeIndex, String fieldValue) throws Exception;

        public abstract void setProperty(Vehicle result);

        /**
         * Returns -1 when the uppercase column name does not belong to this field, otherwise the
         * slot (0 or more) its values go to.
         */
        public abstract int matches(String fieldNameUppercase);

        public final Object getValue() {
            return value;
        }
    }

    /**
     * Receives every column no other field claims, and drops its values. addField assigns it
     * directly and never calls its matches.
     */
    class VehicleField_UNKNOWN extends VehicleField {
        public int matches(String fieldNameUppercase) {
            return 0;
        }

        public void setValue(int compositeIndex, String fieldValue) throws Exception {
        }

        public void setProperty(Vehicle result) {
        }
    }

    class VehicleField_NumAxles extends VehicleField {
        public int matches(String fieldNameUppercase) {
            if (fieldNameUppercase.equals("NUM AXLES") || fieldNameUppercase.equals("NAXLES"))
                return 0;
            else
                return -1;
        }

        public void setValue(int compositeIndex, String fieldValue) throws Exception {
            super.setInt(fieldValue);
        }

        /**
         * Adds naxles axles with zero arguments. toVehicle starts its loop at slot 2, so it never
         * calls this method.
         */
        public void setProperty(Vehicle result) {
            int naxles = this.asInt();
            for (int i = 0; i < naxles; i++)
                result.addAxle(0.0, 0.0);
        }
    }

    class VehicleField_ID extends VehicleField {
        public int matches(String fieldNameUppercase) {
            if (fieldNameUppercase.equals("NUMBER") || fieldNameUppercase.equals("ID"))
                return 0;
            else
                return -1;
        }

        public void setValue(int compositeIndex, String fieldValue) throws Exception {
            value = Long.parseLong(fieldValue);
        }

        public void setProperty(Vehicle result) {
            result.setId(((Long) value).longValue());
        }
    }

    class VehicleField_Date extends VehicleField {
        public VehicleField_Date() {
            value = new int[7];
        }

        /**
         * Maps header names to the seven parts: YEAR 0, MON... 1, DAY 2, HOUR... 3, MIN... 4,
         * SEC... 5, MILLI... 6. For example, MINUTE gives 4.
         */
        public int matches(String fieldNameUppercase) {
            if (fieldNameUppercase.equals("YEAR"))
                return 0;
            else if (fieldNameUppercase.startsWith("MON"))
                return 1;
            else if (fieldNameUppercase.equals("DAY"))
                return 2;
            else if (fieldNameUppercase.startsWith("HOUR"))
                return 3;
            else if (fieldNameUppercase.startsWith("MIN"))
                return 4;
            else if (fieldNameUppercase.startsWith("SEC"))
                return 5;
            else if (fieldNameUppercase.startsWith("MILLI"))
                return 6;
            else
                return -1;
        }

        private int[] data() {
            return (int[]) value;
        }

        public void setValue(int compositeIndex, String fieldValue) throws Exception {
            data()[compositeIndex] = Integer.parseInt(fieldValue);
        }

        public void setProperty(Vehicle result) {
            int[] d = data();

            // The year goes through TimeUtils.fixY2K, and the month is made zero-based for the
            // calendar, so a file month of 3 becomes 2. A part with no column stays 0, or keeps
            // the value from an earlier row.
            int year = TimeUtils.fixY2K(d[0]);

            GregorianCalendar gc = TimeUtils.newCalendar(year, d[1] - 1, d[2], d[3], d[4], d[5], d[6]);

            result.setTime(gc.getTimeInMillis());
        }
    }

    class VehicleField_Lane extends VehicleField {
        public int matches(String fieldNameUppercase) {
            if (fieldNameUppercase.equals("LANE"))
                return 0;
            else
                return -1;
        }

        public void setValue(int compositeIndex, String fieldValue) throws Exception {
            this.setInt(fieldValue);
        }

        public void setProperty(Vehicle result) {
            result.setChannel(this.asInt());
        }
    }

    class VehicleField_Class extends VehicleField {
        public int matches(String fieldNameUppercase) {
            if (fieldNameUppercase.equals("CLASS"))
                return 0;
            else
                return -1;
        }

        public void setValue(int compositeIndex, String fieldValue) throws Exception {
            this.setInt(fieldValue);
        }

        public void setProperty(Vehicle result) {
            result.setVehicleClass(this.asInt());
        }
    }

    class VehicleField_Speed extends VehicleField {
        public int matches(String fieldNameUppercase) {
            if (fieldNameUppercase.equals("SPEED"))
                return 0;
            else
                return -1;
        }

        public void setValue(int compositeIndex, String fieldValue) throws Exception {
            this.setDouble(fieldValue);
        }

        public void setProperty(Vehicle result) {
            result.setSpeed(this.asDouble());
        }
    }

    class VehicleField_GVW extends VehicleField {
        public int matches(String fieldNameUppercase) {
            if (fieldNameUppercase.equals("GVW"))
                return 0;
            else
                return -1;
        }

        public void setValue(int compositeIndex, String fieldValue) throws Exception {
            this.setDouble(fieldValue);
        }

        public void setProperty(Vehicle result) {
            result.setGrossMass(this.asDouble());
        }
    }

    class VehicleField_Length extends VehicleField {
        public int matches(String fieldNameUppercase) {
            if (fieldNameUppercase.equals("LENGTH"))
                return 0;
            else
                return -1;
        }

        public void setValue(int compositeIndex, String fieldValue) throws Exception {
            this.setDouble(fieldValue);
        }

        public void setProperty(Vehicle result) {
            result.setLength(this.asDouble());
        }
    }

    class VehicleField_Temperature extends VehicleField {
        public int matches(String fieldNameUppercase) {
            if (fieldNameUppercase.startsWith("TEMP"))
                return 0;
            else
                return -1;
        }

        public void setValue(int compositeIndex, String fieldValue) throws Exception {
            this.setDouble(fieldValue);
        }

        /**
         * The cast truncates the temperature, so 21.7 becomes 21.
         */
        public void setProperty(Vehicle result) {
            // value is stored as a Double by setValue
            result.setTemperatureSurface((int) this.asDouble());
        }
    }

    class AxleField_Spacings extends VehicleField {
        public AxleField_Spacings() {
            value = new double[40];
        }

        private double[] data() {
            return (double[]) value;
        }

        /**
         * The digits after SPC are the slot, so SPC3 stores into data[3]. A bare SPC or a
         * non-numeric suffix gives -1, and the search moves on to the later fields.
         */
        public int matches(String fieldNameUppercase) {
            if (fieldNameUppercase.startsWith("SPC")) {
                try {
                    return Integer.parseInt(fieldNameUppercase.substring(3));
                } catch (Exception e) {
                    return -1;
                }
            } else
                return -1;
        }

        /**
         * An unparsable value keeps the slot's earlier number. A slot of 40 or more throws
         * ArrayIndexOutOfBoundsException, which this catch does not handle.
         */
        public void setValue(int compositeIndex, String fieldValue) throws Exception {
            try {
                data()[compositeIndex] = Double.parseDouble(fieldValue);
            } catch (NumberFormatException e) {
            }
        }

        public void setProperty(Vehicle result) {
            int i;
            double[] data = data();
            // Axle i takes data[i], so column SPC0 feeds the first axle and SPC1 the second.
            for (i = 0; i < result.numberOfAxles(); i++)
                result.getAxle(i).setSpacing(data[i]);
        }
    }

    class AxleField_Weights extends VehicleField {
        public AxleField_Weights() {
            value = new double[40];
        }

        private double[] data() {
            return (double[]) value;
        }

        /**
         * Weight columns count from 1, so WT1 goes to slot 0 and becomes the first axle's weight.
         */
        public int matches(String fieldNameUppercase) {
            if (fieldNameUppercase.startsWith("WT")) {
                try {
                    return Integer.parseInt(fieldNameUppercase.substring(2)) - 1;
                } catch (Exception e) {
                    return -1;
                }
            } else
                return -1;
        }

        public void setValue(int compositeIndex, String fieldValue) throws Exception {
            try {
                data()[compositeIndex] = Double.parseDouble(fieldValue);
            } catch (NumberFormatException e) {
            }
        }

        public void setProperty(Vehicle result) {
            int i;
            double[] data = data();
            // Each weight is divided by 1000, so 5400 becomes 5.4 on the axle's mass.
            for (i = 0; i < result.numberOfAxles(); i++)
                result.getAxle(i).setMass(data[i] / 1000.0);
        }
    }

    public TXTVehicleFileSchema() {

        int i = 0;

        allVehFields[i++] = new VehicleField_UNKNOWN();
        allVehFields[i++] = new VehicleField_NumAxles();
        allVehFields[i++] = new VehicleField_ID();
        allVehFields[i++] = new VehicleField_Date();
        allVehFields[i++] = new VehicleField_Lane();
        allVehFields[i++] = new VehicleField_Class();
        allVehFields[i++] = new VehicleField_Speed();
        allVehFields[i++] = new VehicleField_GVW();
        allVehFields[i++] = new VehicleField_Length();
        allVehFields[i++] = new VehicleField_Temperature();
        allVehFields[i++] = new AxleField_Spacings();
        allVehFields[i++] = new AxleField_Weights();
    }

    /**
     * StringTokenizer skips empty tokens, so a header like "A,,B" yields two columns, not three.
     * Resetting numberOfFields restarts the column numbering from 0.
     */
    public void createSchema(String headerLine, TXTVehicleFileSchema result) {

        StringTokenizer st = new StringTokenizer(headerLine, Character.toString(','));

        numberOfFields = 0;
        while (st.hasMoreTokens())
            addField(st.nextToken());
    }

    /**
     * Uppercases the name and tries fields 1 to 11 in array order; the first non-negative match
     * wins. SPEED is checked before the SPC prefix, so SPEED never reaches the spacing field. A
     * name with no match falls back to UNKNOWN and leaves that column's stored slot unchanged.
     */
    public void addField(String name) {
        int cindex;
        name = name.toUpperCase();
        VehicleField field = allVehFields[0];

        for (int i = 1; i < allVehFields.length; i++) {
            cindex = allVehFields[i].matches(name);
            if (cindex > -1) {
                field = allVehFields[i];
                compositeIndex[numberOfFields] = cindex;
                break;
            }
        }

        index[numberOfFields] = field;
        field.isActive = true;
        numberOfFields++;
    }

    /**
     * fieldId is the column position from the header order. The slot saved for that column tells
     * the field where the value goes.
     */
    public void setValue(int fieldId, String fieldName, String fieldValue) throws Exception {
        VehicleField field = index[fieldId];
        field.setValue(compositeIndex[fieldId], fieldValue);
    }

    public Vehicle toVehicle() {

        // If no header column maps to NumAxles, its value is null and this unboxing throws
        // NullPointerException.
        int naxles = ((VehicleField_NumAxles) allVehFields[1]).asInt();
        Vehicle result = new Vehicle(naxles);

        // Applies the active fields in array order: ID, date, lane, class, speed, GVW, length,
        // temperature, then spacings and weights. Those last two loop over result.numberOfAxles().
        for (int fieldId = 2; fieldId < allVehFields.length; fieldId++) {
            if (allVehFields[fieldId].isActive)
                allVehFields[fieldId].setProperty(result);
        }

        return result;
    }
}
