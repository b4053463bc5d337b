/*
 * Reads a delimited QC status file with a header row, builds a QC_Status record for each row and
 * hands it to a receiver until the rows run out or the receiver returns false. The second decode
 * wraps a filter data receiver in QC_Status_Converter.
 */
package gov.dorrira.traffic;

import com.wellalin.traffic.common.TimeFilterXMLWriter;
import com.ixnovia.io.DelimitedRecordSet;

import java.io.File;

public class QC_Status_Decoder {
    
    public interface QC_Status_Receiver {
        boolean receive(QC_Status rec) throws Exception;
    }
    
    class QC_Status {
        public String county_id; //E5	 For Cherokee County
        public int  site_id;   //2224 Site number
        public long begdate;   //7/23/08 9:25:00 0 Date/time of event
        public String	 status_raw;//	Broken Hwy
        public QC_Status_Enum status;
        
        /**
         * The raw text is kept for rule descriptions; the trimmed text must match a constant name
         * exactly, case included, or the status becomes unknown.
         */
        private void setStatus( String field){
            status_raw = field;
            try{
                status = QC_Status_Enum.valueOf(status_raw.trim());
            }
            catch(Exception ex){
                status = QC_Status_Enum.unknown;
            }
        }
    }

    public void decode(File file, QC_Status_Receiver receiver) throws Exception {
        DelimitedRecordSet reader = new DelimitedRecordSet();
        reader.setColumnheadings(true);
        reader.load(file);
        // Column 2 holds the event date and time; columns are read by position as county, site,
        // date, status.
        reader.getField(2).setDateFormat("M/d/yyyy HH:m:s");
        try{
            while(true){
                if (reader.next() <= 0)
                    break;
                QC_Status record = new QC_Status();
                int field = 0;
                record.county_id  = reader.getString(field++);
                record.site_id    = reader.getInt(field++);
                record.begdate     = reader.getDate(field++).getTime();
                record.setStatus(reader.getString(field++));
                if (!receiver.receive(record))
                    break;
            }
        }
        finally{
            // The reader is closed whether the loop ends at the last row, at the receiver's
            // request, or by an exception.
            reader.close();
        }
    }
    
    public void decode(File file, String volTF, TimeFilterXMLWriter.ReceiveFilterData receiver) throws Exception {
        QC_Status_Converter wcSC = new QC_Status_Converter(receiver, volTF);
        decode( file, wcSC);
    }
    
}
