/*
 * Builds HPMS-style traffic download files and reads old-format ones. printFile picks a format
 * from the key. The segment format streams rows from the current segments table, or from a year's
 * segment history, through HPMSWriterForSegmentsAdapter. Every other format feeds stations and
 * then that year's published records through HPMSWriterForStationsAndPubsAdapter. That adapter
 * caches one section record per station client ID, so stations must be delivered before
 * publications; each publication then fills its station's record and prints it. Between the two
 * phases, stations sharing an LRS ID can have overlapping kilometre ranges trimmed.
 */
package com.wellalin.traffic.actions.download.publications;

import static com.wellalin.traffic.publish.PublishedValueKeys.*;

import bias.jsp.BIASServletRequestWrapper;

import com.wellalin.traffic.ApplicationCustomizationFactory;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.actions.download.DownloadableItemInfo;
import com.wellalin.traffic.actions.download.MimeInfo;
import com.wellalin.traffic.common.DataFormatting;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.NameDescriptionInterfaceImpl;
import com.wellalin.traffic.common.RoadClassificationSystem;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.ps.PsSiteSearchKey;
import com.wellalin.traffic.publish.PublishedAnnualRecord;
import com.wellalin.traffic.publish.ResultNotPublishedException;
import com.wellalin.traffic.sectioncomp.PsSegmentsSelectionFilter;
import com.wellalin.traffic.sectioncomp.SectionAnnualStats;

import gov.selvovan.hpms.HPMSRoadFunctionalClass;
import gov.selvovan.hpms.HPMSSectionsFile;
import gov.selvovan.hpms.HPMSTrafficSectionData;
import gov.selvovan.hpms.WellalinHPMSTrafficFile;
import gov.selvovan.hpms.WellalinHPMSTrafficFile_2016;
import gov.selvovan.hpms.WellalinHPMSTrafficFile_New;
import gov.selvovan.hpms.WellalinHPMSTrafficFile_Old;
import gov.selvovan.mire.MIRETrafficFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class PublicationsHPMSDownload extends NameDescriptionInterfaceImpl implements ApplicationCustomizationFactory.CustomPublicationsDownload
{
    /**
     * Format keys in enum declaration order, filled once by the constructor; getFormatKeys hands
     * out this same array.
     */
    private String [] formatKeys = null;
    
    
	/**
	 * Registers the id and label passed to super and captures the key of every HMPSFileFormat
	 * constant.
	 */
	public PublicationsHPMSDownload()
    {
        super("defaulthpms", "Default HPMS Download - CSV");
        
        HMPSFileFormat [] formats = HMPSFileFormat.values();
        
        formatKeys = new String[formats.length];
        
        for(int i=0;i < formats.length;i++)
        {
            formatKeys[i] = formats[i].getId();
        }
	}
	
	
	
    /**
     * All annual values that we need to print files
     */
    public static final String[] properties =
    {
        "aadt",
        "aadtt",
        "linklen",
        "vehclassifier",
        PUB_K(30),
        PUB_D(30),
        PUB_K(1),
        PUB_D(1),
        PUB_VOLCLASS(1),
        PUB_VOLCLASS(2),
        PUB_VOLCLASS(3),
        PUB_VOLCLASS(4),
        PUB_VOLCLASS(5),
        PUB_VOLCLASS(6),
        PUB_VOLCLASS(7),
        PUB_VOLCLASS(8),
        PUB_VOLCLASS(9),
        PUB_VOLCLASS(10),
        PUB_VOLCLASS(11),
        PUB_VOLCLASS(12),
        PUB_VOLCLASS(13),
        PUB_VOLCLASS(14),
        PUB_VOLCLASS(15),
        PUB_VOLCLASS_NHOUR(1,1),
        PUB_VOLCLASS_NHOUR(2,1),
        PUB_VOLCLASS_NHOUR(3,1),
        PUB_VOLCLASS_NHOUR(4,1),
        PUB_VOLCLASS_NHOUR(5,1),
        PUB_VOLCLASS_NHOUR(6,1),
        PUB_VOLCLASS_NHOUR(7,1),
        PUB_VOLCLASS_NHOUR(8,1),
        PUB_VOLCLASS_NHOUR(9,1),
        PUB_VOLCLASS_NHOUR(10,1),
        PUB_VOLCLASS_NHOUR(11,1),
        PUB_VOLCLASS_NHOUR(12,1),
        PUB_VOLCLASS_NHOUR(13,1),
        PUB_VOLCLASS_NHOUR(14,1),
        PUB_VOLCLASS_NHOUR(15,1),
        PUB_VOLCLASS_NHOUR(1,30),
        PUB_VOLCLASS_NHOUR(2,30),
        PUB_VOLCLASS_NHOUR(3,30),
        PUB_VOLCLASS_NHOUR(4,30),
        PUB_VOLCLASS_NHOUR(5,30),
        PUB_VOLCLASS_NHOUR(6,30),
        PUB_VOLCLASS_NHOUR(7,30),
        PUB_VOLCLASS_NHOUR(8,30),
        PUB_VOLCLASS_NHOUR(9,30),
        PUB_VOLCLASS_NHOUR(10,30),
        PUB_VOLCLASS_NHOUR(11,30),
        PUB_VOLCLASS_NHOUR(12,30),
        PUB_VOLCLASS_NHOUR(13,30),
        PUB_VOLCLASS_NHOUR(14,30),
        PUB_VOLCLASS_NHOUR(15,30),
        "actualhours",
        "countraw",
        PUB_AADT_FUTURE(20)
    };

    
    
    /**
     * fromKey never returns null, because it falls back to oldFormat, so an unmatched key gets the
     * old format's description.
     */
    @Override
    public String getFormatKeyDescription(String formatKey)
    {
        HMPSFileFormat fmt = HMPSFileFormat.fromKey(formatKey);
        
        if(fmt != null)
            return fmt.getDescription();
        else
            return "Unknown";
    }

    
    
    @Override
    public String[] getFormatKeys()
    {        
        return this.formatKeys;
    }

    
    
    /**
     * Requires the _yearfrom parameter through assertInt and reads the optional _sitegroup; the
     * item is typed as CSV and named by getFilename.
     */
    @Override
    public DownloadableItemInfo getInfo(BIASServletRequestWrapper request, String formatKey) throws Exception
    {
        int year = request.assertInt("_yearfrom");
        
        String  stationGroup = request.getParameter("_sitegroup");
        
        return new DownloadableItemInfo(MimeInfo.MIME_CSV, getFilename(stationGroup, year), true);
    }
    
    
	
	/**
	 * A missing group becomes STATEWIDE, so null with year y gives hpms_STATEWIDE_y; no extension
	 * is added here.
	 */
	private String getFilename(String stationGroup, int year)
	{
		if(stationGroup == null)
			stationGroup = "STATEWIDE";
				
		return  "hpms_" + stationGroup + "_" + year;
	}
	
    
    
    /**
     * Only the segmentFormat key takes the segment path; any other key prints stations, including
     * null or unknown keys, which fromKey maps to oldFormat.
     */
    @Override
    public void printFile(int year, int roundingType, String stationGroup, String formatKey, String userParam, 
                          File file, WimnetServiceImpl service, WimnetProgressMeter meter) throws Exception
    {
        HMPSFileFormat fmt = HMPSFileFormat.fromKey(formatKey);
        
        if(fmt == HMPSFileFormat.segmentFormat)
            printFileSegments(year, roundingType, userParam, file, service, meter);
        else
            printFileStations(year, roundingType, stationGroup, fmt, userParam, file, service, meter);
    }
    
    
    /**
     * @param year year of the segments history; 0 for the current segments
     * @param userParam user entered filters
     * @param file
     * @param service
     * @param meter
     * @throws Exception
     */
    public void printFileSegments(int year, int roundingType, String userParam, File file,
                                  WimnetServiceImpl service, WimnetProgressMeter meter)
    	throws Exception
	{		
		// The segment path always uses the segmentFormat file class and a comma delimiter,
		// whatever format key was requested.
		WellalinHPMSTrafficFile out = HMPSFileFormat.segmentFormat.newFileFormat();
        
        out.options.aadtRounding = DataFormatting.createFromID(roundingType);
		out.options.stateCode = service.getConfiguration().getProgramOptions().getStateAsInt();
		out.options.DELIM = ',';
		// The options are complete before init runs and before the selection filter below copies
		// addOffsystem and exportOnlyRFC from them.
		out.options.setFilters(userParam);
        
		// init runs before the try, so if it throws, close is not called.
		out.init(file);
		
		try
		{
            // Writer adapter passes data to out
            HPMSWriterForSegmentsAdapter vf = new HPMSWriterForSegmentsAdapter(out, service.getApplicationCustomizationFactory().getRoadClassificationSystem(), meter);
            
            // The selection filter carries the off-system and RFC choices from the file options
            // into the segment query.
            PsSegmentsSelectionFilter filter = new PsSegmentsSelectionFilter(true);
            
            filter.addOffsystem = out.options.addOffsystem;
            filter.rfc = out.options.exportOnlyRFC;
            
    		// Year 0 reads the current segments table; any other value reads that year's stored
    		// segment history, and both stream into vf.
    		if(year == 0)
    		{
                // Get data for current year from the segments table
                service.getPs().getSectionPubComputer().getPsSegmentsCurrent().loadFromSegmentsTable(filter, vf);
    		}
    		else
    		{
                // Get annual segments            
                service.getPs().getSectionPubComputer().getPsSegmentsAll().getHistoryForYear(year, filter, vf);
    		}
        }
        finally
        {
        	// The output is closed even when the segment query throws.
        	out.close();
        }
	}
    
    
	
    /**
     * @param stationGroup group of sites to be printed. if this is "_", then data is for all sites in database
     * @param fmt
     * @param userParam user entered filters
     * @param file
     * @param service
     * @param meter
     * @throws Exception
     */
    private void printFileStations(int year, int roundingType, String stationGroup, HMPSFileFormat fmt, String userParam, File file,
                                   WimnetServiceImpl service, WimnetProgressMeter meter)
        throws Exception
    {
        // Builds a fresh writer of the chosen format class by reflection, then applies rounding,
        // state code, the format's own delimiter and the user filters before init.
        WellalinHPMSTrafficFile out = fmt.newFileFormat();
        
        out.options.aadtRounding = DataFormatting.createFromID(roundingType);
        
        out.options.stateCode = service.getConfiguration().getProgramOptions().getStateAsInt();
        
        out.options.DELIM = fmt.DELIM;
        
        out.options.setFilters(userParam);
        
        out.init(file);
        
        try
        {
            // Writer adapter passes data to out
            HPMSWriterForStationsAndPubsAdapter vf = new HPMSWriterForStationsAndPubsAdapter(out, service.getApplicationCustomizationFactory().getRoadClassificationSystem(), meter);
            
            // Get data for all sites
            if(stationGroup.equals("_"))
            {
                //----------------------------------------------------
                //  Print data for stations
                //----------------------------------------------------

                if(out.options.addCustomerSegmentsIDs)
                {
                    // Segments are loaded first so that vf.hasClientSegmentIDs() is already true
                    // when stations arrive, and each station record then gets its client segment
                    // ID.
                    meter.action("Getting", "Segments");
                    
                    try
                    {
                        PsSegmentsSelectionFilter filter = new PsSegmentsSelectionFilter(false);
                        
                        filter.rfc = out.options.exportOnlyRFC;
                        
                        // Read segments table, and get all client segment IDs
                        service.getPs().getSectionPubComputer().getPsSegmentsCurrent().loadFromSegmentsTable(filter, vf);
                    }
                    catch(Exception ex)
                    {
                        // A failure is reported to the meter and the export goes on, either
                        // without client segment IDs or with whatever IDs were collected before
                        // the failure.
                        meter.error("Customer segment IDs", ex);
                    }
                }
                
                // This station count is also reused as the progress target for the publication
                // phase, because vf keeps a separate counter for each object type.
                int countStations = service.getPs().getPsSite().numberOfSites(null, null);
                
                meter.setProgressTarget(countStations);
                
                meter.setAddProgressUpdatesToHistory(false);
                
                meter.action("Getting", "Stations");
                
                // vf.hasClientSegmentIDs() is passed to the station query, so this call depends on
                // the segment phase having run first.
                service.getPs().getPsSite().getStations(PsSiteSearchKey.ALL, null, vf.hasClientSegmentIDs(), false, -1,  vf);

                // Runs three successive passes, each logging its own count; every pass re-sorts
                // each LRS group and moves any start that falls inside the preceding section.
                if(out.options.truncateOverlappingSections)
                {                
                    int adjustmentsMade = vf.truncateOverlappingSections();
                    meter.action("Adjustments to sections", adjustmentsMade);

                    adjustmentsMade = vf.truncateOverlappingSections();
                    meter.action("Adjustments to sections", adjustmentsMade);

                    adjustmentsMade = vf.truncateOverlappingSections();
                    meter.action("Adjustments to sections", adjustmentsMade);
                }
                                
                //----------------------------------------------------
                //  Insert published records for sites
                //----------------------------------------------------
                
                meter.setProgressTarget(countStations);
                
                // Publications drive the printing: each record is matched to a cached station by
                // client ID and printed at once, so a station with no record for the year is never
                // written.
                service.getPs().getPsPublications().getPublicationByYear(year, properties, vf);
            }
            else // Get data for a set of selected sites, and insert data for published records for those sites
            {
                // No segment phase runs for a group, and false is passed to the station query
                // where the all-sites path passes vf.hasClientSegmentIDs().
                int countStations = service.getPs().getPsSitegroup().getNumberOfStationsInGroup(stationGroup);
                
                meter.setProgressTarget(countStations);
                meter.setAddProgressUpdatesToHistory(false);
                
                SiteGroup group = service.getPs().getPsSitegroup().getSiteGroup(stationGroup);
                
                // Pass data to writer for stations (adapter)
                service.getPs().getPsSite().getStations(PsSiteSearchKey.BY_STATIONGROUP, stationGroup, false, false, -1, vf);

                // Applies the same three trimming passes as the all-sites path.
                if(out.options.truncateOverlappingSections)
                {    
                    int adjustmentsMade = vf.truncateOverlappingSections();
                    meter.action("Adjustments to sections", adjustmentsMade);
 
                    adjustmentsMade = vf.truncateOverlappingSections();
                    meter.action("Adjustments to sections", adjustmentsMade);
 
                    adjustmentsMade = vf.truncateOverlappingSections();
                    meter.action("Adjustments to sections", adjustmentsMade);
                }
                
                // The target is reset before publications, whose counter in vf starts at zero
                // independently of the station counter.
                meter.setProgressTarget(countStations);

                // Pass data to writer for publications (adapter)
                service.getPs().getPsPublications().getPublicationByStationGroup(group, year, properties, false, vf);
            }
        }
        finally
        {
            out.close();
        }
    }
    
    

	/**
	 * Reads an old HPMS file
	 */
	public void readFile(File fileName, VehicleFilter out) throws Exception
	{
		// Always reads with the old file class, whatever the enum keys say, and passes each parsed
		// item to out; the reader is closed even if reading fails.
		WellalinHPMSTrafficFile_Old f = new WellalinHPMSTrafficFile_Old();
		
		try
		{
			f.readFile(fileName, out);
		}
		finally
		{
			f.close();
		}
	}
	


	/**
	 * HPMS file formats
	 */
	public enum HMPSFileFormat implements NameDescriptionInterface
	{
        /**
         * segmentFormat and newFormat share a file class; only the key check in printFile sends
         * segmentFormat down the segment path.
         */
        segmentFormat("hpmssegments",
                      "2014 HPMS - Segments",
                      ',',
                      null,
                      WellalinHPMSTrafficFile_New.class),
                      
        newFormat("new",
                  "2014 HPMS - Stations",
                  ',',
                  null,
                  WellalinHPMSTrafficFile_New.class),

        hpms2016("new2",
                  "HPMS NEW - Stations",
                  ',',
                  null,
                  WellalinHPMSTrafficFile_2016.class),

        /**
         * This is the only format whose fields are separated by '|'.
         */
        sectionFormat("sec",
                      "Traffic Data QC tool",
                      '|',
                      null,
                      HPMSSectionsFile.class),
        		
		oldFormat("old",
                  "Old HPMS",
                  ',',
                  null,
				  WellalinHPMSTrafficFile_Old.class),

		/**
		 * This is the only format given a URL; every other constant passes null.
		 */
		mire("mire",
			 "MIRE",
			 ',',
			 "http://safety.fhwa.dot.gov/tools/data_tools/mirereport/index.cfm",
			 MIRETrafficFile.class);
		
		/**
		 * Identifier matched by fromKey and returned by getId; if two constants shared a key, the
		 * first one declared would win.
		 */
		private String key;
		
		private String description;

		
		/**
		 *	delimiting character to insert between fields
		 */
		public final char DELIM;


		/**
		 * Format for the file
		 */
		public final Class<? extends WellalinHPMSTrafficFile> format;

		/**
		 * Reference URL for the format, or null where none is given; unlike DELIM and format, it
		 * is not final.
		 */
		public String url;
		
		private HMPSFileFormat(String ky, String desc, char delim, String _url, Class<? extends WellalinHPMSTrafficFile> fmt)
		{
			key = ky;
			description = desc;
			this.DELIM = delim;
			this.format = fmt;
			url = _url;
		}


		/**
		 * @return new file format filter
		 * @throws Exception
		 */
		public WellalinHPMSTrafficFile newFileFormat() throws Exception
		{
			// Construction is reflective and no-arg, so every format class needs an accessible
			// no-arg constructor; each call gives a new writer with its own options.
			return format.newInstance();
		}




		/**
		 * @param key format key
		 * @return matching format, or the old format if none matches
		 */
		public static HMPSFileFormat fromKey(String key)
		{
			// A null key also gets oldFormat instead of throwing; other keys are compared
			// case-sensitively in declaration order.
			if(key == null)
				return oldFormat;
			
			for(HMPSFileFormat f : HMPSFileFormat.values())
			{
				if(f.key.equals(key))
					return f;
			}

			return oldFormat;
		}
		
		
		
		@Override
		public String getId()
		{
			return key;
		}


		
		@Override
		public String getDescription()
		{
			return description;
		}		
	}

	

    /**
     * Writer that collects station data and prints it together with the published annual records
     */
    private static class HPMSWriterForStationsAndPubsAdapter extends VehicleFilter
    {
        /**
         * Stations and publications have separate counters, each fed to meter.progress, so
         * progress restarts from 1 when publications begin.
         */
        private int countStations = 0;
        private int countPubs = 0;
        private WimnetProgressMeter meter;
        private WellalinHPMSTrafficFile out;
        /**
         * Holds one section record per station client ID; the first station seen with an ID wins,
         * and publications look their records up here.
         */
        private HashMap<String, HPMSTrafficSectionData> resultsByStationID = new HashMap<String, HPMSTrafficSectionData>();
        /**
         * Holds the same records grouped by LRS ID; it is used only for overlap trimming.
         */
        private HashMap<String, HPMSTrafficSectionDataOnSection> resultsBySectionID = new HashMap<String, HPMSTrafficSectionDataOnSection>();
        private RoadClassificationSystem funcSystemClassifier;
        /**
         * Maps segment ID to client segment ID; only its size is ever read, as the flag returned
         * by hasClientSegmentIDs.
         */
        private HashMap<Long, String> segmentClientIDs = new HashMap<Long, String>();
        
        
        public HPMSWriterForStationsAndPubsAdapter(WellalinHPMSTrafficFile out, RoadClassificationSystem funcSystemClassifier, WimnetProgressMeter meter)
        {
            this.out = out;
            this.meter = meter;
            this.funcSystemClassifier = funcSystemClassifier;
        }
        
        
        /* (non-Javadoc)
         * @see com.wellalin.traffic.filters.VehicleFilter#doFilterOther(java.lang.Object)
         */
        @Override
		public boolean doFilterOther(Object obj) throws Exception
        {
            // Dispatches on the object's type; anything other than a station, a published record
            // or a segment returns false.
            if(obj instanceof TrafficMonitoringStation)
            {
                countStations++;
                meter.progress(countStations);

                return addStation((TrafficMonitoringStation) obj);
            }
            else if(obj instanceof PublishedAnnualRecord)
            {
                countPubs++;
                meter.progress(countPubs);

				try
                {
	                return addAnnualStatAndPrint((PublishedAnnualRecord) obj);
                }
                catch(ResultNotPublishedException rnpe)
                {
                	// A record that was not published is logged under its client ID and treated as
                	// handled, so the stream continues.
                	meter.error(((PublishedAnnualRecord) obj).getClientID(), rnpe);
                	return true;
                }
            }
            else if(obj instanceof SectionAnnualStats)
            {
                SectionAnnualStats segment = ((SectionAnnualStats) obj);

            	// Segments without a client ID are skipped, so a segments table with none leaves
            	// hasClientSegmentIDs false.
            	if(segment.getClientSegmentID() != null)
            		segmentClientIDs.put(segment.getSegmentID(), segment.getClientSegmentID());

            	return true;
            } 
            else
            {
                return false;
            }
        }
        
        
        private boolean addStation(TrafficMonitoringStation spn)
        {
            // Archived stations return false and are never cached, so their publications print
            // nothing.
            if(spn.archived())
                return false;
            
            HPMSTrafficSectionData hpms = resultsByStationID.get(spn.getClientID());
            
            // Only the first station per client ID is built; a duplicate returns false and leaves
            // the earlier record in place.
            if(hpms == null)
            {
                hpms = new HPMSTrafficSectionData();
                hpms.updateFromStation(spn, out.options.useDFOWhenSectionHasNoLength, funcSystemClassifier);
                
                // The ID set here comes from the station's own LRS field; the collected map only
                // decides whether it is set.
                if(hasClientSegmentIDs())
                    hpms.setClientSegmentID(spn.getLRS_ClientSegmentID());

                resultsByStationID.put(spn.getClientID(), hpms);
                
                // Stations without an LRS ID are still printed but never join a section group, so
                // trimming never touches them.
                if(hpms.getLRSID() != null)
                {
                    HPMSTrafficSectionDataOnSection section = resultsBySectionID.get(hpms.getLRSID());
                    
                    if(section == null)
                    {
                        section = new HPMSTrafficSectionDataOnSection();
                        resultsBySectionID.put(hpms.getLRSID(), section);
                    }
                    
                    section.sections.add(hpms);
                }
                                
                return true;
            }

            return false;
        }
        
        
        private boolean addAnnualStatAndPrint(PublishedAnnualRecord pubs) throws Exception
        {
            // A record whose client ID has no cached station, because that station was archived or
            // never delivered, returns false and prints nothing.
            HPMSTrafficSectionData hpms = resultsByStationID.get(pubs.getClientID());
            
            if(hpms != null)
            {
                // The publication fills the station's record and the row is printed immediately,
                // so rows come out in publication order.
                hpms.updateFromPub(pubs);
                out.printAll(hpms);
                
                return true;
            }
            
            return false;
        }
        
    	
    	/**
    	 * @return true if we collected values for segment IDs
    	 */
    	public boolean hasClientSegmentIDs()
    	{
    		return segmentClientIDs.size() > 0;
    	}
    	
    	
    	/**
    	 * @return number of sections whose end points were adjusted
    	 */
    	public int truncateOverlappingSections()
    	{
            // Sums the adjustments over every LRS group; a group with fewer than two sections adds
            // 0.
            int result = 0;
            
            for(HPMSTrafficSectionDataOnSection sectionData : resultsBySectionID.values())
            {
                result += sectionData.adjustSectionEndPointsToPreventOverlap();
            }
            
            return result;
    	}
    }
    

    
    /**
     * Writer adapter for segments
     */
    public static class HPMSWriterForSegmentsAdapter extends VehicleFilter
    {
    	private final WimnetProgressMeter meter;
        private final WellalinHPMSTrafficFile out;
        /**
         * Counts every segment received, including off-system ones that are then skipped.
         */
        private int countSegments = 0;
        private final RoadClassificationSystem hpmsFuncSys;
        
        
        
        public HPMSWriterForSegmentsAdapter(WellalinHPMSTrafficFile out, RoadClassificationSystem funcSystemClassifier, WimnetProgressMeter meter)
        {
            this.out = out;
            this.meter = meter;
            this.hpmsFuncSys = funcSystemClassifier;
        }
        
        
        
        /* (non-Javadoc)
         * @see com.wellalin.traffic.filters.VehicleFilter#doFilterOther(java.lang.Object)
         */
        @Override
		public boolean doFilterOther(Object value) throws Exception
        {
            if(value instanceof SectionAnnualStats)
            {
                countSegments++;
                meter.progress(countSegments);
                
                SectionAnnualStats sas = (SectionAnnualStats) value;
                
				// When off-system output is off, off-system segments still count toward progress
				// and return true, but are not printed.
				if(!out.options.addOffsystem && !sas.s_onsys)
				{
					// Do not add offsystem.
					// Segment on offsystem. Do NOT add segment
					return true;
				}
				
                // Recomputes urbanRural on the passed object from its functional class before it
                // is printed.
                sas.urbanRural = HPMSRoadFunctionalClass.isUrban(hpmsFuncSys, sas.rfc);
                
            	// allSegmentsOrFailed selects printAll; otherwise printFailed decides which
            	// segments appear.
            	if(out.options.allSegmentsOrFailed)
            	{
                    out.printAll(sas);
            	}
            	else
            	{
                    out.printFailed(sas);
            	}
            }
            
            // Every input returns true, including objects that are not SectionAnnualStats.
            return true;
        }
    }

    
    
    /**
     * All HPMS data for a section
     */
    private static class HPMSTrafficSectionDataOnSection
    {
        /**
         * Sections sharing one LRS ID, kept in arrival order until the adjustment sorts them in
         * place.
         */
        public ArrayList<HPMSTrafficSectionData>    sections = new ArrayList<HPMSTrafficSectionData>();
        
        public HPMSTrafficSectionDataOnSection()
        {
            
        }
        
        
        /**
         * Compares each sorted section with its predecessor; when the predecessor holds its start,
         * that start is moved to the predecessor's end. Returns how many sections were moved.
         */
        public int adjustSectionEndPointsToPreventOverlap()
        {
            // A lone section cannot overlap, so nothing is sorted or changed.
            if(sections.size() < 2)
                return 0;
            
            // Sorting uses the natural ordering of HPMSTrafficSectionData and reorders the shared
            // list itself.
            Collections.sort(sections);
                        
            HPMSTrafficSectionData behind;
            HPMSTrafficSectionData ahead;
            
            int result = 0;
            
            for(int i=1;i < sections.size();i++)
            {
                behind = sections.get(i-1);
                ahead = sections.get(i);
                
                // An adjusted ahead becomes the next step's behind, so a shift can cascade along
                // the list within one pass.
                if(behind.isInside(ahead.getKm_Start()))
                {
                    // The end is kept if it already lies past behind's end; otherwise it becomes
                    // behind's end plus 0.1, so the section keeps a length. Behind 0–5 with ahead
                    // 3–8 gives ahead 5–8; with ahead 2–4 it gives 5–5.1.
                    double newEnd = ahead.getKm_End() > behind.getKm_End() ? ahead.getKm_End() : behind.getKm_End() + .1;
                    ahead.setSectionStartEndKm(behind.getKm_End(), newEnd);
                    
                    result++;
                }
                
            }
            
            return result;
        }
    }

    
}
