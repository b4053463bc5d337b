/*
 * Entry point for the receiving side, handing each new TrackRequest the shared connection.
 */
package solvedex.relayapi.receiving;

import solvedex.relayapi.SupplyChainConnection;

public class RelayAPIReceive
{
	private final SupplyChainConnection conn;
	public RelayAPIReceive(SupplyChainConnection conn)
	{
		this.conn = conn;
	}
	public TrackRequest newTrack()
	{
		return new TrackRequest(conn);
	}
}
