package com.caldelin.wim.pat;

import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleClassification;
import com.wellalin.traffic.common.VehicleClassificationSuperType;
import com.wellalin.traffic.filters.VehicleClassifier;

import java.util.ArrayList;
import java.util.Iterator;

/**represents a class table used to classify a DAW 100 vehicle record.
 * The table is held in memory in an usable format. A utility class exists
 * to load this table from disk.
 *
 *          */
public class DAW100ClassTable extends VehicleClassifier
{

    /**value returned when a bin does not match the vehicle record */
    private int False = -1; 
    
    /**
     * Entries in load order; this is the order iterator() returns.
     */
    private ArrayList<DAW100ClassTableEntry> allEntries = new ArrayList<DAW100ClassTableEntry>();
    /**
     * Indexed by axle count (numSpacings + 1); an entry with 39 or more spacings falls outside the
     * 40 slots and add() throws.
     */
    private ArrayList <DAW100ClassTableEntry> []byAxleEntries = new ArrayList[40];
    private boolean []classesUsed = new boolean[100];   
    /**
     * Holds the highest class label added, not a count, so labels 3 and 7 alone give 7.
     */
    private int numberOfClasses = 0;    
    
    /**express the maximum axle entry currently known*/
    private int maxAxleEntry = 0;
 


    @Override
    public boolean hasDescription() {
        return (super.getDescription() != null);
    }


    /**Creates default instance and marks the maximum axle entry to 0. Since this 
     * will change when entries are added to this class, the field is the determinant
     * in terms of searching for matching records */
    public DAW100ClassTable()
    {
        // Every slot gets a list up front, so classify() never meets a null slot for an axle count
        // up to maxAxleEntry.
        for (int x=0;x<byAxleEntries.length;x++)
            byAxleEntries[x] = new ArrayList<DAW100ClassTableEntry>();      

        
        super.setOverrideClassification(true);
    }

    
    public DAW100ClassTable(String fileName) throws Exception
    {
        this();
        load(fileName);
    }

    
    
    /**Loads the table from the specified source */
    public void load(String fileName) throws Exception
    {
        
        ClassTableIO cio = new ClassTableIO();
        cio.readTable(fileName,this);
    }
    
    
    /**adds a class table entry to this class */
    public void add(DAW100ClassTableEntry entry)
    {
        // The class label indexes a 100-slot array, so labels must lie in 0 to 99.
        classesUsed[entry.Class] = true;

        if (entry.Class>numberOfClasses)    numberOfClasses = entry.Class;

        allEntries.add(entry);
        
        int numAxles = entry.numSpacings+1;

        
        byAxleEntries[numAxles].add(entry);
        if (numAxles>maxAxleEntry)          maxAxleEntry = numAxles;
    }
    
    
    
    /**provides an iterator to this class.
     * @return Iterator<DAW100ClassTableEntry>
     */
    public Iterator<DAW100ClassTableEntry> iterator()   {    return allEntries.iterator();   }

    
    
    
    /**determines the class of the DAWVehicleRecord.
     * Returns the value set for unclassified vehicles if no entry matches.
     * @param vehicleRec  */
    
    public int classify(DAWVehicleRecord vehicleRec)
    {
        if (vehicleRec == null)
            return unclassified;    
                
        // Axle counts above maxAxleEntry have no bin, and this check keeps the lookup inside the
        // array.
        if (vehicleRec.getNumaxles() > maxAxleEntry)
            return unclassified;
                    
        
        ArrayList<DAW100ClassTableEntry> data;
        
        data = byAxleEntries[vehicleRec.getNumaxles()];

        
        // Bins are tried in the order they were added and the first match wins, so table order
        // decides overlapping bins.
        for (int i=0;i<data.size();i++)
        {
            DAW100ClassTableEntry bin = data.get(i);
            
            int Class = Class_CheckOneBin(vehicleRec,bin);
            
            if (Class != False) return Class;
        }
        return unclassified;
    }    

    
    
    /**determine the class of the given bin for the vehicle record.
     * Returns False if the dimensions of the DAWVehicleRecord
     * do not match those defined by the bin.
     * @param vehicleRec
     * @param bin
     * @return the class of the bin, or False if it does not match. */
    public int Class_CheckOneBin(DAWVehicleRecord vehicleRec, DAW100ClassTableEntry bin)
    {
        // Spacing j lies between axles j-1 and j; index 0 is skipped, so bin limits start at index
        // 1.
        for (int j=1;j<vehicleRec.getNumaxles();j++)
        {
            if (vehicleRec.getSpacing(j) < bin.Distances_Low[j])    
                return False;

            if (vehicleRec.getSpacing(j) > bin.Distances_High[j])   
                return False;
        }
        
        
        //check detuning limits
        if (bin.Detuning_Low != 0)
        {
            // A detuning limit of zero means no bound on that side.
            if (vehicleRec.MaxDetuning() < bin.Detuning_Low) 
                return False;        
        }

        if (bin.Detuning_High != 0)
        {
            if (vehicleRec.MaxDetuning() > bin.Detuning_High) 
                return False;        
        }            

        if (bin.Detuning_Flatness != 0)
        {
            // With a maximum detuning of 80 and a flatness of 50 the minimum must be under 40, or
            // the bin fails.
            double MinAnst = vehicleRec.MaxDetuning() * bin.Detuning_Flatness / 100;

            if (vehicleRec.MinDetuning >= MinAnst)  return False;
        }

        // A record with no weight (GVM 0 or less) skips both weight limits instead of failing
        // them.
        if (vehicleRec.GVM > 0)
        {
            if (bin.GrossWeight_Low != 0)
            {
                if (vehicleRec.GVM < bin.GrossWeight_Low) return False;
            }                   

            if (bin.GrossWeight_High != 0)
            {
                if (vehicleRec.GVM > bin.GrossWeight_High) return False;
            }
        }

        // The low length limit counts only when positive, the high limit whenever nonzero.
        if (bin.OverallLength_Low > 0)
            if (vehicleRec.LENGTH < bin.OverallLength_Low) return False;


        if (bin.OverallLength_High != 0)
            if (vehicleRec.LENGTH > bin.OverallLength_High) return False;


        return bin.Class;
    }

    
    @Override
    public int getNumberOfClasses() {
        return numberOfClasses;
    }


    @Override
    public int getVehicleClass(Vehicle aVehicle) throws Exception {
        // Throws ClassCastException when the source record is not a DAWVehicleRecord.
        return classify((DAWVehicleRecord)aVehicle.getSrcRec());
    }


    @Override
    public int getVehicleClass2(int vehClass1, Vehicle aVehicle) throws Exception {
        return unclassified;
    }

    /**
     * Defaults to 0, so until it is set every classified label reports combination trucks.
     */
    private int minCV;
    public void setMinCV(int value) {
        minCV = value;
    }
    

    /**
     * Returned when no bin matches; 0 unless changed.
     */
    private int unclassified = 0;
    
    public void setUnclassified(int value) {
        unclassified = value;
    }


	@Override
	public Object getVehicleClassProperty(int vehClass,
			VehicleClassification.VehClassSchemeProperty prop) {
        
        switch (prop) {
        // Axle and wheelbase properties are not derived from the table and report zero.
        case axles_min: return Integer.valueOf(0);
        case axles_max: return Integer.valueOf(0);
        case axles_per_vehicle: return Double.valueOf(0);
        case wbase_min: return Double.valueOf(0);
        case wbase_max: return Double.valueOf(0);
        case class_stype: {
            // The unclassified test comes first, so that label reports error even when it is at or
            // above minCV.
            if (vehClass == unclassified)
                return VehicleClassificationSuperType.error;
            else
            if (vehClass >= minCV) 
                return VehicleClassificationSuperType.combination_trucks;            
            else 
                return VehicleClassificationSuperType.passenger_cars;                        
        }
        default: {
            if (vehClass == unclassified)
                return VehicleClassificationSuperType.error;
            else
            if (vehClass >= minCV) 
                return VehicleClassificationSuperType.combination_trucks;            
            else 
                return VehicleClassificationSuperType.passenger_cars;                                    
        }
        }
	}	


}
