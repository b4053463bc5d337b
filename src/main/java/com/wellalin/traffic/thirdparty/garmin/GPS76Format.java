/*
 * Reads a tab-separated Garmin GPS76 waypoint export into a list of station coordinates.
 * getCoordinates walks the rows, toRec fills a GPS76DataRec column by column, parsePosition and
 * parseAlt turn the position and altitude text into numbers, and toCoordinates converts the record
 * to signed decimal degrees. Rows whose coordinates come out zero are kept only when the caller's
 * params ask for them.
 */
package com.wellalin.traffic.thirdparty.garmin;

import com.wellalin.traffic.actions.download.MimeInfo;
import com.wellalin.traffic.common.CoordinateReader;
import com.wellalin.traffic.common.StationCoordinates;
import com.ixnovia.io.DelimitedRecordSet;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GPS76Format implements CoordinateReader {
	@Override
	public final String getId() {
		return "garmingps76";
	}

	@Override
	public final int getMessageID() {
		return 2156;
	}
	
	@Override
	public final MimeInfo getMimetype() {
		return MimeInfo.MIME_TXT;
	}

	@Override
	public final String getExtension() {
		return getMimetype().getExtension();
	}

	@Override
	public List<StationCoordinates> getCoordinates(File file, CoordinateReader.CoordinateReaderParams params) throws Exception {
		ArrayList<StationCoordinates> result = new ArrayList<StationCoordinates>();

		DelimitedRecordSet drs = new DelimitedRecordSet();
		
		// Columns are tab-separated and the file carries no heading row, so toRec reads every
		// column by position.
		drs.setToken("\t");
		drs.setColumnheadings(false);
		drs.setWhitespaceLinesAtStart(5);
		
		// Loading happens before the try, so close runs only once the file has loaded.
		drs.load(file);
		try{
			
			// next returns -1 when the rows run out.
			while( drs.next() != -1 ) {
				GPS76DataRec rec = new GPS76DataRec();
				
				try {
					// A short row stops toRec partway: fields already read are kept and the rest
					// stay null or zero, so a row without a position still yields zero
					// coordinates.
					toRec(drs, rec);
				}catch( IndexOutOfBoundsException ie) {
					//example: only records Name, Position, Altitude and that's it, everything else is missing
				}
												
				StationCoordinates coord = toCoordinates(rec);
				// Zero-position rows, such as those left by a short row, are dropped unless
				// addIfZero is set.
				if( params.addIfZero || coord.notZero() )
					result.add(coord);
			}
		}finally {
			drs.close(); 
		}
		
		return result;
	}
	
	private void toRec(DelimitedRecordSet drs, GPS76DataRec rec) throws Exception {
		// The column order is fixed by i advancing after each read, so inserting or removing a
		// field shifts every later column.
		int i = 0;
	
		rec.Header = drs.getString(i++);
		rec.Name = drs.getString(i++);
		rec.Description = drs.getString(i++);
		rec.Type = drs.getString(i++);
		
		parsePosition(drs.getString(i++), rec);

		rec.AltitudeM = parseAlt(drs.getString(i++));
		rec.Depth = drs.getString(i++);
		rec.Proximity = drs.getString(i++);
		rec.Temperature = drs.getString(i++);
		rec.Display = drs.getString(i++);
		rec.Mode = drs.getString(i++);
		rec.Color = drs.getString(i++);
		rec.Symbol = drs.getString(i++);
		rec.Facility = drs.getString(i++);
		rec.City = drs.getString(i++);
		rec.State = drs.getString(i++);
		rec.Country = drs.getString(i++);
		rec.Date_Modified = drs.getString(i++);
		rec.Link = drs.getString(i++);
		rec.Categories = drs.getString(i++);
		
	}
	
	/**
	 * Expects text like "N47 36.123 W122 19.456": the first space at index 3 gives degrees 47 from
	 * index 1 to 3 and minutes 36.123 up to the second space, and the hemisphere letter sits right
	 * after that space, so the east-west degrees 122 start two past it. A
	 * StringIndexOutOfBoundsException from a malformed value is an IndexOutOfBoundsException and
	 * is swallowed by the caller, while a NumberFormatException leaves getCoordinates.
	 */
	private void parsePosition( String coord, GPS76DataRec rec ) {
		int pos1 = coord.indexOf(' ');
		int pos2 = coord.indexOf(' ', pos1+1);
		int pos3 = coord.indexOf(' ', pos2+1);

		rec.Position_NS.DIR = coord.charAt(0);
		rec.Position_NS.degrees = Integer.parseInt(coord.substring(1, pos1));
		rec.Position_NS.min_sec = Double.parseDouble(coord.substring(pos1+1, pos2));
		rec.Position_EW.DIR = coord.charAt(pos2+1);
		rec.Position_EW.degrees = Integer.parseInt(coord.substring(pos2+2, pos3));
		rec.Position_EW.min_sec = Double.parseDouble(coord.substring(pos3+1));
	}
	public StationCoordinates toCoordinates( GPS76DataRec rec ) {
		StationCoordinates result = new StationCoordinates();
		result.ID = rec.Name;
		result.altitude = rec.AltitudeM;
		
		// Any letter other than N, including the unset default of a short row, negates the
		// latitude.
		result.latitude = rec.Position_NS.DIR == 'N' ? rec.Position_NS.toDecimalDegrees() : - rec.Position_NS.toDecimalDegrees(); 
		// Western longitudes are negative, e.g. W122 30.0 gives -122.5.
		result.longitude = rec.Position_EW.DIR == 'E' ? rec.Position_EW.toDecimalDegrees() : - rec.Position_EW.toDecimalDegrees(); 
		
		return result;
	}

	/** 
	 * parse the altitude from Garmin GPS76
	 * example value: 311.8 M
	 * */
	private double parseAlt( String value ) {
		// "311.8 M" is cut at the space to give 311.8; a value with no space is parsed whole.
		int pos = value.indexOf(' ');
		if( pos > -1 )
			return Double.parseDouble(value.substring(0, pos));
		return Double.parseDouble(value);
	}

	class GPS76DataRec {
		public String Header;

		public String Name;
		public String Description;
		public String Type;
		final public CoordFormat Position_NS = new CoordFormat();
		final public CoordFormat Position_EW = new CoordFormat();
		
		public double AltitudeM;
		public String Depth;
		public String Proximity;
		public String Temperature;
		public String Display;
		public String Mode;
		public String Color;
		public String Symbol;
		public String Facility;
		public String City;
		public String State;
		public String Country;
		public String Date_Modified;
		public String Link;
		public String Categories;
	}
	class CoordFormat {
		/**
		 * min_sec is decimal minutes: degrees 47 and 36.123 give 47 + 36.123/60 = 47.60205.
		 */
		public double toDecimalDegrees() {
			return degrees + min_sec / 60;
		}
		char DIR;
		int degrees;
		double min_sec;
	}

}
