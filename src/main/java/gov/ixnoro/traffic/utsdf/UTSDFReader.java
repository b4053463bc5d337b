package gov.ixnoro.traffic.utsdf;

import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.TrafficFileDecoder;

import java.io.FileInputStream;

public class UTSDFReader extends TrafficFileDecoder
{

    public UTSDFReader()
    {
        super();

        super.getInfo().key = "utsdf";

        super.getInfo().setVendor(EquipmentVendor.IxnoRo);

        super.getInfo().setFormatAsBinary();
        super.getInfo().setChannel(1,16);

        super.getInfo().description = "IxnoRo UTSDF";
        super.getInfo().device = "NA";

        // Sets the default data types that can be produced by this reader.
        super.getInfo().dataTypes.setClassVolumeStandardProperties();
    }

    @Override
    public void doProduce(String fileName) throws Exception {
        // The buffer holds one day: 24 hours of 120 bytes each, 2880 in total.
        byte[] result = new byte[2880];
        int[] hourlytallies = new int[24];

        try (FileInputStream fis = new FileInputStream(fileName))
        {
            // A single read may fill less than the buffer, and any bytes left unfilled stay zero
            // and add nothing.
            fis.read(result);
        }

        for(int h = 0 ; h < 24 ; h++)
        {
            for(int i = 0 ; i < 120 ; i++)
            {
                int index = (h * 120) + i;
                // Bytes are read as unsigned, so values at or above 128 count in full and zeros
                // are skipped.
                if((result[index] & 0xFF) > 0)
                    hourlytallies[h] += result[index] & 0xFF;
            }
        }
    }
}
