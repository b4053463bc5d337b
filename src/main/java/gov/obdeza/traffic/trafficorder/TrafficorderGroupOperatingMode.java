/*
 * A group's reader depends on the header's minutes per interval: 60 selects the hourly reader,
 * anything under 60 the sub-hour one, and 1440 the daily one where the group has it. SpeedClass
 * and Platoon have no daily reader, so a daily header throws for them. hasSpeeds is true only for
 * those two groups.
 */
package gov.obdeza.traffic.trafficorder;

/**
 * Operating mode groups; each picks a bracket processor by the header's count interval.
 */
public enum TrafficorderGroupOperatingMode
{
	Counting(false) {
		@Override public RTCBracketProcessor getBracketProcessor(RTCHeader header) throws Exception 
		{
			int intervalMins = header.getCountInterval().Minutes;
			if (intervalMins == 60) return new NewRTCReader.Counting_Hour();
			// E.g. a MIN_15 header gives 15, fails the hourly test and gets the sub-hour reader.
			if (intervalMins < 60) return new NewRTCReader.Counting_SubHour();
			// DAY and HOUR_24 both carry 1440, so either reaches the daily reader.
			if (intervalMins == 1440) return new NewRTCReader.Counting_Day();
			throwNotSupported(this, header); return null;
		}
	},

	Classification(false) {
		@Override public RTCBracketProcessor getBracketProcessor(RTCHeader header) throws Exception 
		{
			int intervalMins = header.getCountInterval().Minutes;
			if (intervalMins == 60) return new NewRTCReader.Classification();
			if (intervalMins < 60) return new NewRTCReader.Classification_SubHour();
			if (intervalMins == 1440) return new NewRTCReader.Classification_Day();
			throwNotSupported(this, header); return null;
		}
	},
	
	SpeedClass(true) {
		@Override public RTCBracketProcessor getBracketProcessor(RTCHeader header) throws Exception 
		{
			int intervalMins = header.getCountInterval().Minutes;
			if (intervalMins == 60) return new NewRTCReader.SpeedClass();
			if (intervalMins < 60) return new NewRTCReader.SpeedClass_SubHour();
			// A daily header has 1440 minutes, fails both tests and throws here.
			throwNotSupported(this, header);return null;
		}
	},
	
	Platoon(true) {
		@Override public RTCBracketProcessor getBracketProcessor(RTCHeader header) throws Exception 
		{
			int intervalMins = header.getCountInterval().Minutes;
			if (intervalMins == 60) return new NewRTCReader.Platoon();
			if (intervalMins < 60) return new NewRTCReader.Platoon_SubHour();
			throwNotSupported(this, header);return null;
		}
	};
	
	private TrafficorderGroupOperatingMode(boolean s) { hasSpeeds = s; }

	public final boolean hasSpeeds;
	public abstract RTCBracketProcessor getBracketProcessor(RTCHeader header) throws Exception;

	/**
	 * Always throws, so the return null after each call is never reached.
	 */
	private static void throwNotSupported(TrafficorderGroupOperatingMode mode, RTCHeader header) throws Exception
	{ 
		throw new Exception("Mode not available: " + mode.name() + " " + header.getCountInterval().Minutes);
	}
}
