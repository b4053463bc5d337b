/*
 * Writes HPMS traffic section records as one delimited MIRE row each, overriding the header, row
 * formatting and row parsing of the base traffic file class. A row holds the station and LRS
 * identifiers, the kilometre bounds and seventeen element values from MIREDataElements, with
 * numbers formatted to three decimals and NaN left empty. Reading a row back restores only the two
 * identifiers.
 */
package gov.selvovan.mire;

import com.ixnovia.io.DelimitedRecordSet;

import gov.selvovan.hpms.HPMSTrafficSectionData;
import gov.selvovan.hpms.HPMSTrafficSectionDataQC;
import gov.selvovan.hpms.WellalinHPMSTrafficFile;

import java.text.DecimalFormat;

public class MIRETrafficFile extends WellalinHPMSTrafficFile {
    
    /**
     * Fixed three decimals give every numeric column the same precision, so 1234.5 prints as
     * 1234.500.
     */
    private DecimalFormat df3 = new DecimalFormat("0.000");      
    
    @Override
    protected String[] getHeader() {
           // The column order must match toStrings: four location columns, then one column for
           // each element from E_079 to E_096 except E_091, 21 names in all.
           return new String[]{
                "stationid", "sectionid", "section_startkm", "section_endkm"
                ,"AADT", "Year", "AADT_Escalation", "AADT_Single_Unit", "AADT_Combination", "AADTT"
                   ,"eds_exp", "bike_exp", "AADT_MCycle", "AADT_Peak", "K_Factor"
                ,"Dir_Factor", "Speed_Limit", "Truck_Speed_Limit", "Night_Speed_Limit", "85th_Pct_Speed"
                   ,"Mean_Speed"
        };        
    }

    @Override
    protected String[] toStrings(HPMSTrafficSectionData rec, Iterable<HPMSTrafficSectionDataQC> qcFlags) {
        StringBuilder result = new StringBuilder();                
        // The first field has no delimiter before it; append puts the delimiter ahead of every
        // later value.
        result.append(rec.getStationID());
        result.append(options.DELIM);              
        // The LRS id is written as text after an explicit delimiter, so it skips number
        // formatting.
        result.append(rec.getLRSID());        
        append(result, rec.getKm_Start());  
        append(result, rec.getKm_End());                       
        append(result, MIREDataElements.E_079.getValue(rec));
        append(result, MIREDataElements.E_080.getValue(rec));
        append(result, MIREDataElements.E_081.getValue(rec));
        append(result, MIREDataElements.E_082.getValue(rec));
        append(result, MIREDataElements.E_083.getValue(rec));
        append(result, MIREDataElements.E_084.getValue(rec));  
        append(result, MIREDataElements.E_085.getValue(rec));
        append(result, MIREDataElements.E_086.getValue(rec));    
        append(result, MIREDataElements.E_087.getValue(rec));
        append(result, MIREDataElements.E_088.getValue(rec));
        append(result, MIREDataElements.E_089.getValue(rec));
        append(result, MIREDataElements.E_090.getValue(rec));  
        // E_091 is skipped, matching the header, which has no column for it.
        append(result, MIREDataElements.E_092.getValue(rec)); 
        append(result, MIREDataElements.E_093.getValue(rec));
        append(result, MIREDataElements.E_094.getValue(rec)); 
        append(result, MIREDataElements.E_095.getValue(rec)); 
        append(result, MIREDataElements.E_096.getValue(rec));
        // The whole row is built into one string, so the returned array holds one element.
        return new String[] {result.toString()};           
    }
    
    // writes a delimiter and the value, leaving the field empty for NaN
    private void append(StringBuilder result, double value) {
        // For example, 0.1 becomes 0.100, and NaN leaves an empty field between two delimiters.
        String data = Double.isNaN(value) ? "" :  df3.format(value);                
        result.append(options.DELIM);
        result.append(data);         
    }
       
    @Override
     protected HPMSTrafficSectionData toData(DelimitedRecordSet dr) throws Exception {
        // Only columns 0 and 1 are read, so the kilometre bounds and element values in a file are
        // not restored.
        HPMSTrafficSectionData result = new HPMSTrafficSectionData();
           result.setStationID(dr.getString(0));
           result.setLRSID(dr.getString(1));        
        return result;
     }        
    
}
