/*
 * Exports several raw traffic files in one go by running a single shared MetrocountTextFileWriter
 * over each, then packs the text files it produced into one zip archive in the output directory
 * and deletes the individual files. Only the archive's name is returned.
 */
package com.wellalin.traffic.codecs.metrocount;

import com.ixnovia.io.Zipper;

import solvedex.gcf.export.SolveDexExportFactory;
import solvedex.gcf.export.SolveDexExportInfo;
import solvedex.traffic.formats.RawTrafficDataFilename;
import solvedex.traffic.formats.RawTrafficDataHeader;
import solvedex.traffic.formats.RawTrafficDataPlusFilename;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MetrocountTextFileMultiWriter implements SolveDexExportFactory.SolveDexExportMulti {
	
	MetrocountTextFileWriter delegate = new MetrocountTextFileWriter();
	
	@Override
	public SolveDexExportInfo getInfo() {
		return delegate.getInfo();
	}

	@Override
	public void init(String param) throws Exception {
		delegate.init(param);
	}

	@Override
	public boolean canExport(RawTrafficDataFilename[] fileName, RawTrafficDataHeader[] header) {
		// Every input must pass the single-file check; header is read at the same index as
		// fileName, so both arrays must have the same length.
		for (int i=0; i< fileName.length; i++)
			if (!delegate.canExport(fileName[i], header[i]))
				return false;
		return true;
	}

	@Override
	public String export(Iterable<? extends RawTrafficDataPlusFilename> data, File dirToWriteData, boolean metricOrUSCustomary) throws Exception {
		List<File> results = new ArrayList<File>();
		for (RawTrafficDataPlusFilename d : data) {
			
			
			// Filters are cleared before each file so all vehicle records of every input are
			// written.
			delegate.setFilters(null, null);
			String resultFilename = delegate.export(d.fileName, d.data, dirToWriteData, metricOrUSCustomary);
			if (resultFilename != null) {
				File f = new File(dirToWriteData, resultFilename);
				// Only files that exist on disk are zipped and afterwards deleted.
				if (f.exists())
					results.add(f);
			}
		}
		
		
		// Fixed archive name inside dirToWriteData; the returned name is relative to that
		// directory.
		File resultZip = new File(dirToWriteData, "mte-indveh-files.zip");
		Zipper.zipList(results, resultZip.getAbsolutePath());
		
		// clean up
		for (File f : results)
			f.delete();
		
		return resultZip.getName();
	}	
}
