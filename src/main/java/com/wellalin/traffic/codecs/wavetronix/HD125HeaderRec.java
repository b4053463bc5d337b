package com.wellalin.traffic.codecs.wavetronix;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.filters.TrafficFileDecoder;

/**
 * Wavetronix HD 125 text file header record
 */
public class HD125HeaderRec implements TrafficFileDecoder.TrafficFileHeader {
    public String FileVersion;

    public class FirmwareVersion {
        public String DSP;
        public boolean Debug;
        public String Algo;
        public String FPGA;
        public String FPAA;
    }

    final public FirmwareVersion firmware = new FirmwareVersion();

    private String DATE;
    public String SERIALNUMBER, DESCRIPTION, LOCATION, ORIENTATION,
            NOTES, TIMESTAMP, FORMAT;

    /**
     * DATE is kept raw and parsed only on demand by getDate, so a malformed date fails there
     * rather than while reading the header.
     */
    public void setDATE(String value) {
        DATE = value;
    }

    @Override
    public String getStationID() {
        // DESCRIPTION serves as the station ID, so two files with the same description map to one
        // station.
        return DESCRIPTION;
    }

    /**
     * Yes, HD assumes metric or USC
     */
    @Override
    public boolean isMetricOrUSC() {
        return true;
    }

    /**
     * Parses date and converts to a timestamp in milliseconds
     *
     * @throws Exception
     */
    public long getDate() throws Exception {
        // Expects a full month name, e.g. "March 05, 2014"; a null DATE or another layout throws.
        return TimeUtils.simpleDateFormat("MMMM dd, yyyy").parse(DATE).getTime();
    }


}
