/*
 * Takes the station ID from the file name, by default without its extension. The date comes from a
 * getDate hook that returns 0 unless overridden. Scanning and counting look only at the root
 * folder.
 */
package com.wellalin.traffic.processor;

public class FileNameStationFileIdentifier extends SiteFromFileIdentifier {
  private final boolean excludeExtension;
  /**
   * The default strips the extension.
   */
  public FileNameStationFileIdentifier() {
    this(true);
  }
  public FileNameStationFileIdentifier(final boolean _excludeExtension) {
    this.excludeExtension = _excludeExtension;
  }
  @Override
  protected final void countFiles(final long[] result) {
    super.countFiles(super.getRootFolder(), result);
  }
  /** {@inheritDoc} */
  @Override
  public final long getDateFromFile(FileInfo readyFile) throws Exception {
    return getDate(readyFile.getName());
  }
  /**
   * Override to create a date from the file name. By default returns 0.
   */
  protected long getDate(final String fileName) {
    return 0;
  }
  /** {@inheritDoc} */
  @Override
  public final void getFiles(
    final FileInfoReceiver receiver, final boolean returnNotReadyToLoad)
  {
    super.getFiles(super.getRootFolder(), receiver, false, returnNotReadyToLoad);
  }
  @Override
  public String getStationIdFromFile(final FileInfo readyFile)
    throws StationIdCannotBeFoundException
  {
    if (!this.excludeExtension) {
      return readyFile.getName();
    }
    final String name = readyFile.getName();
    // Only the text after the last dot is removed: "site12.v2.csv" gives "site12.v2", "site12"
    // stays as it is, and ".csv" gives an empty ID.
    final int pos = name.lastIndexOf('.');
    if (pos == -1) {
      return name;
    }
    else {
      return name.substring(0, pos);
    }
  }
}
