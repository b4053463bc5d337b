/*
 * Holds the state a screen page is rendered from: the page identifier and the JSP path derived
 * from it, titles, the network object shown, an editor link, breadcrumbs and a list of map-layer
 * URLs. The constructor fixes the count-server offset, the network-server base, the domain and a
 * WFS GetFeature query prefix. The add...MapData methods later append layer names and filters onto
 * those bases and add MapData entries in call order. setPageID or setActionID should run before
 * getGeoType, getMenuJsp or the editor's getJsp, since each of these reads pageID.
 */
package com.wellalin.trafficserver.screens;

import com.wellalin.trafficserver.TrafficServerUser;

import solvedex.gcfuri.protocol.GCFDomain;
import solvedex.traffic.formats.GeoType;
import solvedex.traffic.formats.IdDesc;
import solvedex.traffic.network.GCNetworkObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ScreenBeanInfo {
	public String pageID;
	/**
	 * Maps pageID to a GeoType: "stationgroup" becomes group, and anything else must match a
	 * constant name exactly. Any exception, including an unknown name or a null pageID, yields
	 * null.
	 */
	public GeoType getGeoType() {
		try {
			if (pageID.equals("stationgroup")) {
				return GeoType.group;
			} else {
				return GeoType.valueOf(pageID);
			}
		} catch (Exception e) {
			return null;
		}
	}
	public String getGeoTypeStr() {
		GeoType gt = getGeoType();
		// Falls back to the raw pageID when it names no GeoType, so "foo" returns "foo".
		return (gt!=null ? gt.name() : pageID);
	}	
	protected final String OPENGEODB;
	protected final String COUNTSERVER;
	protected final String NETWORKSERVER;
	public ScreenBeanInfo(String csOffset, String domain, String networkServer, String wfsOfffset) {
		COUNTSERVER = csOffset;
		LAYER_DOMAIN = GCFDomain.parse(domain);
		NETWORKSERVER = networkServer;
		// The prefix ends in typeName=, so callers append the layer type name directly and then
		// any optional &-parameters.
		OPENGEODB = wfsOfffset + "?" + "version=2.0.0&request=GetFeature&outputFormat=application/json&typeName=";
	}
	public String newJsp = null;
	/**
	 * Overwrites pageID and points at a sibling JSP, so "region" gives "region.jsp".
	 */
	public void setPageID(String value) {
		pageID = value;
		newJsp = value + ".jsp";
	}
	/**
	 * Also overwrites pageID, but the JSP path is relative: "region" gives
	 * "../../traffic/region.jsp".
	 */
	public void setActionID(String value) {
		pageID = value;
		newJsp = "../../traffic/" + value + ".jsp";
	}
	public GCNetworkObject networkObject;
	public Object otherObject;
	public Map<String, Map<String, Object>> dataObjectJSON() {
		// Returns null rather than an empty map when no network object is set.
		if (networkObject==null) {
			return null;
		} else {
			return networkObject.getAdditionalInfo();
		}
	}
	public String trafficServer8Screen;
	protected void setTS8(String actionID, String params) {
		// For example, actionID "seg" with params "id=5" gives "ip.jsp?actionid=seg&id=5"; null
		// params add nothing.
		trafficServer8Screen = "ip.jsp?actionid=" + actionID + ((params!=null) ? ("&"+params) : "");
	}
	public String _screenTitle = null;
	public String _screenSubtitle = null;
	public void setTitles(String main, String sub) {
		_screenTitle = main;
		_screenSubtitle = sub;
	}
	public final GCFDomain LAYER_DOMAIN;
	public TrafficServerUser user;
	/**
	 * Holds a reference back to this bean so getJsp reads whatever pageID is current at call time.
	 */
	public final EditorPageInfo editor = new EditorPageInfo(this);
	public static class EditorPageInfo {
		private final ScreenBeanInfo parent;
		EditorPageInfo(ScreenBeanInfo p) {
			parent = p;
		}
		public String buttonLabel;
		public EditorPageInfo set(String buttonLabel) {
			this.buttonLabel = buttonLabel;
			return this;
		}
		
		/**
		 * Returns null until set() has given a label. Otherwise it builds pageID + ".jsp", then
		 * appends each param in map iteration order, prefixing the first with '?' and the rest
		 * with '&'; null values give "key=". For example, pageID "segment" with a=1 and b=null
		 * gives "segment.jsp?a=1&b=".
		 */
		public String getJsp() {
			if (buttonLabel==null) {
				return null;
			}
			StringBuilder result = new StringBuilder(parent.pageID + ".jsp");
			int i=0;
			for (Map.Entry<String, String> e: params.map.entrySet()) {
				result.append(i==0?'?':'&');
				i++;
				result.append(e.getKey());
				result.append('=');
				if (e.getValue()!=null) {
					result.append(e.getValue());
				}
			}
			return result.toString();
		}
		
		public final ScreenBean.ScreenBeanParamsFromMap params = new ScreenBean.ScreenBeanParamsFromMap();
		public boolean isSet() {
			return buttonLabel!=null;
		}

		public EditorPageInfo addParam(String key, Object value) {
			// Null keys are ignored, and this is still returned so chained calls continue.
			if (key==null) {	
				return this;
			}
			params.put(key, value);
			return this;
		}

		public EditorPageInfo setParamsFrom(ScreenBean.ScreenBeanParams p) {
			// Copies only the geo object ID and name from p.
			params.setGeoParams(p.getGeoObjectID(), p.getGeoObjectName());
			return this;
		}								
	}
	public void addCountServerMapData(String offset, GeoType geoType) {
		addMapData(COUNTSERVER + offset, (geoType));
	}
	public void addOpenDBMapDataNetworkLevel(String layerID, String cql_filter) {
		StringBuilder url = new StringBuilder(OPENGEODB);
		// Network-level layers always use the upper-cased top-level domain, so a top level "abc"
		// with layerID "roads" gives typeName "ABC_roads". The resulting entry carries no geo
		// type.
		url.append(LAYER_DOMAIN.getTopLevel().toUpperCase() + "_" + layerID);
		if (cql_filter!=null) {
			url.append("&cql_filter=");
			url.append(cql_filter);
		}
		addMapData(url.toString(), (String)null);
	}
	public void addLocalOpenDBMapData(IdDesc left, String ID, IdDesc right, String owner) {
		addLocalOpenDBMapData(left.getId(), ID, right.getId(), owner);
	}
	public void addLocalOpenDBMapData(String left, String ID, String right, String owner) {
		StringBuilder url = new StringBuilder(NETWORKSERVER);
		url.append("/index/");
		url.append(left);
		url.append('/');
		url.append(ID);
		url.append('/');
		url.append(right);
		if (owner!=null) {
			url.append("?owner=" + owner);
		}
		// The right-hand id doubles as the entry's geo type string.
		addMapData(url.toString(), right);
	}
	public void addOpenDBMapData(String layerID, String cql_filter, String viewparams, GeoType geoType) {
		addOpenDBMapData(layerID, cql_filter, viewparams, geoType != null ? geoType.name() : null);
	}
	public void addOpenDBMapData(String layerID, String cql_filter, String viewparams, String geoType) {
		StringBuilder url = new StringBuilder(OPENGEODB);
		// Region and city layers use only the top-level domain as prefix. Other layers use the
		// domain's full string form, upper-cased with dots turned into underscores, so a domain
		// printing as a.b yields "A_B_" plus layerID.
		if (	GeoType.region.name().equals(geoType) || GeoType.city.name().equals(geoType)) {
			url.append(LAYER_DOMAIN.getTopLevel().toUpperCase());
		} else  {
			url.append(LAYER_DOMAIN.toString().toUpperCase().replace('.', '_'));
		}
		url.append("_" + layerID);
		if (cql_filter!=null) {
			url.append("&cql_filter=");
			url.append(cql_filter);
		}
		if (viewparams != null) {
			url.append("&viewparams=");
			url.append(viewparams);			
		}
		addMapData(url.toString(), geoType);
	}
	private MapData addMapData(String url, GeoType geoType) {
		return addMapData(url, geoType!=null ? geoType.name() : null);
	}
	/**
	 * Entries are only appended, so duplicates are kept and the list order is call order.
	 */
	private MapData addMapData(String url, String geoType) {
		final MapData md = new MapData(url, geoType);
		mapData.add(md);
		return md;
	}
	public final List<MapData> mapData = new ArrayList<>();
	/**
	 * True once any add...MapData call has run.
	 */
	public boolean hasMap() {
		return mapData.size()>0;
	}
	public static class MapData {
		public final String url;
		private final String geoType;
		private MapData(String u, String gT) {
			url = u;
			geoType = gT;
		}
		public String getGeoType() {
			return geoType;
		}
		public String toString() {
			return url;
		}
	}
	public String getMenuJsp() {
		return pageID + ".jsp";
	}
	public final BreadCrumbsAndLinks breadCrumbs = new BreadCrumbsAndLinks();
	/**
	 * Calls editor.getJsp, so the output shows Editor=null while no label is set.
	 */
	public String toString() {
		return 	"Domain=" + LAYER_DOMAIN  + 
				". Maps=" + mapData.size() + 
				". Page=" + newJsp + 
				". Menu=" + getMenuJsp() + 
				". Editor=" + editor.getJsp() + 
				". Network Data=" + networkObject + 
				". Other Data=" + otherObject;
	}	
}
