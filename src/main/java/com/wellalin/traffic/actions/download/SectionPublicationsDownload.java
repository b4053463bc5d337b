/*
 * Exports traffic section data as a CSV download, taken either from the current segment set (when
 * _yearfrom is 0) or from the history of a given year. getInfo names the file from the service id
 * and the resolved year, and getFile fills a temporary file through one of two paths chosen by
 * _format: a GeoServer segment export or an HPMS traffic file. Both paths build a segment
 * selection filter from request switches through setOptionsFromRequest. They then either load the
 * current segments or pass a year's history through a VehicleFilter that writes each section as it
 * arrives. StoreSections is a separate filter that collects stations or annual publications into a
 * section computer and counts them.
 */
package com.wellalin.traffic.actions.download;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.actions.download.publications.PublicationsHPMSDownload;
import com.wellalin.traffic.adt.ComputeSectionsFromStations;
import com.wellalin.traffic.common.DataFormatting;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.publish.PublishedAnnualRecord;
import com.wellalin.traffic.sectioncomp.PsSegmentsSelectionFilter;
import com.wellalin.traffic.sectioncomp.SectionAnnualStats;
import com.wellalin.traffic.sectioncomp.gcimpl.GCTrafficSegmentImpl;
import com.wellalin.traffic.thirdparty.geoserver.GSSegmentExport;

import solvedex.gctraffic.segmentcomp.GCTrafficSegment;

import gov.selvovan.hpms.WellalinHPMSTrafficFile;
import gov.selvovan.hpms.WellalinHPMSTrafficFileSwitchCodes;
import gov.selvovan.hpms.WellalinHPMSTrafficFile_New;

import java.io.File;
import java.io.PrintStream;
import java.util.List;

/**
 * Writes section publications into external format(s)
 */
public class SectionPublicationsDownload extends DownloadableItem {

    @Override
    protected DownloadableItemInfo getInfo() throws Exception {
        // Zero asks for the current segment set, whose own year then replaces 0 in the name,
        // giving "sections_<service id>_<year>".
        int year = getRequest().assertInt("_yearfrom");
        if (year == 0) {
            // current (not historical)
            year = super.getService().getPs().getSectionPubComputer().getPsSegmentsCurrent().getYear();
        }
        // build file name
        String filename =  "sections_" + super.getService().getConfiguration().getGCServiceID() + "_" + year;

        DownloadableItemInfo result = new DownloadableItemInfo(MimeInfo.MIME_CSV, filename, true);
        return result;
    }

    @Override
    protected File getFile(DownloadableItemInfo downloadInfo, WimnetProgressMeter meter) throws Exception {
        // Only the exact value "geoserverseg" selects the GeoServer export; the default and every
        // other value produce the HPMS file.
        String format_kludge = super.getRequest().getParameter("_format");
        if (format_kludge == null) {
            format_kludge = "defaulthpms|hpmssegments";
        }
        // Read again without resolving 0, so the helpers still see 0 and load the current
        // segments.
        int year = getRequest().assertInt("_yearfrom");

        // create and return new file
        final File result = super.createTempFile(downloadInfo);
        if (format_kludge.equals("geoserverseg")) {
            getGeoServer(result, year, downloadInfo, meter);
        } else {
            getHPMS(result, year, downloadInfo, meter);
        }

        return result;
    }

    private void getGeoServer(final File result, int year, DownloadableItemInfo downloadInfo, WimnetProgressMeter meter) throws Exception {
        // The HPMS options are built here only to copy the off-system and RFC switches into the
        // segment filter.
        WellalinHPMSTrafficFile.WellalinHPMSTrafficFileOptions options = new WellalinHPMSTrafficFile.WellalinHPMSTrafficFileOptions();
        this.setOptionsFromRequest(options);

        PsSegmentsSelectionFilter filter = new PsSegmentsSelectionFilter(true);
        filter.addOffsystem = options.addOffsystem;
        filter.rfc = options.exportOnlyRFC;

        // For the current segments, all selected segments are loaded into a list and written in
        // one call; for any other year, each historical section is written as it is delivered.
        if (year == 0) {
            List<GCTrafficSegment> segments = super.getService().getPs().getSectionPubComputer().getSelectV2().getSegments(filter);
            GSSegmentExport gsExport = new GSSegmentExport();
            gsExport.write(result, segments, meter.getUser());
        } else {
            // Go directly to writing file; don't bother with loading segments into memory first.
            GeoServerSegmentsFilter vf = new GeoServerSegmentsFilter(result);
            // The filter opened its output stream in its constructor, and the stream stays open
            // until doClose.
            super.getService().getPs().getSectionPubComputer().getPsSegmentsAll().getHistoryForYear(year, filter, vf);
        }
    }

    /**
     * Writes each received section to the GeoServer export file
     */
    static class GeoServerSegmentsFilter extends VehicleFilter {

        private final PrintStream out;
        private final GSSegmentExport gsExport;

        /**
         * PrintStream(File) creates the file or truncates it, so any earlier content of the
         * temporary file is replaced.
         */
        public GeoServerSegmentsFilter(File result) throws Exception {
            out = new PrintStream(result);
            gsExport = new GSSegmentExport();
        }

        @Override
        public final boolean doFilterOther(Object object) throws Exception {
            // Each delivered object must be a SectionAnnualStats, or the cast throws; it is
            // wrapped as a segment and appended to the stream with no user.
            GCTrafficSegmentImpl stats = new GCTrafficSegmentImpl((SectionAnnualStats) object, null);

            gsExport.write(out, stats, null);

            return true;
        }

        @Override
        public void doClose() {
            out.close();
        }
    }

    private void getHPMS(final File result, int year, DownloadableItemInfo downloadInfo, WimnetProgressMeter meter) throws Exception {
        // The options are filled from the request before init gets the result file, and close runs
        // in finally even when loading the segments throws.
        final WellalinHPMSTrafficFile out = new WellalinHPMSTrafficFile_New();
        // construct file
        this.setOptionsFromRequest(out.options);
        out.init(result);
        try {
            // The adapter is given the writer, the road classification system and the progress
            // meter, and it receives each selected segment through the calls below.
            PublicationsHPMSDownload.HPMSWriterForSegmentsAdapter vf = new PublicationsHPMSDownload.HPMSWriterForSegmentsAdapter(out, super.getService().getApplicationCustomizationFactory().getRoadClassificationSystem(), meter);

            PsSegmentsSelectionFilter filter = new PsSegmentsSelectionFilter(true);
            filter.addOffsystem = out.options.addOffsystem;
            filter.rfc = out.options.exportOnlyRFC;

            // Both sources pass through the same filter and adapter, so the CSV layout does not
            // depend on the year.
            if (year == 0) {
                super.getService().getPs().getSectionPubComputer().getPsSegmentsCurrent().loadFromSegmentsTable(filter, vf);
            } else {
                super.getService().getPs().getSectionPubComputer().getPsSegmentsAll().getHistoryForYear(year, filter, vf);
            }
        } finally {
            out.close();
        }
    }

    /**
     * Sets the state code from the program options and a comma delimiter, then applies each opt_*
     * switch, which is read as a boolean that defaults to false, through its switch code.
     */
    private void setOptionsFromRequest(WellalinHPMSTrafficFile.WellalinHPMSTrafficFileOptions result) throws Exception {
        result.stateCode = super.getService().getConfiguration().getProgramOptions().getStateAsInt();
        result.DELIM = ',';
        WellalinHPMSTrafficFileSwitchCodes.rs.edit(result, super.getRequest().getParameter("opt_rs", false));
        WellalinHPMSTrafficFileSwitchCodes.id.edit(result, super.getRequest().getParameter("opt_id", false));
        WellalinHPMSTrafficFileSwitchCodes.ln.edit(result, super.getRequest().getParameter("opt_ln", false));
        WellalinHPMSTrafficFileSwitchCodes.ad.edit(result, super.getRequest().getParameter("opt_ad", false));
        WellalinHPMSTrafficFileSwitchCodes.af.edit(result, super.getRequest().getParameter("opt_af", false));
        WellalinHPMSTrafficFileSwitchCodes.os.edit(result, super.getRequest().getParameter("opt_os", false));
        WellalinHPMSTrafficFileSwitchCodes.df.edit(result, super.getRequest().getParameter("opt_df", false));
        WellalinHPMSTrafficFileSwitchCodes.ed.edit(result, super.getRequest().getParameter("opt_ed", false));
        WellalinHPMSTrafficFileSwitchCodes.sn.edit(result, super.getRequest().getParameter("opt_sn", false));
        // If opt_fc is absent, the options keep their current RFC setting instead of defaulting to
        // false like the other switches.
        result.exportOnlyRFC = super.getRequest().getParameter("opt_fc", result.exportOnlyRFC);
        // _roundingtype is an ordinal of DataFormatting.RoundingTypes and defaults to NONE;
        // createFromID turns it into the value stored in aadtRounding.
        int roundingType = getRequest().getParameter("_roundingtype", DataFormatting.RoundingTypes.NONE.ordinal());
        result.aadtRounding = DataFormatting.createFromID(roundingType);
    }

    /**
     * Computes section data from traffic stations
     */
    class StoreSections extends VehicleFilter {
        /**
         * Mapping of stations to sections
         */
        public final ComputeSectionsFromStations computer = new ComputeSectionsFromStations();
        /**
         * Meter used to show download progress
         */
        private WimnetProgressMeter.MeterCounter meter;
        /**
         * Number of stations received via
         * <code>doFilterOther</code>
         * method
         */
        public int numberOfStations;
        /**
         * Number of sites which have assigned publications
         */
        public int numberOfStationsWithPubs;
        /**
         * If true, then this class receives sites, otherwise it receives
         * annual publications.
         */
        public boolean receiveStationsOrPubs;

        /**
         * Creates new instance using specified progress meter
         *
         * @param wpm
         */
        public StoreSections(WimnetProgressMeter wpm) {
            // One counter is created per instance and advanced for each station or publication
            // that is counted.
            this.meter = wpm.createCounter(100);
        }

        /**
         * If
         * <code>receiveStationsOrPubs</code>
         * is true, then this class is set-up to receive sites, otherwise it
         * receives annual publications
         */
        @Override
        protected boolean doFilterOther(Object object) throws Exception {

            // In station mode every station is counted and registered with its client id, its LRS
            // id and its segment start and end. In publication mode a record is counted only when
            // addPublication returns true.
            if (this.receiveStationsOrPubs) {
                TrafficMonitoringStation station = (TrafficMonitoringStation) object;
                this.computer.addStation(station.getClientID(),station.getLRSId(), station.getLRS_SegmentDFOStart(), station.getLRS_SegmentDFOEnd());
                numberOfStations++;
                this.meter.add();
            } else {
                if (this.computer.addPublication((PublishedAnnualRecord) object)) {
                    numberOfStationsWithPubs++;
                    this.meter.add();
                }
            }
            // Returns false for every object, in both modes.
            return false;
        }
    }
}
