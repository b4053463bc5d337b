/*
 * Describes every fixed-width field of a station record in two column layouts, 2001 and 2013, and
 * turns field values into text or copies them onto a station. Each constant holds its field id,
 * 1-based start column and width for both layouts, plus a TMG_FieldOptionType that supplies
 * padding. The constructor turns the columns into 0-based offsets, and the shared methods use them
 * to cut values out of a char array or write values into one. Constant bodies override value
 * getters that read a StationRecord or a TMGSiteNavigator, setters that copy a record value onto a
 * TrafficMonitoringStation, and the code/label pairs used to build NameDescriptionInterface lists.
 * Where a constant has no 2013 override, the 2013 options, labels and values fall back to the 2001
 * ones.
 */
package com.caldelin.wim.fhwa;

import com.wellalin.traffic.common.Compass;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.NameDescriptionInterfaceImpl;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;

import java.util.ArrayList;
import java.util.List;

/**
 * Constants appear in 2001 field order, and each one's 2001 id and column come straight from its
 * constructor arguments. A 2013 id, start and width of -1 marks a field that has no 2013 column.
 */
public enum StationRecordFieldEnum implements NameDescriptionInterface {
    Record_Type(1, 1, 1, 1, 1, 1, TMG_FieldOptionType.enumCharCode) {
        @Override
        public String get2001Value(StationRecord rec) {
            // The record-type character is fixed, so this ignores the record and returns the same
            // one-letter value every time.
            return "S";
        }
    },
    FIPS_State_Code(2, 2, 2, 2, 2, 2, TMG_FieldOptionType.enumInt) {
        @Override
        public int[] get2001Options() {
            // A fresh array is built on each call, so callers can change the result without
            // touching later calls. Each code here has its own case in get2001Label; any other
            // code gets "undefined".
            int[] codes = {1, 2, 4, 5, 6, 8, 9, 10, 11, 12, 13, 15, 16, 17, 18, 19, 20, 21, 22,
                    23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41,
                    42, 44, 45, 46, 47, 48, 49, 50, 51, 53, 54, 55, 56, 72, 81, 82, 83, 84, 85,
                    86, 87, 88, 89, 90, 91, 92, 93, 94};
            return codes;
        }

        @Override
        public String get2001Label(int code) {
            // Matches the whole integer, so the two-character text "06" has to be parsed to 6
            // before it can match the California case.
            switch (code) {
                case 1:
                    return "Alabama";
                case 2:
                    return "Alaska";
                case 4:
                    return "Arizona";
                case 5:
                    return "Arkansas";
                case 6:
                    return "California";
                case 8:
                    return "Colorado";
                case 9:
                    return "Connecticut";
                case 10:
                    return "Delaware";
                case 11:
                    return "D.C.";
                case 12:
                    return "Florida";
                case 13:
                    return "Georgia";
                case 15:
                    return "Hawaii";
                case 16:
                    return "Idaho";
                case 17:
                    return "Illinois";
                case 18:
                    return "Indiana";
                case 19:
                    return "Iowa";
                case 20:
                    return "Kansas";
                case 21:
                    return "Kentucky";
                case 22:
                    return "Louisiana";
                case 23:
                    return "Maine";
                case 24:
                    return "Maryland";
                case 25:
                    return "Massachusetts";
                case 26:
                    return "Michigan";
                case 27:
                    return "Minnesota";
                case 28:
                    return "Mississippi";
                case 29:
                    return "Missouri";
                case 30:
                    return "Montana";
                case 31:
                    return "Nebraska";
                case 32:
                    return "Nevada";
                case 33:
                    return "New Hampshire";
                case 34:
                    return "New Jersey";
                case 35:
                    return "New Mexico";
                case 36:
                    return "New York";
                case 37:
                    return "North Carolina";
                case 38:
                    return "North Dakota";
                case 39:
                    return "Ohio";
                case 40:
                    return "Oklahoma";
                case 41:
                    return "Oregon";
                case 42:
                    return "Pennsylvania";
                case 44:
                    return "Rhode Island";
                case 45:
                    return "South Carolina";
                case 46:
                    return "South Dakota";
                case 47:
                    return "Tennessee";
                case 48:
                    return "Texas";
                case 49:
                    return "Utah";
                case 50:
                    return "Vermont";
                case 51:
                    return "Virginia";
                case 53:
                    return "Washington";
                case 54:
                    return "West Virginia";
                case 55:
                    return "Wisconsin";
                case 56:
                    return "Wyoming";
                case 72:
                    return "Puerto Rico";
                case 81:
                    return "Alberta";
                case 82:
                    return "British Columbia";
                case 83:
                    return "Manitoba";
                case 84:
                    return "New Brunswick";
                case 85:
                    return "Newfoundland";
                case 86:
                    return "Nova Scotia";
                case 87:
                    return "Ontario";
                case 88:
                    return "Prince Edward Is.";
                case 89:
                    return "Quebec";
                case 90:
                    return "Saskatchewan";
                case 91:
                    return "Yukon";
                case 92:
                    return "Northwest Ter.";
                case 93:
                    return "Labrador";
                case 94:
                    return "Nunavut";
                default:
                    return "undefined";
            }
        }

        @Override
        public String get2001Value(TMGSiteNavigator tmg) {
            // Formatting is left to the navigator; this override skips the generic property lookup
            // in the base get2001Value(TMGSiteNavigator).
            return tmg.getFIPSStateCodeAsString();
        }

        // format (2 chars): "06"
        @Override
        public String get2001Value(StationRecord rec) {
            // Wraps the record's raw two-character field in a String without trimming, so leading
            // zeros and blanks are kept.
            return new String(rec.FIPS_State_Code());
        }

        @Override
        public void set2001Value(StationRecord fromRec, TrafficMonitoringStation toStation) {
            // The state is stored as the decimal text of the parsed code, so leading zeros are
            // dropped: a code of 6 is stored as "6", not "06".
            toStation.setState(Integer.toString(fromRec.getFIPSStateCodeAsInt()));
        }
    },
    /**
     * Six columns wide in both layouts, starting at column 4 in each. Plain string type, so it has
     * no option list and the base get2001Label always returns "undefined".
     */
    TMG_Station_ID(3, 4, 6, 3, 4, 6, TMG_FieldOptionType.string) {
        @Override
        public String get2001Value(TMGSiteNavigator tmg) {
            return tmg.get2001StationID();
        }

        // format (6 chars): "001045"
        @Override
        public String get2001Value(StationRecord rec) {
            return new String(rec.Station_ID());
        }
    },
    /**
     * Codes 1 to 8 take their labels from Compass, and 9 and 0 stand for two-way combinations.
     */
    Direction_of_Travel_Code(4, 10, 1, 4, 10, 1, TMG_FieldOptionType.enumInt) {
        @Override
        public int[] get2001Options() {
            // Code 0 comes last so that the compass codes 1 to 8 are listed first in drop-down
            // order.
            return new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 0};
        }


        @Override
        public String get2001Label(int code) {
            // The two combined-direction codes have to be matched first, because Compass is asked
            // only about single directions and gives "undefined" for codes it does not know.
            switch (code) {
                case 9:
                    return "North-South or NE-SW comb.";
                case 0:
                    return "East-West or SE-NW comb.";
                default:
                    return Compass.toLongString(code, "undefined");
            }
        }

        //format (1 char): "1"
        @Override
        public String get2001Value(StationRecord rec) {
            return new String(rec.Direction_of_Travel_Code());
        }
    },
    /**
     * Options run from 0 (all lanes combined) to 16, so this single-character 2001 field lists
     * codes that take two digits.
     */
    Lane_of_Travel(5, 11, 1, 5, 11, 1, TMG_FieldOptionType.enumInt) {
        @Override
        public int[] get2001Options() {
            return new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
        }

        @Override
        public String get2001Label(int code) {
            // Negative codes are rejected before the switch. Otherwise every code from 2 upward,
            // including ones past the option list, gets the generic label: 5 gives "Other lane:
            // 5".
            if (code < 0) {
                return "undefined";
            }
            switch (code) {
                case 0:
                    return "Lanes combined";
                case 1:
                    return "Outside lane";
                default:
                    return "Other lane: " + code;
            }
        }

        // format (1 char): "2"
        @Override
        public String get2001Value(StationRecord rec) {
            return new String(rec.Lane_of_Travel());
        }
    },
    /**
     * The year is 2 columns wide in the 2001 layout and 4 in 2013, and no option list is
     * overridden, so its dropdown list is empty.
     */
    Year_of_Data(6, 12, 2, 6, 12, 4, TMG_FieldOptionType.enumInt) {

        @Override
        public String get2001Value(StationRecord rec) {
            return new String(rec.Year_of_Data());
        }
    },
    /**
     * The 2001 and 2013 layouts use different code sets for this field, so it is one of the few
     * constants that overrides the 2013 options and labels as well.
     */
    Functional_Classification_Code(7, 14, 2, 7, 16, 2, TMG_FieldOptionType.enumInt) {
        @Override
        public int[] get2001Options() {
            // The 2001 codes have gaps; 1 to 9 and 11 to 19 are two separate runs, and each listed
            // code has its own label.
            return new int[]{1, 2, 6, 7, 8, 9, 11, 12, 14, 16, 17, 19};
        }

        @Override
        public int[] get2013Options() {
            // The 2013 list runs 1 to 14, but get2013Label names only 1 to 7, so codes 8 to 14
            // show as "undefined" in the 2013 name/description list.
            return new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14};
        }

        @Override
        public String get2001Label(int code) {
            switch (code) {
                case 1:
                    return "Principal Arterial - Interstate";
                case 2:
                    return "Principal Arterial - Other";
                case 6:
                    return "Minor Arterial";
                case 7:
                    return "Major Collector";
                case 8:
                    return "Minor Collector";
                case 9:
                    return "Local System";
                case 11:
                    return "Principal Arterial - Interstate";
                case 12:
                    return "Principal Arterial - Other Freeways or Expressways";
                case 14:
                    return "Principal Arterial - Other";
                case 16:
                    return "Minor Arterial";
                case 17:
                    return "Collector";
                case 19:
                    return "Local System";
                default:
                    return "undefined";
            }
        }

        @Override
        public String get2013Label(int code) {
            // Codes outside 1 to 7 fall to "undefined". The en dash is written as a Unicode escape
            // so the source file does not depend on its encoding.
            switch (code) {
                case 1:
                    return "Interstate";
                case 2:
                    return "Principal Arterial \u2013 Other Freeways and Expressways";
                case 3:
                    return "Principal Arterial \u2013 Other";
                case 4:
                    return "Minor Arterial";
                case 5:
                    return "Major Collector";
                case 6:
                    return "Minor Collector";
                case 7:
                    return "Local";
                default:
                    return "undefined";
            }

        }

        // format (2 chars): "11"
        @Override
        public String get2001Value(TMGSiteNavigator tmg) {
            // Writes the navigator's classification as plain decimal text with no zero padding, so
            // 11 gives "11" and 2 gives "2".
            return Integer.toString(tmg.getFunctionalClassification());
        }

        // format (2 chars): "11"
        @Override
        public String get2001Value(StationRecord rec) {
            return new String(rec.Functional_Classification_Code());
        }

        @Override
        public void set2001Value(StationRecord fromRec, TrafficMonitoringStation toStation) {
            // Hands the record's parsed classification to the station unchanged; converting
            // between the two code sets is left to the station.
            toStation.setRoadClass(fromRec.getFunctional_Classification_Code());
        }

        @Override
        public String get2013Value(TMGSiteNavigator tmg) {
            StringBuilder sb = new StringBuilder();
            // Turns a combined code into a 2013 class number plus a letter: codes up to 7 keep
            // their value, higher ones drop 7.
            int rfc = tmg.getFunctionalClassification();
            // Worked cases: 2 gives "2R", 7 gives "7R", 11 gives "4U". A value of 0 or less also
            // takes this branch and gives something like "0R".
            if (rfc <= 7) {
                sb.append(rfc);
                sb.append("R");
            } else {
                sb.append(rfc - 7);
                sb.append("U");
            }
            return sb.toString(); // use R for rural, U for urban
        }
        
    },
    /**
     * The lane-count labels and options are reused by the three "Number_of_Lanes_Monitored"
     * constants, so changes here affect them too.
     */
    Number_of_Lanes_in_Direction_Indicated(8, 16, 1, 8, 18, 1, TMG_FieldOptionType.enumInt) {
        @Override
        public int[] get2001Options() {
            return new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
        }

        @Override
        public String get2001Label(int code) {
            // Clamps the label into a single digit: -3 gives "0", 12 gives "9", 4 gives "4".
            if (code < 0) {
                return "0";
            }
            if (code > 8) {
                return "9";
            }
            return Integer.toString(code);
        }

        // format (1 char): "3"
        @Override
        public String get2001Value(StationRecord rec) {
            return new String(rec.Number_of_Lanes_in_Direction_Indicated());
        }
    },
    /**
     * The value is a single character, and its options are stored as that character's int code.
     */
    Sample_Type_for_TMAS(9, 17, 1, 9, 19, 1, TMG_FieldOptionType.enumCharCode) {
        @Override
        public int[] get2001Options() {
            return new int[]{'T', 'N'}; // 84(T), 78(N)
        }

        @Override
        public String get2001Label(int code) {
            // The cases are numeric because the options were built from char literals; 78 and 84
            // are the int values of 'N' and 'T'.
            switch (code) {
                case 78:
                    return "Station not used for Traffic Volume Trends";
                case 84:
                    return "Station used for Traffic Volume Trends";
                default:
                    return "undefined";
            }
        }

        // format (1 char): "N"
        @Override
        public String get2001Value(StationRecord rec) {
            return new String(rec.Sample_Type_for_Traffic_Volume());
        }
    },
    /**
     * Options and labels come from Number_of_Lanes_in_Direction_Indicated, so the 0 to 9 list and
     * its clamping rule are shared.
     */
    Number_of_Lanes_Monitored_for_Traffic_Volume(10, 18, 1, 10, 20, 1, TMG_FieldOptionType.enumInt) {
        @Override
        public int[] get2001Options() {
            // Calls another constant's method at run time, which works because all constants exist
            // once the enum class is initialized.
            return Number_of_Lanes_in_Direction_Indicated.get2001Options();
        }

        @Override
        public String get2001Label(int code) {
            return Number_of_Lanes_in_Direction_Indicated.get2001Label(code);
        }

        // format (1 char): "0"
        @Override
        public String get2001Value(TMGSiteNavigator tmg) {
            // The navigator-side value is always the literal "0", whatever the site holds.
            return "0";
        }

        // format (1 char): "0"
        @Override
        public String get2001Value(StationRecord rec) {
            return new String(rec.Number_of_Lanes_Monitored_for_Traffic_Volume());
        }
    },
    /**
     * One of the few fields whose navigator value and station setter both read a dedicated site
     * property instead of the generic TMG property map.
     */
    Method_of_Traffic_Volume_Counting(11, 19, 1, 11, 21, 1, TMG_FieldOptionType.enumInt) {
        @Override
        public int[] get2001Options() {
            return new int[]{1, 2, 3};
        }

        @Override
        public String get2001Label(int code) {
            switch (code) {
                case 1:
                    return "Human observation (manual)";
                case 2:
                    return "Portable traffic recording device";
                case 3:
                    return "Permanent automatic traffic recorder (ATR)";
                default:
                    return "undefined";
            }
        }

        // format (1 char): "3"
        @Override
        public String get2001Value(TMGSiteNavigator tmg) {
            // Converts the site's integer to text with no padding; a code of 3 gives "3".
            return Integer.toString(tmg.getSite().getMethodOfTrafficVolumeCounting());
        }

        // format (1 char): "3"
        @Override
        public String get2001Value(StationRecord rec) {
            return new String(rec.Method_of_Traffic_Volume_Counting());
        }

        @Override
        public void set2001Value(StationRecord fromRec, TrafficMonitoringStation toStation) {
            // Copies the parsed record value straight onto the station, which skips the generic
            // set2001TMGProperty path.
            toStation.setMethodOfTrafficVolumeCounting(fromRec.getMethod_of_Traffic_Volume_Counting());
        }
    },
    /**
     * Exists only in the 2001 layout; its -1 2013 arguments leave startPos2013 at -2, so
     * is2013Field returns false.
     */
    Sample_Type_for_Vehicle_Classification(12, 20, 1, -1, -1, -1, TMG_FieldOptionType.enumCharCode) {
        @Override
        public int[] get2001Options() {
            // Char literals widen to their int codes, so the name/description list shows "72" and
            // "78" instead of the letters.
            return new int[]{'H', 'N'};
        }

        @Override
        public String get2001Label(int code) {
            switch (code) {
                case 72:
                    return "Station used for Heavy Vehicle Travel Information System";
                case 78:
                    return "Station not used for Heavy Vehicle Travel Information System";
                default:
                    return "undefined";
            }
        }

        // format (1 char): "N"
        @Override
        public String get2001Value(StationRecord rec) {
            return new String(rec.Sample_Type_for_Vehicle_Classification());
        }
    },
    /**
     * Starts at 2001 column 21 and 2013 column 22. Options and labels are shared with
     * Number_of_Lanes_in_Direction_Indicated.
     */
    Number_of_Lanes_Monitored_for_Vehicle_Class(13, 21, 1, 12, 22, 1, TMG_FieldOptionType.enumInt) {
        @Override
        public int[] get2001Options() {
            return Number_of_Lanes_in_Direction_Indicated.get2001Options();
        }

        @Override
        public String get2001Label(int code) {
            return Number_of_Lanes_in_Direction_Indicated.get2001Label(code);
        }

        // format (1 char): "0"
        @Override
        public String get2001Value(TMGSiteNavigator tmg) {
            return "0";
        }

        // format (1 char): "0"
        @Override
        public String get2001Value(StationRecord rec) {
            return new String(rec.Number_of_Lanes_Monitored_for_Vehicle_Class());
        }
    },
    /**
     * Its 2001 and 2013 labels are the same, because it does not override the 2013 methods.
     */
    Method_of_Vehicle_Classification(14, 22, 1, 13, 23, 1, TMG_FieldOptionType.enumInt) {
        @Override
        public int[] get2001Options() {
            return new int[]{1, 2, 3};
        }

        @Override
        public String get2001Label(int code) {
            switch (code) {
                case 1:
                    return "Human observation (manual) vehicle classification";
                case 2:
                    return "Portable vehicle classification device";
                case 3:
                    return "Permanent vehicle classification device";
                default:
                    return "undefined";
            }
        }

        @Override
        public String get2001Value(StationRecord rec) {
            return new String(rec.Method_of_Vehicle_Classification());
        }
    },
    /**
     * The switch below matches char literals directly, which compare equal to the int codes in the
     * options array.
     */
    Algorithm_for_Vehicle_Classification(15, 23, 1, 14, 24, 1, TMG_FieldOptionType.enumCharCode) {
        @Override
        public int[] get2001Options() {
            // A, B, C, D, E, F, G, H, K, L, M, N, Z
            return new int[]{'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'K', 'L', 'M', 'N', 'Z'};
        }

        @Override
        public String get2001Label(int code) {
            // Each of the thirteen listed letters has its own case; a lowercase letter or any
            // other code gives "undefined".
            switch (code) {
                case 'A':
                    return "Human observation on site (manual)";
                case 'B':
                    return "Human observation of vehicle image (e.g., video)";
                case 'C':
                    return "Automated interpretation of vehicle image or signature (e.g., video, microwave, sonic)";
                case 'D':
                    return "Vehicle length classification";
                case 'E':
                    return "Axle spacing with ASTM Standard E1572";
                case 'F':
                    return "Axle spacing with Scheme F";
                case 'G':
                    return "Axle spacing with Scheme F modified";
                case 'H':
                    return "Other axle spacing algorithm";
                case 'K':
                    return "Axle spacing and weight algorithm";
                case 'L':
                    return "Axle spacing and vehicle length algorithm";
                case 'M':
                    return "Axle spacing, weight, and vehicle length algorithm";
                case 'N':
                    return "Axle spacing and other input(s) not specified above";
                case 'Z':
                    return "Other means not specified above";
                default:
                    return "undefined";
            }
        }

        @Override
        public String get2001Value(StationRecord rec) {
            return new String(rec.Algorithm_for_Vehicle_Classification());
        }
    },
    /**
     * Sits in the same 2001 columns as Classification_System_for_Vehicle_Classification (start 16,
     * width 2), and is the only one of the two with a 2013 column.
     */
    Vehicle_Classification_Groupings(16, 24, 2, 15, 25, 2, TMG_FieldOptionType.enumInt_padBlank) {
        @Override
        public int[] get2001Options() {
            // The 2001 list is the 2013 code set {2, 3, 4, 5, 6, 13}, not the sibling constant's
            // 2001 list.
            return get2013Options();
        }

        @Override
        public String get2001Label(int code) {
            // The label text comes from the sibling constant, which looks the code up in
            // Field_ClassificationSystemForVehicleClassification.
            return Classification_System_for_Vehicle_Classification.get2001Label(code);
        }

        @Override
        public int[] get2013Options() {
            // get2013Label gives these codes the same descriptions as the 2001 label path.
            return new int[]{2, 3, 4, 5, 6, 13};
        }

        // format (2 char): "  "
        @Override
        public String get2001Value(StationRecord rec) {
            // Reads the same columns as the sibling constant, so both return identical text for
            // any record.
            return Classification_System_for_Vehicle_Classification.get2001Value(rec);
        }

        @Override
        public String get2013Label(int code) {
            return Classification_System_for_Vehicle_Classification.get2001Label(code);
        }
    },
    /**
     * Only in the 2001 layout. It shares its columns with Vehicle_Classification_Groupings, so
     * writing either field into a char array overwrites the other.
     */
    Classification_System_for_Vehicle_Classification(16, 24, 2, -1, -1, -1, TMG_FieldOptionType.enumInt) {
        @Override
        public int[] get2001Options() {
            return new int[]{1, 2, 3, 4, 5, 13, 14, 15};
        }

        @Override
        public String get2001Label(int code) {
            // A code that fromCode cannot resolve returns null, and the null check turns that into
            // "undefined".
            Field_ClassificationSystemForVehicleClassification vc = Field_ClassificationSystemForVehicleClassification.fromCode(code);
            return vc != null ? vc.getDescription() : "undefined";
        }

        // format (2 char): "  "
        @Override
        public String get2001Value(StationRecord rec) {
            return new String(rec.Classification_System_for_Vehicle_Classification());
        }
    },
    /**
     * Only in the 2001 layout. Its options hold the char codes of B, L, T and N, which the switch
     * below matches numerically.
     */
    Sample_Type_for_Truck_Weight(17, 26, 1, -1, -1, -1, TMG_FieldOptionType.enumCharCode) {
        @Override
        public int[] get2001Options() {
            return new int[]{'B', 'L', 'T', 'N'}; // {66, 76, 84, 78};
        }

        @Override
        public String get2001Label(int code) {
            switch (code) {
                case 66:
                    return "Station used for TMG sample and SHRP/LTPP sample";
                case 76:
                    return "Station used for SHRP/LTPP sample (but not TMG sample)";
                case 78:
                    return "Station not used for any of the above";
                case 84:
                    return "Station used for TMG sample (but not SHRP/LTPP sample)";
                default:
                    return "undefined";
            }
        }

        // format (1 char): "N"
        @Override
        public String get2001Value(StationRecord rec) {
            return new String(rec.Sample_Type_for_Truck_Weight());
        }
    },
    /**
     * Starts at column 27 in both layouts. Options and labels are shared with
     * Number_of_Lanes_in_Direction_Indicated.
     */
    Number_of_Lanes_Monitored_for_Truck_Weight(18, 27, 1, 16, 27, 1, TMG_FieldOptionType.enumInt) {
        @Override
        public int[] get2001Options() {
            return Number_of_Lanes_in_Direction_Indicated.get2001Options();
        }

        @Override
        public String get2001Label(int code) {
            return Number_of_Lanes_in_Direction_Indicated.get2001Label(code);
        }

        // format (1 char): "0"
        @Override
        public String get2001Value(TMGSiteNavigator tmg) {
            return "0";
        }

        // format (1 char): "0"
        @Override
        public String get2001Value(StationRecord rec) {
            return new String(rec.Number_of_Lanes_Monitored_for_Truck_Weight());
        }
    },
    /**
     * Five numeric methods; any code outside 1 to 5 gets "undefined".
     */
    Method_of_Truck_Weighing(19, 28, 1, 17, 28, 1, TMG_FieldOptionType.enumInt) {
        @Override
        public int[] get2001Options() {
            return new int[]{1, 2, 3, 4, 5};
        }

        @Override
        public String get2001Label(int code) {
            switch (code) {
                case 1:
                    return "Portable static scale";
                case 2:
                    return "Chassis-mounted, towed static scale";
                case 3:
                    return "Platform or pit static scale";
                case 4:
                    return "Portable weigh-in-motion system";
                case 5:
                    return "Permanent weigh-in-motion system";
                default:
                    return "undefined";
            }
        }

        // format (1 char): "5"
        @Override
        public String get2001Value(StationRecord rec) {
            return new String(rec.Method_of_Truck_Weighing());
        }
    },
    /**
     * A single-letter code whose labels are keyed by the letters' int values.
     */
    Calibration_of_Weighing_System(20, 29, 1, 18, 29, 1, TMG_FieldOptionType.enumCharCode) {
        @Override
        public int[] get2001Options() {
            return new int[]{'A', 'B', 'C', 'D', 'M', 'S', 'T', 'U', 'Z'}; // {65, 66, 67, 68, 77, 83, 84, 85, 90};
        }

        @Override
        public String get2001Label(int code) {
            switch (code) {
                case 65:
                    return "ASTM Standard E1318";
                case 66:
                    return "Subset of ASTM Standard E1318";
                case 67:
                    return "Combination of test trucks and trucks from the traffic stream (but not ASTM E1318)";
                case 68:
                    return "Other sample of trucks from the traffic stream";
                case 77:
                    return "Moving average of the steering axle of 3S2s";
                case 83:
                    return "Static calibration";
                case 84:
                    return "Test trucks only";
                case 85:
                    return "Uncalibrated";
                case 90:
                    return "Other method";
                default:
                    return "undefined";
            }
        }

        @Override
        public String get2001Value(StationRecord rec) {
            return new String(rec.Calibration_of_Weighing_System());
        }
    },
    /**
     * A two-way code; any value other than 1 or 2, including 0, gets "undefined".
     */
    Method_of_Data_Retrieval(21, 30, 1, 19, 30, 1, TMG_FieldOptionType.enumInt) {
        @Override
        public int[] get2001Options() {
            return new int[]{1, 2};
        }

        @Override
        public String get2001Label(int code) {
            switch (code) {
                case 1:
                    return "Not automated (manual)";
                case 2:
                    return "Automated (telemetry)";
                default:
                    return "undefined";
            }
        }

        @Override
        public String get2001Value(StationRecord rec) {
            return new String(rec.Method_of_Data_Retrieval());
        }
    },
    /**
     * Second_Type_of_Sensor reuses both this option list and these labels.
     */
    Type_of_Sensor(22, 31, 1, 20, 31, 1, TMG_FieldOptionType.enumCharCode) {
        @Override
        public int[] get2001Options() {
            //A, B, C, D, E, F, G, H, I, K, L, M, P, Q, R, S,  T, U, V, W, X, Z
            return new int[]{'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'K', 'L', 'M', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Z'};
        }

        @Override
        public String get2001Label(int code) {
            switch (code) {
                case 'A':
                    return "Automatic vehicle identification (AVI)";
                case 'B':
                    return "Bending plate";
                case 'C':
                    return "Capacitance strip";
                case 'D':
                    return "Capacitance mat/pad";
                case 'E':
                    return "Load cells (hydraulic or mechanical)";
                case 'F':
                    return "Fiber optic";
                case 'G':
                    return "Strain gauge on bridge beam";
                case 'H':
                    return "Human observation (manual)";
                case 'I':
                    return "Infrared";
                case 'K':
                    return "Laser/Lidar";
                case 'L':
                    return "Inductive loop";
                case 'M':
                    return "Magnetometer";
                case 'P':
                    return "Piezoelectric";
                case 'Q':
                    return "Quartz piezoelectric";
                case 'R':
                    return "Road tube";
                case 'S':
                    return "Sonic/acoustic";
                case 'T':
                    return "Tape switch";
                case 'U':
                    return "Ultrasonic";
                case 'V':
                    return "Video image";
                case 'W':
                    return "Microwave (radar)";
                case 'X':
                    return "Radio wave (radar)";
                case 'Z':
                    return "Other";
                default:
                    return "undefined";
            }
        }

        // format (1 char): "L"
        @Override
        public String get2001Value(StationRecord rec) {
            return new String(rec.Type_of_Sensor());
        }
    },
    /**
     * Same code table as Type_of_Sensor, stored in the next column of each layout.
     */
    Second_Type_of_Sensor(23, 32, 1, 21, 32, 1, TMG_FieldOptionType.enumCharCode) {
        @Override
        public int[] get2001Options() {
            return Type_of_Sensor.get2001Options();
        }

        @Override
        public String get2001Label(int code) {
            return Type_of_Sensor.get2001Label(code);
        }

        // format (1 char): "U"
        @Override
        public String get2001Value(StationRecord rec) {
            return new String(rec.Second_Type_of_Sensor());
        }
    },
    /**
     * Six letter codes; the option array and the switch hold the same letters.
     */
    Primary_Purpose(24, 33, 1, 22, 33, 1, TMG_FieldOptionType.enumCharCode) {
        @Override
        public int[] get2001Options() {
            return new int[]{'E', 'I', 'L', 'O', 'P', 'R'};
        }

        @Override
        public String get2001Label(int code) {
            switch (code) {
                case 'E':
                    return "Enforcement purposes (e.g., speed or weight enforcement)";
                case 'I':
                    return "Operations purposes in support of ITS initiatives";
                case 'L':
                    return "Load data for pavement design or pavement management purposes";
                case 'O':
                    return "Operations purposes but not ITS";
                case 'P':
                    return "Planning or traffic statistics purposes";
                case 'R':
                    return "Research purposes (e.g., LTPP)";
                default:
                    return "undefined";
            }
        }

        // format (1 char): "P"
        @Override
        public String get2001Value(StationRecord rec) {
            return new String(rec.Primary_Purpose());
        }
    },
    /**
     * Twelve columns in 2001 and sixty in 2013; string_zeropad supplies the padding.
     */
    LRS_Identification(25, 34, 12, 23, 34, 60, TMG_FieldOptionType.string_zeropad) {
        @Override
        public String get2001Value(TMGSiteNavigator tmg) {
            return tmg.getSite().getLRSId();
        }

        @Override
        public String get2001Value(StationRecord rec) {
            return new String(rec.LRS_Identification());
        }

        @Override
        public void set2001Value(StationRecord fromRec,
                                 TrafficMonitoringStation toStation) {
            // Trimmed so that padding blanks are not stored as part of the route id.
            String LRS_Identification = get2001Value(fromRec).trim();
            // The record gives only the id, so the station's current location point is passed back
            // in to keep it.
            toStation.setLRS_Station(LRS_Identification, toStation.getLRSDFO());
        }
    },
    /**
     * The LRS location point is 6 columns in 2001 and 8 in 2013, and it is read and written as a
     * decimal number.
     */
    LRS_Location_Point(26, 46, 6, 24, 94, 8, TMG_FieldOptionType.string_zeropad) {

        // format (6 chars): "000000",
        @Override
        public String get2001Value(TMGSiteNavigator tmg) {
            // Double.toString always includes a decimal point, so 12 gives "12.0" and 12.5 gives
            // "12.5".
            return Double.toString(tmg.getSite().getLRSDFO());
        }

        // format (6 chars): "000000",
        @Override
        public String get2001Value(StationRecord rec) {
            return new String(rec.LRS_Location_Point());
        }

        @Override
        public void set2001Value(StationRecord fromRec,
                                 TrafficMonitoringStation toStation) {
            // A blank field leaves the point at 0.0 instead of passing an empty string to
            // parseDouble.
            double LRS_Location_Point = 0.0;
            String text = get2001Value(fromRec).trim();
            // Only blank text is guarded; text that is not a number makes parseDouble throw
            // NumberFormatException to the caller.
            if (text.length() > 0) {
                LRS_Location_Point = Double.parseDouble(text);
            }
            // Keeps the station's existing id and replaces only the point, mirroring
            // LRS_Identification, which replaces only the id.
            toStation.setLRS_Station(toStation.getLRSId(), LRS_Location_Point);
        }
    },
    /**
     * Latitude and Longitude each update one half of the station's coordinate pair.
     */
    Latitude(27, 52, 8, 25, 102, 8, TMG_FieldOptionType.string) {
        @Override
        public String get2001Value(TMGSiteNavigator tmg) {
            // Index 0 of the site's pair is latitude and index 1 is longitude.
            return Double.toString(tmg.getSite().getLatLng()[0]);
        }

        // format (8 chars): "35.19889",
        @Override
        public String get2001Value(StationRecord rec) {
            return new String(rec.Latitude());
        }

        @Override
        public void set2001Value(StationRecord fromRec, TrafficMonitoringStation toStation) {
            // Both coordinates are read from the record, but only the latitude is used.
            double[] latLng = fromRec.getLatLng();
            // The station's current longitude is passed back unchanged, so applying Latitude and
            // then Longitude in either order sets both.
            toStation.setLatLng(latLng[0], toStation.getLatLng()[1]);
        }

    },
    /**
     * Nine columns, one more than latitude, which leaves room for a minus sign.
     */
    Longitude(28, 60, 9, 26, 110, 9, TMG_FieldOptionType.string) {
        @Override
        public String get2001Value(TMGSiteNavigator tmg) {
            return Double.toString(tmg.getSite().getLatLng()[1]);
        }

        // format (9 chars): "-81.89388",
        @Override
        public String get2001Value(StationRecord rec) {
            return new String(rec.Longitude());
        }

        @Override
        public void set2001Value(StationRecord fromRec, TrafficMonitoringStation toStation) {
            double[] latLng = fromRec.getLatLng();
            // Keeps the station's current latitude and replaces only the longitude.
            toStation.setLatLng(toStation.getLatLng()[0], latLng[1]);
        }

    },
    /**
     * The value comes from the record's SHRP_Site_Identification accessor, though the constant is
     * named LTPP_Site_Identification.
     */
    LTPP_Site_Identification(29, 69, 4, 27, 119, 4, TMG_FieldOptionType.string) {
        // format (4 chars): "    ",
        @Override
        public String get2001Value(StationRecord rec) {
            return new String(rec.SHRP_Site_Identification());
        }
    },
    Previous_Station_ID(30, 73, 6, 28, 123, 6, TMG_FieldOptionType.string) {
        // format (6 chars): "      ",
        @Override
        public String get2001Value(StationRecord rec) {
            return new String(rec.Previous_Station_ID());
        }
    },
    /**
     * Two-digit year in 2001 and four-digit year in 2013, so the two navigator getters format the
     * same created date differently.
     */
    Year_Station_Established(31, 79, 2, 29, 129, 4, TMG_FieldOptionType.string) {
        @Override
        public String get2001Value(TMGSiteNavigator tmg) {
            long d = tmg.getSite().getCreatedDate();
            // A created date of 0 counts as unset, and the field's default is returned instead of
            // a year.
            if (d == 0) {
                return get2001DefaultValueAsString();
            }
            // Keeps the last two digits: 1996 gives "96", 2005 gives "05".
            return Integer.toString(TimeUtils.getYear(d)).substring(2);
        }

        @Override
        public String get2013Value(TMGSiteNavigator tmg) {
            long d = tmg.getSite().getCreatedDate();
            if (d == 0) {
                return get2013DefaultValueAsString();
            }
            // Full year with no truncation, for example "1996".
            return Integer.toString(TimeUtils.getYear(d));
        }

        // format (2 chars): "96",
        @Override
        public String get2001Value(StationRecord rec) {
            return new String(rec.Year_Station_Established());
        }
    },
    Year_Station_Discontinued(32, 81, 2, 30, 133, 4, TMG_FieldOptionType.string) {

        // format (2 chars): "00",
        @Override
        public String get2001Value(TMGSiteNavigator tmg) {
            // An archive date of 0 means the station is still active, so the default is returned.
            long d = tmg.getSite().getArchiveDate();
            if (d == 0) {
                return get2001DefaultValueAsString();
            }
            // Same two-digit cut as Year_Station_Established: 2010 gives "10".
            return Integer.toString(TimeUtils.getYear(d)).substring(2);
        }

        // format (2 chars): "00",
        @Override
        public String get2001Value(StationRecord rec) {
            return new String(rec.Year_Station_Discontinued());
        }
    },
    /**
     * Three columns in both layouts; the setter stores the county as the station's default primary
     * region.
     */
    FIPS_County_Code(33, 83, 3, 31, 137, 3, TMG_FieldOptionType.string) {

        // format (3 chars): "003",
        @Override
        public String get2001Value(StationRecord rec) {
            return new String(rec.FIPS_County_Code());
        }

        @Override
        public void set2001Value(StationRecord fromRec, TrafficMonitoringStation toStation) {
            // Converted through an int, so "003" is stored as "3".
            toStation.setDefaultPrimaryRegion(Integer.toString(fromRec.getFIPSCountyCodeAsInt()));
        }
    },
    /**
     * A Y/N flag stored as a single character, with labels keyed by the int values 78 and 89.
     */
    HPMS_Sample_Type(34, 86, 1, 32, 140, 1, TMG_FieldOptionType.enumCharCode) {
        @Override
        public int[] get2001Options() {
            return new int[]{'N', 'Y'}; // 78->N; 89->Y
        }

        @Override
        public String get2001Label(int code) {
            switch (code) {
                case 78:
                    return "No, not on an HPMS standard sample section";
                case 89:
                    return "Yes, on an HPMS standard sample section";
                default:
                    return "undefined";
            }
        }

        // format (1 char): "Y"
        @Override
        public String get2001Value(StationRecord rec) {
            return new String(rec.HPMS_Sample_Type());
        }
    },
    /**
     * Twelve columns and a plain string, so only the record getter is overridden; the navigator
     * value comes from the generic TMG property lookup.
     */
    HPMS_Sample_Identifier(35, 87, 12, 33, 141, 12, TMG_FieldOptionType.string) {

        @Override
        public String get2001Value(StationRecord rec) {
            return new String(rec.HPMS_Sample_Identifier());
        }
    },
    /**
     * Same Y/N encoding as HPMS_Sample_Type.
     */
    National_Highway_System(36, 99, 1, 34, 153, 1, TMG_FieldOptionType.enumCharCode) {
        @Override
        public int[] get2001Options() {
            return new int[]{'N', 'Y'}; // 78->N; 89->Y
        }

        @Override
        public String get2001Label(int code) {
            switch (code) {
                case 78:
                    return "No, not on National Highway System";
                case 89:
                    return "Yes, on National Highway System";
                default:
                    return "undefined";
            }
        }

        // format (1 char): "N"
        @Override
        public String get2001Value(StationRecord rec) {
            return new String(rec.National_Highway_System());
        }
    },
    /**
     * The 2001 field is one column and the 2013 field is two. Concurrent_Route_Signing reuses
     * these options and labels.
     */
    Posted_Route_Signing(37, 100, 1, 35, 154, 2, TMG_FieldOptionType.enumInt) {
        @Override
        public int[] get2001Options() {
            return new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
        }

        @Override
        public String get2001Label(int code) {
            try {
                // Uses the code as a position in TMG_37_Routes.values(), so labels depend on the
                // declaration order of that enum. A negative code or one past the last constant
                // throws, and is caught below.
                return Field_PostedRouteSigning.TMG_37_Routes.values()[code].getDescription();
            } catch (ArrayIndexOutOfBoundsException aex) {
                return "undefined";
            }
        }

        @Override
        public String get2001Value(TMGSiteNavigator tmg) {
            // A negative table order means no primary route system is set, and it is replaced by
            // the id of TMG_37_Routes.None.
            int value = tmg.getSite().getRoutes().getPrimaryRouteSystemTableOrder();
            if (value < 0) {
                value = Field_PostedRouteSigning.TMG_37_Routes.None.getIdAsInt();
            }
            return Integer.toString(value);
        }

        @Override
        public String get2001Value(StationRecord rec) {
            return new String(rec.Posted_Route_Signing());
        }

        @Override
        public void set2001Value(StationRecord fromRec, TrafficMonitoringStation toStation) {
            // Starts from None so that a failed parse leaves that value in place.
            int order = Field_PostedRouteSigning.TMG_37_Routes.None.getIdAsInt();
            try {
                // Trims first, so " 3" parses to 3. A blank or non-numeric field throws and is
                // swallowed, leaving None.
                order = Integer.parseInt(new String(fromRec.Posted_Route_Signing()).trim());
            } catch (Exception ex) {
                // set to None
            }
            // Slot 0 of the route table is the primary route; Concurrent_Route_Signing writes slot
            // 1.
            toStation.getRoutes().setRouteSystemTableOrder(0, order);
        }
    },
    /**
     * Eight columns in both layouts; it reads and writes the primary route number through the
     * station's routes.
     */
    Posted_Signed_Route_Number(38, 101, 8, 36, 156, 8, TMG_FieldOptionType.string) {
        @Override
        public String get2001Value(TMGSiteNavigator tmg) {
            return tmg.getSite().getRoutes().getPrimaryRouteNumber();
        }

        @Override
        public String get2001Value(StationRecord rec) {
            return new String(rec.Posted_Signed_Route_Number());
        }

        @Override
        public void set2001Value(StationRecord fromRec, TrafficMonitoringStation toStation) {
            // Trims padding before storing, so an all-blank field is stored as an empty route
            // number.
            toStation.getRoutes().setPrimaryRouteNumber(get2001Value(fromRec).trim());
        }

    },
    // No 2013 mappings for the following two fields
    Concurrent_Route_Signing(39, 109, 1, -1, -1, -1, TMG_FieldOptionType.enumInt) {
        @Override
        public int[] get2001Options() {
            return Posted_Route_Signing.get2001Options();
        }

        @Override
        public String get2001Label(int code) {
            return Posted_Route_Signing.get2001Label(code);
        }

        @Override
        public String get2001Value(TMGSiteNavigator tmg) {
            // Reads slot 1, the concurrent route, and replaces a negative value with None's id as
            // the primary-route getter does.
            int value = tmg.getSite().getRoutes().getRouteSystemTableOrder(1);
            if (value < 0) {
                value = Field_PostedRouteSigning.TMG_37_Routes.None.getIdAsInt();
            }
            return Integer.toString(value);
        }

        @Override
        public String get2001Value(StationRecord rec) {
            return new String(rec.Concurrent_Route_Signing());
        }

        @Override
        public void set2001Value(StationRecord fromRec, TrafficMonitoringStation toStation) {
            int order = Field_PostedRouteSigning.TMG_37_Routes.None.getIdAsInt();
            try {
                order = Integer.parseInt(new String(fromRec.Concurrent_Route_Signing()).trim());
            } catch (Exception ex) {
                // set to None
            }
            // Writes slot 1 so that the primary route set by Posted_Route_Signing is left alone.
            toStation.getRoutes().setRouteSystemTableOrder(1, order);
        }
    },
    /**
     * Only in the 2001 layout, so getStatusOf2001_vs_2013 returns -1 for it.
     */
    Concurrent_Signed_Route_Number(40, 110, 8, -1, -1, -1, TMG_FieldOptionType.string) {
        @Override
        public String get2001Value(TMGSiteNavigator tmg) {
            return tmg.getSite().getRoutes().getSecondaryRouteNumber();
        }

        // format (8 chars): "        ",
        @Override
        public String get2001Value(StationRecord rec) {
            return new String(rec.Concurrent_Signed_Route_Number());
        }

        @Override
        public void set2001Value(StationRecord fromRec, TrafficMonitoringStation toStation) {
            // Slot 1 matches the slot used by Concurrent_Route_Signing.
            toStation.getRoutes().setRouteNumber(1, get2001Value(fromRec).trim());
        }

    },
    /**
     * The only constant built with flushDir set to false; all the others go through the
     * seven-argument constructor, which passes true.
     */
    Station_Location(41, 118, 50, 37, 164, 50, TMG_FieldOptionType.string, false) {
        // format (50 chars): free text description of the location
        @Override
        public String get2001Value(TMGSiteNavigator tmg) {
            return tmg.getSite().getDescription();
        }

        // format (50 chars): free text description of the location
        @Override
        public String get2001Value(StationRecord rec) {
            return new String(rec.Station_Location());
        }

        @Override
        public void set2001Value(StationRecord fromRec,
                                 TrafficMonitoringStation toStation) {
            // Trims the fixed-width padding so the stored description holds only the text.
            toStation.setDescription(get2001Value(fromRec).trim());
        }
    };

    /**
     * Column values are 0-based offsets set by the constructor, while the field ids are stored
     * exactly as given.
     */
    public final int fieldID2001;
    public final int startPos2001;
    public final int length2001;
    /**
     * A value of -1 in the 2013 id and columns means there is no 2013 column; is2013Field checks
     * the start offset, and getStatusOf2001_vs_2013 checks this id.
     */
    public final int fieldID2013;
    public final int startPos2013;
    public final int length2013;
    /**
     * Holds the option type, which supplies the padding used for default values.
     */
    private TMG_FieldOptionType ot;
    /**
     * Copied from the option type once at construction; the default-value builders read ot.PADDING
     * directly.
     */
    public final char padding;

    /**
     * Set per constant by the constructor; the shown methods never read it.
     */
    public final boolean flushDir;

    /**
     * Builds a key from the 2001 id when the field has a 2001 column, for example Latitude gives
     * "tmg_27".
     */
    public String getTrafficServerFieldID()  {
        // Otherwise the 2013 id is zero-padded to two digits after "tmg_1": id 7 gives "tmg_107"
        // and id 23 gives "tmg_123".
        return is2001Field() ? "tmg_" + fieldID2001 : "tmg_1" + ((fieldID2013 < 10) ? "0" + fieldID2013 : fieldID2013);
    }

    // flushDir defaults to true
    StationRecordFieldEnum(int _fieldID2001, int _startPos2001, int _length2001, int _fieldID2013, int _startPos2013, int _length2013, TMG_FieldOptionType ot) {
        this(_fieldID2001, _startPos2001, _length2001, _fieldID2013, _startPos2013, _length2013, ot, true);
    }

    /**
     * Every other constructor call ends here; it converts both start columns and stores the rest
     * unchanged.
     */
    StationRecordFieldEnum(int _fieldID2001, int _startPos2001, int _length2001, int _fieldID2013, int _startPos2013, int _length2013, TMG_FieldOptionType ot, boolean flushDir) {
        this.fieldID2001 = _fieldID2001;
        this.fieldID2013 = _fieldID2013;
        // Turns the 1-based column into an array index: Station_Location's column 118 becomes
        // offset 117. A -1 "absent" marker becomes -2, which still fails the "> -1" tests.
        this.startPos2001 = _startPos2001 - 1;
        this.startPos2013 = _startPos2013 - 1;
        this.length2001 = _length2001;
        this.length2013 = _length2013;
        this.padding = ot.PADDING;
        this.ot = ot;
        this.flushDir = flushDir;
    }

    public TMG_FieldOptionType getOptionType() {
        return this.ot;
    }

    // 2001 specific fields/methods
    public int get2001EndPos() {
        // Exclusive end offset: Longitude gives 59 + 9 = 68. Any data array must be at least this
        // long to read the field.
        return startPos2001 + length2001;
    }

    /**
     * Determines if this is a 2001 site record field.
     * @return
     *  true if there is a 2001 format value associated with this field
     */
    public boolean is2001Field() {
        // Tests the converted offset, which is -2 for an absent column, so any column given as 1
        // or greater counts as present.
        return startPos2001 > -1;
    }

    public boolean is2013Field() {
        // Sample_Type_for_Vehicle_Classification, for example, has startPos2013 of -2 and so
        // returns false.
        return startPos2013 > -1;
    }

    // convenience method
    public int get2013EndPos() {
        return startPos2013 + length2013;
    }

    @Override
    public String getId() {
        // The id is the exact constant name, so renaming a constant changes every id built from
        // it.
        return this.name();
    }

    @Override
    public String getDescription() {
        // Underscores become spaces: "Type_of_Sensor" becomes "Type of Sensor".
        return this.name().replace('_', ' ');
    }

    // 2001 specific fields/methods
    public String get2001Value(char[] data) {
        // Returns the raw slice, untrimmed; a data array shorter than get2001EndPos makes the
        // String constructor throw.
        return new String(data, startPos2001, length2001);
    }

    /**
     * Returns a new array of length2001, so the caller can change it without touching the source
     * record.
     */
    public char[] get2001ValueC(char[] data) {
        char[] result = new char[length2001];
        // Throws IndexOutOfBoundsException when data ends before get2001EndPos.
        System.arraycopy(data, startPos2001, result, 0, length2001);
        return result;
    }

    // 2001 specific fields/methods
    public int get2001ValueI(char[] data) {
        // blanks are read as zeros
        return Integer.parseInt(get2001Value(data).replace(' ', '0'));
    }

    /**
     * Right-aligns the value in the field and writes only its characters; any leading columns it
     * does not cover keep whatever result already held.
     */
    public void set2001Value(String value, char[] result) {
        // Example: width 6 and value "1045" give offset 2, so the characters fill offsets start+2
        // to start+5. The value must be no longer than length2001, because a longer one gives a
        // negative offset and writes before the field.
        int offSet = length2001 - value.length();
        for (int i = 0; i < value.length(); i++) {
            result[startPos2001 + offSet + i] = value.charAt(i);
        }

    }

    // padding repeated over the field length, then trimmed
    public String get2001DefaultValueAsString() {
        // The default is the option type's padding repeated across the 2001 width.
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < length2001; i++) {
            result.append(ot.PADDING);
        }
        // The trim removes blank padding, while non-blank padding characters stay.
        return result.toString().trim();
    }

    public String get2013DefaultValueAsString() {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < length2013; i++) {
            result.append(ot.PADDING);
        }
        return result.toString().trim();
    }

    /**
     * Fields with no fixed code set keep this empty list, so their name/description lists are
     * empty too.
     */
    public int[] get2001Options() {
        return new int[]{};
    }

    /**
     * Fallback for constants with no label table; each override also returns this text for codes
     * it does not know.
     */
    public String get2001Label(int code) {
        return "undefined";
    }

    /**
     * Only Functional_Classification_Code and Vehicle_Classification_Groupings override this, so
     * every other field shows its 2001 labels in both layouts.
     */
    public String get2013Label(int code) {
        return get2001Label(code);
    }

    /**
     * Follows any 2001 override, so a constant that overrides only get2001Options gets the same
     * list here.
     */
    public int[] get2013Options() {
        return get2001Options();
    }

    /**
     * Returns the value of this field.
     * This 2001 format value is extracted from the corresponding TMG property.
     */
    public String get2001Value(TMGSiteNavigator tmg) {
        // A null navigator gives the field's padding-based default instead of throwing.
        if (tmg == null) {
            return get2001DefaultValueAsString();
        }
        // Looks the value up in the site's TMG property map by this constant, with the default as
        // fallback; most constants reach this path because they override only the record getter.
        return tmg.getSite().get2001TMGProperty(this, get2001DefaultValueAsString());
    }

    // 2013 specific fields/methods
    public String get2013Value(char[] data) {
        // Reads the 2013 slice; calling it on a field with no 2013 column gives a negative offset
        // and the String constructor throws.
        return new String(data, startPos2013, length2013);
    }

    /**
     * Same right-alignment as the 2001 writer: width 4 and value "96" fill the last two columns
     * only.
     */
    public void set2013Value(String value, char[] result) {
        int offSet = length2013 - value.length();
        for (int i = 0; i < value.length(); i++) {
            result[startPos2013 + offSet + i] = value.charAt(i);
        }

    }

    /**
     * Default copy into the station: the record's untrimmed raw text is stored under the 2001
     * field id.
     */
    public void set2001Value(StationRecord fromRec, TrafficMonitoringStation toStation) {
        toStation.set2001TMGProperty(fieldID2001, get2001Value(fromRec));
    }

    /**
     * Fields with no 2013 override produce the same text as in 2001; only the width of the column
     * it is written into differs.
     */
    public String get2013Value(TMGSiteNavigator tmg) {
        // default case
        return get2001Value(tmg);
    }

    // option codes paired with their labels
    public List<NameDescriptionInterface> get2001FieldAsNameDescriptionInterface() {
        // Pairs each option code with its label in option order; an empty option list gives an
        // empty result.
        int[] fieldValues = get2001Options();

        List<NameDescriptionInterface> result = new ArrayList<NameDescriptionInterface>();
        for (int i = 0; i < fieldValues.length; i++) {
            String desc = get2001Label(fieldValues[i]);
            // The name is the decimal code, so the letter option 'T' appears as "84", not "T".
            result.add(new NameDescriptionInterfaceImpl(Integer.toString(fieldValues[i]), desc));
        }
        return result;
    }

    /**
     * Same pairing as the 2001 builder, using the 2013 options and labels, which fall back to the
     * 2001 ones unless overridden.
     */
    public List<NameDescriptionInterface> get2013FieldAsNameDescriptionInterface() {
        int[] fieldValues = get2013Options();

        List<NameDescriptionInterface> result = new ArrayList<NameDescriptionInterface>();
        for (int i = 0; i < fieldValues.length; i++) {
            String desc = get2013Label(fieldValues[i]);
            result.add(new NameDescriptionInterfaceImpl(Integer.toString(fieldValues[i]), desc));
        }
        return result;
    }

    /**
     * Every constant must say how its raw text is read from a StationRecord; compare and the
     * default set2001Value rely on it.
     */
    public abstract String get2001Value(StationRecord rec);

    // used to sort/group/group by a field of a StationRecord
    public int compare(StationRecord left, StationRecord right) {
        // Compares the raw field text without trimming or parsing.
        String leftC = get2001Value(left);
        String rightC = get2001Value(right);
        // The comparison is lexicographic, so zero-padded numbers sort correctly ("09" before
        // "10"), but a blank-padded " 9" also sorts before "10" because a blank is lower than any
        // digit.
        return leftC.compareTo(rightC);
    }

    // get the field values population status mapping from 2001 to 2013 version
    public int getStatusOf2001_vs_2013() {
        // Checks the field ids, not the column offsets, and checks the 2001 id first.
        if (this.fieldID2001 < 0) {
            return 1; // new field value in 2013
        } else if (this.fieldID2013 < 0) {
            return -1;  // no 2013 mapping for 2001 field 
        } else {
            return 0;   // both 2001 and 2013 mapping exist
        }

    }
 
}
