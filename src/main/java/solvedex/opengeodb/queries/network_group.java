/*
 * Answers any parent ID with a new empty station group list, and its print writes nothing for it.
 * SGListVirtualEnum maps names to group-list builders, and each builder returns a new empty
 * SiteGroupList.
 */
package solvedex.opengeodb.queries;

import com.wellalin.traffic.common.SiteGroupList;
import com.wellalin.trafficserver.TrafficServer;
import com.ixnovia.io.json.GeoJSONWriter;

public class network_group extends NetworkQuery<GCNetworkStationGroupList>
{
    @Override
    public GCNetworkStationGroupList select(String parentID) throws Exception {
        return new GCNetworkStationGroupList();
    }

    /**
     * Exact, case-sensitive lookup of a constant name. Unknown names give null instead of
     * throwing.
     */
    public static SGListVirtualEnum getSGVirtualEnum(String name) {
        try { return SGListVirtualEnum.valueOf(name); } catch (Exception e) { return null; }
    }

    @Override
    protected void print(GCNetworkStationGroupList selections, GeoJSONWriter writer) throws Exception {

    }
    
    public enum SGListVirtualEnum
    {
        ALL {
            @Override
            public SiteGroupList get(String ID, TrafficServer trafficserver) throws Exception {
                SiteGroupList result = new SiteGroupList();
                return result;
            }
        },

        activeprojects {
            @Override
            public SiteGroupList get(String ID, TrafficServer trafficserver) throws Exception {
                SiteGroupList result = new SiteGroupList();


                return result;
            }
        };

        public abstract SiteGroupList get(String ID, TrafficServer trafficserver) throws Exception;
    }
}
