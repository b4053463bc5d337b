/*
 * Deletes raw traffic data files in one of three modes chosen by the first parameter: one file by
 * its numeric database key, every file in a station group, or files in a data source found by its
 * description. Each mode hands the work to the service's _DeleteFile action and returns a count as
 * text. Data-source deletion is split further by DeleteByDS, which reads the third parameter to
 * choose one named file, all files, or only files that failed to load.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.actions._DeleteFile;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.TrafficDataFile;
import com.wellalin.traffic.common.TrafficDataFileList;
import com.wellalin.traffic.processor.DataSource;
import com.wellalin.traffic.processor.SiteFromFileIdentifier;

import java.util.ArrayList;

public class DeleteFile extends WellalinSystemCommand
{

  @Override
  public void initInfo(WellalinSystemCommandInfo result)
  {
    result.command = "deletefile";
    result.visibility = CommandVisibility.ispublic;
    result.summaryInfo = "Deletes one or more raw traffic data files";
    result.returnValue = "Number of files removed";
    result.printResultOnCompletion = CompletionPrintOperation.printreturnvalue;
  }

  @Override
  protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception
  {
    // Enum.valueOf is case-sensitive, so the first parameter must be exactly byfileid, bygroup or
    // bydatasource.
    DeleteFileOptions format = DeleteFileOptions.valueOf(command.getParam(0));
    int result = 0;
    // Stays false on every path from this method, so the delete action always receives this flag
    // switched off.
    boolean deleteRawFile = false;

    switch (format)
    {
      case byfileid:
        // Long.parseLong throws NumberFormatException for a non-numeric key such as 'abc'.
        long fileId = Long.parseLong(command.getParam(1));
        result = deleteByFileId(fileId, deleteRawFile, env.getUser(), meter);
        break;

      case bygroup:
        consoleOut.println("Removing files. Check progress in the activity monitor.");
        result = deleteByStationGroupName(command.getParam(1), env.getUser(), meter);
        break;

      case bydatasource:
        // The third parameter is read twice: once to choose the option, and again unchanged as the
        // file offset used when one file is deleted.
        DeleteByDS option = DeleteByDS.fromParam(command.getParam(2));
        result = deleteInDatasource(command.getParam(1), option, command.getParam(2), deleteRawFile, env.getUser(), meter, consoleOut);
    }

    return Integer.toString(result);
  }

  private int deleteByFileId(long fileId, boolean deleteRawFile, User user, WimnetProgressMeter meter) throws Exception
  {
    _DeleteFile action = super.getService().getDeleteFile();
    // Both flags are fixed true here, unlike deleteRawFile, which comes from the caller.
    boolean removeRawTrafficData = true;
    boolean turnOffDatasource = true;
    action.doProcess(user, // [in] security context
        fileId, // [in] identifier for the traffic count file
        removeRawTrafficData, // [in] should all data be removed from the counting site
        turnOffDatasource, // [in] should this file no longer be loaded during data loading
        deleteRawFile, // [in] should the actual counting site file be deleted
        meter); // [in] progress object for the current operation
    // Returns 1 whenever doProcess returns without throwing; no other outcome of the action is
    // checked.
    return 1;
  }

  private int deleteByStationGroupName(String stationGroupName, User user, WimnetProgressMeter meter) throws Exception
  {
    _DeleteFile action = super.getService().getDeleteFile();
    // The count is whatever clearStationGroup returns.
    return action.clearStationGroup(user, stationGroupName, meter);
  }

  private int deleteInDatasource(String datasourceDesc, DeleteByDS option, String offsetAddress, boolean deleteRawFiles, User user, WimnetProgressMeter meter, MonitorDisplay out) throws Exception
  {
    DataSource datasource = super.getService().getDataloader().getDataSourceFromDescription(datasourceDesc);

    // An unknown description is reported on the console and counts as zero files rather than
    // throwing.
    if (datasource == null)
    {
      out.printError("Datasource not found. Check the Data Loader Summary for " + datasourceDesc);
      return 0;
    }

    _DeleteFile action = super.getService().getDeleteFile();
    switch (option)
    {
      case onefile:
        // Files are deleted by the data source's name, not by the description the user typed.
        boolean didDelete = action.deleteOneFileByDatasource(datasource.getName(), offsetAddress, user);
        if (didDelete)
          return 1;
        else
          return 0;

      case ALL:
        out.println("Removing files. Check progress in the activity monitor.");
        return action.deleteByDatasource(datasource.getName(), true, deleteRawFiles, user, meter);

      case FAILED:
        ArrayList<SiteFromFileIdentifier.UnknownFileReceiveError> errors = new ArrayList<>();
        TrafficDataFileList files = datasource.getNotloaded(errors);
        TrafficDataFileList filesToDelete = new TrafficDataFileList();

        for (TrafficDataFile tdf : files)
        {
          // Only not-loaded files that have loading info are deleted, and the return value is the
          // size of this filtered list.
          if (tdf.getLoadingInfo() != null)
          {
            filesToDelete.addFile(tdf);
          }
        }

        action.deleteFiles(filesToDelete, false, deleteRawFiles, user, meter);
        return filesToDelete.size();
    }
    return 0;
  }

  @Override
  public void printHelpUsage(User user, MonitorDisplay out)
  {
    out.printHelpMultipleCommandSyntax(DeleteFileOptions.values(), true);

    out.printCommandSyntax(getCommand(), DeleteFileOptions.byfileid + ",fileid");
    out.printHelpConstant(DeleteFileOptions.byfileid);
    out.printHelpParameter("fileid", ParamRequiredStatus.always, "File identifier");
    out.printExample(getCommand(), DeleteFileOptions.byfileid + ",4256", "Deletes file #4256", null);

    out.printCommandSyntax(getCommand(), DeleteFileOptions.bygroup + ",sgname");
    out.printHelpConstant(DeleteFileOptions.bygroup);
    out.printHelpParameter("sgname", ParamRequiredStatus.always, "A station group name");
    out.printExample(getCommand(), DeleteFileOptions.bygroup + ",1281272948491", "Deletes all files in group '1281272948491'", "Note this is the group database key, not its description");

    out.printCommandSyntax(getCommand(), DeleteFileOptions.bydatasource + ",dsdesc,filename");
    out.printHelpConstant(DeleteFileOptions.bydatasource);
    out.printHelpParameter("dsdesc", ParamRequiredStatus.always, "A datasource description");
    out.printHelpParameter("filename", ParamRequiredStatus.always, "The file name offset. If this is set to 'ALL' then all files from the data source will be removed. If this is set to 'FAILED' then all failed files will be removed");
    out.printExample(getCommand(), DeleteFileOptions.bydatasource + ",2009 MFC,\\ABILENE\\LW-519.09", "Deletes file '\\ABILENE\\LW-519.09' under data source '2009 MFC'", null);
  }

  public static enum DeleteFileOptions implements NameDescriptionInterface
  {
    /**
     * The help output shows each description. getId returns the constant name, which is the text
     * doPerform expects as the first parameter.
     */
    byfileid("One file specified by its database key"), bygroup("All traffic data files from the selected station group"), bydatasource("One or all files in a data source");
    private String desc;

    DeleteFileOptions(String desc)
    {
      this.desc = desc;
    }

    @Override
    public String getDescription()
    {
      return desc;
    }

    @Override
    public String getId()
    {
      return name();
    }
  }

  /**
   * An enum of separate file deletion groups.
   * Action is set to onefile if these do not apply
   * 
   */

  public enum DeleteByDS
  {
    /**
     * onefile keeps the default selected method, which always returns false. fromParam therefore
     * never matches it in the loop and returns it only as the fallback.
     */
    onefile, ALL
    {
      @Override
      protected boolean selected(String param)
      {
        return param.equals("ALL");
      }
    },
    FAILED
    {
      @Override
      protected boolean selected(String param)
      {
        return param.equals("FAILED");
      }
    },
    EXT
    {
      @Override
      protected boolean selected(String param)
      {
        return param.startsWith("*.");
      }
    };

    protected boolean selected(String param)
    {
      return false;
    }

    public static DeleteByDS fromParam(String param)
    {
      // Constants are tried in declaration order and the first match wins, with case-sensitive
      // matching. For example, 'ALL' gives ALL, 'all' gives onefile, '*.csv' gives EXT and
      // '\ABILENE\LW-519.09' gives onefile.
      for (DeleteByDS result : DeleteByDS.values())
      {
        if (result.selected(param))
        {
          return result;
        }
      }
      return DeleteByDS.onefile;
    }
  }

}
