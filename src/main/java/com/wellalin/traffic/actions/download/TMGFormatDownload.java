/*
 * Serves a traffic download in the TMG 2016 motorized format for one station. Request parameters
 * are parsed into a params object, which picks the output card type and decides whether a span of
 * days or a whole month is read from the repository. Hourly tallies are rebuilt from vehicle
 * records when tallies were not recorded but vehicle classes were. The export then writes its own
 * output file into a fresh temp directory, and that file is returned.
 */
package com.wellalin.traffic.actions.download;

import bias.jsp.ParameterNotFoundException;

import com.wellalin.traffic.Configuration;
import com.wellalin.traffic.WimnetProgressMeter;

import solvedex.traffic.formats.RawFmtUtils;
import solvedex.traffic.formats.RawTrafficData;
import solvedex.traffic.formats.UnitsUsed;
import solvedex.traffic.formats.VehicleFieldsEnum;
import solvedex.traffic.formats.operators.RebuildHourlyTalliesFromVehicles;
import solvedex.traffic.formats.operators.usa.TMG2016MotorizedOutputType;
import solvedex.traffic.formats.operators.usa.TMG2016MotorizedTrafficExport;

import java.io.File;

public class TMGFormatDownload extends DownloadableItem
{
	/**
	 * Card, station id and date are required parameters; days is optional and defaults to 1.
	 */
	private TMGFormatDownload_Params getParams() throws ParameterNotFoundException
	{
		TMGFormatDownload_Params result = new TMGFormatDownload_Params();
		result.card = getRequest().assertString("card");
		result.stationID = getRequest().assertString("stationid");
		result.setDate(getRequest().assertString("date"));
		result.numberOfDays = getRequest().getParameter("days", 1);
		return result;
	}
	
	@Override protected DownloadableItemInfo getInfo() throws Exception 
	{
		return getParams();
	}

	@Override protected File getFile(DownloadableItemInfo downloadInfo, WimnetProgressMeter wpm) throws Exception 
	{
		TMGFormatDownload_Params params = (TMGFormatDownload_Params) downloadInfo;
		//general options
		TMG2016MotorizedTrafficExport export = new TMG2016MotorizedTrafficExport();
		// Output type and station id are set here first, because the station id passed to the
		// repository below is read back from these options.
		params.setOptions(export.options);
		export.options.stateCode = super.getService().getConfiguration().getProgramOptions().getStateAsInt();
		boolean addDirectionDescriptions = true;
		UnitsUsed.SystemOfUnits units = UnitsUsed.SystemOfUnits.metric; 		
		// read from repository
		RawTrafficData data = null;
		//if a day is requested, retrieve its data
		if (params.isDayOrMonth())
		{
			// PVF output asks for all PVR fields and no tallies; other cards ask for no PVR fields
			// and complete-hour tallies. Tagged-record removal is switched off on the returned
			// selection.
			Configuration.IVRIncludedFieldSelection pvrOption = super.getService().getConfiguration().getIVRForTMGFormatDownload(params.getPVR());
			pvrOption.removeTaggedRecords = false;
			// The month is passed zero-based, so a date whose month part is 3 asks for month 2,
			// starting at its day and spanning numberOfDays days.
			data = getService().getPs().getGCExport().getDay(
					export.options.stationID,
					params.getYear(), params.getMonthJanEq1() - 1, params.getDayOfMonth(), params.numberOfDays, 
					addDirectionDescriptions, params.getTallies(), 
					pvrOption, 
					units, null, wpm);			
		}
		//otherwise a month
		else
		{
			Configuration.IVRIncludedFieldSelection pvrOption = super.getService().getConfiguration().getIVRForTMGFormatDownload(params.getPVR());
			pvrOption.removeTaggedRecords = false;
			// The whole month of the date is read; the day count does not apply on this path.
			data = getService().getPs().getGCExport().getMonth(
					export.options.stationID,
					params.getYear(), params.getMonthJanEq1() - 1, 1,  
					addDirectionDescriptions, 
					params.getTallies(), pvrOption, 
					units, null, wpm);
		}
		
		//Two steps: (1) do up the tallies, (2) do the TMG formatting.
		//(1) up the tallies from vehicle data when tallies were not recorded
		if (!data.header.T.isRecording() && data.header.VV.contains(VehicleFieldsEnum.vclass))
		{
			// The rebuild must run before the export, so that the export's output has hourly
			// counts derived from vehicle classes.
			RebuildHourlyTalliesFromVehicles rebuild = new RebuildHourlyTalliesFromVehicles();
			rebuild.operate(data);
		}
		// (2) TMG formatting
		File tempDir = super.createTempDir(downloadInfo, wpm.getUser());
		// The output directory has to be set before operate, which writes the file returned below.
		export.options.setOutputDir(tempDir);
		export.operate(data);
		return export.getOutputFile();		
	}
	
	class TMGFormatDownload_Params extends DownloadableItemInfo
	{
		public int numberOfDays;
		public String card;
		public String stationID;
		private String _date;
		/**
		 * Holds the year, the month (January is 1) and the day in positions 0, 1 and 2. The
		 * getters return 0 for any position the date did not supply, so a date with only a year
		 * and a month gives day 0 and selects the month branch.
		 */
		private int ymd[] = new int[3];
		
		private TMGFormatDownload_Params()
		{
			super(MimeInfo.MIME_TXT,null,true);
			super.setRequiresUser(false);
		}
		
		public void setDate(String d)
		{	
			_date = d;
			ymd = RawFmtUtils.splitInt(d,'-');
		}
		@Override public String getFilename() { return null; } //TMG format makes its own filename
		public Configuration.Tally_options getTallies()
		{
			return (getOutput()==TMG2016MotorizedOutputType.PVF ? Configuration.Tally_options.none : Configuration.Tally_options.completehours);
		}
		public Configuration.Pvr_options getPVR()
		{
			return (getOutput()==TMG2016MotorizedOutputType.PVF ? Configuration.Pvr_options.all : Configuration.Pvr_options.none);
		}
		public boolean isDayOrMonth()
		{
			return (getDayOfMonth()>0);
		}
		public int getDayOfMonth()
		{
			return (ymd.length > 2 ? ymd[2] : 0);
		}
		public int getMonthJanEq1()
		{
			return (ymd.length > 1 ? ymd[1] : 0);
		}
		public int getYear()
		{
			return (ymd.length > 0 ? ymd[0] : 0);
		}
		public TMG2016MotorizedOutputType getOutput()
		{
			// Normalises card in place: a missing card becomes C, and matching uses the
			// upper-cased first letter. So p and w give PVF, c gives CLA, and anything else gives
			// VOL.
			if (card==null) card = "C";
			card = card.toUpperCase();
			if (card.startsWith("P"))
				return TMG2016MotorizedOutputType.PVF;
			else if (card.startsWith("W"))
				return TMG2016MotorizedOutputType.PVF;
			else if (card.startsWith("C"))
				return TMG2016MotorizedOutputType.CLA;
			else if (card.startsWith("V"))
				return TMG2016MotorizedOutputType.VOL;
			else
				return TMG2016MotorizedOutputType.VOL;
		}		

		private void setOptions(TMG2016MotorizedTrafficExport.TMASExportOptions result)
		{
			result.outputType = getOutput(); 
			result.stationID = stationID;
			result.use2001 = true; //legacy mode 2001
		}
		
	}	
	
}
