/*
 * Looks up the road and city nearest a latitude/longitude by calling a reverse-geocoding web
 * service and reading its JSON reply. init must run before getNearest, because getNearest reads
 * the state and API key from the program options that init stores. getNearest builds the query
 * URL, getJSONObject fetches and parses the response over GET, and the first entry of the
 * StreetAddresses array fills the returned result.
 */
package com.wellalin.traffic.thirdparty.tamu;

import com.wellalin.traffic.ApplicationCustomizationFactory;
import com.wellalin.traffic.Configuration;
import com.wellalin.traffic.Configuration_ProgramOptions;
import com.wellalin.traffic.CustomLinearReferencingService;
import com.ixnovia.io.HttpUtils;
import com.ixnovia.io.StringTool;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class TAMUGeoservicesReferencingService implements CustomLinearReferencingService {

	/**
	 * Set only by init; getNearest dereferences it, so calling getNearest before init throws a
	 * NullPointerException.
	 */
	private Configuration_ProgramOptions progOpts;
	
	@Override
	public String getExtensionName() {
		return "Linear Referencing";
	}

	@Override
	public String getExtensionDescription() {
		return "TAMU Geoservices";
	}

	@Override
	public boolean isExtended() {
		return true;
	}

	@Override
	public void init(final Configuration conf,
			final ApplicationCustomizationFactory factory) throws Exception {
		this.progOpts = conf.getProgramOptions();
	}
	
	@Override
	public LRSResult getLRS(final String lrsID, final double measureKm)
			throws Exception {
		return null;
	}

	@Override
	public double getMeasure(final String lrsID, final double[] latlong)
			throws Exception {
		return 0.0;
	}

	@Override
	public LRSResult getNearest(final double[] latLongHeight,
			final double toleranceMeters) throws Exception {
		
		LRSResult result = new LRSResult();
		// The LRS config holds the state and the API key in that order, separated by '|'; with
		// fewer than two parts an empty result is returned and no request is made.
		String[] state_apikey = StringTool.split(progOpts.getLRSConfig(), '|');
		if(state_apikey.length<2) return result;
		
		String urlStub = "http://geoservices.tamu.edu/Services/ReverseGeocoding/WebService/v04_01/Rest/?state=" + state_apikey[0] + "&apikey=" + state_apikey[1] + "&format=json&notStore=true&version=4.01";
		// Index 0 is sent as lat and index 1 as lon; the height element is not sent, and the
		// doubles use Java's default number formatting.
		String urlAddress = urlStub + "&lat=" + latLongHeight[0] + "&lon=" + latLongHeight[1];
		JSONObject json = this.getJSONObject(urlAddress, true);	// always uses get request
		
		Object StreetAddresses = json.get("StreetAddresses");
		// If the key is absent or not an array, the result is returned empty instead of failing.
		if(StreetAddresses instanceof JSONArray){
			JSONArray arr = (JSONArray)StreetAddresses;
			for(final Iterator it = arr.iterator(); it.hasNext();){
				JSONObject addr = (JSONObject) it.next();
				Object StreetAddress = addr.get("StreetAddress");
				Object City = addr.get("City");
				// A missing field is stored as null rather than as the text "null".
				result.setRoad(StreetAddress!=null ? StreetAddress.toString() : null);
				result.setCity(City!=null ? City.toString() : null);
				break;// process the first address only
			}
		}
		return result;
	}

	@Override
	public double[] getLatLongHeight(final String lrsID, final double measureKm)
			throws Exception {
		return null;
	}

	/**
	 * true sends a GET and false a POST, both with null as the second argument; the reply must be
	 * a JSON object at top level or the cast throws a ClassCastException, and the stream is closed
	 * in finally whether parsing succeeds or throws.
	 */
	private JSONObject getJSONObject(final String url, final boolean getOrPost) throws Exception{
		InputStreamReader isr = null;
		HttpUtils http = new HttpUtils();
		InputStream in = getOrPost ? http.get(url, null) : http.post(url, null);
		try{
			JSONParser parser = new JSONParser();
			isr = new InputStreamReader(in);
			JSONObject obj = (JSONObject) parser.parse(isr);
			return obj;
		}finally{
			isr=null;
			in.close();
		}
	}
}
