package com.wellalin.traffic.ps;

import bias.security.User;

import com.wellalin.traffic.ApplicationCustomizationFactory;
import com.wellalin.traffic.WimnetKeys;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.qa.StandardDailyQualityMetrics;
import com.wellalin.traffic.qa.atr.monthly.StandardMonthlyQualityMetrics;
import com.wellalin.traffic.qa.atr.monthly.StandardMonthlyQualityMetricsIO;

import java.io.File;
import java.io.FilenameFilter;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

/** manages the folders where Quality Control Files are stored and accessed.
 *
 *<p>
 * Data stations generate process Quality Files. These are stored in the filesystem rather than in a database,
 * in per-year, per-station and per-day folders.
**/
public class StandardPsQualityFile implements PsInitializable
{
/**
 * Files with this name in a day folder are skipped by DSFileFilter, so they are never loaded as
 * station metrics by getDSQCMetrics.
 */
private String DAILY_QC_REPORT_NAME = "_dailyreport.props";		// name of the daily report file in the station's day folder

/**
 * Day folder names carry only month and day, e.g. "03_07" for 7 March; the year comes from the
 * parent folder.
 */
private SimpleDateFormat QC_sdf = TimeUtils.simpleDateFormat("MM_dd");

private File gcDailyHomeFolder; //name of the root folder for records of daily processing
private File gcMonthlyHomeFolder; //name of the root folder for records of monthly processing


public StandardPsQualityFile()
	{
	}

@Override
public void init(WimnetServiceImpl service) throws Exception
	{
	init(service.getConfiguration().getQCDailyReportDir(), service.getConfiguration().getQCMonthlyReportDir());
	}

/**
 * Creates both root folders if missing; a failure of mkdirs is not reported here and only shows up
 * on later reads or writes.
 */
public void init(File repDir, File mnDir)
	{
	gcDailyHomeFolder = repDir;
	if (!gcDailyHomeFolder.exists())
		gcDailyHomeFolder.mkdirs();
	gcMonthlyHomeFolder = mnDir;
	if (!gcMonthlyHomeFolder.exists())
		gcMonthlyHomeFolder.mkdirs();
	}

@Override
public void start() throws Exception
	{
	}

@Override
public void programOptionsSet(ApplicationCustomizationFactory customizations) throws Exception
	{
	}

/** returns [f] if it lies below the [base] folder, otherwise throws IllegalArgumentException */
private static File within(File base, File f)
	{
	// Both paths are made absolute and normalized first, so a name such as "../x" is judged by
	// where it really points.
	Path b = base.toPath().toAbsolutePath().normalize();
	Path p = f.toPath().toAbsolutePath().normalize();
	// The base folder itself is rejected too, so an empty or "." name cannot stand for the whole
	// year or day folder.
	if (!p.startsWith(b) || p.equals(b))
		throw new IllegalArgumentException("path is not inside " + b + ": " + f);
	return f;
	}

/**
 * Returns the number of files and folders actually removed; entries that fail to delete are
 * skipped silently and their parent folder then stays in place.
 */
private int deleteTree(File folder)
	{
	int result = 0;
	//go through the folder, delete everything
	File[] subFiles = folder.listFiles();
	// listFiles gives null when the folder is missing or unreadable; the tree walk is then skipped
	// and only the delete of the folder itself is attempted.
	if (subFiles != null)
		for (int i=0; i<subFiles.length; i++)
			{
			if (subFiles[i].isDirectory())
				result += deleteTree(subFiles[i]);
			else
				if (subFiles[i].delete())
					result++;
			}
	//delete the folder itself
	if (folder.delete())
		result++;
	return result;
	}

/**
 * Moves a station's daily folders to a new ID in every year folder, replacing whatever folder the
 * new ID already had there. Monthly folders are left as they are.
 */
public void updateStationId(User user, String oldStationId, String newStationId) throws Exception
	{
	// Throws NullPointerException if the daily root folder cannot be listed.
	File[] yearFolders = gcDailyHomeFolder.listFiles();
	for (int i=0; i<yearFolders.length; i++)
		if (yearFolders[i].isDirectory())
			{
			// delete folder of any station that previously had the newStationID
			File oldStationFolder = within(yearFolders[i], new File(yearFolders[i], oldStationId));
			if (oldStationFolder.exists())
				{
				File newStationFolder = within(yearFolders[i], new File(yearFolders[i], newStationId));
				// The target folder is emptied first because renameTo fails when the destination
				// exists; the result of renameTo is not checked.
				if (newStationFolder.exists())
					deleteTree(newStationFolder);
				// rename the old station folder, so it is the same as the new stations' ID
				oldStationFolder.renameTo(newStationFolder);
				}
			}
	}

/**
 * A null station ID maps to a folder literally named "null". Layout: dailyRoot/2023/STN/03_07.
 */
private File getFolderForDay(String stationId, Calendar gc)
	{
	if (stationId == null)
		stationId = "null";
	File fYear =  new File(gcDailyHomeFolder, Integer.toString(gc.get(Calendar.YEAR)));

	// Only the station name is checked against the year folder; the day name always comes from the
	// date format.
	return new File(within(fYear, new File(fYear, stationId)), QC_sdf.format(gc.getTime()));
	}

/**
 * The month argument is not used for the folder; all months of a station share dailyRoot-style
 * year/station folders under the monthly root.
 */
private File getFolderForMonth(String stationId, int year, int month)
	{
	if (stationId == null)
		stationId = "null";
	File fYear =  new File(gcMonthlyHomeFolder, Integer.toString(year));
	return within(fYear, new File(fYear, stationId));
	}


/**
 * Lists the stations that have a folder for this calendar day, whether or not that folder holds
 * any files.
 */
public String[] getStationsWithDSQCFiles(Calendar gc) throws Exception
{
	File yearDir = new File(gcDailyHomeFolder, Integer.toString(gc.get(Calendar.YEAR)));
	if (!yearDir.exists())
		return new String[0];
	ArrayList<String> stationIds = new ArrayList<String>();
	File[] stationFolders = yearDir.listFiles();
	// listFiles gives null on an I/O error, which is treated the same as an empty year.
	if (stationFolders == null)
		return new String[0];
	String nameOfDayFolder = QC_sdf.format(gc.getTime());
	for (int i=0; i<stationFolders.length; i++)
		if (stationFolders[i].isDirectory())
			{
			//check for the day
			File stationDailyFolder = new File(stationFolders[i], nameOfDayFolder);
			if (stationDailyFolder.exists())
				//don't bother to check the dailyreport.props exists
				stationIds.add(stationFolders[i].getName());
			}
	String[] result = new String[stationIds.size()];
	stationIds.toArray(result);
	return result;
}

/** list the names of all station folders in the [year] folder */
public String[] getStationsWithDSQCFilesInYear(int year) throws Exception
{
	File yearDir = new File(gcDailyHomeFolder, Integer.toString(year));
	if (!yearDir.exists())
		return new String[0];
	ArrayList<String> stationIds = new ArrayList<String>();
	File[] stationFolders = yearDir.listFiles();
	if (stationFolders == null)
		return new String[0];
	for (int i=0; i<stationFolders.length; i++)
		if (stationFolders[i].isDirectory())
			{
			//don't bother to check the dailyreport.props exists
			stationIds.add(stationFolders[i].getName());
			}
	String[] result = new String[stationIds.size()];
	stationIds.toArray(result);
	return result;
}

/** count all day folders for the 'station number' */
public int countDaysWithDSQCFiles(int siteId, String stationId, int year) throws Exception
{
	File yearDir = new File(gcDailyHomeFolder, Integer.toString(year));
	File stationDir = within(yearDir, new File(yearDir, stationId));
	if (!stationDir.exists())
		return 0;
	// Throws NullPointerException if the station entry exists but is not a listable folder.
	return stationDir.listFiles().length;
}

/**
 * Returns null when the day folder is missing or holds only the daily report file; otherwise all
 * other files are loaded together.
 */
public StandardDailyQualityMetrics getDSQCMetrics(int siteId, String stationId, Calendar gc) throws Exception
{
	File dir = getFolderForDay(stationId, gc);
	if (!dir.exists())
		return null;
	//check there are some files in the folder
	File[] files = dir.listFiles(dsFileFilter);
	if (files.length == 0)
		return null;
	return StandardDailyQualityMetrics.load(files);
}

public void writeDSQCFile(User user, String fileName, StandardDailyQualityMetrics metrics)  throws Exception 
{
	// The day folder is chosen from metrics.fromDate, so metrics that span midnight are filed
	// under their start day.
	Calendar gc = TimeUtils.newCalendar(metrics.fromDate);
	File dir = getFolderForDay(metrics.getStationId(), gc);
	dir.mkdirs();
	// The file name is checked so that writes cannot land outside the day folder.
	File metricsFile = within(dir, new File(dir, fileName));
	metrics.getFileStorage().writeFile(metrics, metricsFile, WimnetKeys.EOL_PLATFORM);
}

class DSFileFilter implements FilenameFilter{

	@Override
	public boolean accept(File folder, String name) {
		return !name.equals(DAILY_QC_REPORT_NAME);
	}
	
}

private DSFileFilter dsFileFilter = new DSFileFilter();
/**
* returns a BLANK list if no data!
*/
public ArrayList<StandardDailyQualityMetrics> readDSQCFiles(int siteId, String stationId, Calendar gc) throws Exception
{
	//searching the repository folders for all files for this station/day
	ArrayList<StandardDailyQualityMetrics> result = new ArrayList<StandardDailyQualityMetrics>();
	File dir = getFolderForDay(stationId, gc);
	if (!dir.exists())
		return result;
	File[] stationFiles = dir.listFiles();
	// Throws NullPointerException if the day path exists but cannot be listed. Unlike
	// getDSQCMetrics, this also loads the daily report file.
	for (int i=0; i<stationFiles.length; i++)
		if (stationFiles[i].isFile())
		{
		//load the metrics from the file
		StandardDailyQualityMetrics metrics = StandardDailyQualityMetrics.load(stationFiles[i]);
		if (metrics != null)
			result.add(metrics);
		}
	return result;
}

public StandardDailyQualityMetrics readDSQCFile(int siteId, String stationId, Calendar gc, String fileName) throws Exception
{
	//search the day folder for the file
	File dir = getFolderForDay(stationId, gc);
	File result = within(dir, new File(dir, fileName));
	return StandardDailyQualityMetrics.load(result);
}

/**
 * Removes the whole day folder for the station; the parent station and year folders stay, even
 * when they become empty.
 */
public void deleteDay(User user, int siteId, String stationId, long time) throws Exception
{
	GregorianCalendar gc = TimeUtils.newCalendar(time);
	File folder = getFolderForDay(stationId, gc);
	deleteTree(folder);
}

/**
 * delete the file with the supplied name from the day folders, starting at the supplied date
 * and continuing with the following days while such a file exists
 */
public void deleteDSFile(User user, int siteId, String stationId, long firstDate, String fileName) throws Exception
{
	// Only the last part of fileName is kept, so any folder part the caller passes in is dropped.
	File f = new File(fileName);      // don't require time or Folder for setting Date, as given in firstDate.
	GregorianCalendar gc = TimeUtils.newCalendar(firstDate);
	File folder = getFolderForDay(stationId, gc);
	File dsFile = within(folder, new File(folder, f.getName()));
	// Stops at the first day that lacks the file, so a gap ends the run even if later days hold
	// the same file.
	while (dsFile.exists())
		{
		// The delete result is not checked; if the delete keeps failing, the file still exists and
		// the loop moves on to the next day.
		dsFile.delete();
		gc.add(Calendar.DAY_OF_MONTH, 1);
		folder = getFolderForDay(stationId, gc);
		dsFile = new File(folder, f.getName());
		}
}

private File getMonthlyFile(String stationID, int year, int month)
	{
	// Month file names are zero padded to two digits, e.g. month 3 gives "03.txt".
	return new File(getFolderForMonth(stationID, year, month), (month<10?"0":"") + month + ".txt");
	}
private StandardMonthlyQualityMetricsIO monthlyIO = new StandardMonthlyQualityMetricsIO();
     
public void writeMonthlyQCFile(User user, StandardMonthlyQualityMetrics metrics) throws Exception
	{
	File f = getMonthlyFile(metrics.getStationId(), metrics.year, metrics.month);
	// Creates the year and station folders on the first monthly write.
	f.getParentFile().mkdirs();
	monthlyIO.writeProperties(f, metrics);
	}

public StandardMonthlyQualityMetrics getMonthlyQCFile(String stationID, int year, int month) throws Exception
	{
	File f = getMonthlyFile(stationID, year, month);
	if (f.exists())
		return monthlyIO.fromPropertiesFile(year, month, f);
	return null;
	}

}
