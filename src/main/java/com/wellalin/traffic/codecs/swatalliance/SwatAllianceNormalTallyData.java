/*
 * Turns decoded sheets into hourly tally records and fills a raw-data header that describes
 * channels and classes. The constructor links every sheet back to this object, so a sheet whose
 * name is not a date can borrow the survey date through getTime. toHourlyTallyRecords merges
 * records from all sheets by hour. setHeader describes one channel per leg with a fixed 15-minute
 * tally duration.
 */
package com.wellalin.traffic.codecs.swatalliance;

import com.wellalin.traffic.codecs.hrtraffic.HRTrafficSheetDataTimeRecord;
import com.wellalin.traffic.common.HourlyTallyRecord;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.processor.ExcelTrafficFileDecoder;

import solvedex.traffic.formats.ChannelData;
import solvedex.traffic.formats.ChannelLaneData;
import solvedex.traffic.formats.RawTrafficDataHeader;
import solvedex.traffic.formats.StationLabelElementField;
import solvedex.traffic.formats.TallyDurationEnum;
import solvedex.traffic.formats.TimedObject;
import solvedex.traffic.formats.TrafficMonitoringTallyFieldNamespace;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SwatAllianceNormalTallyData implements ExcelTrafficFileDecoder.SpreadsheetNormalTallyData, TimedObject
{

	public final SwatAllianceHeader header;

	SwatAllianceNormalTallyData(SwatAllianceHeader h) {
		this.header = h;
		for(SwatAllianceSheetData sheet : this.header) {				
			sheet.parent = this;
		}
	}

	@Override
	public long getTime() {
		return header.getDate();
	}

	@Override
	public void toHourlyTallyRecords(List<HourlyTallyRecord> list) throws Exception {
		// Keyed by hour, so records of the same hour from any sheet land in one HourlyTallyRecord.
		// The list receives each new record once, in first-seen order.
		Map<Long, HourlyTallyRecord> talliesBytime = new HashMap<Long, HourlyTallyRecord>();
		for(SwatAllianceSheetData sheet : header) {				
					
			for(HRTrafficSheetDataTimeRecord r : sheet) {
				HourlyTallyRecord htr = talliesBytime.get(r.getHour());
				if (htr==null) {
					htr = new HourlyTallyRecord(r.getHour(), 1, header.numberOfLegs(), this.getDuration().minutes);
					talliesBytime.put(r.getHour(), htr);
					list.add(htr);
				}
				for(int dir=0;dir<header.numberOfLegs();dir++) {
					// Channels are numbered from 1 and the record's subperiods are 1-based, hence
					// the +1 and the -1.
					WimnetTally wt = htr.getHourlyChannelTally(1+dir).getSubperiod(r.getSubPeriod()-1);
					wt.setVehClassCounts(r.classCounts[dir], 1);
					wt.setVehCount(r.getMotorized(dir));
				}
			}
			
			
		}
		
	}
	
	public long getStartDate() {
		// Falls back to the first sheet's own date when the survey date is missing or unparsable
		// (0).
		long result =header.getDate();
		if (result>0)
			return result;
		return header.getFirstSheet().getTime();
	}

	private TallyDurationEnum getDuration() {
		return TallyDurationEnum.m15;
	}

	public void setHeader(RawTrafficDataHeader target) {
		target.T.TD = getDuration();
		target.T.TC.setAll(null, header.numberOfClasses(),  0);
		target.T.TF.addField(TrafficMonitoringTallyFieldNamespace.motorized);

		for(int d=0;d<header.numberOfLegs();d++) {
			// Every channel gets the station's direction and lane code 1. Legs differ only by
			// channel number and description label.
			ChannelData cd =target.S.addChannel(1+d);
			cd.to1.setDir(this.header.stationID.dir);
			cd.to1.lane = ChannelLaneData.fromCode(1);
		}

		StationLabelElementField.TC.setLabels(target.S.SL, this.header.getClassNames());
		
		for(int d=0;d<header.numberOfLegs();d++) {
			target.S.SL.addChannelLabel(1 + d,  StationLabelElementField.description,  header.getFirstSheet().getLegLabel(d));
		}
	}
	
}
