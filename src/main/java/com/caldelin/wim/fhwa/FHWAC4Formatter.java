/*
 * Converts between fixed-column traffic count lines and record objects: volume (C3), class (C4),
 * per-vehicle weight (C7) and speed (CD) lines. The parse methods read fields by character
 * position into FHWAC3Rec, FHWAC4Rec or FHWAC7Rec, and each layout (legacy, 2001, 2013) has its
 * own column offsets. The format methods write a record back out, starting with the record type ID
 * and padding each number to a fixed width. The public use_2001_or_2013 flag and PADDING_CHAR are
 * shared by the C3, C4 and C7 formatters; the flag picks between two-digit and four-digit years
 * and between the 2001 and 2013 field sets.
 */
package com.caldelin.wim.fhwa;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.Vehicle;

import solvedex.traffic.formats.operators.usa.TMG2016CountRestrictionCodes;

public class FHWAC4Formatter {

    /**
     * Only formatC7 uses the navigator, and only when it is asked to assign station codes; it
     * stays null when the no-argument constructor is used.
     */
    private TMGSiteNavigator tmgStation;
    /**
     * Used for count, volume, weight and spacing fields only; identification and date fields are
     * always zero-padded, whatever this holds.
     */
    private char PADDING_CHAR = '0';
    /**
     * True selects the 2001 layouts with a two-digit year; false selects the 2013 layouts with a
     * four-digit year. formatCD ignores it and always writes a two-digit year.
     */
    public boolean use_2001_or_2013 = true;

    public FHWAC4Formatter(){
        // Leaves the navigator null, so formatC7 must then be called with assignStationCodes
        // false.
        this(null);
    }

    public FHWAC4Formatter(TMGSiteNavigator tmg) {
        this.tmgStation = tmg;
    }

    public void setPaddingCharAsZero(boolean value){
        // True restores the default zero padding; false pads with spaces instead.
        PADDING_CHAR = value ? '0' : ' ';
    }


    //Legacy C3 layout
    public FHWAC3Rec parseC3_Old(String value) {
        FHWAC3Rec atally = new FHWAC3Rec();
        atally.setStateCode(FHWACardRecord.getInteger(value, 1, 3));
        atally.setFunctionalClass(FHWACardRecord.getInteger(value, 3, 5));

        atally.setStationId(value.substring(5, 11));

        atally.setDate(TimeUtils.fixY2K(FHWACardRecord.getInteger(value, 11, 13)), FHWACardRecord.getInteger(value, 13, 15), FHWACardRecord.getInteger(value, 15, 17), 0);
        for (int hour = 0; hour < 24; hour++) {
            // Each hour is a three-character slice from column 17: hour 0 reads 17 to 20 and hour
            // 23 reads 86 to 89. This layout has no direction or lane field.
            atally.addVolumeCount(hour, FHWACardRecord.getInteger(value, 17 + hour * 3, 20 + hour * 3));
        }
        return atally;
    }

    //TMG3 2001 Style - 01-057969-00000000-0116-20110111-3-0000400002000000140003000004000080000010001000000010000600001000000000010129
    public FHWAC3Rec parseC3_2001(String value) {
        FHWAC3Rec atally = new FHWAC3Rec();
        atally.setStateCode(FHWACardRecord.getInteger(value, 1, 3));
        atally.setFunctionalClass(FHWACardRecord.getInteger(value, 3, 5));
        atally.setStationId(value.substring(5, 11));

        atally.setDirection(FHWACardRecord.getInteger(value, 11, 12));
        atally.setLane(FHWACardRecord.getInteger(value, 12, 13));
        atally.setDate(TimeUtils.fixY2K(FHWACardRecord.getInteger(value, 13, 15)), FHWACardRecord.getInteger(value, 15, 17), FHWACardRecord.getInteger(value, 17, 19), 0);
        for (int hour = 0; hour < 24; hour++) {
            // Volumes are five characters wide here; hour 0 reads 20 to 25 and hour 23 reads 135
            // to 140. That places the restriction code at 140, and column 19 between the date and
            // the volumes is not read.
            atally.addVolumeCount(hour, FHWACardRecord.getInteger(value, 20 + hour * 5, 25 + hour * 5));
        }
        // A short record or a code the restriction table rejects leaves restrictions at ok, and
        // the rest of the record is still returned.
        try {
            int restrictions = FHWACardRecord.getInteger(value, 140, 141);
            atally.setRestrictions(TMG2016CountRestrictionCodes.getTMG2001(restrictions));
        } catch (Exception ex) {
        }
        return atally;
    }

    //TMG3 2013 Style - 26 002511 0 0 20070124 003 5252...5455
    public FHWAC3Rec parseC3_2013(String value) {
        FHWAC3Rec atally = new FHWAC3Rec();
        atally.setStateCode(FHWACardRecord.getInteger(value, 1, 3));
        atally.setFunctionalClass(FHWACardRecord.getInteger(value, 3, 5));
        atally.setStationId(value.substring(5, 11));

        atally.setDirection(FHWACardRecord.getInteger(value, 11, 12));
        atally.setLane(FHWACardRecord.getInteger(value, 12, 13));
        // The year is four digits wide, so it is not passed through fixY2K as the two-digit
        // layouts are.
        atally.setDate(FHWACardRecord.getInteger(value, 13, 17), FHWACardRecord.getInteger(value, 17, 19), FHWACardRecord.getInteger(value, 19, 21), 0);
        for (int hour = 0; hour < 24; hour++) {
            // Volumes start at 22 because the year is two characters longer than in the 2001
            // layout; column 21 is not read. Hour 23 ends at 142, where the restriction code
            // begins.
            atally.addVolumeCount(hour, FHWACardRecord.getInteger(value, 22 + hour * 5, 27 + hour * 5));
        }
        try {
            int restrictions = FHWACardRecord.getInteger(value, 142, 143);
            atally.setRestrictions(TMG2016CountRestrictionCodes.getTMG2013(restrictions));
        } catch (Exception ex) {
        }
        return atally;
    }

    /**
     * Uses the use_2001_or_2013 setting
     * @param rec
     */
    public String formatC3(FHWAC3Rec rec) {
        // Writes fields in this order: type ID, state, functional class, station, direction, lane,
        // year, month, day, day of week, 24 volumes and the restriction code.
        StringBuilder result = new StringBuilder();
        result.append(TMGRecordType.RECORD_VOLUME.ID);
        FHWACardRecord.formatInt(rec.getStateCode(), 2, '0', result);

        if (use_2001_or_2013) {
            FHWACardRecord.formatInt(rec.getFunctionalClass(), 2, '0', result);
        } else {
            //special conversion to a rural/urban functional class code
            int rfc = rec.getFunctionalClass();
            StringBuilder sb = new StringBuilder();
            // Codes up to 7 become a rural code and higher codes an urban one, counted down by 7.
            // For example, 3 is written as 3R and 11 as 4U.
            if (rfc <= 7) {
                sb.append(rfc);
                sb.append("R");
            } else {
                sb.append(rfc - 7);
                sb.append("U");
            }
            result.append(sb.toString());
        }

        result.append(get6DigitStationID(rec));

        FHWACardRecord.formatInt(rec.getDirection(), 1, '0', result);
        FHWACardRecord.formatInt(rec.getLane(), 1, '0', result);
        if (use_2001_or_2013) {
            FHWACardRecord.formatInt(rec.get2DYear(), 2, '0', result);
        } else {
            FHWACardRecord.formatInt(rec.get4DYear(), 4, '0', result);
        }
        FHWACardRecord.formatInt(rec.getMonth(), 2, '0', result);
        FHWACardRecord.formatInt(rec.getDate(), 2, '0', result);

        // The day of week is written from the record even though no parse method in this class
        // reads that column.
        FHWACardRecord.formatInt(rec.getDayOfWeek(), 1, '0', result);

        for (int hour = 0; hour < 24; hour++) {
            // Each volume takes five characters, so 24 volumes always add 120 characters.
            FHWACardRecord.formatInt(rec.getVolume(hour), 5, PADDING_CHAR, result);
        }

        if (use_2001_or_2013) {
            // getRestrictions() is never null here: a record parsed from a line whose restriction
            // code failed keeps the default, ok.
            result.append(rec.getRestrictions().get2001Value());
        } else {
            result.append(rec.getRestrictions().get2013Value());
        }

        return result.toString();
    }

    //Legacy C4 layout
    public FHWAC4Rec parseC4_Old(String value) {
        FHWAC4Rec result = new FHWAC4Rec();
        result.setStateCode(FHWACardRecord.getInteger(value, 1, 3));

        // The legacy station id is only three characters (5 to 8); columns 3 and 4 are not read,
        // so the functional class is left unset.
        result.setStationId(value.substring(5, 8));
        result.setDirection(FHWACardRecord.getInteger(value, 8, 9));
        // The lane sits at column 50, after all thirteen class counts, and not next to the
        // direction.
        result.setLane(FHWACardRecord.getInteger(value, 50, 51));
        result.setDate(TimeUtils.fixY2K(FHWACardRecord.getInteger(value, 9, 11)), FHWACardRecord.getInteger(value, 11, 13), FHWACardRecord.getInteger(value, 13, 15), FHWACardRecord.getInteger(value, 15, 17));

        // Class fields have mixed widths (2, 4, 3, 2, 3, 2, 2, 2, 3, 2, 2, 2, 2), so each slice is
        // spelled out rather than computed in a loop.
        result.setClassCount(1, FHWACardRecord.getInteger(value, 17, 19));
        result.setClassCount(2, FHWACardRecord.getInteger(value, 19, 23));
        result.setClassCount(3, FHWACardRecord.getInteger(value, 23, 26));
        result.setClassCount(4, FHWACardRecord.getInteger(value, 26, 28));
        result.setClassCount(5, FHWACardRecord.getInteger(value, 28, 31));
        result.setClassCount(6, FHWACardRecord.getInteger(value, 31, 33));
        result.setClassCount(7, FHWACardRecord.getInteger(value, 33, 35));
        result.setClassCount(8, FHWACardRecord.getInteger(value, 35, 37));
        result.setClassCount(9, FHWACardRecord.getInteger(value, 37, 40));
        result.setClassCount(10, FHWACardRecord.getInteger(value, 40, 42));
        result.setClassCount(11, FHWACardRecord.getInteger(value, 42, 44));
        result.setClassCount(12, FHWACardRecord.getInteger(value, 44, 46));
        result.setClassCount(13, FHWACardRecord.getInteger(value, 46, 48));

        return result;
    }

    //TMG3 2001 Style - 02-000104-0-0-20120131-0000000064000000160000000037000000020000000004000000010000000000000000000000000000000000000000000000760799
    public FHWAC4Rec parseC4_2001(String value) {
        FHWAC4Rec atally;
        //2013 records are recognised by their length: 5-digit class counts from column 28
        boolean isTMG2013 = false;
        // A 2013 line with 13 classes is 28 + 65 = 93 long, and 65 % 5 is 0. A 2001 line has class
        // counts from column 24, so a full one is 24 + 5k long; (24 + 5k - 28) % 5 is 1, which
        // keeps it out of this branch.
        if (((value.length() - 28) % 5) == 0) {
            isTMG2013 = true;
        }
        atally = new FHWAC4Rec();
        if (isTMG2013) {
            //TMG 2013 layout, four-digit year
            atally.setStateCode(FHWACardRecord.getInteger(value, 1, 3));
            atally.setStationId(value.substring(3, 9));
            atally.setDirection(FHWACardRecord.getInteger(value, 9, 10));
            atally.setLane(FHWACardRecord.getInteger(value, 10, 11));
            // The hour is read at 19 to 21; columns 21 to 28, the seven characters between the
            // hour and the class counts, are not read.
            atally.setDate(FHWACardRecord.getInteger(value, 11, 15), FHWACardRecord.getInteger(value, 15, 17), FHWACardRecord.getInteger(value, 17, 19), FHWACardRecord.getInteger(value, 19, 21));
            for (int i = 0; i < 15; i++) {
                // The extra -1 argument gives a value that marks a field as absent; only results
                // above -1 are stored, so a line with fewer than 15 classes leaves the rest unset.
                int c = FHWACardRecord.getInteger(value, 28 + (5 * i), 33 + (5 * i), -1);
                if (c > -1) {
                    atally.setClassCount(i + 1, c);
                }
            }
        } else {
            atally.setStateCode(FHWACardRecord.getInteger(value, 1, 3));
            atally.setStationId(value.substring(3, 9));
            atally.setDirection(FHWACardRecord.getInteger(value, 9, 10));
            atally.setLane(FHWACardRecord.getInteger(value, 10, 11));
            // With a two-digit year the hour ends at 19; the five characters from 19 to 24 are not
            // read, and class counts start at 24.
            atally.setDate(TimeUtils.fixY2K(FHWACardRecord.getInteger(value, 11, 13)), FHWACardRecord.getInteger(value, 13, 15), FHWACardRecord.getInteger(value, 15, 17), FHWACardRecord.getInteger(value, 17, 19));

            for (int i = 0; i < 15; i++) {
                int c = FHWACardRecord.getInteger(value, 24 + (5 * i), 29 + (5 * i), -1);
                if (c > -1) {
                    atally.setClassCount(i + 1, c);
                }
            }
        }
        return atally;
    }

    public String formatC4_New(FHWAC4Rec rec, int numberOfClasses) {

        // numberOfClasses sets how many five-character class fields follow the vehicle count.
        // Class numbers start at 1, so a value of 13 writes getClassCount(1) through
        // getClassCount(13).
        StringBuilder result = new StringBuilder();
        result.append(TMGRecordType.RECORD_CLASS.ID);
        FHWACardRecord.formatInt(rec.getStateCode(), 2, '0', result);

        result.append(get6DigitStationID(rec));

        FHWACardRecord.formatInt(rec.getDirection(), 1, '0', result);
        FHWACardRecord.formatInt(rec.getLane(), 1, '0', result);

        if (use_2001_or_2013) {
            FHWACardRecord.formatInt(rec.get2DYear(), 2, '0', result);
        } else {
            FHWACardRecord.formatInt(rec.get4DYear(), 4, '0', result);
        }

        FHWACardRecord.formatInt(rec.getMonth(), 2, '0', result);
        FHWACardRecord.formatInt(rec.getDate(), 2, '0', result);
        FHWACardRecord.formatInt(rec.getHour(), 2, '0', result);

        // Only the 2013 layout carries the data interval and restriction fields between the hour
        // and the vehicle count.
        if (!use_2001_or_2013) {
            result.append(rec.getDataTimeInterval());
            result.append(rec.getRestrictions2013().get2013Value());
        }

        FHWACardRecord.formatInt(rec.getVehCount(), 5, PADDING_CHAR, result);

        for (int i = 0; i < numberOfClasses; i++) {
            FHWACardRecord.formatInt(rec.getClassCount(i + 1), 5, PADDING_CHAR, result);
        }

        return result.toString();
    }

    //station id is written as stored in the record
    private String get6DigitStationID(FHWACardRecord rec) {
        // The id is neither padded nor cut to six characters, so every later column in the line
        // shifts by however much the stored id's length differs from six.
        return rec.getStationId();
    }

    public String formatC7(Vehicle veh, boolean assignStationCodes, boolean useWellalinNonStandardC7Fields) {
        FHWAC7Rec rec = new FHWAC7Rec();
        // The record is built from the vehicle first, so the station codes assigned next are set
        // on the converted record.
        rec.fromVehicle(veh);

        if (assignStationCodes) {
            // This call needs the navigator passed to the constructor; with the no-argument
            // constructor it is null.
            tmgStation.assignStationCodes(rec);
        }

        // The 2013 formatter takes no flag for the non-standard fields, so
        // useWellalinNonStandardC7Fields only affects 2001 output.
        if (this.use_2001_or_2013) {
            return formatC7_2001(rec, useWellalinNonStandardC7Fields);
        } else {
            return formatC7_2013(rec);
        }

    }

    public String formatC7_2001(FHWAC7Rec rec, boolean useWellalinNonStandardC7Fields) {
        StringBuilder result = new StringBuilder();

        result.append(TMGRecordType.RECORD_WEIGHT.ID);
        FHWACardRecord.formatInt(rec.getStateCode(), 2, '0', result);

        result.append(get6DigitStationID(rec));

        FHWACardRecord.formatInt(rec.getDirection(), 1, '0', result);
        FHWACardRecord.formatInt(rec.getLane(), 1, '0', result);
        FHWACardRecord.formatInt(rec.get2DYear(), 2, '0', result);
        FHWACardRecord.formatInt(rec.getMonth(), 2, '0', result);
        FHWACardRecord.formatInt(rec.getDate(), 2, '0', result);
        FHWACardRecord.formatInt(rec.getHour(), 2, '0', result);

        FHWACardRecord.formatInt(rec.VehicleClass, 2, '0', result);
        FHWACardRecord.formatInt(rec.Speed_KPH(), 3, '0', result);
        // With a factor of 1.0 the stored masses are summed as they are, each rounded first:
        // masses 5.4 and 6.6 give 5 + 7 = 12.
        FHWACardRecord.formatInt(getTotalWeightLbs(rec.Masses, 1.0), 4, PADDING_CHAR, result);
        FHWACardRecord.formatInt(rec.NumberOfAxles, 2, '0', result);

        //Weights, with spacings in between (where appropriate)
        FHWACardRecord.formatInt((int) Math.round(rec.Masses[0]), 3, PADDING_CHAR, result);
        // This loops over NumberOfAxles, so unused slots of the Masses array are not written.
        for (int i = 1; i < rec.NumberOfAxles; i++) {
            // Each spacing is written before the mass of the same axle, and Spacings[0] is never
            // written. Three axles give mass 0, spacing 1, mass 1, spacing 2 and mass 2.
            FHWACardRecord.formatInt((int) Math.round(rec.Spacings[i]), 3, PADDING_CHAR, result);
            FHWACardRecord.formatInt((int) Math.round(rec.Masses[i]), 3, PADDING_CHAR, result);
        }

        if (useWellalinNonStandardC7Fields) {
            // A single space separates the standard fields from the extra time and length fields
            // that follow.
            result.append(' ');
            FHWACardRecord.formatInt(rec.getMinute(), 2, PADDING_CHAR, result);
            FHWACardRecord.formatInt(rec.getSecond(), 2, PADDING_CHAR, result);
            FHWACardRecord.formatInt(rec.getMillisecond(), 3, PADDING_CHAR, result);
            // This Math.round takes whatever type getLength_Decimeters returns; formatInt then
            // gets a five-character field.
            FHWACardRecord.formatInt(Math.round(rec.getLength_Decimeters()), 5, PADDING_CHAR, result);
        }

        return result.toString();
    }

    public FHWAC7Rec parsePVF_2013(String value) {
        FHWAC7Rec result = new FHWAC7Rec();
        result.setStateCode(FHWACardRecord.getInteger(value, 1, 3));

        result.setStationId(value.substring(3, 9));

        result.setDirection(FHWACardRecord.getInteger(value, 9, 10));
        result.setLane(FHWACardRecord.getInteger(value, 10, 11));
        int fourDigitYear = FHWACardRecord.getInteger(value, 11, 15);
        int month = FHWACardRecord.getInteger(value, 15, 17);
        int day = FHWACardRecord.getInteger(value, 17, 19);
        int hour = FHWACardRecord.getInteger(value, 19, 21);
        int minute = FHWACardRecord.getInteger(value, 21, 23);
        int second = FHWACardRecord.getInteger(value, 23, 25);
        int centisecond = FHWACardRecord.getInteger(value, 25, 27);
        // The line stores hundredths of a second, so they are multiplied by 10 to get
        // milliseconds: 37 becomes 370.
        result.setDateTime(fourDigitYear, month, day, hour, minute, second, centisecond * 10);

        //the counting device type decides how the rest of the record is read
        FHWAPerVehicleFormat Type_of_Base_Counting_Device = FHWAPerVehicleFormat.valueOf(value.substring(27, 28));

        // The one character at 27 picks the device format, and that format reads the rest of the
        // line into the same record.
        Type_of_Base_Counting_Device.parseExtra(value, result);

        return result;
    }

    public FHWAC7Rec parseC7_New(String value) {

        FHWAC7Rec result = new FHWAC7Rec();
        result.setStateCode(FHWACardRecord.getInteger(value, 1, 3));

        result.setStationId(value.substring(3, 9));

        result.setDirection(FHWACardRecord.getInteger(value, 9, 10));
        result.setLane(FHWACardRecord.getInteger(value, 10, 11));
        // Date parts are held in locals and applied at the end, once the optional minute, second
        // and millisecond fields have been tried.
        int twoDigitYear = FHWACardRecord.getInteger(value, 11, 13);
        int month = FHWACardRecord.getInteger(value, 13, 15);
        int day = FHWACardRecord.getInteger(value, 15, 17);
        int hour = FHWACardRecord.getInteger(value, 17, 19);
        result.VehicleClass = FHWACardRecord.getInteger(value, 19, 21);

        try {
            // A speed field that cannot be read leaves the speed as it is, and parsing goes on.
            result.setSpeedKPH(FHWACardRecord.getInteger(value, 21, 24));
        } catch (Exception ex) {
            //do nothing
        }

        // The axle count is read at 28 to 30; columns 24 to 28 are not read.
        result.NumberOfAxles = FHWACardRecord.getInteger(value, 28, 30);

        //29-30 = Axle configuration for the passenger car to tractor trailer
        //31-33	= First axle weight
        result.Masses[0] = FHWACardRecord.getInteger(value, 30, 33);

        //All the rest of the Spacing and Mass Data
        for (int i = 1; i < result.NumberOfAxles; i++) {
            // Each axle takes six characters after the first mass: for i = 1 the spacing is at 33
            // to 36 and the mass at 36 to 39; for i = 2, 39 to 42 and 42 to 45.
            result.Spacings[i] = FHWACardRecord.getInteger(value, 27 + (i) * 6, 30 + (i) * 6);
            result.Masses[i] = FHWACardRecord.getInteger(value, 30 + (i) * 6, 33 + (i) * 6);
        }

        //optional non-standard time and length fields after the axle data
        int minute = 0;
        int second = 0;
        int millisecond = 0;
        try {
            // The extra fields start right after the last axle: with 3 axles, i is 46, so minute
            // is 46 to 48, second 48 to 50, millisecond 50 to 53 and length 53 to 58.
            int i = 28 + result.NumberOfAxles * 6;
            minute = FHWACardRecord.getInteger(value, i, i + 2);
            second = FHWACardRecord.getInteger(value, i + 2, i + 4);
            millisecond = FHWACardRecord.getInteger(value, i + 4, i + 7);
            result.setLength_Decimeters(FHWACardRecord.getInteger(value, i + 7, i + 12));
        } catch (Exception ex) {
            //not all records contain it
        }
        //expand the two-digit year
        result.setDateTime(TimeUtils.fixY2K(twoDigitYear), month, day, hour, minute, second, millisecond);

        return result;
    }

    //Legacy C7 layout
    //07 04 0092 01 1 000002139430404000000000000000000005444000001400000111110054125420580607210932141211212542API1    
    public FHWAC7Rec parseC7_Old(String value) {
        FHWAC7Rec result = new FHWAC7Rec();
        // In this layout the direction comes right after a three-character station id, and the
        // lane is far out at column 34.
        result.setStateCode(FHWACardRecord.getInteger(value, 1, 3));
        result.setFunctionalClass(FHWACardRecord.getInteger(value, 3, 5));
        result.setStationId(value.substring(5, 8));

        result.setDirection(FHWACardRecord.getInteger(value, 8, 9));
        result.setLane(FHWACardRecord.getInteger(value, 34, 35));
        result.setDate(TimeUtils.fixY2K(FHWACardRecord.getInteger(value, 9, 11)), FHWACardRecord.getInteger(value, 11, 13), FHWACardRecord.getInteger(value, 13, 15), FHWACardRecord.getInteger(value, 15, 17));

        // The total weight is taken from the line as written, not summed from the axle masses.
        result.TotalWeightOfVehicle = FHWACardRecord.getInteger(value, 41, 45);
        result.Spacings[0] = 0;
        result.Masses[0] = FHWACardRecord.getInteger(value, 45, 48);
        // The first axle always counts toward NumberOfAxles, whatever its mass.
        result.NumberOfAxles++;
        int counter = 48;
        for (int i = 1; i < 5; i++) {
            // Axles 1 to 4 have three-character masses from column 48, and each spacing sits 12
            // characters later: axle 1 reads mass 48 to 51 and spacing 60 to 63. A zero mass is
            // not counted, but its spacing is still stored.
            result.Masses[i] = FHWACardRecord.getInteger(value, counter, counter + 3);
            if (result.Masses[i] > 0) {
                result.NumberOfAxles++;
            }
            result.Spacings[i] = FHWACardRecord.getInteger(value, counter + 12, counter + 15);
            counter += 3;
        }

        // Only lines longer than 81 characters carry axles 5 and 6. Their masses are at 108 to 114
        // and their spacings 24 characters later, at 132 to 138.
        if (value.length() > 81) {
            counter = 108;
            for (int i = 5; i < 7; i++) {
                result.Masses[i] = FHWACardRecord.getInteger(value, counter, counter + 3);
                if (result.Masses[i] > 0) {
                    result.NumberOfAxles++;
                }
                result.Spacings[i] = FHWACardRecord.getInteger(value, counter + 24, counter + 27);
                counter += 3;
            }
        }
        return result;
    }

    /**
     * uses the TMG 2013 layout
     * @param rec
     * @return
     */
    public String formatC7_2013(FHWAC7Rec rec) {
        // Weight, axle and spacing fields here are wider than in the 2001 layout: six for the
        // total, five per axle mass and four per spacing.
        StringBuilder result = new StringBuilder();

        result.append(TMGRecordType.RECORD_WEIGHT.ID);
        FHWACardRecord.formatInt(rec.getStateCode(), 2, '0', result);

        result.append(get6DigitStationID(rec));

        FHWACardRecord.formatInt(rec.getDirection(), 1, '0', result);
        FHWACardRecord.formatInt(rec.getLane(), 1, '0', result);

        //Four-digit year
        FHWACardRecord.formatInt(rec.get4DYear(), 4, '0', result);
        FHWACardRecord.formatInt(rec.getMonth(), 2, '0', result);
        FHWACardRecord.formatInt(rec.getDate(), 2, '0', result);
        FHWACardRecord.formatInt(rec.getHour(), 2, '0', result);

        FHWACardRecord.formatInt(rec.VehicleClass, 2, '0', result);
        FHWACardRecord.formatInt(rec.Speed_MPH(), 3, '0', result);
        // The total uses the same 220.5 factor and per-slot rounding as the axle fields below, so
        // it equals the sum of every written mass field.
        FHWACardRecord.formatInt(getTotalWeightLbs(rec.Masses, 220.5), 6, PADDING_CHAR, result);
        FHWACardRecord.formatInt(rec.NumberOfAxles, 2, '0', result);

        FHWACardRecord.formatInt((int) Math.round(rec.Masses[0] * KG_TO_HUNDREDLBS), 5, PADDING_CHAR, result);

        // This loop runs over the whole Masses array rather than NumberOfAxles, so the line length
        // depends on the array size and not on the axle count.
        for (int i = 1; i < rec.Masses.length; i++) {
            // A spacing of 3.048 divided by 0.3048 rounds to 10 and is written as 0010; a mass of
            // 2.0 times 220.5 gives 441, written as 00441.
            FHWACardRecord.formatInt((int) Math.round(rec.Spacings[i] / TO_FEET), 4, PADDING_CHAR, result);
            FHWACardRecord.formatInt((int) Math.round(rec.Masses[i] * KG_TO_HUNDREDLBS), 5, PADDING_CHAR, result);
        }

        return result.toString();
    }
    final double KG_TO_HUNDREDLBS = 220.5;
    final double TO_FEET = 0.30479999999999996;

    private int getTotalWeightLbs(double[] Masses, double factor) {
        // Each element is rounded before it is added, so the total can differ from rounding the
        // sum: 0.4 and 0.4 give 0, not 1. Every slot of the array is included.
        int result = 0;
        for (double m : Masses) {
            result += (int) Math.round(m * factor);
        }

        return result;
    }

    /***
     * Format speed
     ***/
    public String formatCD(FHWACDRec rec) {
        // The layout is fixed: a two-digit year, the vehicle count, then one five-character field
        // per bin. Bin numbers start at 1.
        StringBuilder result = new StringBuilder();
        result.append(TMGRecordType.RECORD_SPEED.ID);

        FHWACardRecord.formatInt(rec.getStateCode(), 2, '0', result);
        result.append(get6DigitStationID(rec));
        FHWACardRecord.formatInt(rec.getDirection(), 1, '0', result);
        FHWACardRecord.formatInt(rec.getLane(), 1, '0', result);

        FHWACardRecord.formatInt(rec.get2DYear(), 2, '0', result);
        FHWACardRecord.formatInt(rec.getMonth(), 2, '0', result);
        FHWACardRecord.formatInt(rec.getDate(), 2, '0', result);
        FHWACardRecord.formatInt(rec.getHour(), 2, '0', result);


        FHWACardRecord.formatInt(rec.getVehCount(), 5, PADDING_CHAR, result);
        for (int i = 0; i < rec.numberOfBins(); i++) {
            int v = rec.getBinCount(i + 1);
            FHWACardRecord.formatInt(v, 5, PADDING_CHAR, result);
        }
        return result.toString();
    }

    public void convertToMetric(FHWAC7Rec rec) {
        double LENGTH_UNITS_TO_METRES = 0.30479999999999996;
        double MASS_UNITS_TO_KILOGRAMS = 2.205;
        // Only the first NumberOfAxles slots are changed, in place. For example, a mass of 2205
        // becomes 1000 and a spacing of 10 becomes 3.048. A second call would divide and multiply
        // again.
        for (int i = 0; i < rec.NumberOfAxles; i++) {
            rec.Masses[i] = rec.Masses[i] / MASS_UNITS_TO_KILOGRAMS;
            rec.Spacings[i] = (rec.Spacings[i] * LENGTH_UNITS_TO_METRES);
        }
    }
}
