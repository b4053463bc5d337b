package com.wellalin.traffic.processor;

import bias.security.User;

import com.wellalin.traffic.Configuration_ProgramOptions;
import com.wellalin.traffic.PerformanceTimer;
import com.wellalin.traffic.QCForCCS;
import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.WimnetException;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.actions.download.MimeInfo;
import com.wellalin.traffic.actions.upload.UploadableItem;
import com.wellalin.traffic.common.AnnualPublicationAccuracy;
import com.wellalin.traffic.common.AnnualPublicationStationRecord;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.LoggingPositionList;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficDataFile;
import com.wellalin.traffic.common.TrafficDataFileList;
import com.wellalin.traffic.common.TrafficFactor;
import com.wellalin.traffic.common.TrafficFactorSet;
import com.wellalin.traffic.common.TrafficFactorsVehClass;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.filters.BasicTrafficFileDecoder;
import com.wellalin.traffic.filters.DecoderConfigurationData;
import com.wellalin.traffic.filters.TrafficFileContentLoader;
import com.wellalin.traffic.filters.TrafficFileDecoder;
import com.wellalin.traffic.filters.TrafficFileDecoderInfo;
import com.wellalin.traffic.filters.VehicleProcessTree;
import com.wellalin.traffic.filters.VehicleProcessTreeBuilder;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;
import com.wellalin.traffic.tagext.LanguageLabel;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Implementation of a data source.
 * 
 */
public final class DataSource
{
	private SiteFromFileIdentifier siteFromFileIdentifier = null;
    private long m_LastProcessTime; //ms from start to finish 
    
    private boolean BUILD_DATASOURCE_QC_FILES = true;
    private int CACHE_FILE_COUNT = 50;

	private DataSourceProperties props;
	private DS_Cache dsCache;
	private RawFileStatusCalculatorImpl rfsc;

	private WimnetServiceImpl service;
	private UserTreatmentFileSystem utfs;
	private final File tempDir;
	
	private File imgDir;	
	
	
	private File docsDir;	
	
	private File quarantineDir;
	private final File contentRoot;

	
	/**
	 * Create a data source
	 */
	public DataSource( final File tmpDir, 
					   final File contentRoot )
	{
	    this.tempDir = tmpDir;
	    this.contentRoot = contentRoot;
	}	
	
	public void init( final DataSourceProperties props_,
	                  final UserTreatmentFileSystem utfs_,
	                  final WimnetServiceImpl svc )
	    throws Exception
	{
	    this.service = svc;
	    this.utfs = utfs_; 
	    reInit( props_ );
	}
	
	public void reInit( final DataSourceProperties props_ ) throws Exception
	{
	    this.props = props_;

	    this.imgDir = new File( new File( contentRoot, getName() ), "_img" );
	    imgDir.mkdirs();

	    this.docsDir = new File( new File( contentRoot, getName() ), "_docs" );
	    docsDir.mkdirs();

	    this.quarantineDir = new File( new File( contentRoot, getName() ), "_qtn" );
	    quarantineDir.mkdirs();
	    
	    this.dsCache = new DS_Cache( getName(), props_.getSourceFolder(), tempDir);
	    this.rfsc = new RawFileStatusCalculatorImpl( dsCache );
        this.siteFromFileIdentifier = createSiteFileIdentifier( props_.getSourceFolder() );
	}
	
	
	/**
	 * Returns all of the raw files that have not been loaded to the PS database.
	 * Any files that cannot be sorted into their Site are returned in the
	 * unknownFiles argument.
	 */
	public final TrafficDataFileList getNotloaded( List<SiteFromFileIdentifier.UnknownFileReceiveError> unknownFiles ) throws Exception
	{
	    return siteFromFileIdentifier.getAllNotLoadedFiles(unknownFiles);
	}
	
	
	
	
	
	
	public final TrafficDataFileList getNotloadedForStationID( String stationID, List<SiteFromFileIdentifier.UnknownFileReceiveError> unknownFiles ) throws Exception
    {
        TrafficDataFileList list = siteFromFileIdentifier.getAllNotLoadedFiles(unknownFiles);
        return list.getByStationID(stationID);
    }	

	
	
	public TrafficDataFileList getLoaded( boolean includeLaneRecords, boolean includeDetailedStatistics, WimnetProgressMeter meter  ) throws Exception
    {
        return service.getPs().getPsFileControl().getFilesByDatasource(getName(), includeLaneRecords, includeDetailedStatistics, meter); 
    }	

	
	
	public TrafficDataFileList getLoadedForStation( int siteID ) throws Exception
    {
        return service.getPs().getPsFileControl().getImportFiles( siteID, 0, 100l * TimeUtils.MSEC_IN_YEAR );
    }	
	
	
	
	public List<FileInfo> getAllRawFiles( List<SiteFromFileIdentifier.UnknownFileReceiveError> unknownFiles ) throws Exception
	{
		return siteFromFileIdentifier.getAllRawFiles( unknownFiles );
	}
	
	
	private File getDidFile( String offsetAddress )  throws Exception
	{
		return VehicleFileDefinition.findDidFile( getTempDirectory(), offsetAddress );
	}

	private File getUplFile( String offsetAddress )  throws Exception
	{
		return VehicleFileDefinition.findUplFile( getTempDirectory(), offsetAddress );
	}	
	
	public File getTreatmentFileForStation( String stationID )
	{
		if ( stationID == null ) stationID = "";
		return new File( getTempDirectory(), stationID.toLowerCase() + ".utf" );		
	}
	
	public OtherLinkedDataFiles getOtherLinkedDataFiles( String offsetAddress )
	{
		return new OtherLinkedDataFiles( getTempDirectory(), offsetAddress );
	}
	
	/**
	 * This is a container for all files that are linked to the main data file.
	 */
    public class OtherLinkedDataFiles
    {
    	private File treament;
    	private File other;
    	private File uplinkInfo;
        private OtherLinkedDataFiles( final File of, final String offsetAddress )
    	{
        	this.treament = new File( of, offsetAddress + ".utf" );
        	this.uplinkInfo = new File( of, offsetAddress + ".upl" );
    		this.other = new File( new File( of, "_" ), offsetAddress );
    	}
    	
    	/** Method to return the user treatment file */
    	public File getUserTreatmentFile()
    	{
    		return treament;
    	}
    	/** Method to return the uplink information file */
    	public File getUplinkFileInfo()
    	{
    		return uplinkInfo;
    	}
    	/** Method to test if there are other, linked files to the main data file */
    	public boolean hasOther()
    	{
    		return other.exists();
    	}
    	/** Method to return the filenames of the other linked data files to the main data file */
    	public String[] getOtherFileOffsets()
    	{
    		return other.list();
    	}
    	public File getOtherFile( String imgFile )
    	{
    		return new File( other, imgFile );
    	}
    }
    
    
	public FileInfo getFileInfo(String offsetAddress) throws Exception
	{
		File didfile 	= getDidFile( offsetAddress );
		FileInfo result = new FileInfo( getTempDirectory(), offsetAddress );
		result.loadFromDID( didfile );
		return result;
	}
	
	
	public List<Object> addRawFiles( final List<File> files, String subFolder, boolean forceOverwrite, boolean reloadSummary, UplinkFileInfo info )		
	{
		final ArrayList<Object> result = new ArrayList<Object>();
		for ( int i=0,ic=files.size(); i<ic; i++ )
		{
			try
			{
				final FileReceiptData frd = addRawFile( files.get( i ), subFolder, forceOverwrite, false, info );
				result.add( frd );
			}
			catch ( final Exception e )
			{
			    result.add( e );
			}
		}
		if ( files.size() > 0 && reloadSummary )
		{
		    try
            {
                reloadStatsSummary();
            }
            catch ( Exception e )
            {
            }
		}
		return result;
	}
	
	public FileReceiptData addRawFile( final File file, String subFolder, boolean forceOverwrite, boolean reloadSummary, UplinkFileInfo info ) throws Exception
	{
		if ( file.length() < props.getMinRawFileLengthBytes() )
		    throw new IOException("File size is too small: " + file.getName());
		
		FileReceiptData receipt = new FileReceiptData();
		
		receipt.batchID = info.batchID() <= 0 ? service.uniqueId() : info.batchID();
		
		final File rootDir = props.getSourceFolder();
		final int indexOfExt = file.getName().lastIndexOf( "." );
		final String ext = file.getName().substring( indexOfExt + 1 );
		if ( ext != null && ext.equalsIgnoreCase( "zip" ) )
		{
		    ArrayList<String> included = new ArrayList<>();
            receipt.fileCount = UploadableItem.unzip( file, rootDir.getAbsolutePath(), included, forceOverwrite );
            receipt.totalSize = file.length();
		}
		
		else if ( MimeInfo.fromExtension( ext ).isImage )
		{
		    UploadableItem.push( file, getImagesDirectory(), forceOverwrite );
		    receipt.fileCount = 1;
		    receipt.totalSize = file.length();
		}
		
		else if ( isContentDoc( ext ) )
		{
			UploadableItem.push( file, getDocumentsDirectory(), forceOverwrite );
			receipt.fileCount = 1;
			receipt.totalSize = file.length();
		}
		else if (subFolder != null)
		{
		    File newDir = new File(rootDir, subFolder);
		    if ( !isWithinFolder( rootDir, newDir ) )
		        throw new IOException("Sub folder is outside the source folder: " + subFolder);
		    if (!newDir.exists())
		    {
		        newDir.mkdirs();
		    }
			UploadableItem.push( file, newDir, forceOverwrite );
			receipt.fileCount = 1;
			receipt.totalSize = file.length();
		}
		else
		{
		    UploadableItem.push( file, rootDir, forceOverwrite );
		    receipt.fileCount = 1;
		    receipt.totalSize = file.length();
		}
		if ( reloadSummary )
		{
		    reloadStatsSummary();
		}
		return receipt;
	}	
	
	private static boolean isWithinFolder( final File base, final File target ) throws IOException
	{
		final String basePath = base.getCanonicalPath();
		final String targetPath = target.getCanonicalPath();
		final String prefix = basePath.endsWith( File.separator ) ? basePath : basePath + File.separator;
		return targetPath.equals( basePath ) || targetPath.startsWith( prefix );
	}
	
	public boolean isContentDoc( String ext )
	{
		if ( ext == null ) return false;
		if ( MimeInfo.fromExtension( ext ).isDocument ) 
		{
			//a document extension that is the data source's own raw format is not a content doc
			String dsExt =  props.getExtension();
			if ( dsExt != null && dsExt.toLowerCase().equals( ext.toLowerCase() ) ) 
				return false;
			return true;
		}
		try
		{
			if ( !getDecoderInfo().isKnownContentDoc( ext ) )
				return false;
			return true;
		}
		catch ( final Exception e )
		{
			return false;
		}
	}	
	
	/**
	 * A class to record the result of uploading more than one
	 * file at a time to a data soruce.
	 */
	public class FileReceiptData
	{
	    /** the number of files actually written to disk and captured for processing */
	    public int fileCount = 0;
	    /**  the total size of all files uploaded.  
	     * This probably not equal the total size of all files written to disk if 
	     * a zip file was uploaded. */
	    public long totalSize = 0;
	    /** The unique ID set for these files. */
	    public long batchID;
	}

        
	/** User treatment glue between DataSouce and TrafficFileDecoder glue. **/
	public static class UserTreatmentFileGlueImpl implements TrafficFileDecoder.UserTreatmentFileGlue
	{
		private DataSource ds;
		private String offsetAddress; 
		public UserTreatmentFileGlueImpl( final DataSource ds, final String offsetAddress )
		{
			this.ds = ds;
			this.offsetAddress = offsetAddress;
		}
        public boolean hasTreatment()
        {
        	return ds.hasUserTreatmentForFile( offsetAddress );
        }
        public UserTreatmentFileData getTreatmentForFile()
        {
        	return ds.getUserTreatment( offsetAddress );
        }			
	}

	
	public static interface RawFileStatusCalculator
	{
		TrafficDataFile.EnumLoadStatus loadStatus( FileInfo info ); 
	}
	

	
	
	public boolean deleteRawFile( final String offsetAddress ) throws Exception { 
	    File didFile = getDidFile(offsetAddress);
	    didFile.delete();
	    File uplFile = getUplFile(offsetAddress);
	    uplFile.delete();
	    this.utfs.deleteUserTreatment(this, offsetAddress);	
	    File rawFile = getRawFile(offsetAddress);
	    boolean result = rawFile.delete();
	    reloadStatsSummary();
		return result; 
	}
	
	
	public boolean moveRawFile( final String offsetAddress, final DataSource destination ) throws Exception
	{
	    File rawFile = this.getRawFile( offsetAddress );
	    File destFile = destination.getRawFile( offsetAddress );
	    destFile.getParentFile().mkdirs();
	    boolean result = rawFile.renameTo( destFile );
	    if ( result )
	    {
	        reloadStatsSummary();
	    }
	    return result;
	}
	
	
	
	/**
	 * Logic for moving a file from the source folder to the quarantine folder. 
	 * 
	 * @param offsetAddress the offset address of the file relative to the root datasource. 
	 * @param updateStatsSumary true to automatically call reloadStatsSummary
	 * @param to_or_from true means move the file from the raw folder to the quarantine folder.
	 *        false means move the quarantined file back to the raw folder. 
	 * @return true if successfully moved, false otherwise.
	 */
    public boolean quarantineFile( final String offsetAddress, boolean to_or_from, boolean updateStatsSumary ) throws Exception
    {
        File from = null;
        File to = null;
        if ( to_or_from ) 
        {
            from = getRawFile(offsetAddress);
            to = getQuarantineFile(offsetAddress);
        }
        else
        {
            from = getQuarantineFile(offsetAddress);
            to = getRawFile(offsetAddress);
        }
        to.getParentFile().mkdirs();
        boolean result = from.renameTo( to );
        if ( result && updateStatsSumary )
        {
            reloadStatsSummary();
        }
        return result;
    }
    
    
    
    
    /**
     * Delete a file from the quarantine.  
     * 
     * @param offsetAddress the offset address of the file relative to the root datasource. 
     * @return true if successfully deleted, false otherwise.
     */
    public boolean quarantineFileDelete( final String offsetAddress )
    {
        return getQuarantineFile(offsetAddress).delete();
    }
    
    
    
    /** 
     * Returns a list of all DID files.  
     * 
     * @return a set of strings representing the relative path to the
     * raw file, without the DID extension.
     */
    public Set<String> getCompletedDidFiles()
    {
        HashSet<String> result = new HashSet<String>(); 
        addDidFolderToList( getTempDirectory(), result, getTempDirectory().getAbsolutePath().length() );
        return result;
    }

    /** Recursive method to scan entire data source for DID files */
    private void addDidFolderToList( File dir, HashSet<String> result, int offset )
    {
        File[] files = dir.listFiles();
        for ( File f : files )
        {
            if ( f.isDirectory() )
            {
                addDidFolderToList( f, result, offset ); 
            }
            else if ( f.getName().endsWith("did") 
                    && !VehicleFileDefinition.isDidFileAFailToLoad( f ) )
            {
                String path = f.getAbsolutePath();
                String pathName = path.substring( offset, path.length() -4 );
                result.add(pathName);
            }
        }
    }
    
    public int removeCompletedDidFiles( Set<String> didsToKill, boolean removeUpl )
    {
        int result = 0;
        for ( Iterator<String> it = didsToKill.iterator(); it.hasNext(); )
        {
            String f = it.next();
            File killDid = new File( getTempDirectory(), f + ".did" );
            if ( killDid.delete() ) result++;
            if ( removeUpl ) 
            {
                File killUpl = new File( getTempDirectory(), f + ".upl" );
                killUpl.delete();
            }
        }
        return result;
    }
	
	
	
	
	
	/** 
	 * Loads the list of stations for this datasource.  
	 * First, it will call getAllRawFiles.  
	 * Next, it will load each file and find the station that is present in the datasource.
	 * Each station found applied to the result object (if a major problem occurs, then an exception will be thrown).
	 * 
	 * @param result
	 * @param excs Exceptions found reading from various stations.
	 */
	public void getStations( final StationList result, final HashMap<String,Exception> excs, WimnetProgressMeter meter) throws Exception
	{
		boolean mergeStationsInSeparateFiles = getProps().isSurveyData();
		boolean examineEveryFile = getProps().isSurveyData();
		List<SiteFromFileIdentifier.UnknownFileReceiveError> unknownFiles = new ArrayList<SiteFromFileIdentifier.UnknownFileReceiveError>();
		List<FileInfo> allFiles = this.getAllRawFiles( unknownFiles );
		getAllStations( result, allFiles, excs, examineEveryFile, mergeStationsInSeparateFiles, meter ) ;
	}
	
	
	
	/** The heart of this code - loads each of the files in 'files' and fills the StationList 'result' */
	private void getAllStations( 
			final StationList result, 
			final List<FileInfo> files, 
			final HashMap<String,Exception> excs, 
			final boolean examineEveryFile, 
			final boolean mergeStationsInSeparateFiles,
			final WimnetProgressMeter meter ) throws Exception
	{
		final BasicTrafficFileDecoder bd = createDecoder();
		//deal with multi-station files
		if (bd instanceof MultiStationTrafficFileDecoder)
		{
			MultiStationTrafficFileDecoder mstd = (MultiStationTrafficFileDecoder) bd;
			for (FileInfo fi : files)
			{
				StationList stations = mstd.readStations( fi.getAddress() );
				if (stations != null)
				{
					for (TrafficMonitoringStation s : stations)
					{
						result.add( s );
					}
				}
			}			
		}
		else
		{
			final TrafficFileDecoder decoder = (TrafficFileDecoder) bd;
			meter.setProgressTarget(files.size());
			meter.action("Reading files",files.size());
			meter.setAddProgressUpdatesToHistory(false);
			final HashSet<String> hs = new HashSet<String>();

			for ( int i=0,ic=files.size(); i<ic; i++ )
			{
				final FileInfo tdf = files.get( i );
				final String sid = tdf.getLoggerId();
				TrafficMonitoringStation newStation = null;
				if ( examineEveryFile || !hs.contains( sid ) )
				{
					try
					{
					    //last chance to ensure that every file
					    //has some sort of survey site ID.
						newStation = decoder.createStation(tdf.getAddress());
						if (newStation.getClientID() == null)
						    newStation.setClientID(sid);
						if ( !hs.contains( sid ) )
							result.add( newStation );								
					}
					catch ( final Exception ex )
					{
						if ( excs != null )
							excs.put( sid, ex);
					}
				}
				if (mergeStationsInSeparateFiles)
				{
					try
					{
					    if (newStation == null)
					        newStation = decoder.createStation(tdf.getAddress());
						final TrafficMonitoringStation oldStation = result.getSiteFromClientId( sid.toLowerCase() );
					    if ( oldStation != null )
	                        merge( oldStation, newStation );
					}
					catch ( final Exception ex )
					{
						if ( excs != null )
							excs.put( sid, ex );
					}
				}
				hs.add( sid );
				
				if (meter != null) meter.progress(i+1);
			}
		}
	}
	
	/** Method to add any new lane positions from an incoming file to the existing Station */
	private boolean merge( TrafficMonitoringStation existing, TrafficMonitoringStation newStation ) throws Exception
	{
		if ( existing == newStation ) return false;
		LoggingPositionList newLocs = newStation.getLoggingPositions();
		LoggingPositionList locsToMerge = new LoggingPositionList();
		for ( int i=0,ic=newLocs.size(); i<ic; i++ )
		{
			LoggingPosition newLp = newLocs.getPosition( i );
			LoggingPosition existingLp = null;
			try
			{
			    existingLp = existing.getPositionFromDirTo( newLp.getDirection(true), newLp.getLaneAsInt() );
			}
			catch ( Exception e ){}
			if ( existingLp == null )
			{
				locsToMerge._addPosition( newLp );
			}
		}
		if ( locsToMerge.size() > 0 )
		{
			existing._addPositions( locsToMerge );
			return true;
		}
		else
		{
			return false;
		}
	}	
	
	
	
    /**
     * A human readable message that tells you the result of checkCanWork.
     * The message is out in the language of the user passed in.
     * 
     * @param user the user, may be null for default user behavior.
     * @return null if the datasource is ready, or else an exception message.
     */
	public String getWorkState( User user )
	{
	    if ( getProps().isArchived() )
	        return LanguageLabel.getMessage(1290, user);
	    
	    String message = null;
	    try
	    {
	        checkCanWork(true);            
	    }
	    catch ( Exception ex )
	    {
	        if ( ex instanceof WimnetException)
	        {
	            WimnetException we = (WimnetException) ex;
	            message = LanguageLabel.getMessage( we.getMessId(), user );
	        }
	        else
	        {
	            message = ex.getMessage();	            
	        }
	    }
	    return message;
	}	
	
	

	public final DataSourceProperties getProps()
	{
	    return props;
	}

	
	/**
	 * Get the user's treatment for this file.  
	 * 
	 * @return a treatment.  
	 * The user treatment may be null if no treatment was specified.
	 * The user can choose to omit any station, lane, or axle sensor.
	 * Additionally, each station can be scaled and offset.
	 */
	public UserTreatmentFileData getUserTreatment( String offsetAddress )
	{
	    return this.utfs.getUserTreatment(this, null, offsetAddress);
	}

	/**
	 * Returns true if there is a user treatment file for this data source.
	 * 
	 * @return true if user treatment is present.
	 */
    public boolean hasUserTreatmentForFile( final String offsetAddress )
    {
	    return this.utfs.hasUserTreatmentForFile( this, offsetAddress );
    }
	
    /**
     * Returns true if there is a user treatment file for the site in this data source.
     * 
     * @param stationID The station ID or survey ID to check for user treatment.
     * @return true if user treatment present for this site.
     */
	public boolean hasUserTreatmentForStation( final String stationID )
	{
	    return this.utfs.hasUserTreatmentForStation(this, stationID);
	}
	


	
	


	/**
	 * Returns the site details for a single raw data file. This method applies
	 * the decoding rules specific to the DataSource and reads the station from
	 * the file  This does not return station details for the station the file is 
	 * thought to relate to be default.
	 * 
	 * @param offsetAddress the offset of the raw file located in this DataSource.
	 * @return the WIMNET station that is present in the data file
	 * 
	 * @throws Exception various exceptions whent trying to open the file to read the station
	 */
    public TrafficMonitoringStation getStationFromFile( String offsetAddress ) throws Exception
    {
        FileInfo fileInfo = new FileInfo( this.getTempDirectory(), offsetAddress );
        TrafficFileDecoder reader = (TrafficFileDecoder) this.createDecoder(); 
        TrafficMonitoringStation result = reader.createStation( fileInfo.getAddress() );
        String stationId = null;
        try{
            stationId = this.getSiteFileIdentifier().getStationIdFromFile(fileInfo);
        }
        catch( Exception e )
        {
        }
        result.setClientID( stationId );
        return result;
    }	
	
    
    
	
    /**
     * Throws an exception if this data source is not enabled and ready to use.
     */
    public Exception checkCanWork( boolean throwOrReturnException ) throws Exception 
    {
        try
        {
            if ( this.getShutdownErrorFile().exists() )
                throw new Exception( "Shutdown error file detected: " + this.getShutdownErrorFile().getAbsolutePath() );            

            try
            {
                createDecoder(); //ensure this can work                    
            }
            catch ( Exception ex ) 
            {
                throw new FileReaderNotFoundException( this, getProps().getDecoder() );
            }
            
            if ( this.siteFromFileIdentifier == null ) 
                ThrowWimnetException.siteFileIdentifierNotFound( this );
            if ( ! this.siteFromFileIdentifier.rootDirExists() ) 
                ThrowWimnetException.sourceDirNotExists( this );
            if ( ! this.siteFromFileIdentifier.rootDirCanWork() ) 
                ThrowWimnetException.sourceDirNoAccess( this );
            
            return null;
        }
        catch(Exception ex)
        {
            if ( throwOrReturnException )
            {
                throw ex;
            }
            return ex;
        }
    }
    
    
    
    
    
    
	public boolean isReady() throws FileReaderNotFoundException
	{
	    try 
	    {
	        if ( !this.getProps().isActive() ) return false;
	        if ( this.getProps().isArchived() ) return false;
	        
	        this.checkCanWork(true);
	    }
	    catch ( Exception ex ) 
	    {
	        if ( ex instanceof FileReaderNotFoundException)
	            throw (FileReaderNotFoundException) ex;
	        return false;
	    }
        return this.siteFromFileIdentifier.isReady();
	}
	
	
	

	
	public FileInfo getNextFile()
	{
		return this.siteFromFileIdentifier.getNextReadyFile();
	}
	
	
	public FileInfo _processNext( final User u, 
	                              final File qcFolder, 
	                              final WimnetProgressMeter meter ) throws Exception
	{
        FileInfo result = getNextFile(); 
        if ( result != null )
        {
            PerformanceTimer counters = new PerformanceTimer( this ); 
            this.process( u, result, qcFolder, counters, meter );
        }
	    return result;
	}
	
	
    private int lastStationIdProcessed = -1;
    private final AADT_Info lastAADTCache = new AADT_Info();
    private StationFactorFinder currentYear_SFF;

    private StationFactorFinder getSFF( final int year ) throws Exception
    {
        if (currentYear_SFF == null)
        {
            currentYear_SFF = new StationFactorFinder( service.getPs(), year );
        }
        else
        {
            currentYear_SFF.setYear(year);
        }
        return currentYear_SFF;
    }
	
	
	private void updateLastAADT_Info(
	        final DataSource.DSProcessResult dsProcessData, 
	        final TrafficMonitoringStation site,
	        final AADT_Info result ) throws Exception
	{
	    //reuse the cached values for the same station
	    if ( lastStationIdProcessed == site.getId() )
	    {
	        result.assign( lastAADTCache );
	        return;
	    }
	    
	    if ( !dsProcessData.decoderResult.hasData() )
	        throw new Exception( "Cannot determine factors because no data was found in the raw file. Check the file or the properties of the data source." );
	    
        TrafficFactorsVehClass.ACF acf = null;
        TrafficFactor seasonal = null;
        TrafficFactor daily = null;
	    
        final int[] ymd = dsProcessData.getFactorTimeInformation();

        final int dow_start_at_zero = ymd[2]-1; 
	    final StationFactorFinder sff = this.getSFF( ymd[0]-1 );	    
	    final TrafficFactorSet tpf = sff.getFactorsForLoading( site.getId(), site.getParentStationId() ); 
        
        
	    //only do axle correction if this data file has axles.
	    try
        {
	        final DecoderConfigurationData decoderSwitches = new DecoderConfigurationData( this.props.getDecoderConfig() );
	        if ( dsProcessData.getDecoderResult().dataStorageType == TrafficMonitoringStation.DataStorageType.axles
	                 && decoderSwitches.getSimpleBooleanSwitch("ACF", true) )
	        {
                acf = tpf.getClassFactors( site.getRoadClassAsInt(), ymd[1] ).getACF();
	        }
        }
        catch ( final Exception ex )
        {
        }
        
        try{
        //only perform daily, seasonal if present
	    if ( tpf.hasTimeFactors() )
	    {		        
	        seasonal = tpf.getSeasonalFactors();
	        daily = tpf.getDailyFactors();
	    }
        }
        catch( Exception e )
        {
            //time factors could be null
        }
	    
	    result.assignFactors( 
	            acf != null ? acf.getVehiclesPerAxle() : 0.5d,
	            daily != null ? daily.getValue( dow_start_at_zero ) : 1d,
	            seasonal != null ? seasonal.getValue( ymd[1] ) : 1d );
	     
	    
	    //pick up the most recent published AADT and AADTT if present
	    try
	    {
            AnnualPublicationStationRecord pub1 = this.service.getPs().getPsPublications().getMostRecentPublication(
                    3000, site.getClientID(), "aadt", AnnualPublicationAccuracy.getMeasuredRatings() );
            if ( pub1 != null && pub1.hasSummaryRecord() )
            {
                result.AADTYear = pub1.getYear();
                result.AADT = pub1.getSummaryRecord().value;
                AnnualPublicationStationRecord pub2 = this.service.getPs().getPsPublications().getMostRecentPublication(
                        3000, site.getClientID(), "aadtt", AnnualPublicationAccuracy.getMeasuredRatings() );
                if (pub2 != null)
                {
                    result.AADTT = pub2.getOverallValue();
                    result.AADTTYear = pub2.getYear();
                }
            }
	    }
	    finally
	    {
	        lastAADTCache.assign( result );
	    }
	    
	    //remember the last site
	    this.lastStationIdProcessed = site.getId();
	}
	
	
	
	
    /**
     * Produces a directory of files to output.
     * 
     * @param fi the incoming raw file.
     * @return the output folder.
     */
    public File getOutputFolder( FileInfo fi )
    {
       File f = new File( this.dsCache.getCacheHome(), fi.getOffsetAddress() );
       return f.getParentFile();
    }	
    

    
    /**
     * 
     * @return 
     *      root directory for this data source such as 'C:\temp\myDS\'
     *      upon which all other output files are put.
     */
    public File getTempDirectory() 
    {
        return this.dsCache.getCacheHome();
    }
	
	public File getGCRelayLogFile()
	{
	    return new File( getTempDirectory(), "gcrelay.txt" );	    
	}
	
	

	
	
	public final File getImagesDirectory() 
	{
	    return this.imgDir;        
	}
	
	
	
	public final File getDocumentsDirectory() 
	{
		return this.docsDir;        
	}
	
	
	
	
	
	/**
	 * @return a directory for this data source such as 'C:\dir\myDataSource\_qtn\'
	 *  to place files which are either bad files or that exhibit some QC anomaly. 
	 */
	public final File getQuarantineDirectory() 
	{
		return this.quarantineDir;
	}
	public final File getQuarantineFile( String offset ) 
    {
        return new File( this.getQuarantineDirectory(), offset ); 
    }

    
    
    /** 
     * Process the WIM file into a WIMNET TrafficDataFile
     * 
     * @param u the user
     * @param infile the incoming raw file from this DataSource
     * @param outputdir
     */
    public DSProcessResult process( 
    				final User u,
    				final FileInfo infile, 
    				final File outputdir,
    				final PerformanceTimer performanceData,
    				final WimnetProgressMeter meter ) throws Exception
	{
    	dsCache.summaryLine.lastLoadEvent = TimeUtils.now(true);
        meter.action( "start", infile.getOffsetAddress() );
        DataSource.DSProcessResult result = new DataSource.DSProcessResult();
        result.startTime = System.currentTimeMillis();
        m_LastProcessTime = 0;
        boolean useShortTermInformation = this.service.getLicense().hasAADT() &&
                this.props.isSurveyData();
        com.wellalin.traffic.filters.TrafficFileDecoderInfo decoderInfo = null;
        try
        {
            decoderInfo = getDecoderInfo();
        }
        catch ( Exception ex )
        {
            throw new FileReaderNotFoundException( this, this.props.getDecoder() );
        }
        
	      
		performanceData.checkpoint( this, "dsgetproc" );
            
        switch ( decoderInfo.getDecoderType() )
        {
            case MULTI:
            {
                final MultiStationTrafficFileDecoder splitter = (MultiStationTrafficFileDecoder) decoderInfo.createDecoder();
                splitter.setConfig(getProps().getDecoderConfig());
                result.numberOfVehicles = splitFile(infile, splitter, outputdir, meter);
                performanceData.checkpoint( this, "dssplitfile" );
                return result;
            }
                
            case AGGREGATOR:
            {
                final TrafficFileAggregator aggregator = (TrafficFileAggregator) decoderInfo.createDecoder();
                aggregator.setConfig(this.getProps().getDecoderConfig());
                try
                {
                    result.numberOfVehicles = aggregateFiles( infile, aggregator, outputdir, meter );
                    performanceData.checkpoint( this, "dsaggregatedfiles" );
                } 
                catch (final Exception ex)
                {
                    result.status = TrafficDataFile.EnumLoadStatus.LOAD_ERROR;
                    final VehicleFileDefinition vfd = VehicleFileDefinition.createForDatasource( infile, outputdir );
                    final TrafficDataFile inputFile = TrafficDataFile.createAsDatasource( infile );
                    handleProcessingError( ex, vfd, inputFile, meter );
                }
                return result;
            }
                
            case CONTENT_LOADER:
            {
                final TrafficFileContentLoader loader = (TrafficFileContentLoader) decoderInfo.createDecoder();
                loader.setConfig( this.getProps().getDecoderConfig() );
                result.numberOfVehicles = this.loadContentFile( infile, loader, outputdir, meter );
                com.wellalin.traffic.filters.TrafficFileDecoder.ProducedDataResult pr = new com.wellalin.traffic.filters.TrafficFileDecoder.ProducedDataResult();
                pr.firstTime = loader.getDate( infile.getAddress() );
                result.setDecoderResult(pr);                    
                infile.setLoggerIdDateInFileName(                 		
                		loader.getStationId( infile.getAddress() ),
                		loader.getDate( infile.getAddress() ), "" );
                return result;
            }
            
                
            default:
            {
                final VehicleFileDefinition vfd = VehicleFileDefinition.createForDatasource( infile, outputdir );
                TrafficDataFile inputFile = TrafficDataFile.createAsDatasource( infile );
                AADT_Info prevAADT = new AADT_Info();
                try
                {
                    TrafficMonitoringStation site = this.service.getPs().getPsSite().getStation( PsSiteSingleStationSearchKey.BY_STATIONID_LOGGERID, infile.getLoggerId(), true );
                    performanceData.checkpoint( this, "dsgetsite" );
                    vfd.setStation(site);

                    if (site.isVirtual())
                        ThrowWimnetException.siteIsVirtual( site );                            
                    if (site.isNotMonitored())
                        ThrowWimnetException.siteIsNotMonitored( site );

                    infile.setFormatProducesTallies( decoderInfo.dataTypes.hasTallies );				
                        
                    this.m_LastProcessTime = result.timeSinceStart();
                    final UserTreatmentFileGlueImpl treatmentGlue = new UserTreatmentFileGlueImpl( this, inputFile.getOffsetAddress() );
                    final VehicleProcessTreeBuilder vb = new VehicleProcessTreeBuilder( this.service );
                    final VehicleProcessTree vpl = vb.standardProcessTree( 
                							infile.getAddress(), 
                							vfd.getOutputFolder(), 
                							decoderInfo, 
                							getProps().getEmulator(),
                							this.getProps().getDecoderConfig(),
                							site, 
                							treatmentGlue,
                							meter );
                    performanceData.checkpoint( this, "dsmaketree" );

                    com.wellalin.traffic.filters.TrafficFileDecoder.ProducedDataResult newRes = vpl.process(); 
                    result.setDecoderResult( newRes );
                    performanceData.checkpoint( this, "dsendprocess" );

                    //Throw an exception if the file is very recent and site is archived.
                    if ( result.getDecoderResult().lastTime > 0 
                            && site.archived()
                            && result.getDecoderResult().lastTime > site.getArchiveDate() )
                    {
                        ThrowWimnetException.siteIsArchived(site);
                    }	
                    m_LastProcessTime = result.timeSinceStart();
                    try
                    {
                        if ( useShortTermInformation )
                        {
                            updateLastAADT_Info( result, site, prevAADT );
                        }
                    } 
                    catch ( Exception ex ) 
                    {
                    }
                    performanceData.checkpoint( this, "dsgetaadt" );
                    m_LastProcessTime = result.timeSinceStart();
                    //Import the file
                    final VehicleFileImport importer = new VehicleFileImport( this.service );
                    inputFile = importer.importFile( 
                							u, 
                							vfd, 
                							true,  
                							getProps().getIgnoreChannelsWithNoData(), 
                							getProps().getIncludeTags(), 
                							getProps().getFailOnDuplicateFiles(), 
                							site.failOnTallyClockFaults(),                             
                							getProps().getFailNotSameYear() && getProps().getYear() > 0,                             
                							getProps().getFailContainZeroVehicles(), 
                							( useShortTermInformation ) ? prevAADT : null,                             
                							getProps().getYear(), 
                							decoderInfo.dataTypes.toString(), 
                							getProps().getName(),                              
                							this.BUILD_DATASOURCE_QC_FILES, 
                							result.getDecoderResult().latlng,                           
                							result.getDecoderResult().hasCommentCode() 
                								? result.getDecoderResult().getCommentCode() 
                								: null, 
                							getProps().getMaximumFileRadiusMeters(), 
                							getProps().getMinimumHours(),
                							performanceData,
                							meter );

                    performanceData.checkpoint( this, "dsimport" );
                    m_LastProcessTime = result.timeSinceStart();

                    //Delete the input file if configured to
                    try
                    {
                        if ( this.getProps().getAfterLoading_Delete() ) vfd.deleteInFile();
                    }
                    catch( Exception ex )
                    {
                        ThrowWimnetException.cantChangeFileStatus( vfd, this, ex );
                    }
                    performanceData.checkpoint( this, "dsmarkfiles" );
                    m_LastProcessTime = result.timeSinceStart();
                    log( meter, 1, new Object[] {""+inputFile.getVehiclesInFile(), infile.getAddress()}, null ); //Info, x vph, c:\somefile.csv
                    meter.action( "end", infile.getOffsetAddress() );

                    //Run daily QC - only for perm data
                    if ( this.getProps().isPermData() && this.getProps().getAfterLoading_RunDailyQC() )
                    {
                        runDaily_PATR_QC( inputFile, meter );
                    }       
                    vfd.deleteOutFiles( this.getProps().getDeleteMsgFile() );
                    assertThrowQCException(inputFile);
                    performanceData.checkpoint( this, "dsdelout" );
                    vfd.touchDidFile();
                    result.status = TrafficDataFile.EnumLoadStatus.COMPLETED;
                }
                catch ( final QAProcessingException qae )
                {
                    result.status = TrafficDataFile.EnumLoadStatus.QC_ERROR;
                    handleProcessingError( qae, vfd, inputFile, meter  );
                }
                catch ( final CannotChangeFileStatusException ccfse )
                {
                    throw ccfse;
                }
                catch ( final FileImportException fie )
                {
                    result.status = TrafficDataFile.EnumLoadStatus.LOAD_ERROR;
                    handleProcessingError( fie.getCause(), vfd, inputFile, meter );
                }
                catch ( final Exception ex )
                {
                    result.status = TrafficDataFile.EnumLoadStatus.LOAD_ERROR;
                    handleProcessingError( ex, vfd, inputFile, meter );
                }
                
                return result;
            }
        }
	}
    
    private int splitFile( FileInfo fileInfo, MultiStationTrafficFileDecoder splitter, 
            File dsOutputFolder, WimnetProgressMeter meter ) throws Exception
    {
        File destinationFolder = splitter.getDestinationFolder( fileInfo.getAddress() ); 
        if ( !destinationFolder.exists() )
        {
            destinationFolder.mkdirs();
        }
        VehicleFileDefinition vfd = null;
        try
        {
            meter.setAddProgressUpdatesToHistory(true);
            int result = splitter.split( fileInfo.getAddress(), destinationFolder, meter.createCounter(5000) );
            vfd = VehicleFileDefinition.createForDatasource( fileInfo, dsOutputFolder );
            if ( this.getProps().getAfterLoading_Delete() ) 
            {
                vfd.deleteInFile();
            }
            vfd.touchDidFile();
            return result;
        }
        catch (Exception ex)
        {
            ThrowWimnetException.cantChangeFileStatus( vfd, this, ex );
            return 0;
        }
    }
	
    private int aggregateFiles( FileInfo fileInfo, TrafficFileAggregator aggregator, 
            File dsOutputFolder, WimnetProgressMeter meter ) throws Exception
    {
        File destinationFolder = aggregator.getDestinationFolder( fileInfo.getAddress() ); 
        if ( !destinationFolder.exists() )
        {
            destinationFolder.mkdirs();
        }
        VehicleFileDefinition vfd = null;
        try
        {
            meter.setAddProgressUpdatesToHistory(true);
            
            //the station lookup may fail, so the aggregator may get null
            TrafficMonitoringStation station_could_be_null = null; 
            try 
            {
                station_could_be_null = this.service.getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID_LOGGERID, fileInfo.getLoggerId(), true);
            }
            catch ( Exception e ){ }

            int result = aggregator.aggregate( station_could_be_null, 
                fileInfo.getAddress(), destinationFolder, meter.createCounter(5000) );
            vfd = VehicleFileDefinition.createForDatasource( fileInfo, dsOutputFolder );
            if ( this.getProps().getAfterLoading_Delete() )
            {
                vfd.deleteInFile();
            }
            vfd.touchDidFile();
            return result;
        }
        catch (Exception ex)
        {
            ThrowWimnetException.cantChangeFileStatus( vfd, this, ex );
            return 0;
        }
    }
    
    private int loadContentFile( FileInfo fileInfo, TrafficFileContentLoader contentLoader, 
            File dsOutputFolder, WimnetProgressMeter meter ) throws Exception
    {
        VehicleFileDefinition vfd = null;
        try
        {
            meter.setAddProgressUpdatesToHistory(true);
            int result = contentLoader.load( fileInfo.getAddress(), meter.createCounter(5000) );
            vfd = VehicleFileDefinition.createForDatasource( fileInfo, dsOutputFolder );
            if ( this.getProps().getAfterLoading_Delete() )
            {
                vfd.deleteInFile();
            }
            vfd.touchDidFile();
            return result;
        }
        catch (Exception ex)
        {
            ThrowWimnetException.cantChangeFileStatus( vfd, this, ex );
            return 0;
        }
    }    
	
    private void assertThrowQCException( TrafficDataFile inputFile )
        throws QAProcessingException
    {
        if ( inputFile == null ) return;
        if ( inputFile.hasQAIssue() )
        {
            throw new QAProcessingException(inputFile);
        }        
    }

    private void runDaily_PATR_QC( TrafficDataFile inputFile, WimnetProgressMeter meter ) throws Exception
    {
        int days = (int) Math.ceil( inputFile.getHoursInFile() / 24.0d );
        //runs from the first time in the file
        QCForCCS.ExecQCParams params = new QCForCCS.ExecQCParams( inputFile.getStationId(), inputFile.getFirstTime(), days );
        Configuration_ProgramOptions.DefaultReportData cofig = this.service.getConfiguration().getProgramOptions().getDefaultReportData(); 
        params.tfVol = cofig.getTimeFilter_VOL();
        params.tfClass = cofig.getTimeFilter_CLASS();
        params.setTFWIM( cofig.getTimeFilter_WIM() );
        
        this.service.getQCForCCS().doProcessUSA_Method( params, meter );
    }	

    
	
    private com.wellalin.traffic.filters.TrafficFileDecoderInfo getDecoderInfo() throws Exception
    {
        String name = this.getProps().getDecoder(); 
        if ( name == null )
        {
            ThrowWimnetException.cannotFindProcessor( this, null );	        
        }
        com.wellalin.traffic.filters.TrafficFileDecoderInfo result = service.getFileReaders().getLicensed(name);	            
        if ( result == null )
        {
            ThrowWimnetException.cannotFindProcessor( this, name );	        
        }
        return result;	        
    }	
    
	
    public com.wellalin.traffic.filters.BasicTrafficFileDecoder createDecoder() throws Exception
    {
        com.wellalin.traffic.filters.TrafficFileDecoderInfo wc_proc = getDecoderInfo();
        com.wellalin.traffic.filters.BasicTrafficFileDecoder reader = wc_proc.createDecoder();
        reader.setConfig(this.getProps().getDecoderConfig());
        return reader;
    }
    
 
	
    /**
     * Handles a processing error.
     */
    private void handleProcessingError( Throwable ex, VehicleFileDefinition vfd, TrafficDataFile inputFile, WimnetProgressMeter meter ) throws Exception
    {
        if (ex instanceof QAProcessingException)
        {
            vfd.touchDidFile();
            //Leave the outputs there.
        }
        else 
        {
            //ensure that output is deleted.
            vfd.deleteOutFiles(true);
            //log the error.
            log( meter, 2, inputFile.getOffsetAddress(), ex );            
            inputFile.recordFailLoad( vfd.getDidFile(), ex );
        }
    }
    
    
    
    public long getLastProcessTime()
    {
    	return m_LastProcessTime;
    }
    
    
    
    
    
    
	/**
     * Get the Output files to match the input files. All Files are in the same
     * folder but different OUT folders for each Output type.
     */
    public String getOutFile( String infile )
	{
		//cut off the path, extension.  Sink the rest
		infile = infile.replace( '\\', '/' );
		final String result = infile.substring( 
				infile.lastIndexOf( '/' ) + 1, infile.lastIndexOf( '.' ) );
		return result;
	}
	
	
	/**
	 * Returns the error file that will stop future processing.
	 */
	public File getShutdownErrorFile()
	{
	    return this.dsCache.getShutdownErrorFile().getFile();
	}
	
	public boolean hasShutdownErrorFile()
	{
	    return this.dsCache.getShutdownErrorFile().exists();
	}
	
	
	
	
	/**
	 * Returns the full path to the raw file.
	 * 
	 * @param offsetAddress the address for this file.
	 * @return the full path name of the file to access.
	 * Example: c:\\root\folderA\folderB\file.csv
	 */
	public File getRawFile( String offsetAddress )
	{
	    return new File( this.getProps().getSourceFolder(), offsetAddress );
	}
	
	
	/**
	 * Tries to write a shutdown file.
	 */
	public void writeShutdownErrorFile( Object fileBeingProcessed, Throwable errorCausingShutdown )
	{
	    try
        {
            this.dsCache.getShutdownErrorFile().write( fileBeingProcessed, errorCausingShutdown );
        }
        catch ( Throwable t )
        {
        }
	}



	/**
	 * Return the name of this DataSource
	 */
    public String getName() 
	{
	    return this.props.getName();
	}
	
	
	
    public SiteFromFileIdentifier getSiteFileIdentifier()
    {
        return this.siteFromFileIdentifier;
    }
	
	
	
    
    
    
    /** 
     * Construct a SFFD based on the properties for this Datasource
     * @throws Exception 
     */
	private SiteFromFileIdentifier createSiteFileIdentifier( final File srcFolder ) throws Exception
	{
		String id = props.getStationFileIdentifier();
        SiteFromFileIdentifier result = null;
        int stationIDStartsAt=0, stationIDLength=0;
 
        if ( id == null )
        {
            //no identifier configured: the station ID is the first three characters of the file name
            stationIDLength = 3;
            result = new SimpleFileIdentifier( true, stationIDStartsAt, stationIDLength );
        }
        else
        {
	        //stored as '_' and the code of the naming convention, such as "_C", "_S3" or "_B-"
	        switch ( id.charAt( 1 ) )
	        {
	            case 'B'://before one special character, such as '_'
				{
					final char c = id.charAt( 2 );
					result = new BeforeCharIdentifier( c );
					break;	
				}
	            case 'C'://the decoder's native identifier
	            {
	                result = this.createDecoder().getNativeFileIdentifier(); 
	                break;	                    
	            }
	            case 'D'://whole directory is one site
	            {
	                result = new WholeDirectoryIdentifier( false, 0, true );
	                break;
	            }	            
	            case 'E'://extract from filename, controlled by startswith and extension
	            {
	                stationIDLength = Integer.parseInt(id.substring(2,3)); 
	                result = new SimpleFileIdentifier( false, stationIDStartsAt, stationIDLength );
	                break;
	            }
	            case 'A'://ISINC
	            {
	                result = (SiteFromFileIdentifier) Class.forName("com.caldelin.wim.ird.ISINCImageNamingConvention").newInstance();
	                break;	            	
	            }
				case 'H'://ETG
				{
					result = (SiteFromFileIdentifier) Class.forName("com.wellalin.traffic.codecs.etg.ETGServerCardFileNaming").newInstance();
					break;
				}
	            case 'F'://extract from file contents
	            {
	                result = new ExtractFromInsideFileIdentifier( 
	                        (com.wellalin.traffic.filters.TrafficFileDecoder) this.createDecoder() );
	                break;	                    
	            }
	            case 'G'://CCS
	            {
	                result = (SiteFromFileIdentifier) Class.forName("com.caldelin.wim.ecm.StatisticalFileNameIdentifier").newInstance();
	                break;
	            }
	            case 'L'://use the LTPP site number
	            {
	                result = new LTPPFileIdentifier();
	                break;	                    
	            }
	            case 'M'://Multicom
	            {
	                result = (SiteFromFileIdentifier) Class.forName("com.caldelin.wim.culway.MulticomFilenameIdentifier").newInstance();
	                break;	                    
	            }
	            case 'K': //scavenger
	            {
	                result = new FileScavengerIdentifier( this.getName(), (TrafficFileDecoder) this.createDecoder() );
	                break;
	            }
	            case 'I': //simulator
	            {
	            	result = this.service.getDataloader().getSimulator().newFileIdentifier();
	            	break;
	            }
	            case 'N': //site # is file name and vehicles are on channel
	            {
	                result = new FileNameStationFileIdentifier( true );
	                break;
	            }
	            case 'P': //extract from part of file name, the start and end digits of _Pn_m
	            {
	                //_P5_6     5 thru 6 (cs_onetwo.csv)
	                stationIDStartsAt = Integer.parseInt( id.substring( 2, 3 ) );
	                int end = Integer.parseInt( id.substring( 4, 5 ) );
	                stationIDLength = end - stationIDStartsAt;
	                result = new PartialFileIdentifier( stationIDStartsAt, end );
	                break;
	            }
			case 'R': //extract from the folder name
			{
					//_R2    extract from 2nd parent before file
					boolean folderIsStringOrInt = true;
					if (id.length() >= 3) //2nd parent before file
					{
					stationIDStartsAt = Integer.parseInt(id.substring(2,3));
					folderIsStringOrInt = false; //get character range
					}
					result = new WholeDirectoryIdentifier(
							true, 
							stationIDStartsAt, 
							folderIsStringOrInt );
					break;
			}            
	            case 'S': //filename with startswith applied
	            {
	                stationIDStartsAt = 0;
	                stationIDLength = Integer.parseInt(id.substring(2)); 
	                result = new SimpleFileIdentifier( true, stationIDStartsAt, stationIDLength );
	                break;
	            }
	            case 'U': //survey ID
	            {
	                SurveyFromFileIdentifier sffd = null;
	                int surveyIdentifierType = Integer.parseInt(id.substring(2));
	                switch ( surveyIdentifierType )
	                {
	                	case 1:
	                	{
	                		sffd = new SurveyFromSurveyIdentifier();
	                		break;
	                	}
		                case 2:
		                {
		                	sffd = new SurveyFromSerialNumberIdentifier();
		                	break;
		                }
		                case 10:
		                {
		               		sffd = (SurveyFromFileIdentifier)Class.forName("gov.elnorel.traffic.SurveyFromSITEXNROUTEIdentifier").newInstance();
		               		break;
		                }
		                default: break;
	                }
	                //this serves also as the decoder
	                sffd.initDecoder( (com.wellalin.traffic.filters.TrafficFileDecoder)this.createDecoder() );
	                result = sffd;
	                break;	                    
	            }
	            case 'V':
	            {
	                result = (SiteFromFileIdentifier) Class.forName("com.caldelin.wim.peek.PeekBinFileIdentifier").newInstance();
	                break;
	            }
	            case 'X': 
	            {
	                stationIDStartsAt = 9; 
	                stationIDLength = 3;
	                result = new YMDFileIdentifier( stationIDStartsAt, stationIDLength, 0, "yyyyMMdd" );
	                break;	                    
	            }
	            case 'Y': 
	            {
	                stationIDStartsAt = 7; 
	                stationIDLength = 3;
	                result = new YMDFileIdentifier( stationIDStartsAt, stationIDLength, 0, "yyMMdd" );
	                break;	                    
	            }
	            case 'Z': 
	            {
	                stationIDStartsAt = 1; 
	                stationIDLength = 3;
	                result = new YMDFileIdentifier( stationIDStartsAt, stationIDLength, 4, "MMdd.yy" );
	                break;	                    
	            }
	            
	            default:
	            {
	                //fall through
	                result = null;	            
	            }
	        }
        }
	    if ( result == null )
	    {
	        ThrowWimnetException.siteFileIdentifierNotFound( this, id );
	    }
		
		//ensure we initialize this object
		result.init( 
		        this.props.getName(), 
				srcFolder, 
				this.CACHE_FILE_COUNT, 
				rfsc, 
				stationIDStartsAt, 
				stationIDLength,
				this.props.getStartswith(),
				this.props.getExtension(),
				this.props.getAppendToFront(),
				this.props.getYear(),
				this.props.getDecoderConfig(),
				this.props.getSurveyProject() );
		return result;
	}


    public void log( WimnetProgressMeter meter, int level, Object context, Throwable exception ) 
    {
        try 
        {
            if ( !this.getProps().getShouldLogActivity() ) return;
            if ( meter != null )         
            {        
                if ( context instanceof Object[] )
                {
                	final StringBuffer newContext = new StringBuffer();
                	final Object[] data = (Object[])context;
                	if ( data[0] != null )
                		newContext.append( data[0] );
                	for ( int i=1; i<data.length; i++ )
                	{
                		newContext.append( ':' );
                		if ( data[i] != null )
                			newContext.append( data[i] );
                	}
                	context = newContext.toString();
                }
		        String category = "ds:" + this.getProps().getName();
		        meter.log( level, category, context, exception );
            }
        }
        catch ( Exception e )
        {
            
        }        
    }


    public String toString()
    {
        return this.getName();
    }
    
    
    /** Clears the cache and rebuilds the decoder's index of the source folder */
    public void reloadStatsSummary() throws Exception
    {
        this.dsCache.clearCache();
        
        BasicTrafficFileDecoder bfd = null;
        try
        {
            bfd = this.createDecoder();
        }
        catch ( Exception e )
        {            
        }
        if ( bfd != null && this.props.getSourceFolder() != null )
        {
        	File sf = props.getSourceFolder();
            if (sf.exists()) bfd.updateIndex( sf );            	
        }
    }
    
    /** Method to update or render the data sources status in the file system */
    public DS_Cache.DS_SummaryLine getStatsSummary() throws Exception
    {
        //try to reload
        if ( this.dsCache.hasStatsSummary() && this.dsCache.getSummary().isFresh() )
        {
            return this.dsCache.getSummary();
        }
        
        //load the number of files imported and the number with errors.
        int [] filesLoaded = service.getPs().getPsFileControl().getFileCountByDatasource( this.getName() );
        this.dsCache.getSummary().completed = filesLoaded[0];
        this.dsCache.getSummary().failQuality = filesLoaded[1];
        
        //load the number of waiting and failing to load
        long [] countFromFileIdentifier = new long[3];
        this.siteFromFileIdentifier.countFiles( countFromFileIdentifier );
        this.dsCache.getSummary().waiting = (int)countFromFileIdentifier[0];
        this.dsCache.getSummary().failLoad = (int)countFromFileIdentifier[1];
        this.dsCache.getSummary().lengthOfDataFiles = countFromFileIdentifier[2];
        
        //number of actual stations in ps
        try
        {
            Set<Integer> loadedSids = service.getPs().getPsFileControl().getSiteIdsByDatasource( this.getName() );
            this.dsCache.getSummary().numberOfStations_Actual = loadedSids.size();
        }
        catch ( Exception e )
        {
            
        }

        //number of expected
        //it's actually the number of surveys
        if ( this.getProps().isSurveyData() )
        {
            int expected = this.service.getPs().getPsSurveySchedule().countSurveysInProject(
                    this.getProps().getSurveyProject() );
            this.dsCache.getSummary().numberOfStations_Expected = expected; 
            this.dsCache.getSummary().surveyProjectDescription = this.getProps().getSurveyProject();
			try
			{
				this.dsCache.getSummary().surveyProjectDescription = 
					this.service.getPs().getPsSitegroup().getSiteGroup( 
						this.getProps().getSurveyProject() ).getDescription();
			}
			catch ( Exception e )
			{
			}
        }

        this.dsCache.storeSummary();
        
        
        return this.dsCache.getSummary();
    }	
    
 
    
    

    
    /**
     * The default RawFileStatusCalculator for data sources.
     */
    private class RawFileStatusCalculatorImpl implements RawFileStatusCalculator
    {
        /** anything bigger than this means load failed */
        private final long MAX_SUCCESSFUL_DID_FILE = 50;
        private final DS_Cache cache;
        private RawFileStatusCalculatorImpl( DS_Cache cache )
        {
            this.cache = cache;
        }
        public TrafficDataFile.EnumLoadStatus loadStatus( final FileInfo info )
        {
            //check the DID file in the cache directory
            File didFile = VehicleFileDefinition.findDidFile( cache.getCacheHome(), info.getOffsetAddress() );
            if ( didFile.exists() )
            {
                if ( didFile.length() < MAX_SUCCESSFUL_DID_FILE )
                    return TrafficDataFile.EnumLoadStatus.COMPLETED; 
                else
                    return TrafficDataFile.EnumLoadStatus.LOAD_ERROR; 
            }            
            return TrafficDataFile.EnumLoadStatus.WAITING;
        }
    };
	
    
    

    
    
  //process result
    public class DSProcessResult
    {
        /** the number of vehicles; defaults to 0 */
        public int numberOfVehicles;
        /** the time processing started */
        public long startTime;
        /** The time in ms since the start time */
        public long timeSinceStart()
        {
            return System.currentTimeMillis() - startTime;
        }
        
        /** Set at the end of processing */
	    public TrafficDataFile.EnumLoadStatus status = TrafficDataFile.EnumLoadStatus.COMPLETED;
	    
	    private com.wellalin.traffic.filters.TrafficFileDecoder.ProducedDataResult decoderResult;
	    
	    public com.wellalin.traffic.filters.TrafficFileDecoder.ProducedDataResult getDecoderResult()
	    {
	        return this.decoderResult;
	    }
	    
	    private void setDecoderResult( com.wellalin.traffic.filters.TrafficFileDecoder.ProducedDataResult value )
	    {
	        this.decoderResult = value;
	        this.numberOfVehicles = value.getNumberOfVehicles();
	    }
	    
	    
    	public int[] getFirstTimeInformation()
        {
            int[] result = new int[3];
            result[0] = decoderResult.firstTimeCalendar.get( Calendar.YEAR );
            result[1] = decoderResult.firstTimeCalendar.get( Calendar.MONTH ) ;
            result[2] = decoderResult.firstTimeCalendar.get( Calendar.DAY_OF_WEEK );
            return result;
        }
    	public int[] getFactorTimeInformation()
    	{
    		int[] result = new int[3];
    		result[0] = decoderResult.factorDay.get( Calendar.YEAR );
    		result[1] = decoderResult.factorDay.get( Calendar.MONTH ) ;
    		result[2] = decoderResult.factorDay.get( Calendar.DAY_OF_WEEK );
    		return result; 
    	}
    }
    
	
}
