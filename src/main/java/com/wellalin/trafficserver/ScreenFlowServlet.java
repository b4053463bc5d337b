/*
 * Serves screen pages for GET and edit actions for POST, both addressed by path info. For GET, the
 * first path segment selects a ScreenComponentEnum constant. js concatenates a fixed list of
 * script files, download and table delegate at once, and export includes a JSP chosen by geo type.
 * map and editor first write the screen's JSON inside an HTML comment, then include a menu or
 * editor JSP. For POST, the path action/id is passed to TrafficServerEditActionEnum.exec. Errors
 * from the map, editor and POST paths are written as an escaped message with status 500.
 */
package com.wellalin.trafficserver;

import com.wellalin.traffic.tagext.ConvertWriter;
import com.wellalin.trafficserver.screens.ScreenBean;
import com.wellalin.trafficserver.screens.ScreenBeanInfo;
import com.ixnovia.apputils.CopyUtils;

import solvedex.traffic.formats.GeoType;
import solvedex.traffic.formats.RawFmtUtils;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

public class ScreenFlowServlet extends HttpServlet {
  private static final long serialVersionUID = 1L;

  public ScreenFlowServlet() {
    super();


  }


  // marks the start of the screen data block
  public final String TAG_SCREENDATA="<!-- SCREENDATA";

  /**
   * The directory is resolved from the configured JSP directory. For example, a JSP dir of
   * /app/web/jsp has parent /app/web, which gives /app/web/10/res.
   */
  public static File getResJSDir(TrafficServer ts) {
    return new File(  ts.getService().getConfiguration().getJspDir().getParentFile(), "10/res");
  }

  /**
   * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse response)
   */
  @Override
  protected final void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

    String path = request.getPathInfo();
    // A request with no path info after the servlet mapping is redirected to the site root.
    if (path == null) {

      response.sendRedirect("/");
      return;

    }

    final String SECURE_OFFSET = "/10/secure/";
    // For example, "/map/route/42" gives items [map, route, 42]. An unknown first segment makes
    // valueOf throw IllegalArgumentException before anything is written.
    String[] items = RawFmtUtils.split(path.substring(1), '/');
    if (items.length==0) { throw new RuntimeException("Invalid path " + path); }
    ScreenComponentEnum component = ScreenComponentEnum.valueOf(items[0]);
    // map, editor, export and download need the geo type in items[1]. table and js need only the
    // component name.
    if (items.length < component.MIN_OFFSET_PARTS) { throw new RuntimeException("Invalid path " + path); }

    // The scripts are written into one response in exactly this order. A missing file contributes
    // only a banner naming the path that was searched.
    if (component == ScreenComponentEnum.js) {

      response.setContentType("text/javascript");
      java.io.PrintWriter pw = response.getWriter();

      File dir = getResJSDir(TrafficServer.instance());

      includeJS(dir, "GCNetworkLocalDatabase.js", pw);
      includeJS(dir, "TrafficServerAJAX.js", pw);
      includeJS(dir, "TrafficServerMap.js", pw);
      includeJS(dir, "TrafficServerModalForm.js", pw);
      includeJS(dir, "TrafficServerReportsTab.js", pw);
      includeJS(dir, "TrafficServerDataTable.js", pw);


      includeJS(dir, "TrafficServer.js", pw);


      includeJS(dir, "TSObjectListDisplay.js", pw);
      includeJS(dir, "TSDragElement.js", pw);
      includeJS(dir,"ts10_app.js",pw);
      return;
    }


    if (component == ScreenComponentEnum.download) {
        // Any failure in download is only logged through debug, and the response is left as
        // download left it.
        try {

          TrafficServer.instance().download(

              items,
              request,
              response,
              TrafficServer.getUser(request)
          );
          
        } catch (Exception e) {
          debug(e);
        }
      return;
    }

    if (component == ScreenComponentEnum.table) {

 
      
      request.setAttribute("features", "FEATURES");
      
      
      request.getRequestDispatcher(
          SECURE_OFFSET + "table.jsp"
          ).
      include(request, response);

      return;
    }

    // This is built only after js, download and table have returned, because its constructor reads
    // items[1] as the geo type.
    GetRequestAndReponse getReq = new GetRequestAndReponse(component, items, request);

    if (component == ScreenComponentEnum.export) {

      response.setContentType("text/html");
      // The JSP name comes from the geo type's toString. For example, items[1] "route" includes
      // export/route.jsp.
      request.getRequestDispatcher(SECURE_OFFSET + "export/" + getReq.geoType + ".jsp").include(request, response);

      return;
    }


    java.io.PrintWriter pw = response.getWriter();

    response.setContentType("text/html");

    try {

      ScreenBean.ScreenBeanParamsFromMap beanParams = new ScreenBean.ScreenBeanParamsFromMap();
      // setParams must run before getPageID, because it reads the name parameter that hasID also
      // checks. For example, /map/route with ?name=A1 gives page "route", and without the name it
      // gives "network".
      getReq.setParams(beanParams);


      ScreenBeanInfo screenBean = TrafficServer.instance(). getScreenInfo( 
          null,    // campaignG_
          getReq.getPageID(),     // pageID
          request, 
          beanParams
          );

      // A missing bean becomes an exception, so the request ends in the 500 error output below.
      if (screenBean==null) { throw new Exception("No screen information for " + getReq.getPageID()); }

      // The screen JSON sits inside an HTML comment that starts with TAG_SCREENDATA. The finally
      // block closes the comment even when the printer throws, so the error text that follows is
      // not swallowed inside it.
      pw.println(TAG_SCREENDATA);
      {
        try {
          ScreenBeanInfoPrinter sbPrinter = new ScreenBeanInfoPrinter(pw);
          sbPrinter.accept(screenBean);
        } finally {

          pw.println(" -->");

        }
      }
      pw.flush();

      // Only map and editor reach this switch. map includes the menu JSP named by the bean. editor
      // includes its JSP only when an editor is set, so otherwise the response holds only the data
      // block.
      switch (component) {
        case map: {
          if (screenBean.breadCrumbs.hasInfo()) {
            pw.flush();

          }

          // The included JSP reads the bean from this request attribute.
          request.setAttribute("screenbean", screenBean);

          request.getRequestDispatcher(SECURE_OFFSET + "menus/" + screenBean.getMenuJsp()).include(request, response);


          pw.flush();

          break;
        }

        case editor: {

          if (screenBean.editor.isSet()) {

            request.setAttribute("screenbean", screenBean);


            request.getRequestDispatcher(SECURE_OFFSET + "editors/" + screenBean.editor.getJsp()).include(request, response);
            pw.flush();
          }
          break;
        }

        default:
          break;
      }

    }

    catch (Exception e) {

      // The message is written twice, HTML-escaped: once inside a comment shaped like the data
      // block, and once as visible text.
      pw.println("<!-- ERROR");
      pw.println(escapeHtml(e.getMessage()));
      pw.println(" -->");

      pw.println("<h1>Error<h1>");
      pw.println(escapeHtml(e.getMessage()));

      response.setStatus(500);
 

      debug(e);



    }

  }

  /**
   * @return true if the file was found and included
   */
  public static boolean includeJS(File dir, String fileName, Writer writer) throws IOException {
    // The result is true only if the file exists. The banner is written either way, so
    // concatenated scripts stay separated and a missing file is named in the output rather than
    // failing the request.
    final File input =  new File(dir,fileName);
    final PrintWriter out = ConvertWriter.toPW(writer);
    out.println();
    out.println();
    out.println();
    out.println("/**");
    out.println(" * ----------------------------------------------- ");
    out.println(" * " + fileName);
    // The absolute path shows where the lookup happened when the file is absent.
    if (!input.exists() ) {out.println(" * Cant find " + input.getAbsolutePath()); }
    out.println(" *");
    out.println(" */");
    out.println();

    if (input.exists()) {

      CopyUtils.copyAsText(input, out);
      return true;

    }

    return false;
  }

  private void debug(Exception e) {
    e.printStackTrace();
  }

  /**
   * Replaces the five HTML-special characters, so "a<b" becomes "a&lt;b". A null input returns
   * null, which println then prints as "null".
   */
  private static String escapeHtml(String s) {
    if (s == null) { return null; }
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }


  /**
   * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse response)
   */
  @Override
  protected final void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {


    // A POST with no path info returns with nothing written.
    String path = request.getPathInfo();
    if (path == null) {
      return;
    }

    java.io.PrintWriter pw = response.getWriter();

    // The constructor runs before the try block. An invalid path or an unknown action therefore
    // throws out of doPost instead of producing the HTML error output.
    PostRequestAndReponse postReq = new PostRequestAndReponse (

        path.substring(1),
        TrafficServer.instance(),
        request

    ) ;

    try {
      postReq.execute(pw);
    }
    catch (Exception e) {

      pw.println("<!-- ERROR");
      pw.println(escapeHtml(e.getMessage()));
      pw.println(" -->");

      pw.println("<h1>Error<h1>");
      pw.println(escapeHtml(e.getMessage()));

      response.setStatus(500);
 

      debug(e);


    }
  }



  /**
   * Maps a geo type to a page ID, depending on whether a specific object is addressed.
   */
  interface GeoTypeInterface {

    String getPageID(boolean hasID);

  }



  /**
   * Used when the path's geo type is not a GeoType constant. Construction throws if the name is
   * not an OtherGeoTypeEnum constant either.
   */
  static class GeoTypeExtra implements GeoTypeInterface {
    public final OtherGeoTypeEnum otherType;

    private GeoTypeExtra(String geoTypeName) {
      this.otherType = OtherGeoTypeEnum.valueOf(geoTypeName);
    }

    @Override
    public String toString() {
      return otherType.name();
    }

    @Override
    public String getPageID(boolean hasID) {

      return otherType.getPageID(hasID);
    }

  }



  static class GeoTypeBasicRec implements GeoTypeInterface {

    public final GeoType geoType;

    private GeoTypeBasicRec (String geoTypeName) {
      this.geoType = GeoType.valueOf(geoTypeName);

    }

    @Override
    public String toString() {
      return geoType.name();
    }


    /**
     * hasID chooses between the detail page and the listing. For example, route gives "route" with
     * an ID and "network" without one. A segment without an ID falls back to "region_list", and
     * unlisted types give null.
     */
    @Override
    public String getPageID(boolean hasID) {


      if (geoType==null) {
        return null;
      }

      switch (geoType) {

        case route: {
          if (!hasID) { return "network";}
          return "route";
        }

        case region: {
          if (!hasID) { return "region_list"; }
          return "region";

        }
        case station: {
          if (!hasID) { return "stationgroup"; }
          return "station";
        }
        case city:
          if (!hasID) { return "city_list"; }
          return "city";

        case segment:
          if (!hasID) { return "region_list"; }
          return "segment";

        case group:
          if (!hasID) { return "stationgroup_list"; }
          return "stationgroup";
        default:
          return null;
      }

    }

  }


  /**
   * Holds the parsed GET path: the component, the geo type from items[1], an optional geoID from
   * items[2], and the name query parameter once setParams has run.
   */
  static class GetRequestAndReponse {

    private final HttpServletRequest req;
    public final ScreenComponentEnum component;
    public GeoTypeInterface geoType;
    public String geoID;
    public String geoName;

    public GetRequestAndReponse( 

        ScreenComponentEnum component,
        String[] pathitems,
        HttpServletRequest request
    ) {

      this.req = request;
      this.component = component;
      // GeoType is tried first and OtherGeoTypeEnum second. If neither matches, the exception
      // propagates out of this constructor.
      try {geoType = new GeoTypeBasicRec(pathitems[1]); }
      catch (Exception e) {geoType = new GeoTypeExtra(pathitems[1]); }

      // Segments after the third are ignored.
      if (pathitems.length>2) { geoID =  pathitems[2] ;  }

    }



    public void setParams(ScreenBean.ScreenBeanParamsFromMap beanParams) {

      if (geoType == null) { return; }

      this.geoName = req.getParameter("name");
      beanParams.setGeoParams(geoID, geoName);


    }

    public String getPageID() {

      return this.geoType.getPageID(hasID());
    }

    /**
     * An object counts as addressed when either the path carries an ID or the query carries a
     * name.
     */
    private boolean hasID() { 
      if ( geoID != null) { return true;  }
      if ( geoName != null) { return true;  }
      return false;
      
    }



  }  


  /**
   * Constant names must match the first path segment exactly, including case.
   */
  enum ScreenComponentEnum {

    map(2),
    editor(2),
    export(2),
    download(2),
    table(1),
    js(1);

    /**
     * min parts in path info
     */
    public final int MIN_OFFSET_PARTS;


    ScreenComponentEnum(int minOffsetParts) {
      MIN_OFFSET_PARTS = minOffsetParts;
    }

  }



  /**
   * Parses a POST path of the form action/id and resolves the user once at construction. execute
   * then hands everything to the action together with the response writer.
   */
  static class PostRequestAndReponse {

    private final HttpServletRequest req;
    private final TrafficServerEditActionEnum action;
    private final String geoID;

    private final TrafficServerUser user;
    private final TrafficServer trafficserver;

    public PostRequestAndReponse(String path, TrafficServer trafficServer, HttpServletRequest request)   {

      this.req = request;

      // path: [action]/[id]
      String[] items = RawFmtUtils.split(path, '/');
      // For example, "save" alone is rejected. With "save/7/x", only "save" and "7" are used.
      if (items.length<2) { throw new RuntimeException("Invalid path " + path); }

      this.action = TrafficServerEditActionEnum.valueOf(items[0]);

      this.geoID = items[1];

      this.user = TrafficServer.getUser(this.req );
      this.trafficserver = trafficServer;

    }

    public void execute(PrintWriter pw) throws Exception {
      action.exec(this.geoID, this.req, trafficserver, this.user, pw);

    }



  }


}
