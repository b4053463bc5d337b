/*
 * Decodes Louisiana LRS ID strings and describes their two layouts. fromLRSId stores the decoded
 * id in currentId, and getComponentValue and toString read it from there. An id with a hyphen
 * after three characters becomes a state-maintained id holding control and section numbers; any
 * other id becomes a non-state-maintained one. getVariant builds one description per layout and
 * offers the FeatureCode constants as the feature type choices.
 */
package gov.jaldavo.traffic;

import com.wellalin.traffic.common.LanePurpose;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.RoadwaySectionIdentificationSystem;

import java.text.ParseException;

/**
 * Louisiana DOTD LRS ID implementation of a roadway section identification
 * system
 * 
 */
public class LaLRSNamingConvention extends RoadwaySectionIdentificationSystem {

	private LRS_Id currentId;

	@Override
	public String getId() {
		return "ladotdlrsid";
	}

	@Override
	public String getDescription() {
		return "JALDAVO LRS ID";
	}

	@Override
	public String getLRSIDTerm(int variant) {
		return "LRS ID";
	}

	@Override
	public void fromLRSId(String lrsId) throws ParseException {
		// Cleared first so that a parse that throws leaves no id behind, rather than the one from
		// the previous call.
		currentId = null;

		// A hyphen at index 3 marks a state-maintained id; for "123-045" control is 123
		// (characters 0 to 2) and section is 45 (characters 4 to 6). Such an id needs at least 7
		// characters, or substring throws StringIndexOutOfBoundsException, and non-digits there
		// throw NumberFormatException rather than ParseException.
		if (lrsId.charAt(3) == '-') {
			// State maintained
			LaLRSId_StateMaintained sm = new LaLRSId_StateMaintained();
			sm.control = Integer.parseInt(lrsId.substring(0, 3));
			sm.section = Integer.parseInt(lrsId.substring(4, 7));
			currentId = sm;
		} else {
			LaLRSId_NonStateMaintained nsm = new LaLRSId_NonStateMaintained();
			currentId = nsm;

		}
	}

	@Override
	public Object getComponentValue(int variant, int id) {
		// Gives null when no id is decoded, which includes after a fromLRSId call that threw.
		if (currentId == null)
			return null;

		switch (id) {
		case 0:
			return null;
		}

		return null;
	}

	@Override
	public int numberOfVariants() {
		return 2;
	}

	/**
	 * Variant 0 is the state-maintained layout and variant 1 the non-state one; any other index
	 * leaves rsc null and returns null.
	 */
	@Override
	public RoadwaySectionIdVariant getVariant(int variant) {
		RoadwaySectionIdVariant rsc = null;

		switch (variant) {
		case 0:
			rsc = new RoadwaySectionIdVariant("State maintained roads", "Control", "Section", "Feature type code",
					"Sequence number");
			// The feature type component lists every FeatureCode constant as its choices.
			rsc.components[2].items = FeatureCode.values();
			rsc.example = "XXX-YY-F-LLL";
			break;

		case 1:
			rsc = new RoadwaySectionIdVariant("Non-State Maintained Roads", "Parish", "Prefix", "Road name",
					"Street type", "Suffix", "Feature type code", "Sequence number");

			// Same feature code choices, here at component 5 of the longer non-state layout.
			rsc.components[5].items = FeatureCode.values();
			rsc.example = "PPPXNNNNNNTTTSFLLL";
			break;
		}
		return rsc;
	}

	@Override
	public String toString() {
		// Needs a prior successful fromLRSId; with currentId null this throws
		// NullPointerException.
		return currentId.toString();
	}

	abstract class LRS_Id {
		private FeatureCode fCode;
	}

	class LaLRSId_StateMaintained extends LRS_Id {

		public int control;
		public int section;

		LaLRSId_StateMaintained() {

		}

		@Override
		public String toString() {
			return "";
		}
	}

	class LaLRSId_NonStateMaintained extends LRS_Id {

		public Prefix_Number prefix;
		public Suffix_Number suffix;

		LaLRSId_NonStateMaintained() {
		}

		@Override
		public String toString() {
			return "";
		}

	}

	enum Prefix_Number {
		none, E, W, S, N, NE, SE, SW, NW;

		/**
		 * IDs are one-based, so none is 1, E is 2 and NW is 9.
		 */
		public int getID() {
			return ordinal() + 1;
		}
	}

	enum Suffix_Number {
		none, E, S, W, N, SW, NE, SE, NW;

		/**
		 * The order differs from Prefix_Number, so one direction can map to different IDs: S is 3
		 * as a suffix but 4 as a prefix.
		 */
		public int getID() {
			return ordinal() + 1;
		}
	}

	/**
	 * Each constant name is a letter, an underscore and the code itself, and purpose holds the
	 * lane purpose that the code maps to.
	 */
	public enum FeatureCode implements NameDescriptionInterface {

		M_1(LanePurpose.mainlane, "Main Roadways - direction of control section or roadway"),

		M_2(LanePurpose.mainlane, "Main Roadways - opposite direction of control section or roadway"),

		F_3(LanePurpose.frontage, "frontage or service road in the direction of control section or roadway"),

		F_5(LanePurpose.frontage, "frontage or service road in the opposite direction of control section or roadway"),

		F_4(LanePurpose.frontage, "frontage or service road in the opposite direction of control section or roadway"),

		F_6(LanePurpose.frontage, "frontage or service road the direction of control section or roadway"),

		R_A(LanePurpose.rampon, "ON ramp from the right of the roadway"), R_B(LanePurpose.rampon,
				"ON ramp from the left of the roadway "), R_C(LanePurpose.rampoff,
				"OFF ramp to the right of the roadway"), R_D(LanePurpose.rampoff, "OFF ramp to the left of the roadway"),

		R_E(LanePurpose.rampoff, "Ramp off a ramp to the right"), R_F(LanePurpose.rampoff, "Ramp off a ramp to the left"),

		R_G(LanePurpose.rampon, "Ramp on a ramp from the right"), R_H(LanePurpose.rampon, "Ramp on a ramp from the left"),

		R_L(LanePurpose.rampon, "ON ramp from the right of the roadway"), R_M(LanePurpose.rampon,
				"ON ramp from the left of the roadway"), R_N(LanePurpose.rampoff,
				"OFF ramp to the right of the roadway"), R_O(LanePurpose.rampoff, "OFF ramp to the left of the roadway"),

		R_P(LanePurpose.rampoff, "Ramp off a ramp to the right"), R_Q(LanePurpose.rampoff, "Ramp off a ramp to the left"),

		R_R(LanePurpose.rampon, "Ramp on a ramp from the right"), R_S(LanePurpose.rampon, "Ramp on a ramp from the left"),

		C_V(LanePurpose.hov, "High Occupancy Vehicle Roadway (HOV)"),

		C_X(LanePurpose.pass, "Cross-over between carriageways of roadways"),

		C_Z(LanePurpose.pass, "Contra-flow cross-over between carriageways of roadways");

		public final LanePurpose purpose;
		private String desc;

		private FeatureCode(LanePurpose lp, String desc) {
			this.purpose = lp;
			this.desc = desc;
		}

		@Override
		public String getId() {
			// Drops the two-character prefix, so M_1 gives "1" and R_A gives "A".
			return name().substring(2);
		}

		@Override
		public String getDescription() {
			return desc;
		}

	}

}
