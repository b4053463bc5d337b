/*
 * Base type for screen handlers. Subclasses implement exec, reading request values through
 * ScreenBeanParams and filling a ScreenBeanInfo, with trafficServer assigned on the instance by
 * its caller. Parameters come either from a servlet request via newParams or from an in-memory
 * map. Both sources map the geo object ID and name to the "id" and "name" parameters.
 */
package com.wellalin.trafficserver.screens;

import com.wellalin.trafficserver.TrafficServer;

import solvedex.traffic.formats.GeoType;

import jakarta.servlet.http.HttpServletRequest;

import java.util.HashMap;
import java.util.Map;

public abstract class ScreenBean {
	/**
	 * Not set by this class; callers assign it.
	 */
	public TrafficServer trafficServer;

	public abstract void exec(ScreenBeanParams req, ScreenBeanInfo info) throws Exception;
	protected void assertNotNull(Object object, GeoType type, String ID) 
	{
		// Fails with a message naming the geo type and ID, e.g. "<type> not found with ID = 17".
		if (object == null)
			throw new NullPointerException(type.name() + " not found with ID = " + ID);
	}
	
	public interface ScreenBeanParams
	{
		String getParameter(String name);
		String getGeoObjectID();
		String getGeoObjectName();
	}
	
	public static ScreenBeanParams newParams(HttpServletRequest req)
	{
		return new HttpServletRequestParameters(req);
	}
	
	public static class HttpServletRequestParameters implements ScreenBeanParams
	{
		private final HttpServletRequest request;
		
		HttpServletRequestParameters(HttpServletRequest r)
		{
			this.request = r;
		}
		
		@Override
		public String getParameter(String name) {
			return request.getParameter(name);
		}

		@Override
		public String getGeoObjectID() {
			return this.request.getParameter("id");
		}

		@Override
		public String getGeoObjectName() {
			return this.request.getParameter("name");
		}		
	}
	
	public static class ScreenBeanParamsFromMap 
						implements ScreenBeanParams
	{
		final Map<String, String> map = new HashMap<>();
				
		@Override
		public String getParameter(String name) {
			return map.get(name);
		}

		@Override
		public String getGeoObjectID() {
			return map.get("id");
		}

		@Override
		public String getGeoObjectName() {
			return map.get("name");
		}
		
		/**
		 * A null argument leaves that key as it was, because put skips nulls.
		 */
		public void setGeoParams(String id, String name)
		{
			put("id", id);
			put("name", name);
		}
		
		/**
		 * Null values are skipped, so getParameter keeps returning null or the earlier value for
		 * that key; other values are stored via toString.
		 */
		public void put(String name, Object value)
		{
			if (value != null)
				map.put(name, value.toString());
		}
	}
}
