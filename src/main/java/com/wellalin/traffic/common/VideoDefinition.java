/*
 * Describes one uploaded video recording: its survey, station, start time and length, file
 * details, uploader and coordinates. The recording covers the half-open window from fromTime to
 * getToTime. toMap and fromProperties use the same keys, so a definition can be written out and
 * read back, except videoID, which neither of them handles.
 */
package com.wellalin.traffic.common;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class VideoDefinition implements NameDescriptionInterface {

	public String videoID;				// unique ID of uploaded record
	public int surveyID;                // survey or configuration ID
	public String stationID;	        // refers to 'DataSource'
	public long fromTime;				// Unix time (millisec)
	/**
	 * Private, so it changes only through setDurationSeconds or fromProperties; getDuration and
	 * getToTime read it.
	 */
	private long durationMSec;			// length of record (millisec)
	public String format;				// avi, mpg etc
	public long fileSize;				// bytes
	public String originalFilename;		// Optional
	public long uploadedAt;				// time of uploading
	public String uploadedBy;			// user id
	

	public VideoDefinition(int surveyID, String stationID) {
		this.surveyID = surveyID;
		this.stationID = stationID;
	}

	@Override
	public String getId() {
		return videoID;
	}
	@Override
	public String getDescription() {
		return "Video uploaded by "+uploadedBy;
	}

		
	/**
	 * For example, fromTime 1000 and a 5000 ms duration give 6000.
	 */
	public long getToTime() {
		return fromTime + durationMSec;
	}
	
	public long getDuration() {
		return durationMSec;
	}
	
	/**
	 * 90,000 ms gives 1.5 minutes.
	 */
	public double getDurationMins() {
		return getDuration() / 60000.0;
	}

	/**
	 * secs * 1000 is computed in int before it is widened, so the result is exact only up to
	 * 2,147,483 seconds.
	 */
	public void setDurationSeconds(int secs) {
		durationMSec = secs * 1000;
	}

	/**
	 * The start is included and the end excluded, so a time equal to getToTime falls outside.
	 */
	public boolean isValidTime(long timeMsecs) {
		return (timeMsecs>=fromTime && timeMsecs<getToTime());
	}
	
	/**
	 * File.length returns 0 for a file that does not exist, and the size is then recorded as zero.
	 */
	public void setUploadInformation(String _uploadedBy, File rawDataFile){
		uploadedBy = _uploadedBy;
		uploadedAt = System.currentTimeMillis(); // now
		fileSize = rawDataFile.length();
		originalFilename = rawDataFile.getName();
	}
		
	public boolean hasVideoRaw() {
		return ( originalFilename!=null && originalFilename.length() > 0 );
	}	

	public final StationCoordinates coordinates = new StationCoordinates();
	
	/**
	 * A null format, filename or uploader is left out; the other fields, including the
	 * coordinates, are always written as strings.
	 */
	public Map<String, String> toMap() {
		Map<String, String> result = new HashMap<String, String>();
		result.put( "surveyid", Integer.toString(this.surveyID) );
		result.put( "stationid", this.stationID );
		result.put( "fromtime", Long.toString(this.fromTime) );
		result.put( "duration", Long.toString(this.durationMSec) );
		if( format!=null ) result.put( "format", format );
		result.put( "filesize", Long.toString(this.fileSize) );
		if( originalFilename != null ) {
			result.put( "filename", originalFilename );
		} 
		result.put( "uploadedat", Long.toString(this.uploadedAt) );
		if( uploadedBy != null ) result.put( "uploadedby", uploadedBy );
		result.put( "lat", Double.toString(coordinates.latitude) );
		result.put( "lng", Double.toString(coordinates.longitude) );
		return result;
	}
	
	/**
	 * Every numeric key is required: a missing one reaches parseInt, parseLong or parseDouble as
	 * null and throws. Missing text keys leave their fields null.
	 */
	public static VideoDefinition fromProperties( Properties inputs ) throws Exception {
		VideoDefinition result = 
			new VideoDefinition(
				Integer.parseInt( inputs.getProperty("surveyid") ), 
				inputs.getProperty("stationid"));

		result.fromTime = Long.parseLong( inputs.getProperty("fromtime") );
		result.durationMSec = Long.parseLong( inputs.getProperty("duration") );
		result.format = inputs.getProperty("format");
		result.fileSize = Long.parseLong( inputs.getProperty("filesize") );
		result.originalFilename = inputs.getProperty("filename");
		
		result.uploadedAt = Long.parseLong( inputs.getProperty("uploadedat") );
		result.uploadedBy = inputs.getProperty("uploadedby");
		
		result.coordinates.latitude = Double.parseDouble( inputs.getProperty( "lat" ) );
		result.coordinates.longitude = Double.parseDouble( inputs.getProperty( "lng" ) );
		
		return result;
	}
	
}
