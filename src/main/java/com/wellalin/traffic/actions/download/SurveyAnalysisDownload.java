/*
 * Produces a short-term survey analysis for one data source, either as a downloadable file or as
 * HTML written to a caller's writer. analyze gathers the source's loaded and not-loaded file
 * lists, looks up its survey project, and runs ShortTermSurveyAnalyzer.
 * printShortTermSurveyAnalysisTable then renders the result with ShortTermSurveyAnalysisTable in
 * the format from "_format", which defaults to ZIP. HTML goes through a PrintWriter made from
 * whatever output object is passed, while CSV and ZIP are written by the table straight into a
 * File. downloadHTML reuses the same steps outside the download flow.
 */
package com.wellalin.traffic.actions.download;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.TrafficDataFileList;
import com.wellalin.traffic.common.TrafficSurveyFieldRetrieveTimeComputer;
import com.wellalin.traffic.common.TrafficSurveyProject;
import com.wellalin.traffic.processor.DataSource;
import com.wellalin.traffic.processor.DataSourceProperties;
import com.wellalin.traffic.processor.ShortTermSurveyAnalysis;
import com.wellalin.traffic.processor.ShortTermSurveyAnalyzer;
import com.wellalin.traffic.processor.SiteFromFileIdentifier;
import com.wellalin.traffic.tagext.ConvertWriter;
import com.wellalin.traffic.tagext.laf.ShortTermSurveyAnalysisTable;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

public class SurveyAnalysisDownload extends DownloadableItem {

	/**
	 * Taken once per instance; it supplies the data loader, the unique ids and the survey
	 * schedule.
	 */
	private WimnetServiceImpl service = WimnetWebHelper.getWimnetService();

	@Override
	protected DownloadableItemInfo getInfo() throws Exception {
		// The mime type you want to send to the browser
		MimeInfo mimeType = MimeInfo.valueOf(getRequest().getParameter("_format", MimeInfo.MIME_ZIP.name()));
	    String dsName = getRequest().assertString("datasource_name");
	    // The unique id keeps names apart; source "north" gives "north_" plus the id.
	    String filenameNoExt = dsName + "_"+service.uniqueId();
		return new DownloadableItemInfo(mimeType, filenameNoExt, mimeType.getExtension(), true, false, true);
	}
	
	

	@Override
	protected File getFile(DownloadableItemInfo downloadInfo, WimnetProgressMeter meter) throws Exception {
		// if we are to return a file, we must pass in the proper extension to this method
		//		so that createTempFile() can create a file with the correct extension
		//		(e.g. PDF file must have a ".pdf" extension)
		MimeInfo mimeType = MimeInfo.valueOf(getRequest().getParameter("_format", MimeInfo.MIME_ZIP.name()));

		String dsName = getRequest().assertString("datasource_name");
		// Optional station id prefix passed to the analyzer; downloadHTML always passes null here.
		String stationIDStartsWith = getRequest().getParameter("site");		
		
    		
		AnalyzedObjects analyzedObjects = analyze(dsName, stationIDStartsWith, meter);
	    
		// The same File is later the output object, so for HTML it is opened and then closed by
		// printShortTermSurveyAnalysisTable.
		File result = super.createTempFile("."+mimeType.getExtension(), super.getRequest().getUser());
    
		printShortTermSurveyAnalysisTable(analyzedObjects.getSurveyAnalysis(), dsName, analyzedObjects.getComputer(), mimeType, result, super.getRequest().getUser(), meter);
	
		return result;
	}

	
	
	private AnalyzedObjects analyze(String dsName, String stationIDStartsWith, WimnetProgressMeter meter)  throws Exception {
	    DataSource datasource;
		datasource = service.getDataloader().getDataSource(dsName);
		return analyze(datasource, stationIDStartsWith, service, meter);
	}
	
	
	
	/**
	 * Static so callers with their own DataSource can analyze without a request. The constructor
	 * loads the file lists, then tsp is looked up, then the surveys are analyzed.
	 */
	public static AnalyzedObjects analyze(DataSource datasource, String stationIDStartsWith, WimnetServiceImpl service, WimnetProgressMeter meter) throws Exception {
		
		AnalyzedObjects result = new AnalyzedObjects(datasource);
	    
	    try {
			result.tsp  = service.getPs().getPsSurveySchedule().getProject(result.ds.getSurveyProject());
	    }catch(Exception e) {
	    	// the project is optional; lookup failures leave tsp null
	    }
		// Passed with the prefix so the analyzer matches ids that start with or equal it; true for
		// every caller.
		boolean stationID_startsWithOrEquals = true;
		// Uses the file lists from the constructor, the source's project and year, and tsp, which
		// may still be null.
		result._surveys = ShortTermSurveyAnalyzer.analyze(result.filesLoaded, result.filesNotLoaded, false, 
				false, true, result.ds.getSurveyProject(), result.ds.getYear(), 
				stationIDStartsWith, stationID_startsWithOrEquals, result.tsp, service, meter) ;
		return result;
	
	}

	/**
	 * _surveys stays null until analyze assigns it.
	 */
	public static class AnalyzedObjects {
		private List<ShortTermSurveyAnalysis> _surveys;
		public final DataSourceProperties ds;
		public final TrafficDataFileList filesLoaded;
		public final TrafficDataFileList filesNotLoaded;
		public final List<SiteFromFileIdentifier.UnknownFileReceiveError> filesUndecodable;
		/**
		 * Private, so only analyze builds one. filesUndecodable must exist before getNotloaded,
		 * which receives it.
		 */
		private AnalyzedObjects(DataSource datasource) throws Exception {
			ds = datasource.getProps();
		    filesUndecodable = new ArrayList<SiteFromFileIdentifier.UnknownFileReceiveError>();
		    filesLoaded = datasource.getLoaded(true, true, null);
		    filesNotLoaded = datasource.getNotloaded(filesUndecodable);
			}
		public TrafficSurveyProject tsp = null;
		
		/**
		 * tsp is handed on as is, including when the project lookup failed.
		 */
		public TrafficSurveyFieldRetrieveTimeComputer getComputer() {
			return TrafficSurveyFieldRetrieveTimeComputer.getDefault(tsp);
		}
		public List<ShortTermSurveyAnalysis> getSurveyAnalysis() {
			return _surveys;
		}
	}
	
	/**
	 * Analyzes the whole source with no prefix. The writer is not a File, so it is left open for
	 * the caller.
	 */
	public static void downloadHTML(String dsName, User user, Writer htmlOutput, WimnetProgressMeter meter) throws Exception {
		SurveyAnalysisDownload download = new SurveyAnalysisDownload();
		String stationIDStartsWith = null;
		AnalyzedObjects data = download.analyze(dsName, stationIDStartsWith, meter);
		download.printShortTermSurveyAnalysisTable(data.getSurveyAnalysis(), dsName, data.getComputer(), MimeInfo.MIME_HTML, htmlOutput, user, meter);
	}
	
	private void printShortTermSurveyAnalysisTable(List<ShortTermSurveyAnalysis> data, String dsName, TrafficSurveyFieldRetrieveTimeComputer computer, MimeInfo mimeType, Object out, User user, WimnetProgressMeter meter) throws Exception {
		
		ShortTermSurveyAnalysisTable stast = new ShortTermSurveyAnalysisTable(user);
		// MimeInfo comes from valueOf, so its constants are compared by identity.
		if(mimeType == MimeInfo.MIME_HTML) {
			PrintWriter htmlOutput = makePrintWriter(out);
			stast.printTable(dsName, data, computer, htmlOutput, null, null);			
			// Only a writer this method opened on a File is closed; a caller's stream or writer
			// stays open.
			if(shouldCloseOutput(out)) {
				htmlOutput.close();
			}
			else {
				htmlOutput = null;
			}
		}
		else if(mimeType == MimeInfo.MIME_CSV) {
			// CSV and ZIP need out to be a File. Both call printTableToFiles, each passing the
			// file in a different argument position.
			File downloadCSVFilename = (File)out; 			
			stast.printTableToFiles(dsName, data, computer, null, null, downloadCSVFilename, null, null);
		}
		else if (mimeType == MimeInfo.MIME_ZIP) {
			File downloadSHAPEZipFilename = (File)out;
			stast.printTableToFiles(dsName, data, computer, null, null, null, downloadSHAPEZipFilename, null);
		}
		else if (mimeType == MimeInfo.MIME_JSON) {
			// JSON output is not written
		}
	}
	
	
	
	/**
	 * Only a File counts as owned here, since makePrintWriter opens a new writer on it.
	 */
	private boolean shouldCloseOutput(Object out) {
		return (out instanceof File);
	}

	/**
	 * Adapts a File, OutputStream or Writer to a PrintWriter; any other type goes to
	 * throwException.
	 */
	private PrintWriter makePrintWriter(Object out) throws Exception {
		if(out instanceof File) {
			return new PrintWriter((File)out);
		}
		else if(out instanceof OutputStream) {
			return new PrintWriter((OutputStream)out);
		}
		else if(out instanceof Writer) {
			return ConvertWriter.toPW((Writer)out);
		}
		else {
			throwException("Object cannot be written to", out.getClass().getName());
		}
		return null;
	}
	
}
