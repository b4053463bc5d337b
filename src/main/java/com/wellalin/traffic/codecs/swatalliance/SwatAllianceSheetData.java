/*
 * Wraps one count worksheet. initLabels reads leg and vehicle-class headings from the top rows,
 * getTimeStr and getClassCount read a data row's time and counts, and addTime collects the records
 * that iteration returns. Column positions assume every leg has the same number of class columns,
 * laid out leg after leg from column 2. getTime prefers a dd-MM-yyyy sheet name and otherwise asks
 * the parent set by SwatAllianceNormalTallyData.
 */
package com.wellalin.traffic.codecs.swatalliance;

import com.wellalin.traffic.codecs.hrtraffic.HRTrafficSheetDataTimeRecord;
import com.wellalin.traffic.thirdparty.ms.WorkSheet;
import com.ixnovia.apputils.Nullifier;

import solvedex.traffic.formats.RawFmtUtils;
import solvedex.traffic.formats.TallyDurationEnum;
import solvedex.traffic.formats.TimedObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SwatAllianceSheetData implements Iterable<HRTrafficSheetDataTimeRecord>, TimedObject
{
	
	final WorkSheet worksheet;

	private final int first_data_row;
	
	private final List<String> vclassLabels = new ArrayList<String>();
	
	private final List<HRTrafficSheetDataTimeRecord> times = new ArrayList<HRTrafficSheetDataTimeRecord>();
	
	private final List<String> legLabels = new ArrayList<String>();
	protected TimedObject parent;

	private TallyDurationEnum TD = TallyDurationEnum.m15;
		
	
	SwatAllianceSheetData(WorkSheet ws, int first_data_row) {
		this.worksheet  = ws;
		this.first_data_row = first_data_row;
		initLabels();
	}
	
	// row 1 holds the leg labels, row 2 the vehicle class labels under each leg
	protected void initLabels() {
		
		// Holds at most 30 class labels per leg. vclasses is overwritten for each leg, so the kept
		// labels and count come from the last leg.
		String [] vclasses = new String [30];
		int vcID = -1;
		int c = 2;
		String dirlabel = Nullifier.nullify(worksheet.asString(c, 1));
		if (dirlabel==null)
			return;
		
		String vcLabel =  Nullifier.nullify(worksheet.asString( c, 1+1));
		// A non-empty row-1 cell starts a new leg at class 0, and an empty one continues the
		// current leg. Scanning stops at the first column where both rows are empty.
		while(vcLabel!=null || dirlabel!=null) {
			if (dirlabel!=null) {
				legLabels.add(dirlabel);
				vcID = 0;
			}
			else {
				vcID++;
			}
			vclasses[vcID] = vcLabel;
				
			c++;
			dirlabel = Nullifier.nullify(worksheet.asString( c, 1));
			vcLabel =  Nullifier.nullify(worksheet.asString( c, 1+1));
		}
		for(int vc=0;vc<vcID+1;vc++) {
			vclassLabels.add(vclasses[vc]);
		}
	}
	
	public String[] getClassNames() {
		// Slot 0 is left null, and the labels start at index 1.
		String [] result  = new String [ 1 + vclassLabels.size()];
		for(int i=0;i<vclassLabels.size();i++) {
			result [1 + i]= vclassLabels.get(i);
		}
		return result;
	}

	public int numberOfClasses() {
		return vclassLabels.size();
	}
	
	public int numberOfLegs() {
		return legLabels.size();
	}

	public String getLegLabel(int id) {
		return legLabels.get(id);
	}
	
	@Override
	public long getTime() {
		try {
			return RawFmtUtils.simpleDateFormat("dd-MM-yyyy").parse(this.worksheet.getSheetName()).getTime();
		} catch (Exception e) {
		}
		// This fallback depends on parent having been set when a SwatAllianceNormalTallyData was
		// built over the header.
		return parent.getTime();
	}
	
	public HRTrafficSheetDataTimeRecord addTime(RawFmtUtils.HM time) {
		HRTrafficSheetDataTimeRecord rec = new HRTrafficSheetDataTimeRecord(this, time, numberOfLegs(), numberOfClasses(), this.TD);
		times.add(rec);
		return rec;
	}

	public RawFmtUtils.HM getTimeStr(int r) {
		// Reads column B one row below first_data_row + r, the same row getClassCount uses. A
		// result of -1, the default passed here, means no time and ends the caller's loop.
		double time =worksheet.asDouble('B', r + first_data_row+1, -1);
		if (time==-1)
			return null;
		
		// Cell values are fractions of a day: 0.5 * 24 * 60 = 720 minutes, which is 12:00. rint
		// rounds to the nearest minute to absorb floating-point error.
		int minutes = (int) Math.rint(time*24.0*60.0);
		return RawFmtUtils.DOWHourMin.createFromMinutes(minutes);
	}

	@Override
	public Iterator<HRTrafficSheetDataTimeRecord> iterator() {
		return times.iterator();
	}

	public String getTitle() {
		return this.worksheet.getSheetName();
	}

	public int getClassCount(int legID, int row, int vc) {
		// Example: with 3 classes, leg 1 class 2 is column 2 + 1*3 + 2 = 7.
		int col_zero = 2 + legID*vclassLabels.size()+vc;
		int row_time_one = 1 + first_data_row + row;
		Integer result =  worksheet.asInteger(col_zero, row_time_one);
		return result;
	}
}
