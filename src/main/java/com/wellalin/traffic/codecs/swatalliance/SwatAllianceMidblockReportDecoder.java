/*
 * Decodes a workbook with a "Project Information" sheet plus count sheets marked by "Site ID" at
 * cell (0,1). decodeHeader finds both kinds of sheet, and canConvert accepts the file only when
 * both are present. getTabularMetaData turns the header into station, date and project-name
 * fields. load fills the header's sheets with time records and per-leg, per-class counts. Each of
 * these methods decodes the header anew instead of sharing one.
 */
package com.wellalin.traffic.codecs.swatalliance;

import com.wellalin.traffic.codecs.hrtraffic.HRTrafficSheetDataTimeRecord;
import com.wellalin.traffic.filters.MetaDataFieldList;
import com.wellalin.traffic.processor.ExcelTrafficFileDecoder;
import com.wellalin.traffic.thirdparty.ms.Spreadsheet;

import solvedex.traffic.formats.RawFmtUtils;

public class SwatAllianceMidblockReportDecoder extends ExcelTrafficFileDecoder
{

	@Override
	public SpreadsheetHeader decodeHeader(Spreadsheet ss) throws Exception {

		// spreadsheet has one sheet with overview info
		// other sheets containing the time breakdown
		

		final String SITE_ID = "Site ID";
		
		SwatAllianceHeader header = new SwatAllianceHeader(ss.rawFile != null ? ss.rawFile.getName() : null);

		for(int i=0;i<ss.getNumberOfSheets();i++) {
			// Sheet names are compared ignoring case, and only the first match is used.
			if (ss.getSheet(i).getSheetName().equalsIgnoreCase("Project Information")) {
				header.projectInformation = new ProjectInformationSheet(ss.getSheet(i));
				break;
			}
		}
		if (header.projectInformation==null)
			return null;
		
		for(int i=0;i<ss.getNumberOfSheets();i++) {
			// This "Site ID" match is case-sensitive. Matching sheets get first_data_row 3, so
			// their first count row is row 4.
			if (SITE_ID.equals(ss.getSheet(i).asString(0,1))) {
					header.add(new SwatAllianceSheetData(ss.getSheet(i), 3));
				}
			}
		
		return header;
	}

	public static boolean canConvert(Spreadsheet spreadSheet) {
		SwatAllianceMidblockReportDecoder decoder = new SwatAllianceMidblockReportDecoder();
		try {
		SwatAllianceHeader header = (SwatAllianceHeader) decoder.decodeHeader(spreadSheet);
		// A null header (no project sheet) makes this line throw, and the catch turns that into
		// false, as it does any decoding error.
		return header.numberOfSheets() > 0 ;
		} catch(Exception e) {
			return  false;
		}	
	}

	@Override
	public String[] getTabularMetaDataHeader() {
		return new String[]  {
				  "Site Code"
				, "Start Date"
				, "Study Name"
				, "Start Time"
				, "Type"

				, "Classification"
		};
	}

	@Override
	public MetaDataFieldList getTabularMetaData(Spreadsheet spreadSheet)
			throws Exception {

		SwatAllianceHeader header = (SwatAllianceHeader) decodeHeader(spreadSheet);
		
		MetaDataFieldList  result = new MetaDataFieldList(header.getStationID(), 1, 5);
		result.setDateField(header.getDate());
		
		// Index 2 lines up with "Study Name" in getTabularMetaDataHeader.
		result.setField(2, header.projectInformation.projectName);
		
		return result;
	}

	@Override
	public SpreadsheetNormalTallyData doProduceNormal(Spreadsheet spreadSheet)
			throws Exception {
		return load(spreadSheet);
	}

	public SwatAllianceNormalTallyData load(Spreadsheet spreadSheet) throws Exception {
	
		SwatAllianceHeader h = (SwatAllianceHeader) decodeHeader(spreadSheet);
		SwatAllianceNormalTallyData result = new SwatAllianceNormalTallyData(h);
		
		for(SwatAllianceSheetData sheet : h) {
			
			// At most 120 rows are read per sheet. The loop ends early at the first row whose time
			// cell is missing.
			for(int r=0;r<60*2;r++) {
				RawFmtUtils.HM time = sheet.getTimeStr(r);
				if (time==null)
					break;
				// addTime appends to the sheet's record list. decodeHeader above builds new sheet
				// objects, so that list starts empty on each load call.
				HRTrafficSheetDataTimeRecord rec = sheet.addTime(time);
				for(int legID=0;legID<sheet.numberOfLegs();legID++) {
					for(int vc=0;vc<sheet.numberOfClasses();vc++) {
						rec.setClassCount(legID, vc, sheet.getClassCount(legID, r, vc));
					}
				}
			}
			
		}
		
		return result;
	}
	
}
