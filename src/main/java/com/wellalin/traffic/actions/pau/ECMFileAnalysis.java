/*
 * Implements the ecmdatacheck command, which reports on ECM raw traffic files in a data source
 * selected by its description. doPerform parses the option from parameter 0 and handles decom
 * before any data source lookup. It then handles metadata and ecmcleanup against the whole data
 * source. For the remaining options it confines a station directory to the source folder with
 * resolveInside and passes that directory to one report method. Every report writes straight to
 * the MonitorDisplay, either as "name = value" lines or as tables opened with printHeaderRow and
 * closed with printCloseTable.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.caldelin.wim.ecm.DecomECMSchema;
import com.caldelin.wim.ecm.ECMBinHeader;
import com.caldelin.wim.ecm.ECMBinReader;
import com.caldelin.wim.ecm.ECMLaneConfiguration;
import com.caldelin.wim.ecm.ECMRecord;
import com.caldelin.wim.ecm.ECMStatisticalFile;
import com.caldelin.wim.ecm.ECMStatisticalFileRec;
import com.caldelin.wim.ecm.FileIndexBuilder;
import com.caldelin.wim.ecm.MalformedRecordException;
import com.wellalin.traffic.UnitFormatter;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.filters.BasicTrafficFileDecoder;
import com.wellalin.traffic.filters.MetaDataField;
import com.wellalin.traffic.filters.MetaDataFieldList;
import com.wellalin.traffic.filters.MetaDataKeyFieldEnum;
import com.wellalin.traffic.filters.TrafficFileDecoder;
import com.wellalin.traffic.processor.DataSource;
import com.wellalin.traffic.processor.FileInfo;
import com.wellalin.traffic.processor.SiteFromFileIdentifier;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 
 * Viewing information about ECM file details
 * 
 */
public class ECMFileAnalysis extends WellalinSystemCommand {

	/**
	 * Option ids are the constant names, and doPerform looks them up with valueOf, so parameter 0
	 * must match a name exactly, including case.
	 */
	public enum AnalysisOption implements NameDescriptionInterface {
		indexlist("List all files visible to the ECM file decoder Index"), memfile("Display storage information about one MEM file"), statfile(
				"Display storage information about one STAT file"), memfilelist("Display storage information about all MEM files"), ecmcleanup("Remove files that dont belong in an ECM source folder"), decom(
				"Decompress a MEM vehicle record string"), metadata("Export metadata such as version information");

		private String desc;

		private AnalysisOption(String description) {
			this.desc = description;
		}

		@Override
		public String getId() {
			return name();
		}

		@Override
		public String getDescription() {
			return desc;
		}
	}

	public ECMFileAnalysis() {
	}

	@Override
	protected void initInfo(WellalinSystemCommandInfo result) {
		result.command = "ecmdatacheck";
		result.summaryInfo = "Validate an ECM file data source";
		result.contextInfo = "Use this to manage issues with different kinds of raw data files";
		result.returnValue = null;
		result.isLongRunning = true;
		result.shouldLog = false;
		// The command prints no result at completion because each option writes its own output to
		// the display.
		result.printResultOnCompletion = CompletionPrintOperation.printnothing;
	}

	@Override
	public void printHelpUsage(User user, MonitorDisplay out) {
		out.printCommandSyntax(getCommand(), "option,var1,var2");
		out.printHelpParameter("option", ParamRequiredStatus.always, "Analysis option", null, AnalysisOption.values());

		out.printCommandSyntax(getCommand(), AnalysisOption.indexlist.getId() + ",datasourcedesc,stationdir");
		out.printHelpParameter("datasourcedesc", "Description of a datasource containing ECM files");
		out.printHelpParameter("stationdir", "Directory containing ECM traffic data files");
		out.printExample(getCommand(), AnalysisOption.indexlist.getId() + ",2012 PATR,ST000039", "Lists files in the data source '" + "2012 PATR" + "' under station directory '"
				+ "ST000039" + "'", null);

		out.printCommandSyntax(getCommand(), AnalysisOption.memfile.getId() + ",datasourcedesc,stationdir,memfile");
		out.printHelpParameter("datasourcedesc", "Description of a datasource containing ECM files");
		out.printHelpParameter("stationdir", "Directory containing ECM traffic data files");
		out.printHelpParameter("memfile", "Name of a MEM file");
		out.printExample(getCommand(), AnalysisOption.memfile.getId() + ",2012 PATR,ST000039,12032339.MEM", "Analyzes mem file '" + "12032339.MEM" + "' in the data source '" + "2012 PATR"
				+ "' under station directory '" + "ST000039" + "'", null);

		out.printExample(getCommand(), AnalysisOption.statfile.getId() + ",2012 PATR,ST000039,F1210109.039", "Analyzes stat file '" + "F1210109.039" + "' in the data source '" + "2012 PATR"
				+ "' under station directory '" + "ST000039" + "'", null);

		out.printExample(getCommand(), AnalysisOption.ecmcleanup.getId() + ",Demo Agency 2012,true", "List all invalid files under 'Demo Agency 2012' and delete them", null);

		out.printExample(getCommand(), AnalysisOption.metadata.getId() + ",2014 ECM Hestia,001", "List known metadata items for station 001  k '2014 ECM Hestia'", null);
	}

	@Override
	protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay out, WimnetProgressMeter meter) throws Exception {
		// An unknown or wrongly cased option throws IllegalArgumentException from valueOf before
		// any other work is done.
		AnalysisOption option = AnalysisOption.valueOf(command.getParam(0));
		// Decompression needs only the string in parameter 1, so it returns before parameter 1 is
		// treated as a data source description.
		if (option == AnalysisOption.decom){
			decompress(command.getParam(1));
			return "ok";
		}
		DataSource datasource = super.getService().getDataloader().getDataSourceFromDescription(command.getParam(1));

		if (option == AnalysisOption.metadata){
			// Parameter 2 is optional; when it is absent the null station ID lets allowMetaData
			// accept every file.
			doMetaData(datasource, command.getParam(2, null), out);
			return "ok";
		} 
		if (option == AnalysisOption.ecmcleanup) {
			// Defaults to false, so invalid files are only listed unless the third parameter asks
			// for deletion.
			boolean deleteFile = command.getParamAsBoolean(2, false);
			// Directory rows reuse these two columns with a null size.
			out.printHeaderRow(new String[] {"Filename", "Size"});
			
			int invalidFiles = doECMCleanup(datasource.getProps().getSourceFolder(), 0, deleteFile, out);
			out.printCloseTable();
			// The command result is the number of invalid files counted, not "ok".
			return Integer.toString(invalidFiles);
		}
		
		// The station directory must stay inside the source folder; for example "../other"
		// resolves outside it and throws IOException.
		File stationDIR = resolveInside(datasource.getProps().getSourceFolder(), command.getParam(2));

		switch (option) {
		case indexlist:
			doIndexList(stationDIR, out, meter);
			break;
		case memfile:
			doMemFile(stationDIR, command.getParam(3), env.getUnits(), out);
			break;
		case statfile:
			doStatFile(stationDIR, command.getParam(3), env.getUnits(), out);
			break;
		case memfilelist:
			doMemFileList(stationDIR, out, meter);
			break;
		// Every option not named in this switch has already returned above, so this branch is not
		// reached for the declared options.
		default:
			break;
		}
		return "ok";
	}

	/**
	 * Canonicalizes both the base (through its "." child) and the joined path, so ".." segments
	 * and symbolic links are resolved before the check. Path.startsWith compares whole name
	 * elements, so /data/src2 does not count as inside /data/src. For example, base /data/src with
	 * child "ST01/../../x" becomes /data/x and is rejected. The File returned is the joined path,
	 * not its canonical form.
	 */
	private static File resolveInside(File base, String child) throws IOException {
		File baseDir = new File(base, ".").getCanonicalFile();
		File result = new File(base, child);
		if (!result.getCanonicalFile().toPath().startsWith(baseDir.toPath()))
			throw new IOException("Path is outside of folder " + baseDir.getPath() + ": " + child);
		return result;
	}

	/**
	 * Replaces the station folder with the data directory that FileIndexBuilder reports, validates
	 * it, and then builds the index from that validation result.
	 */
	private void doIndexList(File sourceFolder, MonitorDisplay out, WimnetProgressMeter meter) throws Exception {
		FileIndexBuilder builder = new FileIndexBuilder();
		sourceFolder = FileIndexBuilder.getStationDataDir(sourceFolder);

		FileIndexBuilder.IndexValidation validation = builder.validateDirectory(sourceFolder);
		out.println("Index exists: " + validation.indexFileExists());
		out.println("Mem files same: " + validation.memFilesSame());

		// Progress updates from the indexing run are not added to the meter history.
		meter.setAddProgressUpdatesToHistory(false);
		FileIndexBuilder.ECMINDEX i = builder.indexDirectory(validation, meter);
		toCSV(i, out);
	}

	/**
	 * Prints summary lines first, then up to three tables for STAT records, MEM records and MEM
	 * errors. The count line for each table is printed even when it is zero, but the table itself
	 * is printed only when there are entries.
	 */
	public void toCSV(FileIndexBuilder.ECMINDEX i, MonitorDisplay out) {
		toCSV(out, "Last Index Time", TimeUtils.formatDateTime(i.lastIndexAt));
		toCSV(out, "Last Index Duration", i.lastIndexDuration);
		toCSV(out, "Stat Files", i.numberOfStatFiles());
		toCSV(out, "Size Stat Files", i.sizeOfStatFiles);
		toCSV(out, "Mem Files", i.numberOfMemFiles());
		toCSV(out, "Size Mem Files", i.sizeOfMemFiles);

		toCSV(out, "STAT Files", i.statRecs.size());
		if (i.statRecs.size() > 0) {
			out.printHeaderRow(new String[] {"Filename", "CPU", "StnNum", "StartTime", "EndTime", "Size"});
			for (int m = 0; m < i.statRecs.size(); m++)
				toCSV(i.statRecs.get(m), out);
			out.printCloseTable();
		}

		toCSV(out, "MEM Files", i.memRecs.size());
		if (i.memRecs.size() > 0) {
			out.printHeaderRow(new String[] {"Filename", "CPU", "StnNum", "StartTime", "EndTime", "Size"});
			for (int m = 0; m < i.memRecs.size(); m++)
				toCSV(i.memRecs.get(m), out);
			out.printCloseTable();
		}

		toCSV(out, "MEM File Errors", i.errors.size());
		if (i.errors.size() > 0) {
			out.printHeaderRow(new String[] {"Filename", "Size", "Message"});
			// Each error row reads the file length when the row is printed, not when the error was
			// recorded.
			for (Map.Entry<File, Exception> o : i.errors.entrySet())
				out.printBodyRow(o.getKey().getName(), o.getKey().length(), o.getValue().getMessage());
			out.printCloseTable();
		}
	}

	/**
	 * Columns match the MEM header row written in toCSV: file name, CPU, station number, formatted
	 * start and end times, and size.
	 */
	private void toCSV(FileIndexBuilder.ECM_MEM_INDEXRec rec, MonitorDisplay out) {
		out.printBodyRow(rec.fileName, rec.CPUNumber, rec.StationNumber, TimeUtils.formatDateTime(rec.getStartTime()), TimeUtils.formatDateTime(rec.getEndTime()), rec.sizeBytes);
	}

	private void toCSV(FileIndexBuilder.ECM_STAT_INDEXRec rec, MonitorDisplay out) {
		out.printBodyRow(rec.fileName, rec.CPUNumber, rec.StationNumber, TimeUtils.formatDateTime(rec.getStartTime()), TimeUtils.formatDateTime(rec.getEndTime()), rec.sizeBytes);
	}

	/**
	 * The value is joined by string concatenation, so a null value prints as "null".
	 */
	private void toCSV(MonitorDisplay out, String name, Object value) {
		out.println(name + " = " + value);
	}

	/**
	 * Lists the vehicle fields from the schema built from the header, with IDs shifted to start at
	 * 1; field index 0 appears as ID 1.
	 */
	private void printHeader(ECMBinHeader memHeader, MonitorDisplay out) {
		DecomECMSchema schema = memHeader.buildStorageSchema();
		out.printHeaderRow(new String[] {"ID", "Field", "Field Information"});
		for (int fieldId = 0; fieldId < schema.numberOfVehicleInfoFields(); fieldId++) {
			out.printBodyRow(fieldId + 1, schema.getVehicleField(fieldId).TEXTID, schema.getVehicleField(fieldId).MEANING);
		}
		out.printCloseTable();
	}

	/**
	 * Loads every record of one MEM file inside the station directory, then prints header details,
	 * the record count, the first and last record times, the error count and the field schema.
	 */
	private void doMemFile(File stationDir, String memFilename, UnitFormatter uf, MonitorDisplay out) throws Exception {
		File memFile = resolveInside(stationDir, memFilename);

		List<ECMRecord> records = new ArrayList<>();
		List<MalformedRecordException> resultErrors = new ArrayList<MalformedRecordException>();
		// The header starts empty and is read only after loadRecords has filled it.
		ECMBinHeader memHeader = new ECMBinHeader(ECMLaneConfiguration.DO_NOTHING);

		ECMBinReader.loadRecords(memFile, memHeader, records, resultErrors);

		out.println("Analysis of file: " + memFile.getParentFile().getName() + "/" + memFile.getName());
		toCSV(out, "Description", memHeader.getDescription());
		toCSV(out, "Station ID", memHeader.getStationId());
		toCSV(out, "Lanes", memHeader.countLanes());

		int[] activeLanes = memHeader.getActiveLanes();
		StringBuilder sb = new StringBuilder();
		// Each lane number is followed by a space; for example, lanes {1, 2} print as "1 2 ".
		for (int l : activeLanes) {
			sb.append(l);
			sb.append(' ');
		}
		toCSV(out, "Active Lanes", sb.toString());
		toCSV(out, "Records", records.size());
		// This guard keeps get(0) from failing on a file with no loaded records.
		if (records.size() > 0) {
			toCSV(out, "First vehicle", uf.formatDateTime(new Date(records.get(0).getTime())));
			toCSV(out, "Last vehicle", uf.formatDateTime(new Date(records.get(records.size() - 1).getTime())));
		}
		toCSV(out, "Acquired at", uf.formatDateTime(new Date(memHeader.getAcquisitionTime())));

		// Only the number of malformed records is shown, not their messages.
		toCSV(out, "File Errors", resultErrors.size());
		printHeader(memHeader, out);
	}

	/**
	 * Loads one STAT file inside the station directory, prints its header fields, and then prints
	 * a total for each lane that the file appears to have data for.
	 */
	private void doStatFile(File stationDir, String statFilename, UnitFormatter uf, MonitorDisplay out) throws Exception {

		File statFile = resolveInside(stationDir, statFilename);
		ECMStatisticalFile f = new ECMStatisticalFile();
		ECMStatisticalFileRec statData = f.load(statFile);

		out.println("Analysis of file: " + statFile.getParentFile().getName() + "/" + statFile.getName());
		toCSV(out, "Description", statData.header.description);
		toCSV(out, "Station ID", statData.header.stationNumber);
		toCSV(out, "CPU Number", statData.header.stationNumberCPU);
		toCSV(out, "Firmware", statData.header.StatisticalVersion_Firmware);
		toCSV(out, "Date", uf.formatDateTime(new Date(statData.header.getDate())));
		toCSV(out, "First Statistic Record", uf.formatDateTime(new Date(statData.header.getFirstTallyTime())));
		toCSV(out, "Last vehicle", uf.formatDateTime(new Date(statData.header.getLastVehicleTime())));

		ECMStatisticalFileRec.WhichLanesHaveData lanesWithData = statData.tryToGuessWhichLanesHaveData();
		// Lane labels use the 0-based array index; if laneHasData[2] is true, the line reads "Lane
		// 2 = " followed by totalsPerLane[2].
		for (int i = 0; i < lanesWithData.laneHasData.length; i++)
			if (lanesWithData.laneHasData[i])
				toCSV(out, "Lane " + i, lanesWithData.totalsPerLane[i]);
	}

	/**
	 * Walks the source folder recursively and lists entries that do not fit the expected layout,
	 * where top-level directories start with ST and second-level directories are named DATA. A
	 * flagged directory is printed but not counted or deleted, and the walk still descends into
	 * it. A file is kept when its upper-cased name starts with F, ends with .MEM, or equals
	 * TRAFSERV.INDEX; any other file is counted and, if requested, deleted. For example,
	 * ST000039/DATA/12032339.mem is kept, while ST000039/notes.txt is counted.
	 */
	private int doECMCleanup(File dataLoaderSourceDir, int level, boolean deleteFile, MonitorDisplay out) throws Exception {
		int result = 0;

		File[] files = dataLoaderSourceDir.listFiles();
		// listFiles returns null when the path is not a directory or cannot be read, and the walk
		// then counts nothing here.
		if (files == null)
			return result;
		for (File f : files) {
			String name = f.getName().toUpperCase();
			if (f.isDirectory()) {
				// Any directory at level 2 or deeper fails both tests, so it is always listed.
				boolean isOK = (level == 0 && name.startsWith("ST")) || (level == 1 && name.equals("DATA"));
				if (!isOK) 
					out.printBodyRow(f.getAbsolutePath(), null);
				result += doECMCleanup(f, level + 1, deleteFile, out);
			} else {
				if (!name.startsWith("F") && !name.endsWith(".MEM") && !name.equalsIgnoreCase("TRAFSERV.INDEX")) {
					out.printBodyRow(f.getAbsolutePath(), f.length());
					result++;
					if (deleteFile)
						f.delete();
				}
			}
		}
		return result;
	}

	/**
	 * Prints the header schema of each MEM file that validateDirectory finds, reporting progress
	 * per file.
	 */
	private void doMemFileList(File stationDir, MonitorDisplay out, WimnetProgressMeter meter) throws Exception {
		FileIndexBuilder builder = new FileIndexBuilder();

		FileIndexBuilder.IndexValidation validation = builder.validateDirectory(stationDir);
		int i = 0;
		meter.setProgressTarget(validation.MemFiles.size());
		meter.setAddProgressUpdatesToHistory(false);
		for (File memFile : validation.MemFiles) {
			// Post-increment reports 0 for the first file, so progress reaches size minus one
			// within the loop.
			meter.progress(i++);
			List<MalformedRecordException> resultErrors = new ArrayList<MalformedRecordException>();
			ECMBinHeader memHeader = new ECMBinHeader(ECMLaneConfiguration.DO_NOTHING);
			out.println("Analysis of file: " + memFile.getParentFile().getName() + "/" + memFile.getName());
			try {
				// Only the header is used afterwards, and the record list argument is null. An
				// exception on one file is printed, and the loop moves on to the next file.
				ECMBinReader.loadRecords(memFile, memHeader, null, resultErrors);
				printHeader(memHeader, out);
			} catch (Exception ex) {
				out.printError(ex.getMessage());
			}
		}
	}

	public void decompress(String memString) throws Exception {
		DecomECMSchema schema = null;
		ECMBinReader reader = new ECMBinReader();
		reader.decodeLine(memString, schema);
	}
	
		/**
		 * Prints one table row per raw file of the data source, with the file name followed by one
		 * column per MetaDataKeyFieldEnum constant in declaration order. Nothing is printed when
		 * the decoder cannot extract tabular metadata.
		 */
		private void doMetaData(DataSource datasource, String stationID, MonitorDisplay out) throws Exception {
		ArrayList<SiteFromFileIdentifier.UnknownFileReceiveError> unknownFiles = new ArrayList<SiteFromFileIdentifier.UnknownFileReceiveError>();
		
		List<FileInfo> fileInfoList = datasource.getAllRawFiles(unknownFiles );
		BasicTrafficFileDecoder decoder= datasource.createDecoder();
		if (decoder.getInfo().canExtractTabularMetaData){
			// This cast is reached only after the decoder's info reports that it can extract
			// tabular metadata.
			TrafficFileDecoder d = (TrafficFileDecoder)decoder;
			
			// One extra slot holds the file name column; with three enum constants, for example,
			// the row has four columns.
			Object[] headers = new Object[MetaDataKeyFieldEnum.values().length+1];
			headers[0] = "File";
			int i=1;
			for (MetaDataKeyFieldEnum field : MetaDataKeyFieldEnum.values())
				headers[i++] = field.name();
			
			out.printHeaderRow(headers);
			
			try {
				for(FileInfo fileInfo : fileInfoList){
					if (allowMetaData(stationID, fileInfo)){
						MetaDataFieldList metaData = d.getTabularMetaData(fileInfo.getAddress());
						Object[] fields = new Object[headers.length];
						fields[0] = fileInfo.getAddress().getName();
						// When no metadata is returned, the row holds only the file name and null
						// for every field column.
						if (metaData != null){
							i=1;
							for (MetaDataKeyFieldEnum field : MetaDataKeyFieldEnum.values()){
								if (field.has(metaData.getKeyFields())){
									MetaDataField mdf = metaData.getField(field.getIndex(metaData.getKeyFields()));
									fields[i] = mdf;
								}
								// The index advances for every constant, even absent ones, so each
								// value stays in its header column.
								i++;
							}
						}
						out.printBodyRow(fields);
					}
				}
			} finally {
				// The table is closed even when reading a file's metadata throws.
				out.printCloseTable();
			}
		}
	}

	/**
	 * A null station accepts every file; otherwise the logger ID must match ignoring case, so
	 * "001" matches a logger ID of "001".
	 */
	private boolean allowMetaData(String stationID, FileInfo fileInfo) {
		if (stationID == null)
			return true;
		return stationID.equalsIgnoreCase(fileInfo.getLoggerId());
	}
	
}
