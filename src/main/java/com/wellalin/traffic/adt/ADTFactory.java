/*
 * Static lookup point that turns configuration names into estimators, statistics calculators and
 * data coverage checkers, and holds the id-to-description maps shown for each choice. Estimator
 * ids come from EST_METHOD, whose getId is the lower-case constant name, and each constant builds
 * its own estimator. The calculator and estimator getters match names exactly and pass unmatched
 * names to ThrowWimnetException.
 */
package com.wellalin.traffic.adt;

import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.adt.impl.AustralianStatisticsCalculator;
import com.wellalin.traffic.adt.impl.TPE_DataCoverageChecker;
import com.wellalin.traffic.common.MessageLabel;

import java.util.HashMap;

import org.sellerio.wimnet.SELLERIOContinuousStatisticsCalculator;

public class ADTFactory {

	/**
	 * The private constructor means only the static members are used.
	 */
	private ADTFactory() {}

	public static enum EST_METHOD implements MessageLabel {

		SIMPLE(1948) {
			public Estimator createEstimator() {
				return new SimpleEstimator();
			}
		},
		TWOPROFILES(1947) {
			public Estimator createEstimator() {
				return new TwinProfileEstimator();
			}
		},
		INTERPOLATE_VOL(1949) {
			public Estimator createEstimator() {
				return new FromPublicationsEstimator();
			}
		},
		/**
		 * Both interpolation methods build the same estimator type and differ only in id and
		 * message id.
		 */
		INTERPOLATE_CLASS(2189) {
			public Estimator createEstimator() {
				return new FromPublicationsEstimator();				
			}
		},
		SELLERIO(0) {
			public Estimator createEstimator() {
				return new SELLERIOEstimator();
			}
		},
		/**
		 * AUST_WIM builds no estimator, and getEstimator has no branch for its id, so aust_wim
		 * reaches the unavailable path.
		 */
		AUST_WIM(0) {
			public Estimator createEstimator() {
				return null;
			}
		}
		;
		
		private final int msgId;
		
		public String getId() {
			// E.g. TWOPROFILES gives twoprofiles, which is also EST_METHOD_DEFAULT.
			return this.name().toLowerCase();
		}
		
		private EST_METHOD(int id) {
			this.msgId=id;	
		}
	
		public int getMessageID() {
			return msgId;
		}
	
		public static EST_METHOD fromId(String id) {
			// The id is upper-cased first, so any case matches; an unknown id makes valueOf throw
			// IllegalArgumentException.
			return EST_METHOD.valueOf(id.toUpperCase());
		}
		
		public abstract Estimator createEstimator();
	}
	
	public final static String EST_METHOD_DEFAULT=EST_METHOD.TWOPROFILES.getId();
	
	public final static String CALC_AUS = "ausmethod";				// Australian guidelines
	public final static String CALC_TMG = "tmgmethod";
	public final static String CALC_DEFAULT = CALC_AUS;
	
	public final static String COVERAGE_ANY = "none";
	public final static String COVERAGE_ONEWEEK = "oneweek";
		
	public static StatisticsCalculator getCalculator(String name) throws Exception {
		StatisticsCalculator result=null;
		// Exact, case-sensitive match: ausmethod gives the Australian calculator and tmgmethod the
		// continuous one; the chosen name is stored on the result.
		if (name.equals(CALC_AUS)) {
			result = new AustralianStatisticsCalculator();		
		} else if (name.equals(CALC_TMG)) {
			result = new SELLERIOContinuousStatisticsCalculator();
		} else {
			ThrowWimnetException.calculatorNotAvailable(name);
		}		
		result.setName(name);
		return result;
	}

	public static Estimator getEstimator() throws Exception {			
		return getEstimator(EST_METHOD_DEFAULT);
	}
	
	

	
	public static Estimator getEstimator(String name) throws Exception {
		Estimator result=null;
		// Unlike fromId, matching here is case-sensitive, so SIMPLE in upper case is not accepted;
		// the name passed in replaces whatever name the estimator's constructor set.
		if (name.equals(EST_METHOD.SIMPLE.getId())) {				
			result = EST_METHOD.SIMPLE.createEstimator();
		} else if (name.equals(EST_METHOD.TWOPROFILES.getId())) {
			result = EST_METHOD.TWOPROFILES.createEstimator();
		} else if (name.equals(EST_METHOD.INTERPOLATE_VOL.getId())) {
			result = EST_METHOD.INTERPOLATE_VOL.createEstimator();
		} else if (name.equals(EST_METHOD.INTERPOLATE_CLASS.getId())) {
			result = EST_METHOD.INTERPOLATE_CLASS.createEstimator();
		} else if (name.equals(EST_METHOD.SELLERIO.getId())) {
			result = EST_METHOD.SELLERIO.createEstimator();
		} else {
			ThrowWimnetException.estimatorNotAvailable(name);
			result=null;
		}
		result.setName(name);
		return result;	
	}
	




	public static DataCoverageChecker getCoverageChecker(String name) throws Exception {
		DataCoverageChecker result=null;
		// Only oneweek gets the dedicated checker; none and any unknown name fall back to the
		// plain checker.
		if (name.equals(COVERAGE_ONEWEEK)) {
			result = new TPE_DataCoverageChecker(name);
		} else {
			result = new DataCoverageChecker();
		}
		return result;
	}

	/**
	 * Filled once in the static block and returned by reference, so a change made through any
	 * getter is seen by all callers.
	 */
	private static HashMap<String,String> estimators;
	private static HashMap<String,String> calculators;
	private static HashMap<String,String> coveragerules;

	
	static {
		estimators = new HashMap<String,String>();
		// These descriptions leave out SELLERIO, which getEstimator still accepts.
		estimators.put(EST_METHOD.TWOPROFILES.getId(),"short term count method");
		estimators.put(EST_METHOD.SIMPLE.getId(),"continuous count method");
		estimators.put(EST_METHOD.INTERPOLATE_VOL.getId(),"no count method: estimate volumes from publications");
		estimators.put(EST_METHOD.INTERPOLATE_CLASS.getId(),"no count method: estimate class from publications");
		calculators = new HashMap<String,String>();
		calculators.put(ADTFactory.CALC_AUS,"Ixdalin Guide to Traffic Engineering Practice: 2003");
		calculators.put(ADTFactory.CALC_TMG,"FHWA Traffic Monitoring Guide: 2001");
		coveragerules = new HashMap<String,String>();
		coveragerules.put(ADTFactory.COVERAGE_ANY,"None");
		coveragerules.put(ADTFactory.COVERAGE_ONEWEEK,"At least one full week");
	}


	public static HashMap<String,String> getAllCoverageRules()  {
		return coveragerules;
	}
		
	public static HashMap<String,String> getAllEstimators() {
		return estimators;
	}
		
	public static HashMap<String,String> getAllCalculators() {
		return calculators;
	}
	



}
