/*
 * Turns a report request into a flat set of named text values and back. All three write methods
 * end in the stream form, which stores the values built by toProperties; both read methods load a
 * Properties and rebuild the request in fromProperties. Optional values that are null are left out
 * when writing, and reading gives them back as null or a default. On reading, the stream and
 * arguments are set before the classifier and filters.
 */
package com.wellalin.traffic.report;

import com.wellalin.traffic.common.Stream.STREAM_TYPE;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * Writes a report request as a properties text (the query.txt of a cached report) and reads it
 * back. The report arguments are kept under the prefix "arg.". Reading sets the classifier, time
 * filter and event filter again through the request's setters, which look them up in the service.
 */
public class ReportRequestIO
{
    /**
     * Each argument key is stored with this prefix, and on reading any key that has it becomes an
     * argument with the prefix cut off, e.g. "arg.year" back to "year".
     */
    private static final String ARG_PREFIX = "arg.";

    public void write(ReportRequest req, String filename)
    throws Exception
    {
        // The stream is closed in finally, so a failed write still releases the file.
        OutputStream out = new FileOutputStream(filename);
        try
        {
            write(req, out);
        }
        finally
        {
            out.close();
        }
    }

    public String write(ReportRequest req)
    throws Exception
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        write(req, bos);
        return bos.toString("ISO-8859-1");
    }

    public void write(ReportRequest req, OutputStream out)
    throws Exception
    {
        toProperties(req).store(out, null);
        // The stream is flushed but not closed; the caller that passed it in closes it.
        out.flush();
    }

    public ReportRequest readFromFile(File f)
    throws Exception
    {
        InputStream in = new FileInputStream(f);
        try
        {
            return read(in);
        }
        finally
        {
            in.close();
        }
    }

    public ReportRequest read(InputStream in)
    throws Exception
    {
        Properties props = new Properties();
        props.load(in);
        return fromProperties(props);
    }

    private Properties toProperties(ReportRequest req)
    {
        Properties props = new Properties();
        put(props, "id", req.getId());
        props.setProperty("requesttype", Integer.toString(req.getRequesttype()));
        put(props, "reportname", req.getReportname());
        if (req.getUser() != null)
            put(props, "owner", req.getOwner());
        put(props, "sitegroup", req.getSitegroup());
        put(props, "stationid", req.getStationId());
        props.setProperty("siteid", Integer.toString(req.getSiteId()));
        put(props, "streamid", req.getStreamId());
        // The enum constant's name is stored so STREAM_TYPE.valueOf can map it back when reading;
        // renaming a constant makes saved requests unreadable.
        props.setProperty("streamtype", req.getStreamTypeEnum().name());
        props.setProperty("from", Long.toString(req.getFromTime()));
        props.setProperty("to", Long.toString(req.getToTime()));
        props.setProperty("created", Long.toString(req.getCreated()));
        put(props, "eol", req.getEOL());
        put(props, "usertxnid", req.getUserTxnId());
        props.setProperty("combine", Boolean.toString(req.shouldCombineResults()));
        // Any exception while getting the classifier leaves the key out, and reading then skips
        // setVehicleClassifier.
        try
        {
            put(props, "classifier", req.getVehicleClassifier().getName());
        }
        catch (Exception noClassifier)
        {
        }
        if (req.shouldTimeFilter())
        {
            props.setProperty("timefilter", req.getTimeFilter());
            props.setProperty("timefiltermode", Integer.toString(req.getTimeFilterMode()));
        }
        if (req.shouldEventFilter())
        {
            put(props, "eventfilter", req.getEventFilterId());
            props.setProperty("excludefailures", Boolean.toString(req.excludeFailuresOrExcludePasses()));
        }
        if (req.getArgs() != null)
        {
            // Values are written with String.valueOf, so a value that is not a string is stored as
            // its text.
            for (Iterator<Map.Entry<Object, Object>> it = req.getArgs().entrySet().iterator(); it.hasNext();)
            {
                Map.Entry<Object, Object> e = it.next();
                props.setProperty(ARG_PREFIX + e.getKey(), String.valueOf(e.getValue()));
            }
        }
        return props;
    }

    private ReportRequest fromProperties(Properties props)
    throws Exception
    {
        // requesttype, streamtype, from, to and created must be present; a missing one makes
        // parsing throw. A missing siteid gives 0.
        ReportRequest req = new ReportRequest(Integer.parseInt(props.getProperty("requesttype")));
        req.setReportname(props.getProperty("reportname"));
        if (props.getProperty("owner") != null)
            req.setOwner(props.getProperty("owner"));
        req.setSitegroup(props.getProperty("sitegroup"));
        req.setStream(props.getProperty("stationid"), Integer.parseInt(props.getProperty("siteid", "0")),
                props.getProperty("streamid"), STREAM_TYPE.valueOf(props.getProperty("streamtype")));
        req.setFromTime(Long.parseLong(props.getProperty("from")));
        req.setToTime(Long.parseLong(props.getProperty("to")));
        req.setCreated(Long.parseLong(props.getProperty("created")));
        req.setEOL(props.getProperty("eol"));
        req.setUserTxnId(props.getProperty("usertxnid"));
        req.setShouldCombineResults(Boolean.parseBoolean(props.getProperty("combine")));

        Properties args = new Properties();
        for (String name : props.stringPropertyNames())
        {
            if (name.startsWith(ARG_PREFIX))
                args.setProperty(name.substring(ARG_PREFIX.length()), props.getProperty(name));
        }
        req.setArgs(args);

        // Each of these is set only when its key is present, so a request saved without it leaves
        // that part as the new request has it; a missing timefiltermode gives 0.
        if (props.getProperty("classifier") != null)
            req.setVehicleClassifier(props.getProperty("classifier"));
        if (props.getProperty("timefilter") != null)
            req.setTimeFilter(props.getProperty("timefilter"), Integer.parseInt(props.getProperty("timefiltermode", "0")));
        if (props.getProperty("eventfilter") != null)
            req.setEventFilter(props.getProperty("eventfilter"), Boolean.parseBoolean(props.getProperty("excludefailures")));
        return req;
    }

    /**
     * Properties does not accept null values, so a null is skipped rather than stored.
     */
    private static void put(Properties props, String name, String value)
    {
        if (value != null)
            props.setProperty(name, value);
    }
}
