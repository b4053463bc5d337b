/*
 * Converts between the solvedex domain objects (geolocations, count surveys, count data, projects,
 * quotes, raw-data file records, classification systems, timelines) and JSON. Parsing methods take
 * either a file or an already-decoded Map/List tree and read fields by fixed keys. Writing methods
 * emit through a GCJSONWriter backed by a StringBuilder, pairing each open call with closeLast in
 * a finally block so objects and arrays stay balanced even when a write fails. Several read/write
 * pairs share a key layout: toSurvey_Old and toJSON_Old, toProject and toJSON_PSPROJECTS, toQuote
 * and toJSON(CountQuote), toRawData and toJSONRawData, fromCSV and toCSV.
 */
package solvedex;

import com.wellalin.traffic.sytator.client.qry.TrafficSurveyJSONParser;
import com.wellalin.traffic.sytator.domod.TrafficSurvey;
import com.ixnovia.apputils.LatLngPoint;
import com.ixnovia.io.json.GeoJSONAbstractType;
import com.ixnovia.io.json.GeoJSONFeature;
import com.ixnovia.io.json.GeoJSONFeatureCollection;
import com.ixnovia.io.json.GeoJSONParser;
import com.ixnovia.io.json.JSONArrayFacade;
import com.ixnovia.io.json.JSONObjectFacade;

import sytator.domod.CountProject;
import sytator.utils.TimeAndDateUtils;

import solvedex.sytator.client.qry.VideoAnalysisDataFileDecoder;
import solvedex.domod.ClassificationSystemMeasureScale;
import solvedex.domod.CountData;
import solvedex.domod.CountProjectStatus;
import solvedex.domod.CountQuote;
import solvedex.domod.CountSurvey;
import solvedex.domod.CountType;
import solvedex.domod.DynamicForm;
import solvedex.domod.SolveDexClassificationCategory;
import solvedex.domod.SolveDexClassificationSystem;
import solvedex.domod.SolveDexOpenDataCollection;
import solvedex.domod.SolveDexTimeLineDefinition;
import solvedex.domod.GeoLocation;
import solvedex.domod.GeoLocationList;
import solvedex.domod.GeoLocationType;
import solvedex.domod.NewCountProject;
import solvedex.domod.ProjectDefaultFormTypeEnum;
import solvedex.domod.RawDataInfo;
import solvedex.domod.SupplierSourceMethod;
import solvedex.domod.UnitOfMeasure;
import solvedex.domod.time.TimeCyclesEnum;
import solvedex.json.GCJSONWriter;
import solvedex.json.GeoCountJSONWriter;
import solvedex.json.SolveDexDocFormats;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Conversions between solvedex objects and JSON format.
 * geojson is a format for encoding geographic data structures (Feature, FeatureCollection etc...), using the JavaScript Object Notation (JSON)
 *
 */
public class SolveDexJSONConverter {

  /**
   * Parses a GeoJSON file and appends one GeoLocation per feature to result, whether the file
   * holds a single feature or a collection; every location is created through defaultType.
   */
  public static void toGeoJSON(File geojsonFile, GeoLocationType defaultType, GeoLocationList result) throws Exception{
    GeoJSONParser parser = new GeoJSONParser();
    GeoJSONAbstractType geoJSON = parser.parse(geojsonFile);
    // A true result is handled as a single feature and cast to GeoJSONFeature; otherwise the root
    // is iterated as a feature collection.
    if (geoJSON.featureOrCollection()) {
      GeoLocation loc = toGeoLocation((GeoJSONFeature) geoJSON, defaultType);
      result.add(loc);
    } else {
      for (GeoJSONFeature f : (GeoJSONFeatureCollection) geoJSON) {
        GeoLocation loc = toGeoLocation(f, defaultType);
        result.add(loc);
      }
    }
  }

  /**
   * Builds a location at the centre of the feature's geometry, reading the name, description and
   * geoloctype properties.
   */
  private static GeoLocation toGeoLocation(GeoJSONFeature feature, GeoLocationType defaultType) {
    LatLngPoint latLng = feature.geometry.getCenter();
    String name = feature.properties.getString("name");
    String description = feature.properties.getString("description");
    String geolocType = feature.properties.getString("geoloctype");
    // If the feature ID cannot be read as a long, the exception is swallowed and the location is
    // created with ID 0.
    long ID = 0;
    try {
      ID = feature.getID_AsLong();
    } catch (Exception ex) {
    }

    // Falls back to the feature ID as text when the feature has no "name" property.
    GeoLocation loc = defaultType.create(ID, name != null ? name : feature.getID_AsString(), latLng.latitude, latLng.longitude);

    // The description property, when present, overrides the long name set by create.
    if (description != null)
      loc.NAME_LONG = description;


    for (String s : (Set<String>) (Set) feature.properties.keySet()) {
    }

    return loc;
  }

  /**
   * Decodes TrafficSurvey objects from the file and wraps each one in a CountSurvey appended to
   * result.
   */
  public static void surveysCollectionFromGeoJSON(File geojsonFile, Collection<CountSurvey> result) throws Exception{
    SurveysCollectionFromGeoJSON decoder = new _QueryUserSurveysInProject_ConnAPI();
    List<TrafficSurvey> surveys = decoder.toSurveys_GeoJSON(geojsonFile);
    for (TrafficSurvey ts : surveys){
      result.add(new CountSurvey(ts));
    }
  }
  
  /**
   * Lets surveysCollectionFromGeoJSON reach survey decoding through an interface; the two
   * implementations below either delegate to TrafficSurveyJSONParser or return nothing.
   */
  static interface SurveysCollectionFromGeoJSON {
    List<TrafficSurvey> toSurveys_GeoJSON(File geojsonFile) throws Exception;
  }
  
  private static class _QueryUserSurveysInProject_ConnAPI implements SurveysCollectionFromGeoJSON {

    @Override
    public List<TrafficSurvey> toSurveys_GeoJSON(File geojsonFile) throws Exception {
      return TrafficSurveyJSONParser.toSurveys_GeoJSON(geojsonFile);
    }
    
  }
  
  /**
   * Returns a new empty list for any file, without reading it.
   */
  private static class _DummySurveysCollectionFromGeoJSON implements SurveysCollectionFromGeoJSON {

    @Override
    public List<TrafficSurvey> toSurveys_GeoJSON(File geojsonFile) throws Exception {
      return new ArrayList<TrafficSurvey>();
    }
    
  }
  
  
  

  /**
   * Reads a station map whose nested "countSurvey" map holds the survey fields; toJSON_Old writes
   * this same layout.
   */
  public static CountSurvey toSurvey_Old(Map JSONStationObj) {
    Map JSONSurveyObj = (Map) JSONStationObj.get("countSurvey");
    CountSurvey survey = new CountSurvey(GCJSONWriter.toLong(JSONSurveyObj.get("surveyID"), 0));
    survey.changeGeoLocID(GCJSONWriter.toLong(JSONStationObj.get("uniqueID"), 0));
    survey.getStationInfo().stationid = GCJSONWriter.toString(JSONStationObj.get("stationID"), null);
    survey.getStationInfo().road      = GCJSONWriter.toString(JSONStationObj.get("road"), null);
    survey.getStationInfo().route     = GCJSONWriter.toString(JSONStationObj.get("route"), null);
    // The station-level classCategories is passed as the fallback for the survey-level value read
    // further down, so the survey's own key takes precedence when both are present.
    long classSystem = GCJSONWriter.toLong(JSONStationObj.get("classCategories"), 0);
    survey.setCountDuration(GCJSONWriter.toInt(JSONSurveyObj.get("countDuration")));
    Object countType = JSONSurveyObj.get("countType");
    // A countType that is not a CountType constant name is ignored, and the survey keeps its
    // existing count type.
    try {
      if (countType != null) {
        survey.setCountType((CountType.valueOf(countType.toString())));
      }
    } catch (Exception ex) {
    }
    classSystem = GCJSONWriter.toLong(JSONSurveyObj.get("classCategories"), classSystem);
    survey.setClassificationSystem(classSystem);

    // The point is optional; x is stored as longitude and y as latitude.
    Map point = (Map) JSONStationObj.get("point");
    if (point != null) {
      survey.getStationInfo().longitude = GCJSONWriter.toDouble(point.get("x"));
      survey.getStationInfo().latitude = GCJSONWriter.toDouble(point.get("y"));
    }
    return survey;
  }

  /**
   * Writes one object made of GeoCountJSONWriter's GeoJSON map for the survey plus a "survey"
   * entry holding the survey's own fields.
   */
  public static void toGeoJSON(CountSurvey survey, GCJSONWriter writer) {
    GeoCountJSONWriter geojson = new GeoCountJSONWriter();
    Map<String, Object> map = geojson.toGeoJSONFormat(survey);
    map.put("survey", surveyToGeoJSON(survey));
    writer.openObject();
    try {
      writer.writeMap(map);
    } finally {
      writer.closeLast();
    }
  }

  /**
   * Collects survey ID, duration in hours, count type and classification system ID under the keys
   * used inside the "survey" entry.
   */
  private static Map<String, Object> surveyToGeoJSON(CountSurvey survey) {
    Map<String, Object> result = new HashMap<>();  
    result.put("uniqueID", survey.getSurveyID());
    result.put("durationHrs", survey.getCountDuration());
    result.put("countType", survey.getCountType());
    
    result.put("classSystemID", survey.getClassificationSystem());
    return result;
  }

  /**
   * Writes the station object read by toSurvey_Old; classCategories appears at both the station
   * and the survey level.
   */
  private static void toJSON_Old(CountSurvey survey, GCJSONWriter writer) {
    writer.openObject();
    try {
      writer.write("uniqueID", survey.getGeoLocID());
      writer.write("stationID", survey.getStationInfo().stationid);
      writer.write("road", survey.getStationInfo().road);
      writer.write("route", survey.getStationInfo().route);
      writer.write("classCategories", survey.getClassificationSystem());

      // Each nested object gets its own try/finally so its closeLast runs before the outer object
      // is closed.
      writer.openNamedObject("countSurvey");
      try {
        writer.write("surveyID", survey.getSurveyID());
        writer.write("countType", survey.getCountType());
        writer.write("countDuration", survey.getCountDuration());
        writer.write("classCategories", survey.getClassificationSystem());
      } finally {
        writer.closeLast();
      }

      writer.openNamedObject("point");
      try {
        writer.write("x", survey.getStationInfo().longitude);
        writer.write("y", survey.getStationInfo().latitude);
      } finally {
        writer.closeLast();
      }
    } finally {
      writer.closeLast();
    }
  }

  /**
   * Serialises the surveys as a JSON array of old-format station objects and returns the text.
   */
  public static String toJSON_Old(List<CountSurvey> surveys) {
    StringBuilder json = new StringBuilder();
    GCJSONWriter writer = GCJSONWriter.create(json);
    writer.openArray();
    try {
      for (CountSurvey sv : surveys) {
        toJSON_Old(sv, writer);
      }
    } finally {
      writer.closeLast();
    }
    return json.toString();
  }

  /**
   * Builds a GeoJSON feature collection with one geolocation per survey; a null list produces a
   * collection with no features.
   */
  public static String toGeoJSON(List<CountSurvey> surveys) {
    StringBuilder json = new StringBuilder();
    GeoCountJSONWriter geojson = new GeoCountJSONWriter();
    GCJSONWriter writer = GCJSONWriter.create(json);
    ArrayList<GeoLocation> geolocs = new ArrayList<>();
    if (surveys != null) {
      for (CountSurvey survey : surveys) {
        // Each survey is converted with asGeoLocation(true) before status and channels are
        // attached.
        GeoLocation KLUDGE_MOBILE = survey.asGeoLocation(true);
        // Attach field status and channels where available; missing data is ignored
        try {
          KLUDGE_MOBILE.KLUDGE.MOBILE_STATUS = survey.data.getFieldStatus().getId();
        } catch (Exception ex) {
        }
        try {
          KLUDGE_MOBILE.KLUDGE.ADD_CHANNELS(survey.getStationInfo().channels.values());
        } catch (Exception ex) {
        }
        geolocs.add(KLUDGE_MOBILE);
      }
    }
    geojson.toGeoJSONFeatureCollection(geolocs, false, writer);

    return json.toString();
  }

  /**
   * Reads the file into a Map and parses it with toCountData.
   */
  public CountData parseCountData(File f)throws Exception {
    Map o = JSONUtils.fileToJSONObj(f);
    return toCountData(o);
  }

  /**
   * Builds CountData from a map holding the count ID, time interval, class count, origin and
   * destination geolocations, and a "data" array of timed rows.
   */
  public CountData toCountData(Map JSONObj) {
    SolveDexDocFormats fmt = new SolveDexDocFormats();
    long countID = GCJSONWriter.toLong(JSONObj.get("countid"), 0);
    // "interval" must name a TimeCyclesEnum constant; Enum.valueOf throws on a missing or unknown
    // name.
    TimeCyclesEnum p = TimeCyclesEnum.valueOf(GCJSONWriter.toString(JSONObj.get("interval"), null));
    int numberOfClasses = GCJSONWriter.toInt(JSONObj.get("numclasses"));
    long geolocID_Origin = GCJSONWriter.toLong(JSONObj.get("geolocid_origin"), 0);
    // The origin ID is the fallback for the destination, so a count at one location omits
    // geolocid_destination.
    long geolocID_Destination = GCJSONWriter.toLong(JSONObj.get("geolocid_destination"), geolocID_Origin);
    CountData result = new CountData(countID, p, numberOfClasses, geolocID_Origin, geolocID_Destination);
    result.classSystemID = GCJSONWriter.toLong(JSONObj.get("classid"), 0);
    result.units = GCJSONWriter.toString(JSONObj.get("units"), null);
    // The "data" array is required; each element is parsed and added in array order.
    List array = (List) JSONObj.get("data");
    for (int i = 0; i < array.size(); i++) {
      toCountDataItem((Map) array.get(i), result, fmt);
    }
    return result;
  }

  /**
   * Parses one row: an ISO timestamp in "time" and per-class numbers in "values".
   */
  private void toCountDataItem(Map e, CountData result, SolveDexDocFormats fmt) {
    String jtime = GCJSONWriter.toString(e.get("time"), null);
    List jvalues = (List) e.get("values");
    // The row array is sized by numclasses, not by the JSON list; with numclasses 3 and values [4,
    // 7] the row becomes [4, 7, 0], while more values than classes would index past the array and
    // throw.
    double[] values = new double[result.numberOfClasses];
    for (int i = 0; i < jvalues.size(); i++)
      values[i] = GCJSONWriter.toDouble(jvalues.get(i));

    result.add(fmt.fromISOTimeStamp(jtime), values);
  }

  /**
   * Builds a NewCountProject; most fields pass the project's current value as the fallback, so
   * absent keys keep what the constructor set.
   */
  public static CountProject toProject(Map JSONObj) {
    // -1 is given as the fallback project ID when "projectID" is absent.
    long gcProjectID = GCJSONWriter.toLong(JSONObj.get("projectID"), -1);
    NewCountProject result = new NewCountProject(gcProjectID);

    
    result.setCreatorID(GCJSONWriter.toLong(JSONObj.get("owner"), result.getCreatorID()));
    result.client.orgID = GCJSONWriter.toLong(JSONObj.get("orgid"), result.client.orgID);
    result.setName(GCJSONWriter.toString(JSONObj.get("name"), result.getName()));
    result.description = GCJSONWriter.toString(JSONObj.get("description"), result.getDescription());
    result.setTimeZone(GCJSONWriter.toString(JSONObj.get("tz"), result.getTimeZone()));
    // A project is active unless the JSON says otherwise.
    result.setActive(GCJSONWriter.toBoolean(JSONObj.get("active"), true));
    result.created = GCJSONWriter.toLong(JSONObj.get("created"), 0);
    // The default project schema is both the fallback name and the value used if createFromID
    // throws on an unknown ID.
    try {
      result.defaultFormSchemaID = ProjectDefaultFormTypeEnum.createFromID(
              GCJSONWriter.toString(JSONObj.get("projecttypeid"),
                      ProjectDefaultFormTypeEnum.getProjectDefaultSchemaID().name()));
    } catch (Exception iae) {
      result.defaultFormSchemaID = ProjectDefaultFormTypeEnum.getProjectDefaultSchemaID();
    }
    setSurveyInformation(JSONObj, result.surveyInformation);
    return result;
  }

  /**
   * Copies survey scheduling fields, the selected quote, contract organisations, status and
   * supplier source method from the same flat map as the project.
   */
  private static void setSurveyInformation(Map JSONObj, NewCountProject.SurveyInformation result) {
    result.clientProjectID1 = GCJSONWriter.toString(JSONObj.get("clientprojectid1"), null);
    result.quoteDue = GCJSONWriter.toLong(JSONObj.get("quotedue"), 0);
    result.countStart = GCJSONWriter.toLong(JSONObj.get("countstart"), 0);
    result.countDue = GCJSONWriter.toLong(JSONObj.get("countdue"), 0);
    result.selectedQuoteID = GCJSONWriter.toLong(JSONObj.get("quote"), result.selectedQuoteID);
    result.durationHrs = GCJSONWriter.toInt(JSONObj.get("duration"));
    ArrayList<Long> contractOrgs = new ArrayList<>();
    // contractOrgs is a comma-separated string of IDs; a missing value leaves the list empty.
    fromCSV(JSONObj.get("contractOrgs"), contractOrgs);
    result.setContractOrgs(contractOrgs);
    try {
      // status is stored as an ordinal index into CountProjectStatus; any exception here, such as
      // an index past the last constant, sets exists.
      result.status = CountProjectStatus.values()[GCJSONWriter.toInt(JSONObj.get("status"))];
    } catch (Exception ex) {
      result.status = CountProjectStatus.exists;
    }
    String methodName = (String) JSONObj.get("supplierSourceMethod");
    // A missing method keeps the current value; a name that is not a SupplierSourceMethod constant
    // makes valueOf throw out of this method.
    result.supplierSourceMethod = (methodName == null ? result.supplierSourceMethod : SupplierSourceMethod.valueOf(methodName));
  }

  /**
   * Appends each comma-separated value as a long, so "12,34" adds 12 and 34; a null input adds
   * nothing, and a non-numeric value throws NumberFormatException.
   */
  private static void fromCSV(Object data, List<Long> result) {
    if (data == null) {
      return;
    }
    String line = data.toString();
    String[] values = StringTool2.split(line, ',');
    for (String v : values) {
      result.add(Long.parseLong(v));
    }
  }

  /**
   * Convenience form that writes the project into a fresh buffer and returns the JSON text.
   */
  public static String toJSON_PSPROJECTS(CountProject project) throws Exception{
    StringBuilder json = new StringBuilder();
    GCJSONWriter writer = GCJSONWriter.create(json);
    toJSON_PSPROJECTS(project, writer);
    return json.toString();
  }

  /**
   * Writes the project keys that toProject reads back, mostly with the same names; defaultFormID
   * is always written as 0.
   */
  public static void toJSON_PSPROJECTS(CountProject project, GCJSONWriter writer) {
    writer.openObject();
    try {
      writer.write("projectID", project.getGCProjectID());
      writer.write("owner", project.getCreatorID());
      writer.write("orgid", project.client.orgID);
      writer.write("name", project.getName());
      writer.write("description", project.description);
      writer.write("tz", project.getTimeZone());
      writer.write("created", project.created);
      writer.write("clientprojectid1", project.getClientProjectID());
      writer.write("countdue", project.countDue);
      writer.write("duration", project.durationHrs);
      writer.write("defaultFormID", 0);
    } finally {
      writer.closeLast();
    }
  }

  /**
   * Writes the project as a complete object with its own braces.
   */
  public static void toJSON_CONNAPI(CountProject project, GCJSONWriter writer) {
    toJSON_CONNAPI(project, true, writer);
  }

  /**
   * With openCloseBraces false only the fields are written, so the caller must already have an
   * object open and close it afterwards.
   */
  public static void toJSON_CONNAPI(CountProject project, boolean openCloseBraces, GCJSONWriter writer) {
    if (openCloseBraces) {
      writer.openObject();
    }
    try {
      writer.write("projectid", project.getGCProjectID());
      writer.write("owner", project.getCreatorID());
      writer.write("orgid", project.client.orgID);
      writer.write("name", project.getName());
      writer.write("description", project.getDescription());
      writer.write("tz", project.getTimeZone());
      writer.write("created", project.created);
      writer.write("clientprojectid1", project.getClientProjectID());
      // The due date is written twice, under both "countdue" and "duedate".
      writer.write("countdue", project.countDue);
      writer.write("duedate", project.countDue);
      writer.write("duration", project.durationHrs);
      writer.write("defaultFormID", 0);
    } finally {
      if (openCloseBraces) {
        writer.closeLast();
      }
    }
  }

  /**
   * Reads the identity, owner, organisation, name, description, time zone and creation fields
   * written by toJSON_CONNAPI; the other written keys are not read.
   */
  public static CountProject fromJSON_CONNAPI(Map JSONObj) {
    long gcProjectID = GCJSONWriter.toLong(JSONObj.get("projectid"));
    CountProject result = new CountProject(gcProjectID, null);
    result.setCreatorID(GCJSONWriter.toLong(JSONObj.get("owner")));
    result.client.orgID = GCJSONWriter.toLong(JSONObj.get("orgid"));
    result.setName(GCJSONWriter.toString(JSONObj.get("name"), null));
    result.description = GCJSONWriter.toString(JSONObj.get("description"), null);
    result.setTimeZone(GCJSONWriter.toString(JSONObj.get("tz"), null));
    result.created = GCJSONWriter.toLong(JSONObj.get("created"));
    return result;
  }

  /**
   * Writes a quote as one object; the quoter's ID goes under "quoterName", the key toQuote reads
   * it from.
   */
  public static String toJSON(CountQuote quote) {
    StringBuilder json = new StringBuilder();
    GCJSONWriter writer = GCJSONWriter.create(json);
    writer.openObject();
    try {
      writer.write("key", quote.getQuoteID());
      writer.write("amount", quote.amount);
      writer.write("quoterName", quote.getQuoterID());
      writer.write("accepted", quote.accepted);
      writer.write("projectID", quote.projectID);
    } finally {
      writer.closeLast();
    }
    return json.toString();
  }

  /**
   * Reads a quote from the keys written by toJSON(CountQuote); accepted is false when absent, and
   * quoter and project IDs keep the new quote's values when absent.
   */
  public static CountQuote toQuote(Map JSONquote) {
    CountQuote quote = new CountQuote();
    quote.setQuoteID(GCJSONWriter.toLong(JSONquote.get("key")));
    quote.amount = GCJSONWriter.toInt(JSONquote.get("amount"));
    quote.setQuoterID(GCJSONWriter.toLong(JSONquote.get("quoterName"), quote.getQuoterID()));
    quote.accepted = GCJSONWriter.toBoolean(JSONquote.get("accepted"), false);
    quote.projectID = GCJSONWriter.toLong(JSONquote.get("projectID"), quote.projectID);
    return quote;
  }

  /**
   * Wraps the map in a JSONObjectFacade and hands it to a VideoAnalysisDataFileDecoder set to
   * project time-zone selection, which builds the form.
   */
  public static DynamicForm toDynamicForm(Map data){
    JSONObjectFacade obj = new JSONObjectFacade(data);
    VideoAnalysisDataFileDecoder kludge_decoder = new VideoAnalysisDataFileDecoder(TimeAndDateUtils.TimeZoneSelection.project);
    return kludge_decoder.toDynamicForm(obj);
  }

  /**
   * Writes the geolocation fields inside a single object of their own and returns the text.
   */
  public static String toJSONGeoLocation(GeoLocation gl) {
    StringBuilder json = new StringBuilder();
    GCJSONWriter writer = GCJSONWriter.create(json);
    writer.openObject();
    try {
      writeGeoLocation(gl, writer);
    } finally {
      writer.closeLast();
    }
    return json.toString();
  }

  /**
   * Writes fields only, without opening or closing an object, so callers control the enclosing
   * braces.
   */
  public static void writeGeoLocation(GeoLocation gl, GCJSONWriter writer) {
    writer.write("id", gl.getGeoLocID());
    writer.write("name", gl.name);
    // A location type without a legacy ID is written with the geocounter type's legacy ID instead.
    if (gl.getLocationType().legacyID != null)
      writer.write("ltype", gl.getLocationType().legacyID);
    else
      writer.write("ltype", GeoLocationType.geocounter.legacyID);

    writer.write("lat", gl.latLng.latitude);
    writer.write("lng", gl.latLng.longitude);
  }

  /**
   * Reads a raw-data file record; the keys match those written by toJSONRawData plus "projectID",
   * which goes to the constructor, and numeric fields are given 0 as their fallback.
   */
  public static RawDataInfo toRawData(Map JSONrawdata) {
    RawDataInfo result = new RawDataInfo(GCJSONWriter.toLong(JSONrawdata.get("projectID"), 0));
    result.setFileID(GCJSONWriter.toLong(JSONrawdata.get("fileID"), 0));
    result.surveyID = GCJSONWriter.toLong(JSONrawdata.get("surveyID"), 0);
    result.created = GCJSONWriter.toLong(JSONrawdata.get("created"), 0);
    result.uploaded = GCJSONWriter.toLong(JSONrawdata.get("uploaded"), 0);
    result.uploadedUserID = GCJSONWriter.toLong(JSONrawdata.get("uploadedby"), 0);
    result.localName = GCJSONWriter.toString(JSONrawdata.get("localname"), null);
    result.mimeType = GCJSONWriter.toString(JSONrawdata.get("mimetype"), null);
    result.description = GCJSONWriter.toString(JSONrawdata.get("description"), null);
    result.size = GCJSONWriter.toLong(JSONrawdata.get("size"), 0);
    return result;
  }

  /**
   * Writes one raw-data record as an object; projectID is not among the keys written.
   */
  public static void toJSONRawData(RawDataInfo file, GCJSONWriter writer) {
    writer.openObject();
    try {
      writer.write("fileID", file.getFileID());
      writer.write("surveyID", file.surveyID);
      writer.write("created", file.created);
      writer.write("uploaded", file.uploaded);
      writer.write("uploadedby", file.uploadedUserID);
      writer.write("localname", file.localName);
      writer.write("mimetype", file.mimeType);
      writer.write("description", file.description);
      writer.write("size", file.size);
    } finally {
      writer.closeLast();
    }
  }

  /**
   * Builds a classification system with one category per entry in "categories"; scale and units
   * must be constant names of their enums, and the categories list must be present.
   */
  public static SolveDexClassificationSystem parseClassificationSystem(Map obj) {
    String name = (String) obj.get("name");
    ClassificationSystemMeasureScale lom = ClassificationSystemMeasureScale.valueOf((String) obj.get("scale"));
    UnitOfMeasure units = UnitOfMeasure.valueOf((String) obj.get("units"));
    List categories = (List) obj.get("categories");
    SolveDexClassificationSystem result = new SolveDexClassificationSystem(name, lom, units, categories.size());

    result.description = (String) obj.get("description");
    result.url = (String) obj.get("url");
    result.organization = (String) obj.get("organization");
    // defaultvalue is optional and truncated to an int.
    Number n = (Number) obj.get("defaultvalue");
    if (n != null) {
      result.defaultValue = n.intValue();
    }

    // Category i of the system, created with categories.size() slots, is filled from the i-th map;
    // each category needs a numeric "value".
    for (int i = 0; i < categories.size(); i++) {
      Map cat = (Map) categories.get(i);
      n = (Number) (cat.get("value"));
      SolveDexClassificationCategory gc = result.getCategory(i);
      gc.value = n.doubleValue();
      gc.setName((String) cat.get("name"));
      gc.description = (String) cat.get("description");
      gc.rule = (String) cat.get("rule");
      gc.color = (String) cat.get("color");
      gc.reportlb = (String) cat.get("reportlb");
    }

    return result;
  }

  /**
   * Reads name, description and link address; "gckey" must be present and numeric, as it is
   * unboxed to the collection ID.
   */
  public static SolveDexOpenDataCollection parseOpenDataCollection(Map obj) {
    String name = (String) obj.get("name");
    SolveDexOpenDataCollection result = new SolveDexOpenDataCollection(name);
    result.description = (String) obj.get("description");
    result.linkAddress = (String) obj.get("address");
    Number n = (Number) obj.get("gckey");
    result.setID(n.longValue());
    return result;
  }

  /**
   * Builds a timeline definition from its type, then reads the optional extents and event list.
   */
  public static SolveDexTimeLineDefinition parseTimeLine(Map obj) {
    JSONObjectFacade json = new JSONObjectFacade(obj);
    SolveDexTimeLineDefinition result = new SolveDexTimeLineDefinition(json.getString("type"));
    result.name = json.getString("name");
    result.description = json.getString("description");

    JSONObjectFacade extents = json.getObject("extents");
    if (extents != null) {
      // Extent dates are read as ISO dates in UTC, with 0 passed as the fallback for each bound.
      result.extent_min = TimeAndDateUtils.TimeZoneSelection.utc.getISODate(extents, "min", 0);
      result.extent_max = TimeAndDateUtils.TimeZoneSelection.utc.getISODate(extents, "max", 0);
    }

    JSONArrayFacade events = json.getArray("events");
    if (events != null) {
      // Events are added in array order, each keyed by its event ID with from/to data labels and a
      // description.
      for (int r = 0; r < events.size(); r++) {
        JSONObjectFacade ro = events.getObject(r);
        result.addEventDef(ro.getLong("eventid"), ro.getString("fromdata"), ro.getString("todata"), ro.getString("description"));
      }
    }
    return result;
  }

  /**
   * Serialises the records as a JSON array of objects and returns the text.
   */
  public static String toJSONRawData(List<RawDataInfo> files) {
    StringBuilder json = new StringBuilder();
    GCJSONWriter writer = GCJSONWriter.create(json);
    writer.openArray();
    try {
      for (RawDataInfo rdi : files) {
        toJSONRawData(rdi, writer);
      }
    } finally {
      writer.closeLast();
    }
    return json.toString();
  }

  /**
   * Inverse of fromCSV: IDs 12 and 34 become "12,34", and an empty iterable gives an empty string.
   */
  private static String toCSV(Iterable<Long> data) {
    StringBuilder result = new StringBuilder();
    int i = 0;
    for (Long id : data) {
      // A comma goes before every ID except the first, so there is no leading or trailing
      // separator.
      if (i > 0) {
        result.append(',');
      }
      result.append(id);
      i++;
    }
    return result.toString();
  }
}
