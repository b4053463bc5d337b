/*
 * Extends the Peek header reader to turn Georgia DOT identifiers in a daily data file header into
 * station ids, channel lists, lane counts, direction codes, county names and extra metadata
 * columns. Each overridden entry point first reads the 'T' decoder switch to pick a
 * StationNumbering scheme. That scheme then parses the header's siteID and stationID strings into
 * a fresh GaDOTPeekHeaderNumber, so nothing parsed is kept between calls. The nested enums decode
 * single fields of those strings: route type, direction and counter type. A short or non-numeric
 * field propagates a runtime exception, except the ST collection-method digit, whose parse failure
 * is swallowed.
 */
package gov.dorrira.traffic;

import com.caldelin.wim.peek.PeekHeaderReader;
import com.caldelin.wim.peek.PeekLaneLayout;
import com.caldelin.wim.peek.TDPDailyDataFileHeader;
import com.wellalin.traffic.common.Compass;
import com.wellalin.traffic.common.LoggingPositionComparators;
import com.wellalin.traffic.common.LoggingPositionList;
import com.wellalin.traffic.common.RouteIdType;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.filters.MetaDataFieldList;

public class GaDOTPeekHeaderReader extends PeekHeaderReader {

    /**
     * Each constant pairs the character used as the 'T' switch value with its own column layout of
     * siteID and stationID; getStationId parses into a new number holder and hands it to the
     * matching GaDOTStationIdentification formatter.
     */
    public enum StationNumbering {
        ST('s') {
            @Override
            public void parseStationNumber(TDPDailyDataFileHeader header, GaDOTPeekHeaderNumber result) {
                // The site part is always parsed, but the station part only when stationID is
                // present, so a missing stationID leaves direction null and channel lookup then
                // treats the station as non-directional.
                parseSTIdentificationNumber(header.siteID, result);
                if (header.stationID != null) {
                    parseSTStationNumber(header.stationID, result);
                }
            }

            // Fixed columns of siteID: 0-2 county FIPS code, 3-6 road number kept as text with its
            // leading zeros, 7 route type digit, 8 counter type character, and 9 to the end the TC
            // number; a route digit other than 1, 2, 3 or 6 leaves Route_Type null.
            private void parseSTIdentificationNumber(String siteID, GaDOTPeekHeaderNumber result) {
                result.fipsCountyCode = Integer.parseInt(siteID.substring(0, 3));
                result.Road_Number = siteID.substring(3, 7);
                result.Route_Type = RouteType.fromId(Integer.parseInt(siteID.substring(7, 8)));
                result.ct = GaDOTStationIdentification.CounterType.fromChar(siteID.charAt(8));
                result.TCNumber = Integer.parseInt(siteID.substring(9));
            }

            // Fixed columns of stationID; for example "012530712" gives milepoint 125, direction
            // digit 3 (SOUTH), collection method 0, FTID 71 and machine 2.
            private void parseSTStationNumber(String stationID, GaDOTPeekHeaderNumber result) {
                result.Milepoint = Integer.parseInt(stationID.substring(0, 4));
                result.direction = GaPRNDir.fromSTID(Integer.parseInt(stationID.substring(4, 5)));
                // A non-numeric collection-method character is swallowed and leaves the field at
                // 0, while every other column must still parse.
                try {
                    result.collectionMethod = Integer.parseInt(stationID.substring(5, 6));
                } catch (Exception e) {
                }
                result.FTID = Integer.parseInt(stationID.substring(6, 8));
                result.machineNumber = Integer.parseInt(stationID.substring(8));
            }

            @Override
            public String getStationId(TDPDailyDataFileHeader header) {
                GaDOTPeekHeaderNumber idNum = new GaDOTPeekHeaderNumber();
                parseStationNumber(header, idNum);
                return GaDOTStationIdentification.toSTStationID(idNum);
            }
        },

        ATR('p') {
            @Override
            public void parseStationNumber(TDPDailyDataFileHeader header, GaDOTPeekHeaderNumber result) {
                parseATRStationNumber(header.stationID, result);
            }

            // Character 0 of stationID is skipped; for example "0121004501" gives county 121, TC
            // number 45 and machine 1. Direction is never set here, so it stays null for both ATR
            // and WIM headers.
            private void parseATRStationNumber(String stationID, GaDOTPeekHeaderNumber result) {
                result.fipsCountyCode = Integer.parseInt(stationID.substring(1, 4));
                result.TCNumber = Integer.parseInt(stationID.substring(4, 8));
                result.machineNumber = Integer.parseInt(stationID.substring(8, 10));
            }

            @Override
            public String getStationId(TDPDailyDataFileHeader header) {
                GaDOTPeekHeaderNumber idNum = new GaDOTPeekHeaderNumber();
                parseStationNumber(header, idNum);
                return GaDOTStationIdentification.toATRStationID(idNum);
            }
        },

        WIM('w') {
            @Override
            public void parseStationNumber(TDPDailyDataFileHeader header, GaDOTPeekHeaderNumber result) {
                // WIM headers use the ATR column layout and differ only in the id formatter.
                ATR.parseStationNumber(header, result);
            }

            @Override
            public String getStationId(TDPDailyDataFileHeader header) {
                GaDOTPeekHeaderNumber idNum = new GaDOTPeekHeaderNumber();
                parseStationNumber(header, idNum);
                return GaDOTStationIdentification.toWIMStationID(idNum);
            }
        },

        PTMS('m') {
            @Override
            public void parseStationNumber(TDPDailyDataFileHeader header, GaDOTPeekHeaderNumber result) {
                parsePTMSStationNumber(header.stationID, header.siteID, result);
            }

            // County, counter type and TC number come from siteID, with the county read from
            // column 1 rather than column 0 as in ST; only the machine digit at column 11 comes
            // from stationID. Road number, route type and direction stay unset.
            private void parsePTMSStationNumber(String stationID, String siteID, GaDOTPeekHeaderNumber result) {
                result.fipsCountyCode = Integer.parseInt(siteID.substring(1, 4));
                result.ct = GaDOTStationIdentification.CounterType.fromChar(siteID.charAt(8));
                result.TCNumber = Integer.parseInt(siteID.substring(9));
                result.machineNumber = Integer.parseInt(stationID.substring(11, 12));
            }

            @Override
            public String getStationId(TDPDailyDataFileHeader header) {
                GaDOTPeekHeaderNumber idNum = new GaDOTPeekHeaderNumber();
                parseStationNumber(header, idNum);
                // PTMS ids are built with the ST formatter.
                return GaDOTStationIdentification.toSTStationID(idNum);
            }
        };

        public final char switchChar;

        StationNumbering(char sc) {
            switchChar = sc;
        }

        public abstract void parseStationNumber(TDPDailyDataFileHeader header, GaDOTPeekHeaderNumber result);

        public abstract String getStationId(TDPDailyDataFileHeader header);

        /**
         * Linear search over the four constants; any other character, including an upper-case form
         * of a valid one, throws.
         */
        public static StationNumbering get(char type) throws RuntimeException {
            for (StationNumbering result : values()) {
                if (result.switchChar == type) {
                    return result;
                }
            }
            throw new RuntimeException("Unknown 'T' switch value: " + type);
        }
    }

    private StationNumbering getT_Switch() throws RuntimeException {
        // Passes "s" (ST) as the default to the decoder configuration and uses only the first
        // character of the returned value.
        String type = super.getDecoderConfig().getEnumeratedSwitch('T', Character.toString(StationNumbering.ST.switchChar));
        return StationNumbering.get(type.charAt(0));
    }

    @Override
    public String getStationId(TDPDailyDataFileHeader header) throws Exception {
        StationNumbering STN = getT_Switch();
        return STN.getStationId(header);
    }

    /**
     * A new holder is filled on each call, so only the fields read by the given scheme are set.
     */
    private GaDOTPeekHeaderNumber getNumber(TDPDailyDataFileHeader header, StationNumbering STN) {
        GaDOTPeekHeaderNumber result = new GaDOTPeekHeaderNumber();
        STN.parseStationNumber(header, result);
        return result;
    }

    @Override
    public int[] getChannelIds(TDPDailyDataFileHeader header, int headerChannelId, TrafficMonitoringStation station) throws Exception {
        int[] result = null;
        StationNumbering STN = getT_Switch();
        GaDOTPeekHeaderNumber stNum = getNumber(header, STN);

        // Only channel ids -1 and 0 are handled for a directional ST header; any other id returns
        // null.
        if (STN == StationNumbering.ST && stNum.direction != null && (stNum.direction != GaPRNDir.BIDIR)) {

            if (headerChannelId == -1) {
                LoggingPositionList lps = station.getLoggingPositions().getDirectionTo(stNum.direction.newCompass());
                if (lps.size() == 0) {
                    // A direction with no matching positions is reported through the base class's
                    // throwException.
                    super.throwException(header, "Station does not have direction", stNum.direction);
                }
                result = new int[lps.size()];
                for (int idx = 0; idx < lps.size(); idx++) {
                    result[idx] = lps.getPosition(idx).getChannel();
                }

            } else if (headerChannelId == 0) {
                LoggingPositionList lps = station.getLoggingPositions().getDirectionTo(stNum.direction.newCompass());
                if (lps.size() == 0) {
                    super.throwException(header, "Station does not have direction", stNum.direction);
                }
                result = new int[lps.size()];
                for (int idx = 0; idx < result.length; idx++) {
                    result[idx] = lps.getPosition(idx).getChannel();
                }
            }
        } else if (STN == StationNumbering.ST && (stNum.direction == null || stNum.direction == GaPRNDir.BIDIR)) {
            // Non-directional stations use all of the station's logging positions
            LoggingPositionList lps = station.getLoggingPositions();
            // These channels keep the list's own order, unlike the channel-sorted branches below.
            result = new int[lps.size()];
            for (int idx = 0; idx < lps.size(); idx++) {
                result[idx] = lps.getPosition(idx).getChannel();
            }

        } else if (header.getNumberOfLanes() == station.getLoggingPositions().size()) {
            // Only ATR, WIM and PTMS headers reach this point. When the lane count matches the
            // position count, every position is used, ordered by channel id.
            result = new int[station.getLoggingPositions().size()];
            LoggingPositionList list = station.getLoggingPositions();
            list.sortBy(LoggingPositionComparators.getSortByChannelID());
            for (int idx = 0; idx < list.size(); idx++) {
                result[idx] = list.getPosition(idx).getChannel();
            }

        } else if (((STN == StationNumbering.ATR) || (STN == StationNumbering.PTMS)) && (stNum.machineNumber == 1)
                || (STN == StationNumbering.WIM) && (stNum.machineNumber == 3)) {
            // ATR or PTMS machine 1 and WIM machine 3 read the positive side, and any other
            // machine number reads the negative side below. For example, an ATR header with
            // machine 2 reporting two lanes on a four-position station gets the negative-side
            // channels.
            LoggingPositionList list = station.getLoggingPositions().getPositionByPositive(true);
            result = new int[list.size()];
            list.sortBy(LoggingPositionComparators.getSortByChannelID());
            for (int idx = 0; idx < list.size(); idx++) {
                result[idx] = list.getPosition(idx).getChannel();
            }

        } else {
            LoggingPositionList list = station.getLoggingPositions().getPositionByPositive(false);
            result = new int[list.size()];
            list.sortBy(LoggingPositionComparators.getSortByChannelID());
            for (int idx = 0; idx < list.size(); idx++) {
                result[idx] = list.getPosition(idx).getChannel();
            }
        }
        return result;
    }

    @Override
    public int decodeNumberOfLanes(char c, TDPDailyDataFileHeader header) {
        StationNumbering STN = getT_Switch();
        GaDOTPeekHeaderNumber headerNumber = getNumber(header, STN);
        // A one-lane layout on a bidirectional ST header counts as one lane. Other schemes parse
        // no direction, so they, like directional ST headers, fall through to the base decoding of
        // c.
        if ((header.getLaneLayout() == PeekLaneLayout.PeekPRNLaneLayout.L1) && (headerNumber.direction == GaPRNDir.BIDIR)) {
            return 1;
        }
        return super.decodeNumberOfLanes(c, header);
    }

    /**
     * Maps the route type digit of an ST siteID to a common road id type; fromId knows only 1, 2,
     * 3 and 6 and returns null for any other digit.
     */
    public enum RouteType {

        SR(RouteIdType.state_highway),
        CR(RouteIdType.county_road),
        City(RouteIdType.street),
        Unk6(RouteIdType.unknown);
        public final RouteIdType ridt;

        private RouteType(RouteIdType r) {
            ridt = r;
        }

        @Override
        public String toString() {
            return name();
        }

        public static RouteType fromId(int index) {
            switch (index) {
                case 1:
                    return SR;
                case 2:
                    return CR;
                case 3:
                    return City;
                case 6:
                    return Unk6;
            }
            return null;
        }

    }

    public enum CountType {

        vol(-1, 'V'),
        cls(-1, 'C'),
        tube(6, 'T');
        public final char CH;
        public final int INDEX;

        private CountType(int index, char c) {
            INDEX = index;
            CH = c;
        }
    }

    /**
     * Constant order makes the ordinal equal the compass code for the four named directions: NORTH
     * 1, EAST 3, SOUTH 5, WEST 7, with placeholder slots between them. fromATRID and fromSTID
     * index values() directly, so reordering the constants changes both.
     */
    public enum GaPRNDir {

        BIDIR(0, "NonD", 9),
        NORTH(1, "N"),
        UN2(0, "Un2"),
        EAST(3, "E"),
        UN4(0, "Un4"),
        SOUTH(5, "S"),
        UN6(0, "Un6"),
        WEST(7, "W");
        public final int compassDir;
        private final String label;
        /**
         * TMG direction code, equal to compassDir for every constant except BIDIR, which reports
         * 9.
         */
        private int tmg;

        private GaPRNDir(int cD, String label) {
            this(cD, label, cD);
        }

        private GaPRNDir(int cD, String label, int tmgDir) {
            compassDir = cD;
            this.label = label;
            tmg = tmgDir;
        }

        public static GaPRNDir fromATRID(int id) {
            return values()[id];
        }

        /**
         * ST digits step over the placeholders: 1 maps to index 1 (NORTH), 2 to 3 (EAST), 3 to 5
         * (SOUTH) and 4 to 7 (WEST); a digit of 5 or more indexes past the end and throws.
         */
        public static GaPRNDir fromSTID(int id) {
            if (id == 0) {
                return BIDIR;
            }
            return values()[id * 2 - 1];
        }

        @Override
        public String toString() {
            return label;
        }

        public int getTMG() {
            return tmg;
        }

        public Compass newCompass() {
            return Compass.fromCode(compassDir);
        }
    }

    /**
     * Mutable holder filled by one scheme's parse. Fields that scheme does not read keep their
     * defaults, such as a null direction, a TCNumber of 0 and the normal counter type, and the
     * null checks on direction rely on this.
     */
    public static class GaDOTPeekHeaderNumber {

        public int Milepoint;
        public GaPRNDir direction;
        public int collectionMethod;
        public int FTID;
        public int machineNumber;
        public int fipsCountyCode;
        public String Road_Number;
        public RouteType Route_Type;
        public GaDOTStationIdentification.CounterType ct = GaDOTStationIdentification.CounterType.normal;
        public int TCNumber = 0;
    }

    @Override
    public int getTMGDirection(TDPDailyDataFileHeader header, int headerChannelId) {
        StationNumbering STN = getT_Switch();
        GaDOTPeekHeaderNumber stationNum = getNumber(header, STN);
        // Gives 9 for non-directional, 1, 3, 5 or 7 for N, E, S or W, and 0 for the placeholder
        // slots or when no direction was parsed, as with ATR, WIM and PTMS headers.
        return stationNum.direction != null ? stationNum.direction.getTMG() : 0;
    }

    @Override
    public String getPrimaryRegion(TDPDailyDataFileHeader header) {
        StationNumbering STN = getT_Switch();
        GaDOTPeekHeaderNumber idNum = getNumber(header, STN);
        // The county name comes from the FIPS code parsed by the active scheme, which ATR and PTMS
        // read from column 1 of their string.
        return GeorgiaRegionalHierarchy.instance.getCountyFromFIPSCode(idNum.fipsCountyCode).getName();
    }

    @Override
    protected String[] extraHeaderFieldHeaders() {
        // There are eight labels, and their order must match the fields that
        // addExtraMetaDataFields writes from pos onward.
        return new String[]{"ColnM", "FTID", "Ma ID", "Cnt Tp", "TCID", "Dir", "Rd Num", "Rte Typ"};
    }

    @Override
    protected void addExtraMetaDataFields(MetaDataFieldList result, TDPDailyDataFileHeader header, int pos) {
        StationNumbering STN = getT_Switch();
        GaDOTPeekHeaderNumber stationNum = getNumber(header, STN);

        // Collection method 6 is written as the text "Tube"; any other value, including the 0 left
        // by an unparsable character, is written as a number.
        result.setField(pos++, stationNum.collectionMethod == 6 ? "Tube" : stationNum.collectionMethod);
        result.setField(pos++, stationNum.FTID);
        result.setField(pos++, stationNum.machineNumber);
        result.setField(pos++, stationNum.ct);
        result.setField(pos++, stationNum.TCNumber);
        result.setField(pos++, stationNum.direction);

        result.setField(pos++, stationNum.Road_Number);
        result.setField(pos++, stationNum.Route_Type);
    }
}
