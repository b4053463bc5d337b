/*
 * Renders a turning-movement intersection as a list of three HTML objects: a square canvas, a
 * script element loading roadobjects.js from the resource directory, and an inline script of
 * generated JavaScript. The generated code binds an IntRenderer to the canvas and applies style
 * settings from the shared options object. It then declares every turn the intersection has,
 * titles each leg, sets one count per turn and finally draws. The include is added before the
 * inline script, so in page order the library is requested before the code that uses it.
 */
package com.wellalin.traffic.tagext.laf;

import com.wellalin.htmlutils.HTMLCanvas;
import com.wellalin.htmlutils.HTMLObject;
import com.wellalin.htmlutils.HTMLObjectList;
import com.wellalin.htmlutils.HTMLScriptlet;
import com.wellalin.traffic.WimnetKeys;
import com.wellalin.traffic.common.TurningMovementIntersection;

public class TurningMovementDiagram_Canvas
    implements TurningMovementDiagramFactory.TurningMovementDiagram {

  public final TurningMovementDiagramFactory.TurningMovementDiagramOptions
  options = new TurningMovementDiagramFactory.TurningMovementDiagramOptions();

  public TurningMovementDiagram_Canvas() {
  }

  public TurningMovementDiagramFactory.TurningMovementDiagramOptions getOptions() {
    return this.options;
  }

  public HTMLObject toObject(TurningMovementIntersection intData) throws Exception {
    HTMLObjectList result = new HTMLObjectList();

    // The same id ties the canvas element to the getElementById call in the generated script.
    String canvasID = "myCanvasX";

    HTMLCanvas canvas = new HTMLCanvas();
    canvas.widthPx = getOptions().sideLengthPx;
    canvas.heightPx = getOptions().sideLengthPx;
    canvas.setId(canvasID);
    result.addHTML(canvas);

    HTMLScriptlet scriptlet_include = new HTMLScriptlet();
    scriptlet_include.src = WimnetKeys.RES_DIR +
        "roadobjects.js";
    result.addHTML(scriptlet_include);

    HTMLScriptlet scriptlet = new HTMLScriptlet();
    result.addHTML(scriptlet);

    // Passed unchanged into transform.scale; it does not follow sideLengthPx.
    int scale = 270;

    scriptlet.addCode(
        "var intersectRen = new IntRenderer(document.getElementById(\"" + canvasID +
        "\"));");
    scriptlet.addCode("intersectRen.clearIntersection(" + options.USA_Or_GB +
                      ");");
    scriptlet.addCode("intersectRen.styles.background.color = '" +
                      getOptions().backgroundColor + "';");
    scriptlet.addCode("intersectRen.styles.titleBlock.active = false;");
    scriptlet.addCode("intersectRen.styles.arrow.active = " +
                      getOptions().showDirs + ";");
    // Value labels and total labels are on exactly when getShowTotalsOrInfo is true. Leg labels,
    // set further down, take the inverse, so only one kind of labelling is ever active.
    scriptlet.addCode("intersectRen.styles.value.labeling.active = " +
                      intData.getShowTotalsOrInfo() +
                      ";");
    scriptlet.addCode("intersectRen.styles.value.labeling.size = " +
                      getOptions().fontSizeValues +
                      ";");
    scriptlet.addCode("intersectRen.styles.value.totallabels.active = " +
                      intData.getShowTotalsOrInfo() +
                      ";");
    scriptlet.addCode("intersectRen.styles.value.totallabels.size = " +
                      getOptions().fontSizeTotals +
                      ";");
    scriptlet.addCode("intersectRen.styles.leg.labeling.size = " +
                      getOptions().fontSizeDirId +
                      ";");
    scriptlet.addCode("intersectRen.styles.leg.labeling.active = " +
                      (! (intData.getShowTotalsOrInfo())) +
                      ";");
    scriptlet.addCode("intersectRen.transform.scale = " + scale + ";");
    scriptlet.addCode("intersectRen.transform.rotation = 0.0;");

    // Directions 1 to 8 are tried as both origin and destination, giving 64 pairs. Each pair with
    // a road emits one addTurn call.
    for (int fromDir = 1; fromDir < 9; fromDir++) {
      for (int toDir = 1; toDir < 9; toDir++) {
        if (intData.hasRoadFromTo(fromDir, toDir)) {
          scriptlet.addCode("  intersectRen.geometry.addTurn(" + fromDir +
                            ", 1, null, " +
                            toDir + ");");
        }
      }
      // The title is added after that leg's turns and only when a road name exists; it is escaped
      // because it goes inside a double-quoted JavaScript literal.
      String roadName = getRoadName(intData, fromDir);
      if (roadName != null) {
        scriptlet.addCode("  intersectRen.geometry.setLegTitle(" + fromDir + ", \"" + escapeJsString(roadName) + "\");");
      }
    }

    // A second pass runs after all geometry is declared, so setCount is only issued for turns
    // already added. Each count is the vehicle volume of that pair's class data.
    for (int fromDir = 1; fromDir < 9; fromDir++) {
      for (int toDir = 1; toDir < 9; toDir++) {
        if (intData.hasRoadFromTo(fromDir, toDir)) {
          TurningMovementIntersection.TMClassData
              value = intData.getData(fromDir, toDir);
          int count = value.getVehicleVolume();
          scriptlet.addCode("  intersectRen.setCount(" + fromDir + ", " + toDir +
                            ", " +
                            count + ");");
        }
      }
    }

    // Must stay last so the drawing reflects every setting and count above.
    scriptlet.addCode("intersectRen.drawIntersection();");

    return result;

  }

  /**
   * A leg's title is the road name the intersection reports for traffic going to that leg.
   */
  private String getRoadName(TurningMovementIntersection intData, int leg) {
    return intData.getRoadTo(leg);
  }

  // Makes text safe to embed in a double-quoted JavaScript string inside a script block.
  private static String escapeJsString(String text) {
    // Backslashes are replaced first; otherwise the backslashes added for quotes and line breaks
    // would be doubled again. For example, a"b\c becomes a\"b\\c. Turning "</" into "<\/" keeps a
    // name such as "</script>" from ending the surrounding script block.
    return text.replace("\\", "\\\\")
        .replace("\"", "\\\"")
        .replace("\r", "\\r")
        .replace("\n", "\\n")
        .replace("</", "<\\/");
  }
}
