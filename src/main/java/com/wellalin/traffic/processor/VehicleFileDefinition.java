package com.wellalin.traffic.processor;

import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.common.TrafficMonitoringStation;

import java.io.File;

/**
 * Refers to a defined location on disk: the did and upl files of an input file, and the
 * vehicle, info, tally and event files produced for each of its locids.
 */
public class VehicleFileDefinition {
	public static final String UPLFILE = "upl", DIDFILE = "did", UTFFILE = "utf", INF = "INF";

    /**
     * <p>If a did file is longer than DIDFILE_SIZE it counts as still being a failed file.
     */
	public static final int DIDFILE_SIZE = 10; 
	
	/**
	 * A did file only counts as a failed load when its name ends in "did" and it holds more than
	 * DIDFILE_SIZE bytes, so an empty did file made by touchDidFile never counts.
	 */
	public static final boolean isDidFileAFailToLoad(File f) {
		return f.getName().endsWith(DIDFILE) && f.length() > DIDFILE_SIZE;
	}
	
	private int[] locids;
	private FileInfo fileInfo;
	private File didFile;
	private File uplFile;
	private File outputFolder;
	private TrafficMonitoringStation station;

	private VehicleFileDefinition() {}
	
	/**
	 * @param rawFile
	 * @param station
	 * @param baseOutputFolder This should be the importer output folder 
	 */
	public static VehicleFileDefinition createForImporter(File rawFile, TrafficMonitoringStation station, File baseOutputFolder) throws Exception {
		VehicleFileDefinition result = new VehicleFileDefinition();
		result.setPaths(new FileInfo(null, rawFile.getName()), baseOutputFolder);
		result.setStation(station);
		return result;
	}

	/**
	 * @param info Info about the file we will process 
	 */
	public static VehicleFileDefinition createForDatasource(FileInfo info,  File dsBaseOutput) throws Exception {
		VehicleFileDefinition result = new VehicleFileDefinition();
		result.setPaths(info,  dsBaseOutput);
		return result;
	}
	
	
	/**
	 * Set the station and deduce the locids
	 * @param station
	 */
	public void setStation(TrafficMonitoringStation station) {
		// The locids come from the station's logging positions in the same order, so an index i
		// into locids matches station.getPosition(i).
		locids = station.getLoggingPositions().toArray();
		this.station = station;
	}
	
	/**
	 * Creates a definition from an offset address and an explicit list of locids, without a station.
	 * @param offsetAddress
	 * @param locids
	 * @param dsBaseOutput
	 */
	public static VehicleFileDefinition createForDataloader(String offsetAddress, int[] locids, File dsBaseOutput) {
	    return createForDataloader(new FileInfo(null, offsetAddress), locids, dsBaseOutput);
	}

    public static VehicleFileDefinition createForDataloader(FileInfo info, int[] locids, File dsBaseOutput) {
    	VehicleFileDefinition result = new VehicleFileDefinition();
    	result.setPaths(info, dsBaseOutput);
    	// The caller's array is stored as it is, and its order decides which locid each index of
    	// getVehFile and the related getters refers to.
    	result.locids = locids;
    	return result;
    }
    
    /**
     * Creates a definition whose locids are taken from the logging positions of the station.
     * @param info Info about the file we will process
     * @param station The station the file belongs to
     * @param outputDataDir The base output folder
     */
	public static VehicleFileDefinition createForDataloader(FileInfo info, TrafficMonitoringStation station, File outputDataDir) throws Exception {
        VehicleFileDefinition result = new VehicleFileDefinition();
        result.setPaths(info, outputDataDir);
        result.locids = station.getLoggingPositions().toArray();
        result.station = station;
		return result;
	}
    public static VehicleFileDefinition createFromArchiveThing(String end, TrafficMonitoringStation station, File outputDataDir) throws Exception {
        // The client id of the station is used as the offset address, so the did and upl files are
        // named after it; end is not used.
        FileInfo info = new FileInfo(outputDataDir, station.getClientID());
        VehicleFileDefinition result = new VehicleFileDefinition();
        result.setPaths(info, outputDataDir);
        result.locids = station.getLoggingPositions().toArray();
        result.station = station;

        return result;
    }

    private void setPaths(FileInfo info, File dsBaseOutput) {
	   fileInfo = info;
       didFile = findDidFile(dsBaseOutput, info.getOffsetAddress());
       uplFile = findUplFile(dsBaseOutput, info.getOffsetAddress());
       // The output folder is the parent of the did file, so the vehicle, info, tally and event
       // files sit beside the did and upl files, and the folder is created here if it is missing.
       outputFolder = didFile.getParentFile();
       outputFolder.mkdirs();
	}

	public FileInfo getInFile() {
		return fileInfo;
	}

	public int size() {
		return locids.length;
	}

	public int[] getLocIds() {
		return locids;
	}
	
	public TrafficMonitoringStation getStation() {
	    return station;
	}
		
	public File getDidFile() {return didFile;}
	public File getUplFile() {return uplFile;}
	
	public static File findDidFile(File outfileBase, String offsetAddress) {
		return new File(outfileBase, offsetAddress + "." + DIDFILE);
	}
	public static File findUplFile(File outfileBase, String offsetAddress) {
		return new File(outfileBase, offsetAddress + "." + UPLFILE);
	}

	public String getVehFile(int index) {
		return getAnyFile(locids[index], "VEH").getAbsolutePath();
	}
	public String getInfoFile(int index) {
		return getAnyFile(locids[index], "INF").getAbsolutePath();
	}
	public String getTallyFile(int index) {
		return getAnyFile(locids[index], "TLY").getAbsolutePath();
	}
	public String getEventFile(int index) {
		return getAnyFile(locids[index], "EVT").getAbsolutePath();
	}
	
	public File getEventFileForLocId(int locid) {
		return getAnyFile(locid, "EVT");
	}
	
	/**	 The file names are {filename}_{locid}.{ext} */
	public File getAnyFile(int locid, String ext) {
		// For example, a file named "A1" with locid 3 and ext "VEH" gives "A1_3.VEH" in the output
		// folder.
		return new File(outputFolder, fileInfo.getName() + "_" + locid + "." + ext);
	}

	public File getOutputFolder() {
		return outputFolder;
	}
	
	/**
	 * Deletes the intermediate vehicle, info and tally files
	 * @param deleteQCEventFile Also delete the event files
	 */
	public void deleteOutFiles(boolean deleteQCEventFile) throws Exception {
		// Definitions built by createForImporter or createForDatasource have no locids until
		// setStation is called, so there is nothing to delete yet.
		if (locids == null) return;
		for (int i = 0; i < locids.length; i++) {
			// Each delete is tried on its own, so a failure on one file does not stop the rest
			// from being deleted.
			try {deleteFile(getVehFile(i));} catch (Exception e) {}
			try {deleteFile(getInfoFile(i));} catch (Exception e) {}
			try {deleteFile(getTallyFile(i));} catch (Exception e) {}
			if (deleteQCEventFile) try {deleteFile(getEventFile(i));} catch (Exception e) {}
		}
	}

	/**
	 * Recreate the DIDFILE as an empty file. 
	 */
	public void touchDidFile() throws Exception{
		didFile.delete();
		didFile.createNewFile();
	}

	public void deleteDidFile(boolean deleteEventFile, boolean deleteUplFile) throws Exception {
		didFile.delete();
		if (deleteUplFile) uplFile.delete();
		// This loop needs locids to be set; unlike deleteOutFiles it does not return early when
		// they are null.
		if (deleteEventFile) for (int i = 0; i < locids.length; i++) { 
			try {deleteFile(getEventFile(i));} catch (Exception e) {}
		}
	}

	public void deleteInFile() throws Exception {
		try {
			deleteFile(fileInfo.getAddress().getAbsolutePath());
		} 
		finally {		
			deleteDidFile(true, true);
		}
	}

	private static void deleteFile(String name) throws Exception {
		try {
			File f = new File(name);
			f.delete();
		} 
		catch (Exception ex) {
			ThrowWimnetException.cantDeleteFile(name);
		}
	}

	public void markErrorAsInput() throws Exception {
		deleteDidFile(true, false);
	}

	public void markCompleteAsInput() throws Exception {
		deleteDidFile(true, false);
	}



}
