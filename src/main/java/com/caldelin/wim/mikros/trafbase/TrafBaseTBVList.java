package com.caldelin.wim.mikros.trafbase;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The list of TBV vehicle definitions.
 */
public class TrafBaseTBVList {
    /**
     * The header record (first record) at the beginning of the file.
     */
    public TVBHeader header;
    /**
     * The vehicle definitions.
     */
    public List<TVBVehicleDef> vehicles;

    /**
     * Creates the vehicle list.
     */
    public TrafBaseTBVList() {
        header = new TVBHeader();
        vehicles = new ArrayList<>();
    }

    /**
     * The amount of vehicle records
     *
     * @return the amount of records
     */
    public int size() {
        return vehicles.size();
    }

    /**
     * Gets a particular vehicle record.
     *
     * @param id the record to get. Zero-based
     * @return the vehicle definition at the specified index
     */
    public TVBVehicleDef get(int id) {
        return vehicles.get(id);
    }

    /**
     * Returns the number of axles in the longest truck recorded.
     *
     * @return the number of axles
     */
    public int maxAxles() {
        int result = 0;
        for (int i = 0; i < size(); i++) {
            TVBVehicleDef v = get(i);
            // Starts from 0, so an empty list reports 0 axles.
            if (v.numberOfAxles() > result)
                result = v.numberOfAxles();
        }
        return result;
    }

    /**
     * Reads the entire file, reading all vehicle definitions into memory.
     *
     * @param fileName the name of the TVB file
     */
    public void readAll(String fileName) throws Exception {
        FileInputStream fis = new FileInputStream(fileName);
        try {
            DataInputStream dis = new DataInputStream(fis);
            try {
                // read may fill fewer bytes than the array size; the remaining bytes then stay
                // zero.
                dis.read(header.data);
                // available() only estimates the readable bytes; a trailing partial record is
                // still added, padded with zeros.
                while (dis.available() > 0) {
                    TVBVehicleDef def = new TVBVehicleDef();
                    dis.read(def.data);
                    vehicles.add(def);
                }
            } finally {
                dis.close();
            }
        } finally {
            fis.close();
        }
    }

    public void debug(TVBVehicleDef v, PrintStream out) {
        out.print(' ');
        out.print(v.numberOfAxles());
        out.print(' ');
        out.print(v.getName());
        out.print(' ');
        out.print(v.getSchemeClassification(1));
        out.print(' ');
        out.print(v.getSchemeClassification(5));
        out.print(' ');
        out.print(v.getSchemeClassification(8));
        out.print(' ');
        out.print(v.getSchemeClassification(9));
        // Prints one min, typical and max triple for each of the numberOfAxles - 1 spaces.
        for (int a = 1; a < v.numberOfAxles(); a++) {
            out.print(' ');
            out.print(v.spaceMin(a - 1));
            out.print(' ');
            out.print(v.spaceTyp(a - 1));
            out.print(' ');
            out.print(v.spaceMax(a - 1));
            out.print(' ');
        }
        out.println();
        out.flush();
    }
}
