/*
 * Runs the viperdataop command, which either prints a summary of a VIPER 24-hour binary file or
 * converts VIPER V2 binary files to V1 ASCII text. doPerform reads the operation and the
 * datasource, then resolves file names against that datasource's source folder. resolveInside
 * keeps every resolved path inside its base folder. For conversion, each input file becomes a .txt
 * in a per-call export cache folder. All outputs are zipped there as viper-<id>.zip and the .txt
 * files are deleted, leaving only the archive.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.caldelin.wim.viper.Viper24HourFileReader;
import com.caldelin.wim.viper.ViperBinaryHeader;
import com.caldelin.wim.viper.ViperBinaryVehicleRecord;
import com.caldelin.wim.viper.ViperFileReaderASCII;
import com.caldelin.wim.viper.ViperFileReaderBinary;
import com.caldelin.wim.viper.ViperVehicleRecord;
import com.caldelin.wim.viper.decoder2.LaneVBV;
import com.caldelin.wim.viper.decoder2.ViperBinary2;
import com.caldelin.wim.viper.decoder2.ViperBinary2FileData;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.processor.DataSource;
import com.ixnovia.io.Zipper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ViperFileAnalysis extends WellalinSystemCommand {

    @Override
    protected void initInfo(WellalinSystemCommandInfo result) {
        // The result string is the count of converted files, so nothing further is printed when
        // the command completes.
        result.command = "viperdataop";
        result.summaryInfo = "Operate on a VIPER file";
        result.returnValue = "Files converted";
        result.isLongRunning = true;
        result.shouldLog = false;
        result.printResultOnCompletion = CompletionPrintOperation.printnothing;
    }

    @Override
    public void printHelpUsage(User user, MonitorDisplay out) {
        out.printHelpMultipleCommandSyntax(ViperFileAnalysisOp.values(), true);
        // The parameter order shown here must match the order in which doPerform reads parameters
        // by index.
        out.printCommandSyntax(getCommand(), ViperFileAnalysisOp.view + ",dsdescription,inputfile,showvehs");
        out.printHelpConstant(ViperFileAnalysisOp.view);
        out.printHelpParameter("dsdescription", ParamRequiredStatus.always, "Datasource description");
        out.printHelpParameter("inputfile", ParamRequiredStatus.always, "File in the datasource to view");
        out.printHelpParameterAsBoolean("showvehs", ParamRequiredStatus.notrequired, "Whether to show vehicle records. Defaults to false",
                "Show vehicles", "Dont show vehicles");
        out.printExample(getCommand(), ViperFileAnalysisOp.view + ",Some datasource,filein.bin", "View filein.bin", null);
        out.printCommandSyntax(getCommand(), ViperFileAnalysisOp.convert1 + ",dsdescription,input,outputfile");
        out.printHelpConstant(ViperFileAnalysisOp.convert1);
        out.printHelpParameter("dsdescription", ParamRequiredStatus.always, "Datasource description");
        out.printHelpParameter("input", ParamRequiredStatus.notrequired, "Either a file in the datasource to convert. If blank, use the source folder");
        out.printHelpParameter("outputfile", ParamRequiredStatus.depends, "File to write. This is only needed if the input refers to a file");
        out.printExample(getCommand(), ViperFileAnalysisOp.convert1 + ",Some datasource,filein.bin,fileout.txt", "Convert filein.bin to fileout.txt", null);
        out.printExample(getCommand(), ViperFileAnalysisOp.convert1 + ",Some datasource", "Convert all files in 'Some datasource'", null);
    }

    @Override
    protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay out, WimnetProgressMeter meter) throws Exception {
        // Stays 0 for the view operation, so view always returns "0".
        int filesOperated = 0;
        int param = 0;
        // Parameters are read in order: operation, datasource description, then operation-specific
        // values. valueOf matches the constant name exactly and throws IllegalArgumentException
        // for any other text.
        ViperFileAnalysisOp op = ViperFileAnalysisOp.valueOf(command.getParam(param++));
        DataSource ds = getService().getDataloader().getDataSourceFromDescription(command.getParam(param++));
        switch (op) {
            case view: {
                String inputfile = command.getParam(param++);
                // Absent showvehs means false.
                boolean viewVehs = command.getParamAsBoolean(param++, false);
                File file = resolveInside(ds.getProps().getSourceFolder(), inputfile);
                view(file, viewVehs, env.getUser(), meter, out);
                break;
            }

            case convert1: {
                File inputFile = null;
                String outputFileName = null;

                // If reading the input parameter throws ArrayIndexOutOfBoundsException, inputFile
                // is still null and the whole source folder is converted. If only the output name
                // is missing, the resolved input is kept and outputFileName stays null.
                try {
                    String inputfile = command.getParam(param++);
                    inputFile = resolveInside(ds.getProps().getSourceFolder(), inputfile);
                    outputFileName = command.getParam(param++);
                } catch (ArrayIndexOutOfBoundsException aioobe) {
                    if (inputFile == null) {
                        inputFile = ds.getProps().getSourceFolder();
                    }
                }

                filesOperated = convert(inputFile, outputFileName, env.getUser(), meter, out);
                break;
            }
        }
        return Integer.toString(filesOperated);
    }

    /**
     * Prints only header information from the file. With showVehs set, it loads every vehicle
     * record solely to print their count.
     */
    private void view(File file, boolean showVehs, User user, WimnetProgressMeter meter, MonitorDisplay out) throws Exception {
        ViperFileReaderBinary vbf = new Viper24HourFileReader();
        ViperBinaryHeader header = vbf.readHeader(file);

        out.println("Storage settings: " + header.storageSettings.toString());
        out.println("Version: " + header.storageSettings.getVersion());

        if (showVehs) {
            List<ViperBinaryVehicleRecord> vehicles = new ArrayList<>();
            vbf.loadVehicles(file, vehicles);
            out.println("Vehicles: " + vehicles.size());
        }
    }

    /**
     * Returns the number of text files written and zipped. With a folder input, one output is
     * produced per entry and outputFileName is not used.
     */
    private int convert(File inputFile, String outputFileName, User user, WimnetProgressMeter meter, MonitorDisplay out) throws Exception {

        long uniqueID = getService().uniqueId();
        ArrayList<File> files = new ArrayList<>();
        // The same uniqueID names both this cache folder and the zip, so repeated calls by one
        // user do not overwrite each other.
        File outputDir = getService().getReporter().getCache().newExportUserDataCacheItem(user.getName(), uniqueID).getReportDir();

        if (inputFile.isDirectory()) {
            File[] inputFiles = inputFile.listFiles();
            meter.setProgressTarget(inputFiles.length);
            for (File f : inputFiles) {
                meter.action("Converting file", f.getName());
                // Reports the number already converted before starting the current file, e.g. 0
                // for the first entry.
                meter.progress(files.size());

                // The name is cut at the first dot, e.g. "site.2020.bin" becomes "site.txt"; a
                // name with no dot is used whole.
                int dot = f.getName().indexOf('.');
                String name = dot < 0 ? f.getName() : f.getName().substring(0, dot);
                File outFile = new File(outputDir, name + ".txt");
                convertViper2BinaryToViper1ASCII(f, outFile, out);

                files.add(outFile);
            }
        } else {
            // The output name is checked against outputDir, so a name such as "../x.txt" is
            // rejected.
            File outFile = resolveInside(outputDir, outputFileName);
            convertViper2BinaryToViper1ASCII(inputFile, outFile, out);
            files.add(outFile);
        }

        File outputZip = new File(outputDir, "viper-" + uniqueID + ".zip");
        Zipper.zipList(files, outputZip.getAbsolutePath());
        // Deletion happens only after zipping, so files.size() still counts every archived entry.
        for (File toDel : files) {
            toDel.delete();
        }
        return files.size();
    }

    /**
     * Resolves name under base and throws IllegalArgumentException if the canonical result leaves
     * base. Example: base "/data/src" with "../etc/x" gives "/data/etc/x", which does not start
     * with "/data/src/", so it throws. A null base is checked against the canonical working
     * directory.
     */
    private static File resolveInside(File base, String name) throws IOException {
        File file = new File(base, name);
        String basePath = (base != null ? base : new File("")).getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // The trailing separator stops a sibling such as "/data/srcX/f" from passing a plain
        // prefix test against "/data/src".
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        // A name that resolves to base itself, such as ".", is accepted.
        if (!filePath.equals(basePath) && !filePath.startsWith(prefix)) {
            throw new IllegalArgumentException("File is not inside " + basePath + ": " + name);
        }
        return file;
    }

    /**
     * Loads the V2 binary and converts each lane vehicle entry to a V1 record, using the file
     * header and lane settings. It then writes the records with the header converted to V1 form.
     */
    private void convertViper2BinaryToViper1ASCII(File inputFile, File outFile, MonitorDisplay out) throws Exception {
        ViperBinary2 reader = new ViperBinary2();
        ViperBinary2FileData dataFile = reader.load(inputFile, true);
        List<ViperVehicleRecord> records = new ArrayList<>();
        for (LaneVBV lane : dataFile.laneVehicles) {
            records.add(lane.toViper1Vehicle(dataFile.header, dataFile.laneSettings));
        }
        ViperFileReaderASCII encoder = new ViperFileReaderASCII();
        encoder.toRecord1File(records, dataFile.header.toViper1Header(), outFile);
    }

    /**
     * The constant names are the operation values users type; getId returns the same name,
     * matching what valueOf in doPerform accepts.
     */
    public enum ViperFileAnalysisOp implements NameDescriptionInterface {
        view("View contents of a Viper WIM Binary - 24 Hour"),
        convert1("Convert Viper V2 binary to V1 text");

        private String description;

        ViperFileAnalysisOp(String description) {
            this.description = description;
        }

        public String getId() {
            return this.name();
        }

        public String getDescription() {
            return description;
        }
    }
}
