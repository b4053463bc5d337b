/*
 * Names the three server commands this package supplies, by fully qualified class name, for the
 * framework to load. getId and getDescription identify the group, and init needs no setup.
 */
package gov.ixnoro.traffic.pau;

import com.wellalin.traffic.Configuration;
import com.wellalin.traffic.TrafficServerLicense;
import com.wellalin.traffic.actions.PAUCommandFactory;

import java.util.ArrayList;
import java.util.List;

public class MnDOTPAUCommandFactory implements PAUCommandFactory {

    @Override
    public String getId() {
        return "ixnoro";
    }

    @Override
    public String getDescription() {
        return "Minnesota Department of Transportation";
    }

    @Override
    public void init(Configuration conf, TrafficServerLicense license) throws Exception {
    }

    @Override
    public List<String> getClassnames() {
        // A new list is built on each call, in the order of the adds, so changing a returned list
        // does not affect later calls.
        ArrayList<String> result = new ArrayList<>();
        result.add(IxnoRoExtractTMG.class.getName());
        result.add(IxnoRoBiniSincSpeed.class.getName());
        result.add(SyncImagesWithRelay.class.getName());
        return result;
    }

}
