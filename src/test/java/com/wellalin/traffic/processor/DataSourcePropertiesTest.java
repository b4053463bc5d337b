/*
 * Checks that a data source's settings survive being written to a content item with toContent and
 * read back through the constructor that takes that item, whose name argument is null so that
 * every value comes from the item. A second test saves a data source that has only its name, to
 * show which defaults the read-back copy gets. A third shows that clone changes only the name.
 */
package com.wellalin.traffic.processor;

import static org.junit.jupiter.api.Assertions.*;

import bias.app.contman.WebContent;

import org.junit.jupiter.api.Test;

/**
 * The settings of a data source as the data loader saves them (toContent) and builds the data
 * source again at its next start (from the stored content item).
 */
class DataSourcePropertiesTest
{
	@Test
	void everySavedSettingReadsBackFromTheContentKey()
	{
		// A null content item with a name builds a new data source; the read side below passes
		// null for the name and the item instead.
		DataSourceProperties saved = new DataSourceProperties("perm2024", null);
		saved.setOwner("ann");
		saved.setOwnerGroup("counts");
		saved.setDescription("Permanent counters 2024");
		saved.setDatasourceGroupTitle("Permanent");
		saved.setInputDirectory("tsdl://2024/perm");
		saved.setDecoder("pc_picotxt2");
		saved.setDecoderConfig("+F");
		saved.setEmulator("emu1");
		saved.setStationFileIdentifier("_S3");
		saved.setStartswith("cnt");
		saved.setExtension(".txt");
		saved.setAppendToFront("NZ");
		saved.setStatus(DataSourceProperties.DSStatus.stopped);
		saved.setYear(2024);
		// Only a survey project is saved here, so isSurveyData reading true further down is the
		// sole proof that the project code came back.
		saved.setSurveyProject("P7");
		saved.setMaximumFileRadiusMeters(250);
		saved.setMinimumHours(48);
		saved.setAfterLoading(true, true);
		saved.setIgnoreChannelsWithNoData(true);
		saved.setIncludeTags(true);
		// Ignoring duplicates is read back in negated form: setIgnoreDuplicates(true) becomes
		// getFailOnDuplicateFiles() == false.
		saved.setIgnoreDuplicates(true);
		saved.setRealtime(true);
		saved.setProduceMsgFile(true);
		saved.setShouldLogActivity(true);
		saved.setEmail("ops@example.org", true);
		saved.setFailNotSameYear(false);
		saved.setFailContainZeroVehicles(false);
		DataSourceProperties.GCRelayProps relay = saved.getGCRelayProps();
		relay.setChainID("chain9");
		// The reference id "YEAR" is read back as the current-year flag
		// (isReferenceIDCurrentYear), not as the literal text.
		relay.setReferenceID("YEAR");
		relay.setSecurityKey("tok");
		relay.setClaimTag(17);
		// With true passed here, isPush() reads true below, so true means push.
		relay.setPushOrPull(true);
		relay.setSendToGlobalSupplyChain(true);

		WebContent wc = saved.toContent();
		// toContent leaves the id to the store; without setId, the getKey check below would have
		// no stored number to compare against.
		wc.setId(42); // as the content store numbers the item
		DataSourceProperties read = new DataSourceProperties(null, wc);

		assertEquals(42, read.getKey());
		assertEquals("perm2024", read.getName());
		assertEquals("ann", read.getOwner());
		assertEquals("counts", read.getOwnerGroup());
		assertEquals("Permanent counters 2024", read.getDescription());
		assertEquals("Permanent", read.getDatasourceGroupTitle());
		assertEquals("tsdl://2024/perm", read.getInputDirectory());
		assertEquals("pc_picotxt2", read.getDecoder());
		assertEquals("+F", read.getDecoderConfig());
		assertEquals("emu1", read.getEmulator());
		assertEquals("_S3", read.getStationFileIdentifier());
		assertEquals("cnt", read.getStartswith());
		assertEquals(".txt", read.getExtension());
		assertEquals("NZ", read.getAppendToFront());
		assertEquals(DataSourceProperties.DSStatus.stopped, read.getStatusEnum());
		assertEquals(2024, read.getYear());
		assertTrue(read.isSurveyData());
		// The radius is set from the int 250 and read back as a double, so a delta of 0.0 demands
		// exactly 250.0.
		assertEquals(250.0, read.getMaximumFileRadiusMeters(), 0.0);
		assertEquals(48, read.getMinimumHours());
		assertTrue(read.getAfterLoading_Delete());
		assertTrue(read.getAfterLoading_RunDailyQC());
		assertTrue(read.getIgnoreChannelsWithNoData());
		assertTrue(read.getIncludeTags());
		assertFalse(read.getFailOnDuplicateFiles());
		assertTrue(read.getRealtime());
		assertTrue(read.getProduceMsgFile());
		assertTrue(read.getShouldLogActivity());
		assertEquals("ops@example.org", read.getEmailRecipient());
		assertTrue(read.getEmailAsAttachment());
		assertFalse(read.getFailNotSameYear());
		assertFalse(read.getFailContainZeroVehicles());
		DataSourceProperties.GCRelayProps readRelay = read.getGCRelayProps();
		assertEquals("chain9", readRelay.getChainID());
		assertTrue(readRelay.isReferenceIDCurrentYear());
		assertEquals("tok", readRelay.getSecurityKey());
		assertEquals(17, readRelay.getClaimTag());
		assertTrue(readRelay.isPush());
		assertTrue(readRelay.getSendToGlobalSupplyChain());
	}

	/** Settings left unset read back with the defaults a new data source has. */
	@Test
	void unsetSettingsReadBackAsTheDefaults()
	{
		// The inner constructor builds "new1" with no setter called, so every value asserted below
		// is a default that went through the content item.
		DataSourceProperties read = new DataSourceProperties(null, new DataSourceProperties("new1", null).toContent());

		assertTrue(read.isActive());
		assertNull(read.getStationFileIdentifier());
		assertEquals(0, read.getYear());
		assertTrue(read.isPermData());
		assertTrue(read.getFailNotSameYear());
		assertTrue(read.getFailContainZeroVehicles());
		assertTrue(read.getFailOnDuplicateFiles());
		assertFalse(read.getIncludeTags());
		assertFalse(read.getGCRelayProps().active());
		// With no description set, the read-back description is the data source's name.
		assertEquals("new1", read.getDescription());
	}

	/** A data source cloned under a new name (as the year roll does) keeps its settings. */
	@Test
	void aCloneUnderANewNameKeepsTheSettings()
	{
		DataSourceProperties perm = new DataSourceProperties("perm2024", null);
		perm.setInputDirectory("tsdl://2024/perm");
		perm.setDecoder("pc_picotxt2");
		perm.setStatus(DataSourceProperties.DSStatus.stopped);

		// Only the name changes; the input directory still points at the 2024 folder, so a year
		// roll that needs a new folder must set it itself.
		DataSourceProperties clone = perm.clone("perm2025");

		assertEquals("perm2025", clone.getName());
		assertEquals("tsdl://2024/perm", clone.getInputDirectory());
		assertEquals("pc_picotxt2", clone.getDecoder());
		assertEquals(DataSourceProperties.DSStatus.stopped, clone.getStatusEnum());
	}
}
