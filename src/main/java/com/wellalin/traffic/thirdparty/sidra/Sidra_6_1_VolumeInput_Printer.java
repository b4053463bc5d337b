/*
 * Renders a SidraFromToVolumeMatrix as two HTML tables, light volumes first and heavy volumes
 * second, with one body row per origin and one column per destination. Origins and destinations
 * both follow the fixed order array. Each header label after the leading null sits over the column
 * for the code at the same position, so "S" heads code 5 and "SW" heads code 6.
 */
package com.wellalin.traffic.thirdparty.sidra;

import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.common.Compass;

import java.util.ArrayList;
import java.util.List;

public class Sidra_6_1_VolumeInput_Printer {

    /**
     * Only codes 1 to 8 appear here, so the matrix cells for code 0 are never printed.
     */
    private final int[] order = {5, 4, 3, 2, 1, 8, 7, 6};

    public List<HTMLTable> toTables(SidraFromToVolumeMatrix data) {
        ArrayList<HTMLTable> result = new ArrayList<HTMLTable>();

        String[] header = new String[]{null, "S", "SE", "E", "NE", "N", "NW", "W", "SW"};

        HTMLTable lights = new HTMLTable(header);
        HTMLTable heavies = new HTMLTable(header);
        result.add(lights);
        result.add(heavies);

        for (int fromDir : order) {
            addRow(lights.addBodyRow(), heavies.addBodyRow(), data, fromDir);
        }

        return result;
    }

    /**
     * Writes cells 1 to 8 of the paired light and heavy rows; cell 0 is left as the table created
     * it.
     */
    private void addRow(HTMLTableRow lightVol, HTMLTableRow heavyVol, SidraFromToVolumeMatrix data, int fromDir) {
        int col = 0;
        for (int toDir : order) {
            // column 0 is the unlabelled first header column
            col++;
            SidraVolumeData vol = data.getVolume(Compass.fromCode(fromDir), Compass.fromCode(toDir));
            lightVol.getCell(col).setValue(vol.Light.volume);
            heavyVol.getCell(col).setValue(vol.Heavy.volume);
        }
    }
}
