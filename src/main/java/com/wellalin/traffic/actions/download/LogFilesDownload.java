/*
 * Serves a log file chosen by the "format" request parameter. Each LogFileType constant carries
 * the MIME type, the created-at-download, name-from-key and zip flags that getInfo uses, along
 * with a getLog method. Some getLog methods return a file that already exists on disk, and others
 * export logs into a fresh temp file. getInfo and getFile each parse "format" on their own, and a
 * missing or unknown value falls back to both.
 */
package com.wellalin.traffic.actions.download;

import bias.jsp.BIASServletRequestWrapper;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.adt.AnnualStationStatisticsComputer;
import com.wellalin.traffic.hurricane.HurricaneIO;

import java.io.File;

public class LogFilesDownload extends DownloadableItem{

	@Override
	protected File getFile(DownloadableItemInfo downloadInfo,
			WimnetProgressMeter wpm) throws Exception {
		LogFileType format = LogFileType.both;
		
		try{
			// Enum.valueOf throws on a null or unknown name, so the default of "both" stays in
			// place.
			format = LogFileType.valueOf(super.getRequest().getParameter("format"));
		}catch(Exception e){}
		
		if ( format == null ) {
			return null;
		}
		
		return format.getLog(this, downloadInfo, super.getRequest(), super.getService());
	}


	public	static enum LogFileType{
		/**
		 * Returns an existing file in the log directory named after the required "_key", and the
		 * download is also named after that key.
		 */
		annualstats(MimeInfo.MIME_CSV, false, true, false){
			@Override
			public File getLog(LogFilesDownload tempFileMaker, DownloadableItemInfo downloadInfo, BIASServletRequestWrapper req, WimnetServiceImpl service) throws Exception {
				String jobKey = req.assertString("_key");
				// only the last path element, so the key can't leave the log directory
				return new File(service.getConfiguration().getLogDir(), new File(jobKey).getName() + ".txt");
			}
		}, 
		
		stationgrowthfactors(MimeInfo.MIME_CSV, false, true, false){
			@Override
			public File getLog(LogFilesDownload tempFileMaker, DownloadableItemInfo downloadInfo, BIASServletRequestWrapper req, WimnetServiceImpl service) throws Exception {
				// The log file's location is derived from the "_key" value by GFOutputFiles.
				AnnualStationStatisticsComputer.GFOutputFiles files = new AnnualStationStatisticsComputer.GFOutputFiles(service, req.assertString("_key"));
				return files.getLogFile();
			}
		},
		
		/**
		 * Exported into a new temp file when the download is made, then zipped.
		 */
		applog(MimeInfo.MIME_XML, true, false, true){
			@Override
			public File getLog(LogFilesDownload tempFileMaker, DownloadableItemInfo downloadInfo, BIASServletRequestWrapper req, WimnetServiceImpl service) throws Exception {
				int numberOfDays = req.getParameter("numberofdays", -1);
				File result = tempFileMaker.createTempFile(downloadInfo);
				// A missing or non-positive "numberofdays" becomes 31; for example, 0 gives 31.
				service.getPs().getPsLogFiles().exportAppLog(numberOfDays > 0 ? numberOfDays : 31, true, result);
				return result;
			}
		},

		userlog(MimeInfo.MIME_XML, true, false, true){
			@Override
			public File getLog(LogFilesDownload tempFileMaker, DownloadableItemInfo downloadInfo, BIASServletRequestWrapper req, WimnetServiceImpl service) throws Exception {
				final int numberOfDays = req.getParameter("numberofdays", -1);
				final String userName = req.getParameter("username", null);
				final File result = tempFileMaker.createTempFile(downloadInfo);
				// The user log defaults to 60 days, and the optional "username" is passed on as
				// given, null included.
				service.getPs().getPsLogFiles().exportUserLog(numberOfDays > 0 ? numberOfDays : 60, userName, true, result);
				return result;
			}
		},
		
		both(MimeInfo.MIME_XML, true, false, true){
			@Override
			public File getLog(LogFilesDownload tempFileMaker, DownloadableItemInfo downloadInfo, BIASServletRequestWrapper req, WimnetServiceImpl service) throws Exception {
				int numberOfDays = req.getParameter("numberofdays", -1);
				File result = tempFileMaker.createTempFile(downloadInfo);
				// Both logs go into one XML export, defaulting to 31 days like applog.
				service.getPs().getPsLogFiles().exportBothLogsAsXML(numberOfDays > 0 ? numberOfDays : 31, result);
				return result;
			}
		},
	
		/**
		 * Points at an existing file in the realtime loader's destination directory, named by
		 * HurricaneIO.
		 */
		hurrevac(MimeInfo.MIME_TXT, false, false, false){
				@Override
				public File getLog(LogFilesDownload tempFileMaker, DownloadableItemInfo downloadInfo, BIASServletRequestWrapper req, WimnetServiceImpl service) throws Exception {
					HurricaneIO hio = new HurricaneIO();
					return new File(service.getDataloader().getRealtimeStatus().getDestinationDir(), hio.getLOGFilename());
				}
		},
	
		hurrevac_rep(MimeInfo.MIME_TXT, false, false, false){
		@Override
		public File getLog(LogFilesDownload tempFileMaker, DownloadableItemInfo downloadInfo, BIASServletRequestWrapper req, WimnetServiceImpl service) throws Exception {
			HurricaneIO hio = new HurricaneIO();
			return new File(service.getDataloader().getRealtimeStatus().getDestinationDir(), hio.getTXTFilename());
		}
	};


	public final boolean zipBeforeShip;
	public final MimeInfo mime;
	public final boolean createdAtDownload;
	public final boolean useKeyAsFilename;
	
	/**
	 * The argument order is created-at-download, key-as-filename, zip. For example,
	 * applog(MIME_XML, true, false, true) is created at download, named wellalin_logfile and
	 * zipped.
	 */
	private LogFileType(MimeInfo mime, boolean createdByDownload, boolean useKeyAsFilename, boolean needZip){
		this.mime = mime;
		this.createdAtDownload = createdByDownload;
		this.useKeyAsFilename = useKeyAsFilename;
		this.zipBeforeShip = needZip;
	}
	
	public abstract File getLog(LogFilesDownload tempFileMaker, DownloadableItemInfo downloadInfo, BIASServletRequestWrapper req, WimnetServiceImpl service) throws Exception;
	}
	
	@Override
	protected DownloadableItemInfo getInfo() throws Exception {
		LogFileType format = LogFileType.both;
		
		try{ 
			format = LogFileType.valueOf(super.getRequest().getParameter("format"));
		}catch(Exception e){}
		
		// Uses "_key" as the file name only for types that set useKeyAsFilename; the rest share a
		// fixed name.
		return new DownloadableItemInfo(
				format.mime, format.useKeyAsFilename ? super.getRequest().getParameter("_key") : "wellalin_logfile", null, format.createdAtDownload, format.zipBeforeShip, true);
	}
	
	
}
