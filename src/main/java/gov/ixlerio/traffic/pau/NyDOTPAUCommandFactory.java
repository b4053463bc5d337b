package gov.ixlerio.traffic.pau;

import com.wellalin.traffic.Configuration;
import com.wellalin.traffic.TrafficServerLicense;
import com.wellalin.traffic.actions.PAUCommandFactory;

import java.util.List;

/**
 * Groups the New York commands under the id "ixlerio".
 */
public class NyDOTPAUCommandFactory implements PAUCommandFactory
{
	@Override
	public String getId() {
		return "ixlerio";
	}

	@Override
	public String getDescription() {
		return "New York Department of Transportation";
	}

	@Override
	public void init(Configuration conf, TrafficServerLicense license) throws Exception {
		// Nothing to do here
	}

	/**
	 * Returns null rather than an empty list, so callers get no class names from this factory.
	 */
	@Override
	public List<String> getClassnames() {
		return null;
	}

}
