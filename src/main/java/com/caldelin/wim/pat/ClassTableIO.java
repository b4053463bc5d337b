package com.caldelin.wim.pat;

import bias.security.User;

import com.wellalin.traffic.UnitFormatter;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.tagext.laf.VehicleHTMLRenderer;
import com.wellalin.traffic.udvclass.UDVClassScheme;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.Iterator;

/**
 * Reads and writes the DAW100 classification rules format.
 */
@SuppressWarnings("unchecked")
public class ClassTableIO {


    public void printScheme_CSV(DAW100ClassTable entries, User user, String fileName) throws Exception {
        printScheme(entries, 1, user, fileName);
    }

    /**
     * Prints the classification table to a file.
     * @param entries the table entries
     * @param type 1 = CSV, 2 = HTML (minOrMax true), 3 = HTML (minOrMax false)
     * @param user logged in user
     * @param fileName file path
     * @throws Exception on file system errors
     */
    public void printScheme(DAW100ClassTable entries, int type, User user, String fileName) throws Exception {
        FileOutputStream fos = new FileOutputStream(fileName);
        try {
            PrintWriter pw = new PrintWriter(fos);
            try {
                // An unknown type writes nothing, leaving an empty file behind.
                switch (type) {
                    case 1:
                        printScheme_CSV(entries, user, pw);
                        return;
                    case 2:
                        printScheme_HTML(entries, true, user, pw);
                        return;
                    case 3:
                        printScheme_HTML(entries, false, user, pw);
                        return;
                }
            } finally {
                pw.close();
            }
        } finally {
            fos.close();
        }
    }

    public void printScheme_CSV(DAW100ClassTable entries, User user, PrintWriter pw) throws Exception {
        pw.print("Id,NumAxles,LDL,LDU,LDF,VWL,VWU,MaxGVW");
        // Header columns cover 10 axle pairs, which must match the maxAxles of 10 passed to
        // printEntry_CSV.
        for (int i = 1; i < 11; i++) {
            pw.print(",AxleLo_");
            pw.print(i);
            pw.print(",AxleHi_");
            pw.print(i);
        }
        pw.println();
        pw.flush();
        for (Iterator<DAW100ClassTableEntry> it = entries.iterator(); it.hasNext();) {
            DAW100ClassTableEntry entry = it.next();
            printEntry_CSV(entry, 10, pw);
        }
    }

    public void printScheme_HTML(DAW100ClassTable entries, boolean minOrMax, User user, PrintWriter pw) throws Exception {
        VehicleHTMLRenderer renderer = new VehicleHTMLRenderer(user);
        // Puts each entry into a standard side-view drawing at the given size.
        renderer.setOptionsForStandardSideView(50, 30, false, false, false, null);
        renderer.options.setUnits(UnitFormatter.Units.METRIC);
        pw.println("<html><body>");
        int count = 1;
        for (Iterator<DAW100ClassTableEntry> it = entries.iterator(); it.hasNext();) {
            DAW100ClassTableEntry entry = it.next();
            // minOrMax picks which rule bound is used to build the sample vehicle for drawing.
            Vehicle veh = entry.toExtraInfo().toVehicle(minOrMax);
            // Ids are 1-based in iteration order.
            veh.setId(count++);
            veh.setVehicleClass(entry.Class);
            renderer.drawSideView(veh, pw);
        }
        pw.println("</body></html>");
        pw.flush();
    }

    /**
     * Prints an entry.
     * @param bin the entry
     * @param maxAxles the maximum number of supported axles
     * @param pw print writer
     * @throws Exception file system errors
     */
    public void printEntry_CSV(DAW100ClassTableEntry bin, int maxAxles, PrintWriter pw) throws Exception {
        pw.print(bin.Class);
        pw.print(',');
        // The axle count is one more than the number of spacings.
        pw.print(bin.numSpacings + 1);
        pw.print(',');
        pw.print(bin.Detuning_Low);
        pw.print(',');
        pw.print(bin.Detuning_High);
        pw.print(',');
        pw.print(bin.Detuning_Flatness);
        pw.print(',');
        pw.print(bin.GrossWeight_Low);
        pw.print(',');
        pw.print(bin.GrossWeight_High);
        pw.print(',');
        pw.print(bin.max_allowed_gross_weight);
        for (int i = 0; i < maxAxles; i++) {
            pw.print(',');
            // Distances are 1-based by start axle, so index 0 is skipped and the arrays need
            // maxAxles + 1 slots.
            pw.print(bin.Distances_Low[i + 1]);
            pw.print(',');
            pw.print(bin.Distances_High[i + 1]);
        }
        pw.println();
        pw.flush();
    }

    public UDVClassScheme convertRules(DAW100ClassTable rules) {
        UDVClassScheme result = new UDVClassScheme();
		for (Iterator it = rules.iterator(); it.hasNext();) {
			DAW100ClassTableEntry entry = (DAW100ClassTableEntry) it.next();
		}
        return result;
    }

    /**
     * Reads a rule table from a file.
     *
     * @param fileName the file name of the rule table.
     * @return the UDVClassScheme of the newly read table. This is a reflection
     * of the program's internal useful structure for vehicle classification.
     */
    public UDVClassScheme readScheme(String fileName) throws Exception {
        DAW100ClassTable result = new DAW100ClassTable();
        readTable(fileName, result);
        // The returned scheme holds no rules, because convertRules adds none of the table entries.
        return convertRules(result);
    }

    /**
     * Reads a rule table from a file.
     *
     * @param fileName the file name of the rule table.
     * @param result an empty classification scheme that is to be populated by
     * this call. The scheme will contain all the rules of the file after the call.
     */
    public void readTable(String fileName, DAW100ClassTable result) throws Exception {
        FileReader fileReader = new FileReader(fileName);
        try {
            BufferedReader reader = new BufferedReader(fileReader);
            try {
				readTable(reader, result);
            } finally {
                reader.close();
            }
        } finally {
            fileReader.close();
        }
    }

    /**
     * Reads a rule table from a stream.
     *
     * @param reader the reader stream
     * @param result an empty classification scheme that is to be populated by
     * this call. The scheme will contain all the rules of the file after the call.
     */
    public void readTable(BufferedReader reader, DAW100ClassTable result) throws Exception {
        // An entry is open from its first recognised field line until the next line that parse
        // rejects, such as a blank line; only then is it added.
        boolean objectIsOpen = false;
        DAW100ClassTableEntry nextEntry = new DAW100ClassTableEntry();
        // An entry still open at the end of the stream is added after the loop.
        String line;
        while ((line = reader.readLine()) != null) {
            if (parse(line, result, nextEntry)) {
                objectIsOpen = true;
            } else {
                if (objectIsOpen) {
                    result.add(nextEntry);
                    objectIsOpen = false;
                    nextEntry = new DAW100ClassTableEntry();
                }
            }
        }
        if (objectIsOpen) {
            result.add(nextEntry);
        }
    }

    private boolean parse(String line, DAW100ClassTable list,
                          DAW100ClassTableEntry entry) throws Exception {
        if (line == null) return false;
        if (line.length() == 0) return false;
        String strValue = "";
        int value = 0;
        try {
            // The value must start at column 40; a line shorter than 40 characters throws and
            // counts as a non-entry line.
            strValue = getValue(line);
            value = Integer.parseInt(strValue);
        } catch (Exception ex) {
            // A class of XX ends any open entry rather than starting one.
            if (line.startsWith("Vehicle class") && strValue.equals("XX"))
                return false;
            if (line.startsWith("Scheme name")) {
                // A second Scheme name line aborts the read with an exception.
                if (list.hasDescription())
                    throw new Exception("Scheme already defined: '"
                            + list.getDescription() + "'");
                list.setNameDescription(-1, list.getName(), strValue);
                return false;
            }
            return false;
        }
        // Table-wide settings return false, so they also close any open entry.
        if (line.startsWith("Unclassified class")) {
            list.setUnclassified(value);
            return false;
        }
        if (line.startsWith("Minimum truck class")) {
            list.setMinCV(value);
            return false;
        }
        // Read entry setting info
        if (line.startsWith("Vehicle class")) {
            entry.Class = value;
            return true;
        }
        if (line.startsWith("Axle distance")) {
            int splitPoint = line.indexOf('-');
            // The start axle number sits from column 14 up to the first '-'; a 0-based index into
            // Distances_Low and Distances_High.
            int minAxle = Integer.parseInt(line.substring(14, splitPoint));
            if (line.indexOf("lower") > -1) {
                entry.Distances_Low[minAxle] = value;
                // Only lower bounds are counted, so each spacing needs exactly one lower line to
                // count once.
                entry.numSpacings++;
            } else {
                entry.Distances_High[minAxle] = value;
            }
            return true;
        }
        if (line.startsWith("Loop detuning lower")) { // Detuning
            entry.Detuning_Low = value;
            return true;
        }
        if (line.startsWith("Loop detuning upper")) {
            entry.Detuning_High = value;
            return true;
        }
        if (line.startsWith("Loop detuning flatness")) {
            entry.Detuning_Flatness = value;
            return true;
        }
        if (line.startsWith("Vehicle weight lower")) { // Gross Weight
            entry.GrossWeight_Low = value;
            return true;
        }
        if (line.startsWith("Vehicle weight upper")) {
            entry.GrossWeight_High = value;
            return true;
        }
        if (line.startsWith("Overall length lower")) { // Overall Length
            entry.OverallLength_Low = value;
            return true;
        }
        if (line.startsWith("Overall length upper")) {
            entry.OverallLength_High = value;
            return true;
        }
        if (line.startsWith("Maximum allowed gross")) { // Scale max weight
            entry.max_allowed_gross_weight = value;
            return true;
        }
        return false;
    }

    private String getValue(String line) {
        return line.substring(40).trim();
    }


}
