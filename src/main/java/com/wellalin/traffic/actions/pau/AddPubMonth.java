/*
 * Adds twelve monthly values of one annual statistic to a station's publication by routing them
 * through the raw traffic text format. doPerform parses the command into InputParams and builds a
 * month-duration RawTrafficData with one tally per supplied month. It writes that data to a
 * temporary file and decodes it back into a month-to-value map, so each value is what the text
 * format holds. loadIntoDB then copies those months into the station's annual publication record.
 * The temporary file is deleted whatever the outcome, and its name comes from the station and year
 * in InputParams.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.caldelin.wim.wellalin.WellalinPRNData;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.AnnualPublicationStationRecord;
import com.wellalin.traffic.ps.PsPublications;
import com.wellalin.traffic.publish.PublishedAnnualRecord;

import solvedex.formats.io.RawTrafficDataFileTXTDecoder;
import solvedex.formats.io.RawTrafficDataFileTXTEncoder;
import solvedex.traffic.formats.RawFmtUtils;
import solvedex.traffic.formats.RawTrafficData;
import solvedex.traffic.formats.RawTrafficDataFilename;
import solvedex.traffic.formats.TallyCountField;
import solvedex.traffic.formats.TallyDurationEnum;
import solvedex.traffic.formats.TrafficMonitoringTallyFieldNamespace;
import solvedex.traffic.formats.VehicleTallyRec;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Adds the monthly values of an annual statistic publication.
 * 
 */
public class AddPubMonth extends WellalinSystemCommand 
{
	@Override public void initInfo(WellalinSystemCommandInfo result)
	{		
		result.command = "addpubmonth";
		result.visibility = CommandVisibility.ispublic;
		result.summaryInfo = "Add a monthly statistic publication";
		result.returnValue = null;
		result.printResultOnCompletion = CompletionPrintOperation.printok;
	}

	/**
	 * The syntax shows key as the third parameter, so it can only be left to its 'aadt' default
	 * when no month values follow it.
	 */
	@Override public void printHelpUsage(User u, MonitorDisplay d) 
	{
		d.printCommandSyntax(getCommand(), "refid,year,key,janvalue," +
				"febvalue,marvalue,aprvalue,mayvalue,junvalue,julvalue,augvalue,sepvalue,octvalue,novvalue,decvalue");
		
		d.printHelpParameter("refid", ParamRequiredStatus.always, "Reference identifier that matches a station ID, location ID");
		d.printHelpParameter("year",ParamRequiredStatus.always, "Year of the statistic");
		d.printHelpParameter("key",ParamRequiredStatus.depends, "One of the annual statistic keys, Eg 'aadt'. This defaults to 'aadt'");

		d.printHelpParameter("janvalue", ParamRequiredStatus.always, "The value of the January statistic");
		d.printHelpParameter("febvalue", ParamRequiredStatus.always, "The value of the Febuary statistic");
		d.printHelpParameter("marvalue", ParamRequiredStatus.always, "The value of the March statistic");
		d.printHelpParameter("aprvalue", ParamRequiredStatus.always, "The value of the April statistic");
		d.printHelpParameter("mayvalue", ParamRequiredStatus.always, "The value of the May statistic");
		d.printHelpParameter("junvalue", ParamRequiredStatus.always, "The value of the June statistic");
		
		d.printHelpParameter("julvalue", ParamRequiredStatus.always, "The value of the July statistic");
		d.printHelpParameter("augvalue", ParamRequiredStatus.always, "The value of the August statistic");
		d.printHelpParameter("sepvalue", ParamRequiredStatus.always, "The value of the September statistic");
		d.printHelpParameter("octvalue", ParamRequiredStatus.always, "The value of the October statistic");
		d.printHelpParameter("novvalue", ParamRequiredStatus.always, "The value of the November statistic");
		d.printHelpParameter("decvalue", ParamRequiredStatus.always, "The value of the December statistic");

	}

	@Override protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, 
			MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception 
	{
		// Parsing, file building, the round trip and the database update must run in this order:
		// each step uses the previous step's result.
		final InputParams params = toParams(command);
		final RawTrafficData data = toGCFile(params);
		final File outputFile = new File(env.getTempFolder(), params.toGCFilename());
		try
		{
			RawTrafficDataFileTXTEncoder.writeData(outputFile, data);
			// The field at index 0 is the aadt field that toGCFile adds, the only field in the
			// header, so the decoded values are read through that field.
			final HashMap<Integer,Double> loadedMonths = loadGCFile(outputFile, data.header.T.TF.getField(0));
			loadIntoDB(params.getStationID(), params.getYear(), loadedMonths, params.key, env.getUser());
		}
		finally
		{
			// The file lives in the environment's temp folder and is removed even when writing,
			// decoding or the database update throws.
			outputFile.delete();
		}
	    
		return "ok";
	}
	
	/**
	 * Holds the parsed command: the station and year are kept inside a RawTrafficDataFilename, so
	 * the same object also yields the temp file name.
	 */
	class InputParams
	{
		public final RawTrafficDataFilename fileName;
		public String key;
		/**
		 * Indexed 0 to 11 for January to December; a month that was not supplied holds
		 * -Double.MAX_VALUE.
		 */
		public final double monthlyValues[] = new double[12];
		
		private InputParams()
		{
			// Applies when the command gives no key; toParams passes this as the default for the
			// third parameter.
			this.key = "aadt";
			// startDateTime is indexed year, month, day
			this.fileName = new RawTrafficDataFilename();this.fileName.startDateTime[1] = 1;this.fileName.startDateTime[2] = 1;
		}

		public String getStationID()
		{
			return this.fileName.getStationID();
		}

		public int getYear()
		{
			return this.fileName.startDateTime[0];
		}

		public String toGCFilename() 
		{
			return this.fileName.toString();
		}
	}
	
	/**
	 * Builds an in-memory raw traffic file with a monthly tally duration, one aadt field and
	 * channel 0, holding one tally per supplied month. If no month was supplied, the data has no
	 * tallies.
	 */
	private RawTrafficData toGCFile(InputParams params) throws Exception
	{
		
		final RawTrafficData data = new RawTrafficData();
		WellalinPRNData.setHeader(data.header, TallyDurationEnum.month, getService().getConfiguration().getGCServiceID());
		data.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.aadt);
		data.header.S.addChannel(0);
		for(int month=0; month<params.monthlyValues.length; month++)
		{
			final double  monthValue = params.monthlyValues[month];
			// skip months that were not supplied
			if(monthValue==-Double.MAX_VALUE)
			{
				continue;
			}
			final VehicleTallyRec rec = data.header.T.create(0, 0, 0L);
			// The loop index is passed as the month, so index 0 is January; loadGCFile later reads
			// the month back with Calendar.MONTH, which is also counted from 0.
			rec.setTime(params.getYear(), month, 1, 0);
			// The value is stored through the aadt field accessor whatever key was chosen, matching
			// the aadt header field; the chosen key is applied when loading into the database.
			TrafficMonitoringTallyFieldNamespace.aadt.set(monthValue, data.header.F.FU, rec);
	    	data.addTally(rec);
		}
	    // Derives the station's start and stop from the tallies just added, so it must come after
	    // the loop.
	    data.setStationStartStopFromTallies(false);
	    return data;
	}
	
	/**
	 * Reads parameters by position: refid, year, key, then up to twelve month values. For example
	 * "S1,2020,aadt,100,110" gives January 100 and February 110, and the other ten months keep the
	 * not-supplied marker.
	 */
	private InputParams toParams(PAUCommandStructure command)
	{
		int param = 0;
		final InputParams result = new InputParams();
		
		result.fileName.setStationID(command.getParam(param++));
		result.fileName.startDateTime[0] = command.getParamAsInt(param++);
		result.key = command.getParam(param++, result.key);
		int idx = 0;
		for(idx=0; idx<result.monthlyValues.length; idx++)
		{
			result.monthlyValues[idx] = command.getParam(param, -Double.MAX_VALUE);
			param++;
		}

		return result;
	}
	
	/**
	 * Decodes the written file with the body enabled, so the tallies are loaded as well. It maps
	 * each tally's 0-based calendar month to the value of the given field, and skips tallies where
	 * that field has no value. Two tallies in the same month would leave only the later one in the
	 * map.
	 */
	private HashMap<Integer,Double> loadGCFile(File gcFile, TallyCountField field) throws Exception
	{
		final RawTrafficDataFileTXTDecoder decoder = new RawTrafficDataFileTXTDecoder();
		decoder.options.setAddBody(true);
		final RawTrafficData loaded = new RawTrafficData();
		decoder.load(gcFile, loaded);
		final HashMap<Integer,Double> map = new HashMap<Integer,Double>();
		for(VehicleTallyRec tally:loaded.tallies())
		{
			final Number value = field.get(tally, null);
			if(value!=null)
			{
				map.put(RawFmtUtils.newGregorianCalendar(tally.getTime()).get(Calendar.MONTH), value.doubleValue());
			}
		}
		return map;
	}
	
	/**
	 * Fetches the annual publication for the station, year and statistic, and sets only the months
	 * present in the map. Months absent from the map keep their stored values. The record is then
	 * saved under its existing job key.
	 */
	private void loadIntoDB(String station, int year, HashMap<Integer,Double> months, String stat, User user) throws Exception
	{
		final PsPublications psPub = getService().getPs().getPsPublications();
		final PublishedAnnualRecord annualRecord = psPub.getPublication(station, year, new String[]{stat}, true);
		final AnnualPublicationStationRecord rec = annualRecord.getStationRecord(stat);
		for(Integer month:months.keySet())
		{
			double monthlyValue = months.get(month);
			rec.getSummaryRecord().setMonthValue(month, monthlyValue);
		}
		// Replaces any earlier summary comment on the record.
		rec.getSummaryRecord().comment = "updated months";
        psPub.update(user, rec, rec.getJobKey());
	}
	
}
