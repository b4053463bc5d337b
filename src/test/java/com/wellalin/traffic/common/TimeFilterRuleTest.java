/*
 * Checks that two day rules built from the same 86,400,000 ms value are equal: a list finds and
 * removes one, and a hash set keeps only one of the pair.
 */
package com.wellalin.traffic.common;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

class TimeFilterRuleTest {

	@Test
	void equalRulesWithoutGroupAreFoundAndHashedAlike() {
		TimeFilterRule rule = new TimeFilterDayRule(86_400_000L);
		assertTrue(new ArrayList<>(List.of(rule)).remove(rule));
		assertEquals(1, new HashSet<>(List.of(rule, new TimeFilterDayRule(86_400_000L))).size());
	}
}
