/*
 * Turns one raw Peek ADR file into a ZIP archive that holds every file in its folder with the same
 * station id, as the reader decodes it. The archive is written to the destination as
 * "stationID.zip", and the zipped source files are then deleted. Station ids and dates are read
 * through an internal PEEKBinaryReader. That reader also receives the decoder configuration.
 */
package com.caldelin.wim.peek;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.filters.DecoderConfigurationData;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.processor.TrafficFileAggregator;
import com.ixnovia.io.Zipper;

import java.io.File;
import java.util.ArrayList;

public class PeekBinaryAggergator extends TrafficFileAggregator
{

  public PeekBinaryAggergator()
  {
    super.getInfo().key = "peek_adr_aggregator";
    super.getInfo().description = "Peek ADR Aggregator";
    super.getInfo().setVendor(EquipmentVendor.Peek);
    super.getInfo().device = "ADR";
    super.getInfo().setFormatAsBinary();
    super.getInfo().canExtractTabularMetaData = false;
    super.getInfo().setChannel(1, 8);
    pbr = new PEEKBinaryReader();
  }

  /**
   * The station parameter is not used; the station comes from the raw file itself. If getStationId
   * throws for any file in the folder, the exception propagates and nothing is zipped or deleted.
   */
  @Override public int aggregate(TrafficMonitoringStation station_ignorethis, File rawTrafficDataFile, File destinationFolder, WimnetProgressMeter.MeterCounter meter) throws Exception
  {
    // zips every file in the same folder that belongs to the same station, then deletes the originals
    String stationID = pbr.getStationId(rawTrafficDataFile);
    ArrayList<File> filesForStationToZip = new ArrayList<>();
    File[] allFiles = rawTrafficDataFile.getParentFile().listFiles();
    for (File f : allFiles)
    {
      if (f.isFile() && pbr.getStationId(f).equals(stationID))
        filesForStationToZip.add(f);
    }
    File zip = new File(destinationFolder, stationID + ".zip");
    Zipper.zipList(filesForStationToZip, zip.getAbsolutePath());
    // Deletion runs only after zipList returns, so the originals stay in place if zipping throws.
    for (File f : filesForStationToZip)
      f.delete();
    return filesForStationToZip.size();
  }

  @Override public int isRecognized(File file)
  {
    // Returns 0 for every file.
    return 0;
  }

  @Override public String getStationId(File file) throws Exception
  {
    return pbr.getStationId(file);
  }

  @Override public long getDate(File file) throws Exception
  {
    return pbr.getDate(file);
  }

  @Override public void configSet(DecoderConfigurationData value) throws Exception
  {
    pbr.configSet(value);
  }

  private final PEEKBinaryReader pbr;
}
