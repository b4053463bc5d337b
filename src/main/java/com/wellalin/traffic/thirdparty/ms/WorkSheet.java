/*
 * Wraps an Apache POI sheet so callers can read cells by zero-based column and one-based row as
 * text, numbers or dates. Most readers go through asString(int, int), which returns an empty
 * string for a missing row and hands the cell to ExcelDecoderUtils. The typed readers then turn
 * empty text into null, a default or zero, and letter overloads map 'A' to column 0.
 */
package com.wellalin.traffic.thirdparty.ms;

import com.wellalin.traffic.common.TimeUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

public class WorkSheet {

  private Sheet st;

  protected WorkSheet(Sheet s) {
    this.st = s;
  }

  public String getSheetName() {
    return this.st.getSheetName();
  }

  public String toString() {
    return this.getSheetName();
  }

  public int getColumnWidth(int col) {
    return st.getColumnWidth(col);
  }

  public boolean isColumnHidden(int col) {
    // A column counts as hidden when POI flags it or when its width is zero or less.
    int result = this.getColumnWidth(col);
    return st.isColumnHidden(col) || result <= 0;
  }

  /**
   * Scans rows from startRow up to but not including maxrows, and returns -1 when nothing matches.
   * Only the cell text is lowercased, so text must already be lower case to match.
   */
  public int getRowContaining(int col, String text, int startRow, int maxrows) {
    if (startRow < 1) {
      startRow = 1;  // rows are 1-based
    }
    for (int r = startRow; r < maxrows; r++) {
      if (this.asString(col, r).toLowerCase().contains(text)) {
        return r;
      }
    }
    return -1;
  }

  public String asString(char colChar, int row) {
    // Subtracting 'A' turns a letter into a zero-based index, so 'C' gives column 2.
    return asString(colChar - 'A', row);
  }

  public Double asDouble(char colChar, int row) {
    String result = asString(colChar - 'A', row);
    if (result.length() == 0) {
      return null;
    }
    return Double.parseDouble(result);
  }

  public double asDouble(char colChar, int row, double defaultValue) {
    String result = asString(colChar - 'A', row);
    if (result.length() == 0) {
      return defaultValue;
    }
    return Double.parseDouble(result);
  }

  public int asInt(char colChar, int row) {
    String value = asString(colChar - 'A', row);
    if (value.length() == 0) {
      return 0;
    }
    // Math.rint rounds halves to even, so "2.5" gives 2 and "3.5" gives 4.
    return (int) Math.rint(Double.parseDouble(value));
  }

  public Date asDate(int col, int row) {
    // POI rows are zero-based, so row 1 here reads POI row 0.
    Row r = st.getRow(row - 1);
    if (r == null) {
      return null;
    }
    Cell c = r.getCell(col);
    if (c == null) {
      return null;
    }
    try {
      // A text cell makes POI throw IllegalStateException, and the text is then parsed as
      // MM/dd/yyyy; if that parse fails, the original exception is rethrown.
      return c.getDateCellValue();
    } catch (java.lang.IllegalStateException ise) {
      SimpleDateFormat sdf = TimeUtils.simpleDateFormat("MM/dd/yyyy");
      try {
        return sdf.parse(c.getStringCellValue());
      } catch (Exception ex) {
        throw ise;
      }
    }
  }

  public long asLong(int col, int row) {
    Row r = st.getRow(row - 1);
    if (r == null) {
      return 0;
    }
    Cell c = r.getCell(col);
    if (c == null) {
      return 0;
    }
    // The cast truncates toward zero, so 7.9 gives 7.
    return (long) c.getNumericCellValue();
  }

  public Integer asInteger(int col, int row) {
    String value = asString(col, row);
    if (value.length() == 0) {
      // Empty text yields 0 rather than null.
      return 0;
    }
    return (int) Math.rint(Double.parseDouble(value));
  }

  /**
   * Fills result from consecutive columns starting at col; a cell that fails to parse leaves that
   * slot unchanged.
   */
  public void readRowAsArray(int col, int row, Integer[] result) {
    for (int i = 0; i < result.length; i++) {
      try {
        result[i] = this.asInteger(col + i, row);
      } catch (Exception e) {
      }
    }
  }

  public String asString(int col, int row) {
    Row r = st.getRow(row - 1);
    if (r == null) {
      return "";
    }
    return ExcelDecoderUtils.asString(r.getCell(col));
  }

}
