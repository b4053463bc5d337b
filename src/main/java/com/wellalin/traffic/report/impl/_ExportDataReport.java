/*
 * Exports either individual vehicle records or tallies, for one location or a whole station, into
 * a file; the "datatype" parameter chooses which, with vehicles as the default. The writing
 * consumer is a VehicleConsumer whose class name comes from the "writer" parameter and is loaded
 * by reflection; in the vehicle path NullConsumer is used when no writer is named. Tallies pass
 * through one standard tally export pipeline fed by one producer. Vehicles get one standard export
 * pipeline per location, each fed by that location's producer. Both paths close the result writer
 * on success and on failure, and delete the result's cache when deleteTemp is set.
 */
package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.common.TimeFilter;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.filters.NullConsumer;
import com.wellalin.traffic.filters.VehicleConsumer;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.filters.VehicleProcessTreeBuilder;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;
import com.wellalin.traffic.ps.PsVehicle;
import com.wellalin.traffic.ps.PsVehicleTallies;
import com.wellalin.traffic.report.Report;
import com.wellalin.traffic.report.ReportInfo;
import com.wellalin.traffic.report.ReportRequest;
import com.wellalin.traffic.report.ReportResult;
import com.wellalin.traffic.report.util.ExportReportResult;
import com.ixnovia.apputils.TProperties;

import java.util.Iterator;
import java.util.Properties;

public class _ExportDataReport extends Report {

    public static final String NAME = "exportdata";

    /**
     * The constant names are compared, ignoring case, against the "datatype" request parameter.
     */
    public enum DATA_TYPE {
        vehicles,
        tallies
    }

    @Override
    public ReportInfo getInfo() {
        ReportInfo result = new ReportInfo(NAME, "1",
                false,
                true,false,
                true,
                true,true,
                true,true,
                -1, -1);
        return result;
    }

    @Override
    protected ReportResult doReportSingle(ReportRequest request, int locid) throws Exception {

        // In the single-location path deleteTemp stays false even when the temp file is generated
        // here; the combined path sets it to true for a generated file.
        boolean deleteTemp = false;
        // A caller-supplied "tempfile" path is used as the output target directly.
        String tempFile = request.getParameter("tempfile");
        if (tempFile == null) {
            tempFile = createTempFile("export", "dat");
        }

        // Any datatype other than "vehicles" (ignoring case), such as "tallies" or an unknown
        // word, goes to the tally export.
        if (request.getParameter("datatype", DATA_TYPE.vehicles.name()).equalsIgnoreCase(DATA_TYPE.vehicles.name())) {
            return doReportSingleVehicles(request, locid, tempFile, deleteTemp);
        } else {
            return this.doReportSingleTallies(request, locid, tempFile, deleteTemp);
        }
    }

    @Override
    protected ReportResult doReportCombined(ReportRequest request, int[] locids) throws Exception {

        boolean deleteTemp = false;
        String tempFile = request.getParameter("tempfile");
        if (tempFile == null) {
            tempFile = createTempFile("export", "dat");
            deleteTemp = true;
        }

        if (request.getParameter("datatype", DATA_TYPE.vehicles.name()).equalsIgnoreCase(DATA_TYPE.vehicles.name())) {
            return doReportCombinedVehicles(request, locids, tempFile, deleteTemp);
        } else {
            // With stationOrLocation set to true, locId 0 is never used, because every logging
            // position of the site is exported.
            return this.doReportCombinedTallies(request, request.getSite(), 0,true, tempFile, deleteTemp);
        }
    }


    private ExportReportResult doReportSingleTallies(ReportRequest request, int locid, String tempFile, boolean deleteTemp) throws Exception {
        // Passing false limits the export to the given locid, while the request site is still
        // passed along for writer initialisation.
        return this.doReportCombinedTallies(request, request.getSite(), locid,false, tempFile, deleteTemp);
    }


    private ExportReportResult doReportSingleVehicles(ReportRequest request, int locid, String tempFile, boolean deleteTemp) throws Exception {
        int[] locids = new int[1];
        locids[0] = locid;
        return doReportCombinedVehicles(request, locids, tempFile, deleteTemp);
    }

    /**
     * Exports tallies through one pipeline. The loc ids come either from all the station's logging
     * positions or from the single locId, and the tallies come from one producer chosen by that
     * same flag.
     */
    private ExportReportResult doReportCombinedTallies(ReportRequest request, TrafficMonitoringStation station, int locId, boolean stationOrLocation,
                                                       String tempFile, boolean deleteTemp) throws Exception {
        // Request parameters become Properties so that the writer's init and the "writer" class
        // lookup can read them.
        Properties props = new Properties();
        Iterator en = request.getParameterNames();
        while (en.hasNext()) {
            String name = en.next().toString();
            props.setProperty(name, request.getParameter(name));
        }
        ExportReportResult result = new ExportReportResult(tempFile);
        try {
            int[] locids;
            if (stationOrLocation) {
                locids = station.getLoggingPositions().toArray();
            } else {
                locids = new int[]{locId};
            }

            // The array always matches locids in length, and its entries stay null when the
            // request asks for no time filtering.
            TimeFilter[] tf = new TimeFilter[locids.length];
            if (request.shouldTimeFilter()) {
                for (int i = 0; i < locids.length; i++) {
                    tf[i] = request.getTimeFilter(locids[i]);
                }
            }
            // The writer writes straight to the result's output stream and takes the first loc id
            // as its own.
            VehicleConsumer writer = newWriter(props.getProperty("writer"), result.getFileOutputStream(), locids);
            writer.init(station, props);

            VehicleProcessTreeBuilder vb = new VehicleProcessTreeBuilder(getService());

            VehicleFilter tree = vb.standardTallyExportPipeline(writer, locids, tf);

            PsVehicleTallies.PsExportTallies root = null;
            // A station-wide producer is used for station exports and a per-location producer for
            // single-location exports.
            if (stationOrLocation) {
                root = getService().getPs().getPsVehicleTallies().getProducer(station, null);
            } else {
                root = getService().getPs().getPsVehicleTallies().getProducer(locId, null);
            }
            // getTallies returns the number of hours of data it delivered, which is recorded on
            // the result.
            int numHours = root.getTallies(request.getFromTime(), request.getToTime(), false, null, true, tree);
            result.setActualDataHours(numHours);
            // closing the tree lets the writer write the record it still holds
            tree.close();

        } catch (Exception ex) {
            result.closeWriter();
            if (deleteTemp) {
                result.deleteCache();
            }
            throw ex;
        }
        result.closeWriter();
        if (deleteTemp) {
            result.deleteCache();
        }
        return result;
    }

    /**
     * Requires a non-empty locids array, because only locids[0] is assigned to the consumer.
     */
    private VehicleConsumer newWriter(String classname, Object filename, int[] locids) throws Exception {
        VehicleConsumer result = newConsumerInstance(classname);
        result.setAddress(filename);
        result.setLocId(locids[0]);
        return result;
    }


    /**
     * Exports vehicle records location by location into the result's writer.
     */
    protected ExportReportResult doReportCombinedVehicles(ReportRequest request, int[] locids, String tempFile, boolean deleteTemp) throws Exception {

        // Both filters are off unless their request parameters are set.
        boolean enforcementfiltering = request.getParameter("specialfiltering", false);
        boolean vehClassFiltering = request.getParameter("vehclassfiltering", false);
        Properties props = new Properties();
        Iterator en = request.getParameterNames();
        while (en.hasNext()) {
            String name = en.next().toString();
            props.setProperty(name, request.getParameter(name));
        }

        String allowedclasses = null;
        String classifierName = null;

        // When class filtering is on, the request's classifier name is read, and "allowedclasses"
        // becomes a required parameter because assertString demands it.
        if (vehClassFiltering) {
            classifierName = request.getVehicleClassifier().getName();
            allowedclasses = request.assertString("allowedclasses");
        }
        ExportReportResult result = new ExportReportResult(tempFile);
        // With no locations, the result is returned straight away and no consumer is created.
        if (locids.length == 0) {
            return result;
        }

        VehicleFilter tree = null;

        try {
            String writerclassname = request.getParameter("writer");
            if (writerclassname == null) {
                writerclassname = NullConsumer.class.getName();
            }
            // One consumer instance serves every location; only its loc id changes on each pass.
            VehicleConsumer consumer = newWriter(writerclassname, null);

            for (int i = 0; i < locids.length; i++) {
                consumer.setLocId(locids[i]);

                VehicleProcessTreeBuilder.ExportOptions options = new VehicleProcessTreeBuilder.ExportOptions();
                // Uses the request site when it holds this position; otherwise the station is
                // looked up by loc id.
                if(request.getSite()!=null && request.getSite().getPositionById(locids[i])!=null){
                    options.station = request.getSite();
                }else{
                    options.station = getService().getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_LOCID, locids[i], true);
                }
                options.addPropertyFilter = enforcementfiltering;
                options.addVehClassFilter = vehClassFiltering;
                options.classifierName = classifierName;
                if (request.shouldTimeFilter()) {
                    options.timeFilter = request.getTimeFilter(locids[i]);
                }

                if (request.shouldEventFilter()) {
                    options.eventFilter = request.getEventFilter();
                }

                VehicleProcessTreeBuilder vb = new VehicleProcessTreeBuilder(getService());

                // A new pipeline is built for each location, and each one writes to the same
                // result writer.
                tree = vb.standardExportPipeline(consumer, result.getWriter(), locids[i], options);

                PsVehicle.PsExportVehicle producer = getService().getPs().getPsVehicle().getProducer(locids[i], super.getMeter());
                // Each tree gets its own TProperties copy of the request parameters.
                TProperties newProps = new TProperties();
                if (props != null) {
                    newProps.putAll(props);
                }
                tree.init(options.station, newProps);

                producer.produceFromLocation(request.getFromTime(),
                        request.getToTime(), -1,
                        -1, -1, -1, true,-1,
                        tree);
            }
            // tree.close runs once, after the loop, on the pipeline built for the last location.
            tree.close();
        } catch (Exception ex) {
            result.closeWriter();
            if (deleteTemp) {
                result.deleteCache();
            }
            throw ex;
        }

        result.closeWriter(); // always close it
        if (deleteTemp) {
            result.deleteCache();
        }

        return result;
    }

    private VehicleConsumer newWriter(String classname, String filename) throws Exception {
        VehicleConsumer result = newConsumerInstance(classname);
        result.setAddress(filename);
        return result;
    }

    /**
     * Loads the class without initialising it, through this class's loader. asSubclass throws
     * ClassCastException if the class is not a VehicleConsumer, and newInstance needs an
     * accessible no-argument constructor.
     */
    private static VehicleConsumer newConsumerInstance(String classname) throws Exception {
        Class<?> cls = Class.forName(classname, false, _ExportDataReport.class.getClassLoader());
        return cls.asSubclass(VehicleConsumer.class).newInstance();
    }


}
