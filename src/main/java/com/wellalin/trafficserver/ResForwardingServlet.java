/*
 * Routes GET requests by their path info to one of the nested enum handlers, and each handler
 * either forwards the request to another resource in the servlet context or writes the response
 * itself. doGet chooses the handler by prefix or exact match, and any path it does not match goes
 * to otherpath. The res, networkbrowser and networkobject handlers call the shared forward helper.
 * Before forwarding, the two browser handlers store "gcfuri" and, when they can, "geotype" as
 * request attributes for the target JSP to read. manifest builds its JSON body directly, and svg
 * hands off to RoadNetworkServlet's svg response.
 */
package com.wellalin.trafficserver;

import com.ixnovia.io.json.SimpleJSONWriter;

import solvedex.domod.SolveDexProjectFileTypeEnum;
import solvedex.gcfuri.protocol.GCFIndexUri;
import solvedex.gcfuri.protocol.GCFUri;
import solvedex.gcfuri.protocol.GCFUriParser;
import solvedex.servlet.HttpRequestUtils;
import solvedex.traffic.formats.RawFmtUtils;

import jakarta.servlet.RequestDispatcher;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;

import org.w3c.pwa.PWAManifest;

public class ResForwardingServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected final void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String pathInfo = request.getPathInfo();
		
		// With no extra path after the servlet mapping, the method returns without writing
		// anything or setting a status.
		if (pathInfo == null) return;
		
		// The tests use distinct prefixes, so each path reaches one handler. For example,
		// "/ts10_app.js" is forwarded to "/10/res/ts10_app.js".
		if (pathInfo.startsWith("/ts10_")) {
			ResForwardingEnum.res.exec(pathInfo, request, response);
		} else if (pathInfo.equals("/manifest")) {
			ResForwardingEnum.manifest.exec(pathInfo, request, response);
		} else if (pathInfo.startsWith("/networkbrowser/")) {
			ResForwardingEnum.networkbrowser.exec(pathInfo, request, response);
		} else if (pathInfo.startsWith("/networkobject/")) {
			ResForwardingEnum.networkobject.exec(pathInfo, request, response);
		} else {
			ResForwardingEnum.otherpath.exec(pathInfo, request, response);
		}
	}

	enum ResForwardingEnum {
		res {
			@Override
			public void exec(String pathInfo, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
				String path = "/10/res" + pathInfo;
				forward(path, request, response);
			}
		},
		
		manifest {
			/**
			 * responds directly. does NOT forward
			 */
			@Override
			public void exec(String pathInfo, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
				response.setContentType(SolveDexProjectFileTypeEnum.js.getDownloadMime());

				// The name and short name are fixed concatenations, "Traffic Server 10.0 Network
				// Builder" and "TS 10.0". The manifest's map is then written as the whole JSON
				// body.
				PWAManifest pwa = new PWAManifest();
				pwa.setName("Traffic Server " + "10.0" + " Network Builder");
				pwa.setShortName("TS " + "10.0");
				
				SimpleJSONWriter writer = new SimpleJSONWriter(response.getWriter());
				writer.writeObject(pwa.asMap());
			}
		},
		
		networkbrowser {
			@Override
			public void exec(String pathInfo, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
				// The offset skips the leading "/", the constant's own name and the "/" after it.
				// For example, "/networkbrowser/link/42" has an offset of 14 + 2 = 16, giving the
				// tail "link/42" and the gcuri "/index/link/42".
				String tail = pathInfo.substring(name().length() + 2);
				String gcuri = "/index/" + tail;
				
				request.setAttribute("gcfuri", gcuri);
				
				try {
					/* set the default selected geotype of the index page */
					GCFUri p = GCFUriParser.parsePathAndParams(gcuri, new HashMap<>());
					if (p instanceof GCFIndexUri) {
						request.setAttribute("geotype", p.getEffectiveGEO().name());
					}
				} catch (Exception e) {}
				
				forward("/10/secure/networkbrowser.jsp", request, response);
			}
		},
		
		networkobject {
			@Override
			public void exec(String pathInfo, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
				String[] pathElements = HttpRequestUtils.getPathParts(request);

				// For example, "/networkobject/link/42" gives the tail "link/42" and the gcuri
				// "/link/42".
				String tail = pathInfo.substring(name().length() + 2);
				
				String gcuri = "/" + tail;
				request.setAttribute("gcfuri", gcuri);
				// The second path part is used as "geotype" only when getPathParts returns at
				// least two parts. Otherwise the JSP gets just "gcfuri".
				if (pathElements.length > 1)
					request.setAttribute("geotype", pathElements[1]);
				forward("/10/secure/networkobject.jsp", request, response);
			}
		},
		
		svg {
			/**
			 * SVG in html
			 */
			@Override
			public void exec(String pathInfo, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
				// The leading "/" is dropped before splitting, so the first element is the handler
				// name and not an empty string.
				String[] items = RawFmtUtils.split(pathInfo.substring(1), '/');		// [svg, [geotype]. [refid]

				try {
					// A new svg response object writes straight to the response writer. Any
					// exception it throws is wrapped in a ServletException.
					RoadNetworkServlet.RoadNetworkServlet_TopLevelResponseTypeEnum.svg.create().doGet(items, TrafficServer.instance(), request, response.getWriter());
				} catch (Exception e) {
					throw new ServletException(e);
				}
			}
		},
		
		otherpath {
			/**
			 * just assume the path info
			 */
			@Override
			public void exec(String pathInfo, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
				// The bare root path produces an empty response instead of being forwarded to
				// "/traffic/res/".
				if (pathInfo.equals("/")) {
					return;
				}

				// e.g. /ui/login/print_vector.jsp
				String path = "/traffic/res" + pathInfo;
				
				ServletContext servletContext = request.getServletContext(); 
				servletContext.getRequestDispatcher(path).forward(request, response);
			}
		};

		/**
		 * doGet returns early on a null path, so pathInfo is never null when exec is called from
		 * it.
		 */
		public abstract void exec(String pathInfo, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException;

		/**
		 * The path is resolved against the context root, so it must start with "/". Under the
		 * servlet API, forward cannot run after the response has been committed.
		 */
		protected void forward(String path, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
			RequestDispatcher rd = request.getServletContext().getRequestDispatcher(path);
			rd.forward(request, response);
		}
	}
}
