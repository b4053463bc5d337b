package com.wellalin.traffic.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A list of vehicles with an optional size limit and sorting helpers,
 * which sort the list in place.
 */
public class VehicleList implements Iterable<Vehicle>
{

    
    /* These flags are used to avoid useless repeated sort operations.
     * If the vehicle list is sorted by a given field, there is no need
     * to sort it again.
     */
    
    public static final int UNSORTED = 0;
    public static final int SORTBY_DATE = 1;
    public static final int SORTBY_ESA = 2;
    public static final int SORTBY_ID = 3;
    public static final int SORTBY_LEGALMASS = 4;
    public static final int SORTBY_LOGGINGPOSITIONID = 5;
    public static final int SORTBY_SPEED = 6;
    public static final int SORTBY_STATUS = 7;
    public static final int SORTBY_TAREMASS = 8;
    public static final int SORTBY_VEHICLECLASS = 9;
    public static final int SORTBY_GROSSMASS = 10;
    public static final int SORTBY_NUMBEROFAXLES = 11;
    public static final int SORTBY_WHEELBASE = 12;
    public static final int SORTBY_AXLELENGTH = 13;
    
    private int sortedby = UNSORTED;
    private boolean sortedAscending;
    private int sortedAxleNum;

    /**
     * Always created in the constructor, so it is never null here.
     */
    private ArrayList<Vehicle> m_Vehicles;
    /** how many vehicles could be in the array <br>
     * zero means infinite number */
    private int m_MaxNumberOfVehicles = 0;
    /**
     * Counts every add attempt, including ones refused by the size limit, so it can exceed size().
     */
    private int totalVehicles = 0;
    
    public VehicleList(){
        m_Vehicles = new ArrayList<Vehicle>();
    }
    
    
    
    /**
     * Zero or negative values are ignored, so a set limit can never be removed again.
     */
    public void setMaxNumberOfVehicles(int value){
        if (value > 0){
            m_MaxNumberOfVehicles = value;
        }
    }
    
    public int getMaxNumberOfVehicles(){
        return m_MaxNumberOfVehicles;
    }
	
	public int size(){
		try {
			return m_Vehicles.size();
		} catch (NullPointerException ex){
			return 0;
		}
	}
    
    public int getTotalPresented(){
    	return totalVehicles;
    }
	
    public Vehicle remove( int index){
        return m_Vehicles.remove(index);
    }
	
	/**
	 * Stops at the first refused vehicle; earlier ones stay added and the rest are skipped.
	 */
	public boolean add( VehicleList veh){
		for (int i=0;i<veh.size();i++){
			if (!add( veh.getVehicle( i))){
				return false;
			}
		}
		return true;
	}
	
	
	/**
	 * The attempt is counted before the limit check.
	 */
	public boolean add( Vehicle aVehicle){
        totalVehicles++;
        sortedby = UNSORTED;
		if (m_MaxNumberOfVehicles <= 0){
			m_Vehicles.add( aVehicle);
			return true;
		} else {
			if (size() < m_MaxNumberOfVehicles){
				m_Vehicles.add( aVehicle);
				return true;
			} else {
				return false;
			}
		}
	
	}
	
	/**
	 * Bypasses the size limit, so a capped list can grow past its maximum this way.
	 */
	public void add(int index, Vehicle veh){
        totalVehicles++;
        sortedby = UNSORTED;
	    m_Vehicles.add(index, veh);
	}
	
    public Vehicle getVehicle( int i){
        return m_Vehicles.get(i);
    }
	
	/** retrieve the exact vehicle by its ID */
	public Vehicle getVehicleById( long vehid){
		Vehicle v = null;
		for (int i=0;i<size();i++){
			v = getVehicle( i);
			if (v.getId() == vehid){
				return v;
			}
		}
		return null;
	}
	
	/**
	 * Returns the first match only; times are not assumed unique.
	 */
	public Vehicle getVehicleAtTime( long time){
		Vehicle v = null;
		for( int i = 0; i < size(); i++){
			v = getVehicle( i);
			if (v.getTime() == time){
				return v;
			}
		}
		return null;
	}
	
	/** is there a vehicle at time? */
	public boolean containsVehicle( long time){
		return (getVehicleAtTime( time) != null);
	}
    
    /** is this vehicle in the list? */
    public boolean containsVehicle( Vehicle vehicle){
        return m_Vehicles.contains(vehicle);
    }
	
	/** retrieve one or more vehicles captured after the given time */
	public VehicleList getVehiclesAfterTime( long time){
		VehicleList vList = new VehicleList();
		Vehicle v = null;
		for( int i = 0; i < size(); i++){
			v = getVehicle( i);
			if (v.getTime() > time)
				vList.add( v);
		}
		return vList;
	}
	
	/** retrieve a specified number of vehicles from the start of the list.
	 * If numerically sorted descending order, this will be largest values.
	 * @param HowMany Maximum elements requested
	 * @return A new list. The elements themselves are not copied or cloned */
	public VehicleList getRecentFew(int HowMany){
		VehicleList vList = new VehicleList();
		Vehicle v = null;
        // A negative count gives an empty list.
        int endAt = HowMany;
        if (HowMany > this.size()) endAt = this.size();
		for( int i = 0; i < endAt; i++){
			v = getVehicle( i);
			vList.add( v);
		}
		return vList;
	}
	
   
    /**
     * The cache flag records direction and axle number, so a second call with the same arguments
     * returns the list unchanged.
     */
    public VehicleList sortByAxleLength( final boolean ascending, final int axleNum){
        // The sortedby flag is cleared when vehicles are added, so a later sort by the same
        // field runs again after the order may have changed.
        if (sortedby == SORTBY_AXLELENGTH && sortedAscending == ascending && sortedAxleNum == axleNum) return this;
        Collections.sort(m_Vehicles, new _SortByAxleLength(ascending, axleNum));
        sortedby = SORTBY_AXLELENGTH;
        sortedAscending = ascending;
        sortedAxleNum = axleNum;
        return this;
    }
    
    /**
     * Direction is part of the cached state; asking for the opposite order after a sort by
     * date sorts again.
     */
    public VehicleList sortByDate( final boolean ascending){
        if (sortedby == SORTBY_DATE && sortedAscending == ascending) return this;
        Collections.sort(m_Vehicles, new TimeUtils.SortByTime(ascending));
        sortedby = SORTBY_DATE;
        sortedAscending = ascending;
        return this;
    }
    
    public VehicleList sortByESA( final boolean ascending){
        if (sortedby == SORTBY_ESA && sortedAscending == ascending) return this;
        Collections.sort(m_Vehicles, new _SortByESA(ascending));
        sortedby = SORTBY_ESA;
        sortedAscending = ascending;
        return this;
    }

    public VehicleList sortByID( final boolean ascending){
        if (sortedby == SORTBY_ID && sortedAscending == ascending) return this;
        Collections.sort(m_Vehicles, new _SortByID(ascending));
        sortedby = SORTBY_ID;
        sortedAscending = ascending;
        return this;
    }
    
    public VehicleList sortByLegalMass( final boolean ascending){
        if (sortedby == SORTBY_LEGALMASS && sortedAscending == ascending) return this;
        Collections.sort(m_Vehicles, new _SortByLegalMass(ascending));
        sortedby = SORTBY_LEGALMASS;
        sortedAscending = ascending;
        return this;
    }
    
    public VehicleList sortByLoggingPositionID( final boolean ascending){
        if (sortedby == SORTBY_LOGGINGPOSITIONID && sortedAscending == ascending) return this;
        Collections.sort(m_Vehicles, new _SortByLoggingPositionID(ascending));
        sortedby = SORTBY_LOGGINGPOSITIONID;
        sortedAscending = ascending;
        return this;
    }
    
    public VehicleList sortBySpeed( final boolean ascending){
        if (sortedby == SORTBY_SPEED && sortedAscending == ascending) return this;
        Collections.sort(m_Vehicles, new _SortBySpeed(ascending));
        sortedby = SORTBY_SPEED;
        sortedAscending = ascending;
        return this;
    }
    
    public VehicleList sortByStatus( final boolean ascending){
        if (sortedby == SORTBY_STATUS && sortedAscending == ascending) return this;
        Collections.sort(m_Vehicles, new _SortByStatus(ascending));
        sortedby = SORTBY_STATUS;
        sortedAscending = ascending;
        return this;
    }
    
    public VehicleList sortByTareMass( final boolean ascending){
        if (sortedby == SORTBY_TAREMASS && sortedAscending == ascending) return this;
        Collections.sort(m_Vehicles, new _SortByTareMass(ascending));
        sortedby = SORTBY_TAREMASS;
        sortedAscending = ascending;
        return this;
    }
    
    public VehicleList sortByVehicleClass( final boolean ascending){
        if (sortedby == SORTBY_VEHICLECLASS && sortedAscending == ascending) return this;
        Collections.sort(m_Vehicles, new _SortByVehicleClass(ascending));
        sortedby = SORTBY_VEHICLECLASS;
        sortedAscending = ascending;
        return this;
    }
    
    public VehicleList sortByGrossMass( final boolean ascending){
        if (sortedby == SORTBY_GROSSMASS && sortedAscending == ascending) return this;
        Collections.sort(m_Vehicles, new _SortByGrossMass(ascending));
        sortedby = SORTBY_GROSSMASS;
        sortedAscending = ascending;
        return this;
    }
    
    public VehicleList sortByNumberOfAxles( final boolean ascending){
        if (sortedby == SORTBY_NUMBEROFAXLES && sortedAscending == ascending) return this;
        Collections.sort(m_Vehicles, new _SortByNumberOfAxles(ascending));
        sortedby = SORTBY_NUMBEROFAXLES;
        sortedAscending = ascending;
        return this;
    }
    
    public VehicleList sortByWheelbase( final boolean ascending){
        if (sortedby == SORTBY_WHEELBASE && sortedAscending == ascending) return this;
        Collections.sort(m_Vehicles, new _SortByWheelbase(ascending));
        sortedby = SORTBY_WHEELBASE;
        sortedAscending = ascending;
        return this;
    }
    
    @Override
    public Iterator<Vehicle> iterator() {
        return m_Vehicles.iterator();
    }
    
    /**
     * Duplicate location ids collapse into one entry.
     */
    public Set<Integer> getLocIDs() {
        HashSet<Integer> result = new HashSet<Integer>();
        for (Vehicle v: m_Vehicles) {
            result.add(v.getLocId());
        }
        return result;
    }

	
}
