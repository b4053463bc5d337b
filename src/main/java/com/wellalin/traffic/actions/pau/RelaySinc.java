/*
 * Implements the sincrelaywithds command, which compares the files a datasource has loaded with
 * the files held on the GC data relay for that datasource's chain ID and year. doPerform resolves
 * the datasource by its description and collects the loaded files whose names do not appear on the
 * relay. It then either prints those files or unloads each one through the delete-file action. The
 * returned text is the count of such files for either action.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.actions._DeleteFile;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.TrafficDataFile;
import com.wellalin.traffic.common.TrafficDataFileList;
import com.wellalin.traffic.processor.DataSource;
import com.wellalin.traffic.processor.DataSourceProperties;

import solvedex.relayapi.ContentDataFile;

import java.io.File;
import java.util.List;

public class RelaySinc extends WellalinSystemCommand {
    
    @Override
    protected void initInfo(WellalinSystemCommandInfo result) {
        result.command = "sincrelaywithds";
        result.summaryInfo = "Scan a Datasource for files that are missing on the relay from its GC Relay Supply Chain ID.";
        result.returnValue = "Files processed";
        result.visibility = CommandVisibility.experimental;
        result.printResultOnCompletion = CompletionPrintOperation.printreturnvalue;
    }

    @Override
    protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, 
            MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception {
        String dataSourceDes = command.getParam(0);
        // The second parameter must exactly match list or unload; otherwise valueOf throws before
        // any datasource lookup is made.
        Action action = Action.valueOf(command.getParam(1));
        // The datasource is looked up by its description, the first parameter, and its name then
        // selects the files loaded from it.
        DataSource ds = env.getService().getDataloader().getDataSourceFromDescription(dataSourceDes);
        TrafficDataFileList loadedFiles = env.getService().getPs().getPsFileControl().getFilesByDatasource(ds.getName(), false, false, meter);
        TrafficDataFileList loadedFilesNotOnRelay = new TrafficDataFileList();
        
        File dir = ds.getProps().getSourceFolder();
        dir.listFiles();
        DataSourceProperties.GCRelayProps gcRelayProps = ds.getProps().getGCRelayProps();
        // Relay contents are fetched for the package given by the chain ID from the datasource's
        // relay settings, with the datasource year passed as decimal text.
        List<ContentDataFile> relayFiles = getService().getGCDataRelay().listAllInPackage(gcRelayProps.getChainID(),
                null, Integer.toString(ds.getProps().getYear()));
        
        
        
        // A loaded file counts as present when its name exactly equals some relay entry's
        // file_name; every loaded file is compared with the whole relay list, so the work grows
        // with the product of the two list sizes.
        for (TrafficDataFile f : loadedFiles) {
            boolean diskFileOnRelay = false;
            for (ContentDataFile cdf : relayFiles) {
                if (f.getName().equals(cdf.file_name)) {
                    diskFileOnRelay = true;
                    break;
                }
            }
            if (!diskFileOnRelay) {
                loadedFilesNotOnRelay.addFile(f);
            }
        }
        
        switch (action) {
            case list: {
                for (TrafficDataFile f : loadedFilesNotOnRelay) {
                    consoleOut.println(f.getName());
                }
                break;
            }
            case unload: {
                for (TrafficDataFile f : loadedFilesNotOnRelay) {
                    _DeleteFile df = super.getService().getDeleteFile();
                    // The printed name comes from the file returned by the delete action, one line
                    // per unloaded file.
                    TrafficDataFile tdf = df.doProcess(env.getUser(), f.getId(), true, true, false, meter);
                    consoleOut.println("Unloading " + tdf.getName());
                }
                break;
            }
            default:
                break;
        }        
        // The count is taken from the list built before the switch, so it is the same whether
        // files were only listed or also unloaded.
        return Integer.toString(loadedFilesNotOnRelay.size());
        
    }

    @Override
    public void printHelpUsage(User user, MonitorDisplay out) {
        out.printCommandSyntax(getCommand(), "datadource,action");
        out.printHelpParameter("datadource", ParamRequiredStatus.always, "The description of the image Datasource");
        out.printHelpParameter("action", ParamRequiredStatus.always, "What to do with the files found on the relay", "", Action.values());
        out.printExample(getCommand(), "2024 iSINC Images,list", "Lists files on the disk that are not uploaded to the relay.", null);

    }
    
    private static enum Action implements NameDescriptionInterface {
        list("List files in this Datasource that are not on the Relay"),
        unload("Unloads files from Traffic Servers Datasource so they can be reloaded and added to the relay.");
        private final String desc;

        private Action(String desc) {
            this.desc = desc;
        }

        @Override
        public String getId() {
            return name();
        }

        @Override
        public String getDescription() {
            return desc;
        }        
    }
    
}
