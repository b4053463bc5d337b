/*
 * Registers a traffic camera with the camera network using request fields. When a station is named
 * and registration succeeds, the camera's ID is stored on that station. The response is the text
 * true or false, taken from the registration result.
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.TrafficCameraView;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.StationFieldEnum;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.ps.PsSite;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;

public class _NewCamera extends WIMNetAction{
	
	@Override
	public String doProcess(Application application,
			BIASServletRequestWrapper request,WimnetProgressMeter meter)throws Exception {
		
		User registrar = request.getUser();
		int indexID = request.getParameter("indexid", 0);
		String cameraID = request.assertString("cameraid");
		
		TrafficCameraView camera = new TrafficCameraView(cameraID);
		// Absent fields default to latitude and longitude 0.0, facing N and view 1. Region,
		// description, route and exit stay null when absent.
		camera.region = request.getParameter("region");
		camera.latLng[0] = request.getParameter("lat", 0.0);
		camera.latLng[1] = request.getParameter("lng", 0.0);
		camera.description = request.getParameter("_description");
		camera.setFacing(request.getParameter("facing", "N"));
		camera.routeId = request.getParameter("routeid");
		camera.exitNo = request.getParameter("exitno");
		camera.viewID = request.getParameter("viewid", 1);
		
		boolean result = addCamera(registrar, indexID, camera, request.getParameter("siteid"));
		return Boolean.toString(result);
	} 
	
	public boolean addCamera(User user, int indexID, TrafficCameraView camera, String stationID) throws Exception{
		boolean result = super.getWimnetService().getApplicationCustomizationFactory().getCameraNetwork()
			.addCamera(user, indexID, camera);
		
		// The station is changed only after the network accepts the camera and only if siteid was
		// given. The property change runs in a transaction that is closed in finally, even when
		// modify throws.
		if((result == true) && (stationID != null)){
			TrafficMonitoringStation station = super.getWimnetService().getPs().getPsSite().
				getStation(PsSiteSingleStationSearchKey.BY_STATIONID, stationID, false);
			
			PsSite.ModifyStationPropertyTransaction txn = super.getWimnetService().getPs().getPsSite().modifyStationProperties(user);
			try{
				txn.modify(station.getId(), StationFieldEnum.cameraId, camera.cameraId);
			}finally{
				txn.close();
			}
		}
		return result;
	}
}
