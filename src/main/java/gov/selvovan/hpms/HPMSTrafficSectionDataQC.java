/*
 * Defines quality checks on a single HPMSTrafficSectionData as enum constants, each with its own
 * passed test. Some constants also have an edit that forces the value to an allowed one. Constants
 * built with a number keep it as CutoffValue and show it in getDescription, while the rest have no
 * cutoff. getFails runs every check in declaration order and collects the failures, and
 * getFailsAsStrings turns those into constant names. edit does nothing unless a constant overrides
 * it.
 */
package gov.selvovan.hpms;

import com.wellalin.traffic.common.NameDescriptionInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * Quality Control that applies to single HPMSTrafficSectionData.
 */

public enum HPMSTrafficSectionDataQC implements NameDescriptionInterface {

    /**
     * Cutoff 0 only labels the description, since the test always requires AADT strictly above
     * zero.
     */
    AADT_Zero(0) {

        @Override
        public boolean passed(HPMSTrafficSectionData rec) {
            return rec.data_items.AADT > 0;
        }
    },

    /**
     * A one-way section, with s_dir above 0, must have a D factor of exactly 1; two-way sections
     * always pass. The edit sets the factor to the cutoff, 1.
     */
    Dir_Factor_One_Way(1) {
        @Override
        public boolean passed(HPMSTrafficSectionData rec) {
            if(rec.s_dir > 0)
                return rec.data_items.D_Factor == 1;
            else
                return true;
        }

        @Override
        public void edit(HPMSTrafficSectionData rec) {
            rec.data_items.D_Factor = this.CutoffValue;
        }

    },

    /**
     * A D factor above 0.7, such as 0.72, fails; the edit caps it at 0.7.
     */
    Dir_Factor_Too_High(.7) {
        @Override
        public boolean passed(HPMSTrafficSectionData rec) {
            if(rec.data_items.D_Factor <= this.CutoffValue)
                return true;
            else
                return false;
        }

        @Override
        public void edit(HPMSTrafficSectionData rec) {
            rec.data_items.D_Factor = this.CutoffValue;
        }

    },

    Dir_Factor_Too_Low(.5) {
        @Override
        public boolean passed(HPMSTrafficSectionData rec) {

           // When K and D are both zero the check passes. Otherwise an absolute D below 0.5, such
           // as 0.45, fails and the edit raises it to 0.5.
           if(rec.data_items.K_Factor == 0 && rec.data_items.D_Factor == 0) // if no K or D factors assume missing; not calculated
                return true;

            if(Math.abs(rec.data_items.D_Factor) >= this.CutoffValue)
                return true;
            else
                return false;
        }

        @Override
        public void edit(HPMSTrafficSectionData rec) {
            rec.data_items.D_Factor = this.CutoffValue;
        }

    },

    /**
     * A K factor above 0.2 fails; the edit caps it at 0.2.
     */
    K_Factor_Too_High(.2) {
        @Override
        public boolean passed(HPMSTrafficSectionData rec) {
            if(rec.data_items.K_Factor <= this.CutoffValue)
                return true;
            else
                return false;
        }

        @Override
        public void edit(HPMSTrafficSectionData rec) {
            rec.data_items.K_Factor = this.CutoffValue;
        }

    },

    /**
     * A K below 0.04 fails unless K and D are both zero. A K of 0.03, for example, is raised to
     * 0.04 by the edit.
     */
    K_Factor_Too_Low(.04) {
        @Override
        public boolean passed(HPMSTrafficSectionData rec) {
            if(rec.data_items.K_Factor == 0d && rec.data_items.D_Factor == 0) // if no K or D factors assume missing; not calculated
                return true;

            if(rec.data_items.K_Factor >= this.CutoffValue)
                return true;
            else
                return false;
        }

        @Override
        public void edit(HPMSTrafficSectionData rec) {
            rec.data_items.K_Factor = this.CutoffValue;
        }

    },

    /**
     * Passes only when the peak single-unit volume is strictly below the daily single-unit volume;
     * a zero peak percentage skips the check.
     */
    Pct_Peak_Single_Too_High {
        @Override
        public boolean passed(HPMSTrafficSectionData rec) {
            if(rec.data_items.Pct_Peak_Single == 0) return true; // if nothing to check return true.
            return rec.data_items.AADT_Peak_Single() < rec.data_items.AADT_Single_Unit();
        }

    },

    Pct_Peak_Combo_Too_High {
        @Override
        public boolean passed(HPMSTrafficSectionData rec) {
            if(rec.data_items.Pct_Peak_Combination == 0) return true; // if nothing to check return true.
            return rec.data_items.AADT_Peak_Combination() < rec.data_items.AADT_Combination();
        }
    },

    /**
     * With cutoff 0, fails when the class-based truck percentage is zero or negative, meaning no
     * truck classes were counted.
     */
    Missing_Class(0) {
        @Override
        public boolean passed(HPMSTrafficSectionData rec) {
            return rec.vehicle_summaries.getPctTrucks() > this.CutoffValue;

        }
    },

    Future_AADT_Too_Low {
        @Override
        public boolean passed(HPMSTrafficSectionData rec) {
            if(rec.data_items.AADT == 0) return true; // if nothing to check return true.

            // The future AADT must be at least one above the current AADT, so an AADT of 5000
            // needs 5001; the edit sets exactly that minimum.
            if(rec.data_items.Future_AADT >= rec.data_items.AADT + 1)
                return true;
            else
                return false;
        }

        @Override
        public void edit(HPMSTrafficSectionData rec) {
            rec.data_items.Future_AADT = rec.data_items.AADT + 1;
        }


    },

    Future_AADT_Too_High { // values of three times the AADT or more are flagged
        @Override
        public boolean passed(HPMSTrafficSectionData rec) {


            if(rec.data_items.AADT == 0) return true; // if nothing to check return true.

            // Passes only below three times the AADT, so 15000 fails against an AADT of 5000.
            if(rec.data_items.Future_AADT < 3 * rec.data_items.AADT)
                return true;
            else
                return false;
        }

        @Override
        public void edit(HPMSTrafficSectionData rec) {
            rec.data_items.Future_AADT = rec.data_items.AADT + 1;
        }


    },

    Segment_Length_Zero {
        @Override
        public boolean passed(HPMSTrafficSectionData rec) {
            // Uses getLengthKm, so either the published link length or the parent's length counts.
            return rec.getLengthKm() > 0;
        }

    },

    RFC_Zero {
        @Override
        public boolean passed(HPMSTrafficSectionData rec) {
            return rec.rfc > 0;
        }
    };

    /**
     * Constants built with a number get this constructor and show their cutoff in descriptions.
     */
    private HPMSTrafficSectionDataQC(double cutoff) {
        this.CutoffValue = cutoff;
        this.hasCutoff = true;
    }

    private HPMSTrafficSectionDataQC(){
        this.CutoffValue = 0;
        this.hasCutoff = false;

    }

    @Override
    public String getId() {
        return this.name();
    }

    /**
     *  name with spaces, plus the cutoff value if there is one
     */
    @Override
    public String getDescription() {
        // For example, "K Factor Too High: cutoff value is 0.2".
        return this.name().replace('_', ' ') + (this.hasCutoff ? ": cutoff value is " + this.CutoffValue : "");
    }

    public final double CutoffValue;
    private final boolean hasCutoff;
    public abstract boolean passed(HPMSTrafficSectionData rec);

    public void edit(HPMSTrafficSectionData rec) {
    }

    /**
     * lists any qc that hpms record has failed
     * @param hpms section
     * @return list of fails
     */
    public final static List<HPMSTrafficSectionDataQC> getFails(HPMSTrafficSectionData hpms) {
        List<HPMSTrafficSectionDataQC> result = new ArrayList<HPMSTrafficSectionDataQC>();
        // Every check is run in declaration order, so the result list keeps that order.
        for(HPMSTrafficSectionDataQC dataQC: values()) {
            if(!dataQC.passed(hpms)) {
                result.add(dataQC);
            }
        }
        return result;
    }

    /**
     * ways why hpms record has failed
     *
     * @param hpms section
     * @return ways
     */
    public static String[] getFailsAsStrings(HPMSTrafficSectionData hpms) {
        List<HPMSTrafficSectionDataQC> qcFails = HPMSTrafficSectionDataQC.getFails(hpms);
        // Holds constant names such as "AADT_Zero", not descriptions.
        String[] result = new String[qcFails.size()];
        for(int i=0; i<result.length; i++)
        result[i] = qcFails.get(i).name();
        return result;
    }
}
