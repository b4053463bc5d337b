/*
 * Holds the parsed header of a MetroCount text export: preamble strings, the fixed-width station
 * line, up to 10 datasets, the profile and the column schema. CombinedDirectionInfo matches the
 * first dataset's AB and BA compass directions against the profile direction to decide which
 * channels are in use, and toSite builds a TrafficMonitoringStation from that. Datasets are filled
 * in order by addDataset. Accessors read either the latest or the first dataset, so at least one
 * addDataset call must come first.
 */
package com.wellalin.traffic.codecs.metrocount;

import com.wellalin.traffic.common.Compass;
import com.wellalin.traffic.common.HourlyTallyRecord;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.SiteDemangler_DeMangleLatLon;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.filters.DecoderConfigurationData;
import com.wellalin.traffic.filters.TrafficFileDecoder;
import com.ixnovia.io.StringTool;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MetrocountHeader implements TrafficFileDecoder.TrafficFileHeader
{
		public final MetrocountHeader_ChannelLocMap channelLocMap;

	/**
	 * Decides the station ID and can adjust the built station; toSite skips it when null, but
	 * getStationID calls it directly.
	 */
	private final MCStationReferencing stationRef;
	private final File originalFile;
	private final DecoderConfigurationData decoderConfig;	
	
	public MetrocountHeader(MCStationReferencing sRef, File f,DecoderConfigurationData config)
	{
		profile = new Profile();
		directionInfo = new CombinedDirectionInfo(this);
		stationRef = sRef;
		originalFile = f;
		decoderConfig = config;
		// Fixed capacity: an eleventh addDataset throws ArrayIndexOutOfBoundsException.
		dataset = new Dataset[10];
		channelLocMap = new MetrocountHeader_ChannelLocMap(this);
	}
	
	public final IndividualLine individualLine = new IndividualLine();
	
	private final Dataset[] dataset;
	/**
	 * -1 means no dataset yet, so numberOfDataSets is 0 and getLatestDataset throws.
	 */
	private int currentDS = -1;
	public final Profile profile;
	
	/**
	 * Each call makes the new dataset the latest one.
	 */
	public void addDataset(String site)
	{
		this.currentDS++;
		this.dataset[this.currentDS] = new Dataset();
		this.dataset[this.currentDS].setSite(site);
	}
	
	public int numberOfDataSets()
	{
		return this.currentDS+1;
	}
	
	public Dataset getLatestDataset()
	{
		return this.dataset[this.currentDS];
	}
	
	public int getLatestDatasetID()
	{
		return this.currentDS;
	}

	String softwareOwner;
	String fileType;
	
	/**
	 * Collects the non-null file names of datasets 0 to the current one, in order, keeping
	 * duplicates.
	 */
	public List<String> getEC0Files()
	{
		ArrayList<String> result = new ArrayList<String>();
		for(int i=0;i<=currentDS;i++)
		{
			if (this.dataset[i].File!=null)
			{
				result.add(this.dataset[i].File);
			}
		}
		return result;
	}
	
	

	public Dataset getDS(int ds)
	{
		return this.dataset[ds];
	}
	
	public boolean forceCDToAB = false;
	
	/**
	 *  Speed limit from the latest dataset's station description if set, otherwise _speedLimit.
	 */
	protected int _speedLimit;
	
	public int speedLimit()
	{
		// 0 or -1 do not come into account; fall back to _speedLimit.
		try
		{
			if (this.getLatestDataset().getStationDescription().speedLimit>0)
				return this.getLatestDataset().getStationDescription().speedLimit;
		}
		catch (Exception ignored) {}
		return _speedLimit;
	}

	private int format = 0;
	private String columns;

	/**
	 * The format is stored as given, but the schema changes only for 2, 3, 4 and 7; format 1
	 * leaves it as it was. The raw heading line is kept in columns.
	 */
	public void setColumns(int format,String fieldLine)
	{
		switch(this.format = format)
		{
			case 2:
				schema.setupForFormatVersion3VBV();
				break;
			case 3:
				schema.setupForFormatVersion3TasmaniaVBV();
				break;
			case 7:
				schema.setupForFormatVersion4VBV();
				break;
			case 4:
				schema.setupForCPFormat();
				break;
		}
		this.columns = fieldLine;
	}
	
	private final MCVehicleFileHeaderIndex schema = new MCVehicleFileHeaderIndex();
	
	public MCVehicleFileHeaderIndex getVehicleFieldIndex()
	{
		return schema;
	}
	
	public int getFormat()
	{
		return format;
	}
	
	public int getLane(int DS)
	{
		return this.dataset[DS].Direction.lane;
	}	
	public boolean mayHaveMoreThan2Lanes(int DS)
	{
		return this.dataset[DS].Direction.lane>0;
	}

	/**
	 * Counts comma-separated entries: "1,2,3" gives 3, and an empty list still gives 1.
	 */
	public int countClasses()
	{
		int result = 0;
		for(int i=0;i<this.profile.IncludedClasses.length();i++)
		{
			if (this.profile.IncludedClasses.charAt(i)==',')
				result++;
		}
		return result+1;
	}	
		
	//---------------------------------------------------------------------------------------------
	// Merged / interpreted direction info.
	
	public final CombinedDirectionInfo directionInfo;

	/**
	 * Reads only the first dataset's directions together with the profile direction.
	 */
	public class CombinedDirectionInfo
	{
		private final MetrocountHeader h;
		
		private CombinedDirectionInfo(MetrocountHeader h)
		{
			this.h = h;
		}
		private int dirsInUse = -1;
		
		public int directionsInUse()
		{
			// Cached after the first call, so later changes to the profile or dataset are not
			// reflected.
			if (this.dirsInUse>-1)
				return this.dirsInUse;
			// Counts the first dataset's AB/BA directions that the profile direction includes.
			
			int result = 0;
			if (h.profile.Direction.hasDirection(h.dataset[0].Direction.mcCompass.AB_Compass)) result++;
			if (h.profile.Direction.hasDirection(h.dataset[0].Direction.mcCompass.BA_Compass)) result++;
			
			dirsInUse = result;
			return this.dirsInUse;
		}
		
		/**
		 * Channel IDs of the CHANNEL_DIR values in use, in declaration order.
		 */
		public int[] getChannels()
		{
			ArrayList<CHANNEL_DIR> ch = new ArrayList<CHANNEL_DIR>();
			for(CHANNEL_DIR cd:CHANNEL_DIR.values())
			{
				if (usingChannel(cd))
					ch.add(cd);
			}
			int[] result = new int[ch.size()];
			for(int i=0;i<result.length;i++)
			{
				result[i] = ch.get(i).getChannelID();
			}
			return result;
		}
		
		/**
		 * Get compass direction for this channel, as set in the first dataset.
		 */
		public Compass getDirection(CHANNEL_DIR dir)
		{
			if (dir == CHANNEL_DIR.AB)
				return h.dataset[0].Direction.mcCompass.AB_Compass;
			if (dir == CHANNEL_DIR.BA)
				return h.dataset[0].Direction.mcCompass.BA_Compass;
			// Any direction other than AB or BA has no compass, and the profile check then decides
			// on null.
			return null;
		}
		
		public boolean usingChannel(CHANNEL_DIR chann)
		{
			Compass c = getDirection(chann);
			if (h.profile.Direction.hasDirection(c))
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		
	}	
	
	
	
	public TrafficMonitoringStation toSite(boolean VBV_or_Tallies, boolean forceOneLaneStationOnly, boolean useLanes)
	{
		// With both AB and BA in the profile and no forcing this gives 2; with forcing, or one or
		// no directions, it gives 1.
		int numberOfLocations = forceOneLaneStationOnly?1:(directionInfo.directionsInUse()>1?directionInfo.directionsInUse():1);
		
		TrafficMonitoringStation result = new TrafficMonitoringStation(numberOfLocations);
		int DS = 0;
		
		result.setClientID(this.getStationID());

		Dataset.StationDescriptionData id_desc = this.dataset[DS].getStationDescription();
		
		result.setRoad(id_desc.description); 
		result.setIsShortOrContinuousMonitoring(true, true);

		int numberOfLocationsUsed = 0;
		// AB takes channel 1 and BA channel 2, and client IDs look like "<station>_AB_<lane>".
		if (directionInfo.usingChannel(CHANNEL_DIR.AB))
		{
			LoggingPosition lp = result.getPosition(numberOfLocationsUsed++);
			lp.setClientID(result.getClientID()+"_"+CHANNEL_DIR.AB+"_"+getLane(DS));
			result.setPositionChannel(lp, 1);
			lp.setDirection(directionInfo.getDirection(CHANNEL_DIR.AB));		
			if (useLanes&&getLane(DS)>0)
			{
				lp.setLane(getLane(DS));
			}
			lp.setSpeed(speedLimit());
			lp.setHasClassWIM(true, false);
		}
		// BA is added only if a position remains: with one location and AB in use BA is dropped,
		// and without AB, BA takes position 0.
		if (directionInfo.usingChannel(CHANNEL_DIR.BA)&&numberOfLocationsUsed<numberOfLocations)
		{
			LoggingPosition lp = result.getPosition(numberOfLocationsUsed++);
			int lane = getLane(DS);
			lp.setClientID(result.getClientID()+"_"+CHANNEL_DIR.BA+"_"+lane);
			result.setPositionChannel(lp, 2);
			lp.setDirection(directionInfo.getDirection(CHANNEL_DIR.BA));
			if (useLanes&&lane>0)
			{
				lp.setLane(lane);
			}
			lp.setSpeed(speedLimit());
			lp.setHasClassWIM(true, false);
		}
		
		if (VBV_or_Tallies)
		{
			result.setFileFormatReader("metro_text");
			result.setDataStorageType(TrafficMonitoringStation.DataStorageType.vbv);
		}
		else
		{
			result.setFileFormatReader("metro_text_cls");
			result.setDataStorageType(TrafficMonitoringStation.DataStorageType.vehicletallies);
		}
		result.setVehicleClassifier(getClassifier());
		result.setCheckMass(false);
		
		result.setVolClassWIM(false,true,true,false);
		
		double[] latlon = individualLine.getGPS_AsLatLng();
		if (latlon!=null)
		{
			result.setLatLng(latlon[0], latlon[1]);
		}
		// Referencing may override fields set above; if it fails, the defaults already set stay.
		try
		{
			if (this.stationRef!=null)
				stationRef.setThings(result, this, this.originalFile,this.decoderConfig);
		}
		catch (Exception ignored)
		{
			
		}
		return result;
	}	
	
	/**
	 * locids and channels are parallel arrays of equal length. The period is 15 or 60 minutes, and
	 * 20 speed bins are set up only when the bin length is positive.
	 */
	protected HourlyTallyRecord createHourlyTallyRecord(int[] locids, int[] channels, long time, boolean use15Mins, int numberClasses, double speedBinLengthKph)
	{
		int period = use15Mins?15:60;
		HourlyTallyRecord result = new HourlyTallyRecord(time,channels,period);
		for(int i=0;i<channels.length;i++)
		{
			int ch = channels[i];
			int locid = locids[i];
			HourlyTallyRecord.HourlyChannelTally hc = result.getHourlyChannelTally(ch);
			hc.setLocId(locid);
			hc.getHourlySummary().setAvgSpeed(0.0);
			hc.getHourlySummary().setNumberOfClassTallies(numberClasses);
			if (speedBinLengthKph>0)
			{
				int bins = 20;
				hc.getHourlySummary().setSpeedProperties(bins,speedBinLengthKph,0.0);
			}	
		}
		return result;
	}	
	
	public String getClassifier()
	{
		return profile.getSchemeEnum().getKey();
	}
	
	public boolean singleDirectionAHitFirst()
	{
		return this.dataset[0].Direction.singleDirectionAHitFirst();
	}
	
	
	
	
	public class IndividualLine
	{
		public IndividualLine()
		{
			
		}
		
		
		public String Station = "";
		public String Direction = "";
		public String Region = "";
		
		private String line;
		
		/**
		 * Fixed-width layout: station in [0, stationIDLength), direction up to 45, region from 70
		 * to 119, GPS from 119 on. A line too short for a part leaves that field at its previous
		 * value.
		 */
		public void setValue(String value,int stationIDLength)
		{
			line = value;
			try { this.Station = value.substring(0, stationIDLength).trim(); } catch (Exception ignored) {}
			try { this.Direction = value.substring(stationIDLength,45).trim(); } catch (Exception ignored) {}
			try { this.Region = value.substring(70,119).trim(); } catch (Exception ignored) {}
		}
		
		/**
		 * When the line is shorter than 119 characters, falls back to the last tab-separated
		 * field, and to "" if that also fails.
		 */
		public String getGPS()
		{
			try
			{
				return line.substring(119).trim();
			}
			catch (Exception ex1)
			{
				try
				{
					String[] result = StringTool.split(line,'\t');
					return result[result.length-1].trim();
				}
				catch (Exception ex2)
				{
					return "";
				}
			}
		}
		public double[] getGPS_AsLatLng()
		{
			try
			{
				SiteDemangler_DeMangleLatLon sd = new SiteDemangler_DeMangleLatLon();
				double[] result = sd.demangleLatLon(getGPS());
				// A latitude magnitude above 90 counts as invalid; any parse failure also gives
				// null.
				if (Math.abs(result[0])>90.0) return null;
				return result;
			}
			catch (Exception e)
			{
				return null;
			}
		}
	}	
	
	
	/**
	 * Cuts off any text from '(' and a trailing comma, then splits on "=>" or " to ". For " to "
	 * the index is moved onto the 't', so +3 skips "to "; "A => B" has the arrow at 2 and takes
	 * the end from index 5, "B".
	 */
	public static long[] parseDateFormat(String dates) throws Exception
	{
		int posBracket = dates.indexOf('(');
		if (posBracket>-1) dates = dates.substring(0,posBracket);
		dates = dates.trim();
		if (dates.endsWith(","))
		{
			dates = dates.substring(0,dates.length()-1).trim();
		}
		String[] fromTo = new String[2];
		int posArrow = dates.indexOf("=>");
		if (posArrow==-1)
		{
			posArrow = dates.indexOf(" to ");
			if (posArrow>-1) posArrow++;
		}
		if (posArrow>-1)
		{
			fromTo[0] = dates.substring(0,posArrow).trim();
			fromTo[1] = dates.substring(posArrow+3).trim();
		}
		long[] result = new long[2];
		result[0] = TimeUtils.parseWindowsDateFormat(fromTo[0]);
		result[1] = TimeUtils.parseWindowsDateFormat(fromTo[1]);
		return result;		
	}
	
	
	
	
	@Override
	public final String getStationID()
	{
		return this.stationRef.getStationID(this,this.originalFile,this.decoderConfig);
	}

	/**
	 * 0 when the first dataset has no survey duration.
	 */
	public long getDate() throws Exception
	{
		return this.dataset[0].SurveyDuration!=null?this.dataset[0].SurveyDuration[0]:0;
	}
	
	@Override
	public boolean isMetricOrUSC()
	{
		return true;	
	}

	

}
