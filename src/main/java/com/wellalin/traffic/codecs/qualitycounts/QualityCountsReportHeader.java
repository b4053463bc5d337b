/*
 * Holds the values of a report's header lines and maps each header title to the field it fills.
 * Titles match case-insensitively against each constant's title, which is the constant's name
 * unless one is given, as for "Specific Location" and "City/State". Some constants split a
 * comma-separated value across two fields.
 */
package com.wellalin.traffic.codecs.qualitycounts;

import solvedex.traffic.formats.RawFmtUtils;

public class QualityCountsReportHeader {
    public String Type, Intersection_R1, Intersection_R2, Location, Specific_Location, City, State, QCJobNo, ClientID, Date;
    /**
     * Milliseconds for the report date, set by the intersection decoder from Date.
     */
    public long dateConverted;
    public String Direction;
    public String Comments;

    public enum QualityCountsReportHeaderValues {
        /**
         * The first comma part is the first road and the second, when present, the second road;
         * further parts are dropped.
         */
        Intersection() {
            public void set(String value, QualityCountsReportHeader result) {
                String[] dirs = RawFmtUtils.split(value, ',');
                if (dirs.length > 0) {
                    result.Intersection_R1 = dirs[0];
                    if (dirs.length > 1) { result.Intersection_R2 = dirs[1]; }
                }
            }
        },
        Type() {
            public void set(String value, QualityCountsReportHeader result) {
                result.Type = value;
            }
        },
        Location() {
            public void set(String value, QualityCountsReportHeader result) {
                result.Location = value;
            }
        },
        Specific_Location("Specific Location") {
            public void set(String value, QualityCountsReportHeader result) {
                result.Specific_Location = value;
            }
        },
        /**
         * The city is taken from before the first comma and the state from after it; further parts
         * are dropped.
         */
        City_State("City/State") {
            public void set(String value, QualityCountsReportHeader result) {
                String[] city_state = RawFmtUtils.split(value, ',');
                if (city_state.length > 0) {
                    result.City = city_state[0];
                    if (city_state.length > 1) { result.State = city_state[1]; }
                }
            }
        },
        /**
         * Only the part before the first comma is kept.
         */
        QCJobNo() {
            public void set(String value, QualityCountsReportHeader result) {
                if (value == null) { return; }
                String[] jobno = RawFmtUtils.split(value, ',');
                result.QCJobNo = jobno[0];
            }
        },
        ClientID() {
            public void set(String value, QualityCountsReportHeader result) {
                result.ClientID = value;
            }
        },
        Date() {
            public void set(String value, QualityCountsReportHeader result) {
                result.Date = value;
            }
        },
        Direction() {
            public void set(String value, QualityCountsReportHeader result) {
                result.Direction = value;
            }
        },
        Comments() {
            public void set(String value, QualityCountsReportHeader result) {
                result.Comments = value;
            }
        };

        private String title;

        QualityCountsReportHeaderValues() { init(null); }
        QualityCountsReportHeaderValues(String tt) { init(tt); }
        private void init(String tt) { title = tt != null ? tt : name(); }
        public final boolean matches(String t) { return title.equalsIgnoreCase(t); }
        public abstract void set(String value, QualityCountsReportHeader result);

        /**
         * Applies the value through the first constant whose title matches and returns that
         * constant. When nothing matches it returns null and no field is set.
         */
        public static QualityCountsReportHeaderValues set(String title, String value, QualityCountsReportHeader result) {
            for (QualityCountsReportHeaderValues v : values()) {
                if (v.matches(title)) {
                    v.set(value, result);
                    return v;
                }
            }
            return null;
        }
    }

}
