/*
 * Represents one decoded file: a header plus brackets appended in read order, with failed brackets
 * set aside. The header's operating mode picks a bracket processor that turns the brackets into
 * per-bracket counts, which toSummary adds into one total. toStation builds a two-position station
 * record from header fields, position 0 facing the header direction and position 1 the opposite.
 */
package gov.obdeza.traffic.trafficorder;

import com.wellalin.traffic.common.Compass;
import com.wellalin.traffic.common.TrafficMonitoringStation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * TrafficOrder file data
 * */

public class RTCFile implements Iterable<RTCBracket>
{
	public final RTCHeader header = new RTCHeader();
	private final ArrayList<RTCBracket> brackets = new ArrayList<RTCBracket>();
	/**
	 * Brackets whose decoding threw; iteration never sees them.
	 */
	private final ArrayList<RTCBracket> errors = new ArrayList<RTCBracket>();
	
	public int getYear() {
		return header.getYearStarted();
	}
	public List<RTCBracketCountData> toCounts() throws Exception
	{
		return this.getBracketProcessor().toCounts(this);
	}

	public RTCBracketProcessor getBracketProcessor() throws Exception
	{
		// Throws when the mode's group has no reader for the header's count interval.
		return header.getOperatingModeEnum().operationModeGroup.getBracketProcessor(header);
	}

	public RTCBracketCountData toSummary() throws Exception
	{
		RTCBracketCountData result = new RTCBracketCountData();
		for (RTCBracketCountData d : toCounts())
		{
			result.add(d);
		}
		return result;
	}

	public RTCBracket append(byte[] compressedData, InvalidDataChecker idChecker) throws RTCCorruptDataException
	{
		RTCBracket bracket = new RTCBracket();
		try
		{
			bracket.setData(compressedData, idChecker);
			brackets.add(bracket);
			return bracket;
		}
		catch (RTCCorruptDataException ex)
		{
			// The bracket is recorded among errors and the exception is rethrown so the caller
			// still sees it.
			errors.add(bracket);
			throw ex;
		}
	}

	public Iterator<RTCBracket> iterator() {
		return brackets.iterator();
	}

	public TrafficMonitoringStation toStation()
	{
		Compass c = this.header.getDirectionCode().asCompass();
		// An unknown direction gives no station at all.
		if (c == null) return null;

		TrafficMonitoringStation result = new TrafficMonitoringStation(2);
		result.setClientID(this.header.getStationId());
		result.setVolClassWIM(false, true, true, false);
		result.setVehicleClassifier(this.header.getOperatingModeEnum().getClassSystemName());
		result.setDataStorageType(TrafficMonitoringStation.DataStorageType.vehicletallies);
		result.setRoad(this.header.getRoadName());
		result.setDescription("Location code: " + this.header.RLOCN);

		try
		{
		    result.getPosition(0).setLane(1);
		    result.getPosition(1).setLane(1);
		    result.getPosition(0).setDirection(c);
		    result.getPosition(1).setDirection(c.getOppositeDirectionCompass());
		}
		catch (Exception ex) {} 
		return result;
	}
}
