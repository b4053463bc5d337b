/*
 * Searches PAU script files for lines containing the given keywords and prints each hit to the
 * console, grouped under a heading per file. doPerform splits the first parameter on '|' and
 * passes the keywords and a PAUScriptSearchCallbackImpl to the PAU service search. It returns the
 * number of lines searched.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.UnitFormatter;
import com.wellalin.traffic.WimnetProgressMeter;
import com.ixnovia.io.StringTool;

import java.io.File;

public class PAUSearch extends WellalinSystemCommand {

    private int DEFAULT_MAXNUMBER = 100;


    @Override
    public void initInfo(WellalinSystemCommandInfo result) {

        result.command 	= "paufind";
        result.visibility 	= CommandVisibility.ispublic;
        result.summaryInfo = "Finds text inside PAU script files";
        result.returnValue = "Lines searched";
        result.isLongRunning = true;
        result.shouldLog 	= false;
        result.printResultOnCompletion = CompletionPrintOperation.printreturnvalue;

    }

    @Override
    public void printHelpUsage(User user,MonitorDisplay out) {

        out.printCommandSyntax(getCommand(), "keyword,maxnumber");
        out.printHelpParameter("keyword",ParamRequiredStatus.always,"The word or fragment of text to find.  To search for more than one word in a line, use '|'");
        out.printHelpParameter("maxnumber",ParamRequiredStatus.notrequired,"A maximum number of results to display. This defaults to " + DEFAULT_MAXNUMBER);
        out.printExample(getCommand(), "7701831|2008", "Search for any commands that have been run containing '7701831' and '2008'",null);

    }






    @Override
    protected String doPerform(PAUCommandStructure command,ScriptExecutionEnvironment env,MonitorDisplay consoleOut,WimnetProgressMeter meter) throws Exception {
        String findText = command.getParam(0);
        // Each piece between '|' becomes a keyword and is trimmed, so "7701831 | 2008" gives the
        // two keywords 7701831 and 2008.
        String[] keyWords = StringTool.split(findText, '|');

        for (int i = 0; i < keyWords.length; i++) keyWords[i] = keyWords[i].trim();

        // Falls back to 100 when the second parameter is missing or not an integer; 0 or a
        // negative number removes the limit, because found only stops when maxNumber is above 0.
        int maxnumber = command.getParam(1, this.DEFAULT_MAXNUMBER);
        PAUScriptSearchCallbackImpl printer = new PAUScriptSearchCallbackImpl(UnitFormatter.create(env.getUser()), consoleOut, maxnumber);
        int totalLines = super.getService().getPAU().search(keyWords, false, printer, meter);
        // numberFound is read after search returns, so it counts every hit the callback received.
        if (printer.numberFound == 0)  consoleOut.println("No references found");
        return Integer.toString(totalLines);
    }

    private class PAUScriptSearchCallbackImpl implements PAUScriptSearchListener {
        private MonitorDisplay consoleOut;
        public int numberFound = 0;
        private int maxNumber;
        private final UnitFormatter uf;
        private PAUScriptSearchCallbackImpl(UnitFormatter uf,MonitorDisplay consoleOut,int maxNumber) {
            this.uf = uf;
            this.consoleOut = consoleOut;
            this.maxNumber = maxNumber;

        }

        private String lastFilename = "";
        
        /**
         * A heading with the file name and its last-modified date is printed only when the name
         * differs from the previous hit's, so consecutive hits in one file share one heading.
         */
        public boolean found(File pauFile, int lineID, String line) {
            numberFound++;
            if (!pauFile.getName().equals(lastFilename)) {
                consoleOut.printSubtitle(pauFile.getName() + " [" + uf.formatDate(pauFile.lastModified()) + "]");
                lastFilename = pauFile.getName();
            }
            consoleOut.println(lineID + ": " + line);
            // Returning false asks search to stop; with maxnumber 100 the hundredth hit is printed
            // and then the search ends.
            if (maxNumber > 0 && numberFound >= maxNumber) return false;
            return true;
        }
    }

}
