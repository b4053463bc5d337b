/*
 * Serves GET requests whose first path segment names a response type. That segment selects an enum
 * constant, which creates a fresh TopLevelResponse_Get. The handler's MIME sets the content type,
 * and its doGet then writes the body using the path parts and the shared TrafficServer instance.
 * Exceptions inside the handler are logged, turned into a 500 status while the response is still
 * uncommitted, and reported as a GeoJSON-shaped error body. Other exceptions, such as an unknown
 * type name, are rethrown as ServletException. The static helpers parse and getFocusObjectUri take
 * apart gcfuri strings for callers elsewhere.
 */
package com.wellalin.trafficserver;

import solvedex.domod.SolveDexProjectFileTypeEnum;
import solvedex.opengeodb.OpenGeoNetworkID;
import solvedex.servlet.HttpRequestUtils;
import solvedex.traffic.formats.GeoType;
import solvedex.traffic.formats.RawFmtUtils;
import solvedex.traffic.network.io.GeoType_Additional;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;

public class RoadNetworkServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected final void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String path = request.getPathInfo();
		// A request with no path info is redirected to the site root.
		if (path == null) {
			response.sendRedirect("/");
			return;
		}

		String[] items = HttpRequestUtils.getPathParts(request);
		
		try {
			// A path that yields no parts gets the plain-text banner instead of a handler.
			if (items.length == 0) {
				printServerInfo(response.getWriter());
				return;
			}

			// valueOf is case-sensitive, so "SVG" throws IllegalArgumentException. The outer catch
			// then rethrows it as a ServletException, not as the JSON error body.
			RoadNetworkServlet_TopLevelResponseTypeEnum responseType = RoadNetworkServlet_TopLevelResponseTypeEnum.valueOf(items[0]);
			TopLevelResponse_Get getResponse = responseType.create();
			// The content type is set before getWriter is first called, because the servlet API
			// ignores charset changes once the writer has been obtained.
			response.setContentType(getResponse.MIME(request));
			
			try {
				getResponse.doGet(items, TrafficServer.instance(), request, response.getWriter());
			} catch (Exception e) {
				TrafficServer.instance().debug(e);
				// Once output is committed the status can no longer change, so in that case the
				// error JSON is simply appended after whatever the handler had already written.
				if (!response.isCommitted()) response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				handleError(e, response.getWriter());
			}
		} catch (Exception e) {
			// IOExceptions pass through unchanged, and anything else is wrapped so the method
			// keeps its declared throws.
			if (e instanceof IOException) throw (IOException) e;
			else throw new ServletException(e);
		}
	}

	/**
	 * Produces CSV and delegates all of the body to TrafficServer.download.
	 */
	static class RoadNetworkServlet_TopLevelResponse_download implements TopLevelResponse_Get {
		@Override
		public String MIME(HttpServletRequest request) {
			return SolveDexProjectFileTypeEnum.csv.mime;
		}
		@Override
		public void doGet(String[] items, TrafficServer ts, HttpServletRequest request, PrintWriter out) throws Exception {
			ts.download(items, request, out);
		}
	}

	/**
	 * Each constant's name is the exact URL segment it serves. create returns a new handler on
	 * every call, so handler instance fields, such as osm's callback, are not shared between
	 * requests.
	 */
	enum RoadNetworkServlet_TopLevelResponseTypeEnum {
		svg {
			@Override
			public TopLevelResponse_Get create() {
				return new RoadNetworkServlet_TopLevelResponse_svg();
			}
		},
		download {
			@Override
			public TopLevelResponse_Get create() {
				return new RoadNetworkServlet_TopLevelResponse_download();
			}
		},
		index {
			@Override
			public TopLevelResponse_Get create() {
				return new RoadNetworkServlet_TopLevelResponse_index();
			}
		},
		osm {
			@Override
			public TopLevelResponse_Get create() {
				return new RoadNetworkServlet_TopLevelResponse_osm();
			}
		},
		search {
			@Override
			public TopLevelResponse_Get create() {
				return new RoadNetworkServlet_TopLevelResponse_search();
			}
		};

		public abstract TopLevelResponse_Get create();
	}

	/**
	 * MIME is called before doGet with the same request. items[0] of the parts passed to doGet is
	 * always the type name that selected the handler.
	 */
	public interface TopLevelResponse_Get {
		public String MIME(HttpServletRequest request);

		public void doGet(String[] items, TrafficServer ts, HttpServletRequest request, PrintWriter out) throws Exception;
	}
	/**
	 * just write plain text to browser
	 * 
	 * @param out
	 */
	private void printServerInfo(PrintWriter out) {
		out.println("SOLVEDEX Network");
	}

	/**
	 * Writes {"type": "FeatureCollection", "features": [], "error": {"message": ...}}, so clients
	 * that expect GeoJSON still get an empty collection. A null message becomes the text "null".
	 */
	public final void handleError(final Exception exceptionIn, PrintWriter out) {
		// escape the message so it stays a valid JSON string
		String message = String.valueOf(exceptionIn.getMessage()).replace("\\", "\\\\").replace("\"", "\\\"");
		out.print("{\"type\": \"FeatureCollection\", \"features\": [], \"error\": {");
		out.print("\"message\": \"");
		out.print(message);
		out.print('"');
		out.print('}');
		out.println('}');
	}
	/**
	 * 
	 * @param gcfuri to parse
	 * @return the network object stats
	 * @throws Exception
	 */
	public static NetworkObjectStats parse(TrafficServer ts, String gcfuri) throws Exception {
		// The gcfuri must have at least two segments. For example, "/link/42" gives "link" as the
		// geotype and "42" as the reference passed to setNetworkObjectStats.
		String[] items = RawFmtUtils.split(gcfuri.substring(1), '/');
		OpenGeoNetworkID networkID = ts.getOpenGeoNetworkID();
		NetworkObjectStats result = new NetworkObjectStats();
		result.geotype = items[0];
		
		boolean didPrint = false;
		
		// GeoType is searched first, and GeoType_Additional only when no GeoType matched. didPrint
		// records that a match was found, even when that type has no GeoJSON converter and no
		// stats were filled.
		GeoType gt;
		gt:
		for (GeoType g : GeoType.values()) {
			gt = g;
			if (result.isGeoType(gt)) {
				AbstractToGeoJSON json = ts.getAsGeoJSON(gt);
				if (json != null) {
					json.setNetworkObjectStats(networkID, items[1], result);
				}
				didPrint = true;
				break gt;
			}
		}
		if (!didPrint) {
			GeoType_Additional additional;
			
			at:
			for (GeoType_Additional g : GeoType_Additional.values()) {
				additional = g;
				if (result.isGeoType(additional)) {
					AbstractToGeoJSON json = ts.getAsGeoJSON(additional);
					if (json != null) {
						json.setNetworkObjectStats(networkID, items[1], result);
					}
					didPrint = true;
					break at;
				}
			}
		}

		// Statistics are loaded only when the lookup collected at least one year, and only for the
		// latest of those years.
		if (result.years != null && result.years.size() > 0) {
			result.year = result.getMaxYear();
			
			// Statistical
			
			result.stats = ts.getPsOpenGeo().getPsStatistics().getForYear(networkID, result.refID, result.year);
		}
		
		return result;
	}
	
	/**
	 * @param gcfuri to copy
	 */
	public static String getFocusObjectUri(String gcfuri) {
		if (gcfuri == null) return null;
		String[] items = RawFmtUtils.split(gcfuri.substring(1), '/');
		// too short <- is less than [localsvg, [geotype], [refid]]
		if (items.length < 3) return null;
		
		// For example, "/localsvg/link/42" yields "/link/42". The first segment is dropped and the
		// next two are kept.
		return "/" + items[1] + "/" + items[2];
	}
	
}
