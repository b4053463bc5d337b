package com.wellalin.traffic.common;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Rules that tell when the counters of a survey may be retrieved from the road, and so the field
 * status of a survey. A rule with hours above zero fixes the duration of the count; the others
 * use the duration of each survey. The id of a rule is its name.
 */
public enum TrafficSurveyFieldRetrieveTimeComputer implements NameDescriptionInterface {

	/** The survey's own duration, on any day of the week. */
	contany(0, "Survey duration, any day of the week", false),
	/** The survey's own duration, counting weekday hours only. */
	weekdays(0, "Survey duration, counting weekdays only", true),
	/** 24 hours of weekdays (Monday to Friday). */
	weekday24(24, "24 hours of weekdays", true),
	/** 48 hours of weekdays (Monday to Friday). */
	weekday48(48, "48 hours of weekdays", true),
	/** 72 hours of weekdays (Monday to Friday). */
	weekday72(72, "72 hours of weekdays", true),
	/** A whole week. */
	week(168, "7 days", false);

	/** Duration of the count in hours, or 0 to use the duration of the survey. */
	public final int hours;

	private final String description;
	private final boolean weekdaysOnly;

	private TrafficSurveyFieldRetrieveTimeComputer(int hours, String description, boolean weekdaysOnly) {
		this.hours = hours;
		this.description = description;
		this.weekdaysOnly = weekdaysOnly;
	}

	@Override
	public String getId() {
		return name();
	}

	@Override
	public String getDescription() {
		return description;
	}

	/**
	 * @return the rule of the project, or {@link #contany} if there is no project
	 */
	public static TrafficSurveyFieldRetrieveTimeComputer getDefault(TrafficSurveyProject project) {
		return project != null ? project.getRetrieveComputer() : contany;
	}

	/**
	 * @return the earliest time the counters may be retrieved: the count starts when the counters
	 * were placed (or at the scheduled start if they have not been placed) and lasts the hours of
	 * this rule, or of the survey
	 */
	public long computeRetrieveTime(TrafficSurvey survey) {
		// Counters not yet placed count from the scheduled start.
		long start = survey.field.hasSurveyStart() ? survey.field.getActualStart() : survey.getScheduledStartTime();
		int duration = hours > 0 ? hours : survey.getDurationHours();
		if (!weekdaysOnly) {
			// A duration of 48 hours from Monday 08:00 gives Wednesday 08:00.
			return start + duration * TimeUtils.MSEC_IN_HOUR;
		}
		// The weekday is judged in the calendar TimeUtils.newCalendar gives.
		GregorianCalendar time = TimeUtils.newCalendar(start);
		int counted = 0;
		// Each hour that begins on a weekday counts, and weekend hours are stepped over. From
		// Friday 12:00, 24 hours gives Monday 12:00. From Saturday 08:00, it gives Tuesday 00:00.
		// A duration of 0 returns the start.
		while (counted < duration) {
			int dow = time.get(Calendar.DAY_OF_WEEK);
			if (dow != Calendar.SATURDAY && dow != Calendar.SUNDAY) {
				counted++;
			}
			time.add(Calendar.HOUR_OF_DAY, 1);
		}
		return time.getTimeInMillis();
	}

	/**
	 * @return true if the counters of the survey have been placed and may be retrieved at the
	 * given time; a retrieve time stored with the survey takes precedence over this rule
	 */
	public boolean isTimeToGet(long time, TrafficSurvey survey) {
		// Counters not yet placed, or already retrieved, are never due.
		if (!survey.field.hasSurveyStart() || survey.field.hasSurveyEnd()) {
			return false;
		}
		// A stored retrieve time above 0 wins over this rule.
		long retrieveTime = survey.getScheduledRetrieveTime() > 0 ? survey.getScheduledRetrieveTime() : computeRetrieveTime(survey);
		return time >= retrieveTime;
	}

	/**
	 * @return the status of the survey now: scheduled until the counters are placed, counting
	 * until it is time to retrieve them, then ready to retrieve until they are retrieved; invalid
	 * if they were retrieved before they were placed
	 */
	public SurveyFieldStatus getFieldStatus(TrafficSurvey survey) {
		TrafficSurveyFieldInfo field = survey.field;
		if (field.hasSurveyEnd()) {
			// An end with no start, or an end before the start, is invalid.
			if (!field.hasSurveyStart() || field.getActualEnd() < field.getActualStart()) {
				return SurveyFieldStatus.INVALID;
			}
			return SurveyFieldStatus.SURVEY_COMPLETE;
		}
		if (!field.hasSurveyStart()) {
			return SurveyFieldStatus.SCHEDULED;
		}
		// This depends on the current time, so a placed survey turns from PLACED to TIME_TO_GET as
		// time passes.
		return isTimeToGet(TimeUtils.now(true), survey) ? SurveyFieldStatus.TIME_TO_GET : SurveyFieldStatus.PLACED;
	}
}
