/*
 * Asks the relay service to delete stored content: deleteContent posts the content path as the
 * single gcpath parameter to the connection's delete endpoint, with the connection's headers.
 */
package solvedex.relayapi.sending;

import solvedex.relayapi.SupplyChainConnection;

import java.util.HashMap;
import java.util.Map;

public class DeleteData {

	private final SupplyChainConnection conn;

	protected DeleteData(SupplyChainConnection conn) {
		this.conn = conn;	
	}
	
	public SupplyChainResponse deleteContent(String gcpath) throws Exception {
		StringBuilder endpoint = conn.getDeleteEndpoint();
		
		HashMap<String,Object> params = new HashMap<String,Object>();
		params.put("gcpath", gcpath);
		
		Map<String,String> headers = conn.newHeaders();
		
		SupplyChainResponse result = conn.transport.post(null, endpoint.toString(), params, headers);
		return result;
	}
	
}
