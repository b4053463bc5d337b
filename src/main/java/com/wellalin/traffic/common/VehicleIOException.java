package com.wellalin.traffic.common;

import com.wellalin.traffic.WimnetException;

/**
 * Exception reserved for any vehicle specific errors.  Extra info describes
 * extra information about the exception not carried by the exception code itself.
 */
public class VehicleIOException extends WimnetException {

	private static final long serialVersionUID = 1L;
	private String m_ExtraInfo;
	
	public VehicleIOException(TrafficServerExceptionType errorInfo, WimnetObject source, boolean[] errorFlags){
		super(errorInfo);
		super.setGenerator(source);
		// Each flag becomes "true " or "false " in array order, so {true,false} gives "true false
		// ". A null array throws here, before the exception is usable.
		m_ExtraInfo = convert(errorFlags);
	}
	
	public VehicleIOException(TrafficServerExceptionType errorInfo, Object source, String extrainfo){
		super(errorInfo);
		super.setGenerator(source);
		m_ExtraInfo = extrainfo;
	}
	
	/**
	 * Output has a trailing space and is empty for an empty array.
	 */
	private String convert(boolean[] CAUSE){
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < CAUSE.length; i++){
			sb.append(CAUSE[i]);
			sb.append(' ');
		}
		return sb.toString();
	}
	
	public String getExtraInfo(){
		return m_ExtraInfo;
	}

}
