/*
 * Writes VDAS speed distribution files. Vehicles go to a VDASEmulator, which builds speed
 * histograms. Each WimnetTally reaching doFilter is read into a VDASTallyRecord and printed twice:
 * as an F line written straight to the output, and as an S line cached in a temporary file. On
 * close the cached S section is copied after all F lines, and the footer ends the file. Headers
 * are written when the first tally arrives, because they need its time.
 */
package com.caldelin.wim.vdas;

import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.VehicleConsumer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class VDASConsumer extends VehicleConsumer
{
    private VDASEmulator emulator;

    /**
     * Holds S lines until close, so the S section follows the whole F section.
     */
    private PrintWriter tempStream;
    private File tempFile;

    public VDASConsumer()
    {
        super(4, false);
        emulator = new VDASEmulator();
    }

    @Override
    protected void beforeOpen() throws Exception
    {
        // Created in the configured temporary directory, and deleted after printCachedSRecords
        // copies its contents.
        tempFile = File.createTempFile("wimnet", "dat", new File(WimnetWebHelper.getWimnetService().getConfiguration().getTempDir()));
        tempStream = new PrintWriter(new FileWriter(tempFile));

        emulator.init(this, 2400, false);
    }

    @Override
    protected void beforeClose() throws Exception
    {
        // Closed before printCachedSRecords, because that method closes tempStream, and after that
        // no further S lines can be cached.
        emulator.close();
        printCachedSRecords();
        printFooter();
    }

    @Override
    public boolean doFilter(Vehicle vehicle) throws Exception
    {
        // pass vehicle to the speed emulator
        emulator.receive(vehicle);

        return true;
    }

    private boolean firstTally = true;

    /**
     * Channel of the logging position for the tally being printed; doFilter sets it before either
     * record line is written.
     */
    private int channel;

    @Override
    public boolean doFilter(WimnetTally tly) throws Exception
    {
        // print F record now, S record to the temporary file
        if (firstTally)
        {
            firstTally = false;
            // The first tally's time dates the main, F and S headers, so they are printed once and
            // before any record.
            onOpen(tly);
        }

        VDASTallyRecord rec = VDASTallyRecord.read(tly);
        // Maps the tally's location ID back to its logging position's channel, which labels the
        // lane on both lines.
        channel = getSite().getLoggingPositions().getPositionById(tly.getLocId()).getChannel();
        printFRecord(rec);
        printSRecord(rec);

        return true;
    }
    
    private void onOpen(WimnetTally tly) throws Exception
    {
        printHeader(tly.getTime());
        printFHeader(tly.getTime());
        printSHeader(tly.getTime());
    }

    /**
     * time1 uses a 12-hour clock for the header; time2 uses a 24-hour clock for record lines.
     */
    private SimpleDateFormat time1 = new SimpleDateFormat("hh:mm:ss");
    private SimpleDateFormat time2 = new SimpleDateFormat("HH:mm");
    private SimpleDateFormat date1 = new SimpleDateFormat("yyyy-MM-dd");
    private SimpleDateFormat date2 = new SimpleDateFormat("yy/MM/dd");

    private DecimalFormat df = new DecimalFormat("#0.0");

    private void printHeader(long startTime) throws Exception
    {
        Date date = new Date(startTime);

        // print header (simple)
        print("TITLE: " + getSite().getClientID() + " " + getSite().getRoad());

        for (int i = 0; i < getSite().getLoggingPositions().size(); i++)
        {
            LoggingPosition lp = getSite().getLoggingPositions().getPosition(i);

            // One "channel= direction" pair per logging position on the title line.
            print(" " + lp.getChannel() + "= " + lp.getDirection(true));
        }
        println("");

        println(" RUN  1");
        println("TIME " + time1.format(date));
        println("DATE " + date1.format(date));

        println("");
    }

    private void printFHeader(long startTime) throws Exception
    {
        // print F header
        Date date = new Date(startTime);
        double start = emulator.getStartSpeed();

        // The range runs from the emulator's start speed to start plus ten bins of 10, so 60.0 to
        // 160.0 when the start is 60.
        println("F " + date2.format(date) + " ALL   VEHICLE SPEED DISTRIBUTIONS RANGE=  0.0  " + df.format(emulator.getEndSpeed()));

        // Column labels step by 10, each after the first right-aligned in six characters; with a
        // start of 60 they read BELOW 70.0, then 80.0 up to 160.0, then ABOVE.
        String line2 = "FTIME LN BELOW  " + df.format(start + 10);

        for (int i = 2; i < 11; i++)
        {
            line2 += pad(df.format(start + (i * 10)), 6);
        }
        line2 += " ABOVE";

        println(line2);
    }

    private void printSHeader(long startTime) throws Exception
    {
        // print S header
        Date date = new Date(startTime);

        tempStream.println("S " + date2.format(date) + "  <---ALL SPEED STATISTICS-->    <----ALL TRAFFIC IN LANE----->");
        tempStream.println("S  TIME LN  STOTL  MSPD    STDDEV   85%    ATOTL  %FOL  %GAO %CLAS TAXLES");
    }

    private void printFooter()
    {
        println("9 END FILE");
    }

    private void printFRecord(VDASTallyRecord rec)
    {
        // One six-character column per entry of speeds: the below count, the ten bins and the
        // above count.
        print("F" + time2.format(new Date(rec.getTime())) + " " + channel);

        for (int i = 0; i < rec.speeds.length; i++)
        {
            print(pad(String.valueOf(rec.speeds[i]), 6));
        }

        println();
    }

    private void printSRecord(VDASTallyRecord rec)
    {
        tempStream.print("S0 " + time2.format(new Date(rec.getTime())) + " " + channel);
        tempStream.print(pad(String.valueOf(rec.getTotal()), 7));
        tempStream.print(pad(df.format(rec.getAverage()), 6));
        tempStream.print(pad(df.format(rec.standardDeviation()), 10));
        tempStream.print(pad(String.valueOf(rec.get85thPercentile()), 6));
        // The vehicle total is printed again in the ATOTL column.
        tempStream.println(pad(String.valueOf(rec.getTotal()), 9));
    }

    private void printCachedSRecords() throws Exception
    {
        // Closing flushes the buffered S lines to the file before it is read back.
        tempStream.close();

        FileInputStream fis = new FileInputStream(tempFile);

        try
        {
            int read = 0;

            // available() gives the bytes left in the file, so the loop copies chunks until none
            // remain.
            while ((read = fis.available()) > 0)
            {
                byte[] toRead = new byte[read];
                fis.read(toRead);
                getOutputStream().write(toRead);
            }
        }
        finally
        {
            fis.close();
            tempFile.delete();
        }
    }

    private String padding = "                                                  ";

    /**
     * Same right-alignment as UniDataUtils.pad, throwing when value is longer than padAmount.
     */
    private String pad(String value, int padAmount)
    {
        return padding.substring(0, padAmount - value.length()) + value;
    }
}
