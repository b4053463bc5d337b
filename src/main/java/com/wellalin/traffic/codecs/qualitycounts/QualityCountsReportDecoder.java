/*
 * Base for the report decoders. load reads a file's lines, lets a subclass convert them and
 * records the source file, and doProduce turns that result into hourly tally records bound by
 * channel only. Shared helpers parse header lines and time text into time elements.
 */
package com.wellalin.traffic.codecs.qualitycounts;

import com.caldelin.wim.wellalin.WellalinPRNData;
import com.wellalin.traffic.common.HourlyTallyRecord;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.filters.TrafficFileDecoder;
import com.ixnovia.apputils.CopyUtils;

import solvedex.traffic.formats.RawTrafficData;
import solvedex.traffic.formats.RawTrafficDataFilename;

import java.io.File;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

public abstract class QualityCountsReportDecoder extends TrafficFileDecoder {

    @Override
    public void doProduce(String rawFile) throws Exception {
        // The report's period tallies go on in their hours, by channel.
        RawTrafficData data = load(new File(rawFile));
        List<HourlyTallyRecord> tallies = new ArrayList<HourlyTallyRecord>();
        new WellalinPRNData(data.header, data.tallies()).convert(tallies);
        goForward(tallies, LocationBindingMethod.ChannelOnly);
    }

    /**
     * The station ID is the text before the first space; a name without a space makes substring
     * throw.
     */
    public static RawTrafficDataFilename toFilename(String name) {
        int pos = name.indexOf(' ');
        RawTrafficDataFilename result = new RawTrafficDataFilename();
        result.setStationID(name.substring(0, pos));
        return result;
    }

    public abstract boolean canInterpret(List<String> lines, boolean blanksRemoved);

    public final RawTrafficData load(File f) throws Exception {
        List<String> lines = CopyUtils.loadStrings(f, false);
        RawTrafficData result = convertLines(lines);
        result.header.F.FV.addSourceFile(f);
        return result;
    }

    /**
     * Header lines have the form "title:,value" with the value trimmed, for example
     * "City/State:,Town, ST". Empty values are skipped and unknown titles ignored. Every line
     * without ":," counts toward the limit, and scanning stops at the third such line.
     */
    protected QualityCountsReportHeader toHeader(List<String> lines) {
        int countNonHeader = 0;
        QualityCountsReportHeader result = new QualityCountsReportHeader();
        for (String line : lines) {
            int pos = line.indexOf(":,");
            if (pos > -1) {
                String title = line.substring(0, pos);
                String value = line.substring(pos + 2).trim();
                if (value.length() > 0) {
                    QualityCountsReportHeader.QualityCountsReportHeaderValues.set(title, value, result);
                }
            }
            else {
                if (++countNonHeader > 2) {
                    break; // Look no further for additional header content
                }
            }
        }
        return result;
    }

    protected TimeUtils.DateTimeElements parseTime(GregorianCalendar date, String timeStr) {
        TimeUtils.DateTimeElements result = new TimeUtils.DateTimeElements();
        result.setYMDH(date);
        setTime(timeStr, result);
        result.reCompute();
        return result;
    }

    public abstract RawTrafficData convertLines(List<String> lines) throws Exception;

    /**
     * Text without a colon is parsed as a number and converted by windowsTimeToArray. Otherwise
     * "7:15 AM" gives hour 7, minute 15, and the AM/PM marker read from four characters past the
     * colon.
     */
    public static void setTime(String timeStr, TimeUtils.TimeElements result) {
        int pos = timeStr.indexOf(':');
        if (pos < 0) {
            double timeValue = Double.parseDouble(timeStr);
            TimeUtils.windowsTimeToArray(timeValue).copyTo(result);
            return;
        }
        TimeUtils.AM_PM ampm = TimeUtils.AM_PM.fromString(timeStr.substring(pos+4));
        ampm.setHour(Integer.parseInt(timeStr.substring(0, pos)) , result);
        result.minute = Integer.parseInt(timeStr.substring(pos+1, pos+3));
    }

}
