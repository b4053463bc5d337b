package com.wellalin.traffic.common;

import com.wellalin.traffic.publish.PublishedRecordCalculator;
import com.wellalin.traffic.publish.ResultNotPublishedException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * list of annual property records for a single station
 */
public class AnnualPublicationStationRecord implements Iterable<AnnualPublicationLaneRecord> {

	private int year;

	private String stationid;



	private String property;// all data is for the specific property only

	/**
	 * laneData keeps insertion order for iteration and index access, while laneDataByLocId gives
	 * lookup by locid. Both must be updated together.
	 */
	private List<AnnualPublicationLaneRecord> laneData =
			new ArrayList<AnnualPublicationLaneRecord>();

    private final HashMap<Integer, AnnualPublicationLaneRecord> laneDataByLocId = 
            new HashMap<Integer, AnnualPublicationLaneRecord>();

	private AnnualPublicationLaneRecord summaryData = null;

	public AnnualPublicationStationRecord(int year, String stationId, PublishedTrafficStatistic stat){
		this(year, stationId, stat.toString());
	}

	/**
	 * simple consructor for some special cases
	 * @param year
	 * @param stationId
	 * @param property
	 */
	public AnnualPublicationStationRecord(int year, String stationId, String property){
		this.year = year;
		this.property = property;
		this.stationid = stationId;
	}

	public AnnualPublicationStationRecord(int year, TrafficMonitoringStation spn, String property){
		this(year, spn.getClientID(), property);
	}

	public AnnualPublicationStationRecord(AnnualPublicationLaneRecord firstRec) {
		this(firstRec.year, firstRec.getStationId(), firstRec.property);
		this.addRecord(firstRec);
	}

	/**
	 * adds a lane record, or sets it as summary record if it is one
	 * @param laneRec
	 * @return false if the record is null or a lane record with the same location already exists
	 */
	public boolean addRecord(AnnualPublicationLaneRecord laneRec) {
		if (laneRec == null) {
			return false;
		}
		// Summary records replace any previous summary without a duplicate check, unlike lane
		// records.
		if(laneRec.isSummaryRec()){
			summaryData = laneRec;
			return true;
		}
        Integer l = laneRec.locid;
        // A second lane with the same locid is rejected and the first one is kept.
        if (laneDataByLocId.get(l) == null) {
            laneDataByLocId.put(l, laneRec);
            laneData.add(laneRec);
            return true;
        }
        return false;
	}
	
	/**
	 * If a lane already exists at locid, the new record is not stored but is still returned and
	 * filled in, so the stored lane keeps its old value.
	 */
	public AnnualPublicationLaneRecord addRecord(int locid, double valueAll, int accuracy) {
		AnnualPublicationLaneRecord laneRec = addRecord(locid);
		laneRec.value = valueAll;
		laneRec.accuracy = accuracy;
		return laneRec;
	}

    public AnnualPublicationLaneRecord addRecord(int locid) {
		AnnualPublicationLaneRecord laneRec = new AnnualPublicationLaneRecord();
		laneRec.setStationId(this.stationid);
		laneRec.year = this.year;
		laneRec.locid = locid;
		laneRec.property = this.property;
		addRecord(laneRec);
		return laneRec;
	}

	public AnnualPublicationLaneRecord getSummaryRecord() {
		return summaryData;
	}

	public boolean hasSummaryRecord(){
		return this.summaryData!=null;
	}

	public void removeRecord(int locid) {
		// Any locid below 1, not just SUMMARY_REC, clears the summary record.
		if(locid<1){
			this.summaryData = null;
		} else {
            // If locid is not present, the map returns null and removing null from the list leaves
            // it unchanged.
            this.laneData.remove(this.laneDataByLocId.remove(locid));
		}
	}

	public boolean matchStationIdYearProperty(AnnualPublicationLaneRecord rec) {
		if (getClientID() == null) {
			return false;
		}
		if (rec.year == this.year
			&& rec.getStationId().equals(this.getClientID())
			&& rec.property.equals(this.property)) {
			return true;
		}
		return false;
	}

	@Override
	public Iterator<AnnualPublicationLaneRecord> iterator() {
		return laneData.iterator();
	}

	public String getClientID(){ return stationid;}

	public void setClientID(String value){
		stationid = value;
		// assign new stationId to all children records
		for(int i=0; i<laneData.size(); i++){
			AnnualPublicationLaneRecord rc = laneData.get(i);
			rc.setStationId(value);
		}
		// assign new stationId to summary record
		if(summaryData!=null){
			summaryData.setStationId(value);
		}
	}

	public int getYear(){ return year;}

	/**
	 * The property year is strict and it's value is copied to its children
	 * AnnualPublicationLaneData records.
	 *
	 * @param value
	 */
	public void setYear(int value) {
		year = value;
		for (int i = 0; i < laneData.size(); i++) {
			AnnualPublicationLaneRecord rc = laneData.get(i);
			rc.year = value;
		}
		if (summaryData != null) {
			summaryData.year = value;
		}
	}

	public int getAccuracy(){
		if(hasSummaryRecord()){
			return summaryData.accuracy;
		} else if(laneData.size()>0){
			AnnualPublicationLaneRecord aplr = laneData.get(0); 
			return aplr.accuracy;
		}
		return AnnualPublicationAccuracy.NOT_RATED.getIndex();
	}

	public void setAccuracy(int value){
		if(summaryData!=null){
			summaryData.accuracy = value;
		}
		for(int i=0; i<laneData.size(); i++){
			AnnualPublicationLaneRecord rc = laneData.get(i);
			rc.accuracy = value;
		}
	}
	
	public String getProperty(){ return property;}

	@Override
	public String toString(){
		return stationid+" "+year+" "+property;
	}
	
	public boolean equalsProperty(String value){
		return property.equals(value);
	}
	
	/**
	 * tries to return jobkey from the first lane data record,
	 * falling back to the summary record
	 * @return jobkey
	 * @throws NullPointerException if there are no lanes and no summary record
	 */
	public String getJobKey() throws NullPointerException{
		// If there are no lanes, getLaneRecord(0) throws, and the summary record is used instead.
		// If that is also null, NullPointerException propagates.
		try {
			return this.getFirstLaneRecord().jobkey;
		} catch (Exception ex) {
            return this.summaryData.jobkey;
		}
	}
	
	public AnnualPublicationLaneRecord getFirstLaneRecord() throws Exception {
		return getLaneRecord(0);
	}

	public int[] getLocIds(){
		int index = 0;
        int[] result = new int[laneData.size()];
        // Keys come from the map in hash order, not lane insertion order, so the result order may
        // differ from iteration order.
        Iterator<Integer> it = laneDataByLocId.keySet().iterator();
        while (it.hasNext()) {
            Integer i = it.next();
            result[index] = (int) i;
			index++;
        }
		return result;
	}

	public int numberOfLanes(){
		return laneData.size();
	}

	public AnnualPublicationLaneRecord getLaneRecord(int index){
		return laneData.get(index);
	}

	/**
	 * Removes Monthly values
	 * @param m numeric month where January is 0 (as in Calendar class)
	 */
    public void removeMonthValue(int m) {
        // The summary record is skipped when there is none.
        if (this.summaryData != null) {
            this.summaryData.removeMonthValue(m);
        }
        for (int i = 0; i < laneData.size(); i++) {
            laneData.get(i).removeMonthValue(m);
        }
    }

	public AnnualPublicationLaneRecord getLaneRecordAtLocation(int locid) throws ResultNotPublishedException {
		if (locid == AnnualPublicationLaneRecord.SUMMARY_REC) {
			return summaryData;
		}
        
        AnnualPublicationLaneRecord result = laneDataByLocId.get(locid);            
        if(result==null){
            throw ResultNotPublishedException.propertyYear(year, locid, property);
        }
		return result;
	}
    
    /**
     * looks for the record and creates new one if needed
     * @param locid
     * @return existing or newly created lane record
     */
    public AnnualPublicationLaneRecord ensureLaneRecordAtLocation(int locid) {
        AnnualPublicationLaneRecord result = laneDataByLocId.get(locid);
        if (result == null) {
            result = this.addRecord(locid);
        }
		return result;
	}
    
    public void setSumLaneValue(double value){
        for(int i=0; i<laneData.size(); i++){
            AnnualPublicationLaneRecord aplr = laneData.get(i);
            // Each lane gets an equal share. For example, 900 across 3 lanes sets each to 300.
            // With no lanes, nothing is set.
            aplr.value = value/laneData.size();
        }
    }

    /**
     * requires that lane rec. are created and their average is set
     * @return sum of lane values
     */
    public double getSumLaneValue() {
        double result = 0;
        for(int i=0; i<laneData.size(); i++){
            AnnualPublicationLaneRecord aplr = laneData.get(i);
            result += aplr.value;
        }
        return result;
    }

    /**
     * requires that lane rec. are created and their average is set
     * @return min lane value or NaN if there are no lanes
     */
    public double getMinLaneValue() {
        // MAX_VALUE is used as a sentinel, so a lane whose real value equals MAX_VALUE also yields
        // NaN.
        double result = Double.MAX_VALUE;
        for(int i=0; i<laneData.size(); i++){
            AnnualPublicationLaneRecord aplr = laneData.get(i);
            if(aplr.value<result ){
                result = aplr.value;
            }
        }
        if( result == Double.MAX_VALUE){
            return Double.NaN;
        }
        return result;
    }

    /**
     * requires that lane rec. are created and their average is set
     * @return sum of lane monthly values or NaN if there are no lanes or a lane has no value for the month
     */
    public double getSumLaneValueForMonth(int m) {
        if(m<0){
            return getSumLaneValue();
        }
        
        double result = 0;
        int i;
        for(i=0; i<laneData.size(); i++){
            AnnualPublicationLaneRecord aplr = laneData.get(i);
            // One lane missing the month makes the whole sum NaN rather than a partial sum.
            if(!aplr.hasMonthlyValue(m)){
                return Double.NaN;
            }
            result += aplr.getMonthValue(m);
        }
        // With no lanes the loop never runs, so NaN is returned instead of 0.
        if (i==0) {
			return Double.NaN;
		}
        return result;
    }

    /**
     * requires that lane rec. are created and their average is set
     * @return min lane value or NaN if there are no lanes
     */
    public double getMinLaneValueForMonth(int m) {
        if (m < 0) {
            return this.getMinLaneValue();
        }

        double result = Double.MAX_VALUE;
        for(int i=0; i<laneData.size(); i++){
            AnnualPublicationLaneRecord aplr = laneData.get(i);
            if(!aplr.hasMonthlyValue(m)){
                return Double.NaN;
            }
            if(aplr.getMonthValue(m)<result ){
                result = aplr.getMonthValue(m);
            }
        }
        if( result == Double.MAX_VALUE){
            return Double.NaN;
        }
        return result;
    }
    
    public double getOverallValue() {
        return this.getOverallValue(-1);
    }

    public double getOverallValue(int m) {
        try {
            // The summary value is used first. If there is no summary, the resulting exception
            // falls back to calculating from the lanes, and any failure there gives NaN. A summary
            // that exists but has no value for the month returns NaN without the fallback.
            return this.getSummaryRecord().getMonthValue(m);
        } catch (Exception e) {
            try {
                PublishedRecordCalculator calc = new PublishedRecordCalculator(this);
                return calc.calculate(m, this.getProperty());
            } catch (Exception ex) {}
        }
        return Double.NaN;
    }
}
