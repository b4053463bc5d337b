/*
 * Serves a per-user stylesheet by looking it up in the user's menu folder and, if it is absent,
 * generating it there from the resource templates before returning it. The user comes from the
 * user parameter (default guest) and the name comes from the stylesheet parameter (default
 * stylesheet). getInfo and getFile read the same stylesheet parameter, so the download name
 * matches the file.
 */
package com.wellalin.traffic.actions.download;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.tagext.laf.CSSGen;

import java.io.File;
import java.io.IOException;

public class CSSDownload extends DownloadableItem {

    @Override
    protected File getFile(DownloadableItemInfo downloadInfo,WimnetProgressMeter wpm) throws Exception {
        String user = getRequest().getParameter("user", "guest");
        File pathToOutput = getService().getConfiguration().getMenuFolder(user); 
        String css = getRequest().getParameter("stylesheet", "stylesheet");
        File cssFile = new File(pathToOutput, css+".css");
        // Rejects names that resolve outside the menu folder, for example a stylesheet parameter
        // of ../other/x.
        if(!isInsideFolder(pathToOutput, cssFile)) {
            throw new IllegalArgumentException("Invalid stylesheet name");
        }
        if(!cssFile.exists()) {
           // try to generate the css file
           
            bias.security.User u = null;
            // Generation needs a User, so a failed or null lookup falls back to a guest user and
            // the download continues.
            try {
               u = super.getRequest().getUser();
            }catch(Exception e) {
            }
            if(u==null) {
                u = new bias.security.User("guest");
            }
            
           File CSSTemplateFolder = getService().getConfiguration().getResFolder();
            
           // Without the template folder nothing can be generated, so the method returns null
           // instead of a file.
           if(!CSSTemplateFolder.exists()) {
               return null;
           }
           
               CSSGen gen = new CSSGen();
               gen.generateFromTemplate(CSSTemplateFolder,
                        pathToOutput, getService().getCompatibility().getReleaseNumber(), u); 
        }
        return cssFile;
    }

    private static boolean isInsideFolder(File folder, File file) throws IOException {
        // Canonical paths resolve .. and links before comparing. The added separator stops
        // /menus/guest2/a.css from matching the folder /menus/guest. The path
        // /menus/guest/../admin/a.css resolves to /menus/admin/a.css and fails.
        String folderPath = folder.getCanonicalPath();
        if(!folderPath.endsWith(File.separator)) {
            folderPath = folderPath + File.separator;
        }
        return file.getCanonicalPath().startsWith(folderPath);
    }

    @Override
    protected DownloadableItemInfo getInfo() throws Exception {
        String css = getRequest().getParameter("stylesheet", "stylesheet");
        DownloadableItemInfo result = new DownloadableItemInfo(MimeInfo.MIME_CSS,
                css, null, false, false, false);

        return result;
    }
}
