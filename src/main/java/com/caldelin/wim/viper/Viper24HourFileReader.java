/*
 * Decoder that treats one day of Viper binary files as a single input. Given any one file, it asks
 * ViperFileName for every file name in that day and loads each existing file through the inherited
 * binary loader into one shared list. It returns the sum of the per-file counts. The 'E' switch
 * value, stored by configSet, is read only when getNativeFileIdentifier builds its identifier, so
 * configuration must be applied before that call to take effect.
 */
package com.caldelin.wim.viper;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.filters.DecoderConfigurationData;
import com.wellalin.traffic.filters.DecoderConfigurationSwitch;
import com.wellalin.traffic.filters.TrafficFileDecoder;
import com.wellalin.traffic.processor.SiteFromFileIdentifier;
import com.wellalin.traffic.processor.WholeDirectoryIdentifier;

import java.io.File;
import java.util.List;

public final class Viper24HourFileReader extends ViperFileReaderBinary {
	
    public Viper24HourFileReader() {
		super.getInfo().key = "viper_24";
		super.getInfo().description = "Viper WIM Binary - 24 Hour";
		// Offers four case-sensitive choices, with "vbv" as the default.
		DecoderConfigurationSwitch E = DecoderConfigurationSwitch.createAsEnumerated('E', new String[]{"vbv","VBV","zip","ZIP"}, "vbv");
		E.heading = "Default extension";
		E.description = "Choose a case sensitive extension that matches your raw Viper files";
		super.getInfo().addDecoderSwitch(E);
	}

	/**
	 * Starts as "vbv" and keeps that value until configSet replaces it.
	 */
	private String DEFAULT_EXT = "vbv";
	
	@Override
	protected void configSet(DecoderConfigurationData data) throws Exception {
		DEFAULT_EXT = data.getEnumeratedSwitch('E', DEFAULT_EXT);
	}
	
	@Override
	public double numberOfDays(File file) {
	    // Every input counts as exactly one day, however many files it spans.
	    return 1;
	}

    @Override
    public int loadVehicles(File infF, List<ViperBinaryVehicleRecord> result) throws Exception {
        int chokes = 0;
        ViperFileName vfn = new ViperFileName(infF);
        String[] fileNames = vfn.getAllFilesNamesInDay();
        for (String n : fileNames) {
            File f = new File(infF.getParentFile(), n);
            // Names with no file on disk are skipped, so a day with gaps still loads.
            if (f.exists()) {
                try {
                    chokes += super.loadVehicles(f, result);
                } catch (Exception ex) {
                    // With an empty list there is no last vehicle to quote, so this branch reports
                    // index 0 rather than reading result.get(-1).
                    if (result.size() == 0) { 
                        throwFatalError(0L, f, ex, "No records decoded.");
                    }
                    // Because result is shared across the day's files, the quoted vehicle may come
                    // from an earlier file than f.
                    throwFatalError(result.size() -1, f, ex, "Last decoded vehicle was "+ TimeUtils.formatDateTime(result.get(result.size()-1).time));
                }
            }
        }
        return chokes;
    }
	
    @Override
    public SiteFromFileIdentifier getNativeFileIdentifier() throws Exception {
        return new Viper24HourFilename(this, DEFAULT_EXT);
    }
    
    public class Viper24HourFilename extends WholeDirectoryIdentifier {

        private String readyExt;
        
        private Viper24HourFilename(TrafficFileDecoder decoder, String ext) throws Exception {
            super(decoder, true);
            // For example, the extension "vbv" gives "00.vbv".
            readyExt = "00."+ext;
        }
        
        @Override
        public String getReadyExtension() {
           return readyExt;
        }
    }
    
}
