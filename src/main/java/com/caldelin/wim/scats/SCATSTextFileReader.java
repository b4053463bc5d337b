/*
 * Decodes per-intersection SCATS text files, choosing one of two header layouts from the first
 * line. populateStructures reads the header and then exactly 96 quarter-hour lines into a
 * DailyRec, replacing any line that fails with a placeholder in error state. doProduce then
 * forwards one WimnetTally per hour and channel carrying four quarter-hour volumes, while ADT
 * scales the day's total up by the share of good periods. createStation reads only the header and
 * builds the station through SCATSBinFileReader.makeStandardStation.
 */
package com.caldelin.wim.scats;

import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.TrafficFileDecoder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * This class provides facilities to process individual TXT files that accompany VS files for a particular site.
 */
public class SCATSTextFileReader extends TrafficFileDecoder{

	public SCATSTextFileReader()
	{
		super.getInfo().dataTypes.setClassVolumeStandardProperties();
		super.getInfo().key = "scats_text";
		super.getInfo().description = "SCATS VS txt";
		super.getInfo().setVendor(EquipmentVendor.OBDEZA);
		super.getInfo().device =  "SCATS";
		super.getInfo().setFormatAsText(true); 
		super.getInfo().setChannel(1, 35);
	}

	@Override
	public void doProduce(String fileName) throws Exception
	{
		SCATSTextFileHeader header=new SCATSTextFileHeader();

		// 96 slots are 24 hours of four quarter hours.
		DailyRec day=new DailyRec(96);

		populateStructures(fileName, day,header);
		export(header,day);

	}

	/**
	 * Load the daily record, and return the number of quarter hours that were missing.
	 * @return int the number of quarter hours that were missing
	 */
	private int populateStructures(String fileName,DailyRec day,SCATSTextFileHeader header) throws Exception
	{
		int result=0;

		BufferedReader reader = new BufferedReader(new FileReader(fileName));

		try {
			readHeader(reader, header);
	
			for (int hour=0;hour<24;hour++)
			{
				for (int i=0;i<4;i++)
				{
					// Lines are stored by their position in the file, e.g. hour 3 and i 2 give
					// slot 14, not by the time written on the line.
					int id=(hour*4)+i;
					try
					{
						day.periods[id]=readTally(reader,header);
					}
					catch (Exception ex)
					{
						// Any failure counts as missing, including running past the end of the
						// file, where each remaining slot gets a placeholder.
						result++;
						day.periods[id]=fudgeTally(header, hour+1,i*15);
					}
				}
			}
		}

		finally {
			reader.close();
		}

		return result;
	}
	public int ADT(String fileName,double acceptableFractionOfData, SCATSTextFileHeader header) throws Exception
	{
		final int PERIODS_PER_FILE=96;
		DailyRec day=new DailyRec(PERIODS_PER_FILE);

		populateStructures(fileName, day,header);

		int recordsWithErrors=day.countRecordsWithErrors(header.intersectionid);

		// With 12 error records, fraction = 84/96 = 0.875; if 0.9 is required this throws,
		// otherwise a total of 7000 becomes round(7000 / 0.875) = 8000.
		double fraction=(PERIODS_PER_FILE-recordsWithErrors)/(double)PERIODS_PER_FILE;
		if (fraction<acceptableFractionOfData)
			throw new ArithmeticException("Errors: " + recordsWithErrors + " of "+PERIODS_PER_FILE);
		int totalVehicles=day.getTotalVehicles(header.intersectionid);
		return (int)Math.round(totalVehicles/fraction);
	}



	private void readHeader(BufferedReader reader,SCATSTextFileHeader result) throws Exception
	{
		String firstLine=  reader.readLine();

		// Any other first line is handed to ThrowWimnetException.formatNotRecognized.
		if (firstLine.startsWith("SCATS Traffic Reporter"))
			readHeader6_1_2(reader, result,firstLine);
		else if (firstLine.startsWith("Site:"))
			readHeader6_4_1(reader, result,firstLine);
		else
			ThrowWimnetException.formatNotRecognized(firstLine);
	}

	private void readHeader6_4_1(BufferedReader reader,SCATSTextFileHeader result,String firstLine) throws Exception
	{
		// Fixed columns: the id sits in characters 5 to 11, the process date runs from 13 up to
		// "Traffic", and the file name follows the first colon at or after index 5.
		int trafficPos=firstLine.indexOf("Traffic");
		result.intersectionid = Integer.parseInt(firstLine.substring(5,11).trim());
		result.processDate=firstLine.substring(13,trafficPos).trim();
		result.fileName=firstLine.substring(firstLine.indexOf(':',5)+1);

		reader.readLine();
		// The date line's first three characters are skipped before the date is parsed.
		result.date=parseNastyDate(reader.readLine().substring(3));
		reader.readLine();

		this.readApproachInformation(reader, result);
		reader.readLine();
	}

	private void readHeader6_1_2(BufferedReader reader,SCATSTextFileHeader result,String firstLine) throws Exception
	{
		String nextLine=firstLine;
		// The process date is taken from character 41 of the first line; the third line holds the
		// id, the file name and, from character 13, the date.
		result.processDate=nextLine.substring(41);
		reader.readLine();
		nextLine=reader.readLine();
		result.intersectionid = Integer.parseInt(nextLine.substring(5,11).trim());
		result.fileName=nextLine.substring(nextLine.indexOf(':',5)+1);
		result.date=parseNastyDate(nextLine.substring(13));
		reader.readLine();
		reader.readLine();

		this.readApproachInformation(reader, result);
		reader.readLine();
	}

	private Date parseNastyDate(String nextLine) throws Exception
	{
		// The first token is dropped, then day, month name and year are read; the month is cut to
		// three letters so full names parse with the MMM pattern.
		StringTokenizer st=new StringTokenizer(nextLine," ");
		st.nextToken();
		String day=st.nextToken();
		String month=st.nextToken();
		String year=st.nextToken();

		SimpleDateFormat sdf = TimeUtils.simpleDateFormat("dd/MMM/yyyy");
		return sdf.parse(day+"/"+month.substring(0,3)+"/"+year);
	}
	private void readApproachInformation(BufferedReader reader,SCATSTextFileHeader result) throws Exception
	{
		String detStr=reader.readLine();

		// The approach number sits in characters 8 to 10, and detectors follow in 5-character
		// fields from 10, so a 30-character line gives (30-10)/5 = 4 channels and a partial
		// trailing field is dropped.
		result.approach = Integer.parseInt(detStr.substring(8,10).trim());
		int numdetectors=(detStr.length()-10)/5;
		result.channels = new int[numdetectors];

		for (int i=0;i<numdetectors;i++)
		{
			result.channels[i]=Integer.parseInt(detStr.substring(10+(i*5),10+((i+1)*5)).trim());
		}

	}

	private QuarterHourRec readTally(BufferedReader reader,SCATSTextFileHeader header) throws Exception
	{
		String tallyLine=reader.readLine();

		int hour=Integer.parseInt(tallyLine.substring(0,2));
		int minute=Integer.parseInt(tallyLine.substring(3,5));
		// The line starts with HH:mm; the 15 sets the slot index.
		QuarterHourRec result=new QuarterHourRec(hour, minute, 15);
		QuarterHourIntersectionRec intrec=result.addIntersection(header.intersectionid);

		for (int i=0;i<header.channels.length;i++)
		{
			// Values use the same 5-character columns as the detector line, so field i belongs to
			// channels[i]; a blank field marks that channel in error, and a line too short throws
			// to populateStructures.
			String value=tallyLine.substring(10+(i*5),10+((i+1)*5)).trim();
			try
			{
				int v=Integer.parseInt(value);
				intrec.setChannelValue(header.channels[i], v);
			}
			catch (NumberFormatException ex)
			{
				intrec.setError(header.channels[i]);
			}

		}

		return result;
	}


	private QuarterHourRec fudgeTally(SCATSTextFileHeader header,int hour, int minute) {

		QuarterHourRec result=new QuarterHourRec(hour, minute, 15);
		QuarterHourIntersectionRec intrec=result.addIntersection(header.intersectionid);
		// The placeholder reads as zero for every channel when exported.
		intrec.setError(); // no channel values set, the record is entirely in error state
		return result;
	}


	private void export(SCATSTextFileHeader header,DailyRec day) throws Exception
	{
		for (int hour=0;hour<24;hour++)
			for (int ch=0;ch<header.channels.length;ch++)
			{
				WimnetTally tally=this.convert(day, header.date, hour, header.intersectionid, header.channels[ch]);
				super.forward(tally);
			}
	}

	private WimnetTally convert(DailyRec day,Date startDate,int hour,int intersectionid,int channelId) throws Exception
	{
		WimnetTally result=new WimnetTally();
		int totalVehs=0;
		// An hour covers slots hour*4 to hour*4+3, and its time is the header date plus that many
		// hours.
		int startId=hour*4;
		int[] volumes=new int[4];
		for (int i=startId;i<startId+4;i++)
		{
			int numVehs=day.periods[i].getIntersection(intersectionid).getChannelValue(channelId);
			volumes[i-startId]=numVehs;
			totalVehs+=numVehs;
		}
		result.setSubPeriodVolumeSummaries(volumes);
		result.setVehCount(totalVehs);
		result.setTime(startDate.getTime()+(hour*TimeUtils.MSEC_IN_HOUR));
		result.setLocId(super.getLocIdFromChannel(channelId));
		return result;
	}

	
	@Override
	public TrafficMonitoringStation createStation(File file)
			throws Exception {
		
		FileReader fr = new FileReader(file);	
		BufferedReader br = new BufferedReader(fr);
		
		try {	
			SCATSTextFileHeader header = new SCATSTextFileHeader();
			this.readHeader(br, header);	// set up the header info from the text file
			SCATSBinFileReader sbfr = new SCATSBinFileReader();
			// The "Scats " prefix gives descriptions such as "Scats 123".
			return sbfr.makeStandardStation(header.intersectionid, header.channels, "Scats ");
		}

		
		finally {
			br.close();
		}
		

	}

	
}
