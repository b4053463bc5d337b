/*
 * Base for decoders of raw files that hold data from many stations. Each such file is split into
 * per-station files in a "split" folder beside it. Subclasses implement split and readStations,
 * and the helpers build an empty WellalinPRNData with its main header fields set and write
 * RawTrafficData to a file named from the station ID and start time. The station ID is always
 * null, isRecognized is always 0, and the date is the file's modification time.
 */
package com.wellalin.traffic.processor;

import com.caldelin.wim.wellalin.WellalinPRNData;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.filters.BasicTrafficFileDecoder;
import com.wellalin.traffic.filters.DecoderConfigurationData;
import com.wellalin.traffic.filters.TrafficFileDecoder;

import solvedex.formats.io.RawTrafficDataFileTXTEncoder;
import solvedex.traffic.formats.RawFmtUtils;
import solvedex.traffic.formats.RawTrafficData;
import solvedex.traffic.formats.RawTrafficDataFilename;

import java.io.File;

public abstract class MultiStationTrafficFileDecoder
  implements BasicTrafficFileDecoder
{
  /**
   * Folder named "split" beside the raw file.
   */
  public final File getDestinationFolder(final File rawTrafficDataFile)
    throws Exception
  {
    // /data/in/big.prn maps to /data/in/split; the folder is not created here.
    return new File(rawTrafficDataFile.getParentFile(), "split");
  }
  /**
   * Splits a raw file into smaller files, one for each station ID.
   * @return The number of files created.
   */
  public abstract int split(final File rawFile, final File destinationFolder
    , final WimnetProgressMeter.MeterCounter ticker)
    throws Exception;
  public abstract StationList readStations(final File rawFile) throws Exception;
  @Override
  public void updateIndex(final File sourceFolder) throws Exception {
    // Do nothing.
  }
  @Override
  public int isRecognized(final File file) {
    return 0;
  }
  @Override
  public final String getStationId(final File file) throws Exception {
    // No single station ID exists for a multi-station file, and the method is final so subclasses
    // cannot supply one.
    return null;
  }
  @Override
  public long getDate(final File file) throws Exception {
    // File.lastModified gives 0 for a file that does not exist.
    return file.lastModified();
  }
  @Override
  public SiteFromFileIdentifier getNativeFileIdentifier() throws Exception {
    return new TrafficFileDecoder.DecoderDefaultIdentifier(this);
  }
  /**
   * Starts from a configuration built from null, so dcd is never null before setConfig is called.
   */
  private DecoderConfigurationData dcd
    = new DecoderConfigurationData(null);
  @Override
  public final void setConfig(final String value)
    throws Exception {
    // The new configuration always replaces the old one, but the configSet hook runs only for a
    // non-empty value; null or "" resets without calling it.
    this.dcd = new DecoderConfigurationData(value);
    if (value != null && value.length() > 0) {
      configSet(dcd);
    }
  }
  protected void configSet(final DecoderConfigurationData data) throws Exception {
    // Do nothing.
  }
  /**
   * Create an empty structure, setting major properties
   */
  protected WellalinPRNData createWellalinPRNData(
    final String licenseKey
    , final int minutesperPeriod
    , final String originalFilename
    ) throws Exception
  {
    final WellalinPRNData data = new WellalinPRNData();
    // A null license key leaves the GK header part unset.
    if (licenseKey != null) {
      data.header.GK.encodeFrom(licenseKey);
    }
    data.header.F.FV.producerVersion = "Traffic Server 176900";
    data.header.F.FV.addSource(originalFilename);
    // make sure time period is exactly the desired length
    data.header.T.setPeriod(minutesperPeriod);
    // Stamps the file with the wall-clock time at creation.
    data.header.F.FD = System.currentTimeMillis();
    return data;
  }
  protected void writeWellalinPRNData(
    final Object stationID
    , final RawTrafficData gcFileData
    , final File destinationFolder
  ) throws
    Exception {
    // The file name is built from the station ID and the start time in the data's header, and the
    // file is written into destinationFolder.
    final RawTrafficDataFilename fn = RawTrafficDataFilename.create(stationID
      , RawFmtUtils.newGregorianCalendar(gcFileData.header.S.SR.getStartTime())
      , 0);
    final File gcFile = new File(destinationFolder, fn.toString());
    RawTrafficDataFileTXTEncoder.writeData(gcFile, gcFileData);
  }
}
