/*
 * Defines the HTTP layer that the sending classes reach through a connection's transport field.
 * Each request method takes cookies, a target URL, form parameters and headers, and returns a
 * SupplyChainResponse. postFile also attaches one file under the given field key, and download
 * also writes to a destination file.
 */
package solvedex.relayapi.sending;

import com.ixnovia.io.HttpUtils;

import java.io.File;
import java.net.HttpCookie;
import java.util.Map;

public interface GCRelayTransport {

	/**
	 * Receives configuration values and the HTTP helper that the implementation works with.
	 */
	public void init(Map<String,String> initConfig, HttpUtils http) throws Exception;
	
	public SupplyChainResponse postFile(Iterable<HttpCookie> inputCookies, String fileFieldKey, File postedFile, String baseURL, Map<String,? extends Object> params, Map<String,String> headers) throws Exception;

	public SupplyChainResponse post(Iterable<HttpCookie> inputCookies, String baseURL, Map<String,? extends Object> params, Map<String,String> headers) throws Exception;
	
	public SupplyChainResponse get(Iterable<HttpCookie> inputCookies, String baseURL, Map<String,? extends Object> params, Map<String,String> headers) throws Exception;

	SupplyChainResponse download(Iterable<HttpCookie> inputCookies, String baseURL, Map<String,Object> params, Map<String,String> headers, File destinationFile) throws Exception;

}
