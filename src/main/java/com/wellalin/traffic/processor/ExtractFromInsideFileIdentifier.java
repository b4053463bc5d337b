/*
 * Gets a file's station ID and date by having a traffic file decoder read the file's contents,
 * unless the file info already carries a logger ID. Scanning and counting look only at the root
 * folder itself.
 */
package com.wellalin.traffic.processor;

import com.wellalin.traffic.filters.TrafficFileDecoder;

/**
 * Calculate station from contents of file.
 */
public class ExtractFromInsideFileIdentifier extends SiteFromFileIdentifier {
  private TrafficFileDecoder producer;
  public ExtractFromInsideFileIdentifier(
    final TrafficFileDecoder decoder) throws Exception
  {
    this.producer = decoder;
  }
  @Override
  public String getStationIdFromFile(final FileInfo readyFile)
    throws StationIdCannotBeFoundException
  {
    try {
      // A logger ID already set on the file info wins, so the decoder never opens the file in that
      // case.
      if (readyFile.getLoggerId() != null) {
        return readyFile.getLoggerId();
      }
      else {
        return this.producer.getStationId(readyFile.getAddress());
      }
    }
    catch (Exception ex) {
      // Any decoder failure is handed to throwStationIdCannotBeFound together with the file.
      super.throwStationIdCannotBeFound(readyFile, ex);
      return null;
    }
  }
  @Override
  public void getFiles(
    final FileInfoReceiver receiver, final boolean returnNotReadyToLoad) {
    getFiles(getRootFolder(), receiver, false, returnNotReadyToLoad);
  }
  @Override
  protected void countFiles(final long[] result) {
    super.countFiles(getRootFolder(), result);
  }
  @Override
  public long getDateFromFile(final FileInfo readyFile) throws Exception {
    try {
      // Any decoding failure comes back as 0 rather than an exception, so callers cannot tell an
      // unreadable date from a date of 0.
      return this.producer.getDate(readyFile.getAddress());
    }
    catch (Exception ex) {
      return 0;
    }
  }
}
