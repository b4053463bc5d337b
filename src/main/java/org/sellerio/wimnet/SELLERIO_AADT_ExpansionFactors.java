/*
 * Copies seasonal and daily factors from a traffic factor set into these expansion factors and,
 * when asked, copies one vehicle class's monthly axle correction factors as well.
 */
package org.sellerio.wimnet;

import com.wellalin.traffic.common.TrafficFactorSet;

import solvedex.traffic.formats.operators.AADT_ExpansionFactors;

public class SELLERIO_AADT_ExpansionFactors extends AADT_ExpansionFactors
{
    public void setMonthAndDay(TrafficFactorSet profile, boolean useACF, int rfc) throws Exception
    {
        for(int month=0; month<12; month++)
            month_factors[month].factorValue=profile.getSeasonalFactors().getValue(month);
        for(int i=0; i<7; i++)
        {
            day_factors[i]=profile.getDailyFactors().getValue(i);
        }

        // A failure while reading correction factors is swallowed, which keeps the month and day
        // factors and any corrections already copied.
        try
        {
            if(useACF)
            {
                for(int month=0; month<12; month++)
                {
                    double acfAsPair = profile.getClassFactors(rfc, month).getACF().getACFAsPairs();
                    // A zero value leaves that month's existing correction in place.
                    if(acfAsPair !=0.0)
                        this.month_factors[month].axleCorrectionFactor=acfAsPair;
                }
            }
        }
        catch (Exception ex)
        {

        }
    }
}
