/*
 * Reads a binary event log as a run of length-prefixed records, builds one record object per entry
 * through the type enum's factory, fills in its time, region and data bytes, and passes it to the
 * caller's predicate. Decoding stops at the end of the stream, when the predicate returns false,
 * or with a NullPointerException on an unknown type code. Each subclass turns the data bytes into
 * its own fields in initFromDataBytes: detail text and a site ID, site and plan bits, or an alarm
 * code and region name. Per-type counts, indexed by enum ordinal, are returned.
 */
package com.caldelin.wim.scats;

import com.ixnovia.io.ByteUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.function.Predicate;

public class EventLogFileDecoder {

    /**
     * Maps the type code found in each record header to a factory for the matching record
     * subclass.
     */
    public static enum EVLRecordTypeEnum {
        Operator(0x03) {
            public EVLRecordType create() {
                return new OperatorCommand_03();
            }
        }, Controller(0x06) {
            public EVLRecordType create() {
                return new Controller_06();
            }
        }, SiteStatus(0x0E) {
            public EVLRecordType create() {
                return new SiteStatus_0E();
            }
        }, TextMessage(0x10) {
            public EVLRecordType create() {
                return new TextMessage_10();
            }
        }, CentralManagerStatus(0x1F) {
            public EVLRecordType create() {
                return new CentralManagerStatus_1F();
            }
        };

        /**
         * Linear search over the constants; returns null when no constant has this code, which
         * decode turns into an exception.
         */
        public static EVLRecordTypeEnum get(int rt) {
            for (EVLRecordTypeEnum e : values()) {
                if (e.ID == rt) {
                    return e;
                }
            }
            return null;
        }

        EVLRecordTypeEnum(int id) {
            ID = id;
        }
        public final int ID;

        public abstract EVLRecordType create();
    };

    /**
     * The returned counts are indexed by EVLRecordTypeEnum ordinal, so their order follows the
     * constant order above; the stream is closed in the finally block on every exit path.
     */
    public int[] decode(File f, Predicate<EVLRecordType> receiver) throws Exception {

        InputStream is = new FileInputStream(f);

        int[] eventCounts = new int[EVLRecordTypeEnum.values().length];

        try {
            int recID = 0;
            // Loops for as long as the stream reports bytes available; a record is read whole on
            // each pass.
            while (is.available() > 0) {
                EVLRecordType record;

                // The first byte L gives the record size: the buffer holds L+2 bytes, the length
                // byte plus L+1 more, so L=20 gives a 22-byte buffer with indexes 1 to 21 read
                // here.
                int length = is.read();
                byte[] msgbytes = new byte[1 + (length + 1)];

                msgbytes[0] = (byte) length;
                is.read(msgbytes, 1, msgbytes.length - 1);

                // Only the low five bits of byte 7 select the type, so 0x2E and 0x0E both give
                // SiteStatus.
                int rt = msgbytes[0x07] & NUM_MASK;
                EVLRecordTypeEnum recordEnum = EVLRecordTypeEnum.get(rt);

                if (recordEnum == null) {
                    throw new NullPointerException(rt + " is not known");
                }

                // Counted before the receiver is called, so a record that stops decoding is still
                // included in the counts.
                eventCounts[recordEnum.ordinal()]++;

                record = recordEnum.create();

                record.e = recordEnum;
                // Zero-based sequence number across all record types within one decode call.
                record.No = recID++;

                record.setDateTime(msgbytes[0x01], msgbytes[0x02], msgbytes[0x03], msgbytes[0x04], msgbytes[0x05], msgbytes[0x06]);
                // Region bytes 7 to 13 include byte 7, which also carries the type code.
                record.regionBytes[0] = msgbytes[0x07];
                record.regionBytes[1] = msgbytes[0x08];
                record.regionBytes[2] = msgbytes[0x09];
                record.regionBytes[3] = msgbytes[0x0A];
                record.regionBytes[4] = msgbytes[0x0B];
                record.regionBytes[5] = msgbytes[0x0C];
                record.regionBytes[6] = msgbytes[0x0D];

                // Data runs from index 14 to the second-to-last byte: a 22-byte buffer gives
                // 22-14-1 = 7 data bytes (indexes 14 to 20), and the last byte is not copied.
                record.databytes = new int[msgbytes.length - 14 - 1];

                for (int i = 0; i < record.databytes.length; i++) {
                    record.databytes[i] = ByteUtils.signedToUnsigned(msgbytes[i + 14]);
                }

                // Runs after databytes is filled and before the receiver sees the record, so
                // subclasses can rely on parsed fields being set.
                record.initFromDataBytes();

                if (!receiver.test(record)) {
                    break;
                }
            }

            return eventCounts;

        } finally {
            is.close();
        }
    }

    /**
     * Keeps the low five bits of the type byte.
     */
    private static final int NUM_MASK = 0x1F;

    /**
     * Controller records keep only the common header fields; their data bytes are not parsed.
     */
    public static class Controller_06 extends EVLRecordType {

        protected void initFromDataBytes() {
        }
    }

    public static class OperatorCommand_03 extends EVLRecordType {

        private final StringBuilder Details = new StringBuilder();

        protected void initFromDataBytes() {

            int startMsg = 0;

            // Bit 7 of the first data byte marks it as flags, so text starts at 1; bit 4 marks
            // byte 1 as a user ID, so text starts at 2 whether or not bit 7 is set. An empty data
            // array makes this access throw.
            if ((databytes[0] & 128) > 0) {
                flags = databytes[0];
                startMsg = 1;
            }
            if ((databytes[0] & 16) > 0) {
                UserID = databytes[1];
                startMsg = 2;
            }
            for (int pos = startMsg; pos < databytes.length; pos++) {
                // Each unsigned byte becomes one char in the range 0 to 255.
                Details.append((char) databytes[pos]);
            }
        }

        @Override
        public String getDetails() {
            return Details.toString();
        }

        @Override
        public int getSite() {
            if (Details.length() < 3) {
                return super.getSite();
            } else if (Details.charAt(0) == 'I' && Details.charAt(1) == '=') {
                return TextMessage_10.parseSiteIDFromDetails(Details, 2, super.getSite());

            } else {
                int pos = Details.indexOf(" I=");
                if (pos > -1) {
                    return TextMessage_10.parseSiteIDFromDetails(Details, pos + 3, super.getSite());
                } else {
                    return super.getSite();
                }
            }
        }
    }

    /**
     * Decodes a text record like the operator command, then fixes the site ID once at init; alarm
     * checks run only when that ID is positive.
     */
    public static class TextMessage_10 extends EVLRecordType {
        private int siteID;

        /**
         * Replaces any previously stored alarm object and returns the new one.
         */
        public IntersectionStatusAlarms newAlarm(EVLSiteAlarmAndStatusEnum c) {
            alarms = new IntersectionStatusAlarms(c);
            return alarms;
        }
        public IntersectionStatusAlarms alarms;

        public EventLogMsgEnum alarm_old = EventLogMsgEnum.unknown;

        private final StringBuilder Details = new StringBuilder();

        protected void initFromDataBytes() {
            int startMsg = 0;

            if ((databytes[0] & 128) > 0) {
                flags = databytes[0];
                startMsg = 1;
            }
            if ((databytes[0] & 16) > 0) {
                UserID = databytes[1];
                startMsg = 2;
            }
            for (int pos = startMsg; pos < databytes.length; pos++) {
                Details.append((char) databytes[pos]);
            }

            // The base class's site is the fallback when no prefix below gives a number.
            siteID = _parseSiteIDFromDetails(super.getSite());

            if (siteID > 0) {
                EVLSiteAlarmAndStatusEnum.testAll(this);
            }
        }

        public int getSite() {
            return siteID;
        }

        /**
         * Recognised prefixes are "I=", two spaces, and "<0 " with optional "SIL SG" or "SIL ";
         * for "<0 SIL SG12 345: x" parsing starts at index 11, skips the space and returns 345.
         * "[DT_EST]" text and all other text give the default.
         */
        private int _parseSiteIDFromDetails(int defaultValue) {
            if (Details.length() < 3) {
                return defaultValue;
            } else if (Details.charAt(0) == 'I' && Details.charAt(1) == '=') {
                return parseSiteIDFromDetails(Details, 2, defaultValue);

            } else if (Details.charAt(0) == ' ' && Details.charAt(1) == ' ') {
                return parseSiteIDFromDetails(Details, 2, defaultValue);

            } else if (Details.charAt(0) == '<' && Details.charAt(1) == '0' && Details.charAt(2) == ' ') {
                if (Details.length() > 9 && Details.subSequence(3, 9).equals("SIL SG")) {
                    return parseSiteIDFromDetails(Details, 11, defaultValue);

                } else if (Details.length() > 7 && Details.subSequence(3, 7).equals("SIL ")) {
                    return parseSiteIDFromDetails(Details, 7, defaultValue);
                } else {
                    return parseSiteIDFromDetails(Details, 3, defaultValue);

                }

            } else if (Details.charAt(0) == '[' && Details.length() >= 8 && (Details.subSequence(0, 8).equals("[DT_EST]"))) {
                return defaultValue;

            } else {

                return defaultValue;
            }
        }

        /**
         * Skips spaces from startID, then needs a run of digits ended by a space, ':' or '!':
         * "I=12:" gives 12, while "I=12" (no terminator) or "I=1a " gives the default. A ':' or
         * '!' right after the spaces throws with the whole text, and a very long digit run makes
         * parseInt throw.
         */
        protected static int parseSiteIDFromDetails(StringBuilder Details, int startID, int defaultValue) {
            for (; startID < Details.length() && Details.charAt(startID) == ' '; startID++) {

            }
            for (int i = startID; i < Details.length(); i++) {
                if (Details.charAt(i) == ' ' || Details.charAt(i) == ':' || Details.charAt(i) == '!') {
                    String id = Details.substring(startID, i);
                    if (id.length() == 0) {
                        throw new RuntimeException(Details.toString());
                    }
                    return Integer.parseInt(id);
                } else if (!Character.isDigit(Details.charAt(i))) {
                    return defaultValue;
                }
            }
            return defaultValue;

        }

        public String getDetails() {
            return Details.toString();
        }
    }

    /**
     * Only the site ID and the two plan bits are decoded here; the phase and Y/Z fields keep their
     * defaults.
     */
    public static class SiteStatus_0E extends EVLRecordType {

        public int SiteID;

        public int IntersectionPlan;

        public int OffsetPlan;

        public boolean YP, YM, ZP, ZM;

        public int PhaseInterval;

        public int OperatingPhase;

        protected void initFromDataBytes() {
            // Little-endian: bytes 0x34 then 0x12 give 52 + 18*256 = 4660.
            SiteID = databytes[0] + (databytes[1] * 256);
            // The masked bits are kept unshifted, so these hold 8 or 0 and 16 or 0.
            IntersectionPlan = (databytes[2] & 8);
            OffsetPlan = (databytes[2] & 16);
        }

        public int getSite() {
            return SiteID;
        }
    }

    /**
     * Only code is set by the constructor; every other field starts as null or zero.
     */
    public static class IntersectionStatusAlarms {

        public final EVLSiteAlarmAndStatusEnum code;

        IntersectionStatusAlarms(EVLSiteAlarmAndStatusEnum c) {
            code = c;
        }

        public int[] detectors;
        public int newLampMode;
        public String lampFault;
        public Boolean IntersectionFallback, p1DemandOrWalk;
        public RamUpdateEnum ramUpdate;
        public String commError;
    }
    
    enum RamUpdateEnum {
        COMPLETED, SUCCESS, FAILED
    }

    public static class CentralManagerStatus_1F extends EVLRecordType {

        public SystemAlarmEnum saEnum;

        public final StringBuilder RegionName = new StringBuilder();

        protected void initFromDataBytes() {

            // Low five bits of the first data byte; codes 6 and up leave saEnum null, since
            // SystemAlarmEnum has six constants.
            int code = databytes[0] & 31;

            if (code < SystemAlarmEnum.values().length) {
                saEnum = SystemAlarmEnum.values()[code];
            }
            // For codes below 8 the remaining bytes hold the region name.
            if (code < 8) {
                for (int i = 1; i < databytes.length; i++) {
                    RegionName.append((char) databytes[i]);
                }
            }
        }
    }

    /**
     * Constant order matters: the ordinal equals the code decoded in CentralManagerStatus_1F.
     */
    public enum SystemAlarmEnum {
        CarrierFailure, CarrierOK, WatchdogFailure, WatchdogOK, CommunicationsFailure, CommunicationsOK
    }
}
