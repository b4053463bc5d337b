/*
 * A station filter that schedules a new traffic survey for each station fed to it, for one
 * project's year and data type. The constructor loads the project's existing surveys once so that
 * stations already being surveyed can be skipped. doFilter then applies the optional allowed-id
 * list and the chosen cycle treatment to decide whether and when a survey starts, saves it, and
 * counts successes and failures. Callers read the results back through getTotalRolledOut and
 * hasErrors after the station run.
 */
package com.wellalin.traffic.actions;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.TrafficSurvey;
import com.wellalin.traffic.common.TrafficSurveyCycle;
import com.wellalin.traffic.common.TrafficSurveyList;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.ps.PsSurveySchedule;
import com.wellalin.traffic.ps.PsSurveySearchKey;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

class _CheckAndAddStationToSurvey extends VehicleFilter {

	private PsSurveySchedule psSchedule;
	private User user;
	private int totalCompleted = 0;
	/**
	 * Save failures, keyed by station id. A later failure for the same station replaces the
	 * earlier one.
	 */
	private HashMap<String, Exception> errors = new HashMap<>();
	/**
	 * Client ids of stations that already had a survey in this project when the filter was built.
	 * Surveys added during the run are not added to this set.
	 */
	private HashSet<String> currentStationsBeingSurveyed;

	private String dataType;
	private double surveyDurationDays;
	private SiteGroup project;
	private WimnetProgressMeter.MeterCounter meter;
	private _SurveyAnnualRollout.TreatmentOfSurveyCycles treatmentOfCycles;
	private String fieldTech;
	
	private List<Integer> stationIdsAllowed;
	
	
	public _CheckAndAddStationToSurvey(SiteGroup project, String dataType, 
									   _SurveyAnnualRollout.TreatmentOfSurveyCycles treatmentOfCycles, List<Integer> onlyaddstationsinregion, double surveyDurationDays, String fieldTech,
									   PsSurveySchedule schedule, User user, WimnetProgressMeter meter) throws Exception {
		
		this.dataType = dataType;
		this.project = project;
		this.treatmentOfCycles = treatmentOfCycles;
		this.surveyDurationDays = surveyDurationDays;
		this.fieldTech = fieldTech;
		
		this.psSchedule = schedule;
		this.user = user;
		// The counter is created from the meter once and advanced by one for each station that
		// gets a survey.
		this.meter = meter.createCounter(100);
				
		TrafficSurveyList list = new TrafficSurveyList();
		Object[] surveyParams = {project.getYear(), -1, dataType, project.getName(), null, null}; 
		
		// Loads the surveys already scheduled for the project's year, data type and project name.
		this.psSchedule.getSurveys(PsSurveySearchKey.BY_YEARMONTH_ETC, surveyParams, list);
		currentStationsBeingSurveyed = list.toStationIds();
		
		
		// An empty list means no region restriction. A null list would make doFilter throw on its
		// size check.
		this.stationIdsAllowed = onlyaddstationsinregion;
		
	}
	
	
	
	
	/**
	 * Needed because this is main loop logic which filters to rollout stations
	 */
	@Override
	public boolean doFilterOther(Object obj) throws Exception {
		// Every object is cast, so an input that is not a station throws ClassCastException.
		return doFilter((TrafficMonitoringStation)obj);
	}
	
	public boolean doFilter(TrafficMonitoringStation station) throws Exception {
		
		// Matching is by client id, the same key the existing surveys were listed under.
		if (currentStationsBeingSurveyed.contains(station.getClientID())) return false;
		// Allowed ids are compared with the station's numeric id, not its client id.
		if (stationIdsAllowed.size()>0) {
			if (!stationIdsAllowed.contains(station.getId())) return false;
		}
		
		
		TrafficSurvey survey = null;
		long startTime = 0;
		
		// now check the cycles
		TrafficSurveyCycle schedule = station.getSurveyCycle(this.dataType);
		switch (this.treatmentOfCycles) {
		
		// Only a station whose cycle calls for a survey in the project year gets one. It starts on
		// the first day of the cycle's reference start month in that year.
		case onlyconsiderstationswithcycle:
			
			if (schedule==null) {
				
				// no cycle, so no survey
				
			} else {
				if (schedule.shouldSurvey(this.project.getYear())) {
					
					survey = new TrafficSurvey();
					startTime = TimeUtils.newCalendar(this.project.getYear(), schedule.getReferenceMonthStart(), 1).getTimeInMillis();
				}
			}

			break;
			
		// Only a station without a cycle gets a survey. Its start keeps the month and time of day
		// of TimeUtils.newCalendar() and changes only the year and the day, which becomes 1.
		case onlyconsiderstationswithoutcycle:
			
			if (schedule==null) {
			
				survey = new TrafficSurvey();
				GregorianCalendar cal = TimeUtils.newCalendar();
				cal.set(Calendar.YEAR, this.project.getYear());
				cal.set(Calendar.DAY_OF_MONTH, 1);
				
				startTime = cal.getTimeInMillis();
				
			}
			break;
			
		// Uses the cycle date when the cycle calls for a survey this year. Otherwise, including
		// when a cycle exists but says no, it falls back to the same first-of-month date as the
		// no-cycle case, so every station reaching this branch gets a survey.
		case usecycleifavailable:
			
			if (schedule!=null) {
			
				if (schedule.shouldSurvey(this.project.getYear())) {
			
					survey = new TrafficSurvey();
					startTime = TimeUtils.newCalendar(this.project.getYear(), schedule.getReferenceMonthStart(), 1).getTimeInMillis();
				}
			} 
			
			if (survey==null) {
				
				survey = new TrafficSurvey();
				GregorianCalendar cal = TimeUtils.newCalendar();
				cal.set(Calendar.YEAR, this.project.getYear());
				cal.set(Calendar.DAY_OF_MONTH, 1);
				
				startTime = cal.getTimeInMillis();
				
			}
			
			break;

		default:
			break;
		}
		

		
		if (survey!=null) {
			
			// The survey is filled with the station's client id, the data type, the project name,
			// the chosen start and the configured duration in days.
			survey._setAll(
					0, 
					station.getClientID(), 
					this.dataType, 
					this.project.getName(), 
					startTime, this.surveyDurationDays, 
					0, -1);
			

			survey.field.tech_install = this.fieldTech ;

			
			// A failed save is recorded for the station and reported to the meter, so the
			// remaining stations are still processed.
			try {
				this.psSchedule.newSurvey(this.user, survey);
				this.totalCompleted ++;
				
			} catch (Exception ex) {
				this.errors.put(survey.getStationId(), ex);
				this.meter.getMeter().error(survey.getStationId(), ex);
			}
			
			this.meter.add();
			
			// The station counts as handled, and the filter returns true, whether or not the save
			// succeeded.
			return true;
		}
		
		return false;
	}
	
	
	public int getTotalRolledOut() {
		return this.totalCompleted;
	}
	
	/**
	 * Returns the number of stations whose save failed, not a boolean.
	 */
	public int hasErrors() {
		return this.errors.size();
	}	
}
