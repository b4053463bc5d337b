/*
 * Decodes an Insync CSV export. The first line names the columns, and each later line becomes an
 * InsycVehicle by passing column i to the field parser matched to header column i. The vehicles
 * are collected in an AutoscopeTMData, which doProduce hands to the inherited vehicle-record path
 * using channel-only location binding. While vehicles are added, AutoscopeTMData also tallies
 * approach-to-departure pairs, so that toTMD can declare only the movements that occurred before
 * it adds one count per vehicle.
 */
package com.wellalin.traffic.codecs.rythm;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.TrafficFileDecoder;
import com.wellalin.traffic.processor.TurningMovementData;
import com.ixnovia.io.StringTool;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class InsyncCSVDecoder extends TrafficFileDecoder {
    public InsyncCSVDecoder() {
        super.getInfo().setVendor(EquipmentVendor.RhythmEngineering);
        super.getInfo().description = "Insync CSV";
        super.getInfo().key = "insync_csv";
        // Marks the data as carrying no weight and no standard WIM properties.
        super.getInfo().dataTypes.setWIMStandardProperties(false);
        super.getInfo().dataTypes.hasWeight = false;
    }

    @Override
    public void doProduce(String rawFile) throws Exception {
        AutoscopeTMData data = load(new File(rawFile));
        super.goForwardVehicleRecordBuilder(data, LocationBindingMethod.ChannelOnly);
    }

    public AutoscopeTMData load(File f) throws Exception {
        AutoscopeTMData result = new AutoscopeTMData();

        // The reader is closed in the finally block even when a field parser throws partway
        // through.
        BufferedReader reader = new BufferedReader(new FileReader(f));
        try {
            String line = reader.readLine();
            List<InsycVehicleField> headerFields = parseHeaderFields(line);

            line = reader.readLine();
            while (line != null) {
                String[] fields = StringTool.split(line, ',');
                InsycVehicle veh = new InsycVehicle();
                // The loop is driven by the header columns: a row with fewer fields than the
                // header throws, and any extra fields are ignored.
                for (int i = 0; i < headerFields.size(); i++) {
                    headerFields.get(i).set(fields[i], veh);
                }
                result.add(veh);
                line = reader.readLine();
            }
        }
        finally {
            reader.close();
        }

        return result;
    }

    private List<InsycVehicleField> parseHeaderFields(String line) {
        String[] fieldNames = StringTool.split(line, ',');
        ArrayList<InsycVehicleField> result = new ArrayList<InsycVehicleField>();
        for (String h : fieldNames) {
            // Hyphens become underscores, so "Date-UTC" matches Date_UTC; any header that contains
            // Date_UTC maps to it, and every other header must match a constant name exactly or
            // valueOf throws.
            h = h.trim().replace("-", "_");
            if (h.contains(InsycVehicleField.Date_UTC.name()))
                result.add(InsycVehicleField.Date_UTC);
            else
                result.add(InsycVehicleField.valueOf(h));
        }
        return result;
    }

    public class AutoscopeTMData implements Iterable<InsycVehicle> {
        /**
         * Indexed by approach and departure compass codes, which must lie between 0 and 8.
         */
        private int[][] turningMovements = new int[9][9];
        private final List<InsycVehicle> vehicles = new ArrayList<InsycVehicle>();

        @Override
        public Iterator<InsycVehicle> iterator() {
            return vehicles.iterator();
        }

        public long getStartTime() {
            // Uses the first vehicle's time, so it throws when no vehicles were read.
            return vehicles.get(0).Date_UTC;
        }

        public void add(InsycVehicle veh) {
            vehicles.add(veh);
            // Each added vehicle increments the cell for its approach and departure legs, so
            // ApproachType and TurnType must already be set.
            turningMovements[veh.ApproachType.legCompassDir.getCode()][veh.getDepartureDir()]++;
        }

        public TurningMovementData toTMD(final int intervalMins, final int numberOfClasses) {
            TurningMovementData result = new TurningMovementData(getStartTime(), numberOfClasses, intervalMins);
            // Only the approach and departure pairs that were seen at least once are declared as
            // movements.
            for (int fromDir = 0; fromDir < 9; fromDir++) {
                for (int toDir = 0; toDir < 9; toDir++) {
                    if (turningMovements[fromDir][toDir] > 0)
                        result.addTurningMovement(fromDir, toDir);
                }
            }

            int vehClass = 0;
            for (InsycVehicle veh : vehicles) {
                TimeUtils.DateTimeElements t = new TimeUtils.DateTimeElements();
                t.setYMDH(TimeUtils.newCalendar(veh.Date_UTC));

                // Every vehicle adds a count of 1 in class slot 0 at its own hour and minute,
                // while numberOfClasses and intervalMins only size the result.
                result.addTurningMovementCount(veh.ApproachType.legCompassDir.getCode(), veh.TurnType.turnDir,
                        t.hour, t.minute, 0, 1);
            }

            return result;
        }

    }

}
