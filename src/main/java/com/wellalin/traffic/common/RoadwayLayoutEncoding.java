package com.wellalin.traffic.common;

/**
 * Encoder and Decoder for a compact string format of roadway layouts
 *
 */
public class RoadwayLayoutEncoding {
	
	/**
	 * Input length must be a multiple of 5 and every character a digit, else parsing throws; an
	 * empty string yields an empty list.
	 */
	public LoggingPositionList decode(String encoded) {
		//loop through all five-character-segments
		LoggingPositionList result = new LoggingPositionList();
		// Channel ids are assigned 1, 2, 3... in string order.
		int channelid = 1;
		for (int x=0; x<encoded.length();x+=5) {
			//decode the five chars
			int c_code = Integer.parseInt(encoded.substring(x, x+1));
			int o_code = Integer.parseInt(encoded.substring(x+1, x+2));
			LanePurpose purpose = LanePurpose.getFromId(Integer.parseInt(encoded.substring(x+2, x+3)));
			int lane = Integer.parseInt(encoded.substring(x+3, x+4));
			int lanespan = Integer.parseInt(encoded.substring(x+4, x+5));
			
			//create a LP and add to list
			LoggingPosition lp = new LoggingPosition(-1, channelid);
			lp.setLane(lane);
			// Direction code 0 means no direction is set.
			if (c_code > 0) {
				Compass c = Compass.fromCode(c_code);
				lp.setDirectionTo(c.code());
			}
			if (o_code > 0) {
				Compass c = Compass.fromCode(o_code);
				lp.setDirectionFrom(c.code());
			}
			lp.setMainFrontRamp(purpose);
			lp.setLaneSpan(lanespan);
			channelid++;
			result._addPosition(lp);
		}
		return result;
	}
	
	public String encode(TrafficMonitoringStation station) {
		return encode(station.getLoggingPositions());
	}

	public String encode(LoggingPositionList locations) {
		StringBuilder result = new StringBuilder();
		for(int i=0; i<locations.size(); i++) {
			encode(locations.getPosition(i), result);
		}
		return result.toString();
	}
	
	/**
	 * If appended to the string builder, the output has 5 characters with
	 * <br> [1 digit direction code][1 digit from direction code][1 digit lane purpose][1 digit lane index][1 digit lane span]	
	 */
	private void encode(LoggingPosition lp, StringBuilder result) {
		//first two characters are the directions
		Compass toC;
		try {
			// A missing to-direction writes "00" for both direction digits.
			toC = lp.getDirection();
			result.append(toC.code());
			Compass fromC = null;
			try {
				fromC = lp.getFromDirection();
				result.append(fromC.code());
			} catch (Exception ex) {
				// Without a from-direction, the opposite of the to-direction is written instead.
				result.append(toC.getOppositeDirection());
			}
		} catch (Exception ex) {
			result.append(0);
			result.append(0);
		}
		//now the code for the purpose
		result.append(lp.getMFR().getIndex());
		//now the lane character
		result.append(lp.getLaneAsInt());
		//now the lane span
		int ls = lp.getLaneSpan();
		// Span below 1 is written as 1, so decoding never yields span 0.
		if (ls< 1) {
			ls = 1;
		}
		// Every field must be a single digit, or the 5-character layout breaks.
		result.append(ls);
	}
}
