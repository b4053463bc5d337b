/*
 * Serialises a TrafficFactorsFile to comma-separated text and parses it back. print writes comment
 * lines prefixed with '; ', the NLANES and LANE header lines, then the AADT, MDF, HDF and DDF
 * blocks. Each data line holds a block id, site id, quoted site name, two integers and one number.
 * read skips comments and blank lines, tokenises each other line into one reused record and routes
 * it by block id into the matching component of the target; lines that run out of tokens fall back
 * to header parsing.
 */
package org.selvovan.trafload;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.NoSuchElementException;

/**
 * Reads and writes traffic factor files.
 */
public class TrafficFactorsFileIO implements TrafficFactorsFileWriter {

    /**
     * Locale.ROOT keeps '.' as the decimal separator under any default locale, which the comma
     * field separator and Double.parseDouble on read both rely on; "0.0" rounds to one decimal,
     * e.g. 12.34 prints as 12.3.
     */
    private DecimalFormat decimalFormat1 = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.ROOT));
    private DecimalFormat decimalFormat6 = new DecimalFormat("0.000000", DecimalFormatSymbols.getInstance(Locale.ROOT));

    @Override
    public void writeFile(java.io.File result, String projectID, TrafficFactorsFile file) throws Exception {
        FileOutputStream fos = new FileOutputStream(result);
        // The stream is closed in finally even if print throws; print itself only flushes.
        try {
            print(fos, file);
        } finally {
            fos.close();
        }
    }

    /**
     * Convenience overload of print(PrintStream, TrafficFactorsFile)
     */
    public void print(OutputStream out, TrafficFactorsFile file) throws Exception {
        // The wrapping PrintStream is not closed here, so the caller keeps ownership of out.
        print(new java.io.PrintStream(out), file);
    }

    /**
     * Writes a btf-File to a PrintStream
     *
     * @param out the PrintStream to write data to
     * @param file the TrafficFactorsFile to write
     * @throws Exception if IO error occurs
     */
    public void print(java.io.PrintStream out, TrafficFactorsFile file) throws Exception {
        // One record is reused for every line: site id and name are set once, and each block
        // overwrites only blockId and the three values.
        final TrafficFactorsFileRecord record = new TrafficFactorsFileRecord();
        
        record.siteId = file.getSiteId();
        record.siteName = file.getSiteName();
        
        printComment(out, "===================================");
        printComment(out, "SITE," + file.getSiteId());
        printComment(out, "AADT LEVEL,1A,(1A)");
        printComment(out, "MODULE,CLASSIFICATION COUNTS");
        printComment(out, "NLANES - number of lanes represented in the output of AADT and HDF");

        // NLANES and LANE lines carry no site fields, so read handles them through its fallback
        // path.
        out.print("NLANES,");
        out.println(file.getNumberOfLanes());
        out.print("LANE,");
        out.println(file.getLane());

        printComment(out, "AADT,site_id,site_name,vc_id,direction,addt");
        for (int vehclass = 4; vehclass < 14; vehclass++) {
            record.blockId = "AADT";
            record.value1 = vehclass;
            record.value2 = file.getDirection();
            // The AADT value is written from countVeh_Vehicles, which read stores it back into.
            record.value3 = file.getVehicleClassDistribution().getClassInfo(vehclass).countVeh_Vehicles;
            
            printDataline(out, record, decimalFormat1);
        }
        
        printComment(out, "MDF,site_id,site_name,vc_id,month(1-12),mdf");
        for (int vehclass = 4; vehclass < 14; vehclass++) {
            // Months are 0-based in the factors but written as 1 to 12, giving 120 MDF lines;
            // updateFile subtracts 1 again.
            for (int month = 0; month < 12; month++) {
                record.blockId = "MDF";
                record.value1 = vehclass;
                record.value2 = month + 1;
                record.value3 = file.getMonthlyAdjustmentFactors().getFactor(month, vehclass);

                printDataline(out, record, decimalFormat6);
            }
        }

        printComment(out, "HDF,site_id,site_name, direction, hour(0-23),hdf");
        // HDF lines put the direction in value1 and the hour in value2, the reverse of the AADT
        // and DDF order.
        for (int hour = 0; hour < 24; hour++) {
            record.blockId = "HDF";
            record.value1 = file.getDirection();
            record.value2 = hour;
            record.value3 = file.getHourlyTruckDistribution().getFactor(hour);

            printDataline(out, record, decimalFormat6);
        }

        printComment(out, "DDF,site_id,site_name,vc_id,direction,ddf");
        for (int vehclass = 4; vehclass < 14; vehclass++) {
            record.blockId = "DDF";
            record.value1 = vehclass;
            record.value2 = file.getDirection();
            record.value3 = file.getTrafficGrowthFactors().getFactor(vehclass);
            
            printDataline(out, record, decimalFormat1);
        }

        out.flush();

    }

    /**
     * E.g. class 5, month 3, factor 0.0833333 for site 7 named A comes out as
     * MDF,7,"A",5,3,0.083333 followed by CRLF.
     */
    private void printDataline(java.io.PrintStream out, TrafficFactorsFileRecord record, DecimalFormat decimalFormat) {
        out.print(record.blockId);
        out.print(',');
        out.print(record.siteId);
        // The site name is quoted; the reader joins a quoted name that contains commas.
        out.print(",\"");
        out.print(record.siteName);
        out.print("\",");
        out.print(record.value1);
        out.print(',');
        out.print(record.value2);
        out.print(',');
        out.print(decimalFormat.format(record.value3));

        out.print("\r\n");
        out.flush();
    }

    private void printComment(java.io.PrintStream out, String value) throws Exception {
        out.print(';');
        out.print(' ');
        out.print(value);
        out.print("\r\n");
        out.flush();
    }

    /**
     * Reads a btf-File
     *
     * @param fileName the name of the btf-file
     * @param file the TrafficFactorsFile to store data in
     * @throws Exception if IO error occurs
     */
    public void readFile(String fileName, TrafficFactorsFile file) throws Exception {
        java.io.LineNumberReader reader = new java.io.LineNumberReader(new java.io.FileReader(fileName));
        try {
            read(reader, file);
        } finally {
            reader.close();
        }
    }

    /**
     * Reads a btf-File from a LineNumberReader
     *
     * @param reader the LineNumberReader to read from
     * @param file the TrafficFactorsFile to store data in
     * @throws Exception if IO error occurs
     */
    public void read(java.io.LineNumberReader reader, TrafficFactorsFile file) throws Exception {
        TrafficFactorsFileRecord record = new TrafficFactorsFileRecord();
        
        for (String nextLine = reader.readLine(); nextLine != null; nextLine = reader.readLine()) {
            // Comment detection looks only at the first character, so a comment must start with
            // ';' in column 0.
            if (nextLine.isEmpty() || nextLine.charAt(0) == ';') {
                continue;
            }

            try {
                // A line is applied only if all six fields parse; a failed line may leave partial
                // values in the record, which the next line overwrites.
                interpretRecord(nextLine, record);
                updateFile(record, file);
            } catch (NoSuchElementException ex) {
                if (nextLine.startsWith("NLANES")) {
                    file.getProjectInformation().setNumberOfLanes(Integer.parseInt(nextLine.substring(7)));
                } else if (nextLine.startsWith("LANE")) {
                    String lanename = nextLine.substring(5);
                    if (lanename.equals("ALL")) {
                        file.getProjectInformation().setLane(-1);
                    } else {
                        file.getProjectInformation().setLane(Integer.parseInt(lanename));
                    }
                }
            }
        }
    }

    private void updateFile(TrafficFactorsFileRecord record, TrafficFactorsFile file) throws Exception {
        // Block ids are matched exactly and case-sensitively; any other id is ignored.
        if (record.blockId.equals("AADT")) {
            // value1 is the class, so a class outside 4 to 13 fails with an array index error.
            file.getVehicleClassDistribution().getClassInfo(record.value1).countVeh_Vehicles = record.value3;
        } else if (record.blockId.equals("MDF")) {
            // value2 holds the 1-based month from the file and value1 the class.
            file.getMonthlyAdjustmentFactors().setFactor(record.value2 - 1, record.value1, record.value3);
        } else if (record.blockId.equals("HDF")) {
            // hours are written as 0-23
            file.getHourlyTruckDistribution().setFactor(record.value2, record.value3);
        } else if (record.blockId.equals("DDF")) {
            file.getTrafficGrowthFactors().setFactor(record.value1, record.value3);
        }
    }

    private void interpretRecord(String line, TrafficFactorsFileRecord rec) throws Exception {
        // Fields are read strictly in written order: block id, site id, quoted name, two integers,
        // then a double.
        java.util.StringTokenizer st = new java.util.StringTokenizer(line, ",");
        rec.blockId = st.nextToken();
        rec.siteId = st.nextToken();
        rec.siteName = TrafloadUtils.nextQuotedField(st);
        rec.value1 = Integer.parseInt(st.nextToken());
        rec.value2 = Integer.parseInt(st.nextToken());
        rec.value3 = Double.parseDouble(st.nextToken());
    }
}
