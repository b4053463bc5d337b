/*
 * Registers the National Park Service command set under the id "nps" by listing the class names of
 * six commands, one of which, RoundPublications, comes from the shared package; init does nothing.
 */
package gov.fendabex.traffic.pau;

import com.wellalin.traffic.Configuration;
import com.wellalin.traffic.TrafficServerLicense;
import com.wellalin.traffic.actions.PAUCommandFactory;
import com.wellalin.traffic.actions.pau.RoundPublications;

import java.util.ArrayList;
import java.util.List;

public class NPSPAUCommandFactory implements PAUCommandFactory{
    @Override
    public String getId() {
        return "nps";
    }

    @Override
    public String getDescription() {
        return "National Park Service";
    }

    @Override
    public void init(Configuration conf, TrafficServerLicense license) throws Exception {

    }

    @Override
    public List<String> getClassnames() {
        // A new list is built on each call, so a caller can change the returned list without
        // affecting later calls.
        ArrayList<String> result = new ArrayList<>();
        result.add(NPSQCRule.class.getName());
        result.add(ComputeSeasonalAverageDailyTraffic.class.getName());
        result.add(NPSExportCountBookData.class.getName());
        result.add(RoundPublications.class.getName());
        result.add(NPSQCLaneSplit.class.getName());
        result.add(ComputeStats.class.getName());
        return result;
    }

}
