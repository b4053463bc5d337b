package gov.ixlerio.traffic.pau;

import com.wellalin.traffic.Configuration;
import com.wellalin.traffic.TrafficServerLicense;
import com.wellalin.traffic.actions.PAUCommandFactory;

import java.util.ArrayList;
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
	 * Names the command classes of this factory, by fully qualified class name.
	 */
	@Override
	public List<String> getClassnames() {
		ArrayList<String> result = new ArrayList<String>();
		result.add(Compute3DayClass.class.getName());
		result.add(Compute7DayVolume.class.getName());
		return result;
	}

}
