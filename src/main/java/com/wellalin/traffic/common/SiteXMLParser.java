/*
 * Reads station definitions from an XML document and turns each site element into a
 * TrafficMonitoringStation with its logging positions and named property groups. read and
 * getCoordinates gather the stations into a StationList; the VehicleFilter overloads instead hand
 * each station, then each site group, to a filter. For each site, the ref/proc/tmg/glf/logger/qa
 * children become name-to-value maps and loggingposition children become LoggingPosition objects.
 * The shared StationV5CompatibilityBridge then moves known keys out of those maps into typed
 * fields before the leftovers are attached as generic properties. Bad attributes or elements are
 * mostly swallowed, leaving default values.
 */
package com.wellalin.traffic.common;

import com.caldelin.wim.fhwa.StationRecordFieldEnum;
import com.wellalin.traffic.actions.download.MimeInfo;
import com.wellalin.traffic.filters.VehicleFilter;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class SiteXMLParser implements SiteReader, CoordinateReader {
	/**
	 * One bridge serves every parse. removeStation's parameters shadow the bridge's ref/proc/tmg
	 * fields, so parsing never touches those fields; only addStation fills them.
	 */
	private StationV5CompatibilityBridge bridge=new StationV5CompatibilityBridge();

	public final String getId() {
		return "wimnetxml";
	}
	
	public final int getMessageID() {
		return 745;
	}
	
	public final MimeInfo getMimetype() {
		return MimeInfo.MIME_XML;
	}
	
	/**
	 * Derived from the MIME type, so the extension cannot drift from getMimetype.
	 */
	public final String getExtension() {
		return getMimetype().getExtension();
	}

	/**
	 * userParams is not used; the stations come from parsing the file at its absolute path.
	 */
	public StationList read(File file, String[] userParams) throws Exception {
		StationList result=new StationList();
		parse(file.getAbsolutePath(), result);
		return result;
	}

	public List<StationCoordinates> getCoordinates(File file,
			CoordinateReaderParams params) throws Exception {
		// Reads without user parameters and leaves the coordinate building, including whether zero
		// coordinates are kept, to StationList.
		return read(file,null).toCoordinates(params.addIfZero);
	}

	public static final String TOP_LEVEL_ELEMENT="wellalin";
	public static final String TAG_DATE="date";
	public static final String TAG_ELEMENT="element";
	public static final String TAG_CHANNEL="channel";
	public static final String TAG_SITEGROUP="sitegroup";

	/**
	 * Names used below. site, sitegroup, loggingposition and element are compared ignoring case;
	 * id, key, channel, name, description, category and year are read as attributes.
	 */
	public static final String TAG_SITE="site";
	public static final String TAG_LOCATION="loggingposition";
	public static final String TAG_OWNERID="id";
	public static final String TAG_TRANSMETRICID="key";
	public static final String TAG_NAME="name";
	public static final String TAG_CATEGORY="category";
	public static final String TAG_LOGGER="logger";
	public static final String TAG_DESCRIPTION="description";
	public static final String TAG_ISPOLYGON="ispolygon";
	public static final String TAG_YEAR="year";
	
	/**
	 * The stream is closed in the finally block even when parsing throws.
	 */
	public void parse(String filename, StationList result) throws Exception {
		FileInputStream f=new FileInputStream(filename);
		try {
			parse(f, result);
		} finally {
			f.close();
		}
	}

	public static class StationV5CompatibilityBridge {
		private String REF_LANE="ref_lane";
		private String REF_DIRECTION_FROM="ref_dirfrom";
		private String REF_DIRECTION_TO="ref_dir";
		
		/**
		 * Names stored in a position's own fields rather than as generic properties. channel and
		 * clientid are listed here but not handled by updateFixedProperty.
		 */
		public boolean isLocationBasicProperty(final String propertyName) {
			return propertyName.equals("channel") ||
				propertyName.equals("clientid") ||
				propertyName.equals(REF_DIRECTION_TO) ||
				propertyName.equals(REF_DIRECTION_FROM) ||
				propertyName.equals(REF_LANE)
				;
		}
		
		/**
		 * Returns true only for the direction and lane keys. A non-numeric lane makes
		 * Integer.parseInt throw, and the exception reaches the caller.
		 */
		private boolean updateFixedProperty(LoggingPosition lp, String propertyName, String propertyValue) throws Exception {
			if (propertyName.equals(REF_DIRECTION_TO)) {
				Compass c=Compass.fromString(propertyValue);
				lp.setDirectionTo(c.code());
				return true;
			} else if (propertyName.equals(REF_DIRECTION_FROM)) {
				Compass c=Compass.fromString(propertyValue);
				lp.setDirectionFrom(c);
				return true;
			} else if (propertyName.equals(REF_LANE)) {
				lp.setLane(Integer.parseInt(propertyValue));
				return true;
			}
			return false;
		}
		
		
		/**
		 * Routes by prefix after the fixed keys, so ref_lane and the direction keys are never
		 * stored as plain reference properties. For example, ref_road=Main becomes reference
		 * property road, and tmg_25=7 becomes TMG property 25 with value 7. proc_ names return
		 * true but store nothing, and unknown prefixes return false.
		 */
		public boolean updateProperty(LoggingPosition location, String propertyName, String value) throws Exception {
			if (updateFixedProperty(location, propertyName, value)) return true;
			if (propertyName.startsWith("ref_")) {
				location.setReferenceProperty(propertyName.substring("ref_".length()), value);
			} else if (propertyName.startsWith("proc_")) {
				//processing properties are accepted but ignored here
			} else if (propertyName.startsWith("tmg_")) {
				int id=Integer.parseInt(propertyName.substring("tmg_".length()));
				
				int _value=Integer.parseInt(value);
				location.setTMGProperty(id, _value);
			} else if (propertyName.startsWith("logger_")) {
				location.setLoggerProperty(propertyName.substring("logger_".length()), value);
			} else if (propertyName.startsWith("qa_")) {
				location.setQAProperty(propertyName.substring("qa_".length()), value);
			} else {
				return false;
			}
			return true;
		}
		

		/**
		 * Removes lane and direction keys from the caller's map, then applies every remaining
		 * entry through updateProperty. When propsContainAllInformation is true, a missing
		 * direction is passed on as null instead of keeping the position's current value. The
		 * direction strings go to setDBFields_V5 as read, not through Compass.
		 */
		public void updateProperties(LoggingPosition lp, Map<String, String> props, String clientId, boolean propsContainAllInformation) {
			int lane=lp.getLaneAsInt();
			
			// A missing or non-numeric lane keeps the position's current lane, because
			// Integer.parseInt(null) throws NumberFormatException and it is caught.
			try { lane=Integer.parseInt(props.remove(REF_LANE)); } catch (Exception e) { }

			String from=props.remove(REF_DIRECTION_FROM);
			String to=props.remove(REF_DIRECTION_TO);
			if (from==null && !propsContainAllInformation) from=lp.getDirectionFrom();
			if (to==null && !propsContainAllInformation) to=lp.getDirectionTo();
			
			lp.setDBFields_V5(
					clientId,
					from,
					to ,
					lane);
			
			// Each entry is tried on its own, so one malformed value, such as tmg_11=abc, drops
			// only that entry.
			for (Iterator<Map.Entry<String,String>> it=props.entrySet().iterator();it.hasNext();) {
				Map.Entry<String,String> e=it.next();
				try {
					updateProperty(lp, e.getKey(), e.getValue());
				} catch (Exception e1) { }
			}
		}


		/**
		 * Consumes the known keys with remove, so the maps the caller later attaches as generic
		 * properties hold only what was not mapped to typed fields. Absent or malformed numbers
		 * become 0 or 0.0, and absent dates become null. The ID, client ID and physicality are
		 * passed back unchanged from the station.
		 */
		public void removeStation(TrafficMonitoringStation site, Map<String, String> ref, HashMap<String, String> proc, HashMap<String, String> tmg) {
			
			site.setDBFields_V5(
					site.getId(),
					site.getClientID(),
					site.getPhysicality(),
					
					proc.remove("loggersiteid"),
					proc.remove("parent"),

					
					ref.remove("cameraid"),
					fixFreeText(ref.remove("road")),
					ref.remove("roadno"),
					fixFreeText(ref.remove("description")),
					ref.remove("city"),
					asInt(ref, "roadclass"),
					asInt(tmg, "11"),
					0.0,
					asDate(ref, "datecreated"),
					
					asDate(proc, "datearchive"),
					
					
					0,
					
					
					tmg.get(Integer.toString(StationRecordFieldEnum.LRS_Identification.fieldID2001)),
					asDouble(tmg, Integer.toString(StationRecordFieldEnum.LRS_Location_Point.fieldID2001)),
					null,
					0.0,
					asDouble(ref, "dfostart"),
					asDouble(ref, "dfoend"),
					
					
					asDouble(ref, "longitude"), //Note! "Longitude" refers to x coordinate; following convention
					asDouble(ref, "latitude")  //Note! "Latitude" refers to y coordinate; following convention
					);
			// Region is taken after the field call and also removed, so it does not reappear as a
			// reference property.
			site.setDefaultPrimaryRegion(ref.remove("region"));
		}
		/**
		 * Does the reverse of removeStation, writing a station into the bridge's public maps under
		 * the same key names. Zero road class, creation date and archive date are left out, which
		 * matches asDate turning 0 into null. dfostart and dfoend are always written because
		 * Double.toString never returns null.
		 */
		public void addStation(TrafficMonitoringStation site) {
			addIfNotNull(ref, "cameraid", site.getCameraId());
			addIfNotNull(ref, "road", site.getRoad());
			addIfNotNull(ref, "roadno", site.getPostedRouteNumber());
			addIfNotNull(ref, "description", site.getDescription());
			addIfNotNull(ref, "exitno", site.getExitNumber());
			addIfNotNull(ref, "region", site.getPrimaryRegionName());
			addIfNotNull(ref, "city", site.getCity());
			if (site.getRoadClassAsInt() > 0) addIfNotNull(ref, "roadclass", site.getRoadClass());
			
			if (site.getCreatedDate() > 0) addIfNotNull(ref, "datecreated", Long.toString(site.getCreatedDate()));
			
			addIfNotNull(ref, "dfostart", Double.toString(site.getLRS_SegmentDFOStart()));
			addIfNotNull(ref, "dfoend", Double.toString(site.getLRS_SegmentDFOEnd()));
			
			{
				double[] ll=site.getLatLng();
				// Coordinates are written only when the first element, used as latitude, is
				// nonzero. A station on latitude 0 with any longitude therefore gets no coordinate
				// keys.
				if (ll[0]!=0) {
					addIfNotNull(ref, "latitude", Double.toString(ll[0]));
					addIfNotNull(ref, "longitude", Double.toString(ll[1]));
				}
			}
			
			addIfNotNull(proc, "loggersiteid", site.getLoggerSiteId());
			addIfNotNull(proc, "parent", site.getParentStationId());
			if (site.getArchiveDate() > 0) addIfNotNull(proc, "datearchive", Long.toString(site.getArchiveDate()));
			
			addIfNotNull(tmg, "11", Integer.toString(site.getMethodOfTrafficVolumeCounting()));
			addIfNotNull(tmg, "25", site.getLRSId());
			addIfNotNull(tmg, "26", Double.toString(site.getLRSDFO()));
		}
		
		
		/**
		 * Public so callers can read what addStation produced. Entries stay until removed or
		 * overwritten.
		 */
		public HashMap<String, String > ref=new HashMap<String, String>();
		// Physicality goes directly through method call
		public HashMap<String, String > proc=new HashMap<String, String>();
		public HashMap<String, String > tmg=new HashMap<String, String>();
		/**
		 * Skipping null leaves the key absent, so the matching reader sees a missing value rather
		 * than the text null.
		 */
		private void addIfNotNull(HashMap<String,String> props, String name, String value) {
			if (value==null) return;
			props.put(name, value);
		}

		/**
		 * Removes the key as it reads. "12.5" gives 12.5, while a missing key
		 * (NullPointerException) or "abc" (NumberFormatException) gives 0.0.
		 */
		private double asDouble(Map<String,String> hm, String name) {
			try {
				return Double.parseDouble(hm.remove(name));
			} catch (Exception ex) {
				return 0.0;
			}
		}
		/**
		 * Same removal and fallback as asDouble: "3" gives 3, and a missing or malformed value
		 * gives 0.
		 */
		private int asInt(Map<String,String> hm, String name) {
			try {
				return Integer.parseInt(hm.remove(name));
			} catch (Exception ex) {
				return 0;
			}
		}
		/**
		 * Replaces each CR and LF with a space, so "a\r\nb" becomes "a  b" and the length is kept.
		 */
		private String fixFreeText(String value) {
			if (value==null) return null;
			return value
				.replace('\n', ' ')
				.replace('\r', ' ');
		}
		/**
		 * Treats the value as epoch milliseconds. 0, a missing key or a malformed number all give
		 * null.
		 */
		private Date asDate(Map<String,String> hm, String name) {
			try {
				long l=Long.parseLong(hm.remove(name));
				if (l==0) return null;
				return new Date(l);
			} catch (Exception ex) {
				return null;
			}
		}
	}

	
	
	/**
	 * Disables external general entities, parameter entities and external DTD loading before
	 * parsing. setFeature throws if the factory does not support a feature.
	 */
	public void parse(InputStream stream, VehicleFilter filter) throws Exception {
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		// no external entities or DTDs
		docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder           docBuilder = docBuilderFactory.newDocumentBuilder();
		// The whole document is held in memory as a DOM before any site is handed to the filter.
		Document doc = docBuilder.parse (stream);
		parse(doc, filter);
	}
	public void parse(File fileName, VehicleFilter filter) throws Exception {
		FileInputStream fis=new FileInputStream(fileName);
		try {
			parse(fis, filter);
		} finally {
			fis.close();
		}
	}
	/**
	 * Same parser settings as the filter overload, but stations are collected into result.
	 */
	public void parse(InputStream stream, StationList result) throws Exception {
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		// no external entities or DTDs
		docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		
		DocumentBuilder           docBuilder = docBuilderFactory.newDocumentBuilder();
		Document doc = docBuilder.parse (stream);
		parse(doc, result);
		doc=null;
		docBuilder=null;
		docBuilderFactory=null;
		
	}
	
	/**
	 * Takes the document's first child as the root element and walks that root's children. Only
	 * site elements are used here; site groups are ignored.
	 */
	public void parse(Node node, StationList result) throws Exception {
		node=node.getFirstChild().getFirstChild();
		while (node != null) {
			if (node.getNodeName().equalsIgnoreCase(TAG_SITE)) {
				TrafficMonitoringStation site=parseSiteVersion2(node);
				result.add(site);
				site=null;
			}
			node = node.getNextSibling();
		}
	}
	
	/**
	 * Makes two passes over the root's children, so the filter receives every station before any
	 * site group, whatever their order in the document.
	 */
	private void parse(Node node, VehicleFilter filter) throws Exception {
		Node start=node.getFirstChild().getFirstChild();
		    node=start;
		    while (node != null) {
		      if (node.getNodeName().equalsIgnoreCase(TAG_SITE)) {
		        TrafficMonitoringStation site=parseSiteVersion2(node);
		        filter.consume(site);
		        site=null;
		      }
		      node = node.getNextSibling();
		    }
		    node=start;
			    while (node != null) {
			      if (node.getNodeName().equalsIgnoreCase(TAG_SITEGROUP)) {
		        	 SiteGroup group=parseSiteGroup(node);
		        	 filter.consumeOther(group);
		        	 group=null;
			      }
			      node = node.getNextSibling();
			    }
	}
	
	
	/**
	 * The description attribute is required; if it is missing, a NullPointerException escapes.
	 * Category and year are optional and keep their defaults when absent or invalid. Every group
	 * is marked public.
	 */
	private SiteGroup parseSiteGroup(Node node) {
		SiteGroup result=new SiteGroup();
		result.setDescription(node.getAttributes().getNamedItem(TAG_DESCRIPTION).getNodeValue());
		try { result. setCategory(StationGroupCategory.valueOf(node.getAttributes().getNamedItem(TAG_CATEGORY).getNodeValue())); } catch (Exception e) {}
		try { result.setYear(Integer.parseInt(node.getAttributes().getNamedItem(TAG_YEAR).getNodeValue())); } catch (Exception e) {}
		result.setIspublic(true);
		node=node.getFirstChild();
		// Only the first child's value is used. It is expected to be a text node holding a
		// comma-separated list of site IDs.
		if (node != null) {
			//node is a text node...
			result.setSites(paseSitesInGroup(node.getNodeValue()));
		}
		return result;
	}
	/**
	 * Splits "A, B,C" into [A, B, C]. StringTokenizer skips empty tokens, so "A,,B" gives [A, B].
	 * Null or blank input gives null, not an empty list.
	 */
	private List<String> paseSitesInGroup(String value) {
		if (value==null) return null;
		value=value.trim();
		if (value.length()==0) return null;
		StringTokenizer st=new StringTokenizer(value,",");
		ArrayList<String> result=new ArrayList<String>();
		while (st.hasMoreTokens()) {
			result.add(st.nextToken().trim());
		}
		return result;
	}
	
	/**
	 * Any child that throws is skipped and the next sibling is read. If a group element appears
	 * twice, the later one replaces the earlier map. The order matters: positions are added first,
	 * then the bridge strips the known keys, then what is left is attached as generic properties.
	 */
	private TrafficMonitoringStation parseSiteVersion2(Node node) {
		TrafficMonitoringStation result=new TrafficMonitoringStation(0);
		LoggingPositionList lps=new LoggingPositionList();
		
		HashMap<String, String> ref=new HashMap<String, String>();
		HashMap<String, String> proc=new HashMap<String, String>();
		HashMap<String, String> tmg=new HashMap<String, String>();
		HashMap<String, String> glf=new HashMap<String, String>();
		HashMap<String, String> logger=new HashMap<String, String>();
		
		HashMap<String, String> qa=new HashMap<String, String>();
		
		
	    String nodeName;
	    // The id attribute becomes the client ID and the numeric key attribute the station ID. If
	    // either is missing or invalid, the station keeps its constructor value.
	    try { result.setClientID(node.getAttributes().getNamedItem(TAG_OWNERID).getNodeValue()); } catch (Exception e) { }
	    try { result.setId(Integer.parseInt(node.getAttributes().getNamedItem(TAG_TRANSMETRICID).getNodeValue())); } catch (Exception e) { }
	    
	    node=node.getFirstChild();
	    while (node != null) {
	      try {  
			nodeName = node.getNodeName();
		    if (nodeName.equalsIgnoreCase("ref")) ref=parseGroupOfPropertiesVersion2(node.getFirstChild());
		    else if (nodeName.equalsIgnoreCase("proc")) proc=parseGroupOfPropertiesVersion2(node.getFirstChild());
		    else if (nodeName.equalsIgnoreCase("tmg")) tmg=parseGroupOfPropertiesVersion2(node.getFirstChild());
		    else if (nodeName.equalsIgnoreCase("glf")) glf=parseGroupOfPropertiesVersion2(node.getFirstChild());
		    else if (nodeName.equalsIgnoreCase("logger")) logger=parseGroupOfPropertiesVersion2(node.getFirstChild());
		    else if (nodeName.equalsIgnoreCase("qa")) qa=parseGroupOfPropertiesVersion2(node.getFirstChild());
		    else if (nodeName.equalsIgnoreCase(TAG_LOCATION)) lps._addPosition(parseLoggingPosition(node));
	      
	      } catch (Exception e) {  }
	      node = node.getNextSibling();
	    }
	    result._addPositions(lps);
	    bridge.removeStation(result, ref, proc, tmg);
	    result.addReferenceProperties(ref);
	    result.addProcessingProperties(proc);
	    result.add2001TMGProperties(tmg);
	    result.addQAProperties(qa);
	    if (logger!=null) result.addLoggerProperties(logger);
	    //TODO: GLF handling
	    return result;
	}
	
	
	
	/**
	 * Collects element children as name to first-text-child value. For example, <element
	 * name="road">Main</element> gives road=Main. A repeated name keeps the last value.
	 */
	private HashMap<String,String> parseGroupOfPropertiesVersion2(Node node) {
		HashMap<String,String> result=new HashMap<String,String>();
		while (node != null) {
  	      if (node.getNodeName().equalsIgnoreCase(TAG_ELEMENT)) {
  	    	String[] nv=parseProperty(node);
  	    	try { result.put(nv[0], nv[1]); }  catch (NullPointerException e) { }
  	      }
  	      node = node.getNextSibling();
		}
		return result;
	}
	/**
	 * The key and channel attributes give the location and channel IDs, each -1 when missing or
	 * non-numeric. The element children are then applied through the bridge with
	 * propsContainAllInformation set, so an omitted direction ends up null.
	 */
	private LoggingPosition parseLoggingPosition(Node node) {
		    int locid=-1;
		    try { locid=Integer.parseInt(node.getAttributes().getNamedItem(TAG_TRANSMETRICID).getNodeValue()); } catch (Exception e) { }
		    int channelid=-1;
		    try { channelid=Integer.parseInt(node.getAttributes().getNamedItem(TAG_CHANNEL).getNodeValue()); } catch (Exception e) { }
		    LoggingPosition result=new LoggingPosition(locid, channelid);
		    
		      String clientId=null;
		      HashMap<String, String> props=new HashMap<String, String>();
		      
			      try { clientId=node.getAttributes().getNamedItem(TAG_OWNERID).getNodeValue(); } catch (Exception e) { }
		        node = node.getFirstChild();
			      while (node != null) {
			        try {
					  if (node.getNodeName().equalsIgnoreCase(TAG_ELEMENT)) {
			        	String[] nv=parseProperty(node);
			        	props.put(nv[0], nv[1]);
					  }
			        } catch (Exception e) {			          
			        }
			        node = node.getNextSibling();
			      }
			      bridge.updateProperties(result, props, clientId, true);
			      return result;
	}

	
	
	/**
	 * Always returns a two-slot array. Whatever fails to resolve stays null, for example a name
	 * with no text child gives [name, null].
	 */
	private String[] parseProperty(Node node) {
		String[] result=new String[2];
		try { 
			result[0]=node.getAttributes().getNamedItem(TAG_NAME).getNodeValue();
			result[1]=node.getFirstChild().getNodeValue();
		} catch (Exception e) { 
		}
		return result;
	}
	
	/**
	 * Reads wim-element children into props. Properties rejects null names or values with a
	 * NullPointerException, which is caught, so incomplete elements are skipped.
	 */
	private void parseQa(Properties props, Node node) {
		node = node.getFirstChild();
		while (node != null) {
	      try {  
			String nodeName = node.getNodeName();
		    if (nodeName.equalsIgnoreCase("wim-"+TAG_ELEMENT)) {
		    	String[] nv=parseProperty(node);
		    	props.setProperty(nv[0], nv[1]);
		    }
	      } catch (Exception e) { }
	      node = node.getNextSibling();
		}
	}

	
	private static void debug(String value) {
		System.out.println(value);
	}




	
}
