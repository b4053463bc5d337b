/*
 * Imports station, publication or survey data from one file or from every entry in a folder, as
 * chosen by the first command parameter. doPerform reads the parameters and sends the path to a
 * per-type folder method or single-file method. Each folder method walks the folder listing, calls
 * the matching single-file method for each entry, and reports the entry's index to the caller's
 * progress meter. Publication imports, and station imports from a folder, open a separate progress
 * meter per file and close it in a finally block. An unrecognised data type imports nothing and
 * the command returns null.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.actions.upload.PublicationsUpload;
import com.wellalin.traffic.actions.upload.SitesUpload;
import com.wellalin.traffic.actions.upload.TrafficSurveysUpload;
import com.wellalin.traffic.common.PublicationJob;
import com.wellalin.traffic.ps.InsertTreatmentOfExisting;

import java.io.File;

public class DeArchiveXML extends WellalinSystemCommand
{

  @Override
  protected void initInfo(WellalinSystemCommandInfo result)
  {
    result.command = "archiveimportxml";
    result.visibility = CommandVisibility.needsupport;
    result.summaryInfo = "Imports Traffic Server XML or CSV files";
    result.returnValue = null;
  }

  @Override
  protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception
  {
    // Parameter 1 is the source path. Parameters 2 to 4 are optional and default to
    // delete-after-import true, an error limit of Integer.MAX_VALUE and overwrite false.
    File file = new File(command.getParam(1));
    boolean shouldDelete = command.getParamAsBoolean(2, true);
    int numberOfErrorsBeforeFailure = command.getParam(3, Integer.MAX_VALUE);
    boolean overwriteIfExists = command.getParamAsBoolean(4, false);

    // The type match is exact and case-sensitive, so 'Stations' matches no branch and nothing is
    // imported.
    String recType = command.getParam(0);
    if (recType.equals("stations"))
    {
      if (file.isDirectory())
      {
        importStationDir(file, env.getUser(), shouldDelete, numberOfErrorsBeforeFailure, meter);
      }
      else
      {
        importStationFile(file, env.getUser(), shouldDelete, numberOfErrorsBeforeFailure, meter);
      }
    }
    else if (recType.equals("publications"))
    {
      if (file.isDirectory())
      {
        importPublicationsDir(file, env.getUser(), overwriteIfExists, shouldDelete, meter);
      }
      else
      {
        importPublicationFile(file, env.getUser(), overwriteIfExists, shouldDelete, meter);
      }
    }
    else if (recType.equals("surveys"))
    {
      if (file.isDirectory())
      {
        importSurveysDir(file, env.getUser(), shouldDelete, meter);
      }
      else
      {
        importSurveyFile(file, env.getUser(), shouldDelete);
      }
    }

    return null;
  }

  private void importPublicationsDir(File dir, User user, boolean overwriteIfExists, boolean deleteOnLoad, WimnetProgressMeter meter) throws Exception
  {
    File[] files = dir.listFiles();

    // The index is reported after every entry, including entries that importPublicationFile skips
    // because their name has no known ending.
    for (int i = 0; i < files.length; i++)
    {
      importPublicationFile(files[i], user, overwriteIfExists, deleteOnLoad, meter);
      
      meter.progress(i);
    }
  }

  private void importPublicationFile(File file, User user, boolean overwriteIfExists, boolean deleteOnLoad, WimnetProgressMeter meter) throws Exception
  {
    // Find the format of data to load.
    String format = null;
    // The format comes only from how the lowercased name ends, and no dot is required.
    // 'Tlog_pubs.CSV' becomes 'tlog_pubs.csv' and selects wimnetcsv, while a name ending in
    // neither 'xml' nor 'csv' leaves format null and the file is skipped.
    String fName = file.getName().toLowerCase();
    if (fName.endsWith("xml"))
    {
      format = "wimnetxml";
    }
    else if (fName.endsWith("csv"))
    {
      format = "wimnetcsv";
    }

    if (format != null)
    {
      // Each loaded file gets its own meter named after the file, and the finally block marks it
      // completed even when the upload throws.
      WimnetProgressMeter m = getService().newProgressMeter(file.getName(), user);
      try
      {
        PublicationsUpload action = new PublicationsUpload();
        // The overwrite flag picks how records that already exist are treated: overwrite when
        // true, merge otherwise.
        action.doProcess(format, file, user, PublicationJob.PubJobOperationType.importarchive, overwriteIfExists ? InsertTreatmentOfExisting.overwrite : InsertTreatmentOfExisting.merge, true, m);
      }
      finally
      {
        m.completed();
      }
    }

    // Only a file whose format was recognised and loaded is deleted with deleteOnLoad; any other
    // file is kept. If the upload throws, the exception leaves this method first
    // and the file is kept.
    if (format != null && deleteOnLoad)
    {
      file.delete();
    }
  }

  private void importStationDir(File dir, User user, boolean deleteOnLoad, int numberOfErrorsBeforeFailure, WimnetProgressMeter meter) throws Exception
  {
    File[] files = dir.listFiles();

    for (int i = 0; i < files.length; i++)
    {
      // Only names ending in 'xml', in any case, are handled here. Other entries are not loaded,
      // do not advance the progress meter and are not deleted.
      if (files[i].getName().toLowerCase().endsWith("xml"))
      {
        WimnetProgressMeter m = WimnetWebHelper.getWimnetService().newProgressMeter(this, user);
        try
        {
          importStationFile(files[i], user, deleteOnLoad, numberOfErrorsBeforeFailure, m);
        }
        finally
        {
          m.completed();
        }
        // Progress and deletion run only after importStationFile returns. A failed import
        // therefore leaves its file in place, and its exception ends the loop.
        meter.progress(i);

        if (deleteOnLoad)
        {
          files[i].delete();
        }
      }
    }
  }

  private void importStationFile(File file, User user, boolean deleteOnLoad, int numberOfErrorsBeforeFailure, WimnetProgressMeter meter) throws Exception
  {
    SitesUpload action = super.getService().getImportStation();
    // Sites are created or updated as needed, and the error limit from the command is passed
    // through unchanged.
    action.pumpSitesXML(user, file, null, SitesUpload.MODE_CREATE._3_CREATE_OR_UPDATE, false, true, numberOfErrorsBeforeFailure, meter);
  }

  private void importSurveysDir(File dir, User user, boolean deleteOnLoad, WimnetProgressMeter meter) throws Exception
  {
    File[] files = dir.listFiles();
    // The target is the full listing size, so subdirectories count toward it even though they are
    // not imported.
    meter.setProgressTarget(files.length);

    // Loop on each survey file.
    for (int i = 0; i < files.length; i++)
    {
      if (files[i].isFile())
      {
        importSurveyFile(files[i], user, deleteOnLoad);
      }

      meter.progress(i);
    }
  }

  /**
   * load survey record files.
   */
  private void importSurveyFile(File f, User user, boolean deleteOnLoad) throws Exception
  {
    TrafficSurveysUpload tsu = new TrafficSurveysUpload();
    tsu.receive(f, user);
  }

  @Override
  public void printHelpUsage(User user, MonitorDisplay out)
  {
    // The syntax nests the optional parameters, so errorstofail can only be given after
    // should_delete, and overwrite only after both.
    out.printCommandSyntax(getCommand(), "datatype,source[,should_delete[,errorstofail[,overwrite]]]");
    String[] optionKeys = { "stations", "publications", "surveys" };
    String[] optionInfo = { "Station data files", "Publications data files", "Survey record data files" };
    out.printHelpParameter("datatype", ParamRequiredStatus.always, "must be one of: 'stations', 'publications' or 'surveys'", optionKeys, optionInfo);
    out.printHelpParameter("source", ParamRequiredStatus.always, "must be a path to data file or the give datatype, or a folder containing files of data.");
    out.println("  If datatype = 'stations' or 'publications', all files that end with 'xml' (case insensitive) will be loaded.");
    out.println("  If datatype = 'surveys', all files will be loaded, no matter what they end with.");
    out.printHelpParameter("should_delete", ParamRequiredStatus.notrequired, "An optional true/false value. If true, files will be deleted after import. The default is true.");
    out.printHelpParameter("errorstofail", ParamRequiredStatus.notrequired, "An optional integer value if the datatype is 'stations' and 'should_delete' has been provided. This is the number of import errors that can be tolerated before the import exits. The default is infinity");
    out.printHelpParameter("overwrite",ParamRequiredStatus.notrequired,"An optional true/false value that applies only to datatype = 'publications'. If true, any statistics conflicting with pre-existing data will be updated. If false, no pre-existing records will be updated. The default is false.");
    String exCommandLine = getCommand() + " publications,C:\\migration\\generated\\pubs\\Tlog_pubs.csv,true";
    out.printExample(exCommandLine, "Import publications data from a single file, and deletes the file after completion", null);
  }

}
