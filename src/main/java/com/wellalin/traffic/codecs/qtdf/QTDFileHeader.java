/*
 * Holds the header lines of a QTDF file: site, description, GPS point, lane count, recording start
 * and end, and the metadata and status-report layouts declared by TYPE. setHeader writes these
 * into a RawTrafficDataHeader, declaring the vehicle and axle fields the records fill, and the
 * mass fields only after setWM. Value lines are sized from the declared layouts. createSR_Factory
 * finds a manufacturer-specific factory by reflection, and that factory turns status-report values
 * into typed objects.
 */
package com.wellalin.traffic.codecs.qtdf;

import solvedex.traffic.formats.AxleFieldsEnum;
import solvedex.traffic.formats.LatLongCoordinate;
import solvedex.traffic.formats.RawFmtUtils;
import solvedex.traffic.formats.RawTrafficData;
import solvedex.traffic.formats.RawTrafficDataHeader;
import solvedex.traffic.formats.StationLabelElementField;
import solvedex.traffic.formats.TallyDurationEnum;
import solvedex.traffic.formats.VehicleFieldsEnum;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class QTDFileHeader {
    /**
     * Keyed by TYPE, so declaring the same TYPE again replaces the earlier layout.
     */
    protected final java.util.Map<Integer,METADATA> MDRecs
        =new java.util.HashMap();

    protected final java.util.Map<Integer,STATUSREPORT> SRRecs
        =new java.util.HashMap();

    public String SITE;
    public String DESC;

    private final LatLongCoordinate SG=new LatLongCoordinate();
    public int LLCT;
    /**
     * Both arrays hold year, 0-based month, day, hour and minute as stored by setDATE, and they
     * stay zero until it is called.
     */
    private final int[] start=new int[5];
    private final int[] end=new int[5];
    public long getStartTime() {
        return toTime(start);
    }
    public long getEndTime() {
        return toTime(end);
    }
    private long toTime(int[] time) {
        // Only the minute is set on top of the calendar built from year, month, day and hour.
        GregorianCalendar gc=RawFmtUtils.newGregorianCalendar(time[0],time[1],time[2],time[3]);
        gc.set(Calendar.MINUTE,time[4]);
        return gc.getTimeInMillis();        
    }
    public void setDATE(int startYear,int startMonthJaneEq1,int startDate,
        int startHour,int startMinute,
        int endYear,int endMonthJaneEq1,int endDate,
        int endHour,int endMinute) {
        start[0]=startYear;
        // The incoming month is 1-based and is stored 0-based for GregorianCalendar.
        start[1]=startMonthJaneEq1-1;
        start[2]=startDate;
        start[3]=startHour;
        start[4]=startMinute;
        end[0]=endYear;
        end[1]=endMonthJaneEq1-1;
        end[2]=endDate;
        end[3]=endHour;
        end[4]=endMinute;
        
        
    }
    
    protected void setHeader(RawTrafficDataHeader result) {
        result.S.SI.set(this.SITE);
        result.S.SL.addStationLabel(StationLabelElementField.description,DESC);
        // A zero start year means setDATE was not called, so the station's recording range is left
        // unset.
        if (start[0]>0)
            result.S.SR.set(this.getStartTime(),this.getEndTime());
        for (int ll=0;ll<LLCT;ll++) {
            result.S.addChannel(ll+1);
        }
        if (SG.isSet()) {
            result.S.SG.point.setFrom(SG);
        }
       
        result.VV.addField(VehicleFieldsEnum.vclass); // classif
        result.VV.addField(VehicleFieldsEnum.speed); //speed
        result.VV.addField(VehicleFieldsEnum.naxles); //naxles
        result.VV.addField(VehicleFieldsEnum.gpattern); //gpattern

        result.VA.addField(AxleFieldsEnum.aspace);
        // setWM must be called before setHeader for the mass fields to be declared, because
        // hasMass is read only here.
        if (hasMass) {
            result.VV.addField(VehicleFieldsEnum.mass);
            result.VA.addField(AxleFieldsEnum.amass);
        }

        result.T.TD=TallyDurationEnum.off; // default - can add other values
        // Every file gets 12 ixdalin94 classes regardless of setTM.
        result.T.TC.setAll("ixdalin94",12,-1); // default - can add other values

    }

    /** Declare each type of metadata that can be provided
     * with vehicle records (CV lines)
     */
    public METADATA addMD(int TYPE,String MANUFACTURER,int numFields) {
        METADATA result=new METADATA(TYPE,MANUFACTURER,numFields);
        MDRecs.put(TYPE,result);
        return result;
    }

    /** Declare each type of metadata that can be provided
     * as a status report (SR lines)
     */
    public STATUSREPORT addSR(int TYPE,String MANUFACTURER,int numFields) {
        STATUSREPORT result=new STATUSREPORT(TYPE,MANUFACTURER,numFields);
        SRRecs.put(TYPE,result);
        return result;
    }

    /** Set GPS coordinate. The datum is ignored.
     */
    public void setGPSC(double lat,double lng,String DATUM) {
        // Only latitude and longitude are kept, and setHeader copies the point only when SG
        // reports it is set.
        SG.latitude=lat;
        SG.longitude=lng;
    }

    public void addLane(int LL,int NN,int D) {}
    public void setTM(int numClasses,int periodMins) {}
    public void setVC(int first,int second) {}
    private boolean hasMass=false;
    public void setWM() {
        hasMass=true;
    }
    public void setCV() {}

    public void setFILE(int channelID,String fileName) {

    }

    /** Implementation currently ignores this value
     */
    public void setCERT(String value) {
    
    }

    /** Extra data header line. Can be a CV line, or SR line 
     * 
     */
    public abstract class ExtraDataHeader {
        public final int TYPE;
        /**
         * The titles length is fixed at numFields, so setTitle with an index outside 0 to
         * numFields-1 throws ArrayIndexOutOfBoundsException.
         */
        public final String[] titles;
        public final String manufacturer;

        public ExtraDataHeader(int tp,String mfct,int numFields) {
            TYPE=tp;
            titles=new String[numFields];
            manufacturer=mfct;
        }
        public void setTitle(int index,String value) {
            titles[index]=value;
        }
    }

    /**
     * These are inner classes, so instances need an enclosing QTDFileHeader and are created
     * through addMD and addSR.
     */
    public class METADATA extends ExtraDataHeader {
        public METADATA(int type,String manufacturer,int numFields) {
            super(type,manufacturer,numFields);
        }
    }
    public class STATUSREPORT extends ExtraDataHeader {
        public STATUSREPORT(int tp,String mf,int numFields) {
            super(tp,mf,numFields);
        }
    }

    /** Extra data value line, can correspond to a CV line, or SR line
     * 
     */
    public static abstract class ExtraDataValue {
        public final String[] values;

        protected final ExtraDataHeader header;

        public ExtraDataValue(ExtraDataHeader h) {
            this.header=h;
            // One value slot is made per title, sized from the header at construction time.
            values=new String[h.titles.length];
        }

        public void setField(int f,String value) {
            values[f]=value;
        }

        public String toString() {
            StringBuilder result=new StringBuilder();
            // Prints space-separated title=value pairs; for example, titles A and B with values 1
            // and null give "A=1 B=".
            for (int i=0;i<header.titles.length;i++) {
                if (result.length()>0)
                    result.append(" ");
                result.append(header.titles[i]);
                result.append('=');
                if (values[i]!=null)
                    result.append(values[i]);
            }
            return result.toString();
        }
    }
    
        

    /**
     * Implemented per manufacturer: create builds a typed value for a TYPE, and
     * createValueAssignment returns the step that writes the collected reports into
     * RawTrafficData.
     */
    public interface SR_Factory {
        public STATUSREPORTValue.WK_SRValue create(int type);
        public java.util.function.BiConsumer<java.util.List<STATUSREPORTValue>,RawTrafficData> createValueAssignment();
    }
    
    /** Loads the manufacturer's factory by class name, or null if none is found */
    public SR_Factory createSR_Factory(STATUSREPORT header) {
        // The name joins this object's runtime package with the lower-cased manufacturer; for
        // example, "ETG" gives the etg subpackage's STATUSREPORTFactory. Because the name is built
        // outside the try, a null manufacturer throws.
        String className=this.getClass().getPackage().getName()+"."
            +header.manufacturer.toLowerCase()+".STATUSREPORTFactory";
        try {
            return (SR_Factory) Class.forName(className).newInstance();
        }
        catch (Exception e) {
            // A missing class, a failed instantiation, or a class that is not an SR_Factory all
            // end here as null.
            return null;
        }        
    }
    
    public void applySRValues(STATUSREPORTValue SR) throws Exception {
        SR_Factory sr=this.createSR_Factory(SR.getHeader());
        if (sr==null)
            return;
        // A fresh factory is made for each value, and wkValue stays null when it knows no class
        // for this TYPE; parse failures from setValues propagate to the caller.
        SR.wkValue=sr.create(SR.getHeader().TYPE);
        if (SR.wkValue!=null) {
            SR.wkValue.setValues(SR.values);
        }
    }
    

}
