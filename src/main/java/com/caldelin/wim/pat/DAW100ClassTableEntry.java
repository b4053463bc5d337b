package com.caldelin.wim.pat;

import com.wellalin.traffic.common.VehicleClassification;
import com.wellalin.traffic.udvclass.UDVClassRule_ExtraAxleInfo;

/**an entry in the DAW class table file */
public class DAW100ClassTableEntry extends VehicleClassification
{
    /**The class label*/
    public int Class;

    public DAW100ClassTableEntry() {
		super("");
        // Sized 50 and indexed by axle number; classification reads index 1 up to the axle count
        // minus one.
        Distances_Low = new int[50];
        Distances_High = new int[50];
	}

	
    @Override
    final public String getName() {
        return Integer.toString(Class);
    }
    
    
    //axle spacing limits, indexed by axle number
    int []Distances_Low; 
    int []Distances_High;    
    int numSpacings = 0;
    
    
    // detuning_flatness limits the minimum detuning relative to the maximum:
    //    0   = No ratio check
    //    x   = minimum detuning must be below x percent of the maximum detuning
    int Detuning_Flatness; 

    int GrossWeight_Low;
    int GrossWeight_High;
    int OverallLength_Low;
    int OverallLength_High;    
    int max_allowed_gross_weight;
    int Detuning_Low;
    int Detuning_High;    
    
    public UDVClassRule_ExtraAxleInfo toExtraInfo() {
        UDVClassRule_ExtraAxleInfo result = new UDVClassRule_ExtraAxleInfo(numSpacings, 0);
        
        // Spacings are divided by 100, and each axle gets an equal share of the gross limits in
        // thousands: a low limit of 20000 over 4 axles gives 5.0. The integer division runs first,
        // so 20003 also gives 5.0.
        for (int i=0;i<(numSpacings+1);i++) 
        {
            if (i>0) {
                result.minLength[i-1] = Distances_Low[i  ] / 100.0;
                result.maxLength[i-1] = Distances_High[i ] / 100.0;
            }
            
        	result.minMass[i] = GrossWeight_Low / (numSpacings+1) / 1000.0;
        	result.maxMass[i] = GrossWeight_High / (numSpacings+1) / 1000.0;
        }
        
        return result;
    }

}
