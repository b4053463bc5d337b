/*
 * Turns the header's data sheets into hourly tally records, one channel per leg with 15-minute
 * subperiods, and writes the matching station and tally layout into a RawTrafficDataHeader. Class
 * counts, totals and leg labels all come from the sheets' time records and the first sheet's
 * labels.
 */
package com.wellalin.traffic.codecs.hrtraffic;

import com.wellalin.traffic.common.HourlyTallyRecord;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.processor.ExcelTrafficFileDecoder;

import solvedex.traffic.formats.ChannelData;
import solvedex.traffic.formats.ChannelLaneData;
import solvedex.traffic.formats.RawTrafficDataHeader;
import solvedex.traffic.formats.StationLabelElementField;
import solvedex.traffic.formats.TallyDurationEnum;
import solvedex.traffic.formats.TrafficMonitoringTallyFieldNamespace;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HRTrafficNormalTallyData implements ExcelTrafficFileDecoder.SpreadsheetNormalTallyData{
    public final HRTrafficHeader header;
    HRTrafficNormalTallyData(HRTrafficHeader h){
        header = h;
    }

    /**
     * Time records are grouped by getHour, the sheet date with only the hour set, so four
     * 15-minute rows such as 08:00 to 08:45 share one HourlyTallyRecord created from the first of
     * them and appended to the list. Sheets with the same date and hour also share a record.
     * Channels are numbered from 1 per leg, getSubPeriod is one-based, hence the minus one, and
     * the vehicle count is the sum of that leg's class counts.
     */
    @Override
    public void toHourlyTallyRecords(List<HourlyTallyRecord> list) throws Exception {
        Map<Long,HourlyTallyRecord> talliesBytime = new HashMap<Long,HourlyTallyRecord>();
        for(HRTrafficSheetData sheet : header){
            for(HRTrafficSheetDataTimeRecord r : sheet){
                HourlyTallyRecord htr = talliesBytime.get(r.getHour());
                if (htr==null){
                    htr = new HourlyTallyRecord(r.getTime(),1,header.numberOfLegs(),getDuration().minutes);
                    talliesBytime.put(r.getHour(),htr);
                    list.add(htr);
                }
                for(int dir=0;dir<header.numberOfLegs();dir++){
                    WimnetTally wt = htr.getHourlyChannelTally(dir+1).getSubperiod(r.getSubPeriod()-1);
                    wt.setVehClassCounts(r.classCounts[dir], 1);
                    wt.setVehCount(r.getMotorized(dir));
                }
            }
        }
    }

    public long getStartDate() {
        return header.getDate();
    }
    private TallyDurationEnum getDuration(){
        return TallyDurationEnum.m15;
    }
   
    /**
     * One channel per leg, numbered from 1, with its direction taken from the leg label and lane
     * code 1; class labels and channel descriptions come from the first sheet.
     */
    public  void setHeader(RawTrafficDataHeader target){
        target.T.TD = getDuration();
        target.T.TC.setAll(null,header.numberOfClasses(),0);
        target.T.TF.addField(TrafficMonitoringTallyFieldNamespace.motorized);
        for (int d=0;d<header.numberOfLegs();d++){
            ChannelData cd = target.S.addChannel(d+1);
            cd.to1.setDir(StationIDPlusDir.getDirection(header.getFirstSheet().getLegLabel(d)));
            cd.to1.lane = ChannelLaneData.fromCode(1);
        }
        StationLabelElementField.TC.setLabels(target.S.SL, header.getClassNames());
        // Name channels
        for (int d=0;d<header.numberOfLegs();d++){
             target.S.SL.addChannelLabel(d+1,StationLabelElementField.description,header.getFirstSheet().getLegLabel(d));
        }
    }// set header
   
}
