/*
 * Receives tallies as a VehicleConsumer and keeps each one in arrival order for indexed lookup.
 */
package com.caldelin.wim.culway;

import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.VehicleConsumer;

import java.util.ArrayList;

class TallyList extends VehicleConsumer {

    private ArrayList<WimnetTally> tallies = new ArrayList<WimnetTally>();  
    public TallyList(){
        super(2,true);
    }
    
    @Override
    public boolean doFilter(WimnetTally someobject) throws Exception{
        tallies.add(someobject);
        return true;
    }
    
    // Always reports the list as open
    public boolean isClosed() 
    {
        return false;
    }
    
    /**
     * index must be 0..size()-1, or IndexOutOfBoundsException is thrown.
     */
    public WimnetTally getTally(int index){
        return tallies.get(index);
    }
    
    public int size(){
        return tallies.size();
    }
    
    
	
}
