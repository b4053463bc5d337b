/*
 * Declares the stored operations for traffic surveys, their projects, survey types, field notes
 * and counts, and extends PsInitializable. The calls that add, update or delete surveys, notes,
 * types or projects take the acting User first. Several lookups take a User as well. Searches
 * either fill a caller-supplied list or push surveys to a VehicleFilter, while count methods
 * return plain numbers.
 */
package com.wellalin.traffic.ps;

import bias.security.Group;
import bias.security.User;

import com.wellalin.traffic.common.TrafficSurvey;
import com.wellalin.traffic.common.TrafficSurveyFieldEnum;
import com.wellalin.traffic.common.TrafficSurveyFieldRetrieveTimeComputer;
import com.wellalin.traffic.common.TrafficSurveyList;
import com.wellalin.traffic.common.TrafficSurveyProject;
import com.wellalin.traffic.common.TrafficSurveyStatus;
import com.wellalin.traffic.common.TrafficSurveyType;
import com.wellalin.traffic.filters.VehicleFilter;

import java.util.List;

/**
 * Persister for all survey logging and scheduling
 */
public interface PsSurveySchedule extends PsInitializable {

    /**
     * Fills the supplied list instead of returning one. The criteria argument is an untyped
     * Object, so its expected form depends on the chosen PsSurveySearchKey.
     */
    public void getSurveys(PsSurveySearchKey key, Object searchCriteria, TrafficSurveyList result)
                            throws Exception;

    /**
     * Returns an int, the same type as the survey IDs taken by getSurvey and deleteSurvey.
     */
    public int newSurvey(User user, TrafficSurvey survey) throws Exception;

    public TrafficSurvey getSurvey(int surveyId) throws Exception;

    /**
     * Looks up a single survey by project, device and station together, while getSurveyFromProject
     * leaves out the device.
     */
    public TrafficSurvey getSurvey(String projectID, int deviceID, String stationID)
                            throws Exception;

    public TrafficSurvey getSurveyFromProject(String projectID, String stationID)
                            throws Exception;

    public TrafficSurvey getSurveyFromPreviousId(int previousSurveyId) throws Exception;

    public void updateSurvey(User user, TrafficSurvey survey) throws Exception;

    /**
     * Returns a list of any errors that occurred -
     * suitable for user messaging of optimistic locking/'dirty' data issues.
     */
    public List<Exception> updateSurveys(User user, List<Integer> surveyIds, TrafficSurveyFieldEnum field, String ownerField)
                            throws Exception;

    /**
     * Re-evaluates the scheduled retrieve time of the specified survey.
     */
    public void recomputeScheduledRetrieveTime(User user, int surveyId)
                            throws Exception;

    /**
     * The boolean picks which of the two notes is written for the survey. deleteFieldNote takes
     * the same flag to pick the note it removes.
     */
    public void setFieldNote(User user, int surveyId, boolean field_or_dataPrep, String note)
                            throws Exception;

    public void deleteFieldNote(User user, int surveyId, boolean field_or_dataPrep)
                            throws Exception;

    /**
     * Batch form of the single-survey attachFieldNotes below, working over a whole
     * TrafficSurveyList.
     */
    public void attachFieldNotes(TrafficSurveyList surveys)
                            throws Exception;

    /**
     * Returns true if data prep notes
     */
    public boolean attachFieldNotes(TrafficSurvey s)
                            throws Exception;

    /**
     * Takes the old and new station IDs, so surveys can be moved from one station ID to another.
     */
    public void updateStationId(User user, String originalId, String newId)
                            throws Exception;

    /**
     * Updates the status of all specified surveys
     */
    public void updateSurveysStatus(User user, List<Integer> surveyIds, TrafficSurveyStatus status) throws Exception;

    public void deleteSurvey(User user, int surveyId) throws Exception;

    public void deleteStation(User user, String stationId) throws Exception;

    /**
     * Pushes matching surveys to the receiver rather than returning them. The months are given as
     * one string, in the same form used by countSurveys and countSurveysByMonth.
     */
    public void getSurveys(int year, String monthCSV, VehicleFilter receiver)
                            throws Exception;

    public int countSurveys(int year, String monthCSV)
                            throws Exception;

    /**
     * ProjectIDs can sometimes be shared - this method counts surveys within the specified project only
     */
    public int countSurveysInProject(String projectID) throws Exception;

    /**
     * Returns a two-dimensional int array of counts for the given year and months string.
     */
    public int[][] countSurveysByMonth(int year, String monthCSV) throws Exception;

    /**
     * Throws a runtime exception if no entitlement to data defined
     */
    public VehicleFilter getSurveyConsumer(User user) throws Exception;

    /**
     * By ID
     */
    public TrafficSurveyType[] getSurveyTypes(User user) throws Exception;

    /**
     * May not exist
     */
    public TrafficSurveyType getSurveyType(User user, String name) throws Exception;

    public void createSurveyType(User user, String name, String desc) throws Exception;

    /**
     * Takes the number of surveys the caller expects under the type, and the name of a type to
     * move them to.
     */
    public void deleteSurveyType(User user, int typeId, int numSurveysExpected, String transferToType) throws Exception;

    /**
     * Takes the owning Group, the project ID and region, four metadata strings, a default survey
     * type and retrieve-time schedule, and several numeric thresholds. Returns the new project.
     */
    public TrafficSurveyProject newProject(User user,
                                        Group group, String projectID, String region,
                                        String metaData1, String metaData2, String metaData3, String metaData4,
                                        TrafficSurveyType defaultType,
                                        TrafficSurveyFieldRetrieveTimeComputer defaultSchedule, int threeMonthDataStrtg, long traffFilterError,
                                        long percentageErrorThreshold, long percentageAssistError)
                                throws Exception;

    public void deleteProject(User user, String projectId) throws Exception;

    public TrafficSurveyProject getProject(String projectId) throws Exception;

    /**
     * yearMin sets the earliest year of projects to include. getProjectsInRegion takes the same
     * bound plus a region.
     */
    public List<TrafficSurveyProject> getProjects(User user, int yearMin) throws Exception;

    public List<String> getSurveyContractorIds() throws Exception;

    public List<TrafficSurveyProject> getProjectsInRegion(User user, String region, int yearMin)
            throws Exception;
}
