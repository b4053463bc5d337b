/*
 * Checks that the children listed for a level-1 region are exactly its LGAs, in alphabetical
 * order.
 */
package gov.zaltato.traffic;

import static org.junit.jupiter.api.Assertions.*;

import com.wellalin.traffic.common.RegionalHierarchy.RegionDefinition;

import java.util.List;

import org.junit.jupiter.api.Test;

class MRWARegionalHierarchyTest {

	@Test
	void aRegionListsItsOwnLGAs() {
		MRWARegionalHierarchy mrwa = new MRWARegionalHierarchy();
		List<RegionDefinition> lgas = mrwa.getRegionDefinitionsOfParent(mrwa.getFromName(1, "Peel"));
		// List equality demands the same names in the same order, so an extra, missing or
		// reordered LGA fails.
		assertEquals(List.of("Boddington", "Mandurah", "Murray", "Serpentine-Jarrahdale", "Waroona"),
				lgas.stream().map(RegionDefinition::getName).toList());
	}
}
