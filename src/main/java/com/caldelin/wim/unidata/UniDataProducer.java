/*
 * Decodes UniData regular files into hourly WimnetTally objects for one channel. The site's
 * logging positions are first mapped from channel to location ID, and the header names the
 * channel. Each data line starts with a timestamp followed by up to twelve volumes, one per hour.
 * Each volume is forwarded as its own tally, timed at the line's timestamp plus one hour per
 * preceding value.
 */
package com.caldelin.wim.unidata;

import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.LoggingPositionList;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.TrafficFileDecoder;

import java.io.BufferedReader;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

public class UniDataProducer extends TrafficFileDecoder
{
    private SimpleDateFormat sdf = null;
    /**
     * Filled on each doProduce call from the site's logging positions, keyed by channel number.
     */
    private HashMap<Integer, Integer> channelLocMap = new HashMap<Integer, Integer>();

    public UniDataProducer()
    {
        sdf = UniDataUtils.newRegularSDF();
        super.getInfo().dataTypes.setClassVolumeStandardProperties();
        super.getInfo().key = "udreg";
        super.getInfo().description = "Unidata regular";
        super.getInfo().setVendor(EquipmentVendor.MRWA);
        super.getInfo().device = "Unidata";
        super.getInfo().setFormatAsText(true);
        super.getInfo().setChannel(1, 8);
    }

    @Override
    public void doProduce(String address) throws Exception
    {
        LoggingPositionList lps = getSite().getLoggingPositions();

        for (int i = 0; i < lps.size(); i++)
        {
            LoggingPosition lp = lps.getPosition(i);
            channelLocMap.put(lp.getChannel(), lp.getId());
        }

        BufferedReader br = new BufferedReader(new FileReader(address));

        String line = br.readLine();
        // Characters 6 to 8 of the header hold the channel number.
        int channel = Integer.parseInt(line.substring(6, 9).trim());
        // A channel with no logging position gives null, and unboxing it to int throws
        // NullPointerException.
        int locid = channelLocMap.get(channel);
        
        for (line = br.readLine(); line != null && !line.startsWith("*END"); line = br.readLine())
        {
            // The first 11 characters are the "yyMMdd HHmm" timestamp; the values start after one
            // more separator character.
            String time = line.substring(0, 11);

            // A fresh calendar for each line, so the hour count restarts from each line's own
            // timestamp.
            GregorianCalendar gc = new GregorianCalendar();
            gc.setTime(sdf.parse(time));

            line = line.substring(12);

            // A short or non-numeric field makes substring or parseInt throw, which ends that line
            // only; volumes already forwarded stay sent, and reading carries on with the next
            // line.
            try
            {
                // Each line holds up to twelve hourly volumes in 6-character fields (a separator
                // and 5 characters), and the time advances one hour per value.
                for (int i = 0; i < 12; i++)
                {
                    WimnetTally tally = new WimnetTally();
                    int vehicles = Integer.parseInt(line.substring(0, 5).trim());
                    tally.setVehCount(vehicles);
                    tally.setLocId(locid);
                    tally.setTime(gc.getTime().getTime());

                    forward(tally);
                    gc.add(Calendar.HOUR, 1);

                    line = line.substring(6);
                }
            }
            catch (Exception ex)
            {
                // fewer than 12 values on this line
            }
        }

        br.close();
    }
}
