/*
 * Holds everything decoded from one binary V2 file: header, class table, lane settings, per-sensor
 * settings, array and storage settings, and the lane vehicle packets. The constructor creates
 * every part empty so a decoder can fill them in place, and an empty instance is also a valid
 * result when nothing is read. The nested types are plain field holders. Lane settings index
 * active lanes by their lane id for lookup during vehicle conversion.
 */
package com.caldelin.wim.viper.decoder2;

import com.caldelin.wim.viper.ViperFileReaderASCII;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * WIM Binary File Datatypes
 *
 */
public class ViperBinary2FileData {

    public final VBV2Header header;
    public final VBV2ClassTable classTable;
    public final VBV2LaneSettings laneSettings;
    public final List<VBV2SensorSettings> sensorSettings;
    public final VBV2ArraySettings arraySettings;
    public final VBV2StorageSettings storageSettings;
    public final List<LaneVBV> laneVehicles;

    public ViperBinary2FileData() {
        header = new VBV2Header();
        classTable = new VBV2ClassTable();
        laneSettings = new VBV2LaneSettings();
        sensorSettings = new ArrayList<>();
        arraySettings = new VBV2ArraySettings();
        storageSettings = new VBV2StorageSettings();
        laneVehicles = new ArrayList<>();
    }

    /**
     * Returns true at the first vehicle with a nonzero temperature, skipping packets without a
     * base vehicle. An empty list, or one where every reading is zero, gives false, so a genuine
     * reading of zero counts as no temperature.
     */
    public boolean hasTemperature() {
        for (LaneVBV v : laneVehicles) {
            if (v.baseVehicle == null) {
                continue;
            }
            if (v.baseVehicle.Temperature != 0) {
                return true;
            }
        }
        return false;
    }

    public static class VBV2Header {

        public long Site_Number;
        public String Site_Reference;
        public long Time_of_Creation;

        public ViperFileReaderASCII.ViperTextHeaderFields toViper1Header() {
            ViperFileReaderASCII.ViperTextHeaderFields result = new ViperFileReaderASCII.ViperTextHeaderFields();

            return result;
        }
    }

    public static class VBV2ClassTable {

        public String Name;

        /**
         * Replaces OtherClasses with a new array of fresh items, so earlier entries are dropped.
         * OtherClasses stays null until this is called; zero gives an empty array and a negative
         * count throws NegativeArraySizeException.
         */
        public void setCount(int numberOfClasses) {
            OtherClasses = new VBV2ClassTableItem[numberOfClasses];
            for (int i = 0; i < numberOfClasses; i++) {
                OtherClasses[i] = new VBV2ClassTableItem();
            }
        }
        /**
         * Kept apart from OtherClasses and created up front, so it exists even if setCount is
         * never called.
         */
        public final VBV2ClassTableItem UnclassifiedClass = new VBV2ClassTableItem();
        public VBV2ClassTableItem[] OtherClasses;
    }

    public static class VBV2ClassTableItem {

        public int SubIndex;
        public int Index;

        public String Description;

        public int[] MaximumAxleGroupWeights;
        public int MaximumDoubleAxleWeight;
        public int MaximumGrossWeight;
        public int MaximumMotorwaySpeed;
        public int MaximumNonMotorwaySpeed;
        public int MaximumSingleAxleWeight;
        public int MaximumTripleAxleWeight;
        public int MaximumQuadAxleWeight;
        public int MaximumQuinAxleWeight;
        public int MaximumSexAxleWeight;
        public int MaximumSeptAxleWeight;
        public int MaximumOctAxleWeight;
        public int MaximumNonAxleWeight;
        public int MaximumdecAxleWeight;
        public int[] AxleGroupAxleNumbers;

        @Override
        public String toString() {
            return SubIndex + " = " + Description;
        }
    }

    public static class VBV2LaneSettings {

        public int typeID;
        /**
         * Keyed by laneID rather than by the settings index.
         */
        public final HashMap<Integer, LaneSettingData> data = new HashMap<Integer, LaneSettingData>();

        public LaneSettingData getLane(int laneID) {
            return data.get(laneID);
        }

        /**
         * Builds lane settings from {active status, lane id, B, C, D}; only active lanes are registered.
         */
        public LaneSettingData addData(int index, int[] arrayData5) {
            // arrayData5 needs at least five elements, or an index exception is thrown. A later
            // active entry with the same laneID replaces the earlier one in data, and inactive
            // entries are still returned to the caller.
            LaneSettingData result = new LaneSettingData(index);
            result.activeStatus = arrayData5[0];
            result.laneID = arrayData5[1];
            result.ArrayB = arrayData5[2];
            result.ArrayC = arrayData5[3];
            result.ArrayD = arrayData5[4];
            if (result.isActive()) {
                data.put(result.getLaneID(), result);
            }
            return result;
        }
    }

    public static class LaneSettingData {

        /**
         * Position assigned by the caller, independent of laneID.
         */
        public final int Index;

        public LaneSettingData(int indx) {
            this.Index = indx;
        }

        public int activeStatus;// positive when active

        public boolean isActive() {
            return activeStatus > 0;
        }
        public int laneID;
        public int ArrayB;
        public int ArrayC;
        public int ArrayD;
        public String LaneDirection;

        public int getLaneID() {
            return laneID;
        }

        @Override
        public String toString() {
            // Gives the lane id alone, or the id followed by a space and the direction when one is
            // set, for example 3 or 3 N. addData never sets LaneDirection.
            return laneID + (LaneDirection != null ? " " + LaneDirection : "");
        }
    }

    public static class VBV2ArraySettings {

        public int[] piezo0;
        public int[] piezoA;
        public int[] piezoB;

        /**
         * All three arrays start with ten zero entries.
         */
        public VBV2ArraySettings() {
            piezo0 = new int[10];
            piezoA = new int[10];
            piezoB = new int[10];
        }
    }

    public static class VBV2StorageSettings {

        public boolean StoreBinaryDayFiles;
        public boolean StoreBinaryHourFiles;
        public boolean StoretextDayFiles;
        public boolean StoreTextHourFiles;
        public boolean StoreUnclassifiedVehicleWaveforms;
        public boolean StoreWaveforms;
        public int StoreWaveformsGrossVehicleWeight;
        public boolean StoreArrayVBVs;
    }

    public VBV2SensorSettings addSensorSettings() {
        // Each new settings object is appended in call order and returned for the caller to fill
        // in.
        VBV2SensorSettings result = new VBV2SensorSettings();
        sensorSettings.add(result);
        return result;
    }

    public static class VBV2SensorSettings {

        public int AutoTNLEnabled;
        public int TNLClassIndex;
        public int MaximumFrontAxleWeight;
        public int MinimumFrontAxleWeight;
        public int TargetFrontAxleWeight;

        public boolean UseSubClass;

        public int TNLValidityCodeCheck;
    }
}
