/*
 * Decodes a binary file of fixed-length vehicle records. load reads blocks of the record's
 * fixedLength bytes while the stream reports bytes available. convert unpacks each block into an
 * R80_Individual_Vehicle_Record, and doProduce passes the list to the base class with channel-only
 * location binding.
 */
package com.wellalin.traffic.codecs.etg;

import com.wellalin.traffic.common.ByteUtils;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.TrafficFileDecoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LVDBinaryDecoder extends TrafficFileDecoder {

    public LVDBinaryDecoder() {
        super.getInfo().dataTypes.setWIMStandardProperties(false);
        super.getInfo().dataTypes.hasWeight = false;
        super.getInfo().key = "etg_lvd";
        super.getInfo().description = "Excel LVD Binary";
        super.getInfo().setVendor(EquipmentVendor.ETG);
        super.getInfo().device = "LVD";
        super.getInfo().setFormatAsBinary(); 
        super.getInfo().setChannel(1, 8);
    }

    @Override
    public int bytesPerDay(int ADT) {
        // Estimates storage at 21 bytes per vehicle, the block size convert reads from, which uses
        // positions 1 to 20.
        return 21 * ADT;
    }
    @Override
    public void doProduce(String original) throws Exception {
        File address = new File(original);
        
        List<R80_Individual_Vehicle_Record> recs = load(address);
        super.goForwardVehicleRecordBuilder(recs, TrafficFileDecoder.LocationBindingMethod.ChannelOnly);
    }
    
    public List<R80_Individual_Vehicle_Record> load(File address) throws IOException {
        List<R80_Individual_Vehicle_Record> result = new ArrayList<>();
        FileInputStream f = new FileInputStream(address);
        try {
            while(f.available() > 0) {
                R80_Individual_Vehicle_Record record = new R80_Individual_Vehicle_Record();
                byte[] b = new byte[record.fixedLength()];
                f.read(b);
                
                convert(b, record);
                result.add(record);
            }
        }
        finally {
            f.close();
        }
        
        return result;
    }

    private void convert(byte[] b, R80_Individual_Vehicle_Record result) {
        // Byte 0 is not read. RecordID passes bytes 4 down to 1, the reverse of file order, while
        // Length and Headway pass their two bytes in file order.
        result.RecordID = ByteUtils.convertMotorolaToIntel(b[4], b[3], b[2], b[1]);
        // Each one-byte field, from the date parts through the speed error, goes through
        // signedToUnsigned instead of being used as a signed Java byte.
        result.year = ByteUtils.signedToUnsigned(b[5]);
        result.month = ByteUtils.signedToUnsigned(b[6]);
        result.day = ByteUtils.signedToUnsigned(b[7]);
        result.hour = ByteUtils.signedToUnsigned(b[8]);    
        result.minute = ByteUtils.signedToUnsigned(b[9]);  
        result.second = ByteUtils.signedToUnsigned(b[10]);  
        result.Lane = ByteUtils.signedToUnsigned(b[11]);  
        result.Speed = ByteUtils.signedToUnsigned(b[12]);  
        result.Length = ByteUtils.convertMotorolaToIntel(b[13], b[14]);  
        result.Headway = ByteUtils.convertMotorolaToIntel(b[15], b[16]);  
        result.Axle_Class = ByteUtils.signedToUnsigned(b[17]);  
        result.Axles = ByteUtils.signedToUnsigned(b[18]);  
        result.Loop_Class = ByteUtils.signedToUnsigned(b[19]);  
        result.Speed_Error = ByteUtils.signedToUnsigned(b[20]); 
    }
}
