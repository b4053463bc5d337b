/*
 * Holds the parsed setup of one station file. The binary header, binned data setup and counter
 * serial number are created with the object and get a back-reference to it. Lane configurations,
 * WIM piezo channel setups and auto-cal settings are added one at a time through factory methods
 * that register each new object before returning it.
 */
package com.caldelin.wim.ird.ubf;

import com.wellalin.traffic.common.TrafficMonitoringStation;

import java.util.ArrayList;
import java.util.List;

public class TCCStationHeader
{
	public final TCCBinaryHeader header = new TCCBinaryHeader(this);
	public final BinnedDataSetup bds = new BinnedDataSetup(this);
	public final CounterSerialNumber counterSerialNumber = new CounterSerialNumber(this);
	private List<LaneConfiguration> laneConfig = new ArrayList<LaneConfiguration>();

	public OtherDataSystemSetup otherDataSystemSetup;
	
	public LaneConfiguration newLaneConfiguration(byte b)
	{
		// The current list size becomes the new lane's index, so lanes are numbered 0, 1, 2 in
		// creation order.
		LaneConfiguration lc = new LaneConfiguration(this,b,laneConfig.size());
		laneConfig.add(lc);
		return lc;
	}

	private List<WIMPiezoChannelSetup> wimPiezoChannelSetup = new ArrayList<WIMPiezoChannelSetup>();
	public WIMPiezoChannelSetup newWIMPiezoChannelSetup()
	{
		WIMPiezoChannelSetup result = new WIMPiezoChannelSetup(this);
		wimPiezoChannelSetup.add(result);
		return result;
	}
	

	private List<WIMPiezoChannelAutoCalSetting> wimPiezoChannelAutoCalSetting = new ArrayList<WIMPiezoChannelAutoCalSetting>();
	public WIMPiezoChannelAutoCalSetting newWIMPiezoChannelAutoCalSetting()
	{
		WIMPiezoChannelAutoCalSetting result = new WIMPiezoChannelAutoCalSetting(this);
		wimPiezoChannelAutoCalSetting.add(result);
		return result;
	}


	/**
	 * This returns the internal list itself, so a caller's changes alter this header's lanes.
	 */
	public List<LaneConfiguration>getLaneConfiguration()
	{
		return laneConfig;
	}
	
	/**
	 * This is true only for a unit type that is not timestamped together with Raw storage, so
	 * header.read must have run first.
	 */
	public boolean isExtended()
	{
		//TODO: also depends on timestamp?
		return header.unitType.isTimestamped==false && header.storageMode==EnumStorageModeOfFile.Raw;
	}
	
	public void setStationProps(TrafficMonitoringStation result)
	{
		result.setDescription(header.description1);
		result.setRoad(header.description2);
		for (int i=0;i<laneConfig.size();i++)
		{
			LaneConfiguration configuration = this.laneConfig.get(i);
		}
	}
	
	/**
	 * Returns the flag of the first lane configuration, or false if there is none.
	 */
	public boolean countOnlyDivideBy2()
	{
		return laneConfig.size()>0 && laneConfig.get(0).countOnlyDivideBy2;
	}


}
