/*
 * Turns each decoded QC status row that is not GOOD into a one-day station time filter rule and
 * passes it on to a filter data receiver.
 */
package gov.dorrira.traffic;

import com.wellalin.traffic.common.TimeFilterDayRule;
import com.wellalin.traffic.common.TimeFilterGroupLevel;
import com.wellalin.traffic.common.TimeFilterXMLWriter;

class QC_Status_Converter implements QC_Status_Decoder.QC_Status_Receiver {
    private TimeFilterXMLWriter.ReceiveFilterData receiver;
    private String tfID;
    
    protected QC_Status_Converter(TimeFilterXMLWriter.ReceiveFilterData receiver, String tfName){
        this.receiver = receiver;
        this.tfID = tfName;
    }
    
    /**
     * Digits map to 0 to 9 and letters from 'A' upward map to 10 and above, e.g. 'E' gives 14.
     */
    private int convertBase25(char wtfID){
        if (wtfID <= '9')
            return wtfID -'0';
        return 10 + wtfID - 'A';
    }
    
    private int convertCountyID(char DigitHigh, char DigitLow){
        // Two base-25 digits, high digit first: "E5" gives 25*14 + 5 = 355.
        return 25 * convertBase25(DigitHigh) + convertBase25(DigitLow);
    }
    
    /**
     * GOOD rows are skipped by returning true so the decoder keeps reading; for any other row the
     * decoder stops only if the receiver returns true.
     */
    public boolean receive(QC_Status_Decoder.QC_Status rec) throws Exception {
        if (rec.status == QC_Status_Enum.GOOD)
            return true;
        TimeFilterDayRule rule = new TimeFilterDayRule();
        GaDOTPeekHeaderReader.GaDOTPeekHeaderNumber phn = new GaDOTPeekHeaderReader.GaDOTPeekHeaderNumber();
        phn.fipsCountyCode = convertCountyID(rec.county_id.charAt(0), rec.county_id.charAt(1));
        phn.TCNumber = rec.site_id;
        rule.setObjectId(GaDOTStationIdentification.toATRStationID( phn));
        rule.setFilterGroup(tfID, TimeFilterGroupLevel.STATION);
        rule.setDay(rec.begdate, 1);
        rule.setDescription(rec.status_raw);
        return ! receiver.receive(rule);
    }
}
