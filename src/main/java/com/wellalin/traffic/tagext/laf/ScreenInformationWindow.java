/*
 * Generates the CSS rules, JavaScript functions and HTML table for a floating, draggable
 * information window that the page code writes into lists of output lines. addStyles places the
 * #infowindow element using the shared options fields and starts it hidden. addJavascriptActions
 * emits functions that fill the #infowindowbody cell and switch visibility. toInlineTable builds
 * the markup that those styles and scripts find by id. The ids infowindow, infowindowtitle,
 * infowindowbody and infowindowclosebox must match across all three methods. Set any options
 * before calling addStyles, because their values are copied into the CSS text when it runs.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.htmlutils.HTMLAnchor;
import com.wellalin.htmlutils.HTMLObjectList;
import com.wellalin.htmlutils.HTMLRenderer;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.traffic.thirdparty.google.GoogleStaticMap;

import java.util.List;

public class ScreenInformationWindow
  {
  /**
   * Public so callers can change the position and border before the styles are generated; it is
   * read only by addStyles.
   */
  public final ScreenInformationWindowOptions options = new ScreenInformationWindowOptions ();
  /**
   * Used only in showInfoStation to generate the script call that loads the station display; it is
   * dereferenced there without a null check.
   */
  private AjaxConnAPI ajax; 
  
  /**
   * The Ajax connection is used by showInfoStation to load the station display into the window.
   */
  public ScreenInformationWindow (AjaxConnAPI ajax)
    {
    this.ajax = ajax;
    }

  
  public void addStyles (List<String> out)
    {
    out.add ("  #infowindow {");
    out.add ("    padding: 0px;");
    out.add ("    margin: 0px;");
    out.add ("    background-color: #F0F0F0;");
    // The window starts hidden; the show functions make it visible and closeInfoBox hides it
    // again.
    out.add ("    visibility: hidden;");
    out.add ("    position: fixed;");
    // With the default options this gives a window fixed at left 480px and top 65px, which stays
    // in place while the page scrolls.
    out.add ("    left: " + options.left + "px;");
    out.add ("    top: " + options.top + "px;");
    out.add ("    border-collapse: collapse;");
    // The top and left borders are white, while the right and bottom borders use borderColor, so
    // only those two edges take the configured color.
    out.add ("    border-top: " + options.borderWidth + "px solid white;");
    out.add ("    border-right: " + options.borderWidth + "px solid " + options.borderColor + ";");
    out.add ("    border-bottom: " + options.borderWidth + "px solid " + options.borderColor + ";");
    out.add ("    border-left: " + options.borderWidth + "px solid white;");
    out.add ("    z-index: 1000;");
    out.add ("  }");
    out.add ("  #infowindow td {");
    out.add ("  }");
    out.add ("  #infowindowbody {");
    out.add ("  }");
    out.add ("  #infowindowtitle {");
    out.add ("    float: left;");
    out.add ("    font-family: Verdana;");
    out.add ("    font-weight: bold;");
    out.add ("    font-size: 12px;");
    out.add ("    margin: 3px 0px 0px 4px;");
    out.add ("  }");
    out.add ("  #infowindowtitleline td {");
    out.add ("    background-color: #D0D0D0;");
    out.add ("    border-bottom: 1px solid darkgray;");
    out.add ("  }");
    out.add ("  #infowindowclosebox {");
    out.add ("    text-align: right;");
    out.add ("    cursor: pointer;");
    out.add ("    padding: 0px;");
    out.add ("    margin: 2px 3px 3px 5px;");
    out.add ("    padding: 0px 3px 0px 3px;");
    out.add ("    vertical-align: top;");
    out.add ("    border-top: 2px solid white;");
    out.add ("    border-right: 2px solid darkgray;");
    out.add ("    border-bottom: 2px solid darkgray;");
    out.add ("    border-left: 2px solid white;");
    out.add ("  }");
    out.add ("  #infowindowclosebox a {");
    out.add ("    font-family: Verdana;");
    out.add ("    text-decoration: none;");
    out.add ("  }");
    out.add ("  #infowindowclosebox a:hover {");
    out.add ("    color: red;");
    out.add ("  }");
    out.add ("  #infowindowclosebox a:link {");
    out.add ("  }");
    out.add ("  #infowindowclosebox a:visited {");
    out.add ("    color: black;");
    out.add ("  }");
    }

  
  /**
   * Each string added is one line of JavaScript, so the caller has to place the output inside a
   * script block. The functions share state only through element ids and the global
   * onCloseInfoBox.
   */
  public void addJavascriptActions (List<String> out)
    {
    out.add ("  function showInfoBoxById(title, elementID) {");
    out.add ("    setInfoBoxTitle(title);");
    out.add ("    var olditem=document.getElementById('infowindowbody');");
    out.add ("    var newitem=document.getElementById(elementID);");
    // replaceChild swaps out the body cell's first child and moves the found element from its old
    // place into the window. The body must therefore already have a child, which is why
    // toInlineTable seeds it with ".".
    out.add ("    olditem.replaceChild(newitem, olditem.childNodes[0]);");
    out.add ("    newitem.style.visibility = 'visible';");
    out.add ("    document.getElementById('infowindow').style.visibility = 'visible';"); 
    out.add ("  }");

    out.add ("  function showInfoBox(title, infoHTML) {");
    out.add ("    setInfoBoxTitle(title);");
    // Setting innerHTML discards whatever the body held, including an element moved in by
    // showInfoBoxById.
    out.add ("    document.getElementById('infowindowbody').innerHTML = infoHTML;");
    out.add ("    document.getElementById('infowindow').style.visibility = 'visible';");
    out.add ("  }");

    out.add ("  function showInfoBoxImg(title, url, desc, maxWidth) {");
    out.add ("    var img = null;");
    // A falsy maxWidth, such as undefined or 0, leaves out the width attribute, so the image shows
    // at its natural size.
    out.add ("    if (maxWidth) {");
    out.add ("      img = \"<img id='siwimg' onclick='toggleInfoBoxImg(this)' src='\" + url + \"' title='\" + desc + \"' width='\" + maxWidth + \"' />\";");
    out.add ("    } else {");
    out.add ("      img = \"<img id='siwimg' onclick='toggleInfoBoxImg(this)' src='\" + url + \"' title='\" + desc + \"' />\";");
    out.add ("    }");
    out.add ("    showInfoBox(title, img);");
    out.add ("  }");

    out.add ("  function showInfoBoxMap(title, lat, lng, zoom, width, height, addMarker) {");
    out.add ("    var mapimg = document.createElement(\"img\");");
    out.add ("    var mapimgid = document.createAttribute(\"id\");");
    out.add ("    mapimgid.value = 'mapimgid';");
    out.add ("    mapimg.setAttributeNode(mapimgid);");
    out.add ("    var mapimgsrc = document.createAttribute(\"src\");");
    // The Java helper is given the JavaScript parameter names as text. The expression it returns
    // reads lat, lng, zoom, width and height at run time, so these names must match the function's
    // parameters.
    out.add ("    mapimgsrc.value = " + GoogleStaticMap.toJavascriptParameterizedString("lat", "lng", "zoom", "width", "height") + ";");
    out.add ("    mapimg.setAttributeNode(mapimgsrc);");
    out.add ("    setInfoBoxTitle(title);");
    out.add ("    var olditem=document.getElementById('infowindowbody');");
    out.add ("    olditem.replaceChild(mapimg, olditem.childNodes[0]);");
    out.add ("    mapimg.style.visibility = 'visible';");
    out.add ("    document.getElementById('infowindow').style.visibility = 'visible';");
    out.add ("  }");

    out.add ("  function showInfoStation(stationID) {");
    out.add ("    setInfoBoxTitle('Station ' + stationID);");
    // Clears the body first so the previous content is not shown while the station display loads.
    out.add ("    document.getElementById('infowindowbody').innerHTML = '';");
    out.add ("    var sidparam = 'siteid=' + stationID;");
    // The parameter text "' + sidparam + '" is written to break out of a single-quoted JavaScript
    // string. The generated call then joins the runtime value, for example siteid=42, into its
    // request.
    out.add ("    " + ajax.getHTMLWidget ("stationdisplay", "' + sidparam + '", "infowindowbody"));
    out.add ("    document.getElementById('infowindow').style.visibility = 'visible';");
    out.add ("  }");

    out.add ("  function setInfoBoxTitle(title) {");
    out.add ("    document.getElementById('infowindowtitle').innerHTML = title;");
    out.add ("  }");

    // A page can assign a callback here. closeInfoBoxX runs it after hiding the window, and only
    // if it has been set.
    out.add ("  var onCloseInfoBox;");
    out.add ("  function closeInfoBoxX() {");
    out.add ("    closeInfoBox();");
    out.add ("    if (onCloseInfoBox)");
    out.add ("      onCloseInfoBox();");
    // Returning false makes the close anchor's handler "return closeInfoBoxX()" cancel the link's
    // default action.
    out.add ("    return false;");
    out.add ("  }");

    out.add ("  function closeInfoBox() {");
    out.add ("    document.getElementById('infowindow').style.visibility = 'hidden';");
    out.add ("    var iwb = document.getElementById('infowindowbody');");
    // The body may be missing or empty, and a text node such as the "." placeholder has no style,
    // so only an element child is hidden.
    out.add ("    if (iwb != null)");  
    out.add ("      if (iwb.childNodes.length > 0)");
    out.add ("        if (iwb.childNodes[0].style != null)");
    out.add ("          iwb.childNodes[0].style.visibility = 'hidden';");
    out.add ("    return false;");
    out.add ("  }");

    // Toggles the image width between a maximum of 400px and its original width
    out.add ("  function toggleInfoBoxImg(img) {");
    // The width is recorded on the first click. For a 1200px image the first click stores 1200 and
    // sets 400. The second click sees 400, which is not greater than 400, and restores 1200.
    out.add ("    if (!img.origwidth)");
    out.add ("      img.origwidth = img.width");
    out.add ("    if (img.width > 400)");
    out.add ("      img.width = 400;");
    out.add ("    else {");
    out.add ("      if (img.origwidth)");
    out.add ("        img.width = img.origwidth;");
    out.add ("    }");
    out.add ("  }");
    }

  
  /**
   * The first body row becomes the title bar, which is the drag handle and holds the close box.
   * The second row is the body cell that the script functions fill.
   */
  public String toInlineTable (User user)
    {
    HTMLTable result = new HTMLTable (0, 2, 0, 1);
      result.setId ("infowindow");
      result.getBodyRow (0).setId ("infowindowtitleline");
      // dragStart is not defined in this class, so the page must provide it. The escaped quotes,
      // together with the newline removal at the end, suit the returned markup to being placed
      // inside a single-quoted JavaScript string.
      result.getBodyRow (0).getCell (0).getActions ().setOnMouseDown ("dragStart(event, \\'infowindow\\')");
      result.getBodyRow (0).getCell (0).getCellStyle ().generalStyle.setCursor ("move");
      HTMLObjectList topRow = new HTMLObjectList ();
        topRow.addSPAN ("infowindowtitle", (String) null);
        HTMLAnchor x = HTMLAnchor.createAsOnclick ("X", "return closeInfoBoxX()");
          // The anchor has no href, so clicking it only runs the onclick handler.
          x.setHref (null);
        HTMLObjectList.HTMLSpan span1 = topRow.addSPAN ("infowindowclosebox", x);
          span1.setTitle ("Close Information Window");
      result.getBodyRow (0).getCell (0).setValue (topRow);
      result.getBodyRow (1).getCell (0).setId ("infowindowbody");
      // This placeholder gives the body cell a child node, which replaceChild in showInfoBoxById
      // and showInfoBoxMap needs.
      result.getBodyRow (1).getCell (0).setValue (".");
      String out = HTMLRenderer.toString (result);
      return out.replace ('\r', ' ').replace ('\n', ' ');
    }

  
  /**
   * This value bean contains the properties for the InformationWindow.
   */
  public class ScreenInformationWindowOptions
    {
    /**
     * Pixel offsets from the viewport's left and top edges, copied into the #infowindow rule.
     * borderColor is any CSS color text.
     */
    public int left = 480;
    public int top = 65;
    public int borderWidth = 2;
    public String borderColor = "silver";
    }
  }
