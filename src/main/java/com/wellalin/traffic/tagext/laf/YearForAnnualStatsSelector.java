/*
 * Builds a drop-down of years for annual statistics, counting back from the current year. Each
 * label shows the year's seasonal-factor month range when its rules define one. Years whose
 * station factors cannot be edited get a locked style. The options carry the control name, the
 * history length and the pre-selected year, and they reach messages through the user-bound
 * WidgetOptions.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.htmlutils.HTMLSelect;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.adt.AnnualStationStatisticsYearHistory;
import com.wellalin.traffic.common.TimeUtils;

/**
 * Year for Annual Statistics selector 
 *
 */
public class YearForAnnualStatsSelector {

    /**
     * Options
     */
    public final YearSelectorForAnnualStatsOptions options;
            
    /**
     * Constructor
     * @param user User
     */
    public YearForAnnualStatsSelector( User user) {
        options = new YearSelectorForAnnualStatsOptions( user);
    }
    
    /**
     * To select
     * @return HTMLSelect
     */
    public HTMLSelect toSelect() {
        // The name stays null unless setAsFullHistory or setAsComputation set it.
        HTMLSelect result = new HTMLSelect(options.name);
        
        int now = TimeUtils.currentYear();
        int before = now-options.yearHistory;
        // The range is inclusive at both ends: a yearHistory of 5 lists six years, the current one
        // and the five before it.
        for (int y=now;y>(before-1);y--) {
            AnnualStationStatisticsYearHistory.AnnualProcessRules rules = WimnetWebHelper.getWimnetService().getAnnualStationStatisticsComputer().getAnnualStationStatisticsRules().getRules( y);
            // The month labels come from message id 176 plus the month number. A start month of
            // zero or less shows only the year.
            String text = rules.startMonthForSeasonalFactors>0
                    ? (Integer.toString(y)+" ["+ options.getMessage( 176 + rules.startMonthForSeasonalFactors)+" to "+ options.getMessage( 176 + rules.getEndingMonthForSeasonalFactors())+"]")
                    : Integer.toString( y);
            
            HTMLSelect.HTMLSelectItem item = result.addItem(Integer.valueOf(y), text, false);
            // Years whose rules forbid editing station factors are marked with lockedYearStyle.
            if (!rules.canEditStationFactors)
                item.setStyleClass( options.lockedYearStyle);
        }
        
        /* select specified year */
        result.selectValue( options.selectedYear);
        
        return result;
    }
    
    
    /**
     * Custom options
     */
    public class YearSelectorForAnnualStatsOptions extends WidgetOptions {

        
        private YearSelectorForAnnualStatsOptions(User user) {
            super(user);
        }
        
        /**
         * Locked year style
         */
        public String lockedYearStyle = "lockedyear";
       

        /**
         * Name of control
         */
        public String name;
    
        
        /**
         * Last 5 years of history
         */
        public int yearHistory = 5;
        
        /**
         * Set selected year, defaults to not applied
         */
        public int selectedYear = 0;    // not applied

        /**
         * Set name, select last year and use full history
         * @param name 
         */
        public void setAsFullHistory(String name) {
            this.name = name;
            // Full history selects last year and lists 40 years back.
            selectedYear = TimeUtils.currentYear() - 1;     // set to last Year
            yearHistory = 40;       
        }

        public void setYearsofHistory( int yearHistory) {
            this.yearHistory = yearHistory;
        }
        
        /**
         * Only the name is set, so yearHistory and selectedYear keep their defaults of 5 and 0.
         */
        public void setAsComputation(String name) {
            this.name = name;

        }
    }

}
