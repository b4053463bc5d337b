/*
 * Supplies station file codecs: a single reader definition backed by JackAndAnnieStationReader
 * with no writer class, and no writers.
 */
package gov.obnera.traffic;

import com.wellalin.traffic.CustomStationFileIO;
import com.wellalin.traffic.common.StationCodecDefinition;

public class ObneRaStationFileIO implements CustomStationFileIO {
    public ObneRaStationFileIO() {
    }

    public StationCodecDefinition [] getReaders() throws Exception {
        StationCodecDefinition[] result = new StationCodecDefinition[1];

        StationCodecDefinition jackAndAnnie = new StationCodecDefinition();
        jackAndAnnie.setReaderAndWriterClass(JackAndAnnieStationReader.class.getName(), null);

        result[0]= jackAndAnnie;
        return result;
    }

    public StationCodecDefinition [] getWriters() throws Exception {
        // Returns an empty array rather than null.
        return new StationCodecDefinition[] {};
    }
}
