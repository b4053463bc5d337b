/*
 * A Peek file whose header is the PVR variant. It also holds the bin file linked to it, the reader
 * for that bin file and the tallies decoded from it.
 */
package com.caldelin.wim.peek;

import com.wellalin.traffic.common.HourlyTallyRecord;

import java.io.File;
import java.util.List;

public class PeekFilePVR extends PeekFile
{
  protected PeekFilePVR(File pvrFile)
  {
    super(pvrFile);
  }

  @Override protected void initHeader(File f)
  {
    header = new TDPDailyPVRDataFileHeader(f);
  }

  /**
   * The cast holds because initHeader always creates a TDPDailyPVRDataFileHeader.
   */
  public TDPDailyPVRDataFileHeader getPVRHeader() {return (TDPDailyPVRDataFileHeader) header;}
  public PEEKBinaryReader prnReaderForBin;
  public PeekFile binFile;
  public List<HourlyTallyRecord> tallies;
}
