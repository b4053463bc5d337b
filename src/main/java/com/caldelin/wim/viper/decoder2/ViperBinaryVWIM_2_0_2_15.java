/*
 * Configures the inherited decoder info with a key, a description, and the validity-code class,
 * given by name.
 */
package com.caldelin.wim.viper.decoder2;

import com.caldelin.wim.viper.ViperValidityCodeVWIM_2_0_2_15;

public class ViperBinaryVWIM_2_0_2_15 extends ViperBinary2{
	public ViperBinaryVWIM_2_0_2_15() {
		super.getInfo().key="viper_b20215";
		super.getInfo().description="VWIM Bin 2.0.2.15";
		super.getInfo().vendorCodeClassname=ViperValidityCodeVWIM_2_0_2_15.class.getName();
	}
}
