/*
 * Abstract point-located station keyed by stationid, which serves as its id and as the fallback
 * description when description is null.
 */
package sytator.domod;

public abstract class CountStation extends PointObject implements IdDescInterface
    {
    public String stationid;
    public String description;
    
    public final String getStationID()
        { return stationid;
        }
    
    @Override
    public String getId() 
        { return stationid; }

    @Override
    public String getDescription() 
        { return (description != null) ? description : stationid; }
        
    }
