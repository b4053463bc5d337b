/*
 * Implements the pubregstat command, which manages user-defined annual publication statistics. The
 * first parameter picks one of four operations, and doPerform hands each to a private helper.
 * Register builds a PublishedPropertyDefinition from key, base unit, description and unit text,
 * then passes it to the custom annual publications store. Remove deregisters a key and can then
 * delete its stored values. View and count print tables through the MonitorDisplay, each opened
 * with a header row and ended with printCloseTable. Every helper reaches the publications through
 * the same getService().getPs().getPsPublications() chain.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.MeasurementUnits;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.publish.PublishedPropertyDefinition;

import java.util.Iterator;

public class PubsDefineAdHocStatistic extends WellalinSystemCommand {
    /**
     * Key length limit that printHelpUsage quotes to users.
     */
    private int MAX_KEY_LENGTH = 16;
    @Override
    public void initInfo(WellalinSystemCommandInfo result) {
        result.command = "pubregstat";
        result.visibility = CommandVisibility.experimental;
        result.summaryInfo = "Register, remove or view your own types of published traffic statistics";
        result.returnValue = null;
        result.printResultOnCompletion = CompletionPrintOperation.printok;
    }

    @Override
    protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay out, WimnetProgressMeter meter) throws Exception {
        // The operation text must match an AdHocStatOperation constant name exactly, or valueOf
        // throws IllegalArgumentException before any work is done; for example 'View' or 'list'
        // both fail.
        AdHocStatOperation operation = AdHocStatOperation.valueOf(command.getParam(0));
        switch(operation) {
            case view:
                viewAll(out);
                break;
            case register:
                String desc = command.getParam(3);
                // Stays null when the third parameter is missing or is not a FundamentalUnitType
                // name, because any exception from the lookup is swallowed; the definition is then
                // built with a null base unit.
                MeasurementUnits.FundamentalUnitType baseUnitType = null;
                try {
                    baseUnitType = MeasurementUnits.FundamentalUnitType.valueOf(command.getParam(2));
                }
                catch(Exception e) {
                }
                // Unit text is optional: if reading the fifth parameter throws, null is passed on.
                String unitText = null;
                try {
                     unitText = command.getParam(4);
                }
                catch(Exception e) {
                }
                // Parameters are read in the order key, baseunit, description, unittext; for
                // example register,mdot_popn,env,Area Population,thousand people gives key
                // mdot_popn, base unit env and unit text 'thousand people'.
                register(env.getUser(), command.getParam(1), baseUnitType, desc, unitText);
                break;
            case remove:
                // The third parameter says whether stored values are also deleted, with true
                // passed as its fallback.
                removeOne(env.getUser(), command.getParam(1), command.getParamAsBoolean(2, true));
                break;
            case count:
                count(out, command.getParam(1));
                break;
        }
        return null;
    }


    private void viewAll(MonitorDisplay out) throws Exception {
        // Prints one row per registered definition, with values in header order; the base unit
        // column shows the unit's description rather than its enum name.
        Iterator<PublishedPropertyDefinition> it = super.getService().getPs().getPsPublications().getCustomAnnualPublications().getAllDefinitions().iterator();
        out.printHeaderRow(new String[] {"Key", "Base Unit", "Description", "Base Unit Text"});
        while (it.hasNext()) {
            PublishedPropertyDefinition ppd = it.next();
            out.printBodyRow(new Object[] {ppd.getId(), ppd.getBasicMeasurement().getDescription(), ppd.getDescription(), ppd.getUnits()});
        }
        out.printCloseTable();
    }

    private void removeOne(User user, String stat, boolean removeFromPubs) throws Exception {
        boolean wasRemoved =  super.getService().getPs().getPsPublications().getCustomAnnualPublications().remove(user, stat);
        // Stored values are deleted only after a successful deregistration, so removing a key that
        // was never registered leaves the database untouched.
        if (removeFromPubs && wasRemoved)
            super.getService().getPs().getPsPublications().deleteProperty(user, stat);
    }

    private void register(User user, String key, MeasurementUnits.FundamentalUnitType baseUnitType, String description, String unitText) throws Exception {
        // newDef takes the unit text before the base unit type, which is not the order of this
        // method's parameters.
        PublishedPropertyDefinition def = PublishedPropertyDefinition.newDef(key, unitText, baseUnitType, description);
        super.getService().getPs().getPsPublications().getCustomAnnualPublications().register(user, def);
    }

    private void count(MonitorDisplay out, String stat) throws Exception {
        // Each element is a pair with the year at index 0 and the count at index 1; for example
        // {2019, 42} prints as the row 2019 | 42.
        Iterator<int[]> it = super.getService().getPs().getPsPublications().countStatByYear(stat).iterator();
        out.printHeaderRow(new String[]{"Year", "Count"});
        while (it.hasNext()) {
            int[] e = it.next();
            out.printBodyRow(new Integer[]{e[0], e[1]});
        }
        out.printCloseTable();
    }

    @Override
    public void printHelpUsage(User user, MonitorDisplay out) {
        out.printCommandSyntax(getCommand(), "operation[,key[,baseunit,description,unittext]]");
        out.printHelpParameter("operation", ParamRequiredStatus.always, "The operation to perform",
                null, AdHocStatOperation.values());
        out.printHelpParameter("key", ParamRequiredStatus.depends, "Your published statistic key. Used in all but the 'view' operation. This must not be more than " + MAX_KEY_LENGTH + " characters long");
        out.printHelpParameter("baseunit", ParamRequiredStatus.depends, "The fundamental unit type for this statistic",
                null, MeasurementUnits.FundamentalUnitType.values());
        out.printHelpParameter("description", ParamRequiredStatus.depends, "A description for this statistic");
        out.printHelpParameter("unittext", ParamRequiredStatus.depends, "The text of the units you want to appear beside the statistic");

        out.printExample(getCommand() + " " + AdHocStatOperation.register + ",mdot_popn,env,Area Population,thousand people",
                "Register the 'environment' statistic 'mdot_popn' that measures the 'Area Population' as thousands of people",
                null);
        out.printExample(getCommand() + " " + AdHocStatOperation.view, "View all currently registered statistics", null);
        out.printExample(getCommand() + " " + AdHocStatOperation.count + ",mdot_popn", "Count the number of times the statistic 'mdot_popn' appears in the database", null);
        out.printExample(getCommand() + " " + AdHocStatOperation.remove + ",mdot_popn,true", "Deregister the statistic 'mdot_popn' and remove all references to this statistic from the database", null);
    }

    /**
     * Operations accepted by doPerform; printHelpUsage lists them with their descriptions through
     * NameDescriptionInterface.
     */
    enum AdHocStatOperation implements NameDescriptionInterface {
        view("View the list of registered statistics"),
        register("Register a new statistic"),
        remove("Remove a statistic"),
        count("Count how many records in the database contain the statistic with the key");

        private String desc;
        AdHocStatOperation(String desc) {
            this.desc = desc;
        }

        @Override
        public String getId() {
            // Returns the constant name, the same text valueOf parses in doPerform, so every id
            // shown in help is valid input.
            return name();
        }

        @Override
        public String getDescription() {
            return desc;
        }
    }
}
