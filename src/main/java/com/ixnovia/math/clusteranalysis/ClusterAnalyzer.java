package com.ixnovia.math.clusteranalysis;

import java.util.ArrayList;
import java.util.List;

import com.ixnovia.math.optimisation.Observation;

/**
 * Groups observations into clusters. The dimensions are named first, then observations are
 * added, each with one value per dimension, and run forms the clusters.
 */
public abstract class ClusterAnalyzer {

	/** Watches a run, and decides when it stops. */
	public interface ClusterAnalysisObserver {
		/**
		 * Called before each step, with the number of clusters there are.
		 * @return true to go on, false to stop with the clusters as they are
		 */
		boolean onStep(int numberOfClusters, ClusterAnalyzer ca);
	}

	private final List<String> dimensions = new ArrayList<>();
	protected final List<Observation> observations = new ArrayList<>();
	/**
	 * This is filled by run. It is empty before the first run.
	 */
	protected final List<Cluster> clusters = new ArrayList<>();

	/**
	 * Names are appended. An observation's length is checked against the count at the time it is
	 * added, so name every dimension first.
	 */
	public void addDimensions(String[] names) {
		for (String name : names) {
			dimensions.add(name);
		}
	}

	/**
	 * Adds an observation of the object.
	 * @throws IllegalArgumentException when the values do not match the dimensions
	 */
	public void addObservation(Object id, double[] values) {
		if (values.length != dimensions.size()) {
			throw new IllegalArgumentException(values.length + " values for " + dimensions.size() + " dimensions");
		}
		// The values are copied, so later changes to the caller's array do not reach the
		// observation.
		observations.add(new Observation(id, values.clone()));
	}

	/** Forms the clusters from the observations added. */
	public abstract void run(ClusterAnalysisObserver observer);

	public int numberOfClusters() {
		return clusters.size();
	}

	/**
	 * The index runs from 0 to numberOfClusters() - 1. Outside that range ArrayList throws
	 * IndexOutOfBoundsException.
	 */
	public Cluster getCluster(int index) {
		return clusters.get(index);
	}
}
