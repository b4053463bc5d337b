/*
 * Builds a text report, written with PAURawDataWriter, that lists a data source's files which have
 * not loaded and gives a delete or move command for each one. getFile looks up the data source and
 * collects its waiting files, its load failures and the receive errors for missing files, then
 * passes them all to createPAUReport. That method writes a header, then one sorted section for
 * each list, then the missing file names as comments only. sortPAU and kludgeLoadDidFile turn each
 * file into a MoveFileRec holding its path, parent folder, station id and any stored error, and
 * the records are sorted by error id. The "deleteormove" request parameter defaults to true and
 * chooses delete over move, both in the download name and in the commands. A batch-file variant
 * writes MOVE and MKDIR lines through DosBatchFileWriter instead.
 */
package com.wellalin.traffic.actions.download;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.TrafficDataFile;
import com.wellalin.traffic.common.TrafficDataFileList;
import com.wellalin.traffic.filters.PAURawDataWriter;
import com.wellalin.traffic.processor.DataSource;
import com.wellalin.traffic.processor.DataSourceProperties;
import com.wellalin.traffic.processor.FileInfo;
import com.wellalin.traffic.processor.SiteFromFileIdentifier;
import com.wellalin.traffic.processor.VehicleFileDefinition;
import com.wellalin.traffic.tagext.LanguageLabel;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DatasourceMoveFilesDownload extends DownloadableItem
{
 @Override
 protected DownloadableItemInfo getInfo() throws Exception
 {
  final String dsName = getRequest().assertString("datasource_name");
  final boolean deleteOrMove = super.getRequest().getParameter("deleteormove", true);
  final String name = (deleteOrMove ? "delete" : "move") + "_files_" + dsName;
  final DownloadableItemInfo result = new DownloadableItemInfo(MimeInfo.MIME_TXT, name, "pau", true, false, true);
  return result;
 }

 @Override
 protected File getFile(DownloadableItemInfo downloadInfo, WimnetProgressMeter wpm) throws Exception
 {
  final String dsName = getRequest().assertString("datasource_name");
  final DataSource ds = getService().getDataloader().getDataSource(dsName);

  final List<SiteFromFileIdentifier.UnknownFileReceiveError> errors = new ArrayList<>();
  // getNotloaded also fills the errors list passed to it, which later becomes the missing-files
  // section.
  final TrafficDataFileList files = ds.getNotloaded(errors);
  final boolean deleteOrMove = super.getRequest().getParameter("deleteormove", true);

  final File result = super.createTempFile(downloadInfo);
  createPAUReport(super.getRequest().getUser(), ds.getTempDirectory(), ds.getProps(), files, errors, deleteOrMove, result);

  return result;
 }

 /**
  * Runs only for files that have loading info: it finds the DID file under the data source output
  * folder, reloads it, and copies the message id and the user's localized message into the record.
  * Any exception is swallowed and leaves whatever fields were already set, so a record that is
  * never reached keeps errorId -1 and a null message.
  */
 private void kludgeLoadDidFile(User user, TrafficDataFile tdf, File dsBaseOutput, MoveFileRec result)
 {
  if (!tdf.hasLoadingInfo())
   return;

  final FileInfo next = tdf.getLoadingInfo();
  try
  {
   final File didFile = VehicleFileDefinition.createForDatasource(next, dsBaseOutput).getDidFile();
   next.loadFromDID(didFile);
   result.errorId = next.getMessageId();
   result.errorMessage = LanguageLabel.getMessage(next.getMessageId(), user);
  }
  catch (Exception e2)
  {
   /* You never know if there is user friendly data to parse. */ }
 }

 /**
  * setAddress, setOptions and init run before anything is printed, and the writer is closed in
  * finally even if a section fails.
  */
 private void createPAUReport(User user, File dsFolder, DataSourceProperties props, TrafficDataFileList files, List<SiteFromFileIdentifier.UnknownFileReceiveError> errors, boolean deleteOrMove,
                              File result) throws Exception
 {
  final PAURawDataWriter writer = new PAURawDataWriter();
  try
  {
   writer.setAddress(result);
   writer.setOptions(false, false, "Datasource is: " + props.getDescription());
   writer.init(null);

   // Delete mode prints only a warning, while move mode defines DSDEST, which each move command in
   // printPAU refers to as %DSDEST%; the user has to edit that value before running the script.
   if (deleteOrMove)
    writer.printComment("WARNING! THIS WILL DELETE RAW DATA FILES. ARE YOU SURE YOU HAVE A BACKUP?");
   else
    writer.writeSetVariable("DSDEST", "EDIT THIS DATA SOURCE");
   writer.printBlankLine();

   // Waiting files come first and load failures second, each in its own section, and the numbering
   // in printPAU restarts at 1 for each section.
   final ArrayList<MoveFileRec> moveOperationsWaiting = sortPAU(user, files.getWaiting(), dsFolder);
   final HashMap<String, int[]> parentFoldersWaiting = getParentFolders(moveOperationsWaiting);
   printPAU(props, deleteOrMove, moveOperationsWaiting, parentFoldersWaiting, "WAITING", writer);

   final ArrayList<MoveFileRec> moveOperations = sortPAU(user, files.getLoadFailures(), dsFolder);
   final HashMap<String, int[]> parentFolders = getParentFolders(moveOperations);
   printPAU(props, deleteOrMove, moveOperations, parentFolders, "FAIL TO LOAD", writer);

   // Missing files get no command, only a comment naming them.
   if (errors.size() > 0)
   {
    writer.printBlankLine();
    writer.printComment(" ---- MISSING FILES ---- ");
    for (int i = 0; i < errors.size(); i++)
    {
     writer.printComment(errors.get(i).getFileName());
    }
   }
  }
  finally
  {
   writer.close();
  }
 }

 /**
  * pathFrom holds the file's offset address, not its absolute path. Collections.sort is stable, so
  * records with equal errorId keep the order of the file list.
  */
 private ArrayList<MoveFileRec> sortPAU(User user, TrafficDataFileList files, File dsFolder)
 {
  final ArrayList<MoveFileRec> moveOperations = new ArrayList<>();
  for (int i = 0; i < files.size(); i++)
  {
   final TrafficDataFile tdf = files.getFile(i);
   MoveFileRec errorInfo = new MoveFileRec();
   errorInfo.pathFrom = tdf.getOffsetAddress();
   errorInfo.parentName = tdf.getAddress().getParentFile().getName();
   errorInfo.stationId = tdf.getStationId_Or_LoggerId();
   kludgeLoadDidFile(user, tdf, dsFolder, errorInfo);

   moveOperations.add(errorInfo);
  }
  Collections.sort(moveOperations);
  return moveOperations;
 }

 /**
  * The batch script turns echo off, sets destfolder to the parent of the source folder, and moves
  * each load failure into destfolder plus its parent folder name. Missing files go straight into
  * destfolder. The "Files to move" count is the total size of the file list plus the error count.
  */
 @SuppressWarnings("unused")
 private void createBATReport(User user, File dsFolder, DataSourceProperties props, TrafficDataFileList files, List<File> errors, File result) throws Exception
 {
  final DosBatchFileWriter bat = new DosBatchFileWriter(result);
  try
  {
   bat.ECHO(false);
   bat.REM(props.getDescription());
   bat.REM("Created by Traffic Server " + getService().getBuild());
   bat.REM("Files to move: " + (files.size() + errors.size()));
   bat.println();

   bat.REM("YOU SHOULD CHECK AND MODIFY THE 'destfolder' VARIABLE");
   final File srcFolder = props.getSourceFolder();
   final String destfolder = srcFolder.getParentFile().getAbsolutePath();
   bat.SET("destfolder", destfolder);
   bat.SET("srcfolder", props.getSourceFolder());
   bat.println();

   final ArrayList<MoveFileRec> moveOperations = sortBAT(user, files.getLoadFailures(), dsFolder, bat);
   final HashMap<String, int[]> parentFolders = getParentFolders(moveOperations);
   printBAT(moveOperations, parentFolders, "FAIL TO LOAD", bat);
   if (errors.size() > 0)
   {
    bat.REM(" ---- MISSING FILES ---- ");
    for (int i = 0; i < errors.size(); i++)
    {
     final String path = bat.toVARIABLE("destfolder");
     bat.MOVE(errors.get(i).getAbsolutePath(), path);
    }
    bat.println();
   }

   bat.ECHO("Completed");
   bat.PAUSE();
  }
  finally
  {
   bat.close();
  }
 }

 /**
  * The paths are built from batch variables. A file whose parent folder is "site12" gets pathTo
  * "%destfolder%\site12", and pathFrom is "%srcfolder%" with the offset address appended and no
  * separator added between them.
  */
 private ArrayList<MoveFileRec> sortBAT(User user, TrafficDataFileList files, File dsFolder, DosBatchFileWriter bat)
 {
  final ArrayList<MoveFileRec> moveOperations = new ArrayList<>();
  for (int i = 0; i < files.size(); i++)
  {
   final TrafficDataFile tdf = files.getFile(i);
   MoveFileRec errorInfo = new MoveFileRec();
   errorInfo.pathFrom = bat.toVARIABLE("srcfolder") + tdf.getOffsetAddress();
   errorInfo.parentName = tdf.getAddress().getParentFile().getName();
   errorInfo.pathTo = bat.toVARIABLE("destfolder") + "\\" + errorInfo.parentName;
   kludgeLoadDidFile(user, tdf, dsFolder, errorInfo);
   moveOperations.add(errorInfo);
  }
  Collections.sort(moveOperations);
  return moveOperations;
 }

 /**
  * Counts records for each parent folder name. The single-element int array acts as a mutable
  * counter, so it can be incremented without putting it back; for example, parents a, b, a give
  * {a:[2], b:[1]}.
  */
 private HashMap<String, int[]> getParentFolders(ArrayList<MoveFileRec> moveOperations)
 {
  final HashMap<String, int[]> filesInParentDirs = new HashMap<>();
  for (int i = 0; i < moveOperations.size(); i++)
  {
   MoveFileRec errorInfo = moveOperations.get(i);

   int[] count = filesInParentDirs.get(errorInfo.parentName);
   if (count == null)
   {
    count = new int[]
    { 1 };
    filesInParentDirs.put(errorInfo.parentName, count);
   }
   else
    count[0]++;
  }
  return filesInParentDirs;
 }

 /**
  * For each record it writes a comment with the 1-based index, the quoted station id and the
  * message if there is one, then a delete or move command naming the data source by its
  * description.
  */
 private void printPAU(DataSourceProperties dsProps, boolean deleteOrMove, ArrayList<MoveFileRec> moveOperations, HashMap<String, int[]> parentFolders, String title,
                       PAURawDataWriter bat)
 {
  bat.printComment(" ---- " + title + " ---- ");

  for (int i = 0; i < moveOperations.size(); i++)
  {
   final MoveFileRec errorInfo = moveOperations.get(i);
   if (errorInfo.errorMessage != null)
    bat.printComment((i + 1) + " '" + errorInfo.stationId + "' " + errorInfo.errorMessage);
   else
    bat.printComment((i + 1) + " '" + errorInfo.stationId + "'");

   if (deleteOrMove)
    bat.writeDeleteRawFileByDatasource(dsProps.getDescription(), errorInfo.pathFrom);
   else
    bat.writeMoveRawFileBetweenDatasources(dsProps.getDescription(), "%DSDEST%", errorInfo.pathFrom);
  }
 }

 /**
  * All MKDIR lines come before any MOVE, so the target folders exist first. They follow HashMap
  * iteration order, which is not the order of the records.
  */
 private void printBAT(ArrayList<MoveFileRec> moveOperations, HashMap<String, int[]> parentFolders, String title, DosBatchFileWriter bat)
 {
  bat.REM(" ---- " + title + " ---- ");
  Iterator<Map.Entry<String, int[]>> it = parentFolders.entrySet().iterator();
  while (it.hasNext())
  {
   Map.Entry<String, int[]> n = it.next();
   bat.REM("Files: " + n.getValue()[0]);
   bat.MKDIR(bat.toVARIABLE("destfolder") + "\\" + n.getKey());
  }

  for (int i = 0; i < moveOperations.size(); i++)
  {
   final MoveFileRec errorInfo = moveOperations.get(i);
   if (errorInfo.errorMessage != null)
    bat.REM((i + 1) + " Error " + errorInfo.errorMessage);
   bat.MOVE(errorInfo.pathFrom, errorInfo.pathTo);
   bat.println();
  }
  bat.println();
  bat.println();
 }

 /**
  * The sort order is ascending errorId, so records with no error info (-1) sort before records
  * with a non-negative id.
  */
 class MoveFileRec implements Comparable<MoveFileRec>
 {
  public int errorId = -1; // used to sort the files..
  public String errorMessage;
  public String parentName;
  public String fileName;
  public String pathFrom;
  public String pathTo;
  public String stationId; // only used when creating PAU report

  @Override
  public int compareTo(MoveFileRec o)
  {
   return this.errorId - o.errorId;
  }
 }

 /**
  * println flushes after every line, so the file on disk always ends at a complete line.
  */
 class DosBatchFileWriter
 {
  private PrintWriter out;

  public DosBatchFileWriter(File file) throws Exception
  {
   this.out = new PrintWriter(file);
  }

  public void println()
  {
   out.println();
   out.flush();
  }

  /**
   * The value is printed through its toString without quotes; a File prints as its path.
   */
  public void SET(String name, Object value)
  {
   out.print("SET ");
   out.print(name);
   out.print('=');
   out.print(value);
   println();
  }

  public void ECHO(boolean value)
  {
   out.print("@ECHO ");
   out.print(value ? "ON" : "OFF");
   println();
  }

  public void ECHO(String value)
  {
   out.print("ECHO ");
   out.print(value);
   println();
  }

  public void REM(String value)
  {
   out.print("REM ");
   out.print(value);
   println();
  }

  public void COPY(String from, String to)
  {
   out.print("COPY ");
   out.print(needsQuotes(from));
   out.print(' ');
   out.print(needsQuotes(to));
   println();
  }

  public void COPY(File from, File to)
  {
   COPY(from.getAbsolutePath(), to.getAbsolutePath());
  }

  public void MOVE(String from, String toDir)
  {
   out.print("MOVE ");
   out.print(needsQuotes(from));
   out.print(' ');
   out.print(needsQuotes(toDir));
   println();
  }

  public void MKDIR(String value)
  {
   out.print("MKDIR ");
   out.print(needsQuotes(value));
   println();
  }

  public void PAUSE()
  {
   out.print("PAUSE");
   println();
  }

  /**
   * For example, "destfolder" becomes "%destfolder%", which cmd expands when the script runs.
   */
  public String toVARIABLE(String varName)
  {
   return "%" + varName + "%";
  }

  /**
   * Quotes are added only when the name contains a space; for example, C:\My Data becomes "C:\My
   * Data".
   */
  private String needsQuotes(String fileName)
  {
   if (fileName.indexOf(' ') > -1)
    return "\"" + fileName + "\"";
   return fileName;
  }

  public void close()
  {
   out.close();
  }
 }
}
