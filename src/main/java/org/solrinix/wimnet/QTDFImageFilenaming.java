/*
 * Builds the relative path of a vehicle image from a site name, a capture time, a plate, a
 * confidence value and an optional coordinate. The two set methods fill these fields. The outer
 * toString writes the site and time folders and the image type prefix, and the nested
 * QTDFImageFilename writes the comma-separated file name from the same time.
 */
package org.solrinix.wimnet;

import solvedex.traffic.formats.CoordinateObject;
import solvedex.traffic.formats.LatLongCoordinate;
import solvedex.traffic.formats.RawFmtUtils;
import solvedex.traffic.formats.TimedObject;

/**Image file path for a captured vehicle image:
 * SiteName/yyyyMMdd/HHm0/ followed by the captured image type and
 * ddMMyyyy,HHmmssSS,plate,confidence,latitude,longitude.jpg
 * The minutes folder is truncated to tens of minutes.
 */
public class QTDFImageFilenaming implements TimedObject,CoordinateObject {
	
	public String SiteName;
	public long time;
	public CapturedImageData capturedData=CapturedImageData.w;
	
	public final QTDFImageFilename fileName=new QTDFImageFilename(this);
	
	public void set(String stationID, double lat, double lng) { this.SiteName=stationID;
		this.fileName.coordinate.latitude=lat; this.fileName.coordinate.longitude=lng;
	}
	public  void set(long time, String LP,int confidence,CapturedImageData c) {
		this.time=time;
		this.fileName.Plate=LP;
		this.fileName.Cn=confidence;
		this.capturedData=c;
	}
	@Override
	public String toString() {
		StringBuilder result=new StringBuilder();
		if ( SiteName!=null) {result.append(SiteName); result.append('/'); }
		result.append( RawFmtUtils.simpleDateFormat("yyyyMMdd").format(time));
		result.append('/');
		// The minute folder keeps the tens digit and forces the units to 0, so 14:37 gives "1430".
		String timeStr=RawFmtUtils.simpleDateFormat("HHmm").format(time);
		result.append( timeStr.substring(0, 3));
		result.append('0');
		result.append('/');
		
		// The type name is joined to the file name with no separator, so the name begins with "w"
		// followed directly by the day digits.
		result.append(capturedData.name());
		result.append(fileName.toString());
		return result.toString();
	}
	
	@Override
	public long getTime() { return time; }
	
	@Override
	public LatLongCoordinate getCoordinate() {  return fileName.coordinate; }

	public static class QTDFImageFilename {
		final QTDFImageFilenaming parent;
		public String Plate;
		public int Cn;
		public final LatLongCoordinate coordinate=new LatLongCoordinate();
		private QTDFImageFilename(QTDFImageFilenaming p) { parent=p; }
		@Override
		public String toString() {
			StringBuilder result=new StringBuilder();
			result.append( RawFmtUtils.simpleDateFormat("ddMMyyyy").format(parent.getTime()));
			result.append(',');
			// Cutting HHmmssSSS to eight characters keeps hundredths of a second, so 14:37:05.289
			// gives "14370528".
			String timeStr=RawFmtUtils.simpleDateFormat("HHmmssSSS").format(parent.getTime());
			result.append( timeStr.substring(0,8));
			result.append(',');
			if ( Plate!=null) result.append(Plate);
			result.append(',');
			result.append(Cn);
			result.append(',');
			// With no coordinate, the single extra comma leaves both fields empty, so the name
			// ends ",,.jpg" after the confidence.
			if ( coordinate.isSet() ) {
				result.append(coordinate.latitude);
				result.append(',');
				result.append(coordinate.longitude);
			} else result.append(',');
			result.append(".jpg");
			return result.toString();
		}
	}

	/**Captured image type, used as the file name prefix. */
	public static enum CapturedImageData {
		w,
		n,
		p
	}
}
