/*
 * Reads a binary count file: a fixed 1152-byte header, then repeated blocks holding one fixed-size
 * record per channel. load parses the header, calls the onReadHeader hook, and can then read the
 * body. Each record is handed to the subclass's convert, which turns its 16-bit bins into
 * WimnetTally objects stamped with a shared calendar. After each block the calendar moves on by as
 * many hours as channel 0 produced tallies. Subclasses supply the header data type through getKey
 * and the bin interpretation through convert. doProduce forwards the tallies only after the whole
 * file is loaded.
 */
package com.caldelin.wim.goldenriver;

import com.wellalin.traffic.common.ByteUtils;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.TrafficFileDecoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public abstract class Marksman660_BinaryReader extends TrafficFileDecoder {


    public Marksman660_BinaryReader() {
        super.getInfo().dataTypes.setClassVolumeStandardProperties();
        super.getInfo().setVendor(EquipmentVendor.GoldenRiver);
        super.getInfo().device = "Marksman 660";
        super.getInfo().setFormatAsBinary();
        // Declares channels 1 to 4.
        super.getInfo().setChannel(1,4);
    }

    /**
     * Override and adjust for 1-based indexing
     */
    @Override public final int getLocIdFromChannel(int channelid) throws Exception {return super.getLocIdFromChannel(channelid + 1);}

    /**
     * Delegates to doProduce and adds no behaviour of its own.
     */
    public final void readAll(String filename) throws Exception {doProduce(filename);}

    @Override public void doProduce(String filename) throws Exception {
        final Marksman660Data data = load(new File(filename), true);
        for(WimnetTally tly: data.tlys) {
            forward(tly);
        }
    }

    /**
     * With readBody false only the header is parsed and the hook is called, leaving body and tlys
     * empty. The stream is closed in every case.
     */
    public Marksman660Data load(File filename, boolean readBody) throws Exception {
        final Marksman660Data result = new Marksman660Data();
        final FileInputStream fis = new FileInputStream(filename);
        try {
            result.header = readHeader(fis);
            onReadHeader(result.header);
            if (readBody) readAll(fis, result);
        } finally {
            fis.close();
        }
        return result;
    }

    /**
     * Record size comes from the header: binsPerChannel 16-bit values, so twice that many bytes.
     */
    private Marksman660BinRec createRec(MarksmanHeaderRec header) {
        return new Marksman660BinRec(
            header.b1.getNumberOfBins(header), 
            header.b2.getNumberOfBins(header), 
            header.getNumberOfBinsPerChannel());
    }

    private void readAll(InputStream in, Marksman660Data result) throws Exception {
        int minute = result.header.from[4];
        int hour = result.header.from[3];
        minute = 0;
        // The start comes from the header's from array: index 2 is the year, index 1 the one-based
        // month (shifted to Calendar's zero-based month), index 0 the day and index 3 the hour.
        // Minute, second and millisecond start at zero.
        GregorianCalendar gc = TimeUtils.newCalendar(
                result.header.from[2], result.header.from[1] -1, result.header.from[0], hour,minute,0,0);
        // Each pass reads one record for every channel. A file ending partway through a block
        // still yields records, and those records hold whatever bytes were read.
        while(in.available() > 0) {
            int tallies = 0;
            for(int channel=0;channel<result.header.numChannels(); channel++) {
                final Marksman660BinRec bin = createRec(result.header);
                readRec(in, channel, bin);
                result.body.add(bin);
                WimnetTally[] tlys = this.convert(bin, gc);
                for(WimnetTally wt: tlys) {
                    result.tlys.add(wt);
                }
                // Only channel 0's count moves the clock. CNT with 24 bins moves it 24 hours per
                // block, while readers that return a single tally move it one hour.
                if (channel == 0) tallies = tlys.length;
            }
            gc.add(Calendar.HOUR_OF_DAY, tallies);
        }
    }

    protected abstract void onReadHeader(MarksmanHeaderRec header) throws Exception;

    public abstract MarksmanHeaderDataType getKey();

    public abstract WimnetTally[] convert(Marksman660BinRec rec, GregorianCalendar gc) throws Exception;


    public static class Marksman660Data {
        public MarksmanHeaderRec header;
        public final List<Marksman660BinRec> body = new ArrayList<Marksman660BinRec>();
        public final List<WimnetTally> tlys = new ArrayList<WimnetTally>();
    }

    public MarksmanHeaderRec readHeader(InputStream in) throws Exception {
        // A single read of 1152 bytes. Fields are then taken from fixed offsets in this buffer.
        byte[] data = new byte[1152];
        in.read(data);
        return toHeader(data);
    }

    public MarksmanHeaderRec toHeader(byte[] data) {
        final MarksmanHeaderRec result = new MarksmanHeaderRec(getKey());
        byte[] dest = new byte[8];
        System.arraycopy(data, 133, dest, 0, dest.length);
        // Bytes become text with the platform default charset. Site ID and site name are not
        // trimmed, so padding stays in them.
        result.siteId = new String(dest);

        dest = new byte[18];
        System.arraycopy(data, 153, dest, 0, dest.length);
        result.siteName = new String(dest);

        dest = new byte[8];
        System.arraycopy(data, 173, dest, 0, dest.length);
        String siteDirection = new String(dest);

        dest = new byte[8];
        System.arraycopy(data, 181, dest, 0, dest.length);
        result.instrumentSerial = new String(dest).trim();

        dest = new byte[6];
        System.arraycopy(data, 343, dest, 0, dest.length);
        result.gridRef = new String(dest).trim();

        // The channel count is the byte at 381. Channel i's five-byte name starts at 303 + 5i, so
        // channel 2 covers bytes 313 to 317.
        result.setChannels(data[381]);
        for(int i=0; i < result.numChannels(); i++) {
            dest = new byte[5];
            System.arraycopy(data, 303 + i*dest.length, dest, 0, dest.length);
            result.channels[i].name = new String(dest).trim();
            result.channels[i].heading = GR_TextHeaderRec.ChannelHeading.getHeadingCode( result.channels[i].name );
        }

        for(int i=0; i < result.from.length; i++) {
            // Each value is a two-byte pair. from[i] uses bytes 199+2i and 200+2i, so from[4]
            // reads 207 and 208. to[] follows the same pattern from byte 213.
            result.from[i] = ByteUtils.convertMotorolaToIntel(data[200 + 2*i], data[199+2*i]);
        }
        for(int i=0; i < result.to.length; i++) {
            result.to[i] = ByteUtils.convertMotorolaToIntel(data[214 + 2*i], data[213+2*i]);
        }

        return result;
    }

    private final void readRec(InputStream in, int channel, Marksman660BinRec result) throws Exception {
        result.channel = channel;
        // Fills the record with one read call and stores the zero-based channel index the caller
        // passed.
        in.read(result.thedata);
    }

    /**
     * Reads only the header, enough to size the station by channel count and set client ID and
     * road.
     */
    @Override public TrafficMonitoringStation createStation(File file) throws Exception {
        final FileInputStream fis = new FileInputStream(file);
        try {
            final MarksmanHeaderRec header = readHeader(fis);
            TrafficMonitoringStation result = new TrafficMonitoringStation(header.numChannels());
            result.setClientID(header.siteId);
            result.setRoad(header.siteName);
            return result;
        } finally {
            fis.close();
        }
    }

}
