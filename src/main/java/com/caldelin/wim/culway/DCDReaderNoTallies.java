/*
 * Variant of the DCD decoder registered under its own key, with WIM standard properties off and
 * tabular metadata enabled. The 'M' switch value, default "1", is stored by configSet and passed
 * to CRDReader.toTabularMetaData, which produces rows for the two columns named in
 * getTabularMetaDataHeader.
 */
package com.caldelin.wim.culway;

import com.wellalin.traffic.filters.DecoderConfigurationData;
import com.wellalin.traffic.filters.MetaDataFieldList;
import com.wellalin.traffic.filters.TrafficFileDecoder;

public class DCDReaderNoTallies extends DCDReader {

	public DCDReaderNoTallies() {
		super.getInfo().dataTypes.setWIMStandardProperties(false);
		super.getInfo().key = "dcdnotallies";
		super.getInfo().description = "SL Culway DCD - no tly";
		super.getInfo().canExtractTabularMetaData = true;
		// Field initialisers run before this body, so the switch is built with the default "1".
		super.getInfo().addDecoderSwitch(CRDReader.newMultiComSwitch(multiComStationFieldOption));
	}

	private String multiComStationFieldOption = "1";

	@Override
	protected void configSet(DecoderConfigurationData data) throws Exception {
		// The current value is passed as the fallback for the 'M' switch.
		multiComStationFieldOption = data.getEnumeratedSwitch('M', multiComStationFieldOption);
    }

	@Override
	public String[] getTabularMetaDataHeader(String language) {
		return new String[] { "Station ID", "Date" };
	}

	@Override
	public MetaDataFieldList getTabularMetaData(TrafficFileDecoder.TabularMetaDataSession session) throws Exception {
		return CRDReader.toTabularMetaData(session, false, multiComStationFieldOption);
	}

}
