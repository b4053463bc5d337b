/*
 * Collects the vehicle records and status-report lines of one QTDF file and converts them into a
 * RawTrafficData. addCV and addWM build a VehicleRec from a timestamp and a digit string of axle
 * groups, and append it to vehs. addMD attaches metadata to the most recently added vehicle, so
 * metadata lines must follow their vehicle line. toGCF copies HEADER into the target, adds the
 * vehicles in insertion order, and lets the manufacturer's factory apply the collected status
 * reports.
 */
package com.wellalin.traffic.codecs.qtdf;

import solvedex.traffic.formats.RawFmtUtils;
import solvedex.traffic.formats.RawTrafficData;
import solvedex.traffic.formats.RawTrafficDataFilename;
import solvedex.traffic.formats.RawTrafficDataPlusFilename;
import solvedex.traffic.formats.VehicleRec;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class QTDFile {

    public final QTDFileHeader HEADER=new QTDFileHeader();

    /**
     * Pairs a vehicle with the METADATA values that QTDFile.addMD attaches to it.
     */
    public static class VehicleRecPlusMetadata {
        public final VehicleRec vehicle;
        public VehicleRecPlusMetadata(VehicleRec vr) {
            vehicle=vr;
        }
        public final java.util.List<METADATAValue> MDValues=new java.util.ArrayList();
        
        protected String error;
    }

    public final java.util.List<VehicleRecPlusMetadata> vehs=new java.util.ArrayList();
    /**
     * Target of addMD; replaced by each addCV call and null until the first one.
     */
    private VehicleRecPlusMetadata lastVehicleRec;

    public final java.util.List<STATUSREPORTValue> SRValues=new java.util.ArrayList();

    public static class METADATAValue extends QTDFileHeader.ExtraDataValue {
        public METADATAValue(QTDFileHeader.ExtraDataHeader h) {
            super(h);
        }
    }

    public VehicleRecPlusMetadata addCV(int yyyy,int MMJanEq1,int date,int HH,int Minute,int Second,int MSec,
        int LL,int ARClass,String VehConfig,int speedKph) {
        // The month arrives 1-based and is shifted to Calendar's 0-based month.
        GregorianCalendar gc=RawFmtUtils.newGregorianCalendar(yyyy,MMJanEq1-1,date,HH);
        gc.set(Calendar.MINUTE,Minute);
        gc.set(Calendar.SECOND,Second);
        gc.set(Calendar.MILLISECOND,MSec);
        VehicleRec rec=VehicleRec.createNoTZ(LL,gc.getTimeInMillis());
        rec.setTCValue(ARClass);
        int naxles=0;
        // Each character of VehConfig is one group's axle count, so a non-digit character throws
        // NumberFormatException; for example, "123" gives groups 1, 2 and 3 and naxles 6.
        int[] groups=new int[VehConfig.length()];
        for (int i=0;i<VehConfig.length();i++) {
            groups[i]+=Integer.parseInt(VehConfig.substring(i,i+1));
            naxles+=groups[i];
        }
        rec.naxles=naxles;
        int fromAxle=0;
        // Groups take consecutive 0-based axle indices: for "123" they span axles 0–0, 1–2 and
        // 3–5, and a "0" digit adds neither axles nor a group.
        for (int g=0;g<groups.length;g++) {
            if (groups[g]>0) {
                for (int axle=0;axle<groups[g];axle++) {
                    rec.addAxle();
                }
                rec.addGroup(fromAxle,fromAxle+groups[g]-1);
                fromAxle=fromAxle+groups[g];
            }
        }
        rec.speedKph=speedKph;
        lastVehicleRec=new VehicleRecPlusMetadata(rec);
        vehs.add(lastVehicleRec);
        return lastVehicleRec;
    }

    public VehicleRecPlusMetadata addWM(int yyyy,int MMJanEq1,int date,int HH,int Minute,int Second,int MSec,
        int LL,int ARClass,String VehConfig,int speedKph) {
        // Builds the same record as addCV and stores no mass on it.
        return addCV(yyyy,MMJanEq1,date,HH,Minute,Second,MSec,LL,ARClass,VehConfig,speedKph);
    }
    
    public METADATAValue addMD(int ID) {
        // ID must have been declared through HEADER.addMD, because HashMap.get yields null
        // otherwise and the value constructor reads that header's titles; with no preceding
        // vehicle, the value is only returned.
        METADATAValue result=new METADATAValue(HEADER.MDRecs.get(ID));
        if (lastVehicleRec!=null)
            lastVehicleRec.MDValues.add(result);
        return result;
    }

    public STATUSREPORTValue addSR(int ID) {
        STATUSREPORTValue result=new STATUSREPORTValue(HEADER.SRRecs.get(ID));
        SRValues.add(result);
        return result;
    }
    
    public String checkSum;

    public RawTrafficDataPlusFilename toGCF(RawTrafficData rtd) {
        HEADER.setHeader(rtd.header);
        RawTrafficDataFilename fn=new RawTrafficDataFilename();
        // Station ID and start date are read back from the header that setHeader just filled, and
        // its start time is set only when HEADER's start year is positive.
        fn.setStationID(rtd.header.S.SI.getValue());
        fn.setStartDate(RawFmtUtils.newGregorianCalendar(rtd.header.S.SR.getStartTime()));
        for (VehicleRecPlusMetadata vr : vehs) {
            rtd.addObservation(vr.vehicle);
        }
        if (SRValues.size()>0) {
            // Only the first status report's manufacturer picks the factory, and each value's
            // wkValue must already be filled by HEADER.applySRValues for the assignment to use it.
            QTDFileHeader.SR_Factory f=HEADER.createSR_Factory(SRValues.get(0).getHeader());
            if (f!=null) {
                java.util.function.BiConsumer<List<STATUSREPORTValue>,RawTrafficData> bc
                    =f.createValueAssignment();
                if (bc!=null)
                    bc.accept(SRValues,rtd);
            }
        }
        return new RawTrafficDataPlusFilename(rtd,fn);
    }


}
