package gov.miteza.traffic;

import static org.junit.jupiter.api.Assertions.*;

import com.caldelin.wim.peek.TDPDailyDataFileHeader;
import com.wellalin.traffic.filters.DecoderConfigurationData;
import com.wellalin.traffic.filters.MetaDataFieldList;

import org.junit.jupiter.api.Test;

class WvDOTPRNHeaderReaderTest {

	/** The four WV columns follow 20 standard ones; a recount is flagged on the first of them. */
	@Test
	void recountCityIsFlagged() {
		WvDOTPRNHeaderReader reader = new WvDOTPRNHeaderReader();
		reader.init(new DecoderConfigurationData(null));
		TDPDailyDataFileHeader header = new TDPDailyDataFileHeader(null);
		header.stationID = "10220150312345";
		header.city = "Recount";
		MetaDataFieldList fields = new MetaDataFieldList("1", 2, 24);
		// Index 21 is the first of the four WV fields after the 20 standard ones.
		reader.addExtraMetaDataFields(fields, header, 21);
		// A "Recount" city must mark that field with known issue 7.
		assertEquals(7, fields.getField(21).getIssue().knownIssueId);
	}
}
