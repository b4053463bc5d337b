/*
 * Decodes a MetroCount class-by-day text export into hourly per-class vehicle tallies on one
 * channel. doProduce opens the file and reads the header block first, which gives the lane and the
 * class count. It then reads one day block at a time with readDayRec and turns each block into
 * hourly records in forwardTallies, which hands them on with goForward. A day that fails to parse
 * is forwarded as an exception and reading carries on. The same header reader also serves
 * createStation, getLocIDs and the tabular metadata view, and each of these reopens the file.
 */
package com.wellalin.traffic.codecs.metrocount;

import com.wellalin.traffic.common.HourlyTallyRecord;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.filters.DecoderConfigurationSwitch;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.MetaDataFieldList;
import com.wellalin.traffic.filters.MetaDataKeyFieldEnum;
import com.wellalin.traffic.filters.TrafficFileDecoder;

import java.io.File;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

/**
 * A TrafficFileDecoder to parse MetroCount class-by-day text exports.
 * 
 */
public class MetrocountClassDayProducer extends TrafficFileDecoder implements TrafficFileDecoder.IsTreatable
{	
	/**
	 * Parses the date text on the first line of each day block; readDayRec reuses this one
	 * instance for every day.
	 */
	private final SimpleDateFormat sdfFormat1;
	
	public MetrocountClassDayProducer()
	{
		super();
		super.getInfo().dataTypes.setClassVolumeStandardProperties();
		super.getInfo().key = "metro_text_cls";
		super.getInfo().description = "MetroCount class by day";
		super.getInfo().setVendor(EquipmentVendor.Metrocount);
		super.getInfo().device = "5600/5700";
		super.getInfo().setFormatAsText(true);
		super.getInfo().setChannel(1, 1);
		super.getInfo().canExtractTabularMetaData = true;
		super.getInfo().hasGPS = true;	
		// Station-referencing switch 'R' offers every MCStationReferencing constant; getRef reads
		// it back.
		DecoderConfigurationSwitch r = DecoderConfigurationSwitch.createAsEnumerated('R', MCStationReferencing.values(),null);
		r.heading = "Default referencing when extracting station information";
		super.getInfo().addDecoderSwitch(r);
		
		sdfFormat1 = TimeUtils.simpleDateFormat("dd MMM yyyy");
	}
	
	

	@Override
	public void doProduce(String address) throws Exception
	{
		File file = new File(address);
		LineNumberReader reader = new LineNumberReader(new FileReader(file));
		try
		{
			// Must run first: it consumes lines up to the blank line after the PROFILE line,
			// leaving the reader at the first day block.
			MetrocountHeader header = readHeader(reader,file);
			int classCount = header.countClasses();
			while (reader.ready())
			{
				try
				{				
					MetrocountClassDayRec dayRec = readDayRec(reader);
					if (dayRec!=null)
					{
						// The first dataset's lane number is used as the channel for every hour of
						// every day.
						forwardTallies(dayRec,header.getLane(0),classCount);
					}
				}
				catch (Exception ex)
				{
					// One bad day block is reported and the loop goes on with the following lines.
					forward(ex);
				}
			}
			// GPS is pushed once after all days; it is null when the station line holds no usable
			// coordinates.
			super.updateGPS(header.individualLine.getGPS_AsLatLng());
			
			
		}
		finally
		{
			reader.close();
		}

	}


	/**
	 * Builds one record per hour slot that had a row and forwards the day as one batch. The
	 * vehicle count is the sum of all 15 class slots, while the class array holds only the first
	 * classCount slots; for example, classCount 12 copies slots 0 to 11.
	 */
	private void forwardTallies(MetrocountClassDayRec dayRec, int channel, int classCount) throws Exception
	{
		int locID = getLocIdFromChannel(channel);
		List<HourlyTallyRecord> tallies = new ArrayList<HourlyTallyRecord>();		
		for(int hrIndex=0;hrIndex<24;hrIndex++)
		{		
			// Slots left unread after an early "Tot" row keep hour -1 and are skipped.
			if (dayRec.hasData(hrIndex))
			{
				HourlyTallyRecord htr = new HourlyTallyRecord(dayRec.getTime(hrIndex),channel,channel);
				htr.getHourlyChannelTally(channel).setLocId(locID);
				htr.getHourlyChannelTally(channel).getHourlySummary().setVehCount(dayRec.getSum(hrIndex));
				int[] classVolumes = new int[classCount];
				for (int vehclass=0;vehclass<classCount;vehclass++)
				{
					classVolumes[vehclass] = dayRec.getCount(hrIndex, vehclass);
				}
				htr.getHourlyChannelTally(channel).getHourlySummary().setVehClassCounts(classVolumes,1);
				tallies.add(htr);
			}
		}
		super.goForward(tallies, LocationBindingMethod.LocID);
	}
	
	/**
	 * Skips blank lines and returns null at the end of the stream. The date is taken from just
	 * after the first space found at or after index 2, up to two characters before the first '-'.
	 * Without a dash, the rest of the line is trimmed and used.
	 */
	private MetrocountClassDayRec readDayRec(LineNumberReader reader) throws Exception
	{
		String line = reader.readLine();
		while (line!=null&&line.length()==0) line = reader.readLine();
		if (line==null)
			return null;
		MetrocountClassDayRec result = new MetrocountClassDayRec();
		int posA = line.indexOf(' ',2)+1;
		int posB = line.indexOf('-')-1;
		String startDateLine = null;
		if (posB>-1)
			startDateLine = line.substring(posA,posB);
		else
			startDateLine = line.substring(posA).trim();

		result.setTime(this.sdfFormat1.parse(startDateLine).getTime());
		boolean readTotalLine = true;
		// Discards the line after the date line before the hour rows start.
		line = reader.readLine();
		// Reads at most 24 hour rows; a row starting with "Tot" is the totals row and ends the day
		// early.
		for(int i=0;i<24;i++)
		{
			line = reader.readLine();
			if (line.startsWith("Tot"))
			{
				readTotalLine = false;
				break;	// Bail.
			}
			StringTokenizer st = new StringTokenizer(line," ");
			String timeBit = st.nextToken();
			// The hour is the first two characters of the first token, so "07:00" gives 7, stored
			// in slot i.
			int hour = Integer.parseInt(timeBit.substring(0,2));	
			result.setHour(i,hour);
			// The second token is not a class count and is dropped.
			st.nextToken();
			int classId = 0;
			// Remaining tokens fill class slots 0, 1, 2 and so on; a row with more than 15 counts
			// throws, and doProduce forwards the exception.
			while(st.hasMoreTokens())
			{
				int value = Integer.parseInt(st.nextToken());
				result.setCount(i, classId++, value);
			}
		}
		// After a full 24 rows the totals row still follows; reading it here makes the next call
		// start on the next day.
		if (readTotalLine)
			line = reader.readLine();
		return result;
	}


	/**
	 * Reads only the header. toSite then builds a one-location class-tally station without lane
	 * numbers.
	 */
	@Override
	public TrafficMonitoringStation createStation(File file) throws Exception
	{
		MetrocountHeader header = null;
		boolean useLanes = false;
		LineNumberReader reader = new LineNumberReader(new FileReader(file));
		try
		{
			header=readHeader(reader,file);
		}
		finally
		{
			reader.close();
		}
		return header.toSite(false, true, useLanes);
	}
	

	//------------------------------------------------------------------------------------------------------------
	// Header reading.
	
	private MCStationReferencing getRef()
	{
		// Stays checkprops when the switch is unset or its text is not a constant name, because
		// valueOf throws.
		MCStationReferencing result = MCStationReferencing.checkprops;		
		try
		{
			result = MCStationReferencing.valueOf(super.getDecoderConfigurationData().getEnumeratedSwitch('R',null));
		}
		catch (Exception ignored )
		{

		}	
		return result;
	}
	
	/**
	 * The six-line preamble is fixed: skip, software owner, file type, skip, station line with a
	 * 16-character station ID, skip. After that, "Name: value" lines are read until the first
	 * blank line that follows a line starting with PROFILE in any case; earlier blank lines are
	 * ignored. Lines starting "Axle Num", "DS Axle" or "DS Ht" select column formats 1, 2 or 3.
	 */
	private MetrocountHeader readHeader(LineNumberReader reader, File origFile) throws Exception
	{
		String wholeLine = null;
		MetrocountHeader result = new MetrocountHeader(getRef(),origFile,getDecoderConfigurationData());
		reader.readLine();
		result.softwareOwner= reader.readLine();
		result.fileType = reader.readLine();
		reader.readLine();
		result.individualLine.setValue(reader.readLine(),16);
		reader.readLine();
		boolean nextBreakIsHeadersEnd = false;
		
		for (wholeLine = reader.readLine(); wholeLine!=null; wholeLine = reader.readLine())
		{
			if (wholeLine.length()==0)
			{
				if (nextBreakIsHeadersEnd)
				{
					break;
				}
				else
				{
					wholeLine = null;
				}
			}
			else if (wholeLine.startsWith("Axle Num"))
			{
				result.setColumns(1,wholeLine);
				wholeLine = null;
			}	
			else if (wholeLine.startsWith("DS Axle"))
			{
				result.setColumns(2,wholeLine);
				wholeLine = null;
			}	
			else if (wholeLine.startsWith("DS Ht"))
			{
				result.setColumns(3,wholeLine);
				wholeLine = null;
			}		
			else if (wholeLine.toUpperCase().startsWith("PROFILE"))
			{
				nextBreakIsHeadersEnd = true;
				wholeLine = null;
			}				
			else
			{
				int breakPoint = -1;
				breakPoint = wholeLine.indexOf(':');
				if (breakPoint>-1)
				{
					String name= wholeLine.substring(0,breakPoint);
					String value = null;
					try
					{
						// The value starts two characters after the colon, skipping ": ". A line
						// that ends right at the colon throws here and is ignored.
						value = wholeLine.substring(breakPoint+2);
						MetrocountProducer.setProperty(name,value,result);
					}
					catch (StringIndexOutOfBoundsException ignored)
					{
						
					}
				}
			}
		}
		
		return result;
	}
	
	
	/**
	 * Overload that opens and closes its own reader for callers holding only a File.
	 */
	private MetrocountHeader readHeader(File file) throws Exception
	{
		LineNumberReader reader = new LineNumberReader(new FileReader(file));
		try
		{
			return readHeader(reader,file);
		}
		finally
		{
			reader.close();
		}
	}

	

	//------------------------------------------------------------------------------------------------------------
	// GUI metadata view support.

	public static final String[] headerCols = new String[] {"Site","From","To","DS AB","DS BA","DS Lane","Dir Info","Profile Dir","Description","Speed","DS Serial","DS Version","DS Datatype","Station"};
	@Override
	public String[] getTabularMetaDataHeader(String language)
	{
		return headerCols;
	}
	
	@Override
	public MetaDataFieldList getTabularMetaData(TabularMetaDataSession session) throws Exception
	{
		MetrocountHeader header = readHeader(session.getCurrentFile());
		return toFieldList(header);
	}


	/**
	 * Field positions follow a running index from 1. When a value is absent the index still
	 * advances, so later fields keep their positions: description lands at 8 and serial at 10,
	 * which the key fields point to.
	 */
	public static MetaDataFieldList toFieldList(MetrocountHeader header)
	{
		MetaDataFieldList result = new MetaDataFieldList(header.getStationID(),1,headerCols.length-1);
		result.getKeyFields().set(MetaDataKeyFieldEnum.description,8);
		result.getKeyFields().set(MetaDataKeyFieldEnum.serialNo,10);
		int index = 1;
		if (header.getLatestDataset().hasSurveyDuration())
		{
			result.setField(index++,new Date(header.getLatestDataset().SurveyDuration[0]));
			result.setField(index++,new Date(header.getLatestDataset().SurveyDuration[1]));
		}
		else
		{
			// No survey duration: leave both From and To empty.
			index = index+2;
		}

		if (header.getLatestDataset().Direction.hasBeenSet())
		{
			result.setField(index++,header.getLatestDataset().Direction.mcCompass.AB_Compass);
			result.setField(index++,header.getLatestDataset().Direction.mcCompass.BA_Compass);
			if (header.getLatestDataset().Direction.lane>0)
			{
				// The lane is written only when positive, but its column is still used up below.
				result.setField(index,header.getLatestDataset().Direction.lane);
			}
			index++;
		}
		else
		{
			// No direction set: skip AB, BA and lane.
			index = index+3;
		}
		result.setField(index++,header.profile.Direction);
		result.setField(index++,header.directionInfo.directionsInUse()+" dirs");
		result.setField(index++,header.getLatestDataset().getStationDescription().description);
		result.setField(index++,header.getLatestDataset().getStationDescription().speedLimit);
		if (header.getLatestDataset().Identifier!=null)
		{
			result.setField(index+0,header.getLatestDataset().Identifier.SN);
			result.setField(index+1,header.getLatestDataset().Identifier.VN);
		}
		// Advances past the serial and version columns whether or not an identifier exists.
		index++;
		index++;
		result.setField(index++,header.getLatestDataset().Datatype);
		result.setField(index++,header.individualLine.Station);
		
		double[] ll = header.individualLine.getGPS_AsLatLng();
		// A latitude of exactly 0.0 is treated as no GPS.
		if (ll!=null&&ll[0]!=0.0)
			result.setGPS(ll[0],ll[1]);
		return result;
	}


	


	/**
	 * One location ID, taken from the first dataset's lane.
	 */
	@Override
	public int[] getLocIDs(File rawFile, TrafficMonitoringStation stn) throws Exception
	{
		MetrocountHeader header = readHeader(rawFile);
		int locID = getLocIdFromLane(header.getLane(0));
		return new int[] {locID};
	}

	
	
	

	
}
