/*
 * Queries a relay through a SupplyChainConnection for delivery and file listings, claims files or
 * deliveries, and downloads them. Each call builds an endpoint from the connection, may add a
 * claimtag parameter, and sends the request through conn.transport. The JSON reply is parsed with
 * SimpleJSONParser into ContentDataFile, DataPackage or OperationResult objects, and listing
 * methods close the reply stream after parsing. Downloads resolve target names against a
 * directory, reject names that escape it, and skip files that already have content.
 */
package solvedex.relayapi.receiving;

import com.ixnovia.apputils.CopyUtils;
import com.ixnovia.io.json.SimpleJSONParser;

import solvedex.relayapi.ContentDataFile;
import solvedex.relayapi.ContentDataFileList;
import solvedex.relayapi.DataPackage;
import solvedex.relayapi.SupplyChainConnection;
import solvedex.relayapi.sending.SupplyChainResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class TrackRequest
{
	private final SupplyChainConnection conn;
	protected TrackRequest(SupplyChainConnection conn)
	{
		this.conn = conn;
	}
	
	/**
	 * Accepts every file; used when a caller gives no filter.
	 */
	static class NoFilter implements Function<ContentDataFile, Boolean>
	{
		@Override
		public Boolean apply(ContentDataFile t)
		{
			return true;
		}
	}

	public ContentDataFileList getUnclaimedInPackage(String deliveryRef, int claimTag) throws Exception
	{
		return getUnclaimedInPackage(deliveryRef, claimTag,new NoFilter());
	}
	/**
	 * Fetches all unclaimed files for the tag, then keeps on the client those whose delivery_ref
	 * matches ignoring case and that pass the filter; a null or empty deliveryRef returns the
	 * whole unclaimed list without applying the filter.
	 */
	public ContentDataFileList getUnclaimedInPackage(String deliveryRef, int claimTag, Function<ContentDataFile, Boolean> filter) throws Exception
	{
		ContentDataFileList files = getUnclaimed(null, claimTag);
		if(deliveryRef==null||deliveryRef.length()==0)
		{
			return files;
		}
		ContentDataFileList result = new ContentDataFileList();
		for(ContentDataFile cdf: files)
		{
			if(deliveryRef.equalsIgnoreCase(cdf.delivery_ref))
			{
				if(filter.apply(cdf))
				{
					result.add(cdf);
				}
			}
		}
		return result;
	}
	/**
	 * Lists every file from the track "/all" endpoint, parsed from the reply's "files" array.
	 */
	public ContentDataFileList getAllInPackage(String deliveryRef) throws Exception
	{
		StringBuilder endpoint = this.conn.getTrackEndpoint();
		endpoint.append("/all");
		HashMap<String,Object> params = new HashMap<String, Object>();
		Map<String, String> headers = this.conn.newHeaders();
		List<HttpCookie> nocookies = null;
		SupplyChainResponse response = conn.transport.get(nocookies, endpoint.toString(), params, headers);
		ContentDataFileList result = new ContentDataFileList();;
		parseContentDataFiles_SimpleJson(response.in,result);
		return result;
	}
	/**
	 * Builds the track link for a station within a delivery.
	 * @param packageID
	 * @param stationIDUppercase
	 * @param fmt appended as the "f" query parameter when not null
	 * @return the link
	 */
	public StringBuilder getAllInStationLink(String packageID, String stationIDUppercase, String fmt)
	{
		StringBuilder result = this.conn.getTrackEndpoint();
		result.append("/deliveryref/");
		result.append(packageID);
		result.append("/station/");
		result.append(stationIDUppercase);
		// Example: packageID "P1", station "ST" and fmt "json" append
		// "/deliveryref/P1/station/ST?f=json" to the track endpoint; values are appended as given.
		if(fmt!=null)
		{
			result.append("?f=");
			result.append(fmt);
		}
		return result;
	}
	public ContentDataFileList getAllInStation(String packageID, String stationIDUppercase) throws Exception
	{
		// A null format keeps the query string off the request URL.
		StringBuilder endpoint = getAllInStationLink(packageID, stationIDUppercase, null);
		
		HashMap<String,Object> params = new HashMap<String, Object>();
		Map<String, String> headers = this.conn.newHeaders();
		List<HttpCookie> nocookies = null;
		SupplyChainResponse response = conn.transport.get(nocookies, endpoint.toString(), params, headers);
		ContentDataFileList result = new ContentDataFileList();;
		parseContentDataFiles_SimpleJson(response.in,result);
		return result;
	}
	public ContentDataFileList getUnclaimed(String filter, int claimTag) throws Exception
	{
		StringBuilder endpoint = this.conn.getTrackEndpoint();
		endpoint.append("/unclaimed");
		// The filter text is appended directly to the path, so it must carry its own separator.
		if(filter!=null)
		{
			endpoint.append(filter);
		}
		Map<String,Object> params = createParams(claimTag);
		Map<String, String> headers = this.conn.newHeaders();
		List<HttpCookie> nocookies = null;
		SupplyChainResponse response = conn.transport.get(nocookies, endpoint.toString(), params, headers);
		ContentDataFileList result = new ContentDataFileList();
		parseContentDataFiles_SimpleJson(response.in, result);
		return result;
	}
	/**
	 * Posts gcpath and the tag to the claim endpoint; a missing reply stream leaves result false
	 * with a fixed message, while a reply is read as JSON with "result" and "message".
	 */
	public OperationResult claimFile(String gcpath, int claimTag) throws Exception
	{
		StringBuilder endpoint = this.conn.getClaimEndpoint();
		Map<String,Object> params = createParams(claimTag);
		params.put("gcpath", gcpath);
		Map<String, String> headers = this.conn.newHeaders();
		List<HttpCookie> nocookies = null;
		SupplyChainResponse response = conn.transport.post(nocookies, endpoint.toString(), params, headers);
		OperationResult result = new OperationResult();
		if(response.in!=null)
		{
			parseResponse_SimpleJson(CopyUtils.copyToUTF8String(response.in), result);
		}
		else
		{
			result.message = "No response from relay";
		}
		return result;
	}
	/**
	 * Parses a claim-style JSON reply from any stream; a null stream gives a result of false with
	 * no message.
	 */
	public static OperationResult convertMessage(InputStream in) throws Exception
	{
		OperationResult result = new OperationResult();
		if(in!=null)
		{
			parseResponse_SimpleJson(CopyUtils.copyToUTF8String(in), result);
		}
		return result;
		
	}
	private Map<String,Object> createParams(int claimTag)
	{
		HashMap<String,Object> params = new HashMap<String, Object>();
		// Negative tags, such as -1, send no claimtag parameter; 0 and above are sent as given.
		if(claimTag>-1)
		{
			params.put("claimtag", claimTag);
		}
		return params;
	}
	/**
	 * Returns the raw post reply, so the caller reads its stream or error.
	 */
	public SupplyChainResponse claimDelivery(String deliveryRef, int claimTag) throws Exception
	{
		StringBuilder endpoint = this.conn.getClaimEndpoint();
		Map<String,Object> params = createParams(claimTag);
		params.put("delivery_ref", deliveryRef);
		
		Map<String, String> headers = this.conn.newHeaders();
		SupplyChainResponse response = conn.transport.post(null, endpoint.toString(), params, headers);
		return response;
	}
	/**
	 * Filters the full delivery list on the client by DataPackage.hasUnclaimed for the tag.
	 */
	public List<DataPackage> getUnclaimedDeliveries(int claimTag) throws Exception
	{
		List<DataPackage> all = getAllDeliveries();
		ArrayList<DataPackage> result = new ArrayList<DataPackage>();
		for(DataPackage p : all)
		{
			if(p.hasUnclaimed(claimTag))
			{
				result.add(p);
			}
		}
		return result;
	}
	public List<DataPackage> getAllDeliveries() throws Exception
	{
		StringBuilder endpoint = this.conn.getTrackEndpoint();
		endpoint.append("/deliveryref");
		
		HashMap<String,Object> params = new HashMap<String, Object>();
		Map<String, String> headers = this.conn.newHeaders();
		SupplyChainResponse response = conn.transport.get(null, endpoint.toString(), params, headers);
		List<DataPackage> result = new ArrayList<DataPackage>();
		parseDataPackages_SimpleJson(response.in,result);
		return result;
	}
	private void parseDataPackages_SimpleJson(InputStream in, List<DataPackage> result) throws Exception
	{
		// The reply must be an object with a "records" array; a missing array throws when its size
		// is read.
		Map obj = SimpleJSONParser.parseObject(in,null);
		try
		{
			List records = (List)obj.get("records");
			for(int i=0;i<records.size();i++)
			{
				DataPackage v = parseDataPackage_SimpleJson((Map)records.get(i));
				result.add(v);
			}
		}
		finally
		{
			in.close();
		}
	}
	
	public static ContentDataFileList parseContentDataFiles_SimpleJson(File f) throws Exception
	{
		// Parsing touches no connection, so a TrackRequest with a null connection is enough here.
		TrackRequest tr = new TrackRequest(null);
		ContentDataFileList result = new ContentDataFileList();
		FileInputStream fis = new FileInputStream(f);
		try
		{
			tr.parseContentDataFiles_SimpleJson(fis,result);
		}
		finally
		{
			fis.close();
		}
		return result;
	}
	
	private void parseContentDataFiles_SimpleJson(InputStream in, List<ContentDataFile> result) throws Exception
	{
		Map obj = SimpleJSONParser.parseObject(in,null);
		try
		{
			// Files come from the "files" array; the stream is closed even when parsing fails.
			List records = (List)obj.get("files");
			for(int i=0;i<records.size();i++)
			{
				ContentDataFile v = parseContentDataFile_SimpleJson((Map)records.get(i));
				result.add(v);
			}
		}
		finally
		{
			in.close();
		}
	}
	
	public static ContentDataFile parseContentDataFile_SimpleJson(final Map<?,?> map)
	{
		final ContentDataFile result = new ContentDataFile();
		result.geo_type = (String)map.get("geo_type");

		result.geo_id = (String)map.get("geo_id");
		result.delivery_ref = (String)map.get("delivery_ref");
		result.time_request = (Number)map.get("time_request");
		result.time_sent = (Number)map.get("time_sent");
		// Claim times fill three slots: slot 0 from "time_claim", and slots 1 and 2 from
		// "time_claim1" and "time_claim2"; absent keys leave null.
		result.time_claim[0] = (Number)map.get("time_claim");
		for (int claimTagID = 1; claimTagID < 3; ++claimTagID)
		{
			result.time_claim[claimTagID] = (Number)map.get("time_claim"+claimTagID);
		}
		result.file_name = (String)map.get("file_name");
		result.file_length = (Number)map.get("file_length");
		result.file_label = (String)map.get("file_label");
		result.file_type = (String)map.get("file_type");
		result.file_date = (String)map.get("file_date");
		result.mime = (String)map.get("mime");
		result.latitude = (Number)map.get("latitude");
		result.longitude = (Number)map.get("longitude");
		result.state = (String)map.get("state");
		result.download_key = (String)map.get("download_key");
		result.cents = (Number)map.get("cents");
		result.recipient_rating = (Number)map.get("recipient_rating");
		result.recipient_comment = (String)map.get("recipient_comment");
		result.gcpath = (String)map.get("gcpath");
		result.send_seq = (Number)map.get("send_seq");
		// Only label_TD comes from the reply; the other label fields are set to zero.
		result.label.SC = 0;
		result.label.VV = 0;
		result.label.TC = 0;
		result.label.TD = (String)map.get("label_TD");
		result.label.SR = 0L;
		result.label.T = 0;
				
		return result;
	}
	private DataPackage parseDataPackage_SimpleJson(Map v)
	{
		DataPackage result = new DataPackage();
		// delivery_ref, total and claimed must be present, since they are dereferenced directly;
		// claimed1 and claimed2 are optional and leave their slot untouched when absent.
		result.ID = v.get("delivery_ref").toString();
		result.total = ((Number)v.get("total")).intValue();
		result.claimed_by_tag[0] = ((Number)v.get("claimed")).intValue();
		for(int claimTag=1;claimTag<3;claimTag++)
		{
			Number n = (Number)v.get("claimed"+claimTag);
			if(n!=null)
			{
				result.claimed_by_tag[claimTag] = n.intValue();
			}
		}
		return result;
	}
	public SupplyChainResponse deliverPackage(String deliveryRef, boolean addClaimed, boolean addUnClaimed, File directory, int claimTag) throws Exception
	{
		
		StringBuilder endpoint = this.conn.getDeliverEndpoint();
		endpoint.append("/reference/");
		endpoint.append(deliveryRef);
				
		Map<String,Object> params =  createParams(claimTag);
		
		Map<String, String> headers = this.conn.newHeaders();
		// The temp file is named from the delivery reference plus a unique part with a .zip
		// suffix. It lives in directory, or in the system temp directory when directory is null.
		// It is created before the download and returned in resultFile.
		File resultFile = File.createTempFile(deliveryRef+"_", ".zip", directory);
		SupplyChainResponse result = conn.transport.download(null, endpoint.toString(), params, headers, resultFile);
		result.resultFile = resultFile;
		return result;
	}
	/**
	 * Downloads files in order and stops after the first response the callback rejects; an
	 * exception from a download ends the loop and propagates.
	 */
	public void downloadAll(Iterable<ContentDataFile> files, File targetDir, Function<SupplyChainResponse, Boolean> callback) throws Exception
	{
		for(ContentDataFile f : files)
		{
			SupplyChainResponse scr = download(f, targetDir);
			if(!callback.apply(scr))
			{
				break;
			}
		}
	}
	public SupplyChainResponse download(ContentDataFile f, File targetDir) throws Exception
	{
		StringBuilder endpoint = conn.getDownloadEndpoint(f.gcpath);
		HashMap<String, Object> params = new HashMap<String, Object>();
		Map<String, String> headers = conn.newHeaders();
		File resultFile = new File(targetDir, f.file_name);
		// Checked before any request, so a file_name such as "../x" is rejected rather than
		// written outside targetDir.
		if(!isInsideDirectory(targetDir, resultFile))
		{
			throw new Exception("File name outside target directory: "+f.file_name);
		}
		SupplyChainResponse result=null;
		// A file with content is kept and reported through result.error instead of being
		// downloaded; a zero-length file is downloaded again.
		if(resultFile.exists()&&resultFile.length()!=0)
		{
			result = new SupplyChainResponse();
			result.error = new Exception("File exists");
		}
		else
		{
			result = conn.transport.download(null, endpoint.toString(), params, headers, resultFile);
		}
		
		result.resultFile = resultFile;
		return result;
	}
	
	private static boolean isInsideDirectory(File dir, File file) throws IOException
	{
		// Canonical paths resolve ".." segments before comparing; a null dir means the current
		// working directory, and the target must lie strictly below it, so targetDir itself is
		// rejected.
		Path base = (dir != null ? dir : new File("")).getCanonicalFile().toPath();
		Path target = file.getCanonicalFile().toPath();
		return target.startsWith(base) && !target.equals(base);
	}
	
	private static void parseResponse_SimpleJson(String msg, OperationResult result) throws Exception
	{
		// No text counts as success.
		if(msg==null)
		{
			result.result = true;
			return;
		}
		Map obj = SimpleJSONParser.parseObject(msg.toCharArray());
		result.result = ((Boolean)obj.get("result")).booleanValue();
		result.message = (String)obj.get("message");
	}
	public static class OperationResult
	{
		public boolean result;
		public String message;
		@Override
		public String toString()
		{
			// Example: result true with message "File exists" prints "true File exists".
			if(this.message!=null)
			{
				return Boolean.toString(this.result)+" "+this.message;
			}
			return Boolean.toString(this.result);
		}
	}
}
