/*
 * Holds one vehicle record from the vendor's data and converts it into a common Vehicle. Decoders
 * fill the public fields directly or through the setters. The speed, speed-error and axle setters
 * also raise entries in a private flag array indexed by the nested enum's ordinals. toVehicle
 * copies the fields across, scales length, axle masses and spacings, and packs the flags into a
 * vendor status code, so every setter must run before it.
 */
package com.wellalin.traffic.codecs.etg;

import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleStatusRecord;
import com.wellalin.traffic.common.VehicleStatusRecordEnum;
import com.wellalin.traffic.filters.TrafficFileDecoder;

import solvedex.traffic.formats.TimedObject;

public class ETCServerCard_VEHICLE implements TrafficFileDecoder.VehicleRecordBuilder,TimedObject {

    public VEHICLE_DATA_TYPE dataType;
    /**
     * There is one slot per enum constant, found through getBit, which returns the ordinal. Flags
     * are only ever set to true, so once a flag is raised the record keeps it.
     */
    private final boolean[] flags = new boolean[ETG_StatusRecordEnum.values().length];
    
    /**
     * These are the status conditions a record can raise; hasZeroAxles and hasSpeedError both
     * count as class issues.
     */
    public static enum ETG_StatusRecordEnum implements VehicleStatusRecordEnum {
        isReverse, hasZeroAxles, hasSpeedError;

        @Override
        public boolean isReverse() {
            return this == isReverse;
        }

        @Override
        public boolean isStraddling() {
            return false;
        }

        @Override
        public boolean isWeightIssue() {
            return false;
        }

        @Override
        public boolean isClassIssue() {
            return this == hasZeroAxles
                    || this == hasSpeedError;
        }

        @Override
        public String getId() {
            return name();
        }

        @Override
        public String getDescription() {
            return getId();
        }

        @Override
        public int getBit() {
            return ordinal();
        }

        @Override
        public VehicleStatusRecordEnum[] getAll() {            
            return values();
        }            
    }    

    //--------------------------------------------------------------------
    public long RecordID;
    
    public long Time;

    @Override
    public long getTime() {
        return Time;
    }
    
    public int Lane;
    
    public int Speed;
    
    /**
     * Flags R E V E R S E  
     * @param value
     */
    public void setSpeed(int value) {
        // A negative speed marks reverse travel: -45 stores Speed 45 and raises isReverse.
        // Assigning the public field directly skips this check.
        if(value < 0) {
            Speed = -value;
            flags[ETG_StatusRecordEnum.isReverse.getBit()] = true;
        }
        else 
            Speed = value;
    }

    public int Length;
    public int Headway;    
    
    public int Speed_Error;

    /**
     * Flags ERROR
     * @param value
     */
    public void setSpeed_Error(int value) {
        Speed_Error = value;
        // The test is strictly greater than 10: a value of 10 raises no flag, while 11 raises
        // hasSpeedError.
        if(value > 10)
            flags[ETG_StatusRecordEnum.hasSpeedError.getBit()] = true;
    }
        
    //---ADT
    public int Loop_Class;

    //--AVC/WIM
    public int Axle_Class;    

    //both
    public int Axles;
    public int Groups;
    public String Group_Config;  

    /**
     * Flags NO AXLES
     * @param ax
     * @param gr
     */
    public void setAxlesAndGroups(int ax, int gr) {
        Axles = ax;
        // Only the axle count is checked; a zero group count raises nothing.
        if(ax == 0)
            flags[ETG_StatusRecordEnum.hasZeroAxles.getBit()] = true;
        Groups = gr;
    }
    
    //for WIM
    public final int[] Axle_Sp_x24 = new int[24];
    public int Front_Axle_Sp;  //spacing between the front two axles
     
    public int Weight_Class;
    public long Gross_Weight;
    public final long[] Group_Weight_x9 = new long[9];
    
    /**
     * Returns true as soon as any group or axle weight is positive, so a record with only zero or
     * negative weights reports no weight.
     */
    public boolean hasWeight() {
        for(long l : this.Group_Weight_x9) {
            if(l > 0)
            return true;
        }
        for(long l : this.Axle_Weight_x25) {
            if(l > 0)
            return true;
        }
        return false;
    }
    
    public final long[] Axle_Weight_x25 = new long[25];
    
    public final long[] Raw_readings_leading = new long[50];
    public final long[] Raw_readings_lagging = new long[50];

    public void correctWeights(double weightAdjustment) {
        // Each weight is multiplied and cast back, which truncates toward zero: 1234 times 0.9
        // gives 1110.6 and stores 1110. Raw leading and lagging readings are not scaled.
        this.Gross_Weight = (long) (this.Gross_Weight * weightAdjustment);

        for(int i = 0; i  < this.Axle_Weight_x25.length; i++) {
            this.Axle_Weight_x25[i] = (long) (this.Axle_Weight_x25[i] * weightAdjustment);
        }

        for(int i = 0; i  < this.Group_Weight_x9.length; i++) {
            this.Group_Weight_x9[i] = (long) (this.Group_Weight_x9[i] * weightAdjustment);
        }
    }
    
    private double WEIGHT_SCALE_FACTOR = 1000d;
    public int[] Static_Factors;    
    public int[] Dynamic_Factors;    
    
    public int Sensor_Clip;    
    public int Lane_Pos;
    public int Track_Width;
    
    public int Tyre_Config;
    
    public int[] Temperature = new int[2];
    
    public void setSensors(int value) {
        this.Static_Factors = new int[value];
        this.Dynamic_Factors = new int[value];
    }

    public int Sensors() {
        // Static_Factors is null until setSensors runs, so this must not be called before it.
        return Static_Factors.length;
    }

    @Override
    public Vehicle toVehicle() {
        // The loop below indexes the 25-entry weight array and the 24-entry spacing array by axle,
        // so Axles must not exceed 25.
        Vehicle result = new Vehicle(this.Axles);
        result.setSrcRec(this);

        result.setId(RecordID);
        result.setTime(getTime());
        result.setChannel(Lane);
        result.setSpeed(Speed);
        result.setTemperatureSurface(Temperature[0]);

        result.setVehicleClass(Axle_Class);
        
        result.setVehicleClass2(Loop_Class);
        
        // Length is divided by 10: 453 becomes 45.3.
        result.setLength(Length / 10d);
        result.setVendorstatus(VehicleStatusRecord.computeCode(flags));
        for(int a = 0; a < Axles; a++) {
            // Axle mass is the stored weight divided by 1000, so 8200 becomes 8.2. The spacing for
            // axle a comes from slot a-1.
            result.getAxle(a).setMass(Axle_Weight_x25[a] / WEIGHT_SCALE_FACTOR);
            if(a > 0) {
                //the first axle has no spacing
                result.getAxle(a).setSpacing(this.Axle_Sp_x24[a-1] / 1000d);
            }
        }
        
        return result;
    }    
}
