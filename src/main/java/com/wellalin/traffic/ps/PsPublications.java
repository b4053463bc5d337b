/*
 * Declares storage and retrieval of annual publication data: publication jobs identified by a
 * string key, per-station annual records, published annual records and registered custom property
 * definitions. Because it extends PsInitializable, implementations also receive the service's
 * init, start and programOptionsSet callbacks. Writes go through handles from factory methods:
 * startJob yields a consumer for one job, createUnrounded a handle for one year, getDeletion a
 * deleter and getCustomAnnualPublications a definition registry. Many query methods return nothing
 * and take a VehicleFilter, and each top-level update or delete method takes a User.
 */
package com.wellalin.traffic.ps;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.AnnualPublicationAccuracy;
import com.wellalin.traffic.common.AnnualPublicationStationRecord;
import com.wellalin.traffic.common.PublicationJob;
import com.wellalin.traffic.common.PublicationJobList;
import com.wellalin.traffic.common.PublicationStationRecordList;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.filters.AnnualPublicationStationRecordList;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.publish.PublicationCountSummaries;
import com.wellalin.traffic.publish.PublishedAnnualRecord;
import com.wellalin.traffic.publish.PublishedPropertyDefinition;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public interface PsPublications extends PsInitializable {

	/**
	 * The consumer is AutoCloseable, so it can be scoped with try-with-resources, and its
	 * inherited close may throw Exception.
	 */
	public static interface PsPublicationsConsumer extends AutoCloseable {
		
		public String getJobKey();
		
		/**
		 * publicationID must be 0 
		 * 
		 * @param object
		 * @throws Exception
		 */
		void insert(PublishedAnnualRecord object) throws Exception;
		
		/**
		 * it must have correct publicationID
		 * 
		 * @param object
		 * @throws Exception
		 */
		void insert(AnnualPublicationStationRecord object) throws Exception;

		/**
		 * Unlike the two insert overloads, this one takes the record's values as separate
		 * arguments and returns an AnnualPublicationStationRecord instead of accepting a prebuilt
		 * one.
		 */
		AnnualPublicationStationRecord insertStation(String stationIDTo, int year, String group, double aadtTo,
				AnnualPublicationAccuracy rateFlag, String summary) throws Exception;

		VehicleFilter getFilter();
	}
	
	/**
	 * Obtained from createUnrounded for a single year, and none of its methods takes a year
	 * argument.
	 */
	public static interface PsStationPublications2Raw {
		
		int getNumberOfRecordsForYear()throws Exception;
		
		void clearExistingData()throws Exception;

		/**
		 * An empty marker type; station statistics travel as maps from string keys to payloads
		 * whose content is left to implementations.
		 */
		public static interface PublicationPayload{}
		
		/**
		 * Takes the publication group and a WimnetProgressMeter, and getStationStat reads the same
		 * map shape back for a group.
		 */
		void updateStationStat(Map<String,PublicationPayload> statMap, String pubGroup, WimnetProgressMeter progressListener)throws Exception;
		
		Map<String,PublicationPayload> getStationStat(String pubGroup)throws Exception;
		
		int copyYearFromExistingPubs()throws Exception;
		
	}
	
	/**
	 * Unlike the consumer, this deleter is not AutoCloseable and its close declares no exception,
	 * so callers must call close themselves, for example in a finally block.
	 */
	static interface PublicationsStatsDeleter{
	
		void deletePublicationStatForStation(String station, int year, String group)throws Exception;
		
		void close();
	}
	
	/**
	 * Registering and removing definitions take the acting User, while the two reads do not, and
	 * remove reports its outcome as a boolean.
	 */
	static interface CustomAnnualPublications {
		
		List<PublishedPropertyDefinition> getAllDefinitions()throws Exception;

		PublishedPropertyDefinition getDefinition(String name)throws Exception;
		
		void register(User user, PublishedPropertyDefinition pd)throws Exception;
		
		boolean remove(User user, String name)throws Exception;
		
	}
	
	public int schemaVersion();
	
	public CustomAnnualPublications getCustomAnnualPublications()throws Exception;
	
	/**
	 * 
	 * @return iterator of String
	 */
	public Iterator<String> getPublicationJobKeys()throws Exception;

	public PublicationJobList getPublicationJobs()throws Exception;
	
	public PublicationJobList getPublicationJobsByGroup(String groupCondition)throws Exception;
	
	public PublicationJob getPublicationJob(String jobKey) throws Exception;
	

	public void deleteStatByJobKey(User user, String jobSummary)throws Exception;
	
	public void update(User user, AnnualPublicationStationRecord stat, String jobKey)throws Exception;
	
	/**
	 * return {@link PsPublicationsConsumer} the tees up insert into the publication
	 * @param u
	 * @param jobKey
	 * @param group
	 * @param summary
	 * @param duplicateTreatment
	 */	
	public PsPublicationsConsumer startJob(User u, String jobKey, String group, String summary,  InsertTreatmentOfExisting duplicateTreatment)throws Exception;
	
	public PsStationPublications2Raw createUnrounded(User u, int year) throws Exception;
	
	/**
	 * Returns a PublicationStationRecordList, whereas queryYears, getRecords and similar queries
	 * return nothing.
	 */
	public PublicationStationRecordList querySite(String sitesCondition, String publicationGroup, boolean mustHaveDetails) throws Exception;
	
	public void queryYears(int yearFrom, int yearTo, String publii, boolean jj_publii_only, VehicleFilter filter)throws Exception;
	
	public PublishedAnnualRecord getRecord(String stat, int year)throws Exception;
	
	/**
	 * Months are given here as int indices, while getPublication, getRecordsByJob and
	 * getPublicationSinceYear take them as String arrays.
	 */
	public void getRecords(String sitesCondition, int year, String group, int[] monthIndices, boolean jj_publii_only, VehicleFilter filter) throws Exception;

	/**
	 * @param fromYear
	 * @param periodInYears
	 * @param sitesCondition
	 * @param monthIndices
	 */
	public void getGrowthRates(int fromYear, int periodInYears, String sitesCondition, int[] monthIndices, VehicleFilter filter)throws Exception;
	
	/**
	 * returns most recent publications
	 * 
	 * @param sites
	 * @param group
	 * @param months
	 * @return
	 */
	public PublishedAnnualRecord[] getMostRecentPublications(String sites, String group, String[] months, int[] yearsRange)throws Exception;
	
	/**
	 * This overload returns a List for one site, unlike the array-returning form that also takes
	 * month names and a years range.
	 */
	public List<PublishedAnnualRecord> getMostRecentPublications(String site, String group, boolean jj_publii_only) throws Exception;
	
	/**
	 * getMostRecentPublication has three overloads: this one returns nothing and takes a
	 * VehicleFilter, the site and group form returns a PublishedAnnualRecord, and the year and
	 * month form returns an AnnualPublicationStationRecord.
	 */
	public void getMostRecentPublication(int desiredYear, String sites, VehicleFilter filter) throws Exception;
	
	public void getRecordsByJob(String js, String[] months, VehicleFilter filter) throws Exception;
	
	public PublishedAnnualRecord getMostRecentPublication(String site, String group) throws Exception;

	public AnnualPublicationStationRecord getMostRecentPublication(int year, String month, String publii, int[] length) throws Exception;
	
	/**
	 * Takes a WimnetProgressMeter, here named getMeter, and returns the records as an
	 * AnnualPublicationStationRecordList.
	 */
	public AnnualPublicationStationRecordList getMostRecentPublications(List<String> sites, String jsGroup, WimnetProgressMeter getMeter)throws Exception;
	
	
	public void getMostRecentPublications(int minYear, List<String> sites, String jsGroup, VehicleFilter outer)throws Exception ;
	
	public PublishedAnnualRecord getPublication(String station, int year, String[] months, boolean jj_publii_only) throws Exception ;

	public void getPublicationByStationGroup(SiteGroup sites, int year, String[] aadtOrAf, boolean jj_publii_only, VehicleFilter filter) throws Exception;

	public void getPublicationsByStationGroup(SiteGroup stations, int year, String js, boolean jj_publii_only, VehicleFilter filter) throws Exception;
	
	public void getPublicationsByStations(List<String> stations, int yearFrom, int yearTo, String js, boolean jj_publii_only, VehicleFilter filter) throws Exception;
	
	/** return all publications for the year
	 * 
	 * @param year
	 */
	public void getPublicationByYear(int year, String[] groups, VehicleFilter filter)throws Exception;

	public void getPublicationSinceYear(int fromYear, String[] months, VehicleFilter filter) throws Exception;

	/**
	 * The four delete methods target either a station or a location id, each with or without a
	 * year, and all of them take the acting User.
	 */
	void deleteSiteYear(User u, String station, int year) throws Exception;

	void deleteStation(User u, String station) throws Exception;

	void deleteLocationYear(User u, int location_id, int year) throws Exception;

	void deleteLocation(User u, int location_id) throws Exception;

	/** delete property from the property list
	 * 
	 * @param pty
	 */
	public void deleteProperty(User u, String pty) throws Exception;
	
	/**
	 * The two overloads differ only by the publii string placed before the sites array.
	 */
	public PublicationCountSummaries countStatsByYear(String[] sites) throws Exception ;
	
	public PublicationCountSummaries countStatsByYear(String publii, String[] sites) throws Exception ;

	/**
	 * Unlike the int-returning counts that follow, this one returns a list of int arrays for the
	 * job.
	 */
	public List<int[]> countStatByYear(String job) throws Exception;
	
	public int countStatByYear(int year, String job, int max_limit) throws Exception;
	
	public int countStatByJob(String job) throws Exception;
	
	public PublicationsStatsDeleter getDeletion(User user) throws Exception;
	
	public void updateStationId(User u, String from_station, String to_station) throws Exception;

	/**
	 * Both rename methods take the acting User, and updateLocId also takes a year.
	 */
	public void updateLocId(User u, int from_loc, int to_loc, int year)throws Exception;

	public int[] modifyLocationSite(User u, int location_id, String station, boolean remove)throws Exception;
	
	public void findAnnualStatsConstraintDuplicate(User u, VehicleFilter filter) throws Exception;

}
