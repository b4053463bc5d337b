/*
 * Builds an annual publication download for one site group and the year in the request, either as
 * a zipped shapefile of station points or as a CSV of per-lane values. getFile reads the request
 * into an inputs holder, creates the temp file and hands both to the chosen format constant. That
 * constant streams records from the publication store through a VehicleFilter subclass. The
 * shapefile path gathers points in memory and zips them at the end, while the CSV path writes each
 * lane row as it arrives and closes the writer once the query returns.
 */
package com.wellalin.traffic.actions.download.publications;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.actions.download.DownloadableItem;
import com.wellalin.traffic.actions.download.DownloadableItemInfo;
import com.wellalin.traffic.actions.download.MimeInfo;
import com.wellalin.traffic.common.AnnualPublicationLaneRecord;
import com.wellalin.traffic.common.AnnualPublicationStationRecord;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.ps.PsPublications;
import com.wellalin.traffic.ps.PsSite;
import com.wellalin.traffic.publish.PublishedAnnualRecord;
import com.wellalin.traffic.publish.ResultNotPublishedException;
import com.ixnovia.apputils.Nullifier;
import com.ixnovia.io.StringTool;
import com.ixnovia.io.Zipper;
import com.ixnovia.io.dbf.DBFField;
import com.ixnovia.io.shp.ESRIShapefileWriter;
import com.ixnovia.io.shp.ShapefileRecordList;
import com.ixnovia.io.shp.shapes.Point;

import java.io.File;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

public class PublicationsAnnualDownloadBySiteGroup extends DownloadableItem {

	@Override
	protected File getFile(DownloadableItemInfo downloadInfo,
			WimnetProgressMeter wpm) throws Exception {
		PublicationsAnnualDownloadBySiteGroupInputs in = new PublicationsAnnualDownloadBySiteGroupInputs();
		String siteGroup = super.getRequest().assertString("sgname");
		in.sg = super.getService().getPs().getPsSitegroup().getSiteGroup(siteGroup);
		in.year = super.getRequest().assertInt("year");
		in.properties = StringTool.split(super.getRequest().getParameter("stats"), ',');
		
		// not essential
		try {
			// A missing or unknown "f" value is swallowed and leaves the shp default from the
			// inputs holder, so the format is never null when execute is called.
			in.fmt = PublicationsAnnualDownloadBySiteGroupFmt.valueOf(super.getRequest().getParameter("f"));
		} catch (Exception e) {
		}
		File download = super.createTempFile(downloadInfo);
		download.createNewFile();
		in.fmt.execute(in, download, super.getService().getPs().getPsPublications(), super.getService().getPs().getPsSite());
		return download;	
	}

	static class PublicationsAnnualDownloadBySiteGroupInputs{
		SiteGroup sg;
		int year;
		String[] properties;
		PublicationsAnnualDownloadBySiteGroupFmt fmt = PublicationsAnnualDownloadBySiteGroupFmt.shp;
	}

	@Override
	protected DownloadableItemInfo getInfo() throws Exception {
		PublicationsAnnualDownloadBySiteGroupFmt fmt = PublicationsAnnualDownloadBySiteGroupFmt.shp;
		String siteGroup = "";
		// If sgname is read but "f" is not a valid constant, the name is kept and only the format
		// falls back to shp.
		try {
			siteGroup = super.getRequest().getParameter("sgname");
			fmt = PublicationsAnnualDownloadBySiteGroupFmt.valueOf(super.getRequest().getParameter("f"));
		} catch (Exception e) {
		}
		// The extension comes from the format: shp overrides ext to give "zip", and csv gives
		// "csv" through name(), while the MIME type passed is zip in both cases.
		return new DownloadableItemInfo(MimeInfo.MIME_ZIP, "group_" + siteGroup, fmt.ext(), true, false, true);
	}

	enum PublicationsAnnualDownloadBySiteGroupFmt {
		shp{
			@Override
			public void execute(PublicationsAnnualDownloadBySiteGroupInputs in,
					File output, PsPublications pubs, PsSite psSite) throws Exception {
				// The writer gets the temp file's folder and name, and the four columns built here
				// must line up with the four-element array filled for each record in
				// FilterAnnualStatsToShpFile.
				ESRIShapefileWriter writer = new ESRIShapefileWriter(output.getParent(), output.getName(), toDBFFields(in.properties));
				FilterAnnualStatsToShpFile filter = new FilterAnnualStatsToShpFile(in.properties, writer);
				pubs.getPublicationByStationGroup(in.sg, in.year, in.properties, false, filter);
				// Only after the query has fed every record does write produce the shapefile parts
				// and zip them into the output file.
				filter.write(output);
			}

			private DBFField[] toDBFFields(String[] stats) throws Exception{
				DBFField[] result = new DBFField[4];
				result[0] = DBFField.createStringField("stationid", 32);
				result[1] = DBFField.createIntField("aadt");
				result[2] = DBFField.createIntField("reviewstat");
				result[3] = DBFField.createStringField("comment", 64);
				return result;
			}

			@Override
			public String ext() {
				return "zip";
			}
		},
		csv{
			@Override
			public void execute(PublicationsAnnualDownloadBySiteGroupInputs in,
					File output, PsPublications pubs, PsSite psSite) throws Exception {
				final PrintWriter out = new PrintWriter(output);
				ReceivePubsData filter = new ReceivePubsData(psSite, out);
				try{
					// Each station record passed to the filter becomes one CSV row per lane, and
					// the finally block closes the writer even if the query throws.
					pubs.getRecords(in.sg.getName(), in.year, null, new int[0], false, filter);
				}finally{
					out.close();
				}
			}
		};

		/**
		 * csv relies on this to return "csv", while shp overrides it.
		 */
		public String ext(){
			return this.name();
		}
		
		public abstract void execute(PublicationsAnnualDownloadBySiteGroupInputs in,
				File output, PsPublications pubs, PsSite psSite) throws Exception;
	}
	
	/**
	 * Writes the CSV rows, and because the constructor prints the header, the header always comes
	 * before any lane row.
	 */
	static class ReceivePubsData extends VehicleFilter{
		final PrintWriter out;
		/**
		 * Cache of logging positions by location id, so each location is fetched from PsSite only
		 * once.
		 */
		final Map<Integer, LoggingPosition> locs = new HashMap<Integer, LoggingPosition>();
		
		private PsSite psSite;
		
		ReceivePubsData(PsSite psSite, PrintWriter out){
			this.out = out;
			this.psSite = psSite;
			this.println(this.toHeader());
		}
		
		@Override
		protected boolean doFilterOther(Object object) throws Exception {
			AnnualPublicationStationRecord rec = (AnnualPublicationStationRecord) object;
			for (AnnualPublicationLaneRecord r : rec){
				this.println(r);
			}
			return true;
		}
		
		/**
		 * A failed lookup is swallowed and returns null without being cached, so the next lane
		 * with the same id tries again.
		 */
		private LoggingPosition get(int locid) throws Exception {
			LoggingPosition loc = this.locs.get(locid);
			if (loc == null){
				try{
					loc = this.psSite.getLoggingPosition(locid);
					this.locs.put(locid, loc);
				}catch(Exception e){
				}
			}
			return loc;
		}
		
		private void println(AnnualPublicationLaneRecord lane) throws Exception {
			LoggingPosition loc = this.get(lane.locid);
			// There are twenty cells, in the same order as toHeader: id, year, station, direction,
			// lane, property, annual value, twelve months and accuracy.
			final Object[] fields = new Object[20];
			int i = 0;
			fields[i++] 	= lane.id;
			fields[i++] 	= lane.year;
			fields[i++] 	= lane.getStationId();
			if (loc != null){
				fields[i++] = loc.getDirectionTo();
				fields[i++] = loc.getLane();
			}else{
				i++; // leave direction blank
				i++; // leave lane index blank
			}
			fields[i++] 	= lane.property;
			fields[i++] 	= lane.value;
			for (int m = 0; m < 12; m++){
				final double mValue = lane.getMonthValue(m);
				// A NaN month leaves its cell null, but i still advances so that later columns
				// keep their positions.
				if (Double.isNaN(mValue) == false){
					fields[i] 	= mValue;
				}
				i++; 				
			}
			fields[i++] 	= lane.accuracy;
			this.println(fields);
		}
		
		private void println(final Object[] fields){
			this.out.println(this.toString(fields));
		}
		
		private Object[] toHeader(){
			final Object[] result = new Object[20];
			int i = 0;
			result[i++] = "id";
			result[i++] = "year";
			result[i++] = "stationid";
			result[i++] = "dircode";
			result[i++] = "lanecode";
			result[i++] = "statcode";
			result[i++] = "annualvalue";
			// Months are zero-padded, so the headers run from m01 to m12.
			for (int m = 1; m <= 12; m++){
				StringBuilder _m = new StringBuilder("m");
				if (m < 10){
					_m.append('0');
				}
				_m.append(m);
				result[i++] = _m.toString();
			}
			result[i++] = "accuracyrating";
			return result;
		}
		
		private String toString(final Object[] fields){
			final char DELIM = ',';
			StringBuilder result = new StringBuilder();
			for (int i = 0; i < fields.length; i++){
				if (i > 0){
					result.append(DELIM);
				}
				result.append(Nullifier.notNull(fields[i]));
			}
			return result.toString();
		}
	}
	
	static class FilterAnnualStatsToShpFile extends VehicleFilter{

		private ESRIShapefileWriter writer;
		private ShapefileRecordList list;
		private String[] properties;
		
		public FilterAnnualStatsToShpFile(String[] properties, ESRIShapefileWriter writer){
			this.properties = properties;
			this.writer = writer;
			this.list = new ShapefileRecordList();
		}
		
		/**
		 * Each published record becomes one point, and its four DBF values match the fields from
		 * toDBFFields.
		 */
		protected boolean doFilterOther(Object object) throws Exception {
			PublishedAnnualRecord asRec = (PublishedAnnualRecord)object;
			// The point is built from element 1 of getLatLng first and element 0 second.
			Point point = new Point(asRec.getStation().getLatLng()[1], asRec.getStation().getLatLng()[0]);
			Object[] dbfStats = new Object[4];
			dbfStats[0] = asRec.getClientID();
			double value = 0.0;
			try{
				// Only the first requested stat fills the value column. An unpublished result
				// keeps 0.0, a NaN is stored as 0, and other values are truncated, so 1234.7 is
				// stored as 1234.
				value =  asRec.getAnnualResult(properties[0]);
			} catch (ResultNotPublishedException e) {
				
			}
			if (Double.isNaN(value) == false){
				dbfStats[1] = (int)value;
			} else{
				dbfStats[1] = 0;
			}
			// The reviewstat column holds the accuracy for "aadt", whatever stat filled the value
			// column.
			dbfStats[dbfStats.length - 2] = asRec.getAnnualAccuracy("aadt");
			String comment = "";
			try{
				// The comment comes from the first entry of getAnnualResults(-1). An empty array
				// keeps the empty string, and longer text is cut to 63 characters.
				comment = asRec.getAnnualResults(-1)[0].comment;
				if(comment!= null && comment.length() > 63)
					comment =comment.substring(0, 63);
				} catch (ArrayIndexOutOfBoundsException e) {
				}
			dbfStats[dbfStats.length - 1] = comment;
			point.setDBFData(dbfStats);
			this.list.add(point);
			
			return true;
		}
		
		public void write(File f) throws Exception{
			// writeAll returns the files the writer produced, and these are zipped into the
			// download file.
			Zipper.zipList(this.writer.writeAll(this.list), f.getAbsolutePath());
		}
	}
}
