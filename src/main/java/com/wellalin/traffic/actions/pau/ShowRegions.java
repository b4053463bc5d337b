/*
 * Implements the showregions console command, which prints the application's regional hierarchy.
 * Given a 1-based level ID, it lists the region definitions at that level with their index,
 * organisation type, area and URL. Otherwise it prints the full hierarchy table produced by
 * RegionalHierarchyDisplay, whose lines toMarkupRow flattens into alternating title and ID
 * columns. The help text builds its list of valid level IDs from the same hierarchy.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.RegionalHierarchy;
import com.wellalin.traffic.tagext.laf.RegionalHierarchyDisplay;

import java.util.Iterator;
import java.util.List;

public class ShowRegions extends WellalinSystemCommand {
    
    public ShowRegions() {
        super();
    }

    public void initInfo( WellalinSystemCommandInfo result ) {
        result.command = "showregions";
        result.summaryInfo = "Displays the regional hierarchy";
        result.isLongRunning = false;
        result.shouldLog = false;                
        result.returnValue = null;
    }

    protected String doPerform(PAUCommandStructure cs, ScriptExecutionEnvironment env, MonitorDisplay out,
            WimnetProgressMeter progressMeter) throws Exception {

        // 0 selects the full hierarchy; a missing or non-numeric first parameter is swallowed and
        // leaves this value in place.
        int useLevelId = 0;
        try{
            useLevelId = cs.getParamAsInt(0);
        } catch ( Exception ex ) {};
        
        RegionalHierarchyDisplay rhd = new RegionalHierarchyDisplay();        
        if ( useLevelId > 0 ) {
                // Level IDs from the user start at 1 while the hierarchy is indexed from 0, hence
                // the subtraction: level ID 1 reads level index 0.
                List<RegionalHierarchy.RegionDefinition> rd = super.getService().getApplicationCustomizationFactory().getRegionalHierarchy().getRegionDefinitionsAtLevel(useLevelId - 1);
                Iterator<RegionalHierarchy.RegionDefinition> it = rd.iterator();
                // The first column is headed with the level's own name, followed by fixed column
                // titles.
                out.printHeaderRow(new String[]{ 
                        super.getService().getApplicationCustomizationFactory().getRegionalHierarchy().getRegionLevelName(useLevelId - 1),
                        "ID",
                        "Org Type",
                        "Area Sq Km",
                        "Web"});
                while ( it.hasNext() ) {
                    RegionalHierarchy.RegionDefinition def = it.next();
                    // The organisation type may be absent, in which case that cell is left null
                    // instead of calling getDescription on it.
                    Object[] row = new Object[] {
                            def.getName(),
                            def.getRegionIndex(),
                            def.getRegionOrganizationType()!=null ? def.getRegionOrganizationType().getDescription() : null,
                            def.getAreaSqKm(),
                            def.getUrl()
                    };
                    out.printBodyRow(row);
                }
                out.printCloseTable();
        } else {
            List<RegionalHierarchyDisplay.RegionalReportLine> rrl = rhd.generateTable(env.getUser(), super.getService().getApplicationCustomizationFactory().getRegionalHierarchy());
            Iterator<RegionalHierarchyDisplay.RegionalReportLine> it = rrl.iterator();
            // The first generated line serves as the header and is printed with its IDs blanked.
            // The table needs at least one line for this next call to succeed.
            out.printHeaderRow(toMarkupRow(it.next(), false));
            while (it.hasNext()) {
                RegionalHierarchyDisplay.RegionalReportLine r = it.next();
                out.printBodyRow(toMarkupRow(r, true));
            }
            out.printCloseTable();
        }
        return null;
    }

    /**
     * Interleaves titles and IDs into a row twice as long: titles A, B with IDs 3, 7 give A, 3, B,
     * 7. With addRegionIds false, the ID cells are empty strings. regionIds is read at the same
     * indexes as regionTitles, so it must be at least as long.
     */
    private Object[] toMarkupRow(RegionalHierarchyDisplay.RegionalReportLine r, boolean addRegionIds) {
        Object[] data = new Object[r.regionTitles.length * 2];
        for ( int i = 0; i < r.regionTitles.length; i++ ) {
            data[ i * 2 ] = r.regionTitles[i];
            if ( addRegionIds )
                data[ (i * 2) + 1] = r.regionIds[i];
            else
                data[ (i * 2) + 1] = "";
        }
        return data;
    }

    public void printHelpUsage(User user, MonitorDisplay out) {
        out.printCommandSyntax(this.getCommand(), "[levelid]");
        // Builds one option per hierarchy level, keyed 1 to N so the keys match the level IDs that
        // doPerform accepts, each paired with that level's name.
        String[] optionKeys = new String[super.getService().getApplicationCustomizationFactory().getRegionalHierarchy().numberOfRegionalLevels()];
        String[] optionKeyMeanings = new String[ optionKeys.length ];
        for (int levelIndex = 0; levelIndex < optionKeys.length; levelIndex++) {
            optionKeys[levelIndex] = Integer.toString(levelIndex + 1);
            optionKeyMeanings[levelIndex] = super.getService().getApplicationCustomizationFactory().getRegionalHierarchy().getRegionLevelName(levelIndex);
        }

        out.printHelpParameter("levelid",
                ParamRequiredStatus.notrequired,
                "Will print out just one level in the hierarchy. The levelid must be one of the available options",
                optionKeys,
                optionKeyMeanings);
    }
}
