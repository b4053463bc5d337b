/*
 * Draws an intersection as a square grid of cells and then turns that grid into an HTML table.
 * createImage fills a RoadwayImage: it paints a median block in the centre, then for legs 1, 3, 5
 * and 7 either paints inbound and outbound road arms or closes the arm with a median line. It then
 * opens centre strips for through and turning movements, places one arrow per movement, and adds
 * direction labels and totals as the options and data ask. toTable(RoadwayImage) colours each cell
 * by its surface code and fills it with its content or a sized spacer. The options object is
 * handed out by getOptions, so callers change it before rendering.
 */
package com.wellalin.traffic.tagext.laf;

import com.wellalin.htmlutils.HTMLImage;
import com.wellalin.htmlutils.HTMLObject;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableCell;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.WimnetKeys;
import com.wellalin.traffic.common.Compass;
import com.wellalin.traffic.common.TurningMovementIntersection;

public class TurningMovementDiagram_Table
    implements TurningMovementDiagramFactory.TurningMovementDiagram {

  private TurningMovementDiagramFactory.TurningMovementDiagramOptions options =
      new TurningMovementDiagramFactory.TurningMovementDiagramOptions();

  public TurningMovementDiagram_Table() {
  }

  public HTMLObject toObject(TurningMovementIntersection intData) throws Exception {
    return toTable(intData);
  }

  public TurningMovementDiagramFactory.TurningMovementDiagramOptions
      getOptions() {
    return options;
  }

  public HTMLTable toTable(TurningMovementIntersection intData) throws Exception {
    RoadwayImage img = createImage(intData);
    return toTable(img);
  }

  /**
   * Later paint calls overwrite earlier ones where their ranges overlap, so the order of the steps
   * below decides the final picture.
   */
  private RoadwayImage createImage(TurningMovementIntersection data) throws Exception {
    RoadwayImage result = new RoadwayImage(options);
    result.clear();
    // The whole centre block starts as median. Arms and movements then cut road through parts of
    // it.
    result.setMedianSurface(4, 11, 4, 11);
    if (data.hasRoadFrom(1)) {
      result.setMedianSurface(0, 3, 3, 3);
      result.setRoadSurface(0, 3, 4, 6);
      result.setMedianSurface(0, 3, 7, 7);

      result.setRoadSurface(4, 6, 4, 6);
    }
    else {
      // Without inbound traffic the mouth of that half-arm is sealed with a median line.
      result.setMedianSurface(3, 3, 3, 7);
    }
    if (data.hasRoadFrom(3)) {
      result.setMedianSurface(3, 3, 12, 15);
      result.setRoadSurface(4, 6, 12, 15);
      result.setMedianSurface(7, 7, 12, 15);

      result.setRoadSurface(4, 6, 9, 11);
    }
    else {
      result.setMedianSurface(3, 7, 12, 12);
    }

    if (data.hasRoadFrom(5)) {
      result.setMedianSurface(12, 15, 8, 8);
      result.setRoadSurface(12, 15, 9, 11);
      result.setMedianSurface(12, 15, 12, 12);

      result.setRoadSurface(9, 11, 9, 11);
    }
    else {
      result.setMedianSurface(12, 12, 8, 12);
    }

    if (data.hasRoadFrom(7)) {
      result.setMedianSurface(8, 8, 0, 3);
      result.setRoadSurface(9, 11, 0, 3);
      result.setMedianSurface(12, 12, 0, 3);

      result.setRoadSurface(9, 11, 4, 6);
    }
    else {
      result.setMedianSurface(8, 12, 3, 3);
    }

    // Outbound sides use the other three-cell band of the same arm. Some centre squares are
    // shared, e.g. 4–6 × 9–11 opens for leg 1 outbound or for leg 3 inbound.
    if (data.hasRoadTo(1)) {
      result.setMedianSurface(0, 3, 8, 8);
      result.setRoadSurface(0, 3, 9, 11);
      result.setMedianSurface(0, 3, 12, 12);

      result.setRoadSurface(4, 6, 9, 11);
    }
    else {
      result.setMedianSurface(3, 3, 8, 12);
    }

    if (data.hasRoadTo(3)) {
      result.setMedianSurface(8, 8, 12, 15);
      result.setRoadSurface(9, 11, 12, 15);
      result.setMedianSurface(12, 12, 12, 15);

      result.setRoadSurface(9, 11, 9, 11);
    }
    else {
      result.setMedianSurface(8, 12, 12, 12);
    }

    if (data.hasRoadTo(5)) {
      result.setMedianSurface(12, 15, 3, 3);
      result.setRoadSurface(12, 15, 4, 6);
      result.setMedianSurface(12, 15, 7, 7);

      result.setRoadSurface(9, 11, 4, 6);
    }
    else {
      result.setMedianSurface(12, 12, 3, 7);
    }

    if (data.hasRoadTo(7)) {
      result.setMedianSurface(3, 3, 0, 3);
      result.setRoadSurface(4, 6, 0, 3);
      result.setMedianSurface(7, 7, 0, 3);

      result.setRoadSurface(4, 6, 4, 6);
    }
    else {
      result.setMedianSurface(3, 7, 3, 3);
    }

    // Any of the four movements 1→3, 3→5, 5→7 or 7→1 opens all four connecting strips and the
    // middle cell 7–8. The checks below open a single strip for 3→7, 5→1, 7→3 or 1→5 only; the
    // middle cell stays median in that case.
    if (data.hasRoadFromTo(1, 3) || data.hasRoadFromTo(3, 5) ||
        data.hasRoadFromTo(5, 7) || data.hasRoadFromTo(7, 1)) {
      result.setRoadSurface(4, 6, 7, 8);
      result.setRoadSurface(7, 8, 9, 11);
      result.setRoadSurface(9, 11, 7, 8);
      result.setRoadSurface(7, 8, 4, 6);
      result.setRoadSurface(7, 8, 7, 8);

    }

    if (data.hasRoadFromTo(3, 7)) {
      result.setRoadSurface(4, 6, 7, 8);
    }
    if (data.hasRoadFromTo(5, 1)) {
      result.setRoadSurface(7, 8, 9, 11);
    }
    if (data.hasRoadFromTo(7, 3)) {
      result.setRoadSurface(9, 11, 7, 8);
    }
    if (data.hasRoadFromTo(1, 5)) {
      result.setRoadSurface(7, 8, 4, 6);
    }

    // Each movement gets one arrow cell. For example, leg 1's movements to 3, 5 and 7 sit at
    // (4,6), (4,5) and (4,4).
    if (data.hasRoadFromTo(1, 3)) {
      result.setImage(4, 6, 1, 3);
    }

    if (data.hasRoadFromTo(1, 5)) {
      result.setImage(4, 5, 1, 5);
    }

    if (data.hasRoadFromTo(1, 7)) {
      result.setImage(4, 4, 1, 7);
    }

    if (data.hasRoadFromTo(3, 5)) {
      result.setImage(6, 11, 3, 5);
    }

    if (data.hasRoadFromTo(3, 7)) {
      result.setImage(5, 11, 3, 7);
    }

    if (data.hasRoadFromTo(3, 1)) {
      result.setImage(4, 11, 3, 1);
    }

    if (data.hasRoadFromTo(5, 7)) {
      result.setImage(11, 9, 5, 7);
    }

    if (data.hasRoadFromTo(5, 1)) {
      result.setImage(11, 10, 5, 1);
    }

    if (data.hasRoadFromTo(5, 3)) {
      result.setImage(11, 11, 5, 3);
    }

    if (data.hasRoadFromTo(7, 1)) {
      result.setImage(9, 4, 7, 1);
    }

    if (data.hasRoadFromTo(7, 3)) {
      result.setImage(10, 4, 7, 3);
    }

    if (data.hasRoadFromTo(7, 5)) {
      result.setImage(11, 4, 7, 5);
    }

    // Labels are placed only for legs with inbound traffic, at the outer edge of the arm, sized by
    // fontSizeDirId.
    if (options.showDirs) {
      if (data.hasRoadFrom(1)) {
        result.setString(0, 5, Compass.toString(1));
        result.setStyle(0, 5, options.fontSizeDirId);
      }
      if (data.hasRoadFrom(3)) {
        result.setString(5, 15, Compass.toString(3));
        result.setStyle(5, 15, options.fontSizeDirId);
      }
      if (data.hasRoadFrom(5)) {
        result.setString(15, 10, Compass.toString(5));
        result.setStyle(15, 10, options.fontSizeDirId);
      }
      if (data.hasRoadFrom(7)) {
        result.setString(10, 0, Compass.toString(7));
        result.setStyle(10, 0, options.fontSizeDirId);
      }
    }

    // Each inbound leg shows its calculated total in its arm and each movement's class data beside
    // its arrow. Only the leg total cell gets a style; movement cells keep the table-wide font
    // size.
    if (data.getShowTotalsOrInfo()) {
      if (data.hasRoadFrom(1)) {
        result.setTotals(2, 5, data.getCalculatedTotalsFrom(1));
        result.setStyle(2, 5, options.fontSizeTotals);

        if (data.hasRoadFromTo(1, 3)) {
          result.setTotals(3, 6, data.getData(1, 3));
        }

        if (data.hasRoadFromTo(1, 5)) {
          result.setTotals(3, 5, data.getData(1, 5));
        }

        if (data.hasRoadFromTo(1, 7)) {
          result.setTotals(3, 4, data.getData(1, 7));
        }
      }
      if (data.hasRoadFrom(3)) {
        result.setTotals(5, 13, data.getCalculatedTotalsFrom(3));
        // setStyle returns the cell's CellStyle. The extra left space here, and the right space
        // for leg 7, is applied as padding by printImageCell.
        result.setStyle(5, 13, options.fontSizeTotals).fontSpaceLeft = 10;

        if (data.hasRoadFromTo(3, 5)) {
          result.setTotals(6, 12, data.getData(3, 5));
        }

        if (data.hasRoadFromTo(3, 7)) {
          result.setTotals(5, 12, data.getData(3, 7));
        }

        if (data.hasRoadFromTo(3, 1)) {
          result.setTotals(4, 12, data.getData(3, 1));
        }

      }
      if (data.hasRoadFrom(5)) {
        result.setTotals(13, 10, data.getCalculatedTotalsFrom(5));
        result.setStyle(13, 10, options.fontSizeTotals);

        if (data.hasRoadFromTo(5, 7)) {
          result.setTotals(12, 9, data.getData(5, 7));
        }

        if (data.hasRoadFromTo(5, 1)) {
          result.setTotals(12, 10, data.getData(5, 1));
        }

        if (data.hasRoadFromTo(5, 3)) {
          result.setTotals(12, 11, data.getData(5, 3));
        }

      }
      if (data.hasRoadFrom(7)) {
        result.setTotals(10, 2, data.getCalculatedTotalsFrom(7));
        result.setStyle(10, 2, options.fontSizeTotals).fontSpaceRight = 10;

        if (data.hasRoadFromTo(7, 1)) {
          result.setTotals(9, 3, data.getData(7, 1));
        }

        if (data.hasRoadFromTo(7, 3)) {
          result.setTotals(10, 3, data.getData(7, 3));
        }

        if (data.hasRoadFromTo(7, 5)) {
          result.setTotals(11, 3, data.getData(7, 5));
        }

      }
    }

    return result;

  }

  /**
   * The grid's DIMENSION sets the table size, and every body cell of every row is filled from the
   * matching grid cell.
   */
  public HTMLTable toTable(RoadwayImage img) throws Exception {
    HTMLTable table = new HTMLTable(0, img.DIMENSION, 0, img.DIMENSION);
    // Collapsed borders and zero padding and margin leave the spacer images and content to set
    // each cell's size.
    table.getTableStyle().boxStyle.borderStyle.collapse();
    table.getTableStyle().backgroundStyle.setBackgroundColor(options.
        backgroundColor);
    table.getTableStyle().textStyle.setColor(options.fontColor);
    table.getTableStyle().textStyle.setTextAlign("center");

    // This is the default size for every cell; cells whose CellStyle has a positive fontSize
    // override it.
    table.getTableStyle().fontStyle.setFontSizePx(options.fontSizeValues);

    table.getTableStyle().boxStyle.setPadding(0);
    table.getTableStyle().boxStyle.setMargin(0);

    for (int row = 0; row < img.DIMENSION; row++) {
      HTMLTableRow tableRow = table.getBodyRow(row);
      for (int col = 0; col < img.DIMENSION; col++) {
        printImageCell(img, row, col, tableRow.getCell(col));
      }
    }
    return table;
  }

  private void printImageCell(RoadwayImage image, int row, int col,
                              HTMLTableCell tableCell) {

    // Surface codes other than 0, 1 and 2 keep the table background colour.
    String color = options.backgroundColor;
    // surface codes: 0 = land, 1 = gutter/median, 2 = road
    switch (image.getSurface(row, col)) {
      case 0:
        color = options.colorLand;
        break;
      case 1:
        color = options.colorGutter_Median;
        break;
      case 2:
        color = options.colorRoad;
        break;
      default: break;
    }

    Object value = image.getValue(row, col);
    // Empty cells get a square spacer image: KERB_WIDTH for gutter/median cells (code 1),
    // ROAD_WIDTH for every other code, land included.
    if (value == null) {
      int square = image.getSurface(row, col) == 1 ?
          options.KERB_WIDTH : options.ROAD_WIDTH;
      HTMLImage img = new HTMLImage(WimnetKeys.RES_DIR + "spacer.gif");
      img.setWidth(square);
      img.setHeight(square);
      value = img;
    }
    else {
      CellStyle cs = image.getStyle(row, col);
      if (cs != null) {
        if (cs.fontSize > 0) {
          tableCell.getCellStyle().fontStyle.setFontSizePx(cs.fontSize);
        }
        if (cs.fontSpaceLeft > 0 || cs.fontSpaceRight > 0) {
          // Padding is passed as top, right, bottom, left, so a leg-3 total with fontSpaceLeft 10
          // gets 10 pixels on the left only.
          tableCell.getCellStyle().boxStyle.setPadding(0, cs.fontSpaceRight, 0,
              cs.fontSpaceLeft);
        }
      }
    }

    tableCell.getCellStyle().backgroundStyle.setBackgroundColor(color);
    tableCell.setValue(value);
  }
}
