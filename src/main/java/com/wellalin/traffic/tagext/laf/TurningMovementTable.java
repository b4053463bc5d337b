/*
 * Lists each logging position of an intersection as a row of an HTML table. Each row holds an
 * optional arrow glyph, the from and to directions, the lane, a description and the movement's
 * volume, truck, bike and pedestrian counts. Roadway locations are listed first, then crossing
 * locations under a subtitle row if there are any. All rows' counts are summed into the footer.
 * Options built from the user decide whether the glyph column appears and whether directions use
 * FHWA labels.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.caldelin.wim.fhwa.StationRecordFieldEnum;
import com.wellalin.htmlutils.CSS_Constants;
import com.wellalin.htmlutils.HTMLImage;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.WimnetKeys;
import com.wellalin.traffic.common.Compass;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.LoggingPositionList;
import com.wellalin.traffic.common.TurningMovementIntersection;

public class TurningMovementTable {

  public final TurningMovementTableOptions options;

  public TurningMovementTable(User user) {
    options = new TurningMovementTableOptions(user);
  }

  /**
   * With useTMG the label comes from the FHWA direction-of-travel code; otherwise the Compass name
   * is used, falling back to the raw from-direction string if that lookup throws.
   */
  private String getDirectionFrom(LoggingPosition lp, boolean useTMG) {
    if (useTMG) {
      return StationRecordFieldEnum.Direction_of_Travel_Code.get2001Label(lp.
          getDirection(false));
    }
    try { return lp.getFromDirection().toString(); } catch (Exception ex) {
      return lp.getDirectionFrom();
    }
  }

  private String getDirectionTo(LoggingPosition lp, boolean useTMG) {
    if (useTMG) {
      return StationRecordFieldEnum.Direction_of_Travel_Code.get2001Label(lp.
          getDirection(true));
    }
    try { return lp.getDirection().toString(); } catch (Exception ex) {
      return lp.getDirectionTo();
    }
  }

  public HTMLTable toTable(TurningMovementIntersection intersection) throws Exception {
    // 10 columns with the glyph column, 9 without.
    HTMLTable result = new HTMLTable(1, 0, 1,
                                     options.addArrowGlyph ? 10 : 9);

    int col = options.addArrowGlyph ? 1 : 0;
    result.getHeaderRow(0).getCell(col++).setValue(options.getMessage(1040));
    result.getHeaderRow(0).getCell(col++).setValue(options.getMessage(1041));
    result.getHeaderRow(0).getCell(col++).setValue(options.getMessage(240));
    // Two header cells are left blank: one over the always-empty fourth data cell and one over the
    // description column.
    ++col;
    ++col;
    result.getHeaderRow(0).getCell(col++).setValue("Volume");
    result.getHeaderRow(0).getCell(col++).setValue("Trucks");
    result.getHeaderRow(0).getCell(col++).setValue("Bikes");
    result.getHeaderRow(0).getCell(col++).setValue("Peds");

    // Matches the volume column's index. Without a glyph the row holds from, to, lane, blank,
    // description, volume, so volume sits at index 5; with a glyph it is 6.
    int firstTotalCell = 5 + (options.addArrowGlyph ? 1 : 0);
    int[] totals = new int[4];
    for (LoggingPosition lp: intersection.getRoadwayLocations()) {
      TurningMovementIntersection.TMClassData data = addRoadLocation(lp, intersection, result.addBodyRow());
      totals[0] += data.getVehicleVolume();
      totals[1] += data.trucks;
      totals[2] += data.bikes;
      totals[3] += data.peds;
    }

    LoggingPositionList crossingLocs = intersection.getCrossingLocations();
    // The subtitle row is added only when crossings exist. Crossing counts are added into the same
    // four totals as the roadway rows.
    if (crossingLocs.size() > 0) {
      HTMLTableRow row = result.addBodyRow();
      row.setColSpan("Crossing Points");
      row.setStyleClass("tdsubtitle");
      for (LoggingPosition lp: crossingLocs) {
        TurningMovementIntersection.TMClassData data = addRoadLocation(lp, intersection, result.addBodyRow());
        totals[0] += data.getVehicleVolume();
        totals[1] += data.trucks;
        totals[2] += data.bikes;
        totals[3] += data.peds;
      }
    }

    HTMLTableRow row = result.getFooterRow(0);
    // The four totals go into the volume, trucks, bikes and peds footer cells in that order. Those
    // columns are right-aligned.
    for (int i=0, cell=firstTotalCell; i<totals.length; i++) {
      row.getCell(cell).setValue(totals[i]);
      result.columnOperations(cell++).setTextAlign(CSS_Constants.right);
    }

    if (options.addArrowGlyph) {
      result.columnOperations(0).setTextAlign(CSS_Constants.center);
    }

    StatusIcons.applyTableStyling(result, true);

    return result;
  }

  private TurningMovementIntersection.TMClassData addRoadLocation(LoggingPosition lp, TurningMovementIntersection intersection, HTMLTableRow row) throws Exception {
    String desc = lp.getDescription();
    if (desc == null) { desc = ""; }
    Compass from = Compass.fromString(lp.getDirectionFrom());
    Compass to = lp.getDirection();
    // Joins the from and to compass names, lower-cased, into the row id and the glyph image id.
    String styleClassID = from.toString() + to.toString();
    row.setId("row" + styleClassID.toLowerCase());

    int cell = 0;

    if (options.addArrowGlyph) {
      String glyph = WimnetKeys.RES_DIR +
          HTMLArrowGlyphs.getImage(from, to);

      HTMLImage imgTurningDir = new HTMLImage(glyph);
      imgTurningDir.setId("img" + styleClassID.toLowerCase());
      row.getCell(cell++).setValue(imgTurningDir);
    }

    row.getCell(cell++).setValue(getDirectionFrom(lp, options.hasFHWA));
    row.getCell(cell++).setValue(getDirectionTo(lp, options.hasFHWA));
    row.getCell(cell++).setValue(lp.getLane(options.hasFHWA));
    ++cell;
    row.getCell(cell++).setValue(desc);

    TurningMovementIntersection.TMClassData data =
        intersection.getData(0,0);
    // A location with no from-direction reads the (0,0) entry. Any other location reads the entry
    // for its from/to direction pair.
    if (lp.getDirectionFrom() == null) {
      data = intersection.getData(0, 0);
    }
    else {
      data = intersection.getData(lp.getDirection(false), lp.getDirection(true));
    }
    row.getCell(cell++).setValue(data.getVehicleVolume());
    row.getCell(cell++).setValue(data.trucks);
    row.getCell(cell++).setValue(data.bikes);
    row.getCell(cell++).setValue(data.peds);

    return data;
  }

  /**
   * The class is an inner, non-static class, so it is created through a TurningMovementTable;
   * hasFHWA starts false.
   */
  public class TurningMovementTableOptions extends WidgetOptions {
    protected TurningMovementTableOptions(User user) {
      super(user);
    }

    public boolean addArrowGlyph = true;
    public boolean hasFHWA;

  }
}
