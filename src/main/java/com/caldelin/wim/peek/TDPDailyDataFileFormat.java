/*
 * Describes the Peek TDP decoder by filling the inherited info with key, description and device.
 * It then registers two switches: an enumerated 'H' format variation and a boolean 'B' time-bounds
 * check that is off by default.
 */
package com.caldelin.wim.peek;

import com.wellalin.traffic.filters.DecoderConfigurationSwitch;

public class TDPDailyDataFileFormat extends PEEKBinaryReader {

  public TDPDailyDataFileFormat() {
    super.getInfo().key = "peek_txt1";
    super.getInfo().description = "Peek TDP";
    super.getInfo().device = "Various";
    // Option keys are the ClientHeaderType constant names in declaration order, so a new constant
    // adds a format choice.
    ClientHeaderType[] headerTypes = ClientHeaderType.values();
    String[] enumeratedKeys = new String[headerTypes.length];
    for (int i = 0; i < headerTypes.length; i++) {
      enumeratedKeys[i] = headerTypes[i].name();
    }
    DecoderConfigurationSwitch formatSwitch =
        DecoderConfigurationSwitch.createAsEnumerated('H', enumeratedKeys, null);
    formatSwitch.heading = "Format variation";
    formatSwitch.description = "Some states have variations to the standard format";
    formatSwitch.algorithm = "Depends on the option";
    super.getInfo().addDecoderSwitch(formatSwitch);
    DecoderConfigurationSwitch boundTimes =
        DecoderConfigurationSwitch.createAsBoolean("B", false);
    boundTimes.heading = "Check the time bounds";
    boundTimes.description =
        "Check to see if the tally records fall within the start and end dates in the header";
    super.getInfo().addDecoderSwitch(boundTimes);
  }

  /**
   * Fixed to false and final, so subclasses cannot change it.
   */
  @Override
  protected final boolean BIN_or_PRN() {
    return false;
  }
}
