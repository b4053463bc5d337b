/*
 * Implements the regscreen command, which registers a JSP screen by writing a servlet and
 * servlet-mapping pair into the web application's web.xml. doPerform calls find twice: first to
 * refuse a screen id already present on any line, then to locate the marker text context-param
 * elements. insertTo then rewrites the file with the new block placed relative to that marker.
 * LineMaker derives the servlet name and URL pattern from the screen id.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.TimeUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;

public class RegisterScreen extends WellalinSystemCommand {
    
    @Override
    public void initInfo(WellalinSystemCommandInfo result) {
        result.command = "regscreen";
        result.visibility = CommandVisibility.needsupport;
        result.summaryInfo = "Registers a new screen";
        result.since = 70;
        result.printResultOnCompletion = CompletionPrintOperation.printok;
    }
    
    @Override
    protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception {
        File webXML = new File(super.getService().getConfiguration().WEB_INF(), "web.xml");
        String screenID = command.getParam(0);
        
        int existingLineID = find(webXML, screenID);
        // The duplicate check is a plain substring test on each line, so any line containing the
        // id, even inside a longer name, counts as registered; the zero-based index of that line
        // is passed with the error.
        if (existingLineID > -1) {
            super.throwException("This screen is registered", existingLineID);            
        }
        int insertAtLineID = find(webXML, "context-param elements");
        if (insertAtLineID == -1) {
            super.throwException("Cannot determine where to insert this screen");
        }
        // find returns a zero-based index while insertTo counts lines from one after writing them,
        // so adding 2 places the block after the line that follows the marker. For a marker at
        // index 10, the line at index 11 is written when the count reaches 12, and the block
        // follows it.
        insertTo(webXML, screenID, insertAtLineID + 2, env.getUser().getName());
        return "ok";
    }

    private void insertTo(File webXML, String screenID, int atLine, String addCommentUser) throws Exception {
        LineMaker lm = new LineMaker();
        String servlet = 
            "<servlet><servlet-name>" + lm.getServletName(screenID) + "</servlet-name><servlet-class>"
                + lm.getServletName(screenID) + "</servlet-class></servlet>";
            
        String servlet_mapping = 
            "<servlet-mapping><servlet-name>" + lm.getServletName(screenID) + "</servlet-name><url-pattern>"
                + lm.getURLPattern(screenID) + "</url-pattern></servlet-mapping>";
        
        // The new content goes to a sibling web.xml.new file first, so web.xml itself is not
        // touched until the renames at the end.
        File writeTo = new File(webXML.getAbsolutePath() + ".new");
        PrintWriter out = new PrintWriter(writeTo);
        try {
            BufferedReader br = new BufferedReader(new FileReader(webXML));
            try {
                int lineID = 0;
                // Copies every line unchanged; the block is written once, right after the line
                // whose one-based count equals atLine, and a file with fewer lines gets no block.
                while (br.ready()) {
                    String line = br.readLine();                    
                    out.println(line);
                    out.flush();
                    
                    lineID++;                    
                    if (lineID == atLine) {
                        // The audit comment with time and user is written only when a user name is
                        // given; the servlet entries are written either way.
                        if (addCommentUser != null) {
                            out.println("<!-- Added at " + TimeUtils.formatDateTime(TimeUtils.now(true))
                                + " at build 176900"
                                + " by " + addCommentUser + " -->");
                        }
                            
                        out.println(servlet);
                        out.println(servlet_mapping);
                        out.println();
                        out.flush();
                    }
                }
            } finally {
                br.close();
            }
        } finally {
            out.close();            
        }
        // The previous backup is deleted first so the current web.xml can take the web.xml.old
        // name, since File.renameTo may not replace an existing target; only then is the new file
        // renamed into place.
        File copyFile = new File(webXML.getAbsolutePath() + ".old");
        copyFile.delete();        
        webXML.renameTo(copyFile);
        writeTo.renameTo(webXML);
    }
    
    private class LineMaker {
        
        /**
         * Turns slashes into dots and each underscore into _005f, e.g. report/my_new becomes
         * traffic.traffic.report.my_005fnew_jsp, used as both servlet name and class.
         */
        public String getServletName(String id) {           
            return "traffic.traffic." + id.replace('/','.').replace("_", "_005f") + "_jsp";
        }
        
        /**
         * Places the id under /traffic/ with a .jsp suffix, e.g. report/my_new gives
         * /traffic/report/my_new.jsp.
         */
        public String getURLPattern(String id) {
            return "/traffic/" +id + ".jsp";
        }
        
    }
    
    @Override
    public void printHelpUsage(User user, MonitorDisplay out) {
        out.printCommandSyntax(getCommand(), "screenid");
        out.printHelpParameter("screenid", ParamRequiredStatus.always, "The name of the JSP file");
        out.printWarning("You must restart the web service for this to take effect");
        out.printExample(getCommand() + " report/mynewreport", "Adds a report input screen called 'mynewreport'",
                "Most reports also have an output screen that ends with '_out'");        
    }
    
    /**
     * Returns the zero-based index of the first line containing keyWord, or -1 when no line does;
     * empty lines never match but still advance the index.
     */
    private int find(File file, String keyWord) throws Exception {
        BufferedReader br = new BufferedReader(new FileReader(file));
        int lineID = 0;
        try {
            while (br.ready()) {
                String line = br.readLine();
                if (isFound(line, keyWord)) {
                    return lineID;
                }
                lineID++;                    
            }
            return -1;
        } finally {
            br.close();
        }
    }
    
    private boolean isFound(String line, String keyWord) {
        if (line == null) {
            return false;
        }
        if (line.length() < 1) {
            return false;
        }
        if (!line.contains(keyWord)) {
            return false;
        }
        return true;
    }
    
    
}
