/*
 * Gathers QA counts for the tallies, errors and strain dumps seen by this filter and reports them
 * as named properties. systemTallyChecksForFile adds each error-free raw tally's counters into one
 * running record and counts the faulty ones. doFilter(Throwable) sorts exceptions into storage,
 * tally and vehicle-decoding counters, and doFilterOther keeps each sensor's lowest strain-dump
 * peak. getOtherSystemTallyChecks names these figures, and getOtherSystemTallyProperties reports
 * their current values under the same names; per-tally values come from the analyzer. Nothing in
 * this class resets the counters.
 */
package com.caldelin.wim.culway;

import com.caldelin.wim.culway.report.CulwayDailyQualityAnalyzer;
import com.wellalin.traffic.WimnetException;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.NameDescriptionInterfaceImpl;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleIOException;
import com.wellalin.traffic.common.WimnetProperty;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.qa.QADiagnosticsProperty;
import com.wellalin.traffic.qa.QaStandardTallyCheck;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Summarise data for QA purposes. 
 *
 */
public class CRDQACheck extends VehicleFilter implements QaStandardTallyCheck.QCSystemTallyChecks {

 	/**
 	 * Answers only getTallyPropValue, one tally at a time; it is separate from the running
 	 * counters below.
 	 */
 	private CulwayDailyQualityAnalyzer analyzer = new CulwayDailyQualityAnalyzer();
	
	/**
	 * Raised from two paths: raw tallies flagged by hasError, and BadTallyRecordException in
	 * doFilter(Throwable).
	 */
	private int m_TallyErrors = 0;
	
	/**
	 * Counts every CulwayRawTallyRec passed in, whether faulty or not.
	 */
	private int m_TallyRecords=0;
	
	/**
	 * Counts every VehicleIOException, so it includes m_VehicleNon64 and, because
	 * BadTallyRecordException extends VehicleIOException, bad tally records as well.
	 */
	private int m_VehicleIOErrors = 0;
	
	private int m_VehicleNon64=0;
	
	private int m_StorageErrors=0;
	
	/**
	 * A non-zero value here also enables reporting of the lowest peaks.
	 */
	private int m_StrainDumps=0;
	
	/**
	 * Lowest peak for each of sensors 0 to 3.
	 */
	private int[] m_Peaks = new int[4];
	
	/**
	 * Used only as a running total: each field holds the sum over all error-free tallies, and its
	 * keys are reported with the qa.obs.crd. prefix.
	 */
	private CulwayRawTallyRec m_SuperRecord = new CulwayRawTallyRec();
	
	/**
	 * Create
	 */
	public CRDQACheck() {
 		// Starting at Integer.MAX_VALUE makes the first strain dump's peak always the new minimum.
 		for(int i=0; i<4; i++) {
			m_Peaks[i] = Integer.MAX_VALUE;
		}
	}
	
	/**
	 * No per-station setup; the counters start from their field initialisers.
	 */
	@Override
	public void doInit(TrafficMonitoringStation s) throws Exception {
  	}

	@Override
	public List<QADiagnosticsProperty> getTallyProps() {
		return CulwayDailyQualityAnalyzer.CRDQACheckEnum.asQADiagnosticsProperties();
	}

	@Override
	public double getTallyPropValue(WimnetTally tally, QADiagnosticsProperty prop) {
		// Delegates to the analyzer by property id, so the result depends on that tally alone.
		return analyzer.get(tally, prop.getId());
 	}

	@Override
	/**
	 * Reports the number of: 
	 * vehicle errors - errors on decoding vehicles
     * non base64 - errors on decoding vehicles due to invalid characters
     * tallies - count the number of tallies
     * tallyerrors - number of tallies with errors in them
     * straindumps - number of strain dumps
     * storageerrors - errors reading the file
     * minimum peak values for each of the four possible sensors 
     * qa.obs.crd.* - "sum" of the various values from the tally record
	 * 	
	 */
	public NameDescriptionInterface[] getOtherSystemTallyChecks() {
 		ArrayList<NameDescriptionInterface> data = new ArrayList<NameDescriptionInterface>();
  		data.add(new NameDescriptionInterfaceImpl("qa.obs.crd.vehicleerrors", "total number of vehicle errors"));
		data.add(new NameDescriptionInterfaceImpl("qa.obs.crd.nonbase64", "total number of non-base 64 errors"));
		data.add(new NameDescriptionInterfaceImpl("qa.obs.crd.tallies", "total number of tallies"));
		data.add(new NameDescriptionInterfaceImpl("qa.obs.crd.tallyerrors", "Number of tally faults"));	 
		data.add(new NameDescriptionInterfaceImpl("qa.obs.crd.straindumps", "number of strain dumps"));
		data.add(new NameDescriptionInterfaceImpl("qa.obs.crd.storageerrors", "number of storage errors"));
		// These four names are always listed, but their values appear only once a strain dump has
		// been seen.
		for(int i=0; i<4; i++) {
			data.add(new NameDescriptionInterfaceImpl("qa.obs.crd.lowestpeak." + i, "Lowest height of strain dump: sensor " + i));	
		}
		NameDescriptionInterface[] result = new NameDescriptionInterface[data.size()];
		data.toArray(result);
  		return result;
  	}
   

	@Override
	public WimnetProperty[] getOtherSystemTallyProperties() {
		ArrayList<WimnetProperty> allOfThem = new ArrayList<WimnetProperty>();
   		allOfThem.add(new WimnetProperty("qa.obs.crd.vehicleerrors", m_VehicleIOErrors));
		allOfThem.add(new WimnetProperty("qa.obs.crd.nonbase64", m_VehicleNon64));
		allOfThem.add(new WimnetProperty("qa.obs.crd.tallies", m_TallyRecords));
		allOfThem.add(new WimnetProperty("qa.obs.crd.tallyerrors", m_TallyErrors));	 
		allOfThem.add(new WimnetProperty("qa.obs.crd.straindumps", m_StrainDumps));
		allOfThem.add(new WimnetProperty("qa.obs.crd.storageerrors", m_StorageErrors));
		// Without this check, sensors with no dump would report the Integer.MAX_VALUE sentinel.
		if (this.m_StrainDumps > 0) {
			for(int i=0; i<4; i++) {
				allOfThem.add(new WimnetProperty("qa.obs.crd.lowestpeak." + i, m_Peaks[i]));	
			}
		}
 		Iterator<String> en = m_SuperRecord.getKeys();
 		while(en.hasNext()) {
			String name = en.next();
 			// Each key's value is read as a double, with 0 as the default.
 			double value = m_SuperRecord.getProperty(name, 0d);
			allOfThem.add(new WimnetProperty("qa.obs.crd." + name, value));
		}
		WimnetProperty[] result = new WimnetProperty[allOfThem.size()];
  		for(int i=0; i<allOfThem.size(); i++) {
			result[i] = allOfThem.get(i);
		}
		return result;
 	}

	@Override
	public boolean[] systemTallyChecksForFile(WimnetTally tally) {
 		// Other tally types are ignored: they are neither counted nor summed.
 		if (tally instanceof CulwayRawTallyRec) {
			CulwayRawTallyRec newrec = (CulwayRawTallyRec) tally;
  			// Only clean tallies feed the totals; for example, S1_S2 values of 5 and 3 from two
  			// tallies give 8.
  			if (!newrec.hasError()) {
 		
			    m_SuperRecord.setS1_S2(m_SuperRecord.getS1_S2() + newrec.getS1_S2());
			    m_SuperRecord.setS2_S1(m_SuperRecord.getS2_S1() + newrec.getS2_S1()); 
			    m_SuperRecord.setExceeded40Axles(m_SuperRecord.getExceeded40Axles() + newrec.getExceeded40Axles());
    			m_SuperRecord.setLess_2_AxleCount(m_SuperRecord.getLess_2_AxleCount() + newrec.getLess_2_AxleCount());
    			m_SuperRecord.setAxle_Speed(m_SuperRecord.getAxle_Speed() + newrec.getAxle_Speed());
      			m_SuperRecord.setReverseVehicles(m_SuperRecord.getReverseVehicles() + newrec.getReverseVehicles());
      			m_SuperRecord.setCarTally(m_SuperRecord.getCarTally() + newrec.getCarTally());
      			m_SuperRecord.setPowerSupply(m_SuperRecord.getPowerSupply() + newrec.getPowerSupply());
        		m_SuperRecord.setA2DOverrange(m_SuperRecord.getA2DOverrange() + newrec.getA2DOverrange()); 
        		m_SuperRecord.setStrainThreshold(m_SuperRecord.getStrainThreshold() + newrec.getStrainThreshold());
        		m_SuperRecord.setLoggedVehCount(m_SuperRecord.getLoggedVehCount() + newrec.getLoggedVehCount());
        		m_SuperRecord.setSteerFaults(m_SuperRecord.getSteerFaults() + newrec.getSteerFaults());
             
			} else {
				m_TallyErrors++;
			}
			// Counted whether the tally had an error or not.
			m_TallyRecords++;
		}  
 		return null;
 	}

	@Override
	public boolean doFilter(Vehicle veh) throws Exception {
 		return true;
	}

	@Override 
	public boolean doFilter(Throwable exception) throws Exception {
		// These tests are not exclusive, so one exception can raise more than one counter; a
		// BadTallyRecordException raises both tally errors and vehicle errors.
		if (exception instanceof LoggerStorageError) {
			m_StorageErrors++;
		}
		if (exception instanceof BadTallyRecordException) {
			m_TallyErrors++;
		}
		if(exception instanceof VehicleIOException) {
			m_VehicleIOErrors++;
			VehicleIOException v = (VehicleIOException) exception;
			// Matched by exception id rather than by class.
			if (v.getExceptionId() == WimnetException.TrafficServerExceptionType.VEHIO_NOT_BASE64.getId()) {
				m_VehicleNon64++;
			}
		}
		return true; 
	}

	@Override
	public boolean doFilterOther(Object someobject) throws Exception {
	
		// Any other object is passed over without counting.
		if (someobject instanceof SLCStrainDumpRec) {
			m_StrainDumps++;
			SLCStrainDumpRec rec = (SLCStrainDumpRec) someobject;
			for(int i=0; i<4; i++) {
				 int peakHeight = peakHeight(i, rec);
				 // Keeps the minimum across all dumps; for example, peaks of 40 and then 25 leave
				 // 25.
				 if (peakHeight <m_Peaks[i])  {
					 m_Peaks[i] = peakHeight;
				 }
			}
		}
		
	 	return true;
	}

	/**
	 * Gives the largest rise of any later reading above the first one; for example, readings 100,
	 * 130 and 120 give 30. If no reading goes above the first, or there is only one reading, the
	 * result is 0.
	 */
	private int peakHeight(int sensor, SLCStrainDumpRec rec) {
	 	int base = rec.getReading(0,sensor);
		int result = 0;
		int diff = 0;
		for(int i=1; i<rec.size(); i++) { 
			diff = rec.getReading(i,sensor)-base;
			if (diff > result) {
 				result = rec.getReading(i,sensor)-base;
			}
		}
 		return result;
	}

}
