/*
 * Base for a camera network extension. It holds numbered camera indexes, finds a camera for a
 * station and user, and lets a user add or remove cameras in an index. Its description is the
 * credit text of index 0.
 */
package com.wellalin.traffic;

import bias.security.User;

import com.wellalin.traffic.common.TrafficMonitoringStation;

public abstract class CustomTrafficCameraNetwork
implements ExtensionFrameworkComponent
{
	public abstract int getNumberOfIndexes();
	
	public abstract TrafficCameraIndex getCameraIndex(int index, boolean refresh) throws Exception;

	public abstract TrafficCameraView getCamera(final TrafficMonitoringStation rec, final User user);

	public boolean canAddCamera() { return true;}
	
	public abstract boolean addCamera(final User user, final int index, final TrafficCameraView record) throws Exception;

	public abstract boolean removeCamera(final User user, final int index, final String cameraID) throws Exception;
 
	/**
	 * Any exception, including a null result from getCameraIndex, yields "N/A" instead of
	 * propagating.
	 */
	public String getCredit() {
		try {
			return getCameraIndex(0, false).credit;
		} catch (final Exception ex) {
			return "N/A";
		}
	}

	/**
	 * NoSuchMethodError is an Error rather than an Exception, so callers that catch only Exception
	 * will not catch it.
	 */
	public void addIndex(final User user, final TrafficCameraIndex index) throws Exception { throw new NoSuchMethodError("addIndex"); }

	@Override
	public final String getExtensionName()
	{
		return "Live Traffic Cameras"; 
	}

	@Override
	public final String getExtensionDescription() {
		return getCredit();
	}
}
