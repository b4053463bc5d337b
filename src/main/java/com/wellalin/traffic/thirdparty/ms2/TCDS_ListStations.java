/*
 * Builds a station list from a spreadsheet of count locations. readRecs gives the file to
 * ExcelDecoderUtils.readBook together with a TCDS_StationRecordReader, whose readCell callback
 * fills one StationRecord per data row from fixed column positions. read keeps only two-way
 * records and copies each one into a new TrafficMonitoringStation. The StationRecordField enum and
 * the two schema classes form a separate mapping driven by header text, which fills records from
 * HTML table rows by locating each column from its header; read takes the fixed-position path.
 */
package com.wellalin.traffic.thirdparty.ms2;

import com.wellalin.htmlutils.HTMLTableCell;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.actions.download.MimeInfo;
import com.wellalin.traffic.common.PublishedTrafficStatistic;
import com.wellalin.traffic.common.SiteReader;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.thirdparty.ms.ExcelDecoderUtils;
import com.ixnovia.io.StringTool;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;

/**
 * Reads the list of stations from a TCDS spreadsheet.
 */
public class TCDS_ListStations implements SiteReader {

  public final String getId() {
    return "ms2sl";
  }

  public final int getMessageID() {
    return 2132;
  }

  public final MimeInfo getMimetype() {
    return MimeInfo.MIME_XLS;
  }

  /**
   * Derived from the MIME type, so the two cannot disagree.
   */
  public final String getExtension() {
    return getMimetype().getExtension();
  }

  /**
   * Only records whose Dir is exactly "2-WAY" become stations, each with 2 as the constructor
   * argument. Every other record is dropped. A record with no Dir cell has a null Dir and is
   * dropped too.
   */
  @Override
  public StationList read(File file, String[] userParams) throws Exception {
    StationList result = new StationList();
    List<StationRecord> records = readRecs(file);
    TrafficMonitoringStation station = null;
    for (StationRecord r : records) {
      if (r.isTwoWay()) {
        // The station is added to the list before it is filled; toStation then populates the same
        // object in place.
        station = new TrafficMonitoringStation(2);
        result.add(station);
        r.toStation(station);
      } 
    }
    return result;
  }

  /**
   * readBook drives the reader's callbacks, and the records come back in the order their rows were
   * delivered, including records that read later drops.
   */
  public List<StationRecord> readRecs(File file) throws Exception {
    TCDS_StationRecordReader reader = new TCDS_StationRecordReader();
    ExcelDecoderUtils.readBook(file, reader);
    return reader.stations;
  }

  public enum StationRecordField {
    Loc_ID {
              public void set(HTMLTableCell cell, StationRecord result) {
                result.Loc_ID = toString(cell);
              }
            },
    County {
              public void set(HTMLTableCell cell, StationRecord result) {
                result.County = toString(cell);
              }
            },
    Community {
               public void set(HTMLTableCell cell, StationRecord result) {
                 result.Community = toString(cell);
               }
             },
    FunctionalClass {
                     public void set(HTMLTableCell cell, StationRecord result) {
                       result.FunctionalClass = toString(cell);
                     }
                   },
    RuralUrban {
                public void set(HTMLTableCell cell, StationRecord result) {
                  result.RuralUrban = toString(cell);
                }
              },
    On {
        public void set(HTMLTableCell cell, StationRecord result) {
          result.On = toString(cell);
        }
      },
    From {
          public void set(HTMLTableCell cell, StationRecord result) {
            result.From = toString(cell);
          }
        },
    To {
        public void set(HTMLTableCell cell, StationRecord result) {
          result.To = toString(cell);
        }
      },
    Approach {
              public void set(HTMLTableCell cell, StationRecord result) {
                result.Approach = toString(cell);
              }
            },
    At {
        public void set(HTMLTableCell cell, StationRecord result) {
          result.At = toString(cell);
        }
      },
    Dir {
         public void set(HTMLTableCell cell, StationRecord result) {
           result.Dir = toString(cell);
         }
       },
    Directions {
                public void set(HTMLTableCell cell, StationRecord result) {
                  result.Directions = toString(cell);
                }
              },
    Category {
              public void set(HTMLTableCell cell, StationRecord result) {
                result.Category = toString(cell);
              }
            },
    LRS_ID {
            public void set(HTMLTableCell cell, StationRecord result) {
              result.LRS_ID = toString(cell);
            }
          },
    LRS_Loc_Pt {
                public void set(HTMLTableCell cell, StationRecord result) {
                  result.LRS_Loc_Pt = toDouble(cell);
                }
              },
    Latitude {
              public void set(HTMLTableCell cell, StationRecord result) {
                result.Latitude = toDouble(cell);
              }
            },
    Longitude {
               public void set(HTMLTableCell cell, StationRecord result) {
                 result.Longitude = toDouble(cell);
               }
             },
    Pending_Review {
                    public void set(HTMLTableCell cell, StationRecord result) {
                      result.Pending_Review = toString(cell);
                    }
                  },
    Latest {
            public void set(HTMLTableCell cell, StationRecord result) {
              // The cast drops any fraction, and an unparseable cell gives 0.
              result.Latest = (int) toDouble(cell);
            }
          },
    Latest_Date {
                 public void set(HTMLTableCell cell, StationRecord result) {
                   result.Latest_Date = toString(cell);
                 }
               };

    public abstract void set(HTMLTableCell cell, StationRecord result);

    /**
     * Removes "&nbsp;" entities and surrounding spaces. Blank text becomes null, and a null cell
     * value stays null.
     */
    protected String toString(HTMLTableCell cell) {
      String result = cell.getValueAsString();
      if (result == null) {
        return result;
      }
      result = result.replace("&nbsp;", "").trim();
      if (result.length() == 0) {
        return null;
      }
      return result;
    }

    /**
     * Any parse failure, including null text, returns 0, so a blank cell and a real zero cannot be
     * told apart; unlike toString, "&nbsp;" is not stripped here.
     */
    protected double toDouble(HTMLTableCell cell) {
      try {
        return Double.parseDouble(cell.getValueAsString());
      } catch (Exception ignoreThis) {
        // ignore
      }
      return 0;
    }
  }

  /**
   * Pairs one field with the column where its header was found; a column of -1 means the header
   * was never seen.
   */
  public static class StationRecordFieldSchema {

    public final StationRecordField field;

    private StationRecordFieldSchema(StationRecordField f) {
      this.field = f;
    }

    public int column = -1;
    
    /**
     * Returns false when the column is unknown or when reading or converting the cell throws, for
     * example a row with fewer cells than the column index; returns true once the value is stored.
     */
    public boolean set(HTMLTableRow row, StationRecord result) {
      if (column < 0) {
        return false;
      }
      try {
        field.set(row.getCell(column), result);
        return true;
      } catch (Exception ex) {
        return false;
      }
    }

  }

  public static class StationRecordSchema {

    public StationRecordFieldSchema Loc_ID = new StationRecordFieldSchema(StationRecordField.Loc_ID);
    public StationRecordFieldSchema County = new StationRecordFieldSchema(StationRecordField.County);
    public StationRecordFieldSchema Community = new StationRecordFieldSchema(StationRecordField.Community);
    public StationRecordFieldSchema FunctionalClass = new StationRecordFieldSchema(StationRecordField.FunctionalClass);
    public StationRecordFieldSchema RuralUrban = new StationRecordFieldSchema(StationRecordField.RuralUrban);
    public StationRecordFieldSchema On = new StationRecordFieldSchema(StationRecordField.On);
    public StationRecordFieldSchema From = new StationRecordFieldSchema(StationRecordField.From);
    public StationRecordFieldSchema To = new StationRecordFieldSchema(StationRecordField.To);
    public StationRecordFieldSchema Approach = new StationRecordFieldSchema(StationRecordField.Approach);
    public StationRecordFieldSchema At = new StationRecordFieldSchema(StationRecordField.At);
    public StationRecordFieldSchema Dir = new StationRecordFieldSchema(StationRecordField.Dir);
    public StationRecordFieldSchema Directions = new StationRecordFieldSchema(StationRecordField.Directions);
    public StationRecordFieldSchema Category = new StationRecordFieldSchema(StationRecordField.Category);
    public StationRecordFieldSchema LRS_ID = new StationRecordFieldSchema(StationRecordField.LRS_ID);
    public StationRecordFieldSchema LRS_Loc_Pt = new StationRecordFieldSchema(StationRecordField.LRS_Loc_Pt);
    public StationRecordFieldSchema Latitude = new StationRecordFieldSchema(StationRecordField.Latitude);
    public StationRecordFieldSchema Longitude = new StationRecordFieldSchema(StationRecordField.Longitude);
    public StationRecordFieldSchema Pending_Review = new StationRecordFieldSchema(StationRecordField.Pending_Review);
    public StationRecordFieldSchema Latest = new StationRecordFieldSchema(StationRecordField.Latest);
    public StationRecordFieldSchema Latest_Date = new StationRecordFieldSchema(StationRecordField.Latest_Date);

    public void setFromHTMLRow(HTMLTableRow row) {
      // The column counter advances for every cell, including those with null text, so each index
      // matches getCell positions in data rows.
      int column = -1;
      String text;
      for (HTMLTableCell cell : row) {
        column++;
        text = cell.getValueAsString();
        if (text == null) {
          continue;
        }
        text = text.toLowerCase().trim();
        // The checks run in this order and the first match wins. Dir and Latest need exact text,
        // so "directions" and "latest date" fall through to their own checks. A repeated header
        // overwrites the earlier column. For headers "Loc ID", "County", "Dir", "Directions", the
        // columns become 0, 1, 2 and 3.
        if (text.startsWith("loc")) {
          Loc_ID.column = column;
          continue;
        }
        if (text.startsWith("county")) {
          County.column = column;
          continue;
        }
        if (text.startsWith("community")) {
          Community.column = column;
          continue;
        }
        if (text.startsWith("functional")) {
          FunctionalClass.column = column;
          continue;
        }
        if (text.startsWith("rural")) {
          RuralUrban.column = column;
          continue;
        }
        if (text.startsWith("on")) {
          On.column = column;
          continue;
        }
        if (text.startsWith("from")) {
          From.column = column;
          continue;
        }
        if (text.startsWith("to")) {
          To.column = column;
          continue;
        }
        if (text.startsWith("approach")) {
          Approach.column = column;
          continue;
        }
        if (text.startsWith("at")) {
          At.column = column;
          continue;
        }
        if (text.equals("dir")) {
          Dir.column = column;
          continue;
        }
        if (text.startsWith("directions")) {
          Directions.column = column;
          continue;
        }
        if (text.startsWith("category")) {
          Category.column = column;
          continue;
        }
        if (text.startsWith("lrs id")) {
          LRS_ID.column = column;
          continue;
        }
        if (text.startsWith("lrs loc")) {
          LRS_Loc_Pt.column = column;
          continue;
        }
        if (text.startsWith("lati")) {
          Latitude.column = column;
          continue;
        }
        if (text.startsWith("longi")) {
          Longitude.column = column;
          continue;
        }
        if (text.startsWith("pending")) {
          Pending_Review.column = column;
          continue;
        }
        if (text.equals("latest")) {
          Latest.column = column;
          continue;
        }
        if (text.startsWith("latest date")) {
          Latest_Date.column = column;
          continue;
        }

      }
    }
    
  }

  public static class StationRecord {

    public String Loc_ID;
    public String County;
    public String Community;
    public String FunctionalClass;
    public String RuralUrban;
    public String On;
    public String From;
    public String To;
    public String Approach;
    public String At;
    public String Dir;
    public String Directions;
    public String Category;
    public String LRS_ID;
    public double LRS_Loc_Pt;
    public double Latitude;
    public double Longitude;
    public String Pending_Review;
    public int Latest;
    public String Latest_Date;

    public String getCounty() {
      return getString(County);
    }

    /**
     * Null, empty and a lone "-" all become null, so placeholder dashes never reach the station.
     */
    public static final String getString(String value) {
      if (value == null) {
        return null;
      }
      if (value.length() == 0) {
        return null;
      }
      if (value.length() == 1 && value.charAt(0) == '-') {
        return null;
      }
      return value;
    }

    public String getCommunity() {
      return getString(Community);
    }

    public String getOn() {
      return getString(On);
    }

    public boolean isTwoWay() {
      // The match is exact and case-sensitive, so "2-way" is not two-way.
      return "2-WAY".equals(this.Dir);
    }

    public boolean getPending_Review() {
      if (this.Pending_Review == null) {
        return false;
      }
      // Only the exact text "Yes" counts; any other value, or null, is false.
      return this.Pending_Review.equals("Yes");
    }

    public int getLatest_DateYear() {
      try {
        // Takes the third dash-separated piece as the year, so a value shaped month-day-year
        // yields its year. Fewer than three pieces, a non-numeric piece or any other failure gives
        // 0.
        return Integer.parseInt(StringTool.split(this.Latest_Date, '-')[2]);
      } catch (Exception ex) {
      }
      return 0;
    }

    /**
     * Text fields pass through getString, so blanks and dashes become null on the station. The
     * Latest count is recorded as an aadt publication under the year taken from Latest_Date.
     */
    public void toStation(TrafficMonitoringStation result) {
      result.setClientID(this.Loc_ID);
      result.setDefaultPrimaryRegion(getCounty());
      result.setCity(getCommunity());
      result.setRoad(getOn());
      result.getLRS().setLRS(0, this.LRS_ID, 0);
      result.setLatLng(this.Latitude, this.Longitude);
      // set latest traffic count
      result.addPublication(getLatest_DateYear(),
                            PublishedTrafficStatistic.aadt.name(),
                            this.Latest);
    }

    public boolean isSameCoordinate(StationRecord other) {
      // Compares doubles exactly, so records whose coordinates failed to parse both hold 0 and
      // compare as equal.
      return (other.Latitude == this.Latitude
              && other.Longitude == this.Longitude);
    }
  }

  /**
   * An inner class that receives every cell of the table through readCell and collects the records
   * in stations. currentRec is the record that is currently being filled.
   */
  public class TCDS_StationRecordReader extends ExcelDecoderUtils.SpreadSheetTableCellIterator {

    public final ArrayList<StationRecord> stations = new ArrayList<>();

    public StationRecord currentRec;

    public void getTableData(int sheetNumber, String sheetName, ExcelDecoderUtils.SpreadSheetTableData result) {
      // Tells the iterator that the table starts at column 0 and row 9, spans 14 columns, and is
      // keyed on column 0.
      result.keyColumn = 0;          // station id
      result.numberOfColumns = 14;
      result.startColumn = 0;        // station id is the first column
      result.startRow = 9;
    }

    public void readCell(int rowCount, int colCount, Cell cell) {
      // Station Id to Latest count date
      if (rowCount == 0) {
        return;
      }
      switch (colCount) {
        case 0:
          // Column 0 opens a new record, so the later columns of the same row write into it. This
          // relies on column 0 arriving first in each row; otherwise the values land in the
          // previous record.
          currentRec = new StationRecord();
          stations.add(currentRec);
          currentRec.Loc_ID = asString(cell);
          break;
        case 1:
          currentRec.County = asString(cell);
          break;
        case 2:
          currentRec.Community = asString(cell);
          break;
        case 3:
          currentRec.On = asString(cell);
          break;
        case 4:
          currentRec.From = asString(cell);
          break;
        case 5:
          currentRec.To = asString(cell);
          break;
        case 6:
          currentRec.Approach = asString(cell);
          break;
        case 7:
          currentRec.At = asString(cell);
          break;
        case 8:
          currentRec.Dir = asString(cell);
          break;
        case 9:
          try {
            // A cell that fails to parse leaves the coordinate at 0.
            currentRec.Latitude = asDouble(cell);
          } catch (Exception e) {
          }
          break;
        case 10:
          try {
            currentRec.Longitude = asDouble(cell);
          } catch (Exception e) {
          }
          break;
        case 11:
          try {
            // The cast truncates, and a failure leaves Latest at 0.
            currentRec.Latest = (int) super.asDouble(cell);
          } catch (Exception e) {
          }
          break;
        case 12:
          currentRec.Latest_Date = asString(cell);
          break;
        // Column 13 and any others beyond it are ignored.
        default:
      }
    }
  }

}
