/*
 * Owns one system-defined data source, built once in the constructor, that imports raw daily
 * counts through the "ssimporti" decoder. loadData writes hourly tally records as a file in the
 * station subfolder of the source folder. It then runs the data source's process on that file with
 * a fresh progress meter and turns a load error into an exception. isMe and assertNotMe match the
 * name in any letter case, letting callers refuse an operation on this source.
 */
package com.wellalin.traffic.processor;

import bias.security.User;

import com.wellalin.traffic.PerformanceTimer;
import com.wellalin.traffic.WimnetException;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.common.HourlyTallyRecord;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficDataFile;

import java.io.File;
import java.util.Properties;

public class RawCountDataSource
{
	private User user;
	private DataSource rawDS;
	private String DS_NAME;
	private WimnetServiceImpl service;

	public RawCountDataSource(String dsName, File dsTempFolderHome,
			UserTreatmentFileSystem utfs, User user, WimnetServiceImpl svc) throws Exception
	{
		DS_NAME = dsName;
		this.user = user;
		service = svc;
		rawDS = createRawCountDataSource(dsTempFolderHome, utfs);
	}

	public boolean isMe(String dsName)
	{
		return dsName.equalsIgnoreCase(DS_NAME);
	}
	
	public void assertNotMe(String dsName, String attemptedOperation) throws Exception
	{
		if(isMe(dsName))
		{
			// Thrown when dsName matches this source's name in any letter case; the message shows
			// the description set at creation.
			throw new Exception("Cannot perform the operation '" + attemptedOperation + "' on the data source: " + rawDS.getProps().getDescription());
		}
	}

	/** Writes the records to the data source's folder for the station and loads them. */
	public final File loadData(String stationID, HourlyTallyRecord[] recs) throws Exception
	{
		File fileDir = new File(rawDS.getProps().getSourceFolder(), stationID);
		// The mkdirs result is not checked; an existing folder is reused.
		fileDir.mkdirs();
		// Only the first name returned by writeTlyDAO is loaded.
		String fileName = SpreadsheetImportProcessor.writeTlyDAO(stationID, recs, fileDir)[0];
		
		PerformanceTimer performanceData = new PerformanceTimer(this);
		WimnetProgressMeter meter = service.newProgressMeter(this, user);
		try
		{
			FileInfo fi = new FileInfo(fileDir, fileName);
			fi.setLoggerIdDateInFileName(stationID, TimeUtils.now(true), null);
			DataSource.DSProcessResult result = rawDS.process(user, fi, rawDS.getTempDirectory(), performanceData, meter);
			// Only LOAD_ERROR throws: the file's own WimnetException is preferred, otherwise a
			// generic exception names its error class.
			if (result.status == TrafficDataFile.EnumLoadStatus.LOAD_ERROR)
			{
				WimnetException ex = fi.getWimnetException();
				if (ex != null)
				{
					throw ex;
				}
				else
				{
					throw new Exception("Failed to load file: " + fi.getErrorclass());
				}
			}
		}
		finally
		{
			// Runs on success and on failure alike, so the meter is completed either way.
			meter.completed();
		}
		// Returns the station folder, not the written file.
		return fileDir;
	}


	private DataSource createRawCountDataSource(File dsTempFolderHome,
			UserTreatmentFileSystem utfs) throws Exception
    {
		
        //folder where the spreadsheet import decoding process will be writing to:
        File srcFolder = new File(dsTempFolderHome, DS_NAME);
        
        DataSourceProperties dsp = new DataSourceProperties(DS_NAME,new Properties());
        dsp.setDecoder("ssimporti");
        dsp.setAfterLoading(true,false);
        dsp.setDescription("Raw daily counts (SYSTEM DEFINED)");
        dsp.setFailNotSameYear(false);
        dsp.setInputDirectory(srcFolder.getAbsolutePath());
        dsp.setOwner(user.getName());
        dsp.setProduceMsgFile(false);
        dsp.setStationFileIdentifier("_D");
        dsp.setStatus(true);
        dsp.setSurveyProject(null);
        dsp.setYear(0);

        // The temp home and its _img subfolder are handed to the data source, and init then
        // applies the properties, the file system and the service.
        DataSource result = new DataSource(dsTempFolderHome, new File(dsTempFolderHome, "_img"));
        result.init(dsp, utfs, service);
        
        return result;
    }

	public DataSource getDS()
    {
	    return rawDS;
    }

}
