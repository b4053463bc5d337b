/*
 * Base for parent-to-children map queries. A caller first runs init to supply the type IDs,
 * network, persistence factory and GeoJSON printer, then calls exec. exec runs the subclass's
 * select, then its print. Subclasses reach the shared state only through the getters and the
 * protected ps field.
 */
package solvedex.opengeodb.queries;

import com.ixnovia.io.json.GeoJSONWriter;

import solvedex.opengeodb.OpenGeoNetworkID;
import solvedex.opengeodb.PsOpenGeoFactory;
import solvedex.opengeodb.io.GCNetworkObjectGeoJsonPrinter;
import solvedex.traffic.network.GCNetworkObject;

/**
 * 
 * Handles the query to make. It takes a parent ID and returns all the children on the map
 *
 */
public abstract class NetworkQuery<T extends GCNetworkObject>
{
    private GCNetworkObjectGeoJsonPrinter gcprinter;
    private String leftTypeID;
    private String rightTypeID;
    private OpenGeoNetworkID networkID;
    protected PsOpenGeoFactory ps;

    protected GCNetworkObjectGeoJsonPrinter getGCNetworkObjectPrinter() { return gcprinter; }

    public final String getParentTypeID() { return leftTypeID; }
    public final String getChildTypeID() { return rightTypeID; }

    public OpenGeoNetworkID getNetworkID() { return networkID; }
    public PsOpenGeoFactory getPs() { return ps; }

    /**
     * Must run before exec. Until then the network, factory and printer are null, and subclasses
     * that call through them would fail.
     */
    public void init(String leftTypeID, String rightTypeID, OpenGeoNetworkID networkID, PsOpenGeoFactory ps,
                     GCNetworkObjectGeoJsonPrinter geojson)
    {
        this.leftTypeID = leftTypeID;
        this.rightTypeID = rightTypeID;
        this.networkID = networkID;
        this.ps = ps;
        gcprinter = geojson;
    }

    public abstract T select(String parentID) throws Exception;
    protected abstract void print(T selections, GeoJSONWriter writer) throws Exception;

    /**
     * Printing is skipped when no writer is given or select returned null. The selection is
     * returned either way, so exec with a null writer is a plain lookup.
     */
    public final T exec(String parentID, GeoJSONWriter writer) throws Exception {
        T selection = select(parentID);
        if (writer != null && selection != null) print(selection, writer);
        return selection;
    }
}
