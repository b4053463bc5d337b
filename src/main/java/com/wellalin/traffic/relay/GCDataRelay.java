/*
 * Declares a closeable relay that lists, downloads and claims files in a remote package and posts
 * content or GCF files to it, with every remote call keyed by a chain id, security key and
 * reference id. The implementation here needs init before any other call.
 */
package com.wellalin.traffic.relay;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetServiceImpl;

import solvedex.relayapi.ContentDataFile;
import solvedex.traffic.formats.StationID;

import java.io.File;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

public interface GCDataRelay extends AutoCloseable {

	void init(WimnetServiceImpl communityService) throws Exception;
	String getCountryCode();
	
	String getTrackPackageUrl(String chainID, String securityKey, String referenceID, String stationIDUppercase,String fmt) throws Exception;
	List<ContentDataFile> listAllInPackage(String chainID, String securityKey, String referenceID) throws Exception ;
	/**
	 * Fetches the unclaimed files that pass both the name and year filters, claims each one with
	 * claimTag, and returns local records; targetSubDirs maps a geo id and file name to a
	 * subfolder, or to null for downloadDir itself.
	 */
	List<GCDataRelayFile> downloadAndClaim(String chainID,String securityKey, 
			String referenceID,int claimTag, File downloadDir, 
			BiFunction<String, String, String> targetSubDirs,	
			Function<String, Boolean> filterName, Function<Integer, Boolean> filterYear,
			WimnetProgressMeter meter) throws Exception;
	
	/**
	 * Both postContentFile overloads return the remote error message; this one dates the file by
	 * year only, the next by a millisecond timestamp.
	 */
	String postContentFile(String chainID, String securityKey, 
			File f, StationID stationID,int fileYear, String referenceID) throws Exception;
	String postContentFile(String chainID, String securityKey, 
			File f, StationID stationID,long fileDate, String referenceID) throws Exception;
	String postGCF(String chainID, String securityKey, 
			File gcf, String referenceID) throws Exception;
}
