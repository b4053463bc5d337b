/*
 * Changes one field of stored content. updateContent posts the field name and new value to an edit
 * URL built from the service URL, the connection's chain ID and the content uid. updateGeoID
 * applies it to the geo_id field.
 */
package solvedex.relayapi.sending;

import solvedex.relayapi.SupplyChainConnection;

import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class UpdateData {

	private final SupplyChainConnection conn;
	
	protected UpdateData(SupplyChainConnection conn) {
		this.conn = conn;	
	}
	
	/**
	 * Example: uid 42 gives the service URL, then /edit/, the chain ID and /42.
	 */
	private StringBuilder getEditEndpoint(long uid) {
		StringBuilder result = new StringBuilder(conn.service.URL);
		result.append("/edit/");
		result.append(conn.chainID);
		result.append("/");
		result.append(uid);
		return result;
	}	
	
	public SupplyChainResponse updateContent(long uid, String fieldName, String newValue) throws Exception {
		StringBuilder endpoint = getEditEndpoint(uid);
		Map<String, String> headers = conn.newHeaders();
		HashMap<String,Object> params = new HashMap<>();
		params.put("fieldname", fieldName);
		params.put("fieldvalue", newValue);
		Iterable<HttpCookie> inputCookies = new ArrayList<HttpCookie>();
		return conn.transport.post(inputCookies, endpoint.toString(), params, headers);		
	}

	public SupplyChainResponse updateGeoID(long uid, String newValue) throws Exception {
		return updateContent(uid, "geo_id", newValue);
	}

}
