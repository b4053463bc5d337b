/*
 * Base for reading and writing one delimited section file. A subclass supplies the header, the
 * parsing of a row into an HPMSTrafficSectionData and the formatting of a record into output
 * lines. init opens the writer and writes the header, so it must come first; printAll or
 * printFailed then filter each record, run the QC checks and write its lines, and close releases
 * the writer. readFile works on its own, handing each parsed input row to a VehicleFilter.
 */
package gov.selvovan.hpms;

import com.wellalin.traffic.common.DataFormatting;
import com.wellalin.traffic.filters.VehicleFilter;
import com.ixnovia.io.DelimitedRecordSet;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.util.List;

public abstract class WellalinHPMSTrafficFile implements Closeable {
    private PrintWriter out;

    protected final DecimalFormat df1 = new DecimalFormat("0.0");
    protected final DecimalFormat df2 = new DecimalFormat("0.00");
    protected final DecimalFormat df3 = new DecimalFormat("0.000");

    public final WellalinHPMSTrafficFileOptions options = new WellalinHPMSTrafficFileOptions();

    public static class WellalinHPMSTrafficFileOptions {
        public DataFormatting aadtRounding;

        public char DELIM = ',';
        public int stateCode;

        public boolean useRouteIDOrSectionID = true;

        public boolean useSectionsWithNoID = true;
        public boolean useSectionsWithNoLength = true;
        public boolean useDFOWhenSectionHasNoLength = false;

        public boolean truncateOverlappingSections = false;
        public String userParam;

        public boolean editData = false;
        public boolean addCustomerSegmentsIDs = true;
        /**
         * flag for generating output data for all segments or only for failed segments
         */
        public boolean allSegmentsOrFailed = true;
        public boolean filterSegmentsWithNoAADT = false;
        /**
         * invert logic!
         */
        public boolean addOffsystem = true;
        /**
         * specific RFC
         */
        public int exportOnlyRFC = -1;

        /**
         * Each switch code is searched for as a substring. "-" plus the code sets it false,
         * otherwise "+" plus the code sets it true, so "+ed-ln" turns editData on and
         * useSectionsWithNoLength off. When both signs appear for one code, "-" wins. A null or
         * empty value changes nothing, not even userParam.
         */
        public void setFilters(String value) {
            if (value == null || value.length() == 0)
                return;
            for (WellalinHPMSTrafficFileSwitchCodes code : WellalinHPMSTrafficFileSwitchCodes.values()) {
                if (value.indexOf("-" + code.name()) > -1)
                    code.edit(this, false);
                else if (value.indexOf("+" + code.name()) > -1)
                    code.edit(this, true);
            }
            this.userParam = value;
        }

    }

    /**
     * opens the output file and writes the header
     *
     * @param file - output file
     * @throws Exception
     */
    public void init(File file) throws Exception {
        // PrintWriter(File) creates the file or truncates an existing one.
        out = new PrintWriter(file);
        printHeader();
    }

    @Override
    public final void close() throws IOException {
        out.close();
    }

    private void printHeader() {
        String[] h = getHeader();
        // A subclass with no header gets no header line; otherwise the names are joined with
        // DELIM.
        if (h == null)
            return;

        StringBuilder sb = new StringBuilder(h[0]);
        for (int i = 1; i < h.length; i++) {
            sb.append(this.options.DELIM).append(h[i]);
        }
        println(sb.toString());
    }

    /**
     * A record is dropped in three cases: it has no LRS ID and useSectionsWithNoID is off, its
     * length is zero and useSectionsWithNoLength is off, or its AADT is zero or negative and
     * filterSegmentsWithNoAADT is on.
     */
    private boolean keepRecord(HPMSTrafficSectionData hpms) {
        if (hpms.getLRSID() == null
                && !options.useSectionsWithNoID)
            return false;
        // check length
        if (hpms.getLengthKm() == 0 && !this.options.useSectionsWithNoLength)
            return false;

        if (hpms.data_items.AADT <= 0
                && this.options.filterSegmentsWithNoAADT)
            return false;

        return true;
    }

    public final void printFailed(HPMSTrafficSectionData hpms) {
        if (!keepRecord(hpms))
            return;

        List<HPMSTrafficSectionDataQC> qcFlags = HPMSTrafficSectionDataQC.getFails(hpms);
        // Records that pass every check write nothing here, and the data is not edited.
        if (qcFlags.isEmpty())
            return;
        String[] strings = toStrings(hpms, qcFlags);
        for (String s : strings) {
            if (s != null)
                println(s);
        }
    }

    public final void printAll(HPMSTrafficSectionData hpms) {
        if (!keepRecord(hpms))
            return;

        List<HPMSTrafficSectionDataQC> qcFlags = HPMSTrafficSectionDataQC.getFails(hpms);
        // The flags passed to toStrings are the ones found before these edits, so the written
        // warnings describe the data as it was read.
        if (this.options.editData && qcFlags.size() > 0) {
            for (HPMSTrafficSectionDataQC qc : qcFlags) {
                qc.edit(hpms);
            }
        }

        String[] strings = toStrings(hpms, qcFlags);
        for (String s : strings) {
            if (s != null)
                println(s);
        }
    }

    /**
     * Lines end in CRLF on any platform and are flushed one at a time.
     */
    private void println(String value) {
        out.print(value);
        out.print("\r\n");
        out.flush();
    }

    protected final String notNull(String value) {
        if (value == null)
            return "";
        else
            return value;
    }

    /**
     * The first row holds column headings, and each later row is parsed by toData. The parameter
     * out is the filter, not the writer field. The record set is closed even if parsing or the
     * filter throws.
     */
    public final void readFile(File fileName, VehicleFilter out) throws Exception {
        DelimitedRecordSet dr = new DelimitedRecordSet();
        dr.setColumnheadings(true);
        dr.load(fileName);

        try {
            while (dr.next() > 0) {
                HPMSTrafficSectionData rec = toData(dr);
                out.consumeOther(rec);
            }
        } finally {
            dr.close();
        }
    }

    protected void append(StringBuilder result, long value) {
        result.append(value);
    }

    protected void appendAsDouble(StringBuilder result, String value) {
        result.append(value);
    }

    /**
     * Commas become spaces and the value is quoted, so "Main St, N" is written as Main St  N
     * inside quotes and cannot split into extra columns. Null gives an empty quoted value.
     */
    protected void append(StringBuilder result, String value) {
        result.append('"');
        if (value != null)
            result.append(value.replace(',', ' '));
        result.append('"');
    }

    protected abstract String[] getHeader();

    protected abstract String[] toStrings(HPMSTrafficSectionData hpms, Iterable<HPMSTrafficSectionDataQC> qcFlags);

    protected abstract HPMSTrafficSectionData toData(DelimitedRecordSet dr) throws Exception;

    /**
     * @param asFraction
     * @return the fraction or its complement, whichever is at least 0.5
     */
    protected double normalizeDFactor(double asFraction) {
        // 0.45 gives 0.55, while 0.5 and 0.6 come back unchanged.
        return asFraction < 0.5 ? 1 - asFraction : asFraction;
    }


}
