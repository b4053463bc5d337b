package com.wellalin.traffic.filters;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.processor.SiteFromFileIdentifier;

import java.io.File;

public abstract class TrafficFileContentLoader implements BasicTrafficFileDecoder{
	
	/**
	 * Starts with a null configuration, so subclasses always have a non-null holder even if
	 * setConfig is never called.
	 */
	private DecoderConfigurationData dcd = new DecoderConfigurationData(null);
	
	/**
	 * subclasses perform the actual work
	 * @param file the file to load
	 * @param pm progress counter
	 * @throws Exception
	 */
	public abstract int load(File file, WimnetProgressMeter.MeterCounter pm) throws Exception;
	
	public abstract long getDate(File file) throws Exception;

	@Override
	public final void setConfig(String data) throws Exception{
		dcd = new DecoderConfigurationData(data);
		// A new configuration is always stored, but subclasses are only told about it when the
		// data is not empty.
		if(data!=null && data.length() > 0) configSet(dcd);
	}
	
	/**
	 * subclasses can change values at this stage.
	 * @param data
	 * @throws Exception
	 */
	protected void configSet(DecoderConfigurationData data) throws Exception {
		
	}

	@Override
	public SiteFromFileIdentifier getNativeFileIdentifier() throws Exception {
		return new TrafficFileDecoder.DecoderDefaultIdentifier(this);
	}

	@Override
	public void updateIndex(File indexS) throws Exception{
	}
	
}
