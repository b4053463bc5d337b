/*
 * Runs the yearly steps that turn station traffic publications into segment traffic statistics,
 * and exports the results. The constructor builds the segment stores and a computation service.
 * init gives them the running service, database compatibility settings and data directories, and
 * start then chooses whether stations stand in for segments. So construction, init and start must
 * come first; until init runs, the service is null and locking fails. Most yearly steps take a
 * per-year lock from the service's lock manager, hand the work to the current-segment store or the
 * computation service, and release the lock in a finally block. The direct-method paths collect
 * segments and station records in a filter, compute each direct segment with ComputeSegment, and
 * write the values back once per VCW traffic type.
 */
package com.wellalin.traffic.sectioncomp;

import com.microsoft.sqlserver.RDBMS_SQLServer;
import com.wellalin.traffic.ApplicationCustomizationFactory;
import com.wellalin.traffic.ConfigurationArcGISLayer;
import com.wellalin.traffic.LockableOperation;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.HomogeneousTrafficSegment;
import com.wellalin.traffic.common.LinearReferenceElement;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.ps.PsInitializable;
import com.wellalin.traffic.ps.PsSiteGroup;
import com.wellalin.traffic.publish.PublishedAnnualRecord;
import com.wellalin.traffic.report.cache.ReportCacheItem;
import com.wellalin.traffic.report.util.BlanketCountReportResult;
import com.wellalin.traffic.sectioncomp.dbimpl.PsSegmentsAllImpl;
import com.wellalin.traffic.sectioncomp.dbimpl.PsSegmentsCurrentImpl;
import com.wellalin.traffic.sectioncomp.dbimpl.PsStationSegmentsImpl;
import com.wellalin.traffic.sectioncomp.dbimpl.SectionDBTableStructure;
import com.wellalin.traffic.sectioncomp.dbimpl.SectionsQueryStringResource;
import com.wellalin.traffic.sectioncomp.dbimpl.UpdateAnnualSectionTable;
import com.wellalin.traffic.thirdparty.esri.ArcGISServiceUrl;
import com.ixnovia.apputils.jdbc.DataSourceManager;
import com.ixnovia.apputils.jdbc.PooledConnection;
import com.ixnovia.apputils.jdbc.PrintSchema;
import com.ixnovia.apputils.jdbc.RDBMS_Idiosyncrasy;
import com.ixnovia.apputils.jdbc.SQLTable;
import com.ixnovia.io.StringTool;

import solvedex.gctraffic.segmentcomp.ComputeFutureValueResult;
import solvedex.gctraffic.segmentcomp.GCSegmentComputationService;
import solvedex.gctraffic.segmentcomp.GCSegmentComputationServiceInputs;
import solvedex.gctraffic.segmentcomp.ProcessClassResultInformation;
import solvedex.gctraffic.segmentcomp.SegmentPubComputerSelectData;
import solvedex.gctraffic.segmentcomp.SegmentPubVolumeComputer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Predicate;

public class SectionPubComputer implements PsInitializable
{
	/**
	 * Set only by init; lock, unlock, the direct-method paths and getCurrentSegments all
	 * dereference it.
	 */
	protected WimnetServiceImpl service;
	/**
	 * Built in the constructor but configured in init, with a factory class name and the
	 * current-segment store as its backing data.
	 */
	private final GCSegmentComputationService compService;
	/**
	 * The current-segment and all-segment stores share one GetAllCurrentSegments instance, created
	 * in the constructor.
	 */
	private final PsSegmentsCurrentImpl psSegCurrent;
	private final PsSegmentsAll psSegAll;
	private final PsStationSegmentsImpl psStationSegments;
	/**
	 * Table layout shared by the direct-method paths: it gives the publication keys to load and is
	 * passed to ComputeSegment.computeFromPubs.
	 */
	private final SectionDBTableStructure sdb;

	/**
	 * Prepared with the database compatibility settings in init, before any segment store is
	 * initialised.
	 */
	protected final SectionsQueryStringResource sqlStatements = new SectionsQueryStringResource();
    private File segmentsDir;
	/**
	 * Sits inside segmentsDir and holds one CSV per year, which getSegmentsGrowth reads.
	 */
	private File GROWTH_FACTOR_DIR;
    public static final String CURRENT_SEGMENTS_LAYER = "Current Segments";
    /**
     * Stays true until start works out the real value.
     */
    private boolean useStationsForSegments = true;
    
	public SectionPubComputer()
	{
		GetAllCurrentSegments cseg = new GetAllCurrentSegments(this);
		this.psSegCurrent = new PsSegmentsCurrentImpl(cseg);
		this.compService = new GCSegmentComputationService();
		this.psSegAll = new PsSegmentsAllImpl(cseg);
		this.psStationSegments = new PsStationSegmentsImpl();
		
		this.sdb = new SectionDBTableStructure();
	}
	
    @Override
    public void init(WimnetServiceImpl wimnetService) throws Exception 
    {
    	this.service = wimnetService;
    	// The SQL resource is set up before SectionPubComputerInit is built and handed to the
    	// three stores.
    	this.sqlStatements.init(wimnetService.getCompatibility());
    	SectionPubComputerInit initObject = new SectionPubComputerInit(this);
    	this.psSegAll.init(initObject);
    	this.psSegCurrent.init(initObject);
    	this.psStationSegments.init(initObject);
    	this.compService.init("com.wellalin.traffic.sectioncomp.gcimpl.ComputationFactoryImpl", this.psSegCurrent);

        // File.mkdir creates only the last directory and returns false if it already exists, so
        // the variable data directory must already exist. segmentsDir is created before
        // growthfactors because the second lies inside the first.
        this.segmentsDir = new File(wimnetService.getConfiguration().getVariableDataDir(), "segments");
        this.segmentsDir.mkdir();
    	this.GROWTH_FACTOR_DIR = new File(segmentsDir, "growthfactors");
        this.GROWTH_FACTOR_DIR.mkdir();
    }
    
    @Override
    public void programOptionsSet(ApplicationCustomizationFactory customizations) throws Exception {
    }
    
    @Override
    public void start() throws Exception 
    {
    	// Stations act as segments only when the RaH feature is absent and the compatibility
    	// settings do not ask for the segments table. If either condition fails the flag ends
    	// false, and the current-segment store is used instead.
    	this.useStationsForSegments = !this.service.getFeatures().hasRaH();
    	if(this.useStationsForSegments)
    	{
    		this.useStationsForSegments = !this.service.getCompatibility().getUseSegmentsTable();
    	}
    }

    public PsSegmentsCurrent getPsSegmentsCurrent()
    {
    	return this.psSegCurrent;
    }

    public PsSegmentsAll getPsSegmentsAll()
    {
    	return this.psSegAll;
    }
    
    public PsStationSegments getPsStationSegments()
    {
    	return this.psStationSegments;
    }

    public boolean useStationsAsSegments()
    {
    	return this.useStationsForSegments;
    }
    
    /**
     * Picks the store that holds station-to-segment attachments, following the flag that start
     * set.
     */
    public PsStationSegmentAttachments getPsAttachments()
    {
    	if(this.useStationsForSegments)
    	{
    		return this.psStationSegments;
    	}
    	else
    	{
    		return this.psSegCurrent;
    	}
    }

    public ArcGISServiceUrl getCurrentSegments()
    {
    	// Passing false to getESRILayer allows the layer to be unconfigured; a missing layer gives
    	// a null URL instead of an exception.
    	ConfigurationArcGISLayer layer = service.getConfiguration().getProgramOptions().getESRILayer(CURRENT_SEGMENTS_LAYER, false);
    	return layer != null ? layer.url : null;
    }

    /**
     * A year of zero or less skips locking. unlock applies the same test, so a lock/unlock pair
     * stays balanced for any year value.
     */
    private void lock(int year, WimnetProgressMeter meter) throws Exception
    {
    	if(year > 0)
    	{
    		this.service.getLockManager().lock(LockableOperation.annualstats_oneyear, year, meter);
    	}
    }
    private void unlock(int year)
    {
    	if(year > 0)
    	{
    		this.service.getLockManager().unlock(LockableOperation.annualstats_oneyear, year);
    	}
    }

    // ================================================================================
    // annual process interface
    // ================================================================================
    public void computeClearCurrentStage(int year,
    		WimnetProgressMeter meter)
    	throws Exception
    {
    	this.lock(year, meter);
    	try
    	{
    		this.psSegCurrent.clearTrafficStatistics();
    	}
    	finally
    	{
    		this.unlock(year);
    	}
    }

    /**
     * Copies traffic statistics into segments whose method is segment_copy. The client ID of each
     * such segment's source is the first entry of its V station list. This method does not take
     * the year lock.
     */
    public int computeCopySegments(int year,
    		WimnetProgressMeter meter) throws Exception
    {
    	List<SectionAnnualStats> all = this.psSegCurrent.getCurrentSegments(PsSegmentsCurrent.SegmentIDKeyType.all, null, false);
    	// Lookup by client segment ID. If two segments share a client ID, the later one in the
    	// list replaces the earlier one.
    	HashMap<String, SectionAnnualStats> allMap = new HashMap<String, SectionAnnualStats>();
    	for(SectionAnnualStats segment : all)
    	{
    		allMap.put(segment.getClientSegmentID(), segment);
    	}
    	int result = 0;
    	PsSegmentsCurrentImpl.CopyTrafficStatsInSegments copier = this.psSegCurrent.getCopyTrafficStats();
    	try
    	{
    		// init sits inside the try, so close still runs if init throws.
    		copier.init();
	    	for(SectionAnnualStats segment : all)
	    	{
	    		if(segment.computation.v_method == ComputeSectionAlgorithmEnum.segment_copy)
	    		{
	    			// A failure for one segment, such as an empty station list or a source ID not
	    			// present in allMap, is reported to the meter under that segment's client ID,
	    			// and the loop goes on to the next segment.
	    			try
	    			{
		    			String srcID = segment.computation.v_sids.get(0);
		    			SectionAnnualStats src = allMap.get(srcID);
		    	    	// Copies by internal segment IDs, while the map is keyed by client IDs.
		    	    	// The returned total adds up the counts exec reports.
		    	    	result += copier.exec(src.getSegmentID(), segment.getSegmentID());
	    			}
	    			catch(Exception e)
	    			{
	    				meter.error(segment.getClientSegmentID(), e);
	    			}
	    		}
	    	}
    	}
    	finally
    	{
    		copier.close();
    	}
    	return result;
    }
    
    /**
     * Returns {segments given the direct method, segments given segment_copy from a neighbour}.
     * The second count stays 0 when attachAdjacent is false.
     */
    public int[] computeAttachDirectStations(int year,
    		boolean attachAdjacent,
    		WimnetProgressMeter meter) throws Exception
    {
    	NetworkTrafficSegmentList V = null;
    	NetworkTrafficSegmentList C = null;
    	this.lock(year, meter);
    	try {
	    	// Attach any segments to stations
			int directAssignments = this.psSegCurrent.setSegmentsWithStationsToDirectMethod(year, meter);
			meter.action("Assigned segments to stations", directAssignments);
			
			// Pull the segments back and compute totals.
			V = this.psSegCurrent.updateCurrentSegmentsDirect(year, VCW.V, meter);
			C = this.psSegCurrent.updateCurrentSegmentsDirect(year, VCW.C, meter);
			int updatesAdjacent = 0;
			
			// Find adjacent to propagate
			if(attachAdjacent == true)
			{
				// Only linear reference elements that carry at least one direct V segment are
				// searched. Segments on other elements are never given a neighbour here.
				Collection<String> directLrsIDs = V.getLRSIDs(true);
				List<LinearReferenceElement> lrsWithAtLeastOneDirectStation = this.psSegCurrent.getLinearElements(directLrsIDs);

				SegHasSid segTest = new SegHasSid();
				BiFunction<SectionAnnualStats, String, Integer> assigner =
					this.psSegCurrent.newComputationMethodAssigner(VCW.V, ComputeSectionAlgorithmEnum.segment_copy);
				try
				{
					for(LinearReferenceElement l : lrsWithAtLeastOneDirectStation)
					{
						for(HomogeneousTrafficSegment s : l)
						{
							SectionAnnualStats segmentWithDirect = V.getDirectSegment(s.getClientSegmentID());
							if(segmentWithDirect == null)
							{
								// Finds the nearest segment on the same element that has at least
								// one V station (see SegHasSid). When none exists, the segment is
								// left alone and not counted.
								HomogeneousTrafficSegment nearestID = l.getNearest(s, segTest);
								if(nearestID != null)
								{
									// Marks the segment as segment_copy, taking the nearest
									// segment's client ID. computeCopySegments is the step that
									// acts on segment_copy segments. The cast requires every
									// segment of the element to be a SectionAnnualStats.
									assigner.apply((SectionAnnualStats)s, nearestID.getClientSegmentID());
									updatesAdjacent++;
								}
							}
						}
					}
				}
				finally
				{
					// The assigner returned by the store must also be AutoCloseable, or this cast
					// throws. It is closed even if the loop fails.
					AutoCloseable ac = (AutoCloseable)assigner;
					ac.close();
				}
			}
	    	return new int[]{directAssignments, updatesAdjacent};
    	}
    	finally
    	{
    		this.unlock(year);
    	}
    }
    /**
     * Tests whether a segment already has at least one V station ID. The cast assumes every
     * segment passed in is a SectionAnnualStats.
     */
    static class SegHasSid implements Predicate<HomogeneousTrafficSegment>
    {
		@Override
		public boolean test(HomogeneousTrafficSegment seg)
		{
			SectionAnnualStats s = (SectionAnnualStats)seg;
			return s.computation.v_sids.size() > 0;
		}
    }
    
    /**
     * Reports, per VCW type, how many segments have no method, taken from a summary gathered under
     * the year lock. The length and history counts stay 0.
     */
    public SegmentErrorData computeVerifySegments(int year,
    		WimnetProgressMeter meter) throws Exception
	{
		SegmentErrorData result = new SegmentErrorData();
    
		this.lock(year, meter);
		try
		{
			// The summary object is built with year 0 only to gather error counts; its year plays
			// no part in the copy below.
			SectionProcessSummaryData segData = new SectionProcessSummaryData(0);
			this.psSegCurrent.getCurrentYearErrors(segData);
	        
			for(VCW vcw : VCW.values())
			{
				result.segments_with_nomethod[vcw.ordinal()] = segData.segments_with_nomethod[vcw.ordinal()];
			}
	        result.segmentsWithNoHistory = 0;
		}
		finally
		{
			this.unlock(year);
		}
        return result;
    }
	
	/**
	 * Counts indexed by VCW ordinal. The array length always equals the number of VCW values.
	 */
	public static class SegmentErrorData {
		public final int[] segments_with_nomethod;
        public int segmentsWithNoLength;
        public int segmentsWithNoHistory;
        public SegmentErrorData()
        {
        	this.segments_with_nomethod = new int[VCW.values().length];
        	this.segmentsWithNoLength = 0;
        	this.segmentsWithNoHistory = 0;
        }
    }

	/**
	 * Hands growth for one RFC and region to the computation service under the year lock.
	 * applyChanges is passed through unchanged.
	 */
	public SegmentPubVolumeComputer.ProcessVolumeResultInformation setSegmentGrowthForRFCAndRegion(int year,
			int rfc,
			String regionID,
			double growthToApply,
			boolean applyChanges,
    		WimnetProgressMeter meter) throws Exception
	{
    	this.lock(year, meter);
    	try {
	        return this.compService.setSegmentGrowthForRFCAndRegion(year, rfc, regionID, growthToApply, applyChanges, meter);
    	}
    	finally
    	{
    		this.unlock(year);
    	}
	}
	
    // ================================================================================
    // Class computation
    // ================================================================================
    public ProcessClassResultInformation computeSegmentsClass(int year,
    		boolean use_region_rfc_average_change,
    		boolean use_roll_last_known_history,
    		boolean use_rfc_average_change,
    		boolean use_rfc_average,
    		boolean applyChanges,
    		WimnetProgressMeter meter)
    	throws Exception
    {
        // Only the class-data switches are set; the rest of the inputs keep the defaults of the
        // year-only constructor.
        GCSegmentComputationServiceInputs inputs = new GCSegmentComputationServiceInputs(year);
        inputs.classData.use_region_rfc_average_change = use_region_rfc_average_change;
        inputs.classData.use_roll_last_known_history = use_roll_last_known_history;
        inputs.classData.use_rfc_average_change = use_rfc_average_change;
        inputs.classData.use_rfc_average = use_rfc_average;

        this.lock(year, meter);
        try
        {
	        return this.compService.computeSegmentsClass(inputs, applyChanges, meter);
        }
        finally
        {
        	this.unlock(year);
        }
    }
	
	
	// ================================================================================
	// GC computation 
	// ================================================================================
	public SegmentPubVolumeComputer.ProcessVolumeResultInformation computeSegmentsGrowth(int year,
			int minObservations,
			double maxAvgGrowthFraction,
			double maxIndividualGrowthFraction,
			String stationGrowthResultID,
    		boolean applyChanges,
    		WimnetProgressMeter meter) throws Exception
	{
		// Stays null unless a station growth report ID is given. In that case the computation
		// receives no default growth per RFC.
		double[] defaultGrowthByRFC = null;
		
		// ================================================================================
		// Decode the station blanket count report
		// ================================================================================
		if(stationGrowthResultID != null)
		{
			// The report is fetched through the service held by WimnetWebHelper, and outside the
			// year lock. Only its first result, a blanket count report, is read.
			ReportCacheItem cacheItem = BlanketCountReportResult.findResult(WimnetWebHelper.getWimnetService(), stationGrowthResultID);
			BlanketCountReportResult reportResult = (BlanketCountReportResult)cacheItem.getFirstResultData();
			BlanketCountReportResult.AvgTotal[] currentAverageRoadFC = reportResult.getAveragesForRoadClass(true, "STATEWIDE");
			defaultGrowthByRFC = new double[currentAverageRoadFC.length];
			// The position in the statewide road-class averages becomes the RFC index. For
			// example, if five averages are returned, defaultGrowthByRFC[2] is the average at
			// index 2.
			for(int rfc=0; rfc<defaultGrowthByRFC.length; rfc++)
			{
				defaultGrowthByRFC[rfc] = currentAverageRoadFC[rfc].getAvg();
			}
		}
		
		// minObservations and the two growth fraction limits go into the volume inputs unchanged.
		GCSegmentComputationServiceInputs inputs = new GCSegmentComputationServiceInputs(year);
        inputs.volumeData.minGrowthObservations = minObservations;
		inputs.volumeData.maxAvgGrowthFraction = maxAvgGrowthFraction;
		inputs.volumeData.maxIndividualGrowthFraction = maxIndividualGrowthFraction;
		inputs.volumeData.defaultGrowthByRFC = defaultGrowthByRFC;
		
		// ================================================================================
		// The actual computation
		// ================================================================================
    	this.lock(year, meter);
    	try {
			return this.compService.computeSegmentsGrowth(inputs, applyChanges, meter);
    	}
    	finally
    	{
    		this.unlock(year);
    	}
	}
	
	// ================================================================================
	// Future value computation
	// ================================================================================
	public ComputeFutureValueResult computeSegmentsFutureValues(int year,
			double minAPR,
			double maxAPR,
			int previousYears,
    		boolean applyChanges,
    		WimnetProgressMeter meter) throws Exception
	{
		// The APR limits and the number of earlier years are passed to the service unchanged.
		GCSegmentComputationServiceInputs inputs = new GCSegmentComputationServiceInputs(year);

        inputs.futureValueData.minAPR = minAPR;
        inputs.futureValueData.maxAPR = maxAPR;
        inputs.futureValueData.previousYears = previousYears;
		
    	this.lock(year, meter);
    	try {
			return this.compService.computeSegmentsFutureValue(inputs, applyChanges, meter);
    	}
    	finally
    	{
    		this.unlock(year);
    	}
	}

	public void computeSegmentsByRoute(
    		int year,
    		WimnetProgressMeter meter)
    	throws Exception
    {
    	// Lock the year currently under update.
    	this.lock(year, meter);
    	this.unlock(year);
    }
	
	// ================================================================================
	// export
	// ================================================================================
    public void dumpDatabaseAsGC(int fromYear,
    		File toDir,
    		WimnetProgressMeter meter)
       	throws Exception
    {
		// Takes the all-years lock, with a null key, because the export reads every year from
		// fromYear on, not a single year.
		this.service.getLockManager().lock(LockableOperation.annualstats_all, null, meter);
		try
		{
	    	GCSegmentComputationService toService = new GCSegmentComputationService();
	    	// The target service uses the default computation factory and writes under toDir.
	    	// copyFrom then pulls this service's data from fromYear up to the fixed end year
	    	// given.
	    	toService.init("solvedex.gctraffic.segmentcomp.defaultimpl.ComputationFactoryDefaultImpl", toDir.getAbsolutePath());
	    	toService.copyFrom(this.compService, fromYear, 2015, meter);
		}
		finally
		{
			this.service.getLockManager().unlock(LockableOperation.annualstats_all, null);
		}
    }
    public int dumpCurrentAsGEOJSON(File toDir,
    		boolean addAnyWithZeroCoords,
    		boolean addOffsystem,
    		WimnetProgressMeter meter)
   		throws Exception
    {
		this.service.getLockManager().lock(LockableOperation.annualstats_all, null, meter);
		try
		{
			// Hands the export to the computation service under the all-years lock, so no yearly
			// step can run at the same time. The return value is whatever count the service
			// reports.
			return this.compService.exportSegmentsToGEOJSON(toDir, addAnyWithZeroCoords, addOffsystem, meter);
		}
		finally
		{
			this.service.getLockManager().unlock(LockableOperation.annualstats_all, null);
		}
    }

	// ================================================================================
	// current year summary
	// ================================================================================
	public SectionProcessSummaryData getCurrentYearSummary(int year) throws Exception
	{
		// Fills segment counts from the current-segment store, then station counts per VCW type.
		SectionProcessSummaryData result = new SectionProcessSummaryData(year);
		this.psSegCurrent.getCurrentYearSummary(result);
		for(VCW vcw : VCW.values())
		{
			// Row 0 holds the counts for the false flag and row 1 those for the true flag. The
			// columns follow VCW ordinal, and each count uses that type's publication statistic.
			result.stations_with_datatype[0][vcw.ordinal()] =
				this.psStationSegments.countStationsWithPublication(false, year, vcw.pubStat);
			
			result.stations_with_datatype[1][vcw.ordinal()] =
				this.psStationSegments.countStationsWithPublication(true, year, vcw.pubStat);
		}
		return result;
	}
	
    /**
     * Builds SQL Server DDL for the segments table. The flag picks the table variant passed to
     * buildCurrentSegments.
     */
    public static String[] toSQL(boolean currentOrHistory) throws Exception
    {
		// The SQL Server dialect is created by reflection, whatever database the running service
		// uses.
		RDBMS_Idiosyncrasy dbms = (RDBMS_Idiosyncrasy)RDBMS_SQLServer.class.newInstance();
		SectionDBTableStructure sdb = new SectionDBTableStructure();
		SQLTable table = SectionDBTableStructure.buildCurrentSegments(sdb, currentOrHistory);
		
	    ByteArrayOutputStream sbis = new ByteArrayOutputStream();
	    PrintWriter out = new PrintWriter(sbis);
		PrintSchema printSchema = new PrintSchema(out, false, dbms);
		printSchema.print_SQL(table);
	    // The printed schema is split at each ';', so each array entry holds one statement, plus
	    // any text after the last separator.
	    return StringTool.split(sbis.toString(), ';');
    }
    public SegmentPubComputerSelectData getSelectV2()
    {
    	// Asks the computation service's factory for a new selection object, passing null.
    	return this.compService.getFactory().createPsSelect(null);
    }
    
	// ================================================================================
	// SEGMENT COMPUTATION METHOD/RESULT ROUTINES
	// ================================================================================
	// ================================================================================
	// station direct to segment result.
	// ================================================================================
    public ComputeSegment.BatchResult computeSegmentDirectMethod(
    		int year,
    		String segmentClientID,
			WimnetProgressMeter meter) throws Exception
    {
    	// Single-segment version of computeSegmentsDirectMethod, run without the year lock. It
    	// returns an empty batch if the client ID matches no segment, or if the matched segments
    	// give no V or C station to read.
    	ComputeSegment.BatchResult result = new ComputeSegment.BatchResult();

		AnnualDirectStatsFilter filter = new AnnualDirectStatsFilter();
		ArrayList<String> csegmentIDs = new ArrayList<String>();
		csegmentIDs.add(segmentClientID);
		List<SectionAnnualStats> segments = this.psSegCurrent.getCurrentSegmentsByClientSegmentIDs(csegmentIDs);
		if(segments.size() == 0)
		{
			return result;
		}
		// Sets remove repeats: two segments that both use station S1 cause S1's record to be
		// fetched only once.
		HashSet<String> v_stationIDs = new HashSet<String>();
		HashSet<String> c_stationIDs = new HashSet<String>();
		for(SectionAnnualStats segment : segments)
		{
			// The returned flags are indexed by VCW ordinal and say whether the segment takes V
			// and/or C direct values. Only the station IDs of flagged types are collected.
			boolean[] items = filter.addSegment(segment);
			if(items[VCW.V.ordinal()])
				v_stationIDs.addAll(segment.computation.v_sids);
			if(items[VCW.C.ordinal()])
				c_stationIDs.addAll(segment.computation.c_sids);
		}
		if((v_stationIDs.size()+c_stationIDs.size()) == 0)
		{
			return result;
		}
		
		ArrayList<PublishedAnnualRecord> v_pub = new ArrayList<PublishedAnnualRecord>();
		ArrayList<PublishedAnnualRecord> c_pub = new ArrayList<PublishedAnnualRecord>();
		for(String stationId : v_stationIDs)
		{
			// Reads one publication record per station for the year. The same station may be
			// fetched twice if it is in both the V and C sets.
			PublishedAnnualRecord par = this.service.getPs().getPsPublications().getRecord(stationId, year);
			v_pub.add(par);
		}
		for(String stationId : c_stationIDs)
		{
			PublishedAnnualRecord par = this.service.getPs().getPsPublications().getRecord(stationId, year);
			c_pub.add(par);
		}

		// ================================================================================
		// Attach the station statistics to the segments
		// ================================================================================
		filter.addStationStatistics(v_pub, c_pub);

		// ================================================================================
		// Precompute the station to segment conversion.
		// ================================================================================
		ComputeSegment compute = new ComputeSegment();
		ArrayList<SectionAnnualStats> newValues = new ArrayList<SectionAnnualStats>();
		// getSegments(true) returns the network's direct segments, whose values are computed from
		// the attached publications.
		for(SectionAnnualStats segment : filter.roadNetwork.getSegments(true))
		{
			ComputeSegment.SegmentResult computeResult = compute.computeFromPubs(segment, this.sdb);
			newValues.add(computeResult.segment);
	    	result.add(computeResult);
		}

		// ================================================================================
		// Write results back to stats.
		// ================================================================================
        long uniqueID = this.service.uniqueId();
		for(VCW vcw : VCW.values())
		{	
			this.updateSegments(newValues, ComputeSectionAlgorithmEnum.station_direct, uniqueID, vcw, meter);
		}
		return result;
    }

    /**
     * Recomputes every direct segment for a year under the year lock: load segments, load all
     * station publications, compute, then write per VCW type.
     */
    public ComputeSegment.BatchResult computeSegmentsDirectMethod(
    		int year,
    		WimnetProgressMeter meter) throws Exception
    {
        this.lock(year, meter);
        try {
	    	ComputeSegment.BatchResult result = new ComputeSegment.BatchResult();

			AnnualDirectStatsFilter filter = new AnnualDirectStatsFilter();
	
			// ================================================================================
			// Load the current road network (geometry and which site it is assigned to)
			// ================================================================================ 
			meter.action("Loading", "Current segment definitions");
			PsSegmentsSelectionFilter select = new PsSegmentsSelectionFilter(false);
			// The store sends each loaded row to the filter's doFilterOther, which builds the road
			// network.
			this.psSegCurrent.loadFromSegmentsTable(select, filter);
			meter.action("Found", filter.roadNetwork.countSegments());
			
			// ================================================================================
			// Load ALL the station data for the same year.
			// ================================================================================
			meter.action("Loading", year+" station statistics");
			// Station records are loaded after the segments, the same order the single-segment
			// path uses. Only the publication keys the table layout asks for are requested.
			this.service.getPs().getPsPublications().getPublicationByYear(year, this.sdb.getTrafficPubKeys(), filter);
			meter.action("Found", filter.roadNetwork.countStationPublications());
	
			// ================================================================================
			// Precompute the station to segment conversion.
			// ================================================================================
			ComputeSegment computer = new ComputeSegment();
			ArrayList<SectionAnnualStats> newDirectValues = new ArrayList<SectionAnnualStats>();
			for(SectionAnnualStats directSegment : filter.roadNetwork.getSegments(true))
			{
				ComputeSegment.SegmentResult computedValues = computer.computeFromPubs(directSegment, this.sdb);
				newDirectValues.add(computedValues.segment);
		    	result.add(computedValues);
			}
	
			// ================================================================================
			// Write new statistics into our segments.
			// ================================================================================
	        long uniqueID = this.service.uniqueId();
			// Each VCW type is written in its own updateSegments call, with its own updater and
			// connection, all under the same batch ID.
			for(VCW vcw : VCW.values())
			{
				this.updateSegments(newDirectValues, ComputeSectionAlgorithmEnum.station_direct, uniqueID, vcw, meter);
			}
	
			return result;
        }
        finally
        {
        	this.unlock(year);
        }
    }

	/**
	 * Writes the computed segments for one traffic type and method through an
	 * UpdateAnnualSectionTable, logging the success count.
	 */
	private void updateSegments(
			Collection<SectionAnnualStats> segments,
			ComputeSectionAlgorithmEnum method,
			long batchID,
			VCW vcw,
			WimnetProgressMeter meter) throws Exception
	{
		meter.action("Updating Segments", segments.size());
		UpdateAnnualSectionTable uast = this.psSegCurrent.getInsertTrafficStats(vcw, method);
		PooledConnection conn = this.getConnection();
		try
		{
			uast.init(batchID, conn);
			UpdateAnnualSectionTable.UpdateFromSectionsResult successes_fails = uast.updateFromSections(segments, meter);
			meter.action("Completed", successes_fails.successes);
		}
		finally
		{
			// The connection goes back to the pool before the updater is closed.
			this.release(conn, null, null);
			uast.close();
		}
	}
	
	/**
	 * Reads the stored growth factors from growthfactors/N.csv for year N. When the file is
	 * absent, a dummy matrix for the year is returned instead of an error.
	 */
	public SegmentGrowthMatrix getSegmentsGrowth(int year) throws Exception
	{
    	File yearData = new File(this.GROWTH_FACTOR_DIR, year+".csv");
    	if(yearData.exists() == false)
    	{
    		return SegmentGrowthMatrix.createDummy(year);
    	}
		SegmentGrowthAlgorithm growth = new SegmentGrowth_Stored_Algorithm(yearData);
		return growth.get(year);
	}

	/**
	 * Borrows a pooled connection from DataSourceManager. Each one must be returned through
	 * release, as updateSegments does in its finally block.
	 */
	protected final PooledConnection getConnection() throws Exception
	{
		return DataSourceManager.get(this, "wellalin");
	}

	protected void release(PooledConnection pc, Statement s, ResultSet rs)
	{
		DataSourceManager.release(pc, s, rs);
	}
	
	// ================================================================================
	// used by computeSegmentDirectMethod and computeSegmentsDirectMethod
	// ================================================================================
	private static class AnnualDirectStatsFilter extends VehicleFilter
	{
		private final NetworkTrafficSegmentList roadNetwork;
		
		public AnnualDirectStatsFilter()
		{
			this.roadNetwork = new NetworkTrafficSegmentList();
		}

        /**
         * Routes each object by type: segments, publication records and station groups. Any other
         * type is ignored, and true is returned in every case.
         */
        @Override
        protected boolean doFilterOther(Object object)
                throws Exception
        {
        	if(object instanceof SectionAnnualStats)
        	{
        		SectionAnnualStats segment = ((SectionAnnualStats)object);
        		addSegment(segment);
        	}
        	else if(object instanceof PublishedAnnualRecord)
            {
            	PublishedAnnualRecord stationStatistics = ((PublishedAnnualRecord)object);
            	// A bulk-loaded station record is offered to both the V and C sides of the
            	// network.
            	this.addStationStatistics(stationStatistics);
            }
        	else if(object instanceof PsSiteGroup.StationStationGroup)
        	{
        		PsSiteGroup.StationStationGroup current = (PsSiteGroup.StationStationGroup)object;
        		// A station group sets the network's primary region. It adds no segment and no
        		// statistics.
        		this.roadNetwork.setPrimaryRegion(current);
        	}
        	return true;
        }
        
        /**
         * Returns flags indexed by VCW ordinal; computeSegmentDirectMethod uses them to choose
         * which station lists to collect.
         */
        public boolean[] addSegment(SectionAnnualStats segment) throws Exception
        {
    		return this.roadNetwork.addSegmentDirect(segment);
		}
        public void addStationStatistics(PublishedAnnualRecord stationStatistics) throws Exception
		{
			this.roadNetwork.addStationStatistics(VCW.V, stationStatistics);
			this.roadNetwork.addStationStatistics(VCW.C, stationStatistics);
		}
		public void addStationStatistics(List<PublishedAnnualRecord> v_stats, List<PublishedAnnualRecord> c_stats) throws Exception
		{
			for(PublishedAnnualRecord stationStatistics : v_stats)
			{
				this.roadNetwork.addStationStatistics(VCW.V, stationStatistics);
			}
			for(PublishedAnnualRecord stationStatistics : c_stats)
			{
				this.roadNetwork.addStationStatistics(VCW.C, stationStatistics);
			}
		}
	}
	
	/**
	 * Accumulates per-field sums and counts of segment traffic values,
	 * grouped by RFC, road system, region and route.
	 */
	@SuppressWarnings("unused")
	private static class StatsAveragingFilter extends VehicleFilter
	{
		private VCW currentTrafficType;
		private SegmentPropertyEnum[] currentTrafficFields;
		private final HashMap<Integer, AverageFieldDataSet> totalByRFC = new HashMap<Integer, AverageFieldDataSet>();
		private final HashMap<Integer, AverageFieldDataSet> totalBySystem = new HashMap<Integer, AverageFieldDataSet>();
		private final HashMap<String, AverageFieldDataSet> totalByRegion = new HashMap<String, AverageFieldDataSet>();
		private final HashMap<String, AverageFieldDataSet> totalByRoute = new HashMap<String, AverageFieldDataSet>();
		
		/**
		 * Must be called before any segment is filtered. Data sets are created from
		 * currentTrafficFields, so a null field list makes addSegment fail.
		 */
		public void setMode(VCW vcw)
		{
			this.currentTrafficType = vcw;
			this.currentTrafficFields = SegmentPropertyEnum.getTrafficFields(vcw);
		}
		
        @Override
        protected boolean doFilterOther(Object object)
                throws Exception
        {
        	if(object instanceof SectionAnnualStats)
        	{
        		SectionAnnualStats segment = ((SectionAnnualStats)object);
        		addSegment(segment);
        	}
        	return true;
        }

		public static class AverageFieldDataSet
		{
			private final VCW currentTrafficType;
			public final AverageFieldData[] totals;
			
			public AverageFieldDataSet(SegmentPropertyEnum[] fields, VCW vcw, int index)
			{
				this.currentTrafficType = vcw;
				this.totals = new AverageFieldData[fields.length];
				for(int i = 0; i < fields.length; i++)
				{
					this.totals[i] = new AverageFieldData(fields[i], index);
				}
			}
			public AverageFieldDataSet(SegmentPropertyEnum[] fields, VCW vcw, String index)
			{
				this.currentTrafficType = vcw;
				this.totals = new AverageFieldData[fields.length];
				for(int i = 0; i < fields.length; i++)
				{
					this.totals[i] = new AverageFieldData(fields[i], index);
				}
			}
			public void addSegmentToTotal(SectionAnnualStats addSegment)
			{
		        for(AverageFieldData f : this.totals)
		        {
		        	// Only fields whose traffic type matches the mode set when the data set was
		        	// created are counted. Changing the mode later does not change existing data
		        	// sets.
		        	if(f.field.getTrafficType() == currentTrafficType)
		        	{
		        		f.count++;
		        		f.sum += f.field.asDouble(addSegment);
		        		
		        	}
		        }
			}
		}
		public static class AverageFieldData
		{
			public final SegmentPropertyEnum field;
			public final int index_int;
			public final String index_str;
			public int count;
			public double sum;
			/**
			 * An empty total averages to 0, not NaN. For example, a sum of 300 over 4 segments
			 * gives 75.
			 */
			public double getAverage() { return count > 0 ? sum/count : 0; }
			protected AverageFieldData(SegmentPropertyEnum f, int ind)
			{
				this.index_int = ind;
				this.index_str = null;
				this.field = f;
			}
			protected AverageFieldData(SegmentPropertyEnum f, String ind)
			{
				// A string-keyed entry marks its unused integer index with -1, and an
				// integer-keyed entry leaves index_str null.
				this.index_int = -1;
				this.index_str = ind;
				this.field = f;
			}
		}
    	private void addSegment(SectionAnnualStats segment)
    	{
    		// Every segment is totalled by RFC and by road system. Totals by region and by route
    		// are added only when those fields are non-null.
    		AverageFieldDataSet rfc = this.totalByRFC.get(segment.rfc);
			if(rfc == null)
			{
    			rfc = new AverageFieldDataSet(this.currentTrafficFields, this.currentTrafficType, segment.rfc);
    			this.totalByRFC.put(segment.rfc, rfc);
			}
			rfc.addSegmentToTotal(segment);

			AverageFieldDataSet system = this.totalBySystem.get(segment.getRoadSystemID());
			if(system == null)
			{
				system = new AverageFieldDataSet(this.currentTrafficFields, this.currentTrafficType, segment.getRoadSystemID());
				this.totalBySystem.put(segment.getRoadSystemID(), system);
			}
			system.addSegmentToTotal(segment);

			if(segment.regionDescription != null)
			{
				AverageFieldDataSet region = this.totalByRegion.get(segment.regionDescription);
				if(region == null)
				{
					region = new AverageFieldDataSet(this.currentTrafficFields, this.currentTrafficType, segment.regionDescription);
					this.totalByRegion.put(segment.regionDescription, region);
				}
				region.addSegmentToTotal(segment);
			}			

			if(segment.routeId != null)
			{
				AverageFieldDataSet route = this.totalByRoute.get(segment.routeId);
				if(route == null)
				{
					route = new AverageFieldDataSet(this.currentTrafficFields, this.currentTrafficType, segment.routeId);
					this.totalByRoute.put(segment.routeId, route);
				}
				route.addSegmentToTotal(segment);
			}			
        }
	}
    
    /**
     * Gives access to the running service, the SQL statement resource and the current and station
     * segment stores.
     */
    public interface PsSegmentInit
    {
    	WimnetServiceImpl getService();
    	SectionsQueryStringResource getSQL();
    	PsSegmentsCurrent getCurrentSegments();
    	PsStationSegments getStationSegments();
    }
}
