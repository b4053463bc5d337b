/*
 * Holds one decoded Peek data file: its header, its per-vehicle records, its decoded binary blocks
 * and any attached properties. toVehicles turns the records into vehicles, mapping each record's
 * flow to a physical channel through physicalChannelIDs. That array must be set before toVehicles
 * is called.
 */
package com.caldelin.wim.peek;

import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleList;
import com.wellalin.traffic.common.WimnetProperty;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PeekFile
{
  public final File originalDataFile()
  {
    return header.sourceFile;
  }

  public final List<PVRVehicleRec> vehicles = new ArrayList<>();

  public final VehicleList toVehicles() throws Exception
  {
    VehicleList result = new VehicleList();
    for (PVRVehicleRec rec : vehicles)
    {
      Vehicle vehicle = rec.toVehicle();
      // Two flows share each channel: flows 0 and 1 use physicalChannelIDs[0], and flows 2 and 3
      // use physicalChannelIDs[1].
      vehicle.setChannel(physicalChannelIDs[rec.flow / 2]);
      result.add(vehicle);
    }
    return result;
  }

  public PeekFile(File rawFile)
  {
    // initHeader runs inside the constructor, before any subclass field initializers. An override
    // may use only its argument.
    initHeader(rawFile);
    blocks = new ArrayList<>();
    wpList = new ArrayList<>();
  }

  protected void initHeader(File rawFile)
  {
    header = new TDPDailyDataFileHeader(rawFile);
  }

  public TDPDailyDataFileHeader header;
  public int physicalChannelIDs[];
  public final ArrayList<PEEKBinaryReader.PEEKBinaryBlock> blocks;
  public void addWimnetProperty(WimnetProperty wp) {wpList.add(wp);}
  private final ArrayList<WimnetProperty> wpList;
}
