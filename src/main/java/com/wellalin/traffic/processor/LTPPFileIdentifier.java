/*
 * Uses LTPPFilename to parse each file name into a station code and a date. Only the root folder
 * is scanned and counted.
 */
package com.wellalin.traffic.processor;

import com.caldelin.wim.fhwa.LTPPFilename;

/**
 * Identifies station and date from LTPP file names.
 */
public class LTPPFileIdentifier extends SiteFromFileIdentifier {
  @Override
  public void getFiles(
    final FileInfoReceiver receiver, final boolean returnNotReadyToLoad)
  {
    super.getFiles(super.getRootFolder(), receiver, false, returnNotReadyToLoad);
  }
  @Override
  protected void countFiles(final long[] result) {
    super.countFiles(super.getRootFolder(), result);
  }
  /**
   * Reads the station ID from the LTPP file name.
   */
  @Override
  public String getStationIdFromFile(final FileInfo readyFile)
    throws StationIdCannotBeFoundException{
    final LTPPFilename f = new LTPPFilename();
    try {
      f.fromString(readyFile.getName());
      return f.stationCode();
    }
    catch (Exception ex) {
      // Parse failures go to throwStationIdCannotBeFound together with the file.
      super.throwStationIdCannotBeFound(readyFile, ex);
      return null;
    }
  }
  @Override
  public long getDateFromFile(final FileInfo readyFile) throws Exception {
    final LTPPFilename f = new LTPPFilename();
    // Unlike the station lookup, a parse failure here propagates straight to the caller.
    f.fromString(readyFile.getName());
    return f.getDate().getTime();
  }
}
