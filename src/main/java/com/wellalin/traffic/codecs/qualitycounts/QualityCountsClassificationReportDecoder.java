/*
 * Decodes a comma-separated text report of vehicle counts by class into a single-channel
 * RawTrafficData. convertLines reads the shared header through the base class and finds each day
 * block by its "'===" delimiter line. It builds the class names from the two "Start Time" lines of
 * the first block. Every AM/PM row of every block becomes one tally, holding its per-class counts
 * and their sum as the motorized field. The slot duration comes from the first block's row count
 * and is applied to all blocks.
 */
package com.wellalin.traffic.codecs.qualitycounts;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.filters.EquipmentVendor;

import solvedex.traffic.formats.ChannelDirEnum;
import solvedex.traffic.formats.RawFmtUtils;
import solvedex.traffic.formats.RawTrafficData;
import solvedex.traffic.formats.StationLabelElementField;
import solvedex.traffic.formats.TallyDurationEnum;
import solvedex.traffic.formats.TrafficMonitoringTallyFieldNamespace;
import solvedex.traffic.formats.VehicleTallyRec;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

public class QualityCountsClassificationReportDecoder extends QualityCountsReportDecoder
{
	private final String BLOCK_DELIM = "'===";
	
	public QualityCountsClassificationReportDecoder()
	{
		super.getInfo().dataTypes.setClassVolumeStandardProperties();
		
		super.getInfo().key = "quactreport_txt";
		super.getInfo().description = "Quality Counts Report";
		super.getInfo().setVendor( EquipmentVendor.QualityCounts );
		super.getInfo().device = "Various";
		super.getInfo().setFormatAsText( true );
		super.getInfo().setChannel(1, 64);
	}

	@Override
	public boolean canInterpret(List<String> lines, boolean blanksRemoved)
	{
		// ---------------------------------------------------------------------
		//   1)  Can interpret formats where line #0 starts with
		//       "QUALITY COUNTS"
		//   2)  Can interpret formats where line #2 (blank lines removed) or
		//       line #3 (blank lines kept) contains the text "Classification"
		// ---------------------------------------------------------------------
		if (!lines.get(0).startsWith("QUALITY COUNTS"))
			return false;

		// Blank removal shifts the title line up by one. A list shorter than the chosen index
		// throws instead of returning false.
		return lines.get( blanksRemoved ? 2 : 3 ).contains("Classification");
	}
	
	@Override
	public RawTrafficData convertLines( List<String> lines ) throws Exception
	{
		QualityCountsReportHeader header = super.toHeader(lines);
		
		// An input without any delimiter line leaves this list empty, so the get(0) below throws.
		List<Integer> dayblocks = findDayBlocks( lines );
		
		RawTrafficData result = new RawTrafficData();
		
		List<String> dayBlockLines = new ArrayList<String>();
		// getDayBlock appends to this list for every block, but only its first two entries are
		// ever read, and those come from the first block.
		List<String> classes2Lines = new ArrayList<String>(); 
		
		// determine classes for all blocks by merging first two lines
		// from the first day block
		String date = getDayBlock( lines, dayblocks.get(0), dayBlockLines, classes2Lines );
		
		// convert classes lines, we need them to interpret the traffic rows
		List<String> classes = convertClassesLines( classes2Lines );
		
		result.header.T.TF.addField( TrafficMonitoringTallyFieldNamespace.motorized );	// Use 'motorized' as general tally-field. Set the
																// slot duration depending on the number of block-lines found
		
		result.header.T.TD = TallyDurationEnum.fromPeriodsPerDay( dayBlockLines.size() ); 
		
		result.header.S.SL.addStationLabel( StationLabelElementField.pathname,         header.Location );
		result.header.S.SL.addStationLabel( StationLabelElementField.description,      header.Specific_Location );
		result.header.S.SL.addStationLabel( StationLabelElementField.urbanareaname,    header.City );
		
		result.header.S.SA = header.QCJobNo;
		
		// The class count is the number of non-empty merged names. For example, 13 names give the
		// label "Unknown13" and the count 13.
		result.header.T.TC.setAll("Unknown" + classes.size(), classes.size(), 0 );
		// Only the first character of the Direction text is used as the label. An empty Direction
		// makes substring throw.
		result.header.S.addChannel(1).to1.setDir( ChannelDirEnum.fromLabel( header.Direction.substring( 0, 1 ) ));
					
		// convert the first day block
		convertDayBlock( date, dayBlockLines, result );
		
		// convert the other day blocks
		for (int i = 1; i < dayblocks.size(); i++) {
			// A fresh list per block keeps rows from earlier days from being converted again.
			dayBlockLines = new ArrayList<String>();
			date = getDayBlock( lines, dayblocks.get(i), dayBlockLines, classes2Lines );
			convertDayBlock( date, dayBlockLines, result );
		}
		
		return result;
	}

	private List<String> convertClassesLines( List<String> classes2Lines )
	{
		ArrayList<String> result = new ArrayList<String>();
		
		String[][] classesLine1 = new String[2][];
		classesLine1[0] = RawFmtUtils.split( classes2Lines.get(0), ',' );
		classesLine1[1] = RawFmtUtils.split( classes2Lines.get(1), ',' );
		
		// Column 0 holds the start time and the last column is skipped. Each remaining header cell
		// is joined with the cell in the same column of the second header line, when that line
		// reaches that far.
		for (int vc=1; vc<classesLine1[0].length-1; vc++) {
			String className = classesLine1[0][vc];
			
			if (classesLine1[1].length > vc)
				className = className+" "+classesLine1[1][vc];
			
			className = className.trim();
			
			if (className.length() > 0)
		 	    result.add( className );
		}
		
		return result;
	}

	private List<Integer> findDayBlocks( List<String> lines )
	{
		ArrayList<Integer> result = new ArrayList<Integer>();
		
		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get( i );
			
			if (line.startsWith(BLOCK_DELIM))
				result.add( i );
		}
		
		return result;
	}

	private String getDayBlock( List<String> lines, int starting, List<String> resultTraffic, List<String> resultClasses )
	{
		String date = null;
		
		for (int i = starting+1; i < lines.size(); i++) {
			String line = lines.get( i );
			
			if (line.startsWith("Date")) {
				// This cuts off the six leading characters and the last one. For example, "Date:
				// Jan 05 2015," becomes "Jan 05 2015", which matches the "MMM dd yyyy" pattern
				// parsed later.
				date = line.substring( 6, line.length()-1 );
				
			} else if (line.startsWith("Start Time")) {
				resultClasses.add( line );
				// The pre-increment consumes the second header line, so the loop does not see it
				// again.
				resultClasses.add( lines.get( ++i ));
			} else if (line.startsWith(BLOCK_DELIM) || line.length() == 0 || line.contains("Peak")) { 
				break;
				
			} else if (line.contains("AM") || line.contains("PM")) {	
				resultTraffic.add( line );
			}				
		}
		
		return date;
	}

	private void convertDayBlock( String dateStr, List<String> dayLines, RawTrafficData result ) throws Exception
	{
		SimpleDateFormat sdf = RawFmtUtils.simpleDateFormat( "MMM dd yyyy" );
		GregorianCalendar dateOfBlock = RawFmtUtils.newGregorianCalendar( sdf.parse( dateStr ).getTime() );
		
		// Only the first block sets the start time. The parsed date has no time part, so the start
		// falls at the beginning of that day.
		if ( !result.header.S.SR.hasStartTime() )
			result.header.S.SR.setStartTime( dateOfBlock.getTimeInMillis() );
	
		for (String line : dayLines) {
			String[] fields = RawFmtUtils.split( line, ',' );
			
			VehicleTallyRec rec = createAndAddTally( dateOfBlock, fields[0], result );
			
			int motorized = 0;
			
			// Field index vc lines up with the class index, and field 0 is the time column. An
			// empty cell leaves that class unset and adds nothing. A non-numeric cell makes
			// parseInt throw.
			for (int vc=1; vc < rec.countsVehType.length; vc++) {
				if (fields[vc] != null && fields[vc].length() > 0) {
					int count = Integer.parseInt( fields[vc] );
					rec.countsVehType.set( vc, count );
				    motorized += count;
				}
			}
			
			// motorized holds the sum of all class counts parsed from this row.
			TrafficMonitoringTallyFieldNamespace.motorized.set( motorized, null, rec );
		}		
	}

	private VehicleTallyRec createAndAddTally( GregorianCalendar dateOfBlock, String timeStr, RawTrafficData result ) throws Exception
	{
		TimeUtils.DateTimeElements t = super.parseTime( dateOfBlock, timeStr );
	
		// The tally goes on channel 1. Its sub-period comes from the row's minute through the
		// chosen slot duration, and its hour comes from the parsed time.
		VehicleTallyRec rec = result.header.T.create( 1, result.header.T.TD.getHourlySubPeriod( t.minute ), t.getHour() );
		result.addTally( rec );
		return rec;
	}
	
}
