package gov.fendabex.traffic.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.actions.pau.MonitorDisplay;
import com.wellalin.traffic.actions.pau.PAUCommandStructure;
import com.wellalin.traffic.actions.pau.ScriptExecutionEnvironment;
import com.wellalin.traffic.actions.pau.WellalinSystemCommand;
import com.wellalin.traffic.actions.pau.WellalinSystemCommandInfo;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.SiteGroupList;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.ps.PsSiteSearchKey;
import com.ixnovia.io.Zipper;
import com.ixnovia.io.json.SimpleJSONWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.HashMap;

public class NPSExportCountBookData extends WellalinSystemCommand {

    /**
     * The constant names are written into the JSON verbatim as variable names, and pdf_script is
     * also the PDF script's base file name and its command name in main.json, so renaming a
     * constant changes the generated scripts.
     */
    private enum ScriptParams
    {
        HTML_OUT_DIR,
        PDF_OUT_DIR,
        BAT_FILE,
        pdf_script
    };

    @Override
    protected void initInfo(WellalinSystemCommandInfo result) {
        result.command = "npsparkreportdata";
        result.summaryInfo = "Creates SOLVEDEX File Manager Script";
        result.printResultOnCompletion = CompletionPrintOperation.printreturnvalue;
    }

    @Override
    protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception {
        // Parameters are positional: the year is parsed as an int, the park defaults to null when
        // absent, and the third is the report group's description.
        int year = command.getParamAsInt(0);
        String park = command.getParam(1, null);
        String group = command.getParam(2);

        // For year 2019 this gives C:/wellalin/trafficdata/2019/ParkReports/ with html and pdf
        // beneath it and topdf.bat beside them; the code here only writes these strings into the
        // scripts as variable values.
        String rootDir = "C:/wellalin/trafficdata/" + year + "/ParkReports/";
        String htmlOutDir = rootDir + "html";
        String pdfOutDir = rootDir + "pdf";
        String batFile = rootDir + "topdf.bat";

        String supplier = getService().getConfiguration().getGCServiceID();
        String clientid = "National Park Service";
        boolean generateReport = true;
        // The list stays empty without a report group, and includeStation reads an empty list as
        // "keep every station", so a report group that has no stations filters nothing either.
        StationList reportGroup = new StationList();
        if(group != null){
            // The group is found by its description, but the station search needs the group's
            // name, which is why both are used.
            SiteGroup sgReport = getService().getPs().getPsSitegroup().getSiteGroupByDescription(group);
            getService().getPs().getPsSite().getStations(PsSiteSearchKey.BY_STATIONGROUP, sgReport.getName(), false, false, -1, reportGroup);
        }

        String reportid = "NPS";

        // The unique ID gives this run its own cache directory for the user, and every generated
        // file is written there.
        long uniqueID = getService().uniqueId();

        //create a temp location to store the script
        File tempScriptOutputDir = getService().getReporter().getCache().newExportUserDataCacheItem(env.getUser().getName(), uniqueID).getReportDir();

        // A single park writes only that park's script; the main script, the PDF script and the
        // zip are produced only on the all-parks path.
        if(park != null){
            SiteGroup sg = getService().getPs().getPsSitegroup().getSiteGroupByDescription(park);
            exportOnePark(year, sg, reportGroup, supplier, clientid, generateReport, reportid, htmlOutDir, pdfOutDir, batFile, tempScriptOutputDir);
        }else{
            // The parks are the region site groups returned for the calling user.
            SiteGroupList sgl = getService().getPs().getPsSitegroup().getRegionSiteGroups(env.getUser());

            // Only the keys are used afterwards, for zipping and deleting; every value put in is
            // null.
            HashMap<File, String> files = new HashMap<>();
            for(SiteGroup sg : sgl){
                File parkJson = exportOnePark(year, sg, reportGroup, supplier, clientid, generateReport, reportid, htmlOutDir, pdfOutDir, batFile, tempScriptOutputDir);
                files.put(parkJson, null);
            }

            //print the head script
            File hadScript = printHeadScript(sgl, year, tempScriptOutputDir, htmlOutDir, pdfOutDir, batFile);
            files.put(hadScript, null);

            //print the pdf script
            File generatePDFScript = printPDFScript(tempScriptOutputDir, htmlOutDir, pdfOutDir, batFile);
            files.put(generatePDFScript, null);

            //zip up the files
            Zipper.zip(files, new File(tempScriptOutputDir, "import.zip"));

            //clean up temp output
            for(File f : files.keySet()){
                // Deletion runs only after Zipper.zip has returned, because the zip reads these
                // files.
                f.delete();
            }

        }

        return "ok";
    }

    @Override
    public void printHelpUsage(User user, MonitorDisplay out) {
        out.printCommandSyntax(getCommand(), "year,stationgroup,reportgroup");
        out.printHelpParameter("year", ParamRequiredStatus.always, "Year to export");
        out.printHelpParameter("stationgroup", ParamRequiredStatus.notrequired, "If included only this Region will be included");
        out.printHelpParameter("reportgroup", ParamRequiredStatus.notrequired, "If included only stations in this group will be included");
        out.printExample(getCommand(), "2019,Joshua Tree National Park,TMAS Stations", "Creates a SOLVEDEX File Manager script for Joshua Tree National Park only including stations in the TMAS Stations Station Group", "");
        out.printExample(getCommand(), "2019", "Creates a SOLVEDEX File Manager script for all parks", "");
    }


    /**
     * Writes main.json, whose COMMANDS hold one entry per park naming the same base name
     * exportOnePark gave that park's file, then a final pdf_script entry, so the PDF step comes
     * after all parks. A group described "Joshua Tree National Park" gives {"NAME":
     * "joshuatreenationalpark"}. Each park entry ends with "}," and the pdf_script entry has no
     * comma, which keeps the array valid even with no parks.
     */
    private File printHeadScript(SiteGroupList sgl, int year, File tempScriptOutputDir, String htmlOutDir, String pdfOutDir, String batFile) throws FileNotFoundException {
        File headScript = new File(tempScriptOutputDir, "main.json");
        PrintWriter pw = new PrintWriter(headScript);
        try{

        pw.println("{");
        pw.println("  \"VERSION\": 1,");
        pw.println("  \"TITLE\" : " + SimpleJSONWriter.writeDataObject("Create a project for each park and import all data") + ",");
        pw.println("  \"USERINTERACTION\": true,");
        pw.println("  \"VARIABLES\" : [");
        // This variable is not marked last because printPDFVariables follows, and it ends the
        // array with BAT_FILE.
        printVariable(ScriptParams.HTML_OUT_DIR.name(), htmlOutDir, "The Output directory for reports", false, pw);
        printPDFVariables(htmlOutDir, pdfOutDir, batFile, pw);
        pw.println("  ],");
        pw.println("  \"COMMANDS\": [");

        for(int idx = 0; idx < sgl.size(); idx++){
            SiteGroup sg = sgl.getGroup(idx);
            pw.println("   {\"NAME\": " + SimpleJSONWriter.writeDataObject(toFileName(sg.getDescription())));
            pw.println("   },");
        }
        pw.println("   {\"NAME\": " + SimpleJSONWriter.writeDataObject(ScriptParams.pdf_script.name()));
        pw.println("   }");

        pw.println("    ]");
        pw.println("    }");

        }finally{
            // Flushing and closing in finally leaves the file complete and released even if a
            // write throws; PrintWriter does not raise IOException on writes, so a failed write
            // does not surface here.
            pw.flush();
            pw.close();
        }

        return headScript;
    }

    private File exportOnePark(int year, SiteGroup park, StationList reportGroup, String supplier, String clientID, boolean generateReport, String reportid, String htmlOutDir, String pdfOutDir, String batFile, File tempScriptOutputDir) throws Exception {
        File result = new File(tempScriptOutputDir, toFileName(park.getDescription()) + ".json");
        StationList sl = new StationList();
        // The client project ID is the "Park ID" public information of the park's primary region,
        // found by the park description; toString() needs that value to be present.
        String clientprojectid = getService().getApplicationCustomizationFactory().getRegionalHierarchy().getPrimaryRegion(park.getDescription()).getPublicInformation("Park ID").toString();
        // Stations come from the park's own station group, and the report-group filter is applied
        // to each one in the loop below.
        getService().getPs().getPsSite().getStations(PsSiteSearchKey.BY_STATIONGROUP, park.getName(), false, false, -1, sl);

        PrintWriter pw = new PrintWriter(result);
        try{
            String parkName = park.getDescription();
            pw.println("{");
            pw.println("  \"VERSION\": 1,");
            pw.println("  \"TITLE\" : " + SimpleJSONWriter.writeDataObject("Create project for " + year + " " + parkName) + ",");
            pw.println("  \"USEPROJECT\": \"NEW\",");
            pw.println("  \"USERINTERACTION\": true,");
            pw.println("  \"VARIABLES\" : [");
            printVariable(ScriptParams.HTML_OUT_DIR.name(), htmlOutDir, "The Output directory for reports", true, pw);
            pw.println("  ],");

            pw.println("  \"COMMANDS\": [");

            pw.println("   {\"NAME\": \"editproject\",");
            pw.println("     \"title\": " + SimpleJSONWriter.writeDataObject(year + " " + parkName) + ",");
            pw.println("     \"clientprojectid\": " + SimpleJSONWriter.writeDataObject(clientprojectid) + ",");
            pw.println("     \"client\": " + SimpleJSONWriter.writeDataObject(clientID));
            pw.println("   },");

            pw.println("   {\"NAME\": \"importgcf\",");
            pw.println("    \"uris\": [");

            //separators go before each station after the first so skipped stations leave no trailing comma
            boolean firstUri = true;
            for(int idx = 0; idx < sl.size(); idx++){
                TrafficMonitoringStation tms = sl.get(idx);
                if(includeStation(tms, reportGroup)){
                    if (!firstUri) {
                        pw.println(",");
                    }
                    firstUri = false;
                    // For each station the five URIs are the bare station URI and four with the
                    // year and/or a uri_response_ca or uri_response_td query; for client ID n0403n
                    // and year 2019 the last is .../station/n0403n/2019?uri_response_td=hr.
                    pw.println("       " + SimpleJSONWriter.writeDataObject("gcf://" + supplier + ".supplier/station/" + tms.getClientID()) + ",");
                    pw.println("       " + SimpleJSONWriter.writeDataObject("gcf://" + supplier + ".supplier/station/" + tms.getClientID() + "/" + year + "?uri_response_ca=channel") + ",");
                    pw.println("       " + SimpleJSONWriter.writeDataObject("gcf://" + supplier + ".supplier/station/" + tms.getClientID() + "/" + year + "?uri_response_ca=station") + ",");
                    pw.println("       " + SimpleJSONWriter.writeDataObject("gcf://" + supplier + ".supplier/station/" + tms.getClientID() + "?uri_response_td=month") + ",");
                    // The last URI gets neither a comma nor a newline, so the next station's
                    // separator or the closing newline below finishes the line.
                    pw.print("       " + SimpleJSONWriter.writeDataObject("gcf://" + supplier + ".supplier/station/" + tms.getClientID() + "/" + year + "?uri_response_td=hr"));
                }
            }
            // The last URI line is ended only if at least one station was written; with none, the
            // uris array is empty.
            if (!firstUri) {
                pw.println();
            }

            pw.println("    ]");
            // With a report, importgcf is closed here and quickreport is opened, so the brace
            // printed after this block closes whichever command came last.
            if(generateReport){
                pw.println("   },");
                pw.println("   {\"NAME\": \"quickreport\",");
                pw.println("     \"reportid\": \"" + reportid + "\",");
                pw.println("     \"format\": \"html\",");
                // $HTML_OUT_DIR refers to the script variable, so the report goes to
                // <HTML_OUT_DIR>/<park description>, using the description with its spaces rather
                // than the file-name form.
                pw.println("     \"outputdir\": " + SimpleJSONWriter.writeDataObject("$" + ScriptParams.HTML_OUT_DIR.name() + "/" + parkName));
            }
            pw.println("    }");
            pw.println("  ]");
            pw.println("}");

        }finally{
            pw.flush();
            pw.close();
        }

        return result;
    }

    /**
     * Writes pdf_script.json with the three shared variables and one generatepdf command whose
     * batfile, htmldir and pdfout arguments name those variables with a $ prefix instead of
     * embedding the paths.
     */
    private File printPDFScript(File tempScriptOutputDir, String htmlOutDir, String pdfOutDir, String batFile) throws FileNotFoundException {

        File pdfScript = new File(tempScriptOutputDir, ScriptParams.pdf_script.name() + ".json");

        PrintWriter pw = new PrintWriter(pdfScript);
        try{

        pw.println("{");
        pw.println("\"VERSION\": 1,");
        pw.println("\"TITLE\": " + SimpleJSONWriter.writeDataObject("Create project for Acadia National Park") + ",");
        pw.println("\"USERINTERACTION\": true,");
        pw.println("\"VARIABLES\": [");
        printPDFVariables(htmlOutDir, pdfOutDir, batFile, pw);
        pw.println("],");
        pw.println("\"COMMANDS\": [{");
        pw.println("    \"NAME\":" + SimpleJSONWriter.writeDataObject("generatepdf") + ",");
        pw.println("    \"batfile\": "+ SimpleJSONWriter.writeDataObject("$" + ScriptParams.BAT_FILE.name()) + ",");
        pw.println("    \"htmldir\": " + SimpleJSONWriter.writeDataObject("$" + ScriptParams.HTML_OUT_DIR.name()) + ",");
        pw.println("    \"pdfout\": "+ SimpleJSONWriter.writeDataObject("$" + ScriptParams.PDF_OUT_DIR.name()));
        pw.println("}]");
        pw.println("}");

        }finally{
            pw.flush();
            pw.close();
        }

        return pdfScript;
    }

    /**
     * Prints PDF_OUT_DIR, HTML_OUT_DIR and BAT_FILE in that order; only BAT_FILE is marked last,
     * so no variable may be printed after this call.
     */
    private void printPDFVariables(String htmlOutDir, String pdfOutDir, String batFile, PrintWriter pw) {
        printVariable(ScriptParams.PDF_OUT_DIR.name(), pdfOutDir, "PDF Report directory", false, pw);
        printVariable(ScriptParams.HTML_OUT_DIR.name(), htmlOutDir, "HTMLM Report directory", false, pw);
        printVariable(ScriptParams.BAT_FILE.name(), batFile, "Bat File", true, pw);
    }

    /**
     * Lowercases and removes only space characters, so other punctuation stays: "Joshua Tree
     * National Park" becomes "joshuatreenationalpark". Two descriptions that differ only by case
     * or spaces give the same name.
     */
    private String toFileName(String sgDescription) {
        sgDescription = sgDescription.toLowerCase().replaceAll(" ", "");
        return sgDescription;
    }

    private boolean includeStation(TrafficMonitoringStation tms, StationList reportGroup) {
        // With a non-empty report group, a station is kept only when its client ID is in that
        // group; otherwise every station is kept.
        if(reportGroup.size() > 0){
            if(reportGroup.hasSite(tms.getClientID())){
                return true;
            }else{
                return false;
            }
        }else{
            return true;
        }
    }

    /**
     * Writes one NAME/VALUE/COMMENT object and adds a trailing comma unless isLastVariable is
     * true, so each VARIABLES array needs exactly its final variable passed as last.
     */
    private void printVariable(String name, String value, String comment, boolean isLastVariable, PrintWriter pw){
        pw.println("     {");
        pw.println("       \"NAME\":" + SimpleJSONWriter.writeDataObject(name) + ",");
        pw.println("       \"VALUE\": " + SimpleJSONWriter.writeDataObject(value) + ",");
        pw.println("       \"COMMENT\": " + SimpleJSONWriter.writeDataObject(comment));
        pw.print("     }");
        if (!isLastVariable) {
            pw.print(",");
        }
        pw.println();
    }

}
