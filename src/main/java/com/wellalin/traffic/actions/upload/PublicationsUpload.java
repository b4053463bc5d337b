/*
 * Imports uploaded publication data into the publications store, opening one import job per file
 * or per zip entry. receive turns the request parameters into an insert treatment and a format,
 * and doProcess routes to the XML, CSV or zip path. XML files and each zip entry are read by
 * PublicationIO straight into the job's filter. CSV files are read by PublicationCSV through a
 * local filter that expands each annual record into station records and advances the progress
 * meter. Each path returns a summary's count of other records output, summed over the entries of a
 * zip.
 */
package com.wellalin.traffic.actions.upload;

import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.AnnualPublicationStationRecord;
import com.wellalin.traffic.common.PublicationJob;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.ps.InsertTreatmentOfExisting;
import com.wellalin.traffic.ps.PsPublications;
import com.wellalin.traffic.publish.PublicationCSV;
import com.wellalin.traffic.publish.PublicationIO;
import com.wellalin.traffic.publish.PublishedAnnualRecord;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class PublicationsUpload extends UploadableItem {
	
	
	@Override
	public String receive(ArrayList<File> files, BIASServletRequestWrapper request, WimnetProgressMeter meter) throws Exception {
		// An absent or false overwriteexist merges with existing data; true overwrites it.
		InsertTreatmentOfExisting treatment = 
			request.getParameter("overwriteexist", false) 
			? InsertTreatmentOfExisting.overwrite : InsertTreatmentOfExisting.merge;
		
		// The format defaults to wimnetxml, and the returned count becomes the response text.
		int result = doProcess(
				/* format */ request.getParameter("_format", "wimnetxml"), 
				files.get(0), 
				request.getUser(), 
				PublicationJob.PubJobOperationType.upload, 
				treatment, 
				true,
				meter);
		return Integer.toString(result);
	}
	public int doProcess(String pubformat, File f, User user, PublicationJob.PubJobOperationType jobCategory, InsertTreatmentOfExisting overwriteIfExists, boolean ignoreErrors, WimnetProgressMeter meter) throws Exception {
		int result = 0;
		// An unrecognized format imports nothing and returns 0.
		if (pubformat.equals("wimnetxml")) {
			result = doProcessXML(f, user, jobCategory, overwriteIfExists, ignoreErrors, meter);
		} else if (pubformat.equals("wimnetcsv")) {
			result = doProcessCSV(f, user, jobCategory, overwriteIfExists, ignoreErrors, meter);
		} else if (pubformat.equals("zip")) {
			// Zip entries are always parsed with errors ignored, whatever ignoreErrors says.
			result = doProcessZip(f, user, jobCategory, overwriteIfExists, /*always*/ true, meter);
		}
		return result;
	}
	
	
	
	private int doProcessXML(File f, User owner, PublicationJob.PubJobOperationType jobCategory, InsertTreatmentOfExisting treatment, boolean ignoreErrors, WimnetProgressMeter meter) throws Exception {
		FileInputStream fis = new FileInputStream(f);
		try {
			return doProcess(fis, owner, jobCategory, f.getName(), treatment, ignoreErrors, meter);
		} finally {
			fis.close();
		}
	}

	private int doProcessCSV(File f, User owner, PublicationJob.PubJobOperationType jobCategory, InsertTreatmentOfExisting treatment, boolean ignoreErrors, WimnetProgressMeter meter) throws Exception {
		PsPublications psPubs = getService().getPs().getPsPublications();
		// Stores at schema version 1 or below get no CSV import and report 0 records.
		if (psPubs.schemaVersion() <= 1)
			return 0;

		// The progress target is the file's line count, while the counter created below advances
		// once per station record forwarded.
		meter.setProgressTarget(countLinesInFile(f));
		
		// Forwards each station record of a published annual record, counting progress
		class AddStationToPublication extends VehicleFilter {
			private boolean exitOnError;
			private WimnetProgressMeter.MeterCounter counter;
			public AddStationToPublication(boolean exitOnError, WimnetProgressMeter.MeterCounter counter) 
			{
				this.exitOnError = exitOnError;
				this.counter = counter;
			}
			
			/**
			 * Each station record is counted before it is forwarded, so failed records still
			 * advance progress. With exitOnError false, a failing record is skipped and the rest
			 * carry on.
			 */
			public boolean doFilterOther(Object obj) throws Exception {
				PublishedAnnualRecord par = (PublishedAnnualRecord)obj;
				Iterator<AnnualPublicationStationRecord> it = par.getStationRecords();
				while (it.hasNext()) {
					AnnualPublicationStationRecord rec = it.next();
					try {
						counter.add(); 
						super.forwardOther(rec);
					} catch (Exception ex) {
						if (exitOnError)
							throw ex;
					}
				}
				return false;
			}
		}
		AddStationToPublication middleMan = new AddStationToPublication(
				/* do not exit on error */ false,
				meter.createCounter(1000));
		// The job's filter is the final sink. middleMan is joined in front of it so the CSV reader
		// feeds middleMan.
		VehicleFilter destination = psPubs.startJob(owner, null, jobCategory.getId(), f.getName(), treatment).getFilter();
		middleMan.join(destination);
		try {
				PublicationCSV p = new PublicationCSV(f, true);
				try {
					p.read(middleMan, false);
				} finally {
					p.close();
				}
		} finally {
			// Closing middleMan in the outer finally runs even if opening or reading the CSV
			// throws.
			middleMan.close();
		}
		// The count is taken from middleMan's own summary, not from the destination filter's.
		return middleMan.getSummary().numberOtherOut;
	}
	

	/**
	 * Counts lines by reading until the reader reports no more ready input; the result only sizes
	 * the progress meter.
	 */
	private int countLinesInFile(File inFile) throws Exception {
		int result = 0;
		FileReader fr = new FileReader(inFile);
		LineNumberReader lnr = new LineNumberReader(fr);
		try {
			while (lnr.ready()) {
				lnr.readLine();
				result++;
			}
		} finally {
			lnr.close();
		}
		return result;
	}

	private int doProcessZip(File f, User owner, PublicationJob.PubJobOperationType jobCategory, InsertTreatmentOfExisting treatment, boolean ignoreXMLErrors, WimnetProgressMeter meter) throws Exception {
		ZipFile zf = new ZipFile(f);
		try {
			Enumeration<? extends ZipEntry> it = zf.entries();
			int sum = 0;
			while (it.hasMoreElements()) {
				ZipEntry ze = it.nextElement();
				// Every entry, whatever its name, is read as publication XML in its own job named
				// after the entry, and the counts are summed; for example, entries yielding 3 and
				// 5 return 8.
				sum += doProcess(zf.getInputStream(ze), owner, jobCategory, ze.getName(), treatment, ignoreXMLErrors, meter);
			}
			return sum;
		} finally {
			zf.close();
		}
	}
	
	private int doProcess(InputStream is, User owner, PublicationJob.PubJobOperationType jobCategory, String jobInfo, InsertTreatmentOfExisting treatment, boolean ignoreXMLErrors, WimnetProgressMeter meter) throws Exception {
		PsPublications psPubs = getService().getPs().getPsPublications();
		return importNew(psPubs, is, ignoreXMLErrors, owner, jobCategory, jobInfo, treatment, meter);
	}
	
	private int importNew(PsPublications psPubs, InputStream is, boolean ignoreXMLErrors, User owner, PublicationJob.PubJobOperationType jobCategory, String jobInfo, InsertTreatmentOfExisting treatment, WimnetProgressMeter meter) throws Exception {
		// Closing the filter in finally ends the job even when parsing throws, and the summary is
		// read only after the close.
		VehicleFilter filter = psPubs.startJob(owner, null, jobCategory.getId(), jobInfo, treatment).getFilter();
		try {
			PublicationIO p = new PublicationIO();
			p.readXML(is, filter, ignoreXMLErrors, meter);
		} finally { 
			filter.close();
		}
		return filter.getSummary().numberOtherOut;
	}

	
}
