/*
 * Keeps estimation profiles (year, factor type, description, station group, optional table cell)
 * in insertion order in one list, with lookup maps by name and by station group kept in step by
 * add and remove. Profiles with no station group go to a side list instead of the group map. The
 * year, factor-type and description filters each build a fresh list holding the same profile
 * objects. The table helpers group profiles by table name, split them out, and lay out their
 * 1-based row and column cells as a 2D array.
 */
package com.wellalin.traffic.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class maintains a list of model parameters.
 * They could be date factors, OD-table values or other parameters.
 */


public class EstimationProfileList implements Iterable<EstimationProfile> {
    
    /**
     * Master list that fixes iteration order and index positions; the maps and the side list only
     * index into it.
     */
    private List<EstimationProfile> data = new ArrayList<EstimationProfile>();
    
    /**
     * By ID (name)
     */
    private HashMap<String, EstimationProfile> mapId = new HashMap<String, EstimationProfile>();
    
    /**
     * By station group (category-profile relation)
     */
    private HashMap<String, EstimationProfile> mapStationGroup = new HashMap<String, EstimationProfile>();    
    
    /**
     * For those with NULL station group name
     */
    private List<EstimationProfile> listNoStationGroup = new ArrayList<EstimationProfile>();
    
    
    public int size(){
        return data.size();
    }
    
    
    /**
     * Null is ignored. When two profiles share a name or a station group, the later one replaces
     * the earlier in that map, though both stay in the list.
     */
    public void add(EstimationProfile value){
        if(value != null){
            data.add(value);
            if(value.getName() != null) mapId.put(value.getName(), value);
            if(value.getStationGroupName() != null){
                mapStationGroup.put(value.getStationGroupName(), value);
            }else{
                this.listNoStationGroup.add(value);
            }
        }
    }
    
    
    /**
     * Removes by list position and then clears the profile's keys, so a map entry under the same
     * key is dropped even if it had been replaced by a later profile.
     */
    public void remove(int index){
        EstimationProfile e = data.remove(index);
        if(e != null){
            if(e.getName() != null) mapId.remove(e.getName());
            if(e.getStationGroupName() != null){
                mapStationGroup.remove(e.getStationGroupName());
            }else{
                this.listNoStationGroup.remove(e);
            }
        }
    }
    
    public EstimationProfile get(int index){
        return data.get(index);
    }
    
    
    /**
     * For iteration
     */
    public Iterator<EstimationProfile> iterator() {
        return data.iterator();
    }
    
    
    /**
     * Scans in list order, so the result keeps the source order; an empty list results when no
     * profile matches.
     */
    public EstimationProfileList getForYear(int year){
        EstimationProfileList result = new EstimationProfileList();
        for(int i = 0; i < this.size(); i++){
            if(this.get(i).getYear() == year){
                result.add(this.get(i));
            }            
        }
        return result;
    }
    
    
    public EstimationProfileList getForFactorType(EstimationProfile.FactorType factorType){
        EstimationProfileList result = new EstimationProfileList();
        for(int i = 0; i < this.size(); i++){
            if(this.get(i).getPeriod() == factorType){
                result.add(this.get(i));
            }            
        }
        return result;        
    }
    
    
    public EstimationProfileList getForYearAndFactorType(int year, EstimationProfile.FactorType factorType){
        EstimationProfileList result = new EstimationProfileList();
        for(int i = 0; i < this.size(); i++){
            EstimationProfile ep = this.get(i);
            // Both the factor type and the year must match; the type is compared by identity, as
            // for an enum constant.
            if(ep.getPeriod() == factorType && ep.getYear() == year){
                result.add(this.get(i));
            }            
        }
        return result;
    }
    
    
    public EstimationProfile getFromName(String id){
        return this.mapId.get(id);
    }
    
    /**
     * Returns the first match in list order, or null when none match.
     */
    public EstimationProfile getFromYearAndDescription( int year, String description ){
        for( EstimationProfile profile : data ){
            if( profile.getYear() == year && profile.getDescription().equals(description))
                return profile;
        }
        return null;
    }
    
    public EstimationProfileList getFromDescription(String description) {
       EstimationProfileList result = new EstimationProfileList();
       for(EstimationProfile profile:data){
          if(profile.getDescription().equals(description))
                    result.add(profile);
       }
       return result;
    }
    
    
    /**
     * Reorders only the master list by the profiles' natural order; the maps are keyed by name and
     * group, so they need no update.
     */
    public void sort(){
        Collections.sort(data);
    }
    
    
    /**
     * A null group name returns the first group-less profile in add order, or null if there is
     * none.
     */
    public EstimationProfile getFromGroupName(String groupName){
        if(groupName != null){
            return mapStationGroup.get(groupName);
        }else{
            if(this.listNoStationGroup.size() > 0){
                return this.listNoStationGroup.get(0);
            }else{
                return null;
            }
        }        
    }
    
    
    /*=== TABLE UTILITIES ===*/
    
    public Iterator<String> getTableNames(){
        // The map is used as a set, so each table name appears once; its key order is not the add
        // order.
        Map<String,String> result = new HashMap<String,String>();
        for(int i=0;i<data.size();i++){
            EstimationProfile e = data.get(i);
            if(e.hasTableInfo()){
                result.put(e.getTable(), e.getTable());
            }
        }
        return result.keySet().iterator();        
    }
    
    
    /**
     * With removeFromThisList the matching profiles are also taken out of this list through
     * remove, which keeps the maps in step.
     */
    public EstimationProfileList extractTable(String tableName, boolean removeFromThisList){
        EstimationProfileList result = new EstimationProfileList();
        for(int i=0;i<data.size();i++){
            EstimationProfile e = data.get(i);
            if(e.hasTableInfo()){
                if(e.getTable().equals(tableName)){
                    result.add(e);
                    if( removeFromThisList ){
                        remove(i);
                        // The next element has shifted into this index
                        i--;
                    }
                }
            }            
        }
        return result;        
    }
    

    
    /**
     * Rows and columns are 1-based. The array is sized by the largest row and column among table
     * profiles, and each cell gets the profile's value at index 0. For example, cells (1,1), (2,1)
     * and (3,2) give a 3x2 array, with (3,2) stored at [2][1]. Cells with no profile stay 0.0, and
     * a list with no table profiles gives a 0x0 array.
     */
    public double[][] convertToTableArray(){
        
        int rows = 0;
        int cols = 0;
        
        for(int i=0;i<data.size();i++){
            EstimationProfile e = data.get(i);
            if(e.hasTableInfo()){
                if(e.getRow() > rows) rows = e.getRow();
                if(e.getCol() > cols) cols = e.getCol();
            }            
        }
        
        double[][] result = new double[rows][cols];
        
        for(int i=0;i<data.size();i++){
            EstimationProfile e = data.get(i);
            if(e.hasTableInfo()){
                result[e.getRow()-1][e.getCol()-1] = e.getValue(0);
            }            
        }
        
        return result;
    }

    

}
