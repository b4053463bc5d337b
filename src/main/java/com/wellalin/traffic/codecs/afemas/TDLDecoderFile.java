/*
 * Holds what TDLDecoder.load collects from one file: the producer version, the station with its
 * channels and labels, and the decoded vehicle records. Each setter writes one header value onto
 * the station, either into a plain field or as a station or direction label.
 */
package com.wellalin.traffic.codecs.afemas;

import solvedex.traffic.formats.ChannelDirEnum;
import solvedex.traffic.formats.RawTrafficDataStation;
import solvedex.traffic.formats.StationLabelElementField;
import solvedex.traffic.formats.SystemVersion;
import solvedex.traffic.formats.VehicleRec;

import java.util.ArrayList;
import java.util.List;

public class TDLDecoderFile {

	public final SystemVersion FV = new SystemVersion();
	
	public final RawTrafficDataStation S = new RawTrafficDataStation();
	
	public void setStudyName(String value) {
		S.SA = value;
	}

	public void setAddress(String value) {
		S.SL.addStationLabel(StationLabelElementField.description, value);
	}

	public void setCity(String value) {
		S.SL.addStationLabel(StationLabelElementField.urbanareaname, value);
	}

	public void setPerformedBy(String value) {
		S.ST = value;
	}
	
	/**
	 * dirCode is a ChannelDirEnum code; decodeHeader passes 1, 3, 5 or 7.
	 */
	public void setDirectionLabel(int dirCode, String value) {
		S.SL.addDirectionLabel(ChannelDirEnum.fromCode(dirCode), StationLabelElementField.pathname, value);
	}

	/**
	 * Filled in file order, with a null for each row that could not be decoded.
	 */
	public final List<VehicleRec> events = new ArrayList<>();
}
