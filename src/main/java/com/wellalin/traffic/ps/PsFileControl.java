package com.wellalin.traffic.ps;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.TrafficDataFile;
import com.wellalin.traffic.common.TrafficDataFileList;

import java.util.List;
import java.util.Set;
import java.util.function.BiPredicate;

/**
 * Manages resources {@link TrafficDataFile} and their associated history.
 */
public interface PsFileControl extends PsInitializable
{
	/**
	 * Returns a file associated with a particular vehicle.
	 *
	 * @param VDATE an int specifying the vehicle date.
	 * @param VID a long specifying the vehicle id.
	 * @return a null reference, or a TrafficDataFile object
	 * @throws Exception depends on implementation.
	 *
	 */
    TrafficDataFile getImportFileFromVehicle(int VDATE, long VID) throws Exception;

    /**
	 * Returns a file associated with a particular time tally.
	 *
	 * @param TALLYDATE an int specifying the tally date.
	 * @param TALLYID a long specifying the id of the tally stored in the file.
	 * @return a null reference, or a TrafficDataFile object
	 * @throws Exception depends on implementation.
	 *
	 */
    TrafficDataFile getImportFileFromTally(int TALLYDATE, long TALLYID) throws Exception;

    /**
	 * Returns the specified file, if it exists.
	 *
	 * @param fieldid The identifier for the file.
	 * @return a null reference, or a TrafficDataFile object
	 * @throws Exception depends on implementation.
	 *
	 */
    TrafficDataFile getImportFile(long fieldid) throws Exception;




    /**
	 * Returns the files associated with the vehicles from VID to endVID on the given date.
	 *
	 * @param VDATE the vehicle date.
	 * @param VID the first vehicle id.
	 * @param endVID the last vehicle id.
	 * @return a list of TrafficDataFile objects, or a null reference.
	 * @throws Exception depends on implementation.
	 *
	 */
    TrafficDataFileList getImportFiles(int VDATE, long VID, long endVID) throws Exception;

    /**
     * Returns all files associated with the given SITE_ID
     * @param SITE_ID the SITE_ID to return results for
     * @param includeDeletedData - set to true to include deleted data.
     * @return a non-null TrafficDataFileList
     */
    TrafficDataFileList getBySite(int SITE_ID, boolean includeDeletedData) throws Exception;

    /**
     * Returns the files associated with the given SITE_ID and datasource name
     * @param SITE_ID the SITE_ID to return results for
     * @param datasource the name of the data source to accept.
     * @return a non-null TrafficDataFileList
     */
    TrafficDataFileList getBySiteAndDatasource(int SITE_ID, String datasource) throws Exception;

    /**
     * Returns all files associated with the given SITE_ID and from the supplied date range. startTime and endTime are inclusive.
     * @param SITE_ID the SITE_ID to return results for
     * @param startTime start of date range in milliseconds
     * @param endTime end of date range in milliseconds (inclusive)
     * @param includeDeletedData - set to true to include deleted data.
     * @return a non-null TrafficDataFileList
     */
    TrafficDataFileList getBySite(int SITE_ID, long startTime, long endTime, boolean includeDeletedData) throws Exception;


	/**
	 * Adds the file to this Ps.
	 *
	 * @param adminPrincipal The principal wishing to perform the operation.
	 * @param file the file to add.
	 * @return the identifier of the added file.
	 * @throws Exception depends on implementation.
	 */
    long addFile(User adminPrincipal, TrafficDataFile file) throws Exception;


	/**
	 * Removes the file from this Ps and returns it.
	 *
	 * @param adminPrincipal The principal wishing to perform the operation.
	 * @param fieldid - the identifier of the file to be deleted.
	 * @return a TrafficDataFile object previously associated with the given fieldid value.
	 * @throws Exception depends on implementation.
	 */
    TrafficDataFile deleteFile(User adminPrincipal, long fieldid) throws Exception;


    /**
	 * Any files in the list which refer to files which have datastore objects will have those objects removed.
	 * If the datastore object was the last reference, or when there is only one a seperate transaction is used to purge, otherwise
	 * this may happen asynchronously.
	 *
	 * @param adminPrincipal The principal wishing to perform the operation.
	 * @param fileIds - the identifiers of the files to be deleted.
	 *
	 * @throws Exception depends on implementation.
	 */
    void deleteFiles(User adminPrincipal, long fileIds[]) throws Exception;

    /**
     * Delete all files for a site, including purging historic files.
     * @return The number of files deleted.
     * @throws Exception
     */
    int deleteFilesBySite(User adminPrincipal, int fieldid) throws Exception;

    /**
     * Returns the files belonging to the given data source.
     *
     * @param datasource the name of the data source to accept.
     * @param allversions if true, all versions of matching files are returned too.
     * @param include_deleted_files - if true, then deleted files are included.
     * @param pm progress meter for the operation.
     * @return a list of TrafficDataFile objects, or a null reference.
     * @throws Exception depends on implementation.
     */
	TrafficDataFileList getFilesByDatasource(String datasource, boolean allversions, boolean include_deleted_files, WimnetProgressMeter pm) throws Exception;

    /**
     * Returns all files associated with the given survey identifier.
     *
     * @param surveyID the survey_id to return results for, or zero to get files without an associated survey.
     * @return a list of TrafficDataFile objects, which may be empty but will not be null.
     * @throws Exception depends on implementation.
     */
    TrafficDataFileList getFilesBySurveyId(int surveyID) throws Exception;

    /**
     * Returns all files associated with the given set of survey identifiers.
     *
     * @param surveyIDs the survey_id's to return results for, or zero to get files without an associated survey.
     * @param consumer Function that will receive each survey identifier together with its files.
     */
	void getFilesBySurveyIds(Iterable<Integer> surveyIDs, BiPredicate<Integer, TrafficDataFileList> consumer) throws Exception;

	/**
	 * Given a date range, returns all files whose import date is within the range (inclusive).
	 *
	 * @param startDate start of date range in milliseconds
	 * @param finishDate end of date range in milliseconds (inclusive)
	 *
	 * @throws Exception depends on implementation.
	 */
	TrafficDataFileList getFilesByImportDates(long startDate, long finishDate) throws Exception;




	/**
	 * Returns the names of all data sources for all files.
	 *
	 * @return a non-null collection of non-null string values.
	 * @exception Exception when the request fails.
	 */
	List<String> getDatasourceNames() throws Exception;

	/**
	 * Gets the number of files for the given datasource name.
	 *
	 * @param datasource the name of the data source to accept.
	 * @return an array of two integers the first representing the number of files
	 * in the datasource and the second, the number of unique stationid's in the datasource.
	 * @exception Exception when the request fails.
	 */
	int[] getFileCountByDatasource(String datasource) throws Exception;


	/**
	 * Gets the site_id's for the given datasource name.
	 *
	 * @param datasource the name of the data source to accept.
	 * @return a non null set containing the site_id's refered to by files in the named datasource.
	 * @exception Exception when the request fails.
	 */
	Set<Integer> getSiteIdsByDatasource(String datasource) throws Exception;


	/**
	 * Gets the station_id's for the given datasource name.
	 *
	 * @param datasource the name of the data source to accept.
	 * @return a non null set containing the station_id's refered to by files in the named datasource.
	 * @exception Exception when the request fails.
	 */
	Set<String> getStationIdsByDatasource(String datasource) throws Exception;


	/**
	 * Get all filedata dates for which there data is available for the given site within the date range given (inclusive).
	 *
	 * @throws Exception when the request fails.
	 */
	List<Long> getFileDates(int SITE_ID, int MINDATE, int MAXDATE) throws Exception;

	/***
	 * Marks the import history to indicate that vehicle, tally, axle, etc
	 * data from the specified site has been imported into Wimnet.
	 *
	 * @param adminPrincipal - user performing the operation.
	 * @param importFile - the file that was imported.
	 * @throws Exception
	 */
	void fileWasImported(User adminPrincipal, TrafficDataFile importFile) throws Exception;

	/**
	 * Updates the load status of a specific record.
	 *
	 * @param adminPrincipal the user to perform the operation as.
	 * @param systemId The system_id record to update with a new status value
	 * @param newStatus The new status value
	 * @throws Exception
	 */
	void updateStatus(User adminPrincipal, long systemId, TrafficDataFile.EnumLoadStatus newStatus) throws Exception;

	/**
	 * Changes the comment associated with a file.
	 * @param adminPrincipal the user to perform the operation as.
	 * @param SYSTEM_ID the system_id of the file in the DBFILES table to change.
	 * @param newComment the comment to associated with that file.
	 * @throws Exception
	 */
	void updateComment(User adminPrincipal, long SYSTEM_ID, String newComment) throws Exception;

	/**
	 * Updates previously valid STATION_ID values with a new one.
	 *
	 * @param adminPrincipal the user to perform the operation as.
	 * @param oldStationId the old station_id value
	 * @param newStationId the new station_id value
	 * @throws Exception
	 */
	void updateStationId(User adminPrincipal, String oldStationId, String newStationId) throws Exception;

	/**
	 * Returns an object which can be used to associate files with survey_id's.
	 */
	SurveyIdUpdate getSurveyIdUpdater(User user) throws Exception;

    /**
     * Returned by getSurveyIdUpdater; callers should call close() once they have finished their
     * updates.
     */
    interface SurveyIdUpdate
	{
    	/**
    	 * Associate the file system id with a new survey id.
    	 *
    	 * @param systemId the unique id of a file record in DBFILES.
    	 * @param surveyId the primary key of the associated record in SURVEYS.
    	 *
    	 * @throws Exception
    	 */
    	void updateSurveyId(long systemId, int surveyId) throws Exception;

    	/**
    	 * Associate the file system id's with a new survey id.
    	 *
    	 * @param systemIds the unique id's of file records in DBFILES.
    	 * @param surveyId the primary key of the associated record in SURVEYS.
    	 *
    	 * @throws Exception
    	 */
    	void updateSurveyId(List<Long> systemIds, int surveyId) throws Exception;

    	/**
    	 * Ends use of the updater. The interface states no other contract for it.
    	 */
    	void close();
	}
}
