/*
 * Describes one file to upload: its location type, its upper-cased location ID, optional date
 * parts and optional coordinates, which PostData.postContent turns into request parameters. Unset
 * year, month and day stay 0, and unset hour and minute stay -1.
 */
package solvedex.relayapi.sending;

import java.io.File;
import java.time.LocalDate;

public class SupplyChainFile {

	public final File file;
	public final String geoType;
	public final String geoID;
	
	public SupplyChainFile(File f, String geoType, String geoID) {
		this.file = f;
		this.geoType = geoType;
		// A null ID stays null, which createAsGCF relies on.
		this.geoID = geoID!=null ? geoID.toUpperCase() : null;
	}
	
	public int year;
	public int monthJanEq1;
	public int day;
	
	public static SupplyChainFile createAsDay(File f, String stationID, LocalDate day, Double lat, Double lng) throws Exception {
		SupplyChainFile result = new SupplyChainFile(f, "station", stationID);
		result.lat = lat;
		result.lng = lng;
		if (day!=null) {
			result.year = day.getYear();
			result.monthJanEq1 = day.getMonthValue();
			result.day = day.getDayOfMonth();
		}
		return result;
	}
	
	public static SupplyChainFile createAsGCF(File f) throws Exception {
		SupplyChainFile result = new SupplyChainFile(f, "station", null);
		return result;
	}
	
	/**
	 * Takes a zero-based month, so 0 becomes monthJanEq1 1.
	 */
	public static SupplyChainFile createAsMonth(File f, String stationID, int year, int monthJanEq0, Double lat, Double lng) throws Exception {
		SupplyChainFile result = new SupplyChainFile(f, "station", stationID);
		result.lat = lat;
		result.lng = lng;
		result.year = year;
		result.monthJanEq1  = monthJanEq0+1;
		return result;
	}

	public int hour = -1;
	public int minute = -1;
		
	public Double lat;
	public Double lng;

	public void setDate(LocalDate date) {
		this.year = date.getYear();
		this.monthJanEq1 = date.getMonthValue();
		this.day = date.getDayOfMonth();
	}
	
	public boolean hasCoordinates() {
		// A latitude of exactly 0 counts as no coordinates, so such a point sends no lat or lng.
		return lat!=null && lng!=null && lat!=0;
	}
	
}
