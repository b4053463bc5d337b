/*
 * Cuts the station id out of a file name with substring(start, end), start inclusive and end
 * exclusive. A name that is too short, or a start past the end, goes to
 * throwStationIdCannotBeFound. Listing and counting go to the superclass from its root folder, and
 * no date is read from names.
 */
package com.wellalin.traffic.processor;

/** 
 * Takes the station id from a fixed character range of the file name.
 */
public class PartialFileIdentifier extends SiteFromFileIdentifier
{
  private int start, end;
  
  public PartialFileIdentifier(int start, int end)
  {
    this.start = start;
    this.end = end;
  }

  @Override
  public String getStationIdFromFile(FileInfo readyFile) throws StationIdCannotBeFoundException
  {
    try
    {
      return readyFile.getName().substring(start, end);
    }
    catch (Exception ex)
    {
      throwStationIdCannotBeFound(readyFile, ex);
      return null;
    }
  }
  
  @Override
  public void getFiles(FileInfoReceiver receiver, boolean returnNotReadyToLoad)
  {
    super.getFiles(super.getRootFolder(), receiver, false, returnNotReadyToLoad);
  }

  @Override
  protected void countFiles(long[] result)
  {
    super.countFiles(super.getRootFolder(), result);
  }

  @Override
  public long getDateFromFile(FileInfo readyFile) throws Exception
  {
    return 0;
  }
}
