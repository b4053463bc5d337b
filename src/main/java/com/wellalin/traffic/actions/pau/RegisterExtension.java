/*
 * Implements the regextend console command, which adds, removes or lists extension class names
 * kept in two configuration files: one for raw file decoders and one for feature packs. doPerform
 * reads the operation from the first parameter and maps the extension type to its file through
 * getExtendType. It then either edits that file or prints a table of every entry in both files.
 * For the listing, getMeaning instantiates each registered class so that its own description
 * appears next to the stored registration comment.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.ApplicationFeature;
import com.wellalin.traffic.ExtensionClassConfigurationFile;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.filters.BasicTrafficFileDecoder;

public class RegisterExtension extends WellalinSystemCommand {

    @Override
    public void initInfo(WellalinSystemCommandInfo result) {
        result.command = "regextend";        
        result.visibility = CommandVisibility.needsupport;
        result.summaryInfo = "Registers an external class to extend Traffic Server's functionality";
        result.printResultOnCompletion = CompletionPrintOperation.printok;
    }

    @Override
    protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception {

        // With no first parameter the default is the id of list, which getId gives as the constant
        // name, so a bare regextend prints the table. valueOf matches names exactly and throws
        // IllegalArgumentException for anything else, such as Add or LIST.
        RegExtendAddRemoveList opType = RegExtendAddRemoveList.valueOf(command.getParam(0, RegExtendAddRemoveList.list.getId()));
                        
        switch (opType) {
            case add: {
                RegExtendTypes ret = RegExtendTypes.valueOf(command.getParam(1));
                String className = command.getParam(2);
                String comment = command.getParam(3, null);
                ExtensionClassConfigurationFile file = getExtendType(ret);
                // A feature pack is created through its no-argument constructor and installed
                // against the running service before it is recorded. If the class cannot be
                // loaded, is not an ApplicationFeature, or install throws, the exception leaves
                // doPerform and file.add is never reached, so the file only gains classes whose
                // install returned.
                if (ret == RegExtendTypes.features) {
                    ApplicationFeature featureClass = (ApplicationFeature) Class.forName(className).newInstance();
                    featureClass.install(super.getService());
                }
                file.add(className, comment);
                break;
            }            
            case remove: {
                RegExtendTypes ret = RegExtendTypes.valueOf(command.getParam(1));
                String className = command.getParam(2);
                ExtensionClassConfigurationFile file = getExtendType(ret);
                // Removal only edits the configuration file for the given type; nothing is called
                // on the class itself here.
                file.remove(className);
                break;
            }
            case list: {
                consoleOut.printHeaderRow(new String[]{
                    "Ext Type", "Class name", "Meaning", "Registration Comment"});

                for (RegExtendTypes ret : RegExtendTypes.values()) {
                    // Types are walked in declaration order, decoders first and then feature
                    // packs, and each file is loaded for the listing, so rows appear grouped by
                    // type.
                    for (ExtensionClassConfigurationFile.ExtensionClass ec : getExtendType(ret).load()) {
                        String meaning = getMeaning(ec, ret);
                        consoleOut.printBodyRow(new String[] {
                            ret.getDescription(),
                            ec.className,
                            meaning,
                            ec.comment
                        });
                    }
                }
                consoleOut.printCloseTable();
                break;
            }
            default: {                
            }
        }

        return null;
    }
    
    /**
     * Builds the Meaning column by creating a fresh instance of the registered class and asking it
     * for its description. Any exception, including a class missing from the class path or a
     * failed cast, is caught and its message is shown in the column instead, so one bad entry does
     * not stop the listing.
     */
    private String getMeaning(ExtensionClassConfigurationFile.ExtensionClass ec, RegExtendTypes ret) {
        try {
            switch (ret) {
                case decoder: {
                    BasicTrafficFileDecoder e = (BasicTrafficFileDecoder) Class.forName(ec.className).newInstance();
                    return e.getInfo().description;
                }
                case features: {
                    ApplicationFeature af = (ApplicationFeature) Class.forName(ec.className).newInstance();
                    String extensionDescription = af.getExtensionDescription();
                    return extensionDescription;
                }                
                default: {
                    return null;
                }
            }
        } catch (Exception ex) {
            return ex.getMessage();
        }
    }

    /**
     * Maps an extension type to the configuration file that stores its class names; both constants
     * of RegExtendTypes have a case, so the default branch is not reached with the current
     * constants.
     */
    private ExtensionClassConfigurationFile getExtendType(RegExtendTypes ret) {
        switch (ret) {
            case decoder: return super.getService().getConfiguration().getExternalDecodersFile();
            case features: return super.getService().getConfiguration().getApplicationFeatureClasses();
            default: return null;
        }
    }

    @Override
    public void printHelpUsage(User user, MonitorDisplay out) {
        out.println("There are two forms for this command");

        out.printCommandSyntax(getCommand(), null);
        out.println("This will simply list all registered extensions");
        
        out.printCommandSyntax(getCommand(), "optype,extype,classname,comment");
        out.printHelpParameter("optype", ParamRequiredStatus.always, "Whether to add, remove or list classes", null, RegExtendAddRemoveList.values());
        out.printHelpParameter("extype", ParamRequiredStatus.always, "The type of extension to operate on", null, RegExtendTypes.values());
        out.printHelpParameter("classname", ParamRequiredStatus.notrequired, "If adding or removing, this is the full name of the Java class. This class must be on the class path, E.g. in a jar file under the WEB-INF/lib folder");
        out.printHelpParameter("comment", ParamRequiredStatus.notrequired, "A comment describing the entry");

        out.printExample(getCommand() + " add,decoder,com.myco.trafficserver.extensions.MyDecoder", 
                "Registers a new file decoder called 'com.myco.trafficserver.extensions.MyDecoder'", null);
    }

    /**
     * Operation names accepted as the first parameter; the constant names are the command-line
     * tokens because getId returns name(), and the values are passed to the help listing.
     */
    public static enum RegExtendAddRemoveList implements NameDescriptionInterface {
        add("Add the class"),
        remove("Remove the class"),
        list("List classes");

        private String desc;

        private RegExtendAddRemoveList(String desc) {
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

    /**
     * Extension kinds accepted as the second parameter; getDescription supplies the Ext Type
     * column of the listing, e.g. Raw file decoder for decoder.
     */
    public static enum RegExtendTypes implements NameDescriptionInterface {
        decoder("Raw file decoder"),
        features("Feature pack");

        private String desc;

        private RegExtendTypes(String desc) {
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
