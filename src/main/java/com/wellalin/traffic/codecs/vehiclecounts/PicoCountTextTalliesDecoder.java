/*
 * Decodes hourly class tallies from the same PicoCount text format, reusing the parent's header
 * reading but starting the data block at the "Date/Time" column line. Each later line long enough
 * to hold a time becomes a PicoCountTally with per-class counts and a total. goForward wraps each
 * tally in a one-channel HourlyTallyRecord on lane 1 with the header's direction and forwards the
 * list bound by direction and lane.
 */
package com.wellalin.traffic.codecs.vehiclecounts;

import com.wellalin.traffic.common.HourlyTallyRecord;
import com.wellalin.traffic.common.LanePurpose;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.TrafficFileDecoder;
import com.wellalin.traffic.processor.SimpleFileIdentifier;
import com.wellalin.traffic.processor.SiteFromFileIdentifier;
import com.ixnovia.io.StringTool;

import java.io.File;
import java.io.LineNumberReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class PicoCountTextTalliesDecoder extends PicoCountTextDecoder {

  private final SimpleDateFormat sdfTly_US;

  public PicoCountTextTalliesDecoder() {
    super.getInfo().dataTypes.setClassVolumeStandardProperties();
    super.getInfo().key = "pc_picotxt2";
    super.getInfo().description = "PicoCount Tallies";
    // Tally times are month-first to the minute, with no seconds, so parseTally reads only the
    // first 16 characters.
    this.sdfTly_US = TimeUtils.simpleDateFormat("MM/dd/yyyy HH:mm");
  }

  @Override
  protected boolean isDataBlockHeader(String line) {
    return line.contains("Date/Time");
  }

  @Override
  protected void goForward(PicoCountFile pico, File rawFile) throws Exception {
    //restructure tallies
    int lane = 1;
    List<HourlyTallyRecord> tallies = new ArrayList<HourlyTallyRecord>();
    for (PicoCountFile.PicoCountTally tly : pico.tallies) {
      HourlyTallyRecord htr = new HourlyTallyRecord(tly.time, new int[]{0}, 60);
      HourlyTallyRecord.HourlyChannelTally hct = htr.getHourlyChannelTally(0);
      hct.setDirection(pico.header.getDirection(), -1, LanePurpose.mainlane);
      hct.setLane(lane);
      WimnetTally wimnetTally = hct.getHourlySummary();
      // Class counts and the total are copied separately; the total is not recomputed from the
      // classes.
      wimnetTally.setVehClassCounts(tly.classes, 1);
      wimnetTally.setVehCount(tly.total);
      tallies.add(htr);
    }
    super.goForward(tallies, TrafficFileDecoder.LocationBindingMethod.DirAndLane);
  }

  @Override
  protected void loadBody(LineNumberReader reader, PicoCountFile result) throws Exception {
    while (reader.ready()) {
      String line = reader.readLine();
      // Skip blank lines and short lines such as footers whose first field cannot hold a time.
      if (line == null) {
        continue;
      }
      int comma = line.indexOf(',');
      // The first field (the whole line when it has no comma) must be at least 16 characters,
      // since parseTally cuts the time from it; a footer such as "Total,..." is skipped.
      if ((comma < 0 ? line.length() : comma) < 16) {
        continue;
      }
      PicoCountFile.PicoCountTally rec = parseTally(line, result.header);
      result.tallies.add(rec);
    }
  }

  private PicoCountFile.PicoCountTally parseTally(String line, PicoCountHeader header) throws Exception {
    String[] fields = StringTool.split(line, ',');
    // Fields 1 to N hold the class counts for the header's N classes; the total always comes from
    // the last field, whatever N is.
    PicoCountFile.PicoCountTally result = new PicoCountFile.PicoCountTally(header.getNumberOfClasses());
    String time = fields[0].substring(0, 16);
    result.time = sdfTly_US.parse(time).getTime();
    for (int i = 0; i < result.classes.length; i++) {
      result.classes[i] = Integer.parseInt(fields[i + 1]);
    }
    result.total = Integer.parseInt(fields[fields.length - 1]);
    return result;
  }

  @Override
  public SiteFromFileIdentifier getNativeFileIdentifier() {
    return new Station_DirIdentifier();
  }

  class Station_DirIdentifier extends SimpleFileIdentifier {

    public Station_DirIdentifier() {
      super(false, 7, 8);
    }
  }
}
