/*
 * Supplies traffic volume band sets by ID. IDs that start with an underscore are built on demand
 * from a fixed set of classes; every other ID is read from id.xml in a "volumebands" folder under
 * the variable data directory. init creates that folder and must run before the other methods.
 * Listing combines the stored file names with the names of the built-in sets.
 */
package com.wellalin.traffic.ps;

import com.wellalin.traffic.ApplicationCustomizationFactory;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.common.TrafficBandsIO;
import com.wellalin.traffic.common.TrafficVolumeGroupSet;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StandardPsBands 
	implements PsBands {

	private File volumeGroupStorageFolder;
	
	private TrafficBandsIO tgsIO = new TrafficBandsIO();
	
	@Override
	public void init(WimnetServiceImpl pcntx) throws Exception {
		this.volumeGroupStorageFolder = new File(pcntx.getConfiguration().getVariableDataDir(), "volumebands");
		// mkdirs also creates any missing parent folders, and does nothing if the folder already
		// exists.
		this.volumeGroupStorageFolder.mkdirs();
	}
	
	@Override
	public void start() throws Exception {
		// ..nothing to do
	}
	
	@Override
	public void programOptionsSet(ApplicationCustomizationFactory custom) throws Exception {
		// ..nothing to do
	}
	
	/**
	 * For example, "_monitype" returns a new MonitoringTypeBands, while "abc" is read from
	 * volumebands/abc.xml; an unknown underscore ID returns null rather than throwing.
	 */
	@Override
	public TrafficVolumeGroupSet getVolumeGroupSet(String id) throws Exception {
		// ..some code tables are provided automatically (ie generated on the fly)
		if(this.isSystemDefined(id)) {
			return this.createSystemDefined(id);
		} else {
			// otherwise fetch from a file on disk
			File f = this.getVolumeBandFile(id);
			return this.tgsIO.read(f);
		}
	}

	@Override
	public List<String> getVolumeGroupSetIds(boolean includeUserDefined, boolean includeSystemDefined) 
		throws Exception {
		ArrayList<String> result = new ArrayList<String>();
        
		// put user defined in
		if(includeUserDefined) {
			File[] files = this.volumeGroupStorageFolder.listFiles();
			// A null listing means the folder could not be read, and the method then returns at
			// once with the empty list, before any built-in IDs are added.
			if(files == null) {
				return result;
			}
			for(int i = 0; i < files.length; i++) {
				// Every file in the folder is listed, and its ID comes from the file name as
				// TrafficBandsIO derives it.
				String id = TrafficBandsIO.getIdFromFilename(files[i]);
				result.add(id);
			}
		}
		
		// .. put system defined
		if(includeSystemDefined) {
			// It is called once with true and once with false, but only the false call adds names,
			// so each built-in ID appears once.
			this.addSystemDefinedSets(result, true);
			this.addSystemDefinedSets(result, false);
		}
		
		return result;
	}

	
    // only the station code tables are listed; the other kind adds nothing
    private void addSystemDefinedSets(ArrayList<String> result, boolean ftElseStationElseOneOff) {
    	if(!ftElseStationElseOneOff) {
            for(EnumSystemDefinedStationCodeTable sct : EnumSystemDefinedStationCodeTable.values()) {
            	result.add(sct.name());
            }
    	}
    }

    
    // system driven code tables do not appear explicitly on disk
    private boolean isSystemDefined(String id) {
    	// An ID starting with an underscore is never looked up on disk, even if a matching file
    	// exists.
    	return id.startsWith("_");
    }
    
    /**
     * valueOf needs an exact, case-sensitive name; any failure, whether an unknown name or a class
     * that cannot be created, gives null.
     */
    private TrafficVolumeGroupSet createSystemDefined(String id) {
    	try {
    		EnumSystemDefinedStationCodeTable ecs =
    			EnumSystemDefinedStationCodeTable.valueOf(id);
    		return ecs.newCodeTable();
    	} catch(Exception ex) {
    		// ..Illegal code table !
    		return null;
    	}
    }
    
    /**
     * Each constant's name is its public ID, for example _surveystatus, and it holds the name of
     * the class that builds its bands.
     */
    private enum EnumSystemDefinedStationCodeTable { 
        _surveystatus(SurveyStatusBands.class.getName()), 
        _monitype(MonitoringTypeBands.class.getName()),
        _stationqccheck(StationQCBands.class.getName()), 
        _mndotstqc(IxnoRo_ShortTermTrendQCBands.class.getName()), 
        _ncdotstqc(GARROTIX_ShortTermTrendQCBands.class.getName());

        private String className;
        EnumSystemDefinedStationCodeTable(String className) {
            this.className = className;
        }
        
        public TrafficVolumeGroupSet newCodeTable() throws Exception {
            // Reflection needs a public no-argument constructor; each call makes a new instance,
            // and its ID is set to the constant's name.
            TrafficVolumeGroupSet result = (TrafficVolumeGroupSet) Class.forName(this.className).newInstance();
            result.setId(this.name());
            return result;
        }
    } 
    
	private File getVolumeBandFile(String id) {
		// For example, the ID "abc" maps to abc.xml inside the storage folder.
		return new File(this.volumeGroupStorageFolder, id + ".xml");
	}
	
}
