/*
 * Builds a text download of the heaviest axles recorded at one station, split into consecutive
 * windows a whole number of days long. getFile reads the request into HWLInputParams and gets the
 * station's logging positions. It then calls getResults, which asks a top-axle consumer for each
 * position in each window, merges those lists, sorts them by mass from heaviest down, trims them
 * to topNumber and keys each list by its window start. HighestAxleLoadsIO writes every list to one
 * temp file as comma-separated rows, using the user's preferred date format.
 */
package com.wellalin.traffic.actions.download;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;
import com.wellalin.traffic.ps.PsVehicle;
import com.wellalin.traffic.ps.PsVehicle_AxleInVeh;

import java.io.File;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class HighestWheelLoadsDownload extends DownloadableItem{

	@Override
	protected DownloadableItemInfo getInfo() throws Exception {
		return new DownloadableItemInfo(MimeInfo.MIME_TXT, "highest_axle_loads", false);
	}

	@Override
	protected File getFile(DownloadableItemInfo downloadInfo, WimnetProgressMeter wpm) throws Exception {
		HWLInputParams params = new HWLInputParams();

		// When no "number" parameter is given, at most 10 axles are kept per window.
		params.topNumber = super.getRequest().getParameter("number", 10);
		params.stationId = super.getRequest().assertString("siteid"); 
		// "_datefrom" is required; "_dateto" and "inc" are optional, and setDates decides the real
		// window size from them.
		params.setDates(super.getRequest().assertString("_datefrom"), super.getRequest().getParameter("_dateto"), super.getRequest().getParameter("inc", 1));

		TrafficMonitoringStation station = getService().getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID, params.stationId, true);
		// getResults queries each logging position separately for every window.
		int[] locids = station.getLoggingPositions().toArray();
		
		final User user = super.getRequest().getUser();
		
		HashMap<Long, List<PsVehicle_AxleInVeh>> results = getResults(user, params, locids, wpm.createCounter(1));
		
		final File resultFile = super.createTempFile(downloadInfo);
		
		// get the user's date format and the axle load writer
		final SimpleDateFormat writerSDF = TimeUtils.simpleDateFormat(WimnetWebHelper.getUserPrefs(user).getDateFormat());
		final HighestAxleLoadsIO writer = new HighestAxleLoadsIO(writerSDF);
				
		// write to file
		writer.print(resultFile, results.values().iterator());
		
		return resultFile;
	}
	
	/**
	 * Walks windows from params.dateFrom in steps of params.inc days while the window start is
	 * before params.dateTo, so the last window can run past dateTo. For example, days 0 to 5 with
	 * inc 2 give windows starting at days 0, 2 and 4, and the last one covers days 4 to 6.
	 */
	private HashMap<Long, List<PsVehicle_AxleInVeh>> getResults(User user, HWLInputParams params, int[] locids, WimnetProgressMeter.MeterCounter meter) throws Exception{
		final HashMap<Long, List<PsVehicle_AxleInVeh>> result = new HashMap<Long, List<PsVehicle_AxleInVeh>>();

		// The consumer is closed in the finally block even when a query throws.
		final PsVehicle.HighestAxleLoadConsumer halc = getService().getPs().getPsVehicle().getTopAxleLoadsConsumer(user, params.topNumber);
		try{
			// Works on a copy, so the add() calls at the end of each window leave params.dateFrom
			// unchanged.
			Calendar dateFrom = TimeUtils.newCalendar(params.dateFrom.getTimeInMillis());

			// go through each increment creating a list of top axles.
			// and store it in the map.
			while(dateFrom.getTimeInMillis() < params.dateTo.getTimeInMillis()){
				List<PsVehicle_AxleInVeh> allAxles = new ArrayList<PsVehicle_AxleInVeh>();

				// end of this increment.
				Calendar dateTo = TimeUtils.newCalendar(dateFrom.getTimeInMillis());
				dateTo.add(Calendar.DATE, params.inc);

				// get the list of top axles for this increment of all locids and store it.
				for(int locId:locids){
					List<PsVehicle_AxleInVeh> axles = halc.getTopAxles(locId, dateFrom.getTimeInMillis(), dateTo.getTimeInMillis());
					allAxles.addAll(axles);
				}
				// capping the list length to the top number.
				Collections.sort(allAxles, new AxleInVehComparator());
				if(allAxles.size() > params.topNumber){
					allAxles = allAxles.subList(0, params.topNumber);
				}
				
				// store the list keyed by the increment start
				result.put(dateFrom.getTimeInMillis(), allAxles);

				// increment...
				dateFrom.add(Calendar.DATE, params.inc);
				meter.add();
			}
		}finally{
			halc.close();
		}		
		return result;
	}

	/**
	 * Holds the request values; both dates are parsed with the fixed pattern yyyy/MM/dd.
	 */
	class HWLInputParams{
		SimpleDateFormat sdf = TimeUtils.simpleDateFormat("yyyy/MM/dd");
		int topNumber = 10;
		int inc = 1;
		String stationId;
		Calendar dateFrom;
		Calendar dateTo;
		
		/**
		 * @param _dateTo if this parameter doesn't parse, this is replaced by value of inc in days.
		 */
		public void setDates(String _dateFrom, String _dateTo, int inc) throws Exception{
			// dateTo defaults to dateFrom plus inc days. When parsing _dateTo throws, the
			// exception is swallowed and this.inc stays 1. For example, no _dateto with inc 7
			// gives dateTo at dateFrom plus 7 days but seven one-day windows in getResults.
			dateFrom = TimeUtils.newCalendar(sdf.parse(_dateFrom).getTime());
			dateTo = TimeUtils.newCalendar(dateFrom.getTimeInMillis());
			dateTo.add(Calendar.DATE, inc);
			try{
				dateTo = TimeUtils.newCalendar(sdf.parse(_dateTo).getTime()); 
				this.inc = inc; 
			}catch(Exception e){}
		}		
	}
	
	/**
	 * Writes one row per axle: index, date, location id, vehicle id, axle id and mass, each
	 * followed by a comma. The index restarts at 0 for every window's list.
	 */
	class HighestAxleLoadsIO{
		private SimpleDateFormat sdf;
		private HighestAxleLoadsIO(SimpleDateFormat sdf){
			this.sdf = sdf;
		}
		private void println(PrintWriter out, int index, PsVehicle_AxleInVeh axle){
			out.print(index); out.print(',');
			out.print(sdf.format(new Date(axle.vehicleDate))); out.print(',');
			out.print(axle.locId); out.print(',');
			out.print(axle.vehicleId);out.print(',');
			out.print(axle.axleId); out.print(',');
			out.print(axle.getMass()); out.print(',');
			out.println();
			// Flushes after every row.
			out.flush();			
		}
		
		public void print(PrintWriter out, List<PsVehicle_AxleInVeh> axles){
			for(int i=0;i<axles.size();i++){
				println(out, i, axles.get(i));
			}
		}
		
		public void print(File file, List<PsVehicle_AxleInVeh> axles) throws Exception{
			PrintWriter out = new PrintWriter(file);
			try{
			print(out, axles);
			}finally{
				out.close();
			}
		}
		
		/**
		 * Writes all lists through one PrintWriter, which is closed in finally even if writing
		 * fails.
		 */
		public void print(File file, Iterator<List<PsVehicle_AxleInVeh>> axles) throws Exception{
			PrintWriter out = new PrintWriter(file);
			try{
				while(axles.hasNext()){
					print(out, axles.next());
				}
			}finally{
				out.close();
			}
		}
	}
	
	class AxleInVehComparator implements Comparator<PsVehicle_AxleInVeh>{
		@Override
		public int compare(PsVehicle_AxleInVeh o1, PsVehicle_AxleInVeh o2) {
			// The arguments are swapped so the sort runs from heaviest to lightest mass.
			return Double.compare(o2.getMass(), o1.getMass());
		}
	}
}
