package com.caldelin.wim.peek;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.filters.DecoderConfigurationSwitch;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.processor.TrafficFileAggregator;

import java.io.File;

public class PeekPVRAggregator extends TrafficFileAggregator {

    /**
     * Construct a new instance of a PEEK PVR aggregator
     */
    public PeekPVRAggregator() {

        super.getInfo().key = "peek_pvr_aggregator";
        super.getInfo().description = "Peek ADR WIM Aggregator";
        super.getInfo().setVendor(EquipmentVendor.Peek);
        super.getInfo().device = "ADR";
        super.getInfo().setFormatAsBinary();
        super.getInfo().canExtractTabularMetaData = false;
        super.getInfo().setChannel(1, 8);

        final DecoderConfigurationSwitch viperOrTops = DecoderConfigurationSwitch.createAsBoolean("v", true);
        viperOrTops.heading = "File Name Variation";
        viperOrTops.description = "Switches between the Viper and TOPS file naming convention";
        super.getInfo().addDecoderSwitch(viperOrTops);

    }

    /**
     * Move the Peek ADR file pair into the destination folder
     *
     * @param station_ignorethis (unused)
     * @param rawTrafficDataFiles PVR file from Peek ADR WIM Reader
     * @param destinationFolder That the file(s) should be placed into
     */
    @Override
    public int aggregate(final TrafficMonitoringStation station_ignorethis,
                         final File rawTrafficDataFiles,
                         final File destinationFolder,
                         final WimnetProgressMeter.MeterCounter meter) throws Exception  {
        // Both files are moved only when the matching BIN exists; otherwise nothing moves and 0 is
        // returned. The results of renameTo are not checked, so 2 is returned even if a move did
        // not happen.
        if (isRecognized(rawTrafficDataFiles) > 0) {
            final File binFile = findMatchingBinFile(rawTrafficDataFiles.getAbsolutePath());
            if (binFile.exists()) {
                binFile.renameTo(new File(destinationFolder, binFile.getName()));
                rawTrafficDataFiles.renameTo(new File(destinationFolder, rawTrafficDataFiles.getName()));
                return 2;
            }
        }
        return 0;
    }

    @Override
    public int isRecognized(File file) {
        final String name = file.getName().toLowerCase();
        // Matches any name ending in "pvr", case-insensitively, with or without a dot before it.
        return (name.endsWith("pvr") ? 1 : 0);
    }

    /**
     * The station identity is not taken from the file.
     *
     * @param file to process
     * @return always null
     * @throws Exception
     */
    @Override
    public String getStationId(File file) throws Exception {
        return null;
    }

    @Override
    public long getDate(File file) throws Exception {
        return file.lastModified();
    }

    /**
     * Determine the BIN file name that matches a PVR file name (for the same lane)
     *
     * @param pvrFile file absolute path
     * @return expected bin file given the naming convention
     */
    private File findMatchingBinFile(final String pvrFile) {
        File f;
        // With no configuration the Viper/TOPS switch defaults to true, which selects the "10.bin"
        // naming.
        if ((dcd != null) && (!dcd.getSimpleBooleanSwitch('v', true))) {
            f = new File(pvrFile.substring(0, pvrFile.length() - 3) + "bin");
        } else {
            // Replaces the last six characters, e.g. "X00.pvr" becomes "X10.bin"; a path shorter
            // than six characters throws.
            f = new File(pvrFile.substring(0, pvrFile.length() - 6) + "10.bin");
        }
        return f;
    }

}
