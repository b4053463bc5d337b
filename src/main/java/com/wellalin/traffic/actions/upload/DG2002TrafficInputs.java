/*
 * Imports design-guide traffic inputs from an upload in one of three formats into a
 * TrafficFactorsFile and, when asked, saves them. The request-facing receive methods read the
 * dgformat and description parameters and hand off to uploadPDGInputs. That method picks a reader
 * by format, unzipping archives into a working directory first. It then writes the result there as
 * Traffic.dat and passes that file to _MEPDGPrepare.doSave.
 */
package com.wellalin.traffic.actions.upload;

import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.actions._MEPDGPrepare;

import java.io.File;
import java.util.ArrayList;

import org.selvovan.dg2002.AxleLoadFileIO;
import org.selvovan.dg2002.TrafficInputsIO;
import org.selvovan.trafload.TrafficFactorsFile;

public class DG2002TrafficInputs extends UploadableItem {
	public static final String FORMAT_PDG_TRAFFICFILE = "dgtraffic";
	public static final String FORMAT_PDG_TXTZIP = "dgtxt";
	public static final String FORMAT_PDG_TRAFLOADZIP = "trafload";
	
	/**
	 * Only the first uploaded file is used, and the progress meter is not passed on.
	 */
	public String receive(ArrayList<File> files, BIASServletRequestWrapper request, WimnetProgressMeter meter) throws Exception {
		return receive(files.get(0), request);
	}

	public String receive(File f, BIASServletRequestWrapper request) throws Exception {
		uploadPDGInputs(request.getUser(), f, request.assertString("dgformat"), request.assertString("description"));
		return "ok";
	}

	public TrafficFactorsFile uploadPDGInputs(User user, File uploadfile, String format, String description) throws Exception {
		// The timestamp is appended straight onto the temp dir string, with no separator added
		// here, so a temp dir of "/tmp/" and a clock of 12345 give "/tmp/12345"; each call gets a
		// fresh directory name only as long as the millisecond clock differs.
		String rootDir = getService().getConfiguration().getTempDir() + System.currentTimeMillis();
		return uploadPDGInputs(user, uploadfile, rootDir, format, description, true);
	}		
	/**
	 * rootDir receives the unzipped contents for archive formats, and Traffic.dat when save is
	 * true. A format matching none of the constants yields an empty TrafficFactorsFile, which is
	 * still written and saved if save is set.
	 */
	public TrafficFactorsFile uploadPDGInputs(User user, File uploadfile, String rootDir, String format, String description, boolean save) throws Exception {
		TrafficFactorsFile file = new TrafficFactorsFile();
		if (format.equals(FORMAT_PDG_TRAFFICFILE))
			TrafficInputsIO.readDG2002TrafficDefaults(uploadfile.getAbsolutePath(), file);
		else if (format.equals(FORMAT_PDG_TXTZIP)) {
			ArrayList<String> included = new ArrayList<String>();
			unzip(uploadfile, rootDir, included, true);
			
			AxleLoadFileIO io = new AxleLoadFileIO();
			io.readDG2002Text(rootDir, "dg2002", file);
		}
		else if (format.equals(FORMAT_PDG_TRAFLOADZIP)) {
			ArrayList<String> included = new ArrayList<String>();
			unzip(uploadfile, rootDir, included, true);
								
			TrafficInputsIO.readTrafload(rootDir, "wimnet", file);
		}
		
		if (save) {
			// Whatever the input format, the result is written in the single-file traffic defaults
			// format before doSave stores it with the description.
			File tempOutput = new File(rootDir, "Traffic.dat");
			TrafficInputsIO.writeDG2002TrafficDefaults(tempOutput, file);
			_MEPDGPrepare.doSave(user, tempOutput, description);
		}
		return file; 
	}
}
