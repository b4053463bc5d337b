/*
 * Decodes per-lane UniData text files into hourly tallies. The header line gives the sub-period
 * length, and each data line gives a timestamp and four lane volumes. A UniDataByLaneHourlyTally
 * gathers these until a lane's hour is complete; forward then builds a WimnetTally for that lane
 * and clears it. Reading stops at end of file or at a line starting with *END.
 */
package com.caldelin.wim.unidata;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.TrafficFileDecoder;

import java.io.BufferedReader;
import java.io.FileReader;
import java.text.SimpleDateFormat;

public class UniDataByLaneProducer extends TrafficFileDecoder
{
    private SimpleDateFormat sdf = null;

    public UniDataByLaneProducer()
    {
        sdf = UniDataUtils.newByLaneSDF();
        super.getInfo().dataTypes.setClassVolumeStandardProperties();
        super.getInfo().key = "udlane";
        super.getInfo().description = "Unidata lane files";
        super.getInfo().setVendor(EquipmentVendor.MRWA);
        super.getInfo().device = "Unidata";
        super.getInfo().setFormatAsText(true);
        super.getInfo().setChannel(1, 8);
    }

    @Override
    public void doProduce(String address) throws Exception
    {
        final int NUM_LANES = 4;

        BufferedReader br = new BufferedReader(new FileReader(address));
        String line = br.readLine();

        // Columns 24 and 25 of the header hold the sub-period length in minutes; the header line
        // must be present, because a null line cannot be cut.
        UniDataByLaneHourlyTally tly = new UniDataByLaneHourlyTally(NUM_LANES, Integer.parseInt(line.substring(24, 26).trim()));

        for (line = br.readLine(); line != null && !line.startsWith("*END"); line = br.readLine())
        {
            String time = line.substring(0, 16);
            
            // Every line overwrites this shared time, so when a lane completes it holds the stamp
            // of the hour's last line.
            tly.time = sdf.parse(time).getTime();

            int minutes = Integer.parseInt(time.substring(time.length() - 2));

            for (int i = 1; i < NUM_LANES + 1; i++)
            {
                // Each lane's volume sits in a five-character slot after the 16-character
                // timestamp, the number being its last four characters: lane 1 is read from
                // characters 21 to 24 and lane 2 from 26 to 29.
                String laneVol = line.substring(16 + (i * 5), 20 + (i * 5)).trim();
                boolean shouldSend = tly.addVolume(i - 1, minutes, Integer.parseInt(laneVol));

                if (shouldSend)
                {
                    forward(tly, i - 1);
                }
            }
        }

        br.close();
    }

    private void forward(UniDataByLaneHourlyTally tly, int channel) throws Exception
    {
        WimnetTally tally = new WimnetTally();
        // Lines are stamped at the end of their interval, so subtracting one hour gives the start
        // of the hour; a last line at 09:00 yields a tally at 08:00.
        tally.setTime(tly.time - TimeUtils.MSEC_IN_HOUR);
        // Channels are numbered from 1, while lanes in the hourly tally are indexed from 0.
        tally.setLocId(getLocIdFromChannel(channel + 1));
        tally.setVehCount(tly.getVolume(channel));
        int[] subVols = new int[tly.intervals];
        for (int i = 0; i < tly.intervals; i++)
        {
            subVols[i] = tly.getVolume(channel, i);
        }
        tally.setSubPeriodVolumeSummaries(subVols);
        forward(tally);

        // Cleared after forwarding so the lane's next hour starts from zeros.
        tly.clear(channel);
    }
}
