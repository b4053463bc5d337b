package com.wellalin.traffic.thirdparty.trafficland;

/**
 * Builds the image and embed URLs for a TrafficLand camera.
 */
public class EmbeddedCamera {
	private String system;
	private String version = "5";	// default

	public void setSystem(final String value){
		this.system = value;
	}
	public void setVersion(final String value){
		this.version = value;
	}
	public String getVersion(){
		return version;
	}
	/**
	 * Builds the live image URL; the random r value differs on each call, so every call yields a
	 * distinct URL.
	 */
	public String getTrafficLandPub2(final String webid, final String pubtoken){
		StringBuilder result = new StringBuilder();
		result.append("http://pub2.camera.trafficland.com/image/live.jpg?");
		result.append("system=")
			.append(system)
			.append("&pubtoken=")
			.append(pubtoken)
			.append("&r=")
			.append(Math.random())
			.append("&webid=")
			.append(webid);
		return result.toString();
	}
	/**
	 * Builds the URL of the single-camera embed page for the given camera, session key and location.
	 */
	public String getTrafficLandEmbed(final String webid, final String sessionKey, final String location){
		StringBuilder result = new StringBuilder();
		result.append("http://embed.trafficland.com/")
			.append(system)
			.append("/trafficland_singlecam.php?")
			.append("webid=")
			.append(webid)
			.append("&key=")
			.append(sessionKey)
			.append("&ver=")
			.append(version)
			.append("&location=")
			.append(location);
		return result.toString();
	}
}
