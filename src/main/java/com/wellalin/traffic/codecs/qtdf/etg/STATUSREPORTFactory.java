/*
 * Maps ETG status-report TYPE numbers by reflection to DATA_SR_ classes in this package. It also
 * supplies the step that applies the parsed reports to RawTrafficData. That step attaches type 5
 * temperatures to vehicles by hour and turns the other typed reports, except type 4, into
 * monitoring events.
 */
package com.wellalin.traffic.codecs.qtdf.etg;

import com.wellalin.traffic.codecs.qtdf.QTDFileHeader;
import com.wellalin.traffic.codecs.qtdf.STATUSREPORTValue;

import solvedex.traffic.formats.MonitoringEventRec;
import solvedex.traffic.formats.RawFmtUtils;
import solvedex.traffic.formats.RawTrafficData;
import solvedex.traffic.formats.VehicleFieldsEnum;
import solvedex.traffic.formats.VehicleRec;

import java.util.HashMap;
import java.util.List;
import java.util.function.BiConsumer;

/** Factory of extra data values for ETG status reports. Types without
 * a matching DATA_SR_ class are ignored.
 */

public class STATUSREPORTFactory implements QTDFileHeader.SR_Factory {
    public STATUSREPORTValue.WK_SRValue create(int TYPE) {
        // Pads below 100 to three digits: TYPE 5 gives DATA_SR_005 and TYPE 12 gives DATA_SR_012.
        String CODE=TYPE<10?"00"+TYPE:"0"+TYPE;
        String className=this.getClass().getPackage().getName()+".DATA_SR_"+CODE;
        try {
            ETG_DATA_SR_Extension result= (ETG_DATA_SR_Extension) Class.forName(className).newInstance();
            result.TYPE=TYPE;
            return result;
        }
        catch (Throwable e) {
            // Any failure, including a missing class or one that is not an ETG_DATA_SR_Extension,
            // gives null.
            return null;
        }
    }

    static class Assign_ETG_SRValues
        implements BiConsumer<List<STATUSREPORTValue>,RawTrafficData> {

        private String getTimeStr(long time) {
            // Keeps the first 13 characters of the formatted time; in ISO 8601 extended form that
            // is the date plus the hour, so times within one hour share a key.
            return RawFmtUtils.ISO8601_format(time).substring(0,13);
        }

        public void accept(List<STATUSREPORTValue> inputs,RawTrafficData target) {
            boolean hasTemperatures=false;
            // One report is kept per hour key, and a later type 5 report in the same hour replaces
            // an earlier one.
            HashMap<String,DATA_SR_005> temperatures=new HashMap();
            for (STATUSREPORTValue SR : inputs) {
                if (SR.wkValue instanceof DATA_SR_005) {
                    DATA_SR_005 d=(DATA_SR_005)SR.wkValue;
                    String timeStr=getTimeStr(d.getTime());
                    temperatures.put(timeStr,d);
                    hasTemperatures=true;
                }
            }

            // The temperature fields are declared once, and only when at least one type 5 report
            // exists.
            if (hasTemperatures) {
                target.header.VV.addField(VehicleFieldsEnum.tempair);
                target.header.VV.addField(VehicleFieldsEnum.tempsurf);
            }

            // Vehicles with no type 5 report in their hour keep their temperatures untouched.
            for (VehicleRec veh : target.observations()) {
                String timeStr=this.getTimeStr(veh.getTime());
                DATA_SR_005 tempr=temperatures.get(timeStr);
                if (tempr!=null) {
                    veh.getTemperature().cabinet.set(tempr.CAB_TEMP);
                    veh.getTemperature().surface.set(tempr.ROAD_TEMP);
                }
            }

            // Reports with no typed value, of type 4 or 5, or with a non-positive time are not
            // turned into monitoring events.
            for (STATUSREPORTValue SR : inputs) {
                if (SR.wkValue!=null
                    && !(SR.wkValue instanceof DATA_SR_005)
                    && !(SR.wkValue instanceof DATA_SR_004)) {
                    long time=SR.wkValue.getTime();
                    if (time>0) {
                        MonitoringEventRec m=MonitoringEventRec.createNoTZ(time);
                        m.text=SR.wkValue.toEventString();
                        target.addMonitoringEvent(m);
                    }
                }
            }

        };
    }

    public java.util.function.BiConsumer<List<STATUSREPORTValue>,RawTrafficData> createValueAssignment() {
        return new Assign_ETG_SRValues();
    }
}
