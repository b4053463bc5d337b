/*
 * Hands out a new post, delete or update helper on each call, all sharing this one connection;
 * post helpers also carry a delivery reference.
 */
package solvedex.relayapi.sending;

import solvedex.relayapi.SupplyChainConnection;

public class RelayAPISend {

	private final SupplyChainConnection conn;
	
	public RelayAPISend(SupplyChainConnection conn) {
		this.conn = conn;
	}
	
	public PostData newPost(String referenceID) {
		return new PostData(conn, referenceID);
	}
	
	public DeleteData newDelete() {
		return new DeleteData(conn);
	}
	
	public UpdateData newUpdate() {
		return new UpdateData(conn);
	}
	
}
