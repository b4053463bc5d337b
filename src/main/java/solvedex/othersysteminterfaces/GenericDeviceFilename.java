/*
 * Reads and writes a file name holding a fourteen-digit date and time at configurable positions.
 * The six fields are FromToInt links, each starting where the one before ends plus its own prefix.
 * set_yyyyMMdd_HHmmss moves every field by shifting the year and adds one separator before the
 * hour. fromString reads the six numbers and a sequence ID, and toString writes them back.
 */
package solvedex.othersysteminterfaces;

/**
 * Pattern of date is like this: yyyyMMdd_HHmmss
 */
public class GenericDeviceFilename extends VideoFilename {

    /**
     * A fixed-length field whose start is its own prefix plus the previous field's end. Positions
     * are recomputed through the chain on every call, so later prefix changes take effect.
     */
    static class FromToInt {

        private final FromToInt previous;
        private int prefixLength;
        private final int length;

        FromToInt(int segmentLength, FromToInt previousField, int prefix) {
            this.length = segmentLength;
            this.previous = previousField;
            this.prefixLength = prefix;
        }

        FromToInt(int segmentLength) {
            this(segmentLength, null, 0);
        }

        public int get(String name) {
            if (this.length == 0) {
                return 0;
            }
            String sub = name.substring(this.from(), to());
            return Integer.parseInt(sub);
        }

        public int from() {
            if (this.previous == null) {
                return this.prefixLength;
            }
            return this.previous.to() + this.prefixLength;
        }

        public int to() {
            return this.from() + this.length;
        }
    }

    private char SEQUENCE_DELIM = '.';

    private final FromToInt[] fromto = new FromToInt[6];

    /**
     * Default positions are year 0-4, month 4-6, day 6-8, hour 8-10, minute 10-12 and second
     * 12-14, with no separators.
     */
    public GenericDeviceFilename() {
        this.fromto[0] = new FromToInt(4);
        this.fromto[1] = new FromToInt(2, this.fromto[0], 0);
        this.fromto[2] = new FromToInt(2, this.fromto[1], 0);
        this.fromto[3] = new FromToInt(2, this.fromto[2], 0);
        this.fromto[4] = new FromToInt(2, this.fromto[3], 0);
        this.fromto[5] = new FromToInt(2, this.fromto[4], 0);
    }

    /**
     * The pattern of the date/time part must be
     * yyyyMMdd_HHmmss.
     * @param startPos position of the year in the name
     * @param seqDelim delimiter in front of the sequence id
     */
    public void set_yyyyMMdd_HHmmss(
            int startPos,
            char seqDelim
    ) {
        // With startPos 3 the year is at 3-7, the month at 7-9 and the day at 9-11; past the
        // separator, the hour is at 12-14 and the second at 16-18.
        this.fromto[0].prefixLength = startPos;
        this.fromto[3].prefixLength = 1; // Account for the separator between dates and times.
        this.SEQUENCE_DELIM = seqDelim;
    }

    @Override
    public void fromString(String name) throws Exception {
        this.ymd[0] = this.fromto[0].get(name);
        this.ymd[1] = this.fromto[1].get(name);
        this.ymd[2] = this.fromto[2].get(name);
        this.hms[0] = this.fromto[3].get(name);
        this.hms[1] = this.fromto[4].get(name);
        this.hms[2] = this.fromto[5].get(name);
        // The delimiter is searched for only past the seconds. All text after it, extension
        // included, becomes the sequence ID; if there is no delimiter, the old value stays.
        int pos = name.indexOf(SEQUENCE_DELIM, this.fromto[5].to());
        if (pos > -1) {
            this.sequenceID = name.substring(pos + 1);
        }
    }

    @Override
    public String toString() {
        // The digits are written back to back, then "_" and the sequence ID if set, then "." and
        // the extension.
        StringBuilder result = new StringBuilder();
        result.append(this.ymd[0]);
        append2Digit(result, this.ymd[1]);
        append2Digit(result, this.ymd[2]);
        append2Digit(result, this.hms[0]);
        append2Digit(result, this.hms[1]);
        append2Digit(result, this.hms[2]);
        if (this.sequenceID != null) {
            result.append('_');
            result.append(this.sequenceID);
        }
        result.append('.');
        result.append(this.getExt());
        return result.toString();
    }
}
