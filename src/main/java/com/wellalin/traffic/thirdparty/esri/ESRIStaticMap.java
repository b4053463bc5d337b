package com.wellalin.traffic.thirdparty.esri;

import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TrafficMonitoringStation;

import java.awt.Color;

public class ESRIStaticMap
{
	private StationList stations;

	private final PrintingToolsUtility ptu = new PrintingToolsUtility();

	public void setWidthHeightZoom(double[] center, int widthPx, int heightPx, int zoom)
	{
		ptu.params.Web_Map_as_JSON.setupFromImageZoom(center[0], center[1], widthPx, heightPx, zoom);
	}

	public void setBaseLayer(ArcGISOnlineService value)
	{
		ptu.params.Web_Map_as_JSON.baseMap.baseMapLayer = value;
	}

	/**
	 * The colour is the name of a java.awt.Color constant, such as "green", or a hex value such as
	 * "0x00ff00" or "#00ff00". Without one the marker stays red.
	 */
	public void addMarker(TrafficMonitoringStation stn, String color) throws Exception
	{
		ArcGISSymbol symbol = ptu.params.Web_Map_as_JSON.addSimpleMarker(0, stn.getLatLng(), ArcGISSymbol.SMS_Style.esriSMSCircle, 12);
		if (color != null)
		{
			Color c = color.startsWith("#") || color.startsWith("0x") ? Color.decode(color) : (Color) Color.class.getField(color).get(null);
			symbol.setRGB(c.getRed(), c.getGreen(), c.getBlue());
		}
	}

	public void addMarkers(StationList sts, String color) throws Exception
	{
		this.stations = sts;
		for (TrafficMonitoringStation stn : sts)
			addMarker(stn, color);
	}

	/**
	 * Returns the exception message instead of throwing, so the text may be an error rather than a
	 * URL.
	 */
	@Override
	public String toString()
	{
		try
		{
			return getUrl();
		}
		catch (Exception ex)
		{
			return ex.getMessage();
		}
	}

	// Get the URL based on the internal settings of what markers, features to show, and its base layer
	public String getUrl() throws Exception
	{
		// Each call asks the printing utility for new output.
		PrintingToolsUtility.PTU_Output output = ptu.getOutput();

		return output.value_url;
	}
}
