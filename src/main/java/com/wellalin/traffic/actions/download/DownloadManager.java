/*
 * Serves download requests: it resolves the "source" parameter to a DownloadableItem, has that
 * item build a file, and streams the file to the response. The item is looked up in
 * DownloadManagerItemEnum first, then in the features registry, then in the application
 * customization's screens and actions, and the first non-null match is used. Any failure before
 * streaming deletes the partial file, sets status 500 and renders an HTML error page through
 * handleHTMLError. On success the file may be zipped, the content type, charset and attachment
 * header are set, the bytes are copied, and the file is deleted afterwards if cleanUp or
 * zipBeforeShip is set.
 */
package com.wellalin.traffic.actions.download;

import bias.jsp.BIASServletRequestWrapper;
import bias.jsp.WebMessageInfo;
import bias.security.User;

import com.wellalin.traffic.CatchWimnetException;
import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.WimnetKeys;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.tagext.ConvertWriter;
import com.wellalin.traffic.tagext.laf.MessageBox;
import com.ixnovia.apputils.CopyUtils;
import com.ixnovia.io.StringTool;

import solvedex.servlet.HttpRequestUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.SocketException;

public class DownloadManager
{
 private DownloadManager()
 {
 }

 /**
 * This allows download page to return binary or text information.
 */
 @SuppressWarnings("deprecation")
 public static void download(HttpServletRequest request, HttpServletResponse response, Writer writer) throws Exception
 {
  final BIASServletRequestWrapper biasreq = WimnetWebHelper.getRequest(request, response, writer);

  // get file from source
  File file = null;
  DownloadableItemInfo downloadInfo = null;
  String attachmentFile = null;
  try
  {
   final String source = biasreq.assertString("source");

   DownloadableItem item = null;
   try
   {
    // valueOf throws IllegalArgumentException for an unknown name; it is caught below so the other
    // registries are still tried.
    final DownloadManagerItemEnum dltype = DownloadManagerItemEnum.valueOf(source);
    if (dltype != null)
     item = dltype.create();
   }
   catch (Exception e)
   {
    // cannot find the item in enum
   }
   if (item == null)
    item = WimnetWebHelper.getWimnetService().getFeatures().getDownload(source);
   if (item == null)
    item = WimnetWebHelper.getWimnetService().getApplicationCustomizationFactory().getScreensAndActions().getDownload(source);
   if (item == null)
    throw new Exception("Download type not available: " + StringTool.sanitize(source));

   // The id and the request are set before getInfo, because items read request parameters inside
   // getInfo.
   item.setId(source);
   item.setRequest(biasreq);

   downloadInfo = item.getInfo();

   // check the user is logged in... if it is a protected item
   if (downloadInfo.isProtected())
   {
    if (biasreq.getUser() == null)
     ThrowWimnetException.notLoggedIn();
   }

   // create file
   final WimnetProgressMeter meter = WimnetWebHelper.getWimnetService().newProgressMeter(item, biasreq.getUser());
   try
   {
    file = item.getFile(downloadInfo, meter);
   }
   finally
   {
    // The meter is completed whether getFile returns or throws.
    meter.completed();
   }

   if (file == null)
    throw new IOException("File not created");

   if (!file.exists())
    throw new IOException("File not found: " + file.getName());
  }
  catch (Exception ex)
  {
   // The file variable is set only once getFile has returned, so an earlier failure has nothing to
   // delete.
   if (file != null)
    file.delete();
   response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
   handleHTMLError(ex, biasreq.getUser(), writer);
   return;
  }

  OutputStream out;

  // kick off the return
  if (downloadInfo.zipBeforeShip())
  {
   // For example, /tmp/x.csv is zipped to /tmp/x.csv.zip and sent as x.csv.zip; the zip itself is
   // always deleted at the end because zipBeforeShip is true.
   final File zipFile = new File(file.getAbsolutePath() + ".zip");
   attachmentFile = zipFile.getName();
   response.setContentType(MimeInfo.MIME_ZIP.toString());
   DownloadableItem.zipFile(file.getAbsolutePath(), zipFile.getAbsolutePath());
   if (downloadInfo.cleanUp())
    file.delete();

   file = zipFile;
   out = biasreq.getResponseOutputStream();
  }
  else
  {
   final StringBuilder sb = new StringBuilder();
   final String mimeType = downloadInfo.getContentType().toString();
   sb.append(mimeType);

   final EnumCharset charset = downloadInfo.getCharset();
   if (charset != null)
   {
    sb.append("; charset=");
    sb.append(charset.toString());
   }
   response.setContentType(sb.toString());

   if (downloadInfo.downloadAsFile())
   {
    // take the name any name from downloadInfo or leave blank
    String fileName = downloadInfo.getFilename();
    if (fileName == null)
     fileName = file.getName();
    // The attachment name is the item's own filename, or else the temp file's name, and the
    // request's "filename" parameter overrides both.
    attachmentFile = biasreq.getParameter("filename", fileName);
   }

   if (downloadInfo.isBinary())
   {
    out = biasreq.getResponseOutputStream();
   }
   else
   {
    out = biasreq.createWorkAroundForIllegalStateExceptionBug();
   }
  }

  // The attachment header is sent only for a named, non-empty file.
  if (attachmentFile != null && file.length() > 0)
  {
   final long length = file.length();
   HttpRequestUtils.setFileDownload(response, attachmentFile, length);
  }

  // return the file to the client
  long bytesCopied = 0;
  // An empty file gets 404 with no body, but it is still cleaned up below.
  if (file.length() == 0)
   response.setStatus(HttpServletResponse.SC_NOT_FOUND);
  else
  {
   response.setStatus(HttpServletResponse.SC_OK);
   try
   {
    try
    {
     bytesCopied = CopyUtils.copy(file, out);
    }
    catch (IOException ex)
    {
     // Only an IOException without a cause is rethrown; one that has a cause is swallowed,
     // whatever that cause is.
     if (ex.getCause() == null)
      throw ex;

     final Throwable ex2 = ex.getCause();
     if (ex2 instanceof SocketException)
     {
      // do nothing: connection aborted by user
     }
    }
   }
   catch (SocketException e)
   {
    // do nothing: connection aborted by user
   }
  }

  if (downloadInfo.cleanUp() || downloadInfo.zipBeforeShip())
  {
   file.delete();
  }
 }

 /**
* This handles errors for HTML pages.
*/
 public static void handleHTMLError(Throwable exception, User user, Writer w)
 {
  try
  {
   final PrintWriter out = ConvertWriter.toPW(w);
   final CatchWimnetException cwe = WimnetWebHelper.getExceptionHandler();
   WebMessageInfo wme = cwe.interpret(exception, user);
   Throwable th = wme.getException();
   if (th == null)
    th = new Exception();

   out.println("<html><head>");
   out.println("<link rel=\"stylesheet\" href=\"" + WimnetKeys.RES_DIR + "stylesheet.css\" type=\"text/css\">");

   out.println("</head><body>");

   final MessageBox box = new MessageBox();
   box.error(wme, out);

   out.println("</body></html>");
  }
  catch (Exception ex)
  {
   ex.printStackTrace(System.err);
  }
 }
}
