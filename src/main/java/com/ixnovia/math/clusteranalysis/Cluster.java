package com.ixnovia.math.clusteranalysis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.ixnovia.math.optimisation.Observation;

/**
 * A group of observations and its centroid, the mean of their values in each dimension.
 */
public class Cluster {

	private final List<Observation> observations = new ArrayList<>();
	/**
	 * These are running sums of the members' values in each dimension. The centroid is the sums
	 * divided by the member count, so absorbing only adds.
	 */
	private final double[] sums;

	Cluster(Observation first) {
		// The values are cloned so that later absorbs never change the first observation's array.
		sums = first.values.clone();
		observations.add(first);
	}

	/** Moves every observation of the other cluster into this one. */
	void absorb(Cluster other) {
		// The other cluster keeps its own list and sums.
		observations.addAll(other.observations);
		for (int i = 0; i < sums.length; i++) {
			sums[i] += other.sums[i];
		}
	}

	int size() {
		return observations.size();
	}

	public List<Observation> getObservations() {
		return Collections.unmodifiableList(observations);
	}

	public double[] getCurrentCentroid() {
		double[] result = new double[sums.length];
		for (int i = 0; i < sums.length; i++) {
			// A cluster is built with one observation and only gains more, so the count is never
			// 0.
			result[i] = sums[i] / observations.size();
		}
		return result;
	}
}
