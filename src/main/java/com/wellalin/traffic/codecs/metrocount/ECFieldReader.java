/*
 * Reads and writes named header fields of a RawTrafficDataHeader through the ECField enum. Each
 * constant knows where its value lives in the header (the station ST, a station label, a station
 * equipment record, the channel 1 record, or a free-form station record keyed by the constant's
 * own name) and how to fill it from ECOProducer.ReadableData. apply looks the field up by exact
 * constant name, so the name must match including case, and an unknown name throws
 * IllegalArgumentException. Numeric fields come back converted, with 0 as the fallback for absent
 * or unreadable values.
 */
package com.wellalin.traffic.codecs.metrocount;

import solvedex.traffic.formats.EquipmentChannelElementField;
import solvedex.traffic.formats.EquipmentStationElementField;
import solvedex.traffic.formats.RawTrafficDataHeader;
import solvedex.traffic.formats.StationLabelElementField;

import java.util.function.BiFunction;

public class ECFieldReader implements BiFunction<RawTrafficDataHeader, String, Object> {

    enum ECField {
            ST {
                @Override public String get(RawTrafficDataHeader header) {
                    return header.S.ST;
                }
                @Override public void setFromReadableData(RawTrafficDataHeader result, ECOProducer.ReadableData data) {
                    result.S.ST = data.operator;
                }

            }
           ,description {
                @Override public String get(RawTrafficDataHeader header) {
                    return header.S.SL.getStationLabel(StationLabelElementField.description);
                }
                @Override public void setFromReadableData(RawTrafficDataHeader result, ECOProducer.ReadableData data) {
                    result.S.SL.addStationLabel(StationLabelElementField.description, data.desc);
                }


           }
           ,counterid {
                @Override public Object get(RawTrafficDataHeader header) {
                    return header.S.SE.getStationRec(EquipmentStationElementField.counterid);
                }
                @Override public void setFromReadableData(RawTrafficDataHeader result, ECOProducer.ReadableData data) {
                    result.S.SE.addStationRec(EquipmentStationElementField.counterid, data.serial);
                }

           }
           ,sensorspacing {
                @Override public Object get(RawTrafficDataHeader header) {
                    return asDouble(header.S.SE.getChannelRec(1, EquipmentChannelElementField.sensorspacing));
                }
                @Override public void setFromReadableData(RawTrafficDataHeader result, ECOProducer.ReadableData data) {
                    // Stored in metres converted from millimetres, e.g. 1500 becomes 1.5; get
                    // reads it back from channel 1.
                    result.S.SE.addChannelRec(EquipmentChannelElementField.sensorspacing, 1, (double)data.detSpacingMM / 1000d);
                }

           }
           ,memoryu {
                @Override public Object get(RawTrafficDataHeader header) {
                    // The constant's name is the record key for both get and set, so renaming a
                    // constant changes which stored value it finds.
                    return asLong(header.S.SE.getStationRecXX(name()));
                }
                @Override public void setFromReadableData(RawTrafficDataHeader result, ECOProducer.ReadableData data) {
                    result.S.SE.addStationRecXX(name(), data.getMemUsed());
                }

           }
           ,memoryt {
                @Override public Object get(RawTrafficDataHeader header) {
                    return asLong(header.S.SE.getStationRecXX(name()));
                }
                @Override public void setFromReadableData(RawTrafficDataHeader result, ECOProducer.ReadableData data) {
                    result.S.SE.addStationRecXX(name(), data.getMemTotal());
                }

           }
           ,batterym {
                @Override public Object get(RawTrafficDataHeader header) {
                    return asDouble(header.S.SE.getStationRecXX(name()));
                }
                @Override public void setFromReadableData(RawTrafficDataHeader result, ECOProducer.ReadableData data) {
                    result.S.SE.addStationRecXX(name(), data.batteryM);
                }

           }
           ,batteryr {
                @Override public Object get(RawTrafficDataHeader header) {
                    return asDouble(header.S.SE.getStationRecXX(name()));
                }
                @Override public void setFromReadableData(RawTrafficDataHeader result, ECOProducer.ReadableData data) {
                    result.S.SE.addStationRecXX(name(), data.batteryR);
                }

           }
           ,signature {
                @Override public Object get(RawTrafficDataHeader header) {
                    return header.S.SE.getStationRecXX(name());
                }
                @Override public void setFromReadableData(RawTrafficDataHeader result, ECOProducer.ReadableData data) {
                    result.S.SE.addStationRecXX(name(), data.signature);
                }

           }
        ;

        /**
         * Parses through Double so fractional text truncates, e.g. "12.7" gives 12; null or
         * unparsable text gives 0.
         */
        protected Long asLong(String value) {
            try {
               if (value != null) return Double.valueOf(value).longValue();
            }
            catch (Exception ex) { }
               return 0l;
        }

        /**
         * Returns 0.0 for null or unparsable text instead of failing.
         */
        protected Double asDouble(String value) {
            try {
               if (value != null) return Double.parseDouble(value);
            }
            catch (Exception ex) { }
               return 0d;
        }

        /**
         * Each constant supplies the header location it reads from and the matching conversion.
         */
        public abstract Object get(RawTrafficDataHeader header);
        /**
         * Each constant copies its value from the readable data into the header, writing to the
         * same place get reads from.
         */
        public abstract void setFromReadableData(RawTrafficDataHeader result, ECOProducer.ReadableData data);
    }

    /**
     * Dispatches on the exact constant name given as the field name.
     */
    @Override public Object apply(RawTrafficDataHeader header, String fieldName) {
        return ECField.valueOf(fieldName).get(header);
    }
}
