/*
 * Finds files in the root folder and in every subfolder except those named "did". Station IDs are
 * read from file contents by an ExtractFromInsideFileIdentifier that wraps the decoder, and dates
 * are always 0. When more than five folders are found, progress is reported once per folder
 * through a progress meter.
 */
package com.wellalin.traffic.processor;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.filters.TrafficFileDecoder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileScavengerIdentifier extends SiteFromFileIdentifier {
  private ExtractFromInsideFileIdentifier efifi;
  private String dsName;
  public FileScavengerIdentifier(
    final String dsName, final TrafficFileDecoder decoder) throws Exception
  {
    this.dsName = dsName;
    this.efifi = new ExtractFromInsideFileIdentifier(decoder);
  }
  @Override
  public String getStationIdFromFile(FileInfo readyFile) throws StationIdCannotBeFoundException {
    return this.efifi.getStationIdFromFile(readyFile);
  }
  /**
   * Builds a depth-first list with the root first and each folder before its children. A "did"
   * folder is skipped along with its whole subtree, and a folder that listFiles cannot read
   * contributes only itself. For example, root/a, root/a/b and root/did give root, root/a and
   * root/a/b.
   */
  private List<File> getDirs(final File root) {
    final ArrayList<File> result = new ArrayList<File>();
    result.add(root);
    final File[] dirs = root.listFiles();
    if (dirs == null) {
      return result;
    }
    for (int i = 0; i < dirs.length; i++) {
      if (dirs[i].isDirectory() && !dirs[i].getName().equals("did")) {
        result.addAll(getDirs(dirs[i]));
      }
    }
    return result;
  }
  @Override
  public void getFiles(
    final FileInfoReceiver receiver, final boolean returnNotReadyToLoad)
  {
    WimnetProgressMeter meter = null;
    final List<File> dirs = getDirs(getRootFolder());
    // The meter is used only above five folders; with six, the target is 6 and progress runs from
    // 1 to 6.
    if (dirs.size() > 5) {
      meter = WimnetWebHelper.getWimnetService().newProgressMeter(this
        , WimnetWebHelper.getWimnetService().getAdminUser());
      meter.setProgressTarget(dirs.size());
      meter.setAddProgressUpdatesToHistory(false);
      try {
        // A failure to record the folder count is ignored and scanning goes on.
        meter.action("Number of folders", Integer.toString(dirs.size()));
      }
      catch (Exception e) {
      }
    }
    try {
      for (int i = 0; i < dirs.size(); i++) {
        super.getFiles(dirs.get(i), receiver, false, returnNotReadyToLoad);
        if (meter != null) {
          try {
            meter.progress(i + 1);
          }
          catch (Exception ex) {
            // Stop scanning when progress can no longer be reported.
            return;
          }
        }
      }
    }
    finally {
      // Runs whether the loop finishes, stops early on a progress failure, or throws.
      if (meter != null) {
        meter.completed();
      }
    }
  }
  @Override
  protected void countFiles(final long[] result) {
    final List<File> dirs = getDirs(getRootFolder());
    for (int i = 0; i < dirs.size(); i++) {
      final File file = dirs.get(i);
      super.countFiles(file, result);
    }
  }
  @Override
  public long getDateFromFile(final FileInfo readyFile) throws Exception {
    // No date is derived for scavenged files.
    return 0;
  }
  @Override
  public String toString() {
    // The data source name given to the constructor.
    return this.dsName;
  }
}
