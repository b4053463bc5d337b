/*
 * Lists the fixed operating modes of a traffic recorder, each tagged with a class-bin count, a
 * mode group and a display description. The bin count decides which classification system name a
 * mode reports, and the order of the constants supplies the number that toString shows.
 */
package gov.obdeza.traffic.trafficorder;

public enum TrafficorderOperatingMode
{
	/**
	 * Counting modes carry zero class bins, so they have no classification system name.
	 */
	mode00(0,TrafficorderGroupOperatingMode.Counting, "COUNT CHANNELS ADDED",TrafficorderChannelFlow.ADDED),
	mode01(0,TrafficorderGroupOperatingMode.Counting, "COUNT DUAL CHANNEL",TrafficorderChannelFlow.DUAL),
	mode02(0,TrafficorderGroupOperatingMode.Counting, "COUNT DIFFERENTIAL",TrafficorderChannelFlow.DIFFERENTIAL),
	mode03(0,TrafficorderGroupOperatingMode.Counting, "COUNT BIDIRECTIONAL",TrafficorderChannelFlow.BIDIRECTIONAL),
	mode04(13,TrafficorderGroupOperatingMode.Classification, "CLASSIFICATION 13 BIN UNIDIRECTIONAL",TrafficorderChannelFlow.UNIDIRECTIONAL),
	mode05(13,TrafficorderGroupOperatingMode.Classification, "CLASSIFICATION 13 BIN BIDIRECTIONAL",TrafficorderChannelFlow.BIDIRECTIONAL),
	mode06(3,TrafficorderGroupOperatingMode.Platoon, "PLATOON 3 CLASS SAMPLE",TrafficorderChannelFlow.UNIDIRECTIONAL),
	mode07(3,TrafficorderGroupOperatingMode.Platoon, "PLATOON 3 CLASS",TrafficorderChannelFlow.UNIDIRECTIONAL),
	mode08(12,TrafficorderGroupOperatingMode.Platoon, "PLATOON 12 CLASS SAMPLE",TrafficorderChannelFlow.UNIDIRECTIONAL),
	mode09(12,TrafficorderGroupOperatingMode.Platoon, "PLATOON 12 CLASS",TrafficorderChannelFlow.UNIDIRECTIONAL),
	mode10(12,TrafficorderGroupOperatingMode.SpeedClass, "SPEED/CLASSIFICATION 12 CLASS UNIDIR",TrafficorderChannelFlow.UNIDIRECTIONAL),
	mode11(12,TrafficorderGroupOperatingMode.SpeedClass, "SPEED/CLASSIFICATION 12 CLASS BIDIR",TrafficorderChannelFlow.BIDIRECTIONAL),
	mode12(12,TrafficorderGroupOperatingMode.SpeedClass, "SPEED/CLASSIFICATION 12 CLASS DUAL",TrafficorderChannelFlow.DUAL),
	mode13(13,TrafficorderGroupOperatingMode.Classification, "CLASSIFICATION 13 BIN DUAL",TrafficorderChannelFlow.DUAL);
	
	
	/**
	 * Number of class bins: 0 for counting, 3 or 12 for platoon and speed modes, and 13 for
	 * classification modes.
	 */
	private final int cbins; 
	public final String description;
	public final TrafficorderGroupOperatingMode operationModeGroup;
	
	private TrafficorderOperatingMode(int cbins,TrafficorderGroupOperatingMode omg, String desc,TrafficorderChannelFlow flow)
	{
		this.cbins=cbins;
		this.operationModeGroup=omg;
		this.description=desc;
	}

	public int getClassBins() {return cbins;}

	/**
	 * Chooses the name by bin count alone: 3 gives the first name, 12 or 13 give the second, and 0
	 * gives null, so mode13 with 13 bins shares the 12-bin name.
	 */
	public String getClassSystemName()
	{
		if (cbins==3) return "ixdalin4bin";
		if (cbins>=12) return "ixdalin94";
		return null;
	}
	
	/**
	 * Prefixes the ordinal, so mode10 prints as "10 - SPEED/CLASSIFICATION 12 CLASS UNIDIR";
	 * inserting or reordering constants renumbers every mode after that point.
	 */
	public String toString() {return ordinal()+" - "+description;}
}
