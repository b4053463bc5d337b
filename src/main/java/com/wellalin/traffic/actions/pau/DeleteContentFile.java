/*
 * Deletes one named file from a data source's image or document folder, with the folder picked by
 * the file's extension. The data source is looked up by its description and the extension selects
 * the folder. The resolved path must lie inside that folder before File.delete runs, and the
 * result is 'ok' or 'Failed'.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.actions.download.MimeInfo;
import com.wellalin.traffic.processor.DataSource;

import java.io.File;
import java.io.IOException;

public class DeleteContentFile extends WellalinSystemCommand
{
  @Override
  protected void initInfo(WellalinSystemCommandInfo result)
  {
    result.command = "deletecontentfile";
    result.summaryInfo = "Delete a content data file";
    result.returnValue = "Delete result";
    result.visibility = CommandVisibility.ispublic;
    result.shouldLog = true;
    result.printResultOnCompletion = CompletionPrintOperation.printreturnvalue;
  }

  @Override
  protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception
  {
    DataSource ds = getService().getDataloader().getDataSourceFromDescription(command.getParam(0));
    String fileName = command.getParam(1);
    int indexOfExt = fileName.lastIndexOf(".");
    // The extension is the text after the last dot, so 'WOO20525-25.xls' gives 'xls'. A name with
    // no dot makes lastIndexOf return -1, so the whole name is used as the extension.
    String ext = fileName.substring(indexOfExt + 1);
    File dir = null;

    // Images are checked before content documents, so an extension that counts as both goes to the
    // images directory.
    if (MimeInfo.fromExtension(ext).isImage)
    {
      dir = ds.getImagesDirectory();
    }
    else if (ds.isContentDoc(ext))
    {
      dir = ds.getDocumentsDirectory();
    }
    else
    {
      ThrowWimnetException.cantDeleteFile(fileName + " is not an image or known content data file type");
    }
    File f = new File(dir, fileName);
    // A name that climbs out of the folder is caught here. For example, '../x.xls' under
    // /content/docs resolves to /content/x.xls and is rejected.
    if (!isInsideDirectory(dir, f))
    {
      ThrowWimnetException.cantDeleteFile(fileName + " is not located in the content data directory");
      return "Failed";
    }
    // File.delete returns false, rather than throwing, when the file is missing or cannot be
    // removed, and that becomes 'Failed'.
    if (f.delete())
    {
      return "ok";
    }
    return "Failed";
  }

  private static boolean isInsideDirectory(File dir, File f) throws IOException
  {
    // Canonical paths resolve '.' and '..' segments and symbolic links, so the comparison sees
    // where the file really is.
    String base = dir.getCanonicalPath();
    String path = f.getCanonicalPath();
    // The trailing separator stops a sibling folder that shares the prefix from matching: base
    // /data/img must not accept /data/img2/a.png.
    String prefix = base.endsWith(File.separator) ? base : base + File.separator;
    return path.startsWith(prefix);
  }

  @Override
  public void printHelpUsage(User user, MonitorDisplay out)
  {
    out.printCommandSyntax(getCommand(), "datasource,filename");
    out.printHelpParameter("datasource", ParamRequiredStatus.always, "Data source description", null, DeleteFile.DeleteFileOptions.values());
    out.printHelpParameter("filename", ParamRequiredStatus.always, "Name of the content file");
    out.printExample(getCommand(), "2015 Turning Movement-Machine Counts,WOO20525-25.xls", "Deletes file 'WOO20525-25.xls' from the '2015 Turning Movement-Machine Counts' Datasource", null);
  }

}
