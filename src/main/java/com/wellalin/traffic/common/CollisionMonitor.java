package com.wellalin.traffic.common;

/**
 * Follows the vehicles that pass a point one after another and tells whether the last one
 * could not have stopped behind the one before it, had that one braked as hard as it can: the
 * stopping distance of the follower is longer than the gap between them plus the stopping
 * distance of the leader. Such a pair means a collision, or more often a speed that was measured
 * wrongly.
 */
public class CollisionMonitor {

	private final double brakingCars;
	private final double brakingTrucks;

	/** Speed (m/s), time (ms) and deceleration (m/s²) of the previous vehicle; time 0 if none. */
	private double lastSpeed;
	private long lastTime;
	private double lastBraking;

	private boolean collision;

	/**
	 * @param brakingDecelerationCars average braking deceleration of cars in m/s²
	 * @param brakingDecelerationTrucks average braking deceleration of trucks in m/s²
	 */
	public CollisionMonitor(double brakingDecelerationCars, double brakingDecelerationTrucks) {
		this.brakingCars = brakingDecelerationCars;
		this.brakingTrucks = brakingDecelerationTrucks;
	}

	/**
	 * Assesses the next vehicle against the one before it. Vehicles must come in time order; a
	 * vehicle that is not later than the one before starts a new sequence.
	 *
	 * @param speedKph speed of the vehicle in km/h
	 * @param time time the vehicle passed, in milliseconds
	 * @param isCar true for a car, false for a truck
	 */
	public void assess(double speedKph, long time, boolean isCar) {
		// km/h to m/s, e.g. 72 km/h is 20 m/s.
		double speed = speedKph / 3.6;
		double braking = isCar ? brakingCars : brakingTrucks;
		// Cleared on each call, so collisionDetected tells only of the last vehicle assessed.
		collision = false;
		// lastTime 0 means there is no previous vehicle yet. A vehicle at the same or an earlier
		// time is not compared, but it still becomes the next leader.
		if (lastTime > 0 && time > lastTime) {
			double headway = (time - lastTime) / 1000.0;
			// Distance the leader covered in the headway, e.g. 20 m/s over 1.5 s is 30 m.
			double gap = lastSpeed * headway;
			double stoppingLeader = lastSpeed * lastSpeed / (2 * lastBraking);
			double stoppingFollower = speed * speed / (2 * braking);
			// E.g. a leader at 20 m/s braking at 8 m/s² stops in 25 m. A follower at 30 m/s needs
			// 56.25 m, which is more than 30 + 25, so this is a collision.
			collision = stoppingFollower > gap + stoppingLeader;
		}
		lastSpeed = speed;
		lastTime = time;
		lastBraking = braking;
	}

	/**
	 * @return true if the last vehicle assessed could not have stopped behind the one before it
	 */
	public boolean collisionDetected() {
		return collision;
	}
}
