/*
 * Decodes the station ZIP archives made by the aggregator. Each archive is extracted into a
 * temporary sibling folder. Every regular file in it is decoded into hourly tallies with the
 * inherited bin decoding, and the tallies are sorted before being passed on, bound by location id.
 */
package com.caldelin.wim.peek;

import com.wellalin.traffic.common.HourlyTallyRecord;
import com.wellalin.traffic.filters.TrafficFileDecoder;
import com.ixnovia.apputils.TreeCopy;
import com.ixnovia.io.Zipper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PeekBinaryZipReader extends PEEKBinaryReader
{
  public PeekBinaryZipReader()
  {
    super.getInfo().key = "peek_3000_tally_zip";
    super.getInfo().description = "Peek ADR 3000 ZIP";
  }

  @Override public void doProduce(String filename) throws Exception
  {
    File zipFile = new File(filename);
    String name = zipFile.getName();
    // The folder is named after the ZIP name up to its first dot, so "ABC.zip" is extracted into
    // folder "ABC" beside it.
    String dir = name.substring(0, name.indexOf('.'));
    File extractDir = new File(zipFile.getParent(), dir);
    List<HourlyTallyRecord> HOURLY_TALLIES = new ArrayList<>();
    try
    {
      Zipper.unzipTo(zipFile, extractDir);
      for (File binFile : extractDir.listFiles())
      {
        if (binFile.isFile())
        {
          List<HourlyTallyRecord> fileTallies = this.toTallies(binFile);
          HOURLY_TALLIES.addAll(fileTallies);
        }
      }
    } finally
    {
      // The extraction folder is deleted even when unzipping or decoding throws.
      TreeCopy.deleteTree(extractDir);
    }
    Collections.sort(HOURLY_TALLIES);
    goForward(HOURLY_TALLIES, TrafficFileDecoder.LocationBindingMethod.LocID);
  }

  @Override public String getStationId(File file) throws Exception
  {
    String name = file.getName();
    // Reverses the aggregator's "stationID.zip" naming. A name without a dot makes substring
    // throw.
    return name.substring(0, name.indexOf('.'));
  }

}
