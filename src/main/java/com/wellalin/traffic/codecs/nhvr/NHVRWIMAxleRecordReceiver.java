/*
 * Groups consecutive parsed rows that share a WIM_ID into one vehicle, and adds each vehicle as an
 * observation to the RawTrafficData built in the constructor. test is called once per row; when
 * the WIM_ID changes, the buffered rows are turned into a VehicleRec with axles by
 * buildCurrentVehicle, and close flushes the final buffer. Each built vehicle also counts one axle
 * ordering in axleOrderCount, and the callback is given the running vehicle count at every
 * multiple of 10000. Classification strings that match no NHVRClassificationEnum constant are
 * gathered in MISSED_classifications.
 */
package com.wellalin.traffic.codecs.nhvr;

import com.wellalin.traffic.codecs.nhvr.NHVRWIMDBDecoder.NHVR_ExcelRec;
import com.wellalin.traffic.codecs.nhvr.NHVRWIMDBDecoder.TBS_AXLE;
import com.ixnovia.apputils.Nullifier;

import solvedex.traffic.formats.AxleFieldsEnum;
import solvedex.traffic.formats.AxleRec;
import solvedex.traffic.formats.RawTrafficData;
import solvedex.traffic.formats.VehicleFieldsEnum;
import solvedex.traffic.formats.VehicleRec;
import solvedex.traffic.formats.WKClassificationSystemName;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Takes the records from each AXLE into each VEHICLE and converts into a raw traffic data normalised vehicle
 */
public class NHVRWIMAxleRecordReceiver implements Predicate<NHVR_ExcelRec>, AutoCloseable {
    /**
     * Output that builds up across calls; the constructor fixes its header field layout, and
     * buildCurrentVehicle appends each finished vehicle.
     */
    final RawTrafficData gcf;
    final Predicate<Object> callback;
    /**
     * Starts at -1, so the first row always calls buildCurrentVehicle, which returns false because
     * the buffer is still empty.
     */
    long lastWIM_ID = -1;
    public final Set<String> MISSED_classifications = new HashSet<String>();
    
    /**
     * One counter per ordering constant, indexed by ordinal; each built vehicle increments exactly
     * one of them.
     */
    public int axleOrderCount[] = new int[AxleSequentialOrderingEnum.values().length];
    
    /**
     * The enum has three constants, so this sum is the number of vehicles built so far.
     */
    public int countRecs(){
        return (axleOrderCount[0] + axleOrderCount[1] + axleOrderCount[2]);
    }
    
    /**
     * Rows of the vehicle being assembled; only consecutive rows are merged, so a WIM_ID that
     * reappears later becomes a second vehicle.
     */
    final List<NHVR_ExcelRec> currentAxles = new ArrayList<NHVR_ExcelRec>();

    protected NHVRWIMAxleRecordReceiver(Predicate<Object> cb){
        callback = cb;
        
        gcf = new RawTrafficData();
        
        // Sets the header's classification scheme; decodeAxleFile later loads its classifier from
        // this scheme's rule class name.
        WKClassificationSystemName._ixdalin94.set(gcf.header.T);
        // These vehicle and axle fields are the ones createVehicleRec and buildCurrentVehicle
        // fill.
        gcf.header.VV.addField(VehicleFieldsEnum.vehicleid);
        gcf.header.VV.addField(VehicleFieldsEnum.speed);
        gcf.header.VV.addField(VehicleFieldsEnum.length);
        gcf.header.VV.addField(VehicleFieldsEnum.vclass);
        gcf.header.VV.addField(VehicleFieldsEnum.idtag);
        gcf.header.VA.addField(AxleFieldsEnum.aspace);
        gcf.header.VA.addField(AxleFieldsEnum.amass);
    }
    
    @Override
    public boolean test(NHVR_ExcelRec t) {
        // Flushing before t is added means t starts the new buffer.
        boolean sendUpdate = false;
        if (t.WIM.WIM_ID != lastWIM_ID){
            sendUpdate = buildCurrentVehicle();            
        }
        lastWIM_ID = t.WIM.WIM_ID;
        currentAxles.add(t);
        // sendUpdate is true only when a vehicle was just built, so each multiple is reported
        // once; for example, the 10000th vehicle passes 10000 to the callback, whose answer is
        // returned.
        if (    sendUpdate &&
                (countRecs() % 10000) == 0 &&
                callback != null){
            return callback.test(countRecs());
        }
        return true;
    }
    
    /**
     * Converts a registration state to a state id of form "XX_AU",
     * or "AU" when the state is blank or "UNK".
     * @param s
     * @return 
     */
    private String toStateId(String s){
        s = Nullifier.nullify(s);
        // Example: "VIC" becomes "VIC_AU", while blank or "UNK" becomes "AU".
        if (s == null) return "AU";
        if (s.equals("UNK")) return "AU";
        s = s + "_AU";
        return s;
    }
    
    private VehicleRec createVehicleRec(){
        // The first buffered row supplies lane, time, plate, ID, speed, length and class for the
        // whole vehicle.
        NHVR_ExcelRec r = currentAxles.get(0);
        VehicleRec result = gcf.header.VV.create(r.WIM.LANE, r.getTime());
        result.setLicensePlate(toStateId(r.VEHICLE.REGO_STATE), r.VEHICLE.PLATE);
        result.id = r.WIM.WIM_ID;
        //in KPH
        result.speedKph = ((double)r.WIM.SPEED)/1000d * 3.6d;
        //in metres
        result.lengthMeters = ((double)r.WIM.LENGTH)/1000d;
        result.setTCValue(r.WIM.PAT_CLASS);
        // The lookup only tests whether a constant "_" + CLASSIFICATION exists (for example "X"
        // looks up _X); a failed lookup records the string and leaves the vehicle's class as it
        // is.
        if (r.WIM.CLASSIFICATION != null){
            try {
            NHVRClassificationEnum.valueOf("_" + r.WIM.CLASSIFICATION);
            } catch(Exception ee){
                MISSED_classifications.add(r.WIM.CLASSIFICATION);
            }
        }
        return result;
    }
    
    /**
     * Infers the direction of a vehicle's axle rows from which end has zero spacing.
     */
    enum AxleSequentialOrderingEnum {
        @SuppressWarnings("Convert2Lambda")
        forwards {
            @Override
            public List<NHVR_ExcelRec> sort(List<NHVR_ExcelRec> currentAxles) {
                return currentAxles;
            }
        },
        @SuppressWarnings("Convert2Lambda")
        backwards {
            // Reverses a copy, so currentAxles keeps its received order.
            @Override
            public List<NHVR_ExcelRec> sort(List<NHVR_ExcelRec> currentAxles) {
                { List<NHVR_ExcelRec> r = new ArrayList<NHVR_ExcelRec>(currentAxles); java.util.Collections.reverse(r); return r; }
            }
        },
        @SuppressWarnings("Convert2Lambda")
        unknown {
            @Override
            public List<NHVR_ExcelRec> sort(List<NHVR_ExcelRec> currentAxles) {
                return currentAxles;
            }
        };

        public abstract List<NHVR_ExcelRec> sort(List<NHVR_ExcelRec> currentAxles);        
        
        /**
         * The list must not be empty. The front is checked first: spacings 0, 3200, 1300 give
         * forwards; 1300, 3200, 0 give backwards; no zero at either end gives unknown.
         */
        public static AxleSequentialOrderingEnum get(List<NHVR_ExcelRec> currentAxles){
            if (currentAxles.get(0).AXLE.AXLE_SPACING == 0) return forwards;
            if (currentAxles.get(currentAxles.size() - 1).AXLE.AXLE_SPACING == 0) return backwards;
            return unknown;
        }
    }
    
    private boolean buildCurrentVehicle(){
        // Returns false on an empty buffer, so no vehicle is counted and test sends no update.
        if (currentAxles.size() == 0) return false;
        AxleSequentialOrderingEnum axlesInSequentialOrder = AxleSequentialOrderingEnum.get(currentAxles);
        axleOrderCount[axlesInSequentialOrder.ordinal()] += 1;
        VehicleRec veh = createVehicleRec();
        // A single row carries its axles in WIM.axles (filled by addAxle) rather than in its own
        // AXLE; if that list is empty, the vehicle gets no axles.
        if (currentAxles.size() == 1){
            // use axles in each WIM
            for(TBS_AXLE aa : currentAxles.get(0).WIM.axles){
                AxleRec a = veh.addAxle();
                a.aspaceMeters = ((double)aa.AXLE_SPACING)/1000d;
                a.amassKg = aa.AXLE_MASS;
            }
        } else {
            // With several rows, each row is one axle, put in driving order by the detected
            // ordering.
            List<NHVR_ExcelRec> axles = axlesInSequentialOrder.sort(currentAxles);
            for(NHVR_ExcelRec aa : axles){
                AxleRec a = veh.addAxle();
                a.aspaceMeters = ((double)aa.AXLE.AXLE_SPACING)/1000d;
                a.amassKg = aa.AXLE.AXLE_MASS;
            }
        }
        
        // The first vehicle in a lane registers that channel, and the station ID is set only once,
        // from the first such vehicle.
        if (!gcf.header.S.hasChannel(veh.channelID)) {
            gcf.header.S.addChannel(veh.channelID);
            if (!gcf.header.S.SI.isSet()){
                String stationID = currentAxles.get(0).getStationID();
                gcf.header.S.SI.set(stationID);
            }
        }
        
        gcf.addObservation(veh);
        // Clearing lets the next WIM_ID start fresh and makes a second close do nothing.
        currentAxles.clear();
        return true;
    }

    /**
     * Needed before gcf is read, because test only flushes when the ID changes, so the last
     * vehicle stays buffered until this call.
     */
    @Override
    public void close() {
        // IF some missing records from last vehicle
        buildCurrentVehicle();
    }
}
