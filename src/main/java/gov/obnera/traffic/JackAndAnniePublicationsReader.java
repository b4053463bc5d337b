/*
 * Provides a custom publications upload for the "jaa1" format key. Parsing of the uploaded
 * spreadsheet is handed to JackAndAnnieStationReader, which groups its rows into bidirectional
 * annual-statistics records. The reader also supplies the identifier and description the upload
 * registry shows.
 */
package gov.obnera.traffic;

import bias.security.User;

import com.wellalin.traffic.ApplicationCustomizationFactory;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.publish.PublishedAnnualRecord;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class JackAndAnniePublicationsReader 
implements ApplicationCustomizationFactory.CustomPublicationsUpload
{
  public String getFormatKeyDescription(String formatKey)
  {
    // Only one format key exists, so every key gets the same description text.
    return getDescription();
  }
  public String[] getFormatKeys()
  {
    return new String[] {"jaa1"};
  }

  public String getId()
  {
    return "jackandannie";
  }

  public String getDescription()
  {
    return "Jack and Annie";
  }

  public List<PublishedAnnualRecord> loadFile(String formatKey, String userParam,
                                              File file, User user,
                                              WimnetProgressMeter m)
  throws Exception
  {
    ArrayList<PublishedAnnualRecord> result = new ArrayList<PublishedAnnualRecord>();
    JackAndAnnieStationReader reader = new JackAndAnnieStationReader();
    // Any error from opening or parsing the workbook is passed up to the caller, because this
    // method declares Exception.
    List<ShortTermAnnualStatsBiDirRec> recs = reader.loadShortTermAnnualStats(file);
    for (ShortTermAnnualStatsBiDirRec rec:recs)
    {
      //TODO finish
    }
    return result;
  }
  

}
