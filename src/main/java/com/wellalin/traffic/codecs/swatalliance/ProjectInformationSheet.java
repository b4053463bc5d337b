/*
 * Reads the project information worksheet. The constructor walks label/value rows once and records
 * the project name, the project ID and which row holds the survey date. getSurveyDate later reads
 * and parses that row's value on demand.
 */
package com.wellalin.traffic.codecs.swatalliance;

import com.wellalin.traffic.thirdparty.ms.WorkSheet;
import com.ixnovia.apputils.Nullifier;

import solvedex.traffic.formats.RawFmtUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ProjectInformationSheet
{
	private final WorkSheet sheet;
	
	/**
	 * Zero means no "Survey Date" label was found; the scan starts at row 2, so zero never matches
	 * a real row.
	 */
	int survey_date_row = 0;
	
	public long projectID;
	
	public String projectName;
	
	ProjectInformationSheet(WorkSheet s) {
		sheet = s;
		int row =2;
		String label = Nullifier.nullify(s.asString('A', row));
		while(label!=null) {
			if (label.equalsIgnoreCase("Survey Date"))
				survey_date_row = row;
			if (label.equalsIgnoreCase("Project Name"))
				projectName = s.asString('B', row);
			if (label.equalsIgnoreCase("Solvedex Project ID"))
				projectID = s.asLong(1, row);
			// The scan stops at the first row whose column-A label nullifies to null, so labels
			// after a gap are never seen.
			label = Nullifier.nullify(s.asString('A', ++row));			
		}
	}
	
	public long getSurveyDate() {
		if (survey_date_row==0)
			return 0;
		String v = sheet.asString(1, survey_date_row);
		String [] parts = parseDateParts(v);
		
		Date d = null;
		String fmt = null;
		try {
			// Drops the first token. For example, weekday, day, month name, year becomes "day
			// month year" for the dd MMMM yyyy pattern. Fewer than four tokens throw, and this
			// method then returns 0.
			fmt = parts[1] + " " + parts[2] + " " + parts[3];
			d = RawFmtUtils.simpleDateFormat("dd MMMM yyyy").parse(fmt);
			return d.getTime();
		} catch (Exception e) {
			return 0;
		}
	}

	private String[] parseDateParts(String v) {
		List<String> parts = new ArrayList<String>();
		for(String s : RawFmtUtils.split(v, ' ')) {
			if (s.length()>0) {
				// A trailing comma such as the one after a weekday becomes a space and is trimmed
				// away.
				s = s.replace(',', ' ');
				s = s.trim();
				parts.add(s);
			}
		}
		String result[] = new String[parts.size()];
		parts.toArray(result);
		return result;
	}
	
}
