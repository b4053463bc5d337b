/*
 * Looks up a station by trying rules in a fixed order: station ID with the corrected ID, then
 * logger ID with the original ID, then, only when requested, TMG ID with the original ID. The
 * constructor runs the whole search. The first rule whose lookup returns without throwing stores
 * its client ID and itself in the public fields, and found() reports the outcome.
 */
package com.wellalin.traffic.tagext.laf;

import com.wellalin.traffic.ps.PsSite;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;

/**
 * Checks existence of station using various methods.
 * On exit, if successful, the existingStationId will be set.
 */
public class StationExistenceCheck {
	
	public StationExistenceCheck(final String correctedStationId, String originalStationId, final PsSite ps, boolean useTMGCheck) {
		VerifyStationExistsRule checks[] = new VerifyStationExistsRule[useTMGCheck ? 3 : 2];
		checks[0] = new VerifyStationIDExists(ps);
		checks[1] = new VerifyLoggerIDExists(ps);
		if (useTMGCheck) {
			checks[2] = new VerifyTMGStationIDExists(ps);
		}
		// An exception from a rule, including one raised when no station comes back, only moves
		// the search on to the next rule. If every rule fails, the fields keep their initial
		// values.
		for (VerifyStationExistsRule vse: checks) {
			try {
				if (vse != null) {
					existingStationId = vse.assertExists(vse.usesOriginalOrCorrected()? originalStationId : correctedStationId);
					ruleUsedToFind = vse;
					break;
				}
			} catch (Exception e) {
				// OK
			}
		}		
	}
	
	/**
	 * Field initializers run before the constructor body, so this null does not overwrite a value
	 * found above. A rule that returns null still ends the search, and found() then reports false.
	 */
	public String existingStationId = null;
	public VerifyStationExistsRule ruleUsedToFind;
	public boolean found() {
		return existingStationId != null;
	}
	
	public interface VerifyStationExistsRule {
		/**
		 * true means the rule receives the original ID; false means it receives the corrected one.
		 */
		boolean usesOriginalOrCorrected();
		String assertExists(String stationId) throws Exception;
		/**
		 * Description of rule
		 * @return What this code is supposed to do
		 */
		String getDescription();
	}
	
	private class VerifyStationIDExists implements VerifyStationExistsRule {
		private PsSite _p;

		private VerifyStationIDExists(PsSite ps) {
			this._p = ps;
		}

		@Override
		public boolean usesOriginalOrCorrected() {
			return false;
		}

		@Override
		public String assertExists(String correctedId) throws Exception {
			return _p.getStation(PsSiteSingleStationSearchKey.BY_STATIONID, correctedId,false).getClientID();
		}

		@Override
		public String getDescription() {
			return "Station ID";
		}
	}
	
	private class VerifyLoggerIDExists implements VerifyStationExistsRule {
		private PsSite _p;

		private VerifyLoggerIDExists(PsSite ps) {
			this._p = ps;
		}

		@Override
		public boolean usesOriginalOrCorrected() {
			return true;
		}

		@Override
		public String assertExists(String origID) throws Exception {
			return _p.getStation(PsSiteSingleStationSearchKey.BY_LOGGERID, origID, false).getClientID();
		}

		@Override
		public String getDescription() {
			return "Device ID";
		}

	}
	
	private class VerifyTMGStationIDExists implements VerifyStationExistsRule {
		private PsSite _p;

		private VerifyTMGStationIDExists(PsSite ps) {
			this._p = ps;
		}

		@Override
		public boolean usesOriginalOrCorrected() {
			return true;
		}

		@Override
		public String assertExists(String origID) throws Exception {
			return _p.getStation(PsSiteSingleStationSearchKey.BY_TMGID, origID, false).getClientID();
		}

		@Override
		public String getDescription() {
			return "TMG Station ID";
		}

	}
}
