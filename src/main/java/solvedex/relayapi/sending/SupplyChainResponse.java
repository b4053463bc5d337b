/*
 * Carries a request's outcome: an input stream, a result file or an error.
 */
package solvedex.relayapi.sending;

import solvedex.relayapi.impl.GCRelayPostResponse;

import java.io.File;
import java.io.InputStream;

public class SupplyChainResponse {
		
	public InputStream in;
	public File resultFile;
	
	public Exception error;
	
	public String getErrorMessage() {
		if (error==null) {
			return null;
		}
		
		// Relay post failures report the relay's response text rather than the exception message.
		if (error instanceof GCRelayPostResponse.GCRelayPostResponseException) {
			GCRelayPostResponse.GCRelayPostResponseException e = (GCRelayPostResponse.GCRelayPostResponseException)error;
			return e.response.toString();
		}
		
		return error.getMessage();		
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();		
		
		if (resultFile!=null) {
			result.append(resultFile.getName());
		}
		
		String message = getErrorMessage();
		if (message!=null) {
			if (result.length()>0) {
				result.append(" ");
			}
			result.append(message);
		}
		
		// Example: result file a.txt with message bad gives "a.txt bad"; with neither it gives an
		// empty string.
		return result.toString().trim();	
	}

}
