/*
 * Builds a map point for a station, a traffic camera, an existing point or a survey analysis
 * entry, each with its own site id, position, symbol style and popup text. The popup text is kept
 * in a StringBuilder that the constructors seed and addInfo extends. getLabel returns that text.
 */
package com.wellalin.traffic.tagext.laf;

import com.wellalin.traffic.TrafficCameraView;
import com.wellalin.traffic.TrafficMapExtensions;
import com.wellalin.traffic.common.TrafficMonitoringStation;

public class MapStationSymbol extends TrafficMapExtensions.TrafficMapPoint
{
    /**
     * Station id, survey id, the caller's substitute id for cameras, or 0 when copied from a plain
     * point.
     */
    public final int siteID;

    /**
     * Mutable label text. Constructors fill it and addInfo appends to it after construction.
     */
    public final StringBuilder _info;

    public MapStationSymbol(TrafficMonitoringStation station)
    {
        super(station.getClientID());

        siteID = station.getId();
        coordinate.setLatLng(station.getLatLng());

        _info = new StringBuilder();
        _info.append("<b>");
        _info.append(station.getClientID());
        _info.append("</b>");
    }

    /**
     * The camera has no site id of its own, so the caller supplies one.
     */
    public MapStationSymbol(TrafficCameraView cam, int fake_siteid)
    {
        super(cam.cameraId);

        siteID = fake_siteid;
        coordinate.setLatLng(cam.latLng);

        _info = new StringBuilder();
        _info.append(cam.cameraId);
        _info.append("<br />");
        _info.append(cam.description);
        _info.append("<br />");
        _info.append(cam.getFacing());

        symbol.setSymbolColor("navy");
        symbol.setSymbolSize(8);
    }

    /**
     * A copied point keeps its label if set, otherwise its ID, and its site id is 0.
     */
    public MapStationSymbol(TrafficMapExtensions.TrafficMapPoint point)
    {
        super(point);
        siteID = 0;
        if (point.label != null)
            _info = new StringBuilder(point.label);
        else
            _info = new StringBuilder(ID);
    }

    public MapStationSymbol(ShortTermSurveyAnalysisTable.SurveyAnalysisId said)
    {
        super(said.stationId);

        siteID = said.surveyId;
        coordinate.setLatLng(said.latlng);

        _info = new StringBuilder();
        _info.append(said.stationId);
        // A literal backslash followed by n (two characters), not a newline, to match the
        // JavaScript-formatted text appended below.
        _info.append("\\n");

        // Any status other than the three cases keeps the default symbol and adds no text after
        // the separator.
        switch (said.getStatus())
        {
            case STATUS_SUCCESS:
                symbol.setSymbolColor("green");
                symbol.setSymbolSize(5);
                _info.append(said.getLabelAsJavascript());
                break;
            case STATUS_WAITING:
                symbol.setSymbolColor("navy");
                symbol.setSymbolSize(7);
                _info.append(said.getCommentAsJavascript());
                break;
            case STATUS_FAILURE:
                symbol.setSymbolColor("navy");
                symbol.setSymbolSize(8);
                _info.append(said.getCommentAsJavascript());
                break;
        }
    }

    /**
     * Adds a "<br />" separator only when text already exists. For example, year 2021, key "count"
     * and value 12 append "<br />2021 count = 12".
     */
    public void addInfo(int year, String key, int value)
    {
        if (_info.length() > 0)
            _info.append("<br />");

        _info.append(year);
        _info.append(' ');
        _info.append(key);
        _info.append(" = ");
        _info.append(value);
    }

    @Override
    public String getLabel()
    {
        return _info.toString();
    }

}
