/*
 * Rescales the recorded masses of vehicles at one location over a time range so their level moves
 * toward a target mass. Each subclass supplies exec, which run wraps so that checked exceptions
 * come out as a RuntimeException. exec gets a connection from the parent StandardPsQuality and
 * calls alterMasses or alterMasses_NonFB. The stored-procedure path hands the whole range to one
 * update. The other path uses a WeightAdjustmentAlgorithm to work out a time-dependent factor per
 * vehicle, then writes new gross and steer masses in one committed batch and scales the axles by
 * the same factor in a second batch.
 */
package com.wellalin.traffic.ps;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.tagext.LanguageLabel;
import com.ixnovia.apputils.jdbc.JdbcManager;
import com.ixnovia.apputils.jdbc.PooledConnection;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

/**
 * This class encapsulates the nuiances of the different kinds of adjustments to the weights, calculating,
 * retrieving and setting the weights values in an agnostic way.
 */
public abstract class PsQCAlterMasses implements Runnable {
	public final User user;
	public final int locid;
	public final long _fromDate;
	public final long _toDate;
	public final double targetmass; 
	/**
	 * Supplies connections, progress meters, the location query parameter, statement release and
	 * error reporting to every method here.
	 */
	protected final StandardPsQuality parent;

	public PsQCAlterMasses(User user, int locid, long fromDate, long toDate, double targetmass, StandardPsQuality p) {
		this.user = user;
		this.locid = locid;
		_fromDate = fromDate;
		_toDate = toDate;
		this.targetmass = targetmass; 
		this.parent = p;
	}

    /**
     * Flag for error management when some vehicles' masses can't be adjusted: when set, those
     * vehicles are skipped with a warning; otherwise the adjustment aborts with an error.
     */
    public boolean warningOrErrorIfSomeCannotBeComputed = false;
    public void setIfSomeCannotBeComputed(boolean WarningOrError) {
    	warningOrErrorIfSomeCannotBeComputed = WarningOrError;
    }

	public abstract String getName();

	/**
	 * To be implemented by a class, this is where the business logic goes.
	 * 
	 * @throws Exception
	 */
	public abstract void exec() throws Exception;

	@Override
	public final void run() {
		try {
			exec();
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

    protected void alterMasses(PooledConnection m_Connection, long _fromDate, long _toDate, double startmass, double endmass, int msgDayNumber, WimnetProgressMeter m) throws Exception {
		// Because && binds tighter than ||, an interbase connection always takes the
		// stored-procedure path, while firebirdsql takes it only when the compatibility setting is
		// on.
		if (parent.getService().getCompatibility().getUseStoredProcForMassAdjust() && m_Connection.getDBType() == JdbcManager.DBTYPE.firebirdsql ||
		    m_Connection.getDBType() == JdbcManager.DBTYPE.interbase) {
			// targetmass is passed as both target start and target end, so the target level is
			// flat across the range.
			alterMasses_FBStoredProc(m_Connection, _fromDate, _toDate, startmass, endmass, this.targetmass, this.targetmass);
		} else {
			    // Equal target start and end masses make slopeTarget zero, so only the actual mass
			    // ramps between startmass and endmass.
			    WeightAdjustmentAlgorithm adjustmentAlg = new WeightAdjustmentAlgorithm(_fromDate, _toDate, startmass, endmass, this.targetmass, this.targetmass);
			alterMasses_NonFB(this.user, m_Connection, adjustmentAlg, msgDayNumber, m);
		}
	}

	/**
	 * Puts the range and the four masses into the stored query, and releases the statement in
	 * finally even when the update fails.
	 */
	private void alterMasses_FBStoredProc(PooledConnection m_Connection, long start_date, long end_date, double m_aa, double m_ab, double m_ba, double m_bb) throws Exception {
		PreparedStatement stmt = null;
		try {
			stmt = m_Connection.prepareStatement(QueryStringResource.getQuery(73));
			stmt.setDate(1, new java.sql.Date(start_date));
			stmt.setDate(2, new java.sql.Date(end_date));
			// The (long) casts truncate fractional kilograms toward zero, so 5432.9 is sent as
			// 5432.
			stmt.setLong(3, (long) m_aa);
			stmt.setLong(4, (long) m_ab);
			stmt.setLong(5, (long) m_ba);
			stmt.setLong(6, (long) m_bb);
			stmt.executeUpdate();
		} finally {
			this.parent.release(null, stmt, null);
		}
	}

    /**
     * Works in two phases. It first reads every vehicle in the range and computes its new masses
     * in memory, splitting them into adjustable and uncomputable lists. It then writes the vehicle
     * and axle updates only after the result set is released.
     */
    protected void alterMasses_NonFB(User user, PooledConnection m_Connection, WeightAdjustmentAlgorithm adjustmentAlg, int msgDayNumber, WimnetProgressMeter m) throws Exception {
        // first collate the vehicles that need an adjustment:  vehID, newmass, deltafactor
        ArrayList<VehicleAdjustmentData> adjustableVehicles = new ArrayList<VehicleAdjustmentData>();
        ArrayList<VehicleAdjustmentData> cannotComputeVehicles = new ArrayList<VehicleAdjustmentData>();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        WimnetProgressMeter.MeterCounter meter = m.createCounter(100);
        meter.getMeter().action("Searching for vehicles in day " + msgDayNumber, adjustmentAlg.getDaysDifference());
        try {
            stmt = m_Connection.prepareStatement(QueryStringResource.getQuery(87));

            m_Connection.setDate(stmt, 1, adjustmentAlg.start_date);
            m_Connection.setDate(stmt, 2, adjustmentAlg.end_date);
            setLocIdParam(stmt, 3);
            rs = stmt.executeQuery();
            // setCurrentTime must run before adjustWeight and getDelta for each row, because both
            // read the _delta it stores; swapping the order would apply the previous vehicle's
            // factor.
            while (rs.next()) {
                VehicleAdjustmentData adjustmentData = new VehicleAdjustmentData();
                adjustmentData.vehID = rs.getLong(1);
                adjustmentData.time = rs.getDate(2).getTime();
                adjustmentAlg.setCurrentTime(adjustmentData.time);

                // Both new masses are rounded to whole kilograms through adjustWeight, while
                // deltaF keeps the unrounded factor for the axle update.
                adjustmentData.veh_newgvm = adjustmentAlg.adjustWeight(rs.getDouble(3));
                adjustmentData.veh_newsteermass = adjustmentAlg.adjustWeight(rs.getDouble(4));
                adjustmentData.deltaF = adjustmentAlg.getDelta();

                // The factor comes out NaN when numerator and denominator are both zero (0/0), or
                // when a slope is already NaN.
                if (Double.isNaN(adjustmentData.deltaF)) {
                    cannotComputeVehicles.add(adjustmentData);
                } else {
                    adjustableVehicles.add(adjustmentData);
                }
            }
        } finally {
            parent.release(null, stmt, rs);
        }

        if (cannotComputeVehicles.size() > 0) {
        	if (warningOrErrorIfSomeCannotBeComputed) {
        		// these vehicles are simply ignored completely,
        		meter.getMeter().action("Cannot adjust some vehicles", cannotComputeVehicles.size());
        	} else {
        		// all must be fixed; abort the adjustment with an exception
                VehicleAdjustmentData adjustmentData = cannotComputeVehicles.get(0);
                // Reports only the first uncomputable vehicle, with its id, the location, its time
                // and the algorithm's state from toString.
                parent.throwException(
                        LanguageLabel.getMessage(2120, user),
                        "id = " + adjustmentData.vehID +
                        " locid = " + locid +
                        " time = " + adjustmentData.time +
                        " " + adjustmentAlg.toString());
            }
        }

        meter.getMeter().action("Adjusting vehicle weights in day " + msgDayNumber, adjustableVehicles.size());
        // The target is twice the vehicle count because each vehicle advances the counter once in
        // the vehicle batch and once in the axle batch.
        meter.setProgressTarget(adjustableVehicles.size() * 2);

        // ------------- process the vehicles ------------
        int i = 1;
        String sqlUpdateVehs = QueryStringResource.getQuery(84);
        // With auto-commit off, the whole batch is committed as one transaction in commitBatch,
        // which also turns auto-commit back on.
        m_Connection.setAutoCommit(false);
        PreparedStatement psUpdateVehs = m_Connection.prepareStatement(sqlUpdateVehs);
        try {
            // The location parameter is bound once, because JDBC parameter values persist across
            // addBatch calls; only parameters 1 to 3 change per vehicle.
            setLocIdParam(psUpdateVehs, 4);

            for (VehicleAdjustmentData adjustmentData : adjustableVehicles) {
                psUpdateVehs.setFloat(1, adjustmentData.veh_newgvm);
                psUpdateVehs.setFloat(2, adjustmentData.veh_newsteermass);
                psUpdateVehs.setLong(3, adjustmentData.vehID);
                psUpdateVehs.addBatch();
                meter.add();
            }
        } finally {
            // Runs in finally, so if the loop throws, the rows added so far are still executed and
            // committed.
            commitBatch(m_Connection, psUpdateVehs);
        }

        meter.getMeter().action("Adjusting axle weights in day " + msgDayNumber, adjustableVehicles.size());
        // ------------- process the axles ------------
        String sqlUpdateAxles = QueryStringResource.getQuery(85);
        // The axle update runs in its own transaction, after the vehicle masses are already
        // committed.
        m_Connection.setAutoCommit(false);
        PreparedStatement psUpdateAxles = m_Connection.prepareStatement(sqlUpdateAxles);
        try {
            setLocIdParam(psUpdateAxles, 3);
            for (VehicleAdjustmentData adjustmentData : adjustableVehicles) {
                // Passes the same factor that produced the vehicle masses, so the axles are scaled
                // consistently with them.
                psUpdateAxles.setDouble(1, adjustmentData.deltaF);
                psUpdateAxles.setLong(2, adjustmentData.vehID);
                psUpdateAxles.addBatch();
                meter.add();
            }
        } finally {
            commitBatch(m_Connection, psUpdateAxles);
        }
    }

    /**
     * Runs and commits the batch, then turns auto-commit back on and releases the statement, each
     * step even when the one before it throws.
     */
    private void commitBatch(PooledConnection m_Connection, PreparedStatement ps) throws Exception {
        try {
            ps.executeBatch();
            m_Connection.commit();
        } finally {
            try {
                m_Connection.setAutoCommit(true);
            } finally {
                parent.release(null, ps, null);
            }
        }
    }

	/**
	 * The location id is always this task's locid, bound through the parent's PsV at the given
	 * parameter index.
	 */
	private boolean setLocIdParam(PreparedStatement stmt, int paramId) throws Exception {
		return this.parent.getPsV().setLocIdParam(stmt, paramId, this.locid);
	}

	protected WimnetProgressMeter newProgressMeter() {
		return this.parent.getService().newProgressMeter(this.getName(), this.user);
	}

	/**
	 * Labels the meter with the task name plus the value, for example "Extreme Weight Adjustment:
	 * 3".
	 */
	protected WimnetProgressMeter newProgressMeter(Object v) {
		return this.parent.getService().newProgressMeter(this.getName() + ": " + v, this.user);
	}

	protected PooledConnection getVehicleDB() throws Exception {
		return this.parent.getVehicleDB(this.user, this.locid);
	}

	protected void release(PooledConnection m_Connection) {
		this.parent.release(m_Connection, null, null);
	}

	/**
	 * Calculates adjustment delta for given time t
	 *
	 * (m_ba + slopeTarget * (t - start_date)) / (m_aa + slopeActual * (t - start_date))
	 *
	 * where,
	 *
	 * slopeTarget = (targetEndMass - targetStartMass) / getDuration();
	 * slopeActual = (actualEndMass - actualStartMass) / getDuration();
	 *
	 * Treats masses in kg, times in milliseconds
	 */
	static class WeightAdjustmentAlgorithm {
		/**
		 * Kilograms per millisecond. Both slopes are fixed at construction, so an instance serves
		 * only one range.
		 */
		public final double slopeTarget;
		public final double slopeActual;
		public final long start_date;
		public final long end_date;
		
		private double m_aa;
		private double m_ba;
		private double _delta;
		public WeightAdjustmentAlgorithm (long start_date, long end_date, double actualStartMass, double actualEndMass, double targetStartMass, double targetEndMass) {
			this.m_ba = targetStartMass;
			this.m_aa = actualStartMass;
			this.start_date = start_date;
			this.end_date = end_date;
			
			// If end_date equals start_date and the two target masses are equal, this is 0/0 =
			// NaN, and every delta becomes NaN.
			this.slopeTarget = (targetEndMass - targetStartMass)/ this.getDuration();
			this.slopeActual = (actualEndMass - actualStartMass)/ this.getDuration();
		}

		/**
		 * Make an adjustment algorithm for a fixed mass, with no ramping (use where just the one day is being adjusted)
		 */
		public static WeightAdjustmentAlgorithm createFixedAdjustment(long start_date, long end_date, double delta) {
			// With actual masses of 1 and 1, both slopes are zero and every delta equals the given
			// factor. For example, 1.05 turns 4000 kg into 4200 kg.
			return new WeightAdjustmentAlgorithm(start_date, end_date, 1, 1, delta, delta);
		}
		public double getDelta() {
			return this._delta;
		}
		/**
		 * Example: range 0..86,400,000 ms, actual 10000→12000, flat target 11000. At t=0 the delta
		 * is 11000/10000 = 1.1; at t=43,200,000 the denominator is 11000 and the delta is 1.0.
		 */
		public void setCurrentTime(long currentTime) {
			double numerator = slopeTarget * (currentTime - start_date) + m_ba;
			double denominator = slopeActual * (currentTime - start_date) + m_aa;
			this._delta = numerator / denominator;
		}
		/**
		 * Half-even rounding sends 2.5 to 2 and 3.5 to 4; the cast then drops the fraction that
		 * rint already made zero.
		 */
		public int adjustWeight(double weightKg) {
			// round-half-even rounding, rather than Math.round()
			return (int) Math.rint(this._delta * weightKg);
		}

		public String toString() {
			return (start_date + " maa=" + m_aa + " mba=" + m_ba + " s1=" + slopeTarget + " s2=" + slopeActual);
		}
		/**
		 * Used only as the size given to the progress meter's search step.
		 */
		public int getDaysDifference() {
			return TimeUtils.daysDifference(start_date, end_date);
		}
		public long getDuration() {
			return end_date - start_date;
		}
	}

	/**
	 * Holds one row per vehicle read: its id and time from the query, the factor deltaF (NaN when
	 * it cannot be computed), and the rounded new gross and steer masses.
	 */
	static class VehicleAdjustmentData {
		long time;
		long vehID;
		double deltaF;
		int veh_newgvm;
		int veh_newsteermass;
	}
}
