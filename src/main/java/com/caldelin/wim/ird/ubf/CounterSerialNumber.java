/*
 * Reads the counter's serial number from a fixed 31-byte block: a 20-byte text field then an
 * 11-byte field kept as text in unused. toString returns only the serial.
 */
package com.caldelin.wim.ird.ubf;

import java.io.RandomAccessFile;

public class CounterSerialNumber extends UniversalBinSetupRecord {

    public String serialValue;
    public String unused;
    
    public CounterSerialNumber(TCCStationHeader stationSetup) {
        super(EnumRecordType.COUNTER_SERIAL_NUMBER, stationSetup);
    }
    
    @Override
    public String toString() {
        return serialValue;
    }

    @Override
    public void read(RandomAccessFile raf) throws Exception {
        // 20 bytes of serial plus 11 trailing bytes; both are decoded with readBlockAsString and
        // the same false flag.
        byte[] data = new byte[20 + 11];
        int pointer = 0;
        raf.read(data);

        serialValue = readBlockAsString(data, pointer, 20, false);
        pointer += 20;

        unused = readBlockAsString(data, pointer, 11, false);
        pointer += 11;
    }
}
