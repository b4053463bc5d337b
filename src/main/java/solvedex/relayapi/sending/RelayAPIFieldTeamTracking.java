/*
 * Reports field-team vehicle activity to the relay service. newStoreVehicleMessage binds a vehicle
 * ID to a StoreMessage. Its sendActivity posts the activity parameters to the service URL followed
 * by /vanman/ and that vehicle ID, as a file upload when a file is given and as a plain post
 * otherwise.
 */
package solvedex.relayapi.sending;

import solvedex.relayapi.SupplyChainConnection;

import java.io.File;
import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class RelayAPIFieldTeamTracking {

	private final SupplyChainConnection conn;
	
	public RelayAPIFieldTeamTracking(SupplyChainConnection conn) {
		this.conn = conn;
	}
		
	public StoreMessage newStoreVehicleMessage(String vehicleID) {
		return new StoreMessage(conn, vehicleID);	
	}
	
	public class StoreMessage {
		
		private final SupplyChainConnection conn;
		private final String vehicleID;
		
		public StoreMessage(SupplyChainConnection conn, String vehID) {
			this.conn = conn;
			this.vehicleID = vehID;
		}
		
		public SupplyChainResponse sendActivity(String time, String activityID, File f, Properties properties) throws Exception {
			
			Map<String,Object> params = new HashMap<String,Object>();
			
			// Properties are copied first, so an activityid or time property is replaced by the
			// arguments below.
			for(Object key : properties.keySet()) {		
				params.put(key.toString(), properties.getProperty(key.toString()));
			}			
			
			params.put("activityid", activityID);
			params.put("time", time);
				
			// An empty header map is used here, not the connection's headers.
			Map<String, String> headers = new HashMap<String,String>();
			
			Iterable<HttpCookie> inputCookies = new ArrayList<HttpCookie>();
			SupplyChainResponse response = null;
			if(f!=null)
				response = conn.transport.postFile(inputCookies, "file", f, getFieldTeamTracking(vehicleID), params, headers);
			else
				response = conn.transport.post(inputCookies, getFieldTeamTracking(vehicleID), params, headers);

			return response;
		}
		
	    /**
	     * Example: vehicle V7 gives the service URL followed by /vanman/V7.
	     */
	    private String getFieldTeamTracking(String vehicleID){
	    	StringBuilder result = new StringBuilder(conn.service.URL);
	    	result.append("/vanman/");
	    	result.append(vehicleID);
	    	return result.toString();	
	    }
	}	

}
