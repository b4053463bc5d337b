package com.wellalin.traffic.thirdparty.esri;

import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TrafficMonitoringStation;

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

	public void addMarker(TrafficMonitoringStation stn, String color)
	{
		ptu.params.Web_Map_as_JSON.addSimpleMarker(0, stn.getLatLng(), ArcGISSymbol.SMS_Style.esriSMSCircle, 12);
	}

	public void addMarkers(StationList sts, String color)
	{
		this.stations = sts;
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
