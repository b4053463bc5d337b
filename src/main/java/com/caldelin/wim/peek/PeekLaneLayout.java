/*
 * Maps a numeric lane-layout identifier to a sensor-arrangement description, choosing between two
 * code tables with a BIN-or-PRN flag. Both enums implement the nested interface, so callers of
 * fromID get a diagram string, a description and an ACF flag without knowing which table answered.
 * An identifier that matches nothing falls back to that table's Unknown constant rather than null.
 */
package com.caldelin.wim.peek;

public class PeekLaneLayout {
    public interface _PeekLaneLayout {
        boolean needsACF();
        String getDiagram();
        String getDescription();
    }

    /**
     * Returns true whatever the flag; the per-layout answer comes from needsACF() on the value
     * returned by fromID.
     */
    public boolean needsACF(boolean BIN_or_PRN) {
        return (true);
    }

    /**
     * A true flag matches the id against each ADR constant's code, false uses it as a position in
     * the PRN table; e.g. id 11 gives AT_1LOOP when true but Unknown when false, since the PRN
     * table has only eight positions.
     */
    public static _PeekLaneLayout fromID(int id, boolean BIN_or_PRN) {
        if (BIN_or_PRN) {
            return (ADRSensorArrayType.fromID(id));
        } else {
            return (PeekPRNLaneLayout.fromID(id));
        }
    }

    public enum PeekPRNLaneLayout implements _PeekLaneLayout {

        /**
         * Among the PRN layouts only this one passes true through the three-argument constructor;
         * the others default needsACF to false.
         */
        L0("|", "One axle sensor (road tube, piezo or auxiliary contact)", true),
        L1("O", "One loop"),
        L2("||", "Two axle sensors"),
        L3("|O|", "Two axle sensors with one loop in between"),
        L4("OO", "Two loops"),
        L5("O|O", "Two loops with one axle sensor"),
        L6("i|", "One road tube across two lanes, one across one lane (for directional count) short tube first"),
        Unknown("?", "Unknown layout");

        private final String diagram;
        private final String desc;
        private final boolean needsACF;

        PeekPRNLaneLayout(String d, String info, boolean needsACF) {
            this.diagram = d;
            this.desc = info;
            this.needsACF = needsACF;
        }

        PeekPRNLaneLayout(String d, String info) {
            this(d, info, false);
        }

        /**
         * Uses the id as an ordinal, so constant order is the mapping: 0 is L0, 6 is L6, and 7
         * lands on Unknown itself. Negative or too-large ids raise an index exception that is
         * caught and mapped to Unknown, and inserting a constant would shift every later id.
         */
        static public PeekPRNLaneLayout fromID(int id) {
            try {
                return (PeekPRNLaneLayout.values()[id]);
            } catch (Exception ex) {
                return (PeekPRNLaneLayout.Unknown);
            }
        }

        @Override
        public boolean needsACF() {
            return (needsACF);
        }

        public String getDiagram() {
            return diagram;
        }

        public String getDescription() {
            return desc;
        }

    }

    /**
     * ADR codes are explicit rather than ordinal, so constants can be reordered without changing
     * the mapping; only AT_1TUBE, AT_1AX and AT_1WIM pass true for needsACF.
     */
    public enum ADRSensorArrayType implements _PeekLaneLayout {

        AT_NONE(0, "", ""),

        AT_1TUBE(1, "|", "", true),
        AT_2TUBE(2, "||", ""),
        AT_1TUBE5(3, "|", "", false),
        AT_4TUBE(4, "||||", ""),
        AT_BIDIRTUBE(5, ",|", ""),
        AT_1AX(6, "[", "", true),
        AT_2AX(7, "||", ""),
        AT_1AX5(8, "||||", ""),
        AT_4AX(9, "||", ""),
        AT_BIDIRAX(10, "||", ""),
        AT_1LOOP(11, "O", ""),
        AT_2LOOP(12, "OO", ""),
        AT_3LP2LN(13, "OO", ""),
        AT_4LP3LN(14, "OOOO", ""),
        AT_AXLPAX(15, "|O|", ""),
        AT_LPAXLP(16, "O|O", ""),
        AT_WMLPWM(17, "[O[", ""),
        AT_WMLPWMA(18, "[O[|", ""),
        AT_WMLPWMW(19, "[O[[", ""),
        AT_WMWM(20, "[[", ""),
        AT_WMWMA(21, "[[|", ""),
        AT_WMWMW(22, "[[[", ""),
        AT_LPWMLP(23, "[[O", ""),
        AT_LPWMLPA(24, "O[O|", ""),
        AT_LPWMLPW(25, "O[O[", ""),
        AT_TBLPTB(26, "TOT", ""),
        AT_LPTBLP(27, "OTO", ""),
        AT_1WIM(28, "[", "", true),

        AT_4AX2LP(29, "||||OO", ""),
        AT_4WM2LP(30, "[[[[OO", ""),
        AT_IRT(31, "X", ""),                    // infra red tube
        AT_REDVIOL(32, "X", ""),                // tube with red light enforcement
        Unknown(255, "", "");

        private final int code;
        private final String diagram;
        private final boolean needsACF;
        private final String description;

        ADRSensorArrayType(int code, String diagram, String description, boolean needsACF) {
            this.code = code;
            this.diagram = diagram;
            this.needsACF = needsACF;
            this.description = description;
        }

        ADRSensorArrayType(int code, String layout, String description) {
            this(code, layout, description, false);
        }

        /**
         * Scans all constants in order and the first with an equal code wins; 255 or any unlisted
         * id, e.g. 40, returns Unknown.
         */
        static public ADRSensorArrayType fromID(int id) {
            for (ADRSensorArrayType t : ADRSensorArrayType.values()) {
                if (t.code == id) {
                    return (t);
                }
            }
            return (ADRSensorArrayType.Unknown);
        }

        public boolean needsACF() {
            return (needsACF);
        }

        public String getDiagram() {
            return diagram;
        }

        /**
         * Returns the code in lowercase hexadecimal instead of the description text, e.g. 26 for
         * AT_TBLPTB gives "1a".
         */
        public String getDescription() {
            return Integer.toHexString(code);
        }

    }

}
