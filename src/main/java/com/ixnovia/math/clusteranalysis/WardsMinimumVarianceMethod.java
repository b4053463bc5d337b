package com.ixnovia.math.clusteranalysis;

import com.ixnovia.math.optimisation.Observation;

/**
 * Ward's minimum variance method: agglomerative clustering that starts with one cluster per
 * observation and at each step merges the two clusters whose union adds least to the total
 * within-cluster sum of squares, that is the pair with the smallest
 * n_a * n_b / (n_a + n_b) * |centroid_a - centroid_b|^2. The observer is asked before each
 * merge, and merging also stops at a single cluster.
 */
public class WardsMinimumVarianceMethod extends ClusterAnalyzer {

	@Override
	public void run(ClusterAnalysisObserver observer) {
		// Each run starts again from one cluster per observation, so run can be called more than
		// once.
		clusters.clear();
		for (Observation o : observations) {
			clusters.add(new Cluster(o));
		}
		while (clusters.size() > 1 && observer.onStep(clusters.size(), this)) {
			int bestA = -1;
			int bestB = -1;
			double best = Double.POSITIVE_INFINITY;
			// Centroids are worked out once per step rather than once per pair.
			double[][] centroids = new double[clusters.size()][];
			for (int i = 0; i < clusters.size(); i++) {
				centroids[i] = clusters.get(i).getCurrentCentroid();
			}
			for (int a = 0; a < clusters.size(); a++) {
				for (int b = a + 1; b < clusters.size(); b++) {
					double cost = mergeCost(clusters.get(a).size(), centroids[a], clusters.get(b).size(), centroids[b]);
					// The test is strict, so on a tie the first pair in index order wins. A NaN
					// cost never wins.
					if (cost < best) {
						best = cost;
						bestA = a;
						bestB = b;
					}
				}
			}
			if (bestA < 0) {
				// only NaN costs are left: nothing can be compared
				break;
			}
			// bestB is always greater than bestA, so removing bestB leaves bestA at its index.
			clusters.get(bestA).absorb(clusters.remove(bestB));
		}
	}

	/** The increase in the within-cluster sum of squares when the two clusters merge. */
	static double mergeCost(int na, double[] ca, int nb, double[] cb) {
		double d2 = 0;
		for (int i = 0; i < ca.length; i++) {
			d2 += (ca[i] - cb[i]) * (ca[i] - cb[i]);
		}
		// The cast keeps the division off integers, where 6 / 5 would give 1. For example, 2 and 3
		// members with centroids 4 apart cost 2*3/5*16 = 19.2.
		return (double) na * nb / (na + nb) * d2;
	}
}
