/*
 * Holds one station's annual traffic figures and works out its current AADT for a target year. The
 * AADT can come from a coupled parent station, be copied from the latest publication, or be
 * projected forward with the station's growth factor. Each result comes with an accuracy grade.
 * Failures are recorded as an error code and parameter instead of being thrown. The station can
 * then be turned into summary publication records or a CSV-style diagnostic line.
 */
package com.wellalin.traffic.adt;

import com.wellalin.traffic.common.AnnualPublicationAccuracy;
import com.wellalin.traffic.common.AnnualPublicationLaneRecord;
import com.wellalin.traffic.common.AnnualPublicationStationRecord;
import com.wellalin.traffic.common.TrafficMath;

public class _AnnualStationStat {
	public _AnnualStationStat(int siteID) {
		this.siteID = siteID;
	}

	public final int siteID;
    public String stationId;
    public String parentStationId;
    /**
     * Road class as an int, used by the cache to pick a statewide growth factor.
     */
    public int RFC;
    public boolean wasPublished=false;

    public final _AnnualStatInfo 		AADT = new _AnnualStatInfo();
    public final _AnnualStatInfo 		AADTT = new _AnnualStatInfo();

    /**
     * Annual growth rate passed to TrafficMath.calculateFutureValue when the latest AADT is
     * projected forward.
     */
    private double       _growthFactor;
    /**
     * Null until a factor is set; the cache treats a null source as a station lacking a growth
     * factor.
     */
    public String       growthFactorSource;

    public double        sectionLengthKm;
    
    public String     ERROR_CODE;
    public String     ERROR_PARAM;

    public void  setGrowthFactor(double value, String source) { 
    	_growthFactor = value; 
    	this.growthFactorSource = source;
    };
    
    public void published() {
		this.wasPublished = true;
	}

    /**
     * A parent ID shorter than two characters, such as an empty string, counts as having no
     * parent.
     */
    public boolean hasCoupledParent()
    {
    	if (this.parentStationId != null) {
    		if (this.parentStationId.length() < 2) return false;
    		return true;
    	} else {
    		return false;
    	}
    }

    public void setError(String code, String param)
    {
    	ERROR_CODE = code;
		ERROR_PARAM = param;
    }

    public boolean hasError()
    {
    	return ERROR_CODE != null; 
    }

    @SuppressWarnings("unused")
    private boolean wasDeleted = false;
    
    public boolean isEarlierThan(int year)
    {
    	return this.AADT.YearOfRecent < year; 
    }
    
    public boolean hasAADT()
    {
    	return this.AADT.Current > 0; 
    }

    public int getYearOfRecentAADT()
    {
    	return this.AADT.YearOfRecent; 
    }

    /**
     * True only when the latest AADT is from the given year and its accuracy is marked estimated.
     */
    public boolean shouldDelete(int year)
    {
    	if (year == this.AADT.YearOfRecent)  {
    		if (AnnualPublicationAccuracy.isEstimated(this.AADT.Accuracy))   	return true;
    	}
    	return false;   
    }

    /**
     * Returns true at once when Current is already positive, so repeated calls through parent
     * chains do not recompute. Otherwise a coupled parent's value is tried first, then the latest
     * published value is copied or projected. Example with YearOfRecent 2018 and MAX_YEARS 3:
     * estimating 2022 fails as too old, estimating 2020 grows MostRecent over two years, and
     * estimating 2018 copies MostRecent.
     */
    public boolean calculateCurrentAADT(int yearToEstimate, int MAX_YEARS, _AnnualStatCache cache) throws Exception
    {
    	if (this.hasAADT()) return true;
    	boolean computed = false;

        // try coupled station first...
        if (this.hasCoupledParent()) {
        	_AnnualStationStat parentStat;
		    parentStat = cache.getStat(this.parentStationId);
            if (parentStat != null) {
            	// Catches a station and its parent pointing at each other; longer cycles are not
            	// checked here.
            	if (isDeadlocked(parentStat)) {
            		this.setError("PARENT_DEADLOCK", this.parentStationId);
            		return false;
            	}
                // The parent's outcome is read from its error fields afterwards, not from this
                // return value.
                parentStat.calculateCurrentAADT(yearToEstimate, MAX_YEARS, cache);
                if (!parentStat.hasError()) {
                    this.AADT.Current = parentStat.AADT.Current;
                    this.AADT.Accuracy = this.computeAccuracyFromParentStation(parentStat).getIndex();
                    computed = true;
                } else this.setError(parentStat.ERROR_CODE, parentStat.ERROR_PARAM);
            } else this.setError("PARENT_NOT_FOUND", this.parentStationId);
        }
        
        if (!computed) {
            if (yearToEstimate > this.AADT.YearOfRecent + MAX_YEARS) {
                this.setError("ESTIMATE_TOO_OLD", Integer.toString(this.AADT.YearOfRecent));
            } else if (yearToEstimate > this.AADT.YearOfRecent) {   // We need to estimate...
                // An error left by the parent step stops the projection, while the copy branch
                // below still runs regardless of errors.
                if (!this.hasError()) {
                    this.AADT.Current = TrafficMath.calculateFutureValue(this.AADT.MostRecent, yearToEstimate - this.AADT.YearOfRecent, this._growthFactor);
                    this.AADT.Accuracy = this.computeAccuracy(yearToEstimate).getIndex();
                    computed = true;
                }
            } else {
            	this.AADT.Current = this.AADT.MostRecent;
                computed = true;
            }
        }
    	
    	return computed;
    }

    /**
     * True when the parent is this station itself, or when the parent's own parent is this
     * station.
     */
    private boolean isDeadlocked(_AnnualStationStat parent) throws Exception {
    	if (stationId.equals(parent.stationId)) return true;
    	if (parent.hasCoupledParent()) {
        	if (stationId.equals(parent.parentStationId)) return true;
    	}
    	return false;
	}


	public boolean calculateCurrentPctTrucks(int yearToEstimate, int MAX_YEARS, _AnnualStatCache cache) throws Exception
    {
    	// not implemented: always reports that nothing was computed
    	return false;
    }
    
    
    public AnnualPublicationLaneRecord toAADTSummaryRec(int year, String PUB_STAT) {
        AnnualPublicationLaneRecord result = new AnnualPublicationLaneRecord();
        result.setStationId(this.stationId);
		result.year = year;
		result.setAsSummaryRec();

		result.property = PUB_STAT;
    	result.value = this.AADT.Current; 
    	result.accuracy = this.AADT.Accuracy;
    	
    	return result;
    }
    
    public AnnualPublicationLaneRecord toSectionLengthSummaryRec(int year) {
    	// A station with no section length produces no record, so callers get null.
    	if (this.sectionLengthKm==0) return null;

    	AnnualPublicationLaneRecord result = new AnnualPublicationLaneRecord();
        result.setStationId(this.stationId);
		result.year = year;
		result.setAsSummaryRec();

		result.property = "linklen";
    	result.value = this.sectionLengthKm; 
    	result.accuracy = AnnualPublicationAccuracy.Precise.getIndex();
    	
    	return result;
    }

   /**
    * Example: with this station's latest year 2019, a measured parent from 2018 gives Poor and one
    * from 2017 gives Guess; an unmeasured parent gives CompleteGuess.
    */
   private AnnualPublicationAccuracy computeAccuracyFromParentStation(_AnnualStationStat parentStat)
    {
        if (AnnualPublicationAccuracy.isMeasured(parentStat.AADT.Accuracy)) {
            if (parentStat.AADT.YearOfRecent >= (this.AADT.YearOfRecent - 1)) return AnnualPublicationAccuracy.Poor;
            return AnnualPublicationAccuracy.Guess;
        } 
        return AnnualPublicationAccuracy.CompleteGuess;
    }

   /**
    * Projecting from a measured value gives Poor and from anything else gives Guess, whatever the
    * target year.
    */
   private AnnualPublicationAccuracy computeAccuracy(int yearToEstimate)
    {
        if (AnnualPublicationAccuracy.isMeasured(this.AADT.Accuracy)) 
        	return AnnualPublicationAccuracy.Poor;
        return AnnualPublicationAccuracy.Guess;
    }

    @Override 
    public String toString(){ 
    	StringBuilder result = new StringBuilder();
    	result.append(this.RFC);
    	result.append(',');
    	result.append(this.wasPublished? "published" : "unpublished");
    	result.append(',');
    	result.append((int) this.AADT.MostRecent);
    	result.append(',');
    	result.append(this.AADT.YearOfRecent);
    	result.append(',');
    	result.append(this._growthFactor);
    	result.append(',');
    	result.append((int) this.AADT.Current);
    	result.append(',');
    	result.append(this.AADT.Accuracy);
    	result.append(",\"");
    	if (this.ERROR_CODE != null) result.append(this.ERROR_CODE);
    	result.append("\",\"");
    	if (this.ERROR_PARAM != null) result.append(this.ERROR_PARAM);
    	result.append("\",\"");
    	if (this.parentStationId != null) result.append(this.parentStationId);
    	result.append("\",\"");
    	result.append(this.growthFactorSource);
    	result.append("\"");
    	return result.toString(); 
    } 


    
    /**
     * A non-static inner class, so each instance belongs to one station; the outer class reads
     * MostRecent and Accuracy directly.
     */
    public class _AnnualStatInfo
    {
        public double Current;

        public int YearOfRecent;
        private double MostRecent;
        private int Accuracy;
        
        public void set(double value, int yearCalculated, int accuracy) { 
        	// A zero value is ignored, which leaves any earlier value, year and accuracy in place;
        	// if nothing was ever set, YearOfRecent stays 0.
        	if (value == 0) 
        		return; 
        	this.MostRecent = value; 
        	this.YearOfRecent = yearCalculated; 
        	this.Accuracy = accuracy;
        }
        
        public void set(AnnualPublicationStationRecord obj) { 
        	set(obj.getOverallValue(), obj.getYear(), obj.getAccuracy());
        }
        
    }    

}
