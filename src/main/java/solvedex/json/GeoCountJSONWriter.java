/*
 * Turns traffic counts, classification systems, geolocations, dynamic forms, video-analysis
 * projects, timelines and raw traffic file headers into JSON. The streaming methods write straight
 * to a GCJSONWriter, and each of them pairs every open call with a closeLast in a finally block.
 * The to* builders instead return nested HashMap and List trees, which the print* wrappers pass to
 * writeMap in one call. The builders reuse each other: toProps and toVideoAnalysisButton go
 * through addChannelInfo, and point features for locations, form records and raw files all go
 * through toGeoJSONPointFeature. Camera and project export chain through toCameraData, toFileSet
 * and toClassificationSystem. The only instance state is the SolveDexDocFormats field used for
 * timestamps; overloads taking a File open and close their own stream, while those taking a writer
 * or Appendable leave closing to the caller.
 */
package solvedex.json;

import com.wellalin.traffic.sytator.domod.StationInfo;

import sytator.domod.CountClassificationSystem;
import sytator.domod.TimedInterface;

import solvedex.domod.ClassificationSystemMeasureScale;
import solvedex.domod.CountData;
import solvedex.domod.CountDataIndex;
import solvedex.domod.CountDataItem;
import solvedex.domod.CountSurvey;
import solvedex.domod.DynamicForm;
import solvedex.domod.DynamicFormData;
import solvedex.domod.DynamicFormDataList;
import solvedex.domod.DynamicFormField;
import solvedex.domod.DynamicFormFieldGroup;
import solvedex.domod.GRIDData;
import solvedex.domod.GRIDDataIndexKey;
import solvedex.domod.SolveDexClassificationCategory;
import solvedex.domod.SolveDexClassificationSystem;
import solvedex.domod.SolveDexMarkets;
import solvedex.domod.SolveDexOpenDataCollection;
import solvedex.domod.SolveDexTimeLineDefinition;
import solvedex.domod.GeoLocation;
import solvedex.domod.GeoLocationMetaData;
import solvedex.domod.GeoLocationMetaDataItem;
import solvedex.domod.TCQCInfo;
import solvedex.domod.UnitOfMeasure;
import solvedex.domod.VideoCameraDef;
import solvedex.domod.VideoCameraFile;
import solvedex.domod.VideoProjectData;
import solvedex.domod.VideoSurvey;
import solvedex.traffic.formats.RawFmtUtils;
import solvedex.traffic.formats.RawTrafficDataFilename;
import solvedex.traffic.formats.RawTrafficDataHeader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GeoCountJSONWriter
{
    /**
     * Shared timestamp formatter for printJSON(CountData), the dynamic-form methods and
     * toVideoCameraFile; the GeoJSON, QC and timeline code formats times through RawFmtUtils
     * instead.
     */
    SolveDexDocFormats format = new SolveDexDocFormats();
    
    /**
     * Converts an external count data format to json
     * @param data the instantaneous record to save
     * @param json the base writer
     */
    public void toJSON(CountDataItem data, GCJSONWriter json)
    {
        // The object is closed in the finally block, so it is closed even when one of the writes
        // throws.
        json.openObject();
        try {
            json.write("start", data.index.time.toGCTimestamp());
            // A throwaway schema is built to fit the record: it is named "unknown", uses the
            // interval scale and no units, and has one category per value, so a record with 4
            // count values gives a 4-category schema whose names printCountSchema writes as dimx.
            SolveDexClassificationSystem countSchema = new SolveDexClassificationSystem("unknown", ClassificationSystemMeasureScale.interval, UnitOfMeasure.none, data.countValues.length);
            printCountSchema(countSchema, json);
            printGeoLocation(data.index, "origin", json);
            json.write("data", data.countValues);
        }
        finally {
            json.closeLast();
        }
    }

    /**
     * Exports a series of count data items at a given periodicity using the standard
     * SolveDex JSON format.
     * 
     * @param timeSeries a list of count data items ordered in ascending time
     * @param json the JSONWriter to use 
     */
    public void toJSONSeries(int seriesPeriodicity, List<CountDataItem> timeSeries, SolveDexClassificationSystem schema, GCJSONWriter json) 
    {
        // An empty series writes nothing at all, not even an empty object, so callers must not
        // expect one JSON value per call.
        if (timeSeries.size() == 0) return;
        
        // Start time and origin come from the first item only; the series must be ascending and
        // share one location, because the index of every later item is ignored and only its
        // countValues are written.
        final CountDataItem startInfo = timeSeries.get(0);
            
        json.openObject();
        try {
            json.write("start", startInfo.index.time.toGCTimestamp());
            json.write("periodid", seriesPeriodicity);
            printCountSchema(schema, json);
            printGeoLocation(startInfo.index,"origin",json);

            json.openNamedArray("data");
            try {
                for (CountDataItem data : timeSeries) {
                    // Each item becomes one inner array of "data", in list order, so row k of the
                    // output is the k-th item of timeSeries.
                    json.writeArray(data.countValues);
                }
            } finally {
                json.closeLast();
            }
        } finally {
            json.closeLast();
        }
    }         
    
    /**
     * Builds a GCJSONWriter over a new FileWriter and delegates to the writer overload; the file
     * is closed in the finally block even if serialization throws.
     */
    public void printJSON(CountData count, File outputFile) throws IOException 
    {
        FileWriter fw = new FileWriter(outputFile);
        try {
            final GCJSONWriter json = GCJSONWriter.create(fw);
            printJSON(count,json);
        } finally {
            fw.close();
        }
    }        

    /**
     * Writes one object holding the count's identifiers and class info, followed by a "data" array
     * with one {time, values} object per time step of the count.
     */
    public void printJSON(CountData count, GCJSONWriter json)
    {
        json.openObject();
        try {
            json.write("countid", count.getCountID());
            json.write("geolocid_origin", count.geoLocationID_Origin);
            json.write("geolocid_destination", count.geoLocationID_Destination);
            json.write("classid", count.classSystemID);
            json.write("numclasses", count.numberOfClasses);
            json.write("units", count.units);
            // The period is written as its enum constant name rather than as a length of time.
            json.write("interval", count.period.name());
            json.openNamedArray("data");
            // Iterating the CountData yields one Index_Value per step; each one opens its own
            // object, which closeLast on the next line but one closes before the next step.
            for (CountData.Index_Value item : count) {
                json.openObject();
                // The second argument to toISOTimeStamp is true here but not used elsewhere in
                // this class; the time format is left to SolveDexDocFormats.
                json.write("time", format.toISOTimeStamp(item.time, true));
                json.write("values", item.countValues);
                json.closeLast();
            }
            // Closes the "data" array; the finally block below closes the outer object.
            json.closeLast();
        }
        finally {
            json.closeLast();
        }
    }

    /**
     * Writes a named sub-object, such as "origin", that carries only the location id from the
     * index.
     */
    private void printGeoLocation(final CountDataIndex index, String name, GCJSONWriter json)
    {
        json.openNamedObject(name);
        try {
            json.write("id", index.geoLocationID);
        }
        finally {
            json.closeLast();
        }
    }

    /**
     * Writes a "countschema" object; dimx holds the category names, giving the meaning of each
     * position in the data arrays written alongside it.
     */
    public void printCountSchema(SolveDexClassificationSystem countSchema, GCJSONWriter json) 
    {
        json.openNamedObject("countschema");
        try {
            json.write("id", countSchema.getSystemID());

            json.write("name", countSchema.name);

            json.write("description", countSchema.description);

            json.write("units", countSchema.units);

            json.write("dimx", countSchema.getCategoryNames());
        } finally {
            json.closeLast();
        }
    }

    /**
     * The PrintWriter constructor throws FileNotFoundException when the file cannot be opened for
     * writing; once it is open, it is closed in the finally block.
     */
    public void printClassificationSystem(SolveDexClassificationSystem info, File cfile) throws FileNotFoundException 
    {
        PrintWriter pw = new PrintWriter(cfile);
        try {
            final GCJSONWriter json = GCJSONWriter.create(pw);
            this.printClassificationSystem(info, json);
        } finally {
            pw.close();
        }
    }

    public void printClassificationSystem(final SolveDexClassificationSystem info, GCJSONWriter json)
    {
        final Map<String,Object> m = toClassificationSystem(info);
        json.writeMap(m);
    }

    /**
     * Flattens a classification system into a map with one entry per category, in index order 0 to
     * numberOfCategories()-1, so the list position in "categories" matches the category index.
     */
    public Map<String,Object> toClassificationSystem(final SolveDexClassificationSystem info)
    {
        final Map<String, Object> result = new HashMap<>();

        result.put("id",info.getSystemID());
        // The domain is written as its enum name in lower case, so a constant named ABC becomes
        // "abc"; a missing domain stays null.
        result.put("domain", info.domain != null ? info.domain.name().toLowerCase() : null);
        result.put("name", info.name);
        result.put("description", info.description);
        result.put("organization", info.organization);
        result.put("scale", info.levelOfMeasurement);
        result.put("units", info.units);
        result.put("defaultvalue", info.defaultValue);
        result.put("url", info.url);

        final ArrayList<Map<String,Object>> categories = new ArrayList<>();
        result.put("categories", categories);
        for (int i = 0; i < info.numberOfCategories(); i++) {
            Map<String,Object> cl = new HashMap<>();
            SolveDexClassificationCategory gc = info.getCategory(i);
            cl.put("id", gc.getGCID());
            cl.put("value", gc.value);
            // The category name comes from toString() on the category object rather than from a
            // field.
            cl.put("name", gc.toString());
            cl.put("description", gc.description);
            cl.put("rule", ((gc.rule != null) ? gc.rule : null));
            cl.put("color", gc.color);
            categories.add(cl);
        }
        return result;
    }

    /**
     * returns a GeoJSON formatted representation of the geo location.
     * If useNameOrLocIDForID is set, the name is used as the feature ID instead of the location ID.
     * 
     * @param geoLoc the geo location to export
     * @param useNameOrLocIDForID if true, the name is used for the ID, otherwise the location ID
     * @param addOwnedGRIDS if true, add collections on grids owner
     * @param addOwnedByGRIDs if true, add collections on grids
     * @return an object to be sent using the writeMap method of the JSON Writter
     */
    public Map<String,Object>  toGeoJSONFormat(GeoLocation geoLoc, GeoLocationMetaData info, boolean useNameOrLocIDForID, boolean addOwnedGRIDS, boolean addOwnedByGRIDs) 
    {
        // The properties come from toProps; the id is the location name when useNameOrLocIDForID
        // is true, and otherwise the numeric location id as a decimal string, so id 42 gives "42".
        Map<String,Object> properties = null;
        properties = toProps(geoLoc, info, addOwnedGRIDS, addOwnedByGRIDs);
        String id = useNameOrLocIDForID ? geoLoc.name : Long.toString(geoLoc.getGeoLocID());
        return toGeoJSONPointFeature(geoLoc.latLng.toLatLngHeight(), id, properties);
    }

    public Map<String,Object> toGeoJSONFormat(CountSurvey survey) 
    {
        HashMap<String,Object> result = new HashMap<>();

        return result;
    }
    
    /**
     * Flattens a survey and its contract into one map; survey.contract is dereferenced, so the
     * survey must have a contract.
     */
    public Map<String,Object> toVideoSurvey(VideoSurvey survey)
    {
        HashMap<String,Object> result = new HashMap<>();
        
        result.put("surveyid", survey.surveyID);
        result.put("stationid", survey.stationID);
        result.put("pathid", survey.pathid);
        result.put("regionname", survey.regionname);
        result.put("urbanareaname", survey.urbanareaname);
        result.put("description", survey.description);
        result.put("pricingusd", survey.contract.pricingUSD);
        result.put("taskid", survey.contract.taskID);
        result.put("instructions", survey.contract.instructions);
        result.put("due", survey.contract.due);
        return result;
    }
    
    /**
     * Builds a GeoJSON Point feature; the "id" and "properties" keys are left out entirely when
     * null, instead of being written as null values.
     */
    public Map<String,Object> toGeoJSONPointFeature(double[] latLng, String id, Map<String,Object> properties)
    {
        Map<String,Object> result = new HashMap<>();
        
        // Feature
        result.put("type", "Feature");
        if (id != null) {
            result.put("id", id);
        }
        
        // Geometry
        final Map<String,Object> geometry = new HashMap<>();
        geometry.put("type", "Point");
        // Input is ordered latitude first, but GeoJSON coordinates are longitude then latitude, so
        // the two are swapped and any height is dropped: {45.5, -73.6, 30} becomes [-73.6, 45.5].
        // The array needs at least two elements.
        geometry.put("coordinates", new double[] { latLng[1], latLng[0]});
        result.put("geometry", geometry);

        // Properties
        if (properties != null) {
            result.put("properties", properties);
        }
        
        return result;
    }

    /**
     * Streaming form of the collection builder that writes no GRID information.
     */
    public void toGeoJSONFeatureCollection(Collection<? extends GeoLocation> locs, boolean useNameOrLocIDForID, GCJSONWriter json) 
    {
        json.writeMap(toGeoJSONFeatureCollection(locs,useNameOrLocIDForID,false,false));
    }
    
    /**
     * Features are placed in the collection's iteration order, in an array sized from locs.size();
     * metadata is passed as null, so toProps skips its metadata section.
     */
    public Map<String,Object> toGeoJSONFeatureCollection(Collection<? extends GeoLocation> locs, boolean useNameOrLocIDForID, boolean addOwnedGRIDS, boolean addOwnedByGRIDs)
    {
        Object[] features = new Object[locs.size()];
        int i = 0;
        for (GeoLocation gl : locs) {
            features[i] = toGeoJSONFormat(gl, null, useNameOrLocIDForID, addOwnedGRIDS, addOwnedByGRIDs);
            i++;
        }
        
        final Map<String,Object> result = new HashMap<>();
        result.put("type", "FeatureCollection");
        result.put("features", features);
        return result;
    }

    /**
     * Builds the properties for a location feature; "created" is always 0, and the GRID and
     * metadata sections appear only when their flags are set or metadata is given.
     */
    private Map<String,Object> toProps(GeoLocation geoLoc, GeoLocationMetaData info, boolean addOwnedGRIDS, boolean addOwnedByGRIDs) 
    {
        final Map<String,Object> properties = new HashMap<>();
        properties.put("name", geoLoc.name);
        properties.put("description", geoLoc.NAME_LONG);
        properties.put("created", 0);
        properties.put("geoloctype", geoLoc.getLocationType().name());
        properties.put("mobilestatus", geoLoc.KLUDGE.MOBILE_STATUS); // hack

        // Get the channels... hack
        ArrayList<HashMap<String, Object>> channels = new ArrayList<>();
        // Each channel gets its own map, because addChannelInfo stores under a fixed "channel" key
        // and would overwrite an earlier channel in a shared map.
        for (StationInfo.StationChannel ch : geoLoc.KLUDGE.CHANNELS) {
            HashMap<String, Object> channelInfo = new HashMap<>();
            addChannelInfo(ch, channelInfo);
            channels.add(channelInfo);
        }
        properties.put("channels", channels);

        // add the local GRIDS owned by this object
        if (addOwnedGRIDS)
        {
            // The "gridsowned" list is added even when empty, so the key is present whenever
            // addOwnedGRIDS is true; it is filled only when hasGRIDKeys(false) holds.
            ArrayList<Object> gridsOwned = new ArrayList<>();
            properties.put("gridsowned", gridsOwned);
            if (geoLoc.hasGRIDKeys(false))
            {
                for (GRIDData s : geoLoc.getOwnerOfGRIDs())
                {
                    // Owned grids pass a null key value, so their entries have no "value";
                    // owned-by entries built in toOwnedByGRIDs include the key.
                    HashMap<String, Object> gridInfo = toMap(s.ID, null, s.NAME_SHORT, s.TYPE.name(), s.size());
                    gridsOwned.add(gridInfo);
                }
            }
        }

        // add the inverted keys if specified
        if (addOwnedByGRIDs)
        {
            // Lists the grids that index this location, each with the key value it is filed under.
            List<Map<String, Object>> grids = toOwnedByGRIDs(geoLoc.getOwnedByGRIDKeys());
            properties.put("grids", grids);
        }

        // add all additional metadata
        if (info != null) {
            // Area and water fraction are written together, and only when the area is positive;
            // the year is written only when non-zero and the length only when positive, but
            // elevation is written whenever metadata is present.
            if (info.areaTotal_km2 > 0.0) {
                properties.put("areakm2", info.areaTotal_km2);
                properties.put("h2ofrac", info.waterFraction);
            }
            if (info.createdYear != 0) {
                properties.put("createdyear", info.createdYear);
            }

            if (info.lengthKm > 0.) {
                properties.put("lengthkm", info.lengthKm);
            }
            properties.put("elevm", info.elevationM);
            
            if (info.demonym != null) {
                properties.put("demonym", info.demonym);
            }
            
            if (info.demonymPlural != null) {
                properties.put("demonympl", info.demonymPlural);
            }

            // Local entries are added last, so an entry whose key matches a built-in property such
            // as "name" replaces that property.
            for (Map.Entry<String, GeoLocationMetaDataItem> e : info.localEntries()) {
                properties.put(e.getKey(), e.getValue().getValue());
            }
        }
        
        return properties;
    }        
    
    private List<Map<String, Object>> toOwnedByGRIDs(Iterable<GRIDDataIndexKey> keys)
    {
        final ArrayList<Map<String, Object>> result = new ArrayList<>();
        for (GRIDDataIndexKey key : keys)
        {
            HashMap<String, Object> keydata = toMap(key.GRID.ID, key.KEY, key.GRID.NAME_SHORT, key.GRID.TYPE.name(), key.GRID.size());
            result.add(keydata);
        }
        return result;
    }

    /**
     * Shared layout for grid entries in toProps and toOwnedByGRIDs; "value" is written only when a
     * key value is supplied.
     */
    private HashMap<String, Object> toMap(long ID, String keyvalue, String gridName, String typeName, int size)
    {
        HashMap<String, Object> keydata = new HashMap<>();
        keydata.put("gridkey", ID);
        if (keyvalue != null)
        {
            keydata.put("value", keyvalue);
        }
        keydata.put("name", gridName);
        keydata.put("geoloctype", typeName);
        keydata.put("size", size);
        return keydata;
    }

    /**
     * Converts a grid data object either to an index of its locations or to a
     * GeoJSON feature collection of its locations.
     */
    public Map<String,Object> toGRID(GRIDData grid, boolean index_or_geojsonfeatures)
    {
        // true gives the compact id index; false gives a full feature collection that uses
        // location ids as feature ids and carries no grid or metadata properties.
        if (index_or_geojsonfeatures) {
            return toGRIDIndex(grid);
        }
        return toGeoJSONFeatureCollection(grid.getGeolocations(), false, false, false);
    }

    /**
     * Lists the location id of every key in key order 0 to size()-1, together with the grid's own
     * key and type.
     */
    private Map<String,Object> toGRIDIndex(final GRIDData grid)
    {
        final ArrayList<Map<String,Object>> items = new ArrayList<>();

        for (int i = 0; i < grid.size(); i++) {
            GRIDDataIndexKey key = grid.getKey(i);
            final Map<String,Object> keydata = new HashMap<>();
            keydata.put("geolocid", key.LOCATION.getGeoLocID());
            items.add(keydata);
        }
        
        final HashMap<String,Object> result = new HashMap<>();
        result.put("gridkey", grid.ID);
        result.put("geoloctype", grid.TYPE.name());
        result.put("items", items);
        return result;
    }
    
    /**
     * Writes the form as one object; "fields" is keyed by each field's 1-based position in the
     * form's iteration order, and "fieldgroups" is keyed by each group's own id.
     */
    public void printDynamicFormSchema(final DynamicForm form, GCJSONWriter writer)
    {
        writer.openObject();
        try {
            writer.write("formid", form.getFormID());
            writer.write("title", form.title);
            writer.write("lastupdate", format.toISOTimeStamp(form.lastUpdate));
            writer.openNamedObject("fields");
            try {
                // Numbering starts at 1, so the third field is written under the key "3"; the
                // number comes from position, not from the field.
                int fieldID = 1;
                for (DynamicFormField field : form)
                {
                    printDynamicFormField(fieldID, field, writer);
                    fieldID++;
                }
            } finally {
                writer.closeLast();
            }

            writer.openNamedObject("fieldgroups");
            try {
                for (DynamicFormFieldGroup grp : form.getFieldGroups())
                {
                    printDynamicFormFieldGroup(grp, writer);
                }
            } finally {
                writer.closeLast();
            }
        } finally {
            writer.closeLast();
        }
    }

    private void printDynamicFormFieldGroup(DynamicFormFieldGroup grp, GCJSONWriter writer)
    {
        // The group's numeric id, as a string, becomes the key of its sub-object.
        writer.openNamedObject(Integer.toString(grp.fieldGroupID));
        try {
            writer.write("label", grp.label);
        } finally {
            writer.closeLast();
        }
    }

    private void printDynamicFormField(int fieldID, DynamicFormField field, GCJSONWriter writer)
    {
        writer.openNamedObject(Integer.toString(fieldID));
        try {
            writer.write("name", field.name);
            writer.write("label", field.label);
            writer.write("type", field.type.name());
            // The "required" flag is taken from the field's notNull setting.
            writer.write("required", field.notNull);
            writer.write("permanent", field.permanent);
            writer.write("units", field.units);
            writer.write("order", field.order);
            writer.write("fieldgroup", field.getFieldGroup());
            // A field without options still gets an empty "options" array, so the key is always
            // present.
            writer.openNamedArray("options");
            try {
                for (DynamicFormField.DynamicFormFieldOption option : field.options)
                {
                    writer.openObject();
                    try {
                        writer.write("label", option.label);
                        writer.write("value", option.value);
                    } finally {
                        writer.closeLast();
                    }
                }
            } finally {
                writer.closeLast();
            }
        } finally {
            writer.closeLast();
        }
    }
    
    /**
     * Builds the whole FeatureCollection in memory and writes it with a single writeMap, with one
     * point feature per record whose id is the record id.
     */
    public void printDynamicFormData(final boolean addAllFields, final DynamicFormDataList data, GCJSONWriter writer)
    {
        final ArrayList<Map<String,Object>> features = new ArrayList<>();
        final Map<String,Object> FeatureCollection = new HashMap<>();
        FeatureCollection.put("type", "FeatureCollection");
        FeatureCollection.put("features", features);
        for (DynamicFormData formRec : data)
        {
            HashMap<String,Object> properties = new HashMap<>();
            properties.put("usercreated", formRec.userCreated);
            properties.put("lastupdated", format.toISOTimeStamp(formRec.lastUpdated));
            if (addAllFields) {
                // Fields copied by copyTo go into the same map as usercreated and lastupdated,
                // after them.
                formRec.copyTo(properties);
            }
            
            Map<String, Object> rec = toGeoJSONPointFeature(formRec.toLatLngHeight(), Long.toString(formRec.formRecordID), properties);
            features.add(rec);
        }
        writer.writeMap(FeatureCollection);
    }

    public void printCameraData(VideoCameraDef def, boolean includeFileData, GCJSONWriter writer)
    {
        Map<String,Object> cam = toCameraData(def, includeFileData);
        writer.writeMap(cam);
    }

    /**
     * Flattens one QC check into string values: the user id in decimal, the time as ISO-8601 with
     * milliseconds, and the status as its enum name.
     */
    private Map<String,String> toCameraQCProps(final TCQCInfo info)
    {
        final HashMap<String,String> result = new HashMap<>();
        result.put("checkid", info.checkID);
        result.put("note", info.note);
        result.put("userid", Long.toString(info.userid));
        result.put("time", RawFmtUtils.ISO8601_MSECS_format(info.time));
        result.put("status", info.getStatus().name());
        return result;
    }

    /**
     * Builds a camera object; "fileset" is always present, holding an empty list when
     * includeFileData is false, and buttons, signals and labels follow the camera's index order.
     */
    public Map<String, Object> toCameraData(final VideoCameraDef def, final boolean includeFileData)
    {
        final HashMap<String,Object> cam = new HashMap<>();
        cam.put("id", def.uniqueID);
        cam.put("label", def.label);
        cam.put("serial", def.serial());
        cam.put("offset", def.offsetSeconds);
        cam.put("latitude", def.latitude);
        cam.put("longitude", def.longitude);
        cam.put("time", def.getTime());
        cam.put("direction", def.direction.getDegrees());
        cam.put("description", def.description);
        cam.put("classrecid", def.defaults.classSystemID);
        // QC results are keyed by check id, so a later check with the same id replaces an earlier
        // one.
        cam.put("qc", toQC(def.qc()));

        List<Map<String,Object>> fileset = null;
        if (includeFileData) {
            fileset = toFileSet(def.fileIterator());
        } else {
            fileset = new ArrayList<>();
        }
        cam.put("fileset", fileset);
        
        final List<Map<String,Object>> buttons = new ArrayList<>();
        for (int b = 0; b < def.numberOfButton(); b++) {
            buttons.add(toVideoAnalysisButton(def.getButton(b)));
        }
        cam.put("buttons", buttons);

        final List<Map<String,Object>> signals = new ArrayList<>();
        for (int s = 0; s < def.numberOfSignals(); s++) {
            signals.add(toVideoAnalysisSignal(def.getSignal(s)));
        }
        cam.put("signals", signals);

        final List<Map<String,Object>> labels = new ArrayList<>();
        for (int s = 0; s < def.numberOfScreenLabels(); s++) {
            labels.add(toVideoAnalysisScreenLabel(def.getScreenLabel(s)));
        }
        cam.put("labels", labels);

        return cam;
    }

    /**
     * Collects every QC check of the camera into one map, using toQCProps for each value.
     */
    private Map< String, Map<String,String>> toQC(final Iterable<TCQCInfo> qc)
    {
        Map<String,Map<String,String>> result = new HashMap<>();
        for (TCQCInfo check : qc) {
            result.put(check.checkID, toQCProps(check));
        }
        return result;
    }

    /**
     * Same layout as toCameraQCProps; this is the variant toQC calls.
     */
    private Map<String, String> toQCProps(final TCQCInfo info)
    {
        final HashMap<String,String>  result = new HashMap<>();
        result.put("checkid", info.checkID);
        result.put("note", info.note);
        result.put("userid", Long.toString(info.userid));
        result.put("time", RawFmtUtils.ISO8601_MSECS_format(info.time));
        result.put("status", info.getStatus().name());
        return result;
    }
    
    /**
     * Copies the files into a new list and sorts them ascending by getTime; Collections.sort is
     * stable, so files with equal times keep their iteration order.
     */
    private List<VideoCameraFile> sortedFiles(final Iterable<VideoCameraFile> fileIterator)
    {
        final ArrayList<VideoCameraFile> result = new ArrayList<>();
        for (VideoCameraFile vcf : fileIterator) {
            result.add(vcf);
        }
        Collections.sort(result, newTimedObjectComparator());
        return result;
    }
        
    private Comparator<TimedInterface> newTimedObjectComparator()
    {
        return new TimedInterfaceComparator();
    }  
    
    /**
     * Compares with explicit greater-than and less-than tests rather than subtracting, so a large
     * gap between times cannot overflow into the wrong sign.
     */
    static class TimedInterfaceComparator implements Comparator<TimedInterface>
    {
        @Override
        public int compare(TimedInterface o1, TimedInterface o2) {
            if (o1.getTime() > o2.getTime()) return 1;
            if (o1.getTime() < o2.getTime()) return -1;
            return 0;
        }
    }
        
    /**
     * Returns one map per file in ascending start-time order, whatever order the iterator gives.
     */
    public List<Map<String,Object>> toFileSet(final Iterable<VideoCameraFile> fileIterator)
    {
        final List<Map<String,Object>> fileset = new ArrayList<>();

        List<VideoCameraFile> files = sortedFiles(fileIterator);
        for (VideoCameraFile vcf : files)
        {
            fileset.add(toVideoCameraFile(vcf));
        }
        return fileset;
    }
    
    /**
     * Unset timestamps (zero or less) become null, and a size or time taken that is not positive
     * becomes -1, so timeTakenSec 0 is written as -1. Analysis details are nested under
     * "analysis".
     */
    public Map<String,Object> toVideoCameraFile(final VideoCameraFile vcf)
    {
        final Map<String,Object> analysis = new HashMap<>();
        analysis.put("name", vcf.analysis.analystName);
        analysis.put("costusd", vcf.analysis.costUSD());
        analysis.put("costcents", vcf.analysis.costCents);
        analysis.put("invoiceid", vcf.analysis.invoiceID);
        analysis.put("lastedited", (vcf.lastEditTime > 0) ? format.toISOTimeStamp(vcf.lastEditTime) : null);
        analysis.put("assigned", (vcf.analysis.assignedAt > 0) ? format.toISOTimeStamp(vcf.analysis.assignedAt) : null);
        analysis.put("donotassign", vcf.analysis.getDoNotAssign());
        analysis.put("completed", (vcf.analysis.completedAt > 0) ? format.toISOTimeStamp(vcf.analysis.completedAt) : null);
        analysis.put("vehicles", vcf.analysis.vehicles);
        analysis.put("timetaken", vcf.analysis.timeTakenSec > 0 ? vcf.analysis.timeTakenSec : -1);

        final Map<String, Object> file = new HashMap<>();
        file.put("name", vcf.toString());
        file.put("starttime", format.toISOTimeStamp(vcf.getTime()));
        file.put("size", (vcf.length() > 0 ? vcf.length() : -1));
        file.put("duration", vcf.durationSeconds());
        file.put("label", vcf.label);
        file.put("id", vcf.uniqueID);
        file.put("analysis", analysis);
        return file;

    }

    /**
     * Writes the label under the key the caller chooses, followed by the pixel rectangle and
     * colour.
     */
    private void addRectangularObject(VideoProjectData.VideoAnalysisRectangularData rec, String labelField, Map<String, Object> result)
    {
        result.put(labelField, rec.label);
        result.put("top", rec.topPx);
        result.put("left", rec.leftPx);
        result.put("width", rec.widthPx);
        result.put("height", rec.heightPx);
        result.put("color", rec.color);
    }
    
    /**
     * Builds the common button layout, then adds fields for known subclasses: channel buttons gain
     * "entrancetype" and a top-level "channel" object, and single-class buttons gain "classcode"
     * inside "click". The channel check is tested first.
     */
    public Map<String,Object> toVideoAnalysisButton(VideoProjectData.VideoAnalysisButton btn)
    {
        final HashMap<String,Object> result = new HashMap<>();
        result.put("id", btn.buttonID);
        result.put("channelid", btn.getChannelID());
        addRectangularObject(btn,"name", result);

        Map<String,Object> arrow = new HashMap<>();
        arrow.put("screendirection", btn.arrow.screenDirectionDegrees);
        result.put("arrow", arrow);

        HashMap<String,Object> click = new HashMap<>();
        click.put("pausecode", btn.click_pausecode);
        click.put("hotkey", btn.click_hotkey);
        result.put("click", click);

        if (btn instanceof VideoProjectData.ChannelTouchButton) {
            VideoProjectData.ChannelTouchButton btn1 = (VideoProjectData.ChannelTouchButton) btn;
            result.put("entrancetype", btn1.entranceType());
            addChannelInfo(btn1.channel, result);
        }
        else if (btn instanceof VideoProjectData.SingleClassTouchButton) {
            VideoProjectData.SingleClassTouchButton btn1 = (VideoProjectData.SingleClassTouchButton) btn;
            // The click map has already been put into the result; since it is the same object,
            // this later entry still appears in the output.
            click.put("classcode", btn1.classcode);
        }
        
        return result;
    }
        
    /**
     * Stores the channel under the fixed key "channel" in the given map, replacing any earlier
     * channel there.
     */
    private void addChannelInfo(StationInfo.StationChannel ch, Map<String,Object> result)
    {
        final Map<String,Object> channel = new HashMap<>();
        channel.put("channel_id", ch.ID);
        Map<String,Object> from = toChannelDirData(ch.from);
        channel.put("from", from);
        Map<String,Object> to = toChannelDirData(ch.to);
        channel.put("to", to);
        result.put("channel", channel);
    }
    
    /**
     * Maps one direction of a channel to its dir, lane and usage values.
     */
    private Map<String, Object> toChannelDirData(StationInfo.ChannelDirData dir)
    {
        final Map<String,Object> result = new HashMap<>();
        result.put("dir", dir.Dir);
        result.put("lane", dir.Lane);
        result.put("usage", dir.Usage);
        return result;
    }

    public void printVideoAnalysisButton(VideoProjectData.VideoAnalysisButton btn, File outputFile) throws IOException
    {
        Map<String,Object> props = toVideoAnalysisButton(btn);
        final FileWriter fw = new FileWriter(outputFile);
        try {
            GCJSONWriter writer = GCJSONWriter.create(fw);
            writer.writeMap(props);
        } finally {
            fw.close();
        }
    }

    /**
     * Writes all buttons as one JSON array to the Appendable, which this method does not close.
     */
    public void printVideoAnalysisButtons(List<VideoProjectData.VideoAnalysisButton> btns, Appendable fw) throws IOException
    {
        final ArrayList<Map<String,Object>> buttons = new ArrayList<>();
        for (VideoProjectData.VideoAnalysisButton btn : btns) {
            Map<String,Object> props = toVideoAnalysisButton(btn);
            buttons.add(props);
        }
        GCJSONWriter writer = GCJSONWriter.create(fw);
        writer.writeArray(buttons.iterator());
    }
    
    public void printVideoAnalysisSignal(VideoProjectData.VideoAnalysisSignal sig, File outputFile) throws IOException
    {
        final Map<String,Object> props = toVideoAnalysisSignal(sig);
        final FileWriter fw = new FileWriter(outputFile);
        try {
            GCJSONWriter writer = GCJSONWriter.create(fw);
            writer.writeMap(props);
        } finally {
            fw.close();
        }
    }

    public Map<String,Object> toVideoAnalysisSignal(VideoProjectData.VideoAnalysisSignal sig)
    {
        final HashMap<String, Object> result = new HashMap<>();
        result.put("id", sig.id);
        addRectangularObject(sig, "name", result);
        return result;
    }

    public Map<String,Object> toVideoAnalysisScreenLabel(VideoProjectData.VideoAnalysisScreenLabel label)
    {
        final HashMap<String, Object> result = new HashMap<>();
        return result;
    }

    public void printVideoProjectData(VideoProjectData data, boolean includeFileData, File file) throws IOException
    {        
        Map<String,Object> json = convertVideoProjectData(data, includeFileData);
        final FileWriter fos = new FileWriter(file);
        try {
            GCJSONWriter writer = GCJSONWriter.create(fos);
            writer.writeMap(json);
        } finally {
            fos.close();
        }
    }

    /**
     * A null project writes nothing; the Writer is left open for the caller.
     */
    public void printVideoProjectData(VideoProjectData data, boolean includeFileData, Writer out) throws Exception
    {
        if (data == null) return;
        
        Map<String,Object> json = convertVideoProjectData(data, includeFileData);
        GCJSONWriter writer = GCJSONWriter.create(out);
        writer.writeMap(json);
    }
    
    /**
     * Classification systems are converted to the SolveDex model first, so they share the
     * toClassificationSystem layout; cameras follow in index order, with file data only when
     * requested.
     */
    public Map<String,Object> convertVideoProjectData(VideoProjectData data, boolean includeFileData)
    {
        final HashMap<String,Object> result = new HashMap<>();
        result.put("projectid", data.projectID);
        result.put("projectname", data.projectName);
        result.put("formid", data.formID);
        
        final ArrayList classdefinitions = new ArrayList();
        for (int i = 0; i < data.numberOfClassificationSystems(); i++)
        {
            Map<String,Object> classDef = toClassificationSystem(convertConnAPIClassDefToGCClassDef(data.getClassificationSystem(i)));
            classdefinitions.add(classDef);
        }
        result.put("classdefinitions", classdefinitions);
        
        final ArrayList cameras = new ArrayList();
        for (int i = 0; i < data.numberOfCameras(); i++)
        {
            cameras.add(toCameraData(data.getCamera(i), includeFileData));
        }
        result.put("cameras", cameras);
        return result;
    }
    
    /**
     * Maps a connector-API classification definition onto a SolveDex one so that both kinds go
     * through the same toClassificationSystem map layout.
     */
    private SolveDexClassificationSystem convertConnAPIClassDefToGCClassDef(CountClassificationSystem classDef)
    {
        // Each string is mapped with enum valueOf, which is case-sensitive and fails on unknown or
        // null names. Failures are swallowed and the default stays: scale "interval" maps to
        // interval, "INTERVAL" falls back to nominal, units fall back to none, and domain falls
        // back to null.
        ClassificationSystemMeasureScale lom  = ClassificationSystemMeasureScale.nominal;
        try {
            lom = ClassificationSystemMeasureScale.valueOf(classDef.scale);
        } catch (Throwable t) { }

        UnitOfMeasure units = UnitOfMeasure.none;
        try {
            units = UnitOfMeasure.valueOf(classDef.units);
        } catch (Throwable t) { }

        SolveDexMarkets domain = null;
        try {
            domain = SolveDexMarkets.valueOf(classDef.domain);
        } catch (Throwable t) { }

        // The result is created with one category slot per source category, and the loop below
        // fills those slots by position.
        SolveDexClassificationSystem result = new SolveDexClassificationSystem(classDef.name, lom, units, classDef.categories.size());
        result.description = classDef.description;
        result.domain = domain;
        result.organization = classDef.organization;
        result.defaultValue = classDef.defaultValue;

        int c = 0;
        for (CountClassificationSystem.CountClassificationSystemCategory cat : classDef.categories)
        {
            // Takes the pre-created slot at position c, so the category order of the source is
            // kept.
            SolveDexClassificationCategory gc = result.getCategory(c);
            gc.setName(cat.name);
            gc.description = cat.description;
            gc.value = cat.value;
            gc.rule = cat.rule;
            gc.color = cat.color;
            c++;
        }
        return result;        
    }

    /**
     * Writes the timeline with its extents formatted as ISO-8601 with milliseconds, and one entry
     * per event in the definition's iteration order.
     */
    public Map<String,Object> toTimeLine(SolveDexTimeLineDefinition def)
    {
        final HashMap<String,Object> result = new HashMap<>();
        result.put("type", def.typeID);
        result.put("name", def.name);
        result.put("description", def.description);
        final HashMap<String,String> extents = new HashMap<>();
        extents.put("min", RawFmtUtils.ISO8601_MSECS_format(def.extent_min));
        extents.put("max", RawFmtUtils.ISO8601_MSECS_format(def.extent_max));
        result.put("extents", extents);

        final ArrayList<Map<String,Object>> events = new ArrayList<>();
        result.put("events", events);
        for (SolveDexTimeLineDefinition.SolveDexTimeLineEventDefinition evt : def) {
            events.add(toTimeLineEvent(evt));
        }
        return result;
    }

    private HashMap<String,Object> toTimeLineEvent(SolveDexTimeLineDefinition.SolveDexTimeLineEventDefinition event)
    {
        final HashMap<String,Object> result = new HashMap<>();
        result.put("description", event.description);
        // The rule start and end are written under the keys "fromdata" and "todata".
        result.put("fromdata", event.ruleStart);
        result.put("todata", event.ruleEnd);
        result.put("eventid", event.eventID);
        return result;
    }

    public void printTimeLine(SolveDexTimeLineDefinition def, File jsonFile) throws IOException
    {
        Map<String,Object> map = toTimeLine(def);
        final FileWriter fos = new FileWriter(jsonFile);
        try {
            GCJSONWriter writer = GCJSONWriter.create(fos);
            writer.writeMap(map);
        } finally {
            fos.close();
        }
    }

    public void printOpenDataCollection(final SolveDexOpenDataCollection info, GCJSONWriter json)
    {
        final Map<String,Object> m = toOpenDataCollection(info);
        json.writeMap(m);
    }

    /**
     * Flattens an open-data collection; the id is written under "gckey" and the link type under
     * "type".
     */
    public Map<String,Object> toOpenDataCollection(final SolveDexOpenDataCollection info)
    {
        final Map<String, Object> result = new HashMap<>();
        result.put("gckey", info.getID());
        result.put("name", info.name);
        result.put("description", info.description);
        result.put("address", info.linkAddress);
        result.put("type", info.linkType);
        return result;
    }    

    public void printBoundFile(final RawTrafficDataHeader header, final RawTrafficDataFilename rdfn, long fileSize, GCJSONWriter json)
    {
        final Map<String, Object> feature = toBoundFile(header, rdfn, fileSize);
        json.writeMap(feature);
    }

    /**
     * Builds a point feature for a raw data file: the coordinates come from the header's station
     * point and the id is the filename's string form. "dateend" is date-only, or null when the
     * header has no end time.
     */
    public Map<String, Object> toBoundFile(final RawTrafficDataHeader header, final RawTrafficDataFilename rdfn, long fileSize)
    {
        // Passed latitude first, matching the order toGeoJSONPointFeature expects before it swaps
        // them.
        double[] latLng = new double[] { header.S.SG.point.latitude, header.S.SG.point.longitude };
        final HashMap<String, Object> props = new HashMap<>();
        props.put("stationid", rdfn.getStationID());
        String dateString = getStartTime(header, rdfn);
        props.put("datetime", dateString);
        props.put("dateend", (header.S.SR.hasEndTime() ? RawFmtUtils.ISO8601_DATEONLY_format(header.S.SR.getEndTime()): null));
        props.put("size", fileSize);
        props.put("channels", header.S.getNumberOfChannels());
        props.put("todirs", header.S.getNumberOfToDirections());
        props.put("TD", header.T.TD.getId());
        props.put("TC", header.T.TC.getName());
        props.put("TCMax", header.T.TC.getMaximumBin());
        return toGeoJSONPointFeature(latLng, rdfn.toString(), props);
    }

    /**
     * The filename's date and time win whenever its first slot is non-zero; otherwise the header's
     * start date is used in date-only form, and null is returned when neither is present.
     */
    public String getStartTime(final RawTrafficDataHeader header, final RawTrafficDataFilename rdfn)
    {
        if (rdfn.startDateTime[0] != 0) {
            return toISODateTime(rdfn.startDateTime);
        }
        if (header.S.SR.hasStartTime()) {
            return RawFmtUtils.ISO8601_DATEONLY_format(header.S.SR.getStartTime());
        }
        return null;
    }

    protected final String toISODateTime(int[] startDateTime)
    {
        // Expects year, month, day, hour and minute in slots 0 to 4; seconds and milliseconds are
        // fixed at zero and the year is not padded, so {1, 2, 3, 4, 5} gives
        // "1-02-03T04:05:00.000".
        return startDateTime[0] + "-" + twoDigit(startDateTime[1]) + "-" + twoDigit(startDateTime[2]) + "T" + twoDigit(startDateTime[3]) + ":" + twoDigit( startDateTime[4]) + ":00.000";
    }   

    protected final String twoDigit(int value)
    {
        // Pads only values below 10, so 7 gives "07" and 12 stays "12".
        if (value < 10) return "0" + value;
        return Integer.toString(value);
    }
}
