/*
 * Decoder that reads a binary V2 traffic file, loose or inside a zip, through
 * ViperBinary2NativeDecoder into a ViperBinary2FileData. It then turns each lane packet into a
 * Vehicle and passes the list on with goForward. load picks the source by file extension, and
 * toVehicles and toVehicle do the unit conversion. The metadata methods reuse load without vehicle
 * data so that only the header is read. Station and date come from the file's location and name
 * rather than from its contents.
 */
package com.caldelin.wim.viper.decoder2;

import com.caldelin.wim.viper.ViperFileName;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.MetaDataFieldList;
import com.wellalin.traffic.filters.MetaDataKeyFieldEnum;
import com.wellalin.traffic.filters.TrafficFileDecoder;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ViperBinary2 extends TrafficFileDecoder {

    /**
     * Registers the decoder's key, description, binary format and temperature support with the
     * base decoder info, along with the class used to interpret validity codes.
     */
    public ViperBinary2() {
        super.getInfo().key = "viper_b2";
        super.getInfo().dataTypes.setWIMStandardProperties(false);
        super.getInfo().setFormatAsBinary();
        super.getInfo().description = "VWIM Bin V2";
        super.getInfo().canExtractTabularMetaData = true;
        super.getInfo().setVendor(EquipmentVendor.AppliedTraffic);
        super.getInfo().device = "ViperWIM";
        super.getInfo().vendorCodeClassname = ViperBinary2ValidityCode.class.getName();
        super.getInfo().dataTypes.hasTemperature = true;
        super.getInfo().setChannel(1, 8);
    }

    @Override
    public void doProduce(String address) throws Exception {
        // Vehicle data is requested here, unlike on the metadata path, because every packet is
        // converted.
        final ViperBinary2FileData fileData = load(new File(address), true);

        List<Vehicle> vehicles = toVehicles(fileData.laneVehicles);

        super.goForward(vehicles);
    }

    public ViperBinary2FileData load(File file, boolean readVehData) throws Exception {
        ViperBinary2FileData fileData = null;

        ViperFileName fileName = new ViperFileName(file);

        // Both zip and vbv2c extensions are treated as archives; any other extension is handed to
        // the native decoder as a plain file.
        if (fileName.EXT == ViperFileName.ExtType.zip || fileName.EXT == ViperFileName.ExtType.vbv2c) {
            fileData = loadZip(file, readVehData);
        } else {
            ViperBinary2NativeDecoder loader = new ViperBinary2NativeDecoder();
            fileData = loader.load(file, readVehData);
        }
        return fileData;
    }

    @Override
    public String getStationId(File f) {
        // The station id is the name of the directory holding the file.
        return f.getParentFile().getName();
    }

    @Override
    public long getDate(File f) {
        ViperFileName vfn = new ViperFileName(f);
        return vfn.getTimeInMillis();
    }

    /**
     * Decodes the first entry of a compressed file; an empty archive gives empty data.
     */
    private ViperBinary2FileData loadZip(File infF, boolean readVehData) throws Exception {

        ViperBinary2FileData result = new ViperBinary2FileData();
        ViperBinary2NativeDecoder loader = new ViperBinary2NativeDecoder();
        ZipFile zf = new ZipFile(infF);

        try {
            Enumeration< ? extends ZipEntry> it = zf.entries();
            if (!it.hasMoreElements()) {
                return result;
            }
            ZipEntry ze = it.nextElement();

            // Only the first entry is decoded, into the result created above. zf is closed in the
            // finally block even if decoding throws.
            loader.load(zf.getInputStream(ze), readVehData, result);

        } finally {
            zf.close();
            zf = null;
        }
        return result;
    }

    public List<Vehicle> toVehicles(Iterable<LaneVBV> laneVehicles) throws Exception {
        ArrayList<Vehicle> result = new ArrayList<Vehicle>();
        // Produces one Vehicle per packet in iteration order; each packet must have baseVehicle
        // set.
        for (LaneVBV baseVeh : laneVehicles) {
            result.add(toVehicle(baseVeh));
        }
        return result;
    }

    public static Vehicle toVehicle(LaneVBV laneVeh) throws Exception {
        ViperBinary2BaseVehicle veh = laneVeh.baseVehicle;

        Vehicle result = new Vehicle(veh.AxleWeights.length);
        result.setChannel(laneVeh.Lane);
        result.setTime(veh.Time);
        result.setTemperatureSurface(veh.Temperature);
        result.setVehicleClass(veh.ClassIndex);
        result.setVehicleClass2(veh.ClassSubIndex);
        result.setVendorstatus(veh.ValidityCode);

        result.setId(veh.SerialNumber);
        // Speed converts cm/s to km/h, so 2500 gives 90.0, and length converts cm to metres, so
        // 1850 gives 18.5.
        result.setSpeed((double) veh.Speed * 0.036);

        result.setLength((double) veh.ChassisLength / 100.0);

        // Axle masses are divided by 1000, so 8000 gives 8.0. Axle 0 gets no spacing and axle i
        // takes AxleSpacings[i - 1], so the spacing array needs at least one entry fewer than the
        // weights.
        for (int i = 0; i < veh.AxleWeights.length; i++) {
            result.getAxle(i).setMass((double) veh.AxleWeights[i] / 1000.0);
            if (i > 0) {
                result.getAxle(i).setSpacing((double) veh.AxleSpacings[i - 1] / 100.0);
            }
        }
        return result;
    }

    @Override
    public String[] getTabularMetaDataHeader(String language) {
        return new String[]{"Station ID", "Date", "Description"};
    }

    @Override
    public MetaDataFieldList getTabularMetaData(TrafficFileDecoder.TabularMetaDataSession session) throws Exception {
        ViperFileName vfn = new ViperFileName(session.getCurrentFile());
        // Passing false skips vehicle data, since only the header's site number and reference are
        // used. The date is taken from the file name, not from the header's creation time.
        ViperBinary2FileData d = load(session.getCurrentFile(), false);

        MetaDataFieldList result = new MetaDataFieldList(Long.toString(d.header.Site_Number), 1, 2);
        result.getKeyFields().set(MetaDataKeyFieldEnum.description, 2);
        result.set(MetaDataKeyFieldEnum.description, d.header.Site_Reference);
        result.setDateField(vfn.getTimeInMillis());
        return result;
    }

}
