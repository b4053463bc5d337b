/*
 * Lists site alarm and status codes, each with its meaning and an alarm_or_status flag, and lets
 * some codes recognise themselves in a text message. An overriding test returns false unless the
 * record is a TextMessage_10 whose details contain its marker; on a match it calls newAlarm and
 * then writes the parsed value into the message's alarms. Codes without their own test always test
 * false. testAll tries a fixed sequence of codes and stops at the first that matches.
 */
package com.caldelin.wim.scats;

import com.caldelin.wim.scats.EventLogFileDecoder.RamUpdateEnum;
import com.caldelin.wim.scats.EventLogFileDecoder.TextMessage_10;
import solvedex.traffic.formats.RawFmtUtils;

import java.util.function.Predicate;

public enum EVLSiteAlarmAndStatusEnum implements Predicate<EVLRecordType> {
	BD("Bad data"), 
	BO("Blackout"), 
	CA("Clock alarm"), 
	CE("Communications error") {
		public boolean test(EVLRecordType record) {
			if (!(record instanceof TextMessage_10)) {
				return false;
			}
			final String TEXT = "Communication error";
			// Everything after the marker, trimmed, becomes the error text; e.g. "Communication
			// error port 2" stores "port 2".
			int pos1 = record.getDetails().indexOf(TEXT);
			if (pos1 < 0) {
				return false;
			}
			TextMessage_10 t = (TextMessage_10) record;
			t.newAlarm(this);
			t.alarms.commError = record.getDetails().substring(pos1 + TEXT.length()).trim();
			return true;
		}

	}, 
	CF("Controller fault"), 
	CK("Checksum"), 
	DA("Detector alarm") {
		public boolean test(EVLRecordType record) {
			if (!(record instanceof TextMessage_10)) {
				return false;
			}
			// The detector list is found by locating "ALARM", then " DETS: " after it, then "("
			// after that.
			final int pos1 = record.getDetails().indexOf("ALARM");
			if (pos1 < 0) {
				return false;
			}
			final int pos2 = record.getDetails().indexOf(" DETS: ", pos1);
			if (pos2 < 0) {
				return false;
			}
			final int pos3 = record.getDetails().indexOf('(', pos2);
			if (pos3 < 0) {
				return false;
			}
			// The list starts just past the 7-character " DETS: " and ends one character before
			// "("; in "ALARM DETS: 3,5 (x)" it is "3,5".
			String detStr = record.getDetails().substring(pos2+7, pos3-1);
			TextMessage_10 t = (TextMessage_10) record;
			t.newAlarm(this);
			t.alarms.detectors=RawFmtUtils.splitInt(detStr, ',');
			return true;
		}

	}, 
	DW("Dwell", false), DZ("Output interface"), FB("Site fallback", false) {
		public boolean test(EVLRecordType record) {
			if (!(record instanceof TextMessage_10)) {
				return false;
			}
			final String TEXT = "Intersection fallback ";
			int pos1 = record.getDetails().indexOf(TEXT);
			if (pos1 < 0) {
				return false;
			}
			// The remainder must be exactly ON or OFF, ignoring case; anything else, even with a
			// trailing space, is no match and the message is left untouched.
			String newValue = record.getDetails().substring(pos1 + TEXT.length());
			TextMessage_10 t = (TextMessage_10) record;
			if (newValue.equalsIgnoreCase("ON")) {
				t.newAlarm(this);
				t.alarms.IntersectionFallback=Boolean.TRUE;
			} else if (newValue.equalsIgnoreCase("OFF")) {
				t.newAlarm(this);
				t.alarms.IntersectionFallback=Boolean.FALSE;
			} else {
				return false;
			}
			return true;
		}
	},
	FL("Forced fallback") {
		public boolean test(EVLRecordType record) {
			if (!(record instanceof TextMessage_10)) {
				return false;
			}
			final String TEXT = "fallback";
			// Matches any details holding lowercase "fallback" but records no alarm; FB is tried
			// before it in testAll, so "Intersection fallback ON" is tagged by FB.
			int pos1 = record.getDetails().indexOf(TEXT);
			if (pos1 < 0) {
				return false;
			}
			return true;
		}
	}, 
	FY("Flashing yellow"), 
	GT("Green time"), 
	GW("Green watchdog"), 
	IH("Inhibit"), 
	IR("Invalid RAM"), 
	IV("Invalid message"), 
	LC("Long clearance"), 
	LA("Lamp mode", false) {
		public boolean test(EVLRecordType record) {
			if (!(record instanceof TextMessage_10)) {
				return false;
			}
			final String TEXT = "Lamp dim state=";
			int pos1 = record.getDetails().indexOf(TEXT);
			if (pos1 < 0) {
				return false;
			}
			// The mode runs from after "=" to the next space or the end; for "Lamp dim state=2 on"
			// it is "2".
			int pos2 = record.getDetails().indexOf(' ', pos1+TEXT.length());
			if (pos2 < 0) 
				pos2 = record.getDetails().length();
			String newLampMode = record.getDetails().substring(pos1 + TEXT.length(), pos2);
			TextMessage_10 t = (TextMessage_10) record;
			t.newAlarm(this);
			try {
				t.alarms.newLampMode=Integer.parseInt(newLampMode);
			} catch (Exception e) {
				// A non-numeric mode still counts as a match, stored as -1.
				t.alarms.newLampMode=-1;
			}
			return true;
		}

	}, 
	LF("Lamp fault") {
		public boolean test(EVLRecordType record) {
			if (!(record instanceof TextMessage_10)) {
				return false;
			}
			final String TEXT = " LF:";
			int pos1 = record.getDetails().indexOf(TEXT);
			if (pos1 < 0) {
				return false;
			}
			TextMessage_10 t = (TextMessage_10) record;
			t.newAlarm(this);
			t.alarms.lampFault = record.getDetails().substring(pos1 + TEXT.length()).trim();
			return true;
		}
	}, 
	/**
	 * Its body overrides nothing, so it tests false like the plain codes.
	 */
	LM("Link mode", false) {
	}, 
	NC("No carrier"), 
	NF("New controller fault"), 
	OD("Overdue message"), 
	PB("Ped button", false) {
		public boolean test(EVLRecordType record) {
			if (!(record instanceof TextMessage_10)) {
				return false;
			}
			final String TEXT1 = " P1 ";
			final String TEXT2 = " P2 ";
			final String TEXT3 = " Ped1 ";
			// Markers are tried in the order P1, P2, Ped1, and the first found decides where the
			// value starts.
			String TEXT = TEXT1;
				int pos1 = record.getDetails().indexOf(TEXT);
				if (pos1 < 0) {
					TEXT = TEXT2;
					pos1 = record.getDetails().indexOf(TEXT);
					if (pos1 < 0) {
						TEXT = TEXT3;
						pos1 = record.getDetails().indexOf(TEXT);
					}
				}
			if (pos1 < 0) {
				return false;
			}
			String value = record.getDetails().substring(pos1 + TEXT.length()).toUpperCase();
			TextMessage_10 t = (TextMessage_10) record;
			// The value is upper-cased, so "demanded" also matches; demand or activation stores
			// TRUE and "WALK " with its space stores FALSE.
			if (value.startsWith("DEMANDED") || value.startsWith("IS ACTIVATED")) {
				t.newAlarm(this);
				t.alarms.p1DemandOrWalk=Boolean.TRUE;
			} else if (value.startsWith("WALK ")) {
				t.newAlarm(this);
				t.alarms.p1DemandOrWalk=Boolean.FALSE;
			} else {
				return false;
			}
			return true;
		}

	}, 
	PE("Phase error"), 
	PF("Power failure"), 
	PK("Parked"), 
	RA("RAM update", false){
		public boolean test(EVLRecordType record) {
			if (!(record instanceof TextMessage_10)) {
				return false;
			}
			final String TEXT = " RAM UPDATE ";
			int pos1 = record.getDetails().indexOf(TEXT);
			if (pos1 < 0) {
				return false;
			}
			// The remainder must exactly equal a constant name, or it is not a match. A FAILED update
			// is recorded as UD, not RA.
			RamUpdateEnum result;
			try {
				result=RamUpdateEnum.valueOf(record.getDetails().substring(pos1 + TEXT.length()));
			} catch (IllegalArgumentException e) {
				return false;
			}
			// For FAILED the ramUpdate field is left unset.
			if (result==RamUpdateEnum.FAILED) {
				TextMessage_10 t = (TextMessage_10) record;
				t.newAlarm(EVLSiteAlarmAndStatusEnum.UD);
				return true;
			} 
			TextMessage_10 t = (TextMessage_10) record;
			t.newAlarm(this);
			t.alarms.ramUpdate=result;
			return true;
		}
	
	}, 
	SC("Short clearance"), 
	SF("Special facility"), 
	SI("Strategic input"), 
	ST("Stopped talking"), 
	SY("Synchronising request"), 
	UD("RAM update failure"),
	VE("Validation error"), 
	WD("Watchdog") {
		public boolean test(EVLRecordType record) {
			if (!(record instanceof TextMessage_10)) {
				return false;
			}
			final String TEXT = "WATCHDOG";
			// Only this test upper-cases the details before searching, so "Watchdog" in any case
			// matches.
			int pos1 = record.getDetails().toUpperCase().indexOf(TEXT);
			if (pos1 < 0) {
				return false;
			}
			TextMessage_10 t = (TextMessage_10) record;
			t.newAlarm(this);
			return true;
		}

	}, 
	XU("External unit")
	;

	/**
	 * Used by constants with no body or a body that does not override it.
	 */
	public boolean test(EVLRecordType record) {
		return false;
	}
	
	/**
	 * Order matters where markers overlap: any text FB accepts also contains "fallback", so FB
	 * must run before FL or it would never tag.
	 */
	public static boolean testAll(TextMessage_10 msg) {
		if (DA.test(msg)) {
			return true;
		}
		if (LA.test(msg)) {
			return true;
		}
		if (LF.test(msg)) {
			return true;
		}
		if (FB.test(msg)) {
			return true;
		}
		if (PB.test(msg)) {
			return true;
		}
		if (RA.test(msg)) {
			return true;
		}
		if (WD.test(msg)) {
			return true;
		}
		if (FL.test(msg)) {
			return true;
		}
		if (CE.test(msg)) {
			return true;
		}
		return false;
	}

	public final String meaning;
	public final boolean alarm_or_status;

	/**
	 * Constants built with only a meaning get alarm_or_status true; DW, FB, LA, LM, PB and RA pass
	 * false.
	 */
	EVLSiteAlarmAndStatusEnum(String meaning) {
		this(meaning, true);
	}

	EVLSiteAlarmAndStatusEnum(String meaning, boolean alarm_or_status) {
		this.meaning = meaning;
		this.alarm_or_status = alarm_or_status;
	}

}
