/*
 * Downloads every unclaimed package of a relay chain into a local directory. The constructor keeps
 * the credentials and sets up the default connection factory. pullUnclaimedPackages connects,
 * lists the deliveries not yet claimed under a claim tag, and fetches each one.
 */
package solvedex.pullchain;

import com.ixnovia.io.HttpUtils;

import sytator.utils.HttpUtilsFactory;

import solvedex.relayapi.DataPackage;
import solvedex.relayapi.SupplyChainConnection;
import solvedex.relayapi.SupplyChainConnectionFactory;
import solvedex.relayapi.receiving.TrackRequest;

import java.io.File;
import java.util.List;

public class PullChain
{
	private final SupplyChainConnectionFactory instance;
	private final String securityKey;
	private final String userAgent_App;
	private final String userAgent_Version;
	
    
	public PullChain(String serverIDIsCountryCode, String securityKey, String userAgent_App, String userAgent_Version, HttpUtils httpUtils) throws Exception
	{
		this.securityKey = securityKey;
		this.userAgent_App = userAgent_App;
		this.userAgent_Version = userAgent_Version;
		this.instance = SupplyChainConnectionFactory.initDefault(httpUtils, serverIDIsCountryCode);
	}
	
	public void pullUnclaimedPackages(String chainID, int claimTag, File landingDirectory) throws Exception
	{
		SupplyChainConnection conn = instance.connect(chainID, securityKey, userAgent_App, userAgent_Version);
		TrackRequest track = conn.receive.newTrack();
		List<DataPackage> pcks = track.getUnclaimedDeliveries(claimTag);
		for (DataPackage pck : pcks)
		{
			// Each package is delivered under the same claim tag that was used to list it.
			track.deliverPackage(pck.ID, true, true, landingDirectory, claimTag);
		}
	}
	
	public static void main(String[] args) throws Exception
	{
		// Arguments are server ID, chain ID and an optional security key. Downloads land in temp
		// under the working directory, with claim tag 0.
		PullChain pc = new PullChain(args[0], args.length > 2 ? args[2] : null, "pullchain", "1", HttpUtilsFactory.createHttpUtils());
		File dir = new File("temp");
		dir.mkdirs();
		pc.pullUnclaimedPackages(args[1], 0, dir);
	}
}
