package com.caldelin.wim.culway;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleList;
import com.wellalin.traffic.common.WimnetTally;

import java.util.Collection;

/**
 * Process CRD records. Convert them to vehicles.
 *
 */
public class CRDProcessor {

	private StrainsToMasses stm = new StrainsToMasses();
	
	/**
	 * Create
	 */
	public CRDProcessor() {
	}
	
	/**
	 * @return the raw calibration factors associated with this processor.
	 */
	public CulwayCalibrationFactors getFactors() {
		return stm.getFactors();
	}
	
	/**
	 * process a crd
	 * @param crd record
	 * @param tally the enclosing tally record
	 * @return the vehicle
	 * @throws Exception on an internal error
	 */
	public Vehicle process(CRDVehicleRec crd, WimnetTally tally) throws Exception{

		double[] distances = new double[crd.NumberOfAxles];
		// Speed in m/s is detector spacing divided by the average time in ms; for example, 2.0 m
		// over 100 ms gives 20 m/s, stored as 72 km/h. An AverageTime of 0 gives an infinite
		// speed.
		double speed = (getFactors().getDetectorSpacing() / (crd.AverageTime/1000.0));
		Vehicle result = new Vehicle(crd.NumberOfAxles);
		result.setSpeed(speed*3.6);
		for (int i=1;i<crd.NumberOfAxles;i++) {
			// Axle i spacing is speed times the gap before it; at 20 m/s a gap of 150 ms gives 3.0
			// m. Axle 0 gets no spacing.
			double dist = (speed* crd.InterAxleTime[i-1]/1000.0); 
			result.getAxle(i).setSpacing(dist);
			distances[i-1]=dist;
		}
		double masses[] = stm.solve(crd.StrainValue, distances, crd.NumberOfAxles);
		for (int i=0; i<crd.NumberOfAxles; i++) {
	 		result.getAxle(i).setMass(masses[i]);
		}
		if(tally != null) {
		  // The vehicle time is the tally time plus one hour plus its offset within the hour.
		  result.setTime(tally.getTime()+TimeUtils.MSEC_IN_HOUR+crd.LoggerTime);
		}
		result.setFlowvalue(false, crd.interveningveh);
		return result;
	}
	
	/**
	 * process a collection
	 * @param crd record
	 * @param tally the enclosing tally record
	 * @return the vehicle list
	 * @throws Exception on an internal error
	 */
	public VehicleList process(Collection<CRDVehicleRec> crd, CulwayRawTallyRec tally) throws Exception {
		VehicleList result = new VehicleList();
		for(CRDVehicleRec rec : crd)  {
			result.add(process(rec, tally));
		}
		return result;
	}
	
	/**
	 * Process a single raw CRD record with the given calibration factors, using a new processor.
	 */
	public Vehicle process(String crdrec, double spacing, double sens, double inf, double steer, double nlp) throws Exception {
		// The calibration comes from the arguments, not from this instance; a fresh processor is
		// used so this one's factors stay unchanged.
		CRDProcessor proc = new CRDProcessor();
		proc.getFactors().setDetectorSpacing(spacing);
		proc.getFactors().setInfluenceLength(inf);
		proc.getFactors().setNonLinearPower(nlp);
		proc.getFactors().setSensitivity(sens);
		proc.getFactors().setSteerFactor(steer);
		// An empty tally gives the vehicle time the default tally time plus one hour.
		CulwayRawTallyRec tally = new CulwayRawTallyRec();
		return proc.process(new CRDVehicleRec(crdrec), tally);
	}
	 	 
}
