/*
 * Groups raw Peek bin files in the root folder into one logical load unit per station and batch
 * number. Each file name is parsed with the spaced-name format, using the configured year, and
 * filtered by the ready extension and name prefix. Each group is reported to the receiver under a
 * normalized name, which carries the start time of its earliest file and, as its last time, the
 * start time of its latest file. The station id and start date are later read back from that
 * normalized name. findSimilarFiles works in reverse, turning a normalized name into the raw files
 * of its group.
 */
package com.caldelin.wim.peek;

import com.wellalin.traffic.processor.FileInfo;
import com.wellalin.traffic.processor.SiteFromFileIdentifier;
import com.wellalin.traffic.processor.StationIdCannotBeFoundException;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class PeekBinFileIdentifier extends SiteFromFileIdentifier
{
  /**
   * Rebuilds the group behind a normalized name by scanning the folder that holds it. The year
   * comes from the normalized name's start date, because spaced names carry no year. Station ids
   * match here regardless of case.
   */
  public static Collection<File> findSimilarFiles(File normalizedFilename)
  {
    PeekBinFilename pbin = PeekBinFilename.fromNormalizedFilename(normalizedFilename.getName());
    List<File> result = new ArrayList<File>();
    PeekBinFileIdentifier pbfi = new PeekBinFileIdentifier();
    List<File> files = pbfi.listFiles(normalizedFilename.getParentFile());
    for (File f : files)
    {
      try
      {
        PeekBinFilename pbfile = PeekBinFilename.fromSpacedName(f.getName(), pbin.datetime.year);
        // Files are matched on station and batch only, so a group's files may have any start
        // minute.
        if (pbfile.batchNumber == pbin.batchNumber && pbfile.stationID.equalsIgnoreCase(pbin.stationID)) result.add(f);
      } catch (Exception e)
      {
        // Unparsable names are skipped silently here, while getFiles reports them as errors.
        ; // must not be a bin file name
      }
    }
    return result;
  }

  @Override protected void getFiles(FileInfoReceiver receiver, boolean returnNotReadyToLoad)
  {
    List<File> files = listFiles(getRootFolder());
    HashMap<String, ArrayList<PeekBinFilename>> filesByBatchNumber = new HashMap<>();
    for (File f : files)
    {
      try
      {
        PeekBinFilename pbfile = PeekBinFilename.fromSpacedName(f.getName(), super.getYear());
        pbfile.stationID = pbfile.stationID;
        // The key joins station and batch, so the same batch number at two stations forms two
        // groups, for example "ABC_7" and "XYZ_7".
        String key = pbfile.stationID + "_" + pbfile.batchNumber;
        ArrayList<PeekBinFilename> list = filesByBatchNumber.get(key);
        if (list == null)
        {
          list = new ArrayList<>();
          filesByBatchNumber.put(key, list);
        }
        list.add(pbfile);
      } catch (Exception ex)
      {
        receiver.receiveError(f, null, ex);
      }
    }

    for (ArrayList<PeekBinFilename> e : filesByBatchNumber.values())
    {
      // Sorting uses compareTo, which orders by station and then start time, so first is the
      // earliest file and last the latest.
      Collections.sort(e);
      PeekBinFilename first = e.get(0), last = e.get(e.size() - 1);
      // Sets lastTime before toNormalizedFilename so the last-time field of the name is filled.
      first.lastTime = last.datetime.getTimeInMillis();
      FileInfo info = new FileInfo(getRootFolder(), first.toNormalizedFilename());
      info.setLoggerIdDateInFileName(first.stationID, first.datetime.getTimeInMillis(), null);
      receiver.receive(info);
    }
  }

  private List<File> listFiles(File dir)
  {
    ArrayList<File> result = new ArrayList<>();
    File[] files = dir.listFiles();
    // listFiles returns null when the path is not a readable directory, which gives an empty
    // result here.
    if (files == null) return result;
    for (File f : files)
    {
      if (f.isFile()
          && allow(f))
      {
        result.add(f);
      }
    }
    return result;
  }

  private boolean allow(File f)
  {
    // An empty ready extension or prefix turns that filter off.
    if (super.getReadyExtension().length() > 0 && !f.getName().endsWith(super.getReadyExtension()))
      return false;
    if (super.getStartsWith().length() > 0 && !f.getName().startsWith(super.getStartsWith()))
      return false;
    return true;
  }

  @Override protected void countFiles(long[] result)
  {
    List<File> files = listFiles(getRootFolder());
    long length = 0;
    HashSet<Long> batchIDs = new HashSet<Long>();
    for (File f : files)
    {
      // Bytes are summed for every listed file, including those whose names fail to parse.
      length += f.length();
      try
      {
        PeekBinFilename pbfile = PeekBinFilename.fromSpacedName(f.getName(), super.getYear());
        // Only the batch number is collected, so equal batch numbers at different stations count
        // once.
        batchIDs.add(pbfile.batchNumber);
      } catch (Exception e)
      {
        ; // must not be a bin file name
      }
    }
    // Adds to slots 0 and 2 and leaves the other slots of the caller's array as they were.
    result[0] += batchIDs.size();
    result[2] += length;
  }



  @Override public String getStationIdFromFile(com.wellalin.traffic.processor.FileInfo readyFile) throws StationIdCannotBeFoundException
  {
    PeekBinFilename file = PeekBinFilename.fromNormalizedFilename(readyFile.getName());
    return file.stationID;
  }

  @Override public long getDateFromFile(com.wellalin.traffic.processor.FileInfo readyFile) throws Exception
  {
    PeekBinFilename file = PeekBinFilename.fromNormalizedFilename(readyFile.getName());
    return file.datetime.getTimeInMillis();
  }
}
