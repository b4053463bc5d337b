/*
 * Runs the calibration-deletion action for one station and returns the resulting file list as a
 * CSV download. getFile reads siteid, filename and an optional ignoreerrors flag (true by default)
 * from the request, looks up the station by site id, and runs _DeleteCulwayCalibration.doProcess
 * with data source errors always ignored. The result's header and comma-separated rows are written
 * to the temp file with CRLF line endings.
 */
package com.wellalin.traffic.actions.download;

import bias.security.User;

import com.wellalin.traffic.ImportFileInfoParser;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.actions._DeleteCulwayCalibration;
import com.wellalin.traffic.common.TrafficDataFileList;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;

import java.io.File;
import java.io.FileOutputStream;

public class DeleteCulwayCalibrationDownload extends DownloadableItem
{
 @Override
 public DownloadableItemInfo getInfo()
 {
  return new DownloadableItemInfo(MimeInfo.MIME_CSV, "out", true);
 }

 @Override
 public File getFile(DownloadableItemInfo downloadInfo, WimnetProgressMeter meter) throws Exception
 {
  int siteid = getRequest().assertInt("siteid");
  String filename = getRequest().assertString("filename");
  boolean ignoreDBErrors = getRequest().getParameter("ignoreerrors", true);
  boolean ignoreDatasourceErrors = true;
  File tempFile = createTempFile(downloadInfo);

  getFile(siteid, filename, getRequest().getUser(), ignoreDBErrors, ignoreDatasourceErrors, tempFile, meter);

  return tempFile;
 }

 private void getFile(int siteid, String filename, User user, boolean ignoreDBErrors, boolean ignoreDatasourceErrors, File tempFile, WimnetProgressMeter meter)
                        throws Exception
 {
  // The stream is closed in finally even when the station lookup or the processing throws;
  // DownloadManager then deletes the partial file.
  final FileOutputStream out = new FileOutputStream(tempFile);
  try
  {
   final ImportFileInfoParser ifip = new ImportFileInfoParser(out, "\r\n");
   final _DeleteCulwayCalibration dcc = new _DeleteCulwayCalibration();

   final TrafficMonitoringStation station = getService().getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_SITEID, siteid, true);

   final TrafficDataFileList ifl = dcc.doProcess(station, filename, user, true, ignoreDBErrors, ignoreDatasourceErrors, meter);
   ifip.printHeader(ifl);
   ifip.exportAllDelim(ifl, ',');
  }
  finally
  {
   out.close();
  }
 }
}
