/*
 * Implements the relay on the solvedex supply-chain API, opening a new connection for each call
 * through a factory that init builds from the service's HTTP utilities and the organization's
 * country code. Listing and tracking only read from the package. downloadAndClaim downloads each
 * unclaimed file that passes the filters, claims it, and reports progress to the meter. The post
 * methods check that the local file exists and then return the response's error message. close
 * sets a flag that downloadAndClaim checks before each file.
 */
package com.wellalin.traffic.relay;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetServiceImpl;

import solvedex.relayapi.ContentDataFile;
import solvedex.relayapi.SupplyChainConnection;
import solvedex.relayapi.SupplyChainConnectionFactory;
import solvedex.relayapi.receiving.TrackRequest;
import solvedex.relayapi.sending.PostData;
import solvedex.relayapi.sending.SupplyChainFile;
import solvedex.relayapi.sending.SupplyChainResponse;
import solvedex.traffic.formats.StationID;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * Relay backed by the solvedex supply chain API; init must run before any other call, since the
 * connection factory is created there.
 */
public class GCDataRelayImpl implements GCDataRelay {

	/**
	 * Set by init and later read by getCountryCode.
	 */
	private WimnetServiceImpl service;
	
	private SupplyChainConnectionFactory instance;
	@Override
	public void init(WimnetServiceImpl svc) throws Exception {
		service = svc;
		instance = SupplyChainConnectionFactory.initDefault(
				service.newHttpUtils(), assertCountryCode());		
	}
	/**
	 * Fails init with an exception when the organization has no country code, so no factory is
	 * built.
	 */
	private String assertCountryCode() throws Exception {
		String result = getCountryCode();
		if (result==null) throwException("Country code not specified");
		return result;
	}
	
	@Override
	public String toString() {
		return "gcrelay";
	}
	@Override
	public String getCountryCode() {
		return service.getOrganization().countryCode2();
	}
	
	/**
	 * Cleared by close. A download loop that is running stops before its next file, and the files
	 * it already claimed stay claimed.
	 */
	private boolean continueRunning=true;
	@Override
	public void close() {
		continueRunning=false;
	}
	
	/**
	 * Accepts a listed file only when both the name filter and the year filter return true; both
	 * functions must be set before use.
	 */
	static class FilterContentByNameAndYear implements Function<ContentDataFile, Boolean>{
		Function<String, Boolean> filterName;
		Function<Integer, Boolean> filterYear;
		@Override
		public Boolean apply(ContentDataFile f) {
			return filterName.apply(f.file_name) && filterYear.apply(f.getFileYear()); 
		}
	}
	
	@Override
	public String getTrackPackageUrl(String chainID, String securityKey, 
			String referenceID, String stationIDUppercase,String fmt) throws Exception {
		SupplyChainConnection scc =newSupplyChainConnection(chainID, securityKey);
		TrackRequest track = scc.receive.newTrack();
		return track.getAllInStationLink(referenceID,	stationIDUppercase,fmt).toString();
	}
	
	@Override
	public List<ContentDataFile> listAllInPackage(String chainID, String securityKey, String referenceID) throws Exception {
		SupplyChainConnection scc =newSupplyChainConnection(chainID, securityKey);
		TrackRequest track = scc.receive.newTrack();
		List<ContentDataFile> files = track.getAllInPackage(referenceID);
		return files;
	}
	
	@Override
	public List<GCDataRelayFile> downloadAndClaim(String chainID, String securityKey, 
			String referenceID,int claimTag, File downloadDir, 
			BiFunction<String, String, String> targetSubDirs,		
			Function<String, Boolean> filterName, Function<Integer, Boolean> filterYear,
			WimnetProgressMeter meter) throws Exception {
		
		FilterContentByNameAndYear bigContentFilter = new FilterContentByNameAndYear();
		bigContentFilter.filterName = filterName;
		bigContentFilter.filterYear = filterYear;
		
		SupplyChainConnection scc =newSupplyChainConnection(chainID, securityKey);
		TrackRequest track = scc.receive.newTrack();
		
		// The filter is applied while the unclaimed files are listed, so files it rejects are
		// never downloaded or claimed.
		List<ContentDataFile> files = track.getUnclaimedInPackage(referenceID,claimTag,bigContentFilter);
		
		List<GCDataRelayFile> result = new ArrayList<GCDataRelayFile>();
		// With nothing to fetch, the result is returned before the meter is touched.
		if (files.size()==0) return result;
		int i = 0;
		meter.setProgressTarget(files.size());
		for(ContentDataFile f:files){
			if (!continueRunning) throwException("Shutdown");
			meter.action("Downloading", f.file_name);
			// Progress is reported before each download, so for 3 files the meter sees 0, 1 and 2,
			// against a target of 3.
			meter.progress(i);
			i++;
			File dir = downloadDir;
			String subFolder = targetSubDirs.apply(f.geo_id,f.file_name);
			// The subfolder name is upper-cased and created one level deep under downloadDir, and
			// the result of mkdir is ignored.
			if (subFolder!=null) {
				dir = new File(downloadDir,subFolder.toUpperCase());
				dir.mkdir();
			}
			// The file is downloaded and recorded before it is claimed. If the claim throws, the
			// exception ends the call and the list built so far is not returned.
			SupplyChainResponse dlResponse = track.download(f,dir);
			GCDataRelayFile ff = new GCDataRelayFile(f.geo_id, f.getFileYear(), dlResponse.resultFile);
			ff.subFolder = subFolder;
			result.add(ff);
			ff.claimResponse = track.claimFile(f.gcpath,claimTag);
		}
		
		return result;
	}
	@Override
	public String postContentFile(String chainID, String securityKey, 
			File f, StationID stationID,
			int year, String referenceID) throws Exception {
		assertFile(f);
		SupplyChainConnection scc =newSupplyChainConnection(chainID, securityKey);
		PostData poster = scc.send.newPost(referenceID);
		// The station's geo type name and value go with the file, and the year sets its date.
		SupplyChainFile scf = poster.newSimpleContentFile(f, stationID.geoType.name(), stationID.getValue(), year);
		SupplyChainResponse response = poster.postContent(scf);
		return response.getErrorMessage();
	}	
	
	@Override
	public String postContentFile(String chainID, String securityKey, 
			File f, StationID stationID,
			long date, String referenceID) throws Exception {
		assertFile(f);
		SupplyChainConnection scc =newSupplyChainConnection(chainID, securityKey);
		PostData poster = scc.send.newPost(referenceID);
		SupplyChainFile scf = poster.newSimpleContentFile(f, stationID.geoType.name(), stationID.getValue(), date);
		SupplyChainResponse response = poster.postContent(scf);
		return response.getErrorMessage();
	}	
	
	@Override
	public String postGCF(String chainID, String securityKey, 
			File gcf, String referenceID) throws Exception {
		assertFile(gcf);
		SupplyChainConnection scc =newSupplyChainConnection(chainID, securityKey);
		PostData poster = scc.send.newPost(referenceID);
		SupplyChainResponse response = poster.postGCF(gcf);
		return response.getErrorMessage();
	}
	/**
	 * Each call connects again with the same fixed client name and numeric string, and instance
	 * must already be set by init.
	 */
	private SupplyChainConnection newSupplyChainConnection(String chainID, String securityKey) throws Exception {
		return instance.connect(chainID, securityKey,"trafficserver",Integer.toString(176900));
	}
	/**
	 * Rejects a null or missing file before any connection is opened.
	 */
	private void assertFile(File f) throws Exception {
		if (f==null) throwException("File was null");
		if (!f.exists()) throwException("File does not exist "+f.getName());
	}
	
	private void throwException(String message) throws Exception {
		throw new Exception(message);
	}
}
