package org.selvovan.dg2002;

import com.wellalin.traffic.common.ByteUtils;

import java.io.IOException;
import java.io.InputStream;

import org.selvovan.trafload.AxleGroupBlockData;
import org.selvovan.trafload.TrafficFactorsFile;

/**
 * Reads DG2002 files in the binary format.
 *
 * Developers may encounter some idiosyncracies in the DG2002 file format:
 *
 * (1) File IO starts in a state where the 'isString' is true. If a numeric value
 * is next, then the 'isString' indicator, which is its own byte, is not written to the
 * file.
 *
 * (2) Strings are written with 'isString' indicator, the length of the string,
 * and zero or more bytes representing the string.
 *
 * (3) Numeric values are written with a 'isString' indicator, the length of the
 * string form of the number, zero or more bytes representing the string.
 *
 */
public class DGPReader
{
    /**
     * Each value is a raw 8-byte double, not the length-prefixed text numbers used elsewhere in
     * the format.
     */
    public void readClassDistribution(InputStream in, TrafficFactorsFile file)
        throws Exception
    {
        for (int vehclass = 4; vehclass < 14; vehclass++)
        {
            //read the number of vehicles for this class
            double factor = readBinaryDouble(in);
            file.getVehicleClassDistribution().getClassInfo(vehclass).countVeh_Vehicles = factor;
        }
    }

    public void readHourlyDistribution(InputStream in, TrafficFactorsFile file)
        throws Exception
    {
        //first value is the sum -- ignore
        readBinaryDouble(in);

        for (int hour = 0; hour < 24; hour++)
        {
            double factor = readBinaryDouble(in);
            file.getHourlyTruckDistribution().setFactor(hour, factor);
        }
    }
    
     public void readGeneralTrafficInputs(InputStream in, TrafficFactorsFile file)
            throws Exception
     {
         // General traffic inputs are not read from DGP files.
     }

    /**
     * Read the monthly adjustment factors
     * from a DG2002 binary file (may not be applicable to earlier file formats).
     * This method reads the truck adjustment factor matrix.
     */
    public void readMonthlyAdjustmentFactors(InputStream in, TrafficFactorsFile file) throws Exception
    {
        //skip the matrix description, which leads right into the data header
        String ignore = readString(in); // toss the section name

        for (int vehclass = 4; vehclass < 14; vehclass++)
            ignore = readString(in);

        //read the matrix data now
        in.read(); //Skip the isString field

        for (int month = 0; month < 12; month++)
        {
            ignore = readString(in);

            // The factors are stored as text numbers, each prefixed by its length byte.
            for (int vehclass = 4; vehclass < 14; vehclass++)
                file.getMonthlyAdjustmentFactors().setFactor(month, vehclass, readDouble(in));
                
            in.read(); //skip the isString field
        }
    }

    /**
     * Reads the frequency data sub section of the ALF sub section of a DGP file.
     * 
     *  The frequency data is written in sequence, so we just have to read the
     *  correct number of objects in sequence, disregarding where the objects are
     *  stored. This function does not store the average day data.
     */
    private void readGroupFrequencyData(InputStream in, TrafficFactorsFile file, int group)
        throws Exception
    {        
        //These files hold data for the different axle groups.
        AxleGroupBlockData groupSpectra = file.getAxleLoadDistributionFactors().getGroup(group);
        
        int NUM_INCS = 39;

        // Groups 0-1 have 39 load bins and groups 2-3 have 31; all following offsets depend on
        // this count.
        if (group >= 2)
            NUM_INCS = 31;

        // Fixed byte skips assume this exact layout. InputStream.skip may skip fewer bytes than
        // requested, and that return value is not checked here.
        in.skip(18); //skip the 'Freq ALF1' section name

        String ignore = readString(in); // alf1
        ignore = readString(in); // eoln
        ignore = readString(in); // tab

        //read the header increments
        for (int i = 0; i < NUM_INCS; i++)
            ignore = readString(in);

        //read the data for each month and class now
        for (int month = 0; month < 12; month++)
        {
            for (int vehclass = 4; vehclass < 14; vehclass++)
            {
                in.read(); //skip 'isString' field before every class node
                ignore = readString(in); //read the month name
                // Observation count and average-day weight must be consumed to stay aligned, even
                // though they are not stored.
                readInt(in); //the number of observations
                readDouble(in); //the average day weight

                //for each of the bin for this group, read the values
                for (int bin = 0; bin < NUM_INCS; bin++)
                {
                    double value = readDouble(in);
                    groupSpectra.set(month, vehclass, bin, value);
                }
            }
        }
    }

    /**
     * Reads the 'end' of the DGP 'ALF' data structure. It does not store the data.
     */
    private void readGroupCumulativeData(InputStream in, TrafficFactorsFile file, int group)
        throws Exception
    {
        file.getAxleLoadDistributionFactors().getGroup(group);
        
        int NUM_INCS = 39;

        if (group >= 2)
            NUM_INCS = 31;

        //skip the ends until you get to the 'cum ALF1' section name -- 8 characters
        in.skip(1); //skip the isString field
        in.skip(8); //skip to the cumulative alf1
        String ignore = readString(in); // alf1
        ignore = readString(in); // eoln

        //read the header increments
        for (int i = 0; i < NUM_INCS; i++)
            ignore = readString(in);

        // Only groups 2 and 3 carry the extra 9-byte block before their cumulative rows.
        if (group >= 2)
            in.skip(9); //skip the fudge section

        //read the data for each month and class now
        for (int month = 0; month < 12; month++)
        {
            for (int vehclass = 4; vehclass < 14; vehclass++)
            {
                in.skip(1); //skip the string identifier
                ignore = readString(in); //skip the month name
                ignore = readString(in); //skip the class representation

                //for each of the bin for this group, read the values
                for (int bin = 0; bin < NUM_INCS; bin++)
                {
                    ignore = readString(in);
                }
            }
        }
        in.skip(9); //skip the end fudge
        in.skip(1); //skip the end string identifier
    }

    public void readAxleLoadDistributionFactors(InputStream in, TrafficFactorsFile file)
        throws Exception
    {
        int group;

        //read the 4 sets of groups. For each group set read the
        //frequency data first, then cumulative data.
        for (group = 0; group < 4; group++)
        {            
            // Frequency data must come before cumulative data for each group, because every read
            // depends on the previous stream position.
            readGroupFrequencyData(in, file, group);
            readGroupCumulativeData(in, file, group);
        }

        in.skip(9); //skip the fudge header.
    }

    /**
     * @param in an stream that is the beginning of a binary DGP file.
     * @param file to hold the results -- assumed to be empty
     */
    public void readNumberAxlesPerTruck(InputStream in, TrafficFactorsFile file) throws Exception
    {
        int bytesWritten = 0;
        
        String ignore = readString(in); //skip the name

        //skip over the matrix description, which leads right into the data header
        ignore = readString(in);
        ignore = readString(in);
        ignore = readString(in);

        //read the matrix data
        for (int vehclass = 4; vehclass < 14; vehclass++)
        {
            ignore = readString(in); //skip the row class label - "Class 4"

            for (int groupid = 0; groupid < 4; groupid++)
            {
                file.getVehicleClassDistribution().getClassInfo(vehclass).groupCounts[groupid] = readDouble(in);
            }
        }
    }

    //Reads the int value contained in the stream at the current position.
    //DGP files write strings and other numbers with a slightly different format,
    //which is handled by this set of functions correctly.
    protected static int readInt(InputStream in)
        throws Exception
    {
        // The length byte is read as 0-255; at end of stream it is -1, which makes readString
        // throw NegativeArraySizeException.
        int numberOfValues = in.read();
        String value = readString(in, numberOfValues);
        return Integer.parseInt(value);
    }

    protected static double readDouble(InputStream in)
        throws Exception
    {
        int numberOfValues = in.read();
        String value = readString(in, numberOfValues);
        return Double.parseDouble(value);
    }

    /**
     * Returns a string stored in the stream as a one-byte length followed by
     * that many bytes of string data.
     */
    protected static String readString(InputStream in)
        throws IOException
    {
        int numberOfValues = in.read();
        return readString(in, numberOfValues);
    }

    protected static String readString(InputStream in, int size)
        throws IOException
    {
        byte[] result = new byte[size];

        // A single read call may return fewer bytes than requested, and the count is not checked.
        // Bytes decode with the platform default charset.
        in.read(result);
        return new String(result);
    }

    protected static double readBinaryDouble(InputStream out)
        throws Exception
    {
        byte[] bytes = new byte[8];
        // Byte order is whatever ByteUtils.convertDoubleBytes expects. A short read leaves
        // trailing zero bytes.
        out.read(bytes);
        return ByteUtils.convertDoubleBytes(bytes);
    }

    private static void searchAndPrint(String fileName, byte[] searchData, int numberOfBytes)
    throws Exception
    {
        StreamSearch ss = new StreamSearch();
        int[] matchPositions = ss.search(fileName, searchData);

        // A container for the sequential file byte data.
        FileSelectionCopy fsc = new FileSelectionCopy();

        String[] data = fsc.select(fileName, matchPositions, numberOfBytes);
        for (int i = 0; i < data.length; i++)
        {
            // Left-pads positions to 6 columns, e.g. 42 prints as "    42".
            if (matchPositions[i] < 10)
                System.out.print(' ');
            if (matchPositions[i] < 100)
                System.out.print(' ');
            if (matchPositions[i] < 1000)
                System.out.print(' ');
            if (matchPositions[i] < 10000)
                System.out.print(' ');
            if (matchPositions[i] < 100000)
                System.out.print(' ');
            System.out.print(matchPositions[i]);
            System.out.print("  ");

            String nextItem = data[i];

            for (int charpos = 0; charpos < nextItem.length(); charpos++)
            {
                char nextChar = nextItem.charAt(charpos);
                // Printable characters are shown as themselves, NUL as '.', and other control
                // codes as their decimal value.
                if (nextChar >= ' ')
                {
                    System.out.print(' ');
                    System.out.print(nextChar);
                }
                else if (nextChar == 0)
                {
                    System.out.print(" .");
                }
                else
                {
                    int value = (int)nextChar;
                    if (value < 10)
                        System.out.print(' ');
                    System.out.print(value);
                }
                System.out.print(' ');
            }
            System.out.println();
        }
        System.out.println();
    }

    /**
     * Write out 30 bytes at the ALF region of the given DGP file. This is
     * helpful to developers when they need to debug DG2002 format issues.
     * 
     */
    public static void debugPrintALFStart(String fileName) throws Exception
    {
        // Detect the average daily axle load spectra section.
        byte[] searchData = new byte[] { 'S', 'e', 'a', 's', 'o', 'n', '\n', 'V', 'e', 'h', '.', ' ', 'C', 'l', 'a', 's', 's' };

        // print the selected bytes for each match
        searchAndPrint(fileName, searchData, -30);
    }
}
