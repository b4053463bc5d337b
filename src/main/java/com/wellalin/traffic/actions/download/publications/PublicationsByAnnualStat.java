/*
 * Exports one annual statistic for every station as a table with one row per station and one
 * column per year, in CSV or DBF. getFile first maps each station's client ID to its site ID, then
 * queries publications from the start year to the current year, passing each station's record list
 * to PubFilter. PubFilter keeps one StationStatRecord for the current station and fills its year
 * cells as lists arrive. It writes that record out when the client ID changes and once more at
 * close, and every record shares the one writer, so rows come out in arrival order.
 */
package com.wellalin.traffic.actions.download.publications;

import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.actions.download.DownloadableItem;
import com.wellalin.traffic.actions.download.DownloadableItemInfo;
import com.wellalin.traffic.actions.download.MimeInfo;
import com.wellalin.traffic.common.PublicationStationRecordList;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.ps.PsSiteSearchKey;
import com.ixnovia.io.dbf.DBFField;
import com.ixnovia.io.dbf.DBFWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.HashMap;

public class PublicationsByAnnualStat extends DownloadableItem {

	public static final String STAT		= "stat";
	
	public PublicationsByAnnualStat() {
	}

	@Override
	protected File getFile(DownloadableItemInfo downloadInfo, WimnetProgressMeter meter) throws Exception {
		
		final int beginYear	= super.getRequest().assertInt("_yearfrom");
		// toYear is exclusive: with _yearfrom 2010 and _yearto 2013, the table has columns 2010,
		// 2011 and 2012.
		final int toYear	= super.getRequest().getParameter("_yearto", TimeUtils.currentYear());
		final String stat	= super.getRequest().getParameter(STAT);
		final MimeInfo mi	= MimeInfo.fromName(super.getRequest().getParameter("_format"));
		
		final int countStations = super.getService().getPs().getPsSite().numberOfSites(null, null);
		meter.action("Getting stations", countStations);
		// Stations missing from this map get no row in the output.
		final HashMap<String, Integer> stationIdMap = this.getSiteOwnerMapping();
		
		meter.setProgressTarget(countStations);
		meter.setAddProgressUpdatesToHistory(false);
		meter.action("Getting publications", countStations);
		final File result = 
			super.createTempFile("." + mi.getExtension(), super.getRequest().getUser());
		PubFilter filter = 
			new PubFilter(mi, beginYear, toYear, result, stationIdMap, meter);
		try{
			// The query always runs up to the current year, not toYear, so years at or past toYear
			// are skipped by the filter.
			super.getService().getPs().getPsPublications().queryYears(
					beginYear, TimeUtils.currentYear(), stat, false, filter);
		}finally{
			// Closing prints the last station's row and writes the file. It runs in finally, so
			// the writers are closed even when the query throws.
			filter.close();
		}
		return result;
	}

	@Override
	protected DownloadableItemInfo getInfo() throws Exception {
		MimeInfo mi	= MimeInfo.fromName(super.getRequest().getParameter("_format"));
		// The download name is the requested statistic followed by "_statistic", with the
		// extension of the requested format.
		return new DownloadableItemInfo(MimeInfo.MIME_ZIP, super.getRequest().getParameter(STAT) + "_statistic", mi.getExtension(), true, true, true);
	}
	
	private static class PubFilter extends VehicleFilter{
		
		private MimeInfo		format;
		private StationStatRecord 		record;
		private int						beginYear, endYear;
		private PrintWriter 			pw = null;
		private DBFWriter				dbfWriter = null;
		private File					result;
		private HashMap<String, Integer> site_OwnerMap;
		/**
		 * This is false while the station being received has no site ID, so its lists are dropped
		 * and no row is printed for it.
		 */
		private boolean					printRecord = true;
		private boolean					headerPrinted = false;
		private WimnetProgressMeter.MeterCounter 			meter;	
		
		public PubFilter(MimeInfo format, int beginYear, int endYear, File result, HashMap<String, Integer> site_OwnerMap, WimnetProgressMeter wpm) throws Exception{
			
			this.format = format;
			this.beginYear = beginYear;
			this.endYear = endYear;
			this.result = result;
			this.site_OwnerMap = site_OwnerMap;
			// Each list that reaches the end of doFilterOther adds one to this counter.
			this.meter = wpm.createCounter(1000);
			
			switch(format){
			
				case MIME_CSV:	
					pw = new PrintWriter(result);
					// Starts with a placeholder record whose null client ID marks that no station
					// has been seen yet.
					this.record = new StationStatRecordCSV(-1, null, beginYear, endYear, this.pw);
					break;
				case MIME_DBF:					
					dbfWriter = new DBFWriter();
					// There are two fixed columns plus one text column per year; for 2010 to 2013
					// that is 2 + 3 = 5 fields.
					DBFField[] fields = new DBFField[2 + endYear - beginYear];
					fields[0] = DBFField.createIntField("site_id");
					fields[1] = DBFField.createStringField("clientid", 64);
					for(int idx = 0; idx < endYear - beginYear; idx++){
						fields[idx + 2] = DBFField.createStringField(Integer.toString(beginYear + idx), 64);
					}
					dbfWriter.setFields(fields);
					this.record = new StationStatRecordDbf(-1, null, beginYear, endYear, this.dbfWriter);
					break;
				default:
					// Any format other than CSV or DBF is reported through
					// downloadFormatUnavailable.
					ThrowWimnetException.downloadFormatUnavailable(format.name());
					this.record = null;
			}
		}

		public boolean doFilterOther(Object obj) throws Exception {
			PublicationStationRecordList sprl = (PublicationStationRecordList)obj;

			// A new client ID ends the previous station, whose row is printed only if it had a
			// site ID. A station's row is therefore complete only when all its lists arrive in one
			// consecutive run.
			if(!sprl.getClientID().equals(this.record.clientId)){
				
				if(this.record.clientId != null){
					if(this.printRecord)
						this.record.print();
				}else if(!this.headerPrinted){
					this.record.printHeader();
					this.headerPrinted = true;
				}
				
				// An unknown client ID leaves the old record in place with printRecord false, so
				// that record is neither printed again nor filled.
				if(this.site_OwnerMap.get(sprl.getClientID()) == null){
					this.printRecord = false;
					return false;
				}
				this.record = this.record.createNew(this.site_OwnerMap.get(sprl.getClientID()), sprl.getClientID(), this.beginYear, this.endYear);
				
				this.printRecord = true;
			}
			
			
			for(int idx = 0; idx < sprl.size(); idx++){
				// A year outside the range is skipped.
				final int yearIdx = sprl.getAnnualRec(idx).getYear() - beginYear;
				if(yearIdx < 0 || yearIdx >= this.record.stats.length)
					continue;
				// Cells hold the overall value as text, and a year with no list stays null.
				this.record.stats[yearIdx] = Double.toString(sprl.getAnnualRec(idx).getOverallValue());
			}
			this.meter.add();
			return true;
		}
		
		protected void doClose() throws Exception {
			switch(this.format){

				case MIME_CSV:
					// the writer is closed below, after the last record
					break;
				case MIME_DBF:
					// No client ID change follows the last station, so its row is added here,
					// before the whole table is written to the result file.
					if (this.printRecord && this.record.clientId != null)
						this.record.print();
					final FileOutputStream os = new FileOutputStream(this.result);
					try{
						dbfWriter.write(os);
					}finally{
						dbfWriter.close();
					}
					break;
				default:
					break;
			}
			
			// flush last record
			if (this.pw != null){
				if (this.printRecord && this.record.clientId != null)
					this.record.print();
				this.pw.flush();
				this.pw.close();
			}
		}
	}

	/**
	 * Builds a map from client ID to site ID over all stations; when two stations share a client
	 * ID, the one seen last wins.
	 */
	private HashMap<String, Integer> getSiteOwnerMapping() throws Exception{
		HashMap<String, Integer> result = new HashMap<String, Integer>();
		StationHashMapFilter f	= new StationHashMapFilter(result);
		super.getService().getPs().getPsSite().getStations(PsSiteSearchKey.ALL, null, false, false, -1, f);
		return result;
	}
	
	private static class StationHashMapFilter extends VehicleFilter{
		
		private HashMap<String, Integer> map;
		
		public StationHashMapFilter(HashMap<String, Integer> map){
			this.map = map;
		}
		
		@Override
		public boolean doFilterOther(Object obj) throws Exception {
			// Objects other than stations are rejected and not added to the map.
			if(obj instanceof TrafficMonitoringStation){
				return this.doFilter((TrafficMonitoringStation)obj);
			}
			return false;
		}
		
		public boolean doFilter(TrafficMonitoringStation tms) throws Exception {
			this.map.put(tms.getClientID(), tms.getId());
			return true;
		}
	}
	
	/**
	 * Holds one station's row: its site ID, client ID and one text cell per year, from beginYear
	 * up to but not including endYear.
	 */
	abstract static class StationStatRecord{
		protected int 					siteId;
		protected String				clientId;
		protected String[]				stats;
		protected int					beginYear;
		
		/**
		 * The last argument is the shared writer, which each subclass casts and keeps.
		 */
		private StationStatRecord(int siteId, String clientId, int beginYear, int endYear, Object obj){
			this.clientId = clientId;
			this.beginYear = beginYear;
			this.siteId = siteId;
			this.stats = new String[endYear - beginYear];
		}
		
		public abstract void print() throws Exception;
		
		public abstract void printHeader();
		
		/**
		 * Starts the next station's row on the same writer as this one.
		 */
		public abstract StationStatRecord createNew(int siteId, String clientId, int beginYear, int endYear);
	}
	
	private static class StationStatRecordDbf extends StationStatRecord{

		private DBFWriter writer;
		
		public StationStatRecordDbf(int siteId, String clientId, int beginYear,
				int endYear, Object obj) {
			super(siteId, clientId, beginYear, endYear, obj);
			this.writer = (DBFWriter)obj;
		}

		@Override
		public StationStatRecordDbf createNew(int siteId, String clientId, int beginYear,
				int endYear) {
			return new StationStatRecordDbf(siteId, clientId, beginYear, endYear, this.writer);
		}
		
		@Override
		public void print() throws Exception {
			
			Object[] values = new Object[2 + this.stats.length];
			values[0] = siteId;
			values[1] = this.clientId;
			for(int idx = 0; idx < this.stats.length; idx++){
				// Years with no value are written as "N/A".
				values[idx + 2] = this.stats[idx] == null ? "N/A" : this.stats[idx];
			}
			
			this.writer.addRecord(values);
		}

		/**
		 * The DBF column names are already set when PubFilter creates the writer, so there is
		 * nothing to print here.
		 */
		@Override
		public void printHeader() {
		}
		
	}
	
	private static class StationStatRecordCSV extends StationStatRecord {

		private PrintWriter pw;
		
		public StationStatRecordCSV(int siteId, String clientId, int beginYear,
				int endYear, Object obj) {
			super(siteId, clientId, beginYear, endYear, obj);
			this.pw = (PrintWriter)obj;
		}

		@Override
		public StationStatRecord createNew(int siteId, String clientId, int beginYear,
				int endYear) {
			return new StationStatRecordCSV(siteId, clientId, beginYear, endYear, this.pw);
		}
		
		@Override
		public void print(){
			final char delim = ',';
			this.pw.print(this.siteId);
			this.pw.print(delim);
			this.pw.print(this.clientId);
			for(String s : super.stats){
				pw.print(delim);
				if(s != null){
					pw.print(s);
				}else{
					pw.print("N/A");
				}
			}
			pw.println();
		}
		
		public void printHeader(){
			final char delim = ',';
			this.pw.print("site_id");
			this.pw.print(delim);
			this.pw.print("site_ownerid");
			for(int idx = 0; idx < super.stats.length; idx++){
				this.pw.print(delim);
				// Year headings are derived from beginYear and the number of cells, for example
				// 2010, 2011, 2012.
				this.pw.print(super.beginYear + idx);
			}
			this.pw.println();
		}
	}
}
