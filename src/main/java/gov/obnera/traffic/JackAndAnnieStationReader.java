/*
 * Turns the first sheet of a spreadsheet into grouped short-term annual traffic records, and also
 * presents itself as an XLS site reader. Each row with a positive leading id becomes a
 * ShortTermAnnualStatsRec read by fixed column order. Rows that come one after another are folded
 * into ShortTermAnnualStatsBiDirRec groups. Two private helpers read POI cells as text or as
 * numbers without throwing.
 */
package gov.obnera.traffic;

import com.wellalin.traffic.actions.download.MimeInfo;
import com.wellalin.traffic.common.SiteReader;
import com.wellalin.traffic.common.StationList;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class JackAndAnnieStationReader 
implements SiteReader
{
  public int getMessageID() { return 0;}
  public String getId() { return "jackandannie"; }
  public StationList read(File srcFile,
                          String[] userParams) throws Exception 
  {
    StationList result = new StationList();
    return result;
  }
  public MimeInfo getMimetype() {return MimeInfo.MIME_XLS;}
  public String getExtension() {return MimeInfo.MIME_XLS.getExtension();}

  
  public List<ShortTermAnnualStatsBiDirRec> loadShortTermAnnualStats(File file) 
  throws Exception
  {  
    ArrayList<ShortTermAnnualStatsBiDirRec> result = new ArrayList<ShortTermAnnualStatsBiDirRec>();  
    FileInputStream inp = new FileInputStream(file);
    try
    { 
      Workbook wb =     WorkbookFactory.create(inp);
      ShortTermAnnualStatsBiDirRec currentRec = null;
      // Data starts at row index 1, so the sheet's first row is never read.
      int idx = 1;
      Sheet sheet = wb.getSheetAt(0);
      Row row = sheet.getRow(idx);
      // Reading stops at the first row POI reports as absent, so a gap in the middle ends the
      // scan.
      while (row != null)
      {
        int cell = 0;
        double traff_id = getDoubleValue(row.getCell(cell++));
        // A row is skipped, and the scan goes on, when its first cell is empty, unparsable text,
        // or zero or below.
        if (!Double.isNaN(traff_id) && traff_id>0)
        {
          ShortTermAnnualStatsRec rec = new ShortTermAnnualStatsRec();
          rec.traff_id = (int)traff_id;
          rec.PR = getStringValue(row.getCell(cell++));
          rec.PR_Milepoint =  getDoubleValue(row.getCell(cell++));
          // A NaN from an empty or non-numeric cell casts to 0, so Station, ADT and the yearly
          // values default to 0.
          rec.Station = (int)getDoubleValue(row.getCell(cell++));
          // The cell++ runs before charAt can throw, so later columns stay aligned even when DIR
          // is left unset.
          try
          {
            // A missing or blank direction cell gives null or empty text, and charAt then throws;
            // the catch keeps the row with DIR left unset.
            rec.DIR =getStringValue(row.getCell(cell++)).charAt(0);
          }
          catch(NullPointerException npe){
          npe.printStackTrace();}
          catch(StringIndexOutOfBoundsException sioobe){
          sioobe.printStackTrace();}
          rec.ROAD_NAME = getStringValue(row.getCell(cell++));
          rec.LOCATION = getStringValue(row.getCell(cell++));
          rec.TOWNSHIP = getStringValue(row.getCell(cell++));
          rec.ADT = (int)getDoubleValue(row.getCell(cell++));
          rec.PCT85 = getDoubleValue(row.getCell(cell++));
          for (int year = 0; year < rec.VALUES.length;year++)
          {
            rec.VALUES[year] = (int)getDoubleValue(row.getCell(cell));
            cell++;
          }
          
        //assign to BiDirectional record
        if (currentRec==null)
        {
          currentRec = new ShortTermAnnualStatsBiDirRec(rec);
          result.add(currentRec);
        }
        else
        {
          // A return of 2 from add opens a new group seeded with this row. Any other value keeps
          // the current group for the next row.
          int addValue = currentRec.add(rec);
          if (addValue == 2)
          {
            currentRec = new ShortTermAnnualStatsBiDirRec(rec);
            result.add(currentRec);
          }
        }
        }
      
        idx++;
        row = sheet.getRow(idx);
      }
    }
    finally{inp.close();}
    return result;
  }
  
  
  
  
  private String getStringValue(Cell cell)
  {
    if (cell==null) return null;
    // A blank or whitespace-only text cell gives empty text.
    try
    {
      // On a numeric cell, getStringCellValue throws. The exception is swallowed, so the numeric
      // branch runs next.
      if (cell.getStringCellValue().trim().length() == 0) return "";
    }
    catch (Exception ex)
    {}
    try
    {
      // Numbers come back in Java's double form, so a cell holding 12 yields "12.0".
      return Double.toString(cell.getNumericCellValue());
    }
    catch (Exception ex)
    {}
    return cell.getStringCellValue().trim();
  }
  
  private double getDoubleValue(Cell cell)
  {
    try
    {
      // A null cell throws here and again in the text branch, so it ends as NaN.
      return cell.getNumericCellValue();
    }
    catch (Exception ex1)
    {
      try
      {
        return Double.parseDouble(cell.getStringCellValue().trim());
      }
      catch (Exception ex2)
      {
        return Double.NaN;
      }
    }
  }
  
}
