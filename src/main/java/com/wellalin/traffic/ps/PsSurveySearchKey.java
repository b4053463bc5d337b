/*
 * Lists the search modes for PsSurveySchedule.getSurveys. The untyped criteria argument of that
 * method is read according to the key chosen here.
 */
package com.wellalin.traffic.ps;

/**
 * Type-safe search keys
 */
public enum PsSurveySearchKey {
    BY_STATIONID,
    BY_STATIONIDS_YEAR,
    BY_STATIONIDS_RECENT,
    BY_PROJECTID,
    BY_DEVICEID,
    BY_DEVICEID_TIMEPLACED,
    BY_PROJECTID_DEVICEID,
    BY_PROJECTID_CLIENTID,
    BY_PROJECTID2_CLIENTID,
    BY_SURVEYIDS,
    BY_YEAR,
    BY_YEARMONTH_ETC,
    BY_FIELDTECH,
    BY_LASTCHANGE,
    BY_ACTIVECOORDINATE,
    BY_INVOICEID,
    BY_MESC_ASSIGNED,
    BY_MESC_AVAILABLE,
    BY_MESC_TIME_TO_GET,
    BY_MESC_ALLOPEN,
    BY_MESC_ALLACTIVE,
    BY_MESC_SEQUENCED_USER,
    BY_MESC_SEQUENCED_VEHICLE
}
