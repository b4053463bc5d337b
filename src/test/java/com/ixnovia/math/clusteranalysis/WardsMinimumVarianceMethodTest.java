/*
 * Clusters five two-dimensional observations with Ward's method. It checks that merging stops at
 * two clusters, with the low-valued rows grouped apart from the high-valued ones.
 */
package com.ixnovia.math.clusteranalysis;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.ixnovia.math.optimisation.Observation;

class WardsMinimumVarianceMethodTest {

	@Test
	void mergesClosestGroupsUntilTheObserverStops() {
		ClusterAnalyzer ca = new WardsMinimumVarianceMethod();
		ca.addDimensions(new String[] { "aadt", "trucks" });
		ca.addObservation("a", new double[] { 100, 5 });
		ca.addObservation("b", new double[] { 110, 6 });
		ca.addObservation("c", new double[] { 900, 20 });
		ca.addObservation("d", new double[] { 950, 22 });
		ca.addObservation("e", new double[] { 120, 4 });
		// An observation with one value against two dimensions is rejected.
		assertThrows(IllegalArgumentException.class, () -> ca.addObservation("x", new double[] { 1 }));

		// The callback receives the cluster count. The test expects merging to stop once the
		// callback returns false, which leaves two clusters.
		ca.run((n, analyzer) -> n > 2);

		assertEquals(2, ca.numberOfClusters());
		Set<Set<Object>> groups = new HashSet<>();
		for (int i = 0; i < 2; i++) {
			Set<Object> ids = new HashSet<>();
			for (Observation o : ca.getCluster(i).getObservations()) {
				ids.add(o.ID);
			}
			groups.add(ids);
		}
		assertEquals(Set.of(Set.of("a", "b", "e"), Set.of("c", "d")), groups);
		for (int i = 0; i < 2; i++) {
			if (ca.getCluster(i).getObservations().size() == 2) {
				// The centroid of c and d is the mean of their rows: (900 + 950) / 2 = 925 and (20
				// + 22) / 2 = 21.
				assertArrayEquals(new double[] { 925, 21 }, ca.getCluster(i).getCurrentCentroid(), 1e-9);
			}
		}
	}
}
