/*
 * Names the output file from the site's client id and the calendar date of the period's end time,
 * in the form id_year_MM_DD.RSA.
 */
package org.bralevan.wimnet;

import com.wellalin.traffic.common.FileNamingConvention;
import com.wellalin.traffic.common.TimeUtils;

import java.util.GregorianCalendar;

public class BRALEVANFilename extends FileNamingConvention {

    @Override
    public String getFilename() throws Exception {
        
        final GregorianCalendar gc = TimeUtils.newCalendar(this.getToDate());
        
        final String clientID = getSite().getClientID();
        final int year = gc.get(GregorianCalendar.YEAR);
        // Calendar months count from zero, so one is added to get 1 to 12.
        final int month = gc.get(GregorianCalendar.MONTH)+1;
        final int day = gc.get(GregorianCalendar.DAY_OF_MONTH);        
        
        return _createBRALEVANFilename(clientID, year,month,day);
    }
    
    public String _createBRALEVANFilename(final String siteId, final int year, final int month, final int day) {
         final StringBuilder sb = new StringBuilder();
        
        sb.append(siteId);
        sb.append('_').append(year).append('_');
        // Month and day are zero-padded to two digits while the year is written as is; e.g. month
        // 3 and day 7 become _03_07.
        if (month<10) {
            sb.append('0');
        }
        sb.append(month);
        sb.append('_');
        if (day < 10) {
            sb.append('0');
        }
        sb.append(day);
        sb.append('.');
        sb.append("RSA");
        
        return sb.toString();
    }
}
