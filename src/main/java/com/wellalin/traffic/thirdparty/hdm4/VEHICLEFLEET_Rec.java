/*
 * Holds editable parameter groups for one vehicle type, with defaults built in. The record has
 * five final members: three separate speed groups (B_VDES, C_VDES, V_VDES), one EUC group and one
 * FUC group. Each group is an inner-class instance whose public double fields start at fixed
 * defaults and can be overwritten. The nested VEHICLEFLEET_Fields enum lists the full set of field
 * names with matching default literals. Its constructors keep nothing, so each constant carries
 * only its name and ordinal.
 */
package com.wellalin.traffic.thirdparty.hdm4;

public class VEHICLEFLEET_Rec {
	/**
	 * Each speed group is its own instance, so changing a field in one does not affect the other
	 * two, even though all three start from the same six defaults.
	 */
	public final VEHICLEFLEET_VDES_Fields B_VDES=new VEHICLEFLEET_VDES_Fields();
	public final VEHICLEFLEET_VDES_Fields C_VDES=new VEHICLEFLEET_VDES_Fields();
	public final VEHICLEFLEET_VDES_Fields V_VDES=new VEHICLEFLEET_VDES_Fields();
	public final VEHICLEFLEET_EUC_Fields EUC=new VEHICLEFLEET_EUC_Fields();
	public final VEHICLEFLEET_FUC_Fields FUC=new VEHICLEFLEET_FUC_Fields();
	
	
	/**
	 * Each constant's argument is dropped by the constructor, so these literals are not readable
	 * from the enum. Where a constant shares a name with an inner-class field, the literals match
	 * those defaults: B_VDES2 125.28 matches VDES2, and EUC_VEH 21326.0 matches EUC VEH.
	 */
	public static enum VEHICLEFLEET_Fields {
		  VEH_NAME("1&2 Car")
		, CATEGORY(0.0)
		, BASE_TYPE(2.0)
		, CLASS(1.0)
		, INFO("medium passenger cars")
		, LIFE_MODEL(0.0)
		, PCSE(1.0) 
		, NUM_WHEELS(4.0)
		, NUM_AXLES(2.0)
		, TYRE_TYPE(0.0)
		, TYRE_NR0(1.3)
		, TYRE_RREC(15)
		, AKM0(12500)
		, HRWK0(275)
		, LIFE0(10)
		, PP(100)
		, PAX(2)
		, W(0)
		, WEIGHT_OP(1.25)
		, WGT_UNIT(0)
		, ESAL(0)
		, EUC_VEH(21326.0)
		, EUC_TYRE(79.0)
		, EUC_FUEL(0.29)
		, EUC_OIL(3.29)
		, EUC_LABOUR(50.0)
		, EUC_CREW(0)
		, EUC_OHEAD(0)
		, EUC_INTRST(10.0)
		, EUC_WORK(7.61)
		, EUC_NONWRK(0)
		, EUC_CARGO(0)
		, FUC_VEH(24329.0)
		, FUC_TYRE(96)
		, FUC_FUEL(0)
		, FUC_OIL(0)
		, FUC_LABOUR(0)
		, FUC_CREW(0)
		, FUC_OHEAD(0)
		, FUC_INTRST(0)
		, AF(1.9)
		, CD(0.42)
		, CDMULT(1.1)
		, CR_B_A0(37)
		, CR_B_A1(0.064)
		, CR_B_A2(0.012)
		, PDRIVE(39.0)
		, PDRV_UNITS(1.0)
		, PBRAKE(14.0)
		, PBRK_UNITS(1.0)
		, PRAT(80)
		, PRAT_UNITS(1.0)
		, FPLIM(1)
		, B_VDES2(125.28)
		, B_VDES_A0(0.002)
		, B_VDES_A1(2.9)
		, B_VDES_A2(0.75)
		, B_VDES_CW1(4.0)
		, B_VDES_CW2(6.8)
		, C_VDES2(125.28)
		, C_VDES_A0(0.002)
		, C_VDES_A1(2.9)
		, C_VDES_A2(0.75)
		, C_VDES_CW1(4.0)
		, C_VDES_CW2(6.8)
		, U_VDES2(125.28)
		, U_VDES_A0(0.002)
		, U_VDES_A1(2.9)
		, U_VDES_A2(0.75)
		, U_VDES_CW1(4.0)
		, U_VDES_CW2(6.8)
		, VCURVE_A0(3.9)
		, VCURVE_A1(0.34)
		, VROUGH_A0(1.15)
		, ARVMAX(203)
		, SPEED_SIG(0)
		, SPEED_BETA(0.151)
		, COV(0.15)
		, CGR_A0(94.9)
		, CGR_A1(0.85)
		, CGR_A2(2.8)
		, RPM_A0(2280.0)
		, RPM_A1(17.0)
		, RPM_A2(0.83)
		, RPM_A3(42)
		, RPM_IDLE(800)
		, IDLE_FUEL(0.36)
		, ZETAB(0.067)
		, EHP(0.25)
		, EDT(0.9)
		, PACCS_A0(0.2)
		, PCTPENG(80)
		, OILCONT(0.4)
		, OILOPER(0.0028)
		, AMAXV(0.75)
		, FRIAMAX(0.20)
		, NMTAMAX(0.40)
		, RIAMAX(0.30)
		, AMAXRI(20)
		, WHEEL_DIAM(0.6)
		, TYRE_C0TC(0.02616)
		, TYRE_CTCTE(0.00204)
		, TYRE_CTCON(0.1)
		, TYRE_VOL(1.4)
		, PARTS_A0(36.94)
		, PARTS_A1(6.2)
		, PARTS_KP(0.308)
		, RI_SHAPE(0.25)
		, RIMIN(3)
		, CPCON(0.1)
		, PARTS_K0PC(1.16)
		, PARTS_K1PC(0)
		, LAB_A0(77.14)
		, LAB_A1(0.55)
		, LAB_K0LH(0.24)
		, LAB_K1LH(-0.08)
		, OPTLIFE_A0(-65.86)
		, OPTLIFE_A1(-1.92)
		, OPTLIFE_A2(2)
		, OPTLIFE_A3(15)
		, OPTLIFE_A4(5)
		, EM_HC_0(1)
		, EM_HC_1(1)
		, EM_CO_0(1)
		, EM_CO_1(1)
		, EM_NOX_0(1)
		, EM_NOX_1(1)
		, EM_PART_0(1)
		, EM_PART_1(1)
		, EM_CO2_0(1)
		, EM_SO2_0(1)
		, EM_LEAD_0(1)
		, EN_FUELTYP(0)
		, EN_PRODVEH(100)
		, EN_PCTPART(10)
		, EN_PCTVEH(10)
		, EN_TYREWGT(3.5)
		, EN_TAREWGT(1)
		, EN_TAREUNT(0)
		, NM_WHEEL(0)
		, NM_PAYLOAD(0)
		, NM_VDESP(0)
		, NM_VDESU(0)
		, NM_A_RGH(0)
		, NM_CRGR(0)
		, NM_A_GRD(0)
		, NM_A_RMC(0)
		, NM_B_RMC(0)
		, NM_KEF(0)
		, EUC_PSGR(0)
		, EUC_ENERGY(0)
		, FUC_PSGR(0)
		, FUC_CARGO(0)
		, FUC_ENERGY(0)
		, CURRENCY("Australian Dollar")
		, EMRAT_A0(0)
		, EMRAT_A1(0)
		, EMRAT_A2(0)
		, KPFAC(0.95)
		, KPEA(1)
		;
		
		/**
		 * String constants such as VEH_NAME, INFO and CURRENCY choose this overload, and their
		 * text is discarded.
		 */
		private VEHICLEFLEET_Fields(String str) {
		}
		
		/**
		 * Integer literals such as TYRE_RREC(15) or AKM0(12500) widen to double and choose this
		 * overload.
		 */
		private VEHICLEFLEET_Fields(double dbl) {
		}
	}
	
	/**
	 * This is a non-static inner class, so an instance needs an enclosing VEHICLEFLEET_Rec. The
	 * record's final fields create one for each speed group.
	 */
	public class VEHICLEFLEET_VDES_Fields {
		 public double VDES2 = 125.28;
		 public double VDES_A0 = 0.002;
		 public double VDES_A1 =	2.9;
		 public double VDES_A2 =	0.75 ;
		 public double VDES_CW1 =	4.0;
		 public double VDES_CW2 =	6.8;
	}

	/**
	 * These defaults mirror the EUC_ constants of the enum, for example VEH 21326 and WORK 7.61.
	 */
	public class VEHICLEFLEET_EUC_Fields {
		 public double VEH = 21326;
		 public double TYRE = 79;
		 public double FUEL =	0.29;
		 public double OIL =	3.29;
		 public double LABOUR =	50;
		 public double CREW =	0;
		 public double OHEAD =	0;
		 public double INTRST =	10;
		 public double WORK =	7.61;
		 public double NONWRK =	0.0;
		 public double CARGO =	0;
	}

	/**
	 * Of the defaults here, only VEH (24329) and TYRE (96) are non-zero, matching FUC_VEH and
	 * FUC_TYRE in the enum.
	 */
	public class VEHICLEFLEET_FUC_Fields {
		 public double VEH = 24329;
		 public double TYRE = 96;
		 public double FUEL =	0;
		 public double OIL =	0;
		 public double LABOUR =	0;
		 public double CREW =	0;
		 public double OHEAD =	0;
		 public double INTRST =	0;
	}

}
