/*
 * Maps creator-unit codes read from a file to named constants, each carrying two flags. decode
 * scans values() in declared order and returns the first constant whose code matches, falling back
 * to UNKNOWN.
 */
package com.caldelin.wim.ird.ubf;

public enum EnumCreatingUnitIDNumber {
	TT2001(0),
	TT501(1),
	PEGASUS(2),
	UNICORN(3),
	PHOENIX(4),
	TCC500(5),
	GKSERIALPORT(6),
	TOLLSTATION(7),
	TCC540(8),
	STREETER241ADR(9),
	TRAFDBSETRAFFICDATABASE(10),
	TRAFFICTALLY74TT74(11),
	TC501IRDSTT501(12),
	SPRITETRAFFICCOUNTER(13),
	CSPRITE(14),
	UNICORNLIMITED(15),
	TTC442X(16),
	APOLLO(17),
	ARGOS(18),
	ROADRUNNERRAWPERVEHICLEFIRMWARE(19),
	ROADRUNNERBINNEDFIRMWARE(20),
	ROADRUNNERCOUNTFIRMWARE(21),
	TRAFFICTALLY6BTTT6(22),
	TRAFFICTALLY8BTTT8(23),
	TMG_IMPORT_UNKNOWN_COUNTER_TYPE(24),
	RADAR_1(25),
	GEOCOUNT(26),
	SDR_RADAR(27),
	DDS_INTERVAL(28),
	VSIGN(29),
	OMEGA_PASSIVE_IR_SA(30),
	TTC_443X_SINGLE_CHANNEL_TRAIL_COUNTER(31),
	TTC_444X_DUAL_CHANNEL_TRAIL_COUNTER(32),
	OMEGA_X3V_VEH_AND_VOL_NON_TIMESTAMP(33),
	OMEGA_GV_VEH_AND_VOL_NON_TIMESTAMP(34),
	
	/**
	 * Codes from 0x80 up come in pairs: an even code, then the next odd code for the
	 * NOTTIMESTAMPED form, which uses the one-argument constructor so both flags stay false.
	 */
	OMEGATIMESTAMPDATA(0X80),
	OMEGAPROCESSEDBYTSDPNOTTIMESTAMPED(0X81),
	TITANIITIMESTAMPDATA(0X82),
	TITANIIPROCESSEDBYTSDPNOTTIMESTAMPED(0X83),
	RoadRunnerIII(0X84,true,true),
	RoadRunnerIIINOTTIMESTAMPED(0X85),
	Omega_X3(0X86,true,true),
	Omega_X3NOTTIMESTAMPED(0X87),
	TT_200_DL(0X88,true,true),
	TT_200_DLNOTTIMESTAMPED(0X89),
	Omega_G(0X8A,true,true),
	Omega_GNOTTIMESTAMPED(0X8B),
	Griffin(0XA0,true,false),
	GriffinNOTTIMESTAMPED(0XA1),
	TTC_444X(0xAA,true,false),
	TTC_444XNOTTIMESTAMPED(0XAB),
	
	/**
	 * UNKNOWN is what decode falls back to; its code -1 matches no other entry, and decode(-1)
	 * also returns it.
	 */
	UNKNOWN(-1);
	public final int code;
	public final boolean isTimestamped;
	public final boolean uses0xF3_Variant;   

	/**
	 * The one-argument form leaves isTimestamped and uses0xF3_Variant false; only entries built
	 * with three arguments, such as RoadRunnerIII, set them.
	 */
	private EnumCreatingUnitIDNumber(int c) {        
		this(c, false,false);        
	}
	
	private EnumCreatingUnitIDNumber(int c, boolean isTS, boolean _0xF3_Variant) {
		this.code = c;    
		this.isTimestamped = isTS;
		this.uses0xF3_Variant = _0xF3_Variant;
	}
	
	/**
	 * Never returns null: an unlisted code such as 0x35 yields UNKNOWN, so callers test for
	 * UNKNOWN rather than null.
	 */
	public static EnumCreatingUnitIDNumber decode(int code) {        
		for (EnumCreatingUnitIDNumber value : EnumCreatingUnitIDNumber.values()) {
			if (value.code == code) {                
				return value;
				}        
			}        
		return UNKNOWN;   
		} 
}
