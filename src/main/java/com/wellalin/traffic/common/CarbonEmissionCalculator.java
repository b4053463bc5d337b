package com.wellalin.traffic.common;

public abstract class CarbonEmissionCalculator implements NameDescriptionInterface{

	private FreightCalculator freightCalculator = new FreightCalculator();
	
	/**
	 * Conversion of tonnes of CO2 to $
	 * @param tonnesC02
	 * @return total cost in dollars
	 */
	public double offsetCostCalculator( double tonnesC02 ){
		// Flat rate of 11 dollars per tonne, e.g. 2 tonnes give 22.
		return tonnesC02 * 11d;
	}

	/**
	 * Calculates carbon emission as CO2
	 * @param litresGasoline
	 * @param litresDiesel
	 * @param litresEthanol85
	 * @return kilograms of CO2 emissions
	 */
	public double KgOfCO2PerLiterFuel(double litresGasoline,double litresDiesel,double litresEthanol85){
		double Pounds_Per_Gallon_Gasoline = 19.36;
		double Pounds_Per_Gallon_Diesel = 22.15;
		double Pounds_Per_Gallon_Ethanol85 = 2.9;
		
		//convert to gallons
		double gallonsGas = litresGasoline / 3.78541178d;
		double gallonsDiesel = litresDiesel / 3.78541178d;
		double gallonsEthanol85 = litresEthanol85 / 3.78541178d;
		
		double lbs = gallonsGas * Pounds_Per_Gallon_Gasoline + 
				gallonsDiesel * Pounds_Per_Gallon_Diesel +
				gallonsEthanol85 * Pounds_Per_Gallon_Ethanol85;

		//convert to kg
		return lbs / 2.205d;
	}
	
	/**
	 * Calculates tonnes of CO2 emissions per kilometer driven per vehicle per 1% Capacity.
	 * A "1% traffic stream" is 1% of a traffic count
	 * @param vehClass Vehicle class code
	 * @param isCommercial Commercial or passenger
	 * @param tare Tare weight of truck (metric tonnes)
	 * @param freight Freight carried in truck (metric tonnes)
	 * @return tonnes CO2 per km per 1% Capacity
	 */
	public abstract double tonnesPerKm( int vehClass, boolean isCommercial, double tare, double freight );
	
	/**
	 * Calculates tonnes of CO2 emissions per kilometer driven, per 1% Capacity.
	 * A "1% traffic stream" is 1% of a traffic count
	 * @param veh Vehicle data object
	 * @return tonnes CO2 per km per 1% Capacity
	 */ 
	public final double tonnesPerKm( Vehicle veh ){
		return tonnesPerKm(veh.getVehicleClass(),veh.isCommercial(),veh.getTareMass(),getFreight(veh));
	}
	
	/**
	 * Calculates tonnes of CO2 emissions, per 1% Capacity.
	 * A "1% traffic stream" is 1% of a traffic count.
	 * @param veh Vehicle data object
	 * @param lengthKm Length segment in kilometers.
	 * @return tonnes CO2 per 1% Capacity
	 */
	public final double tonnes( Vehicle veh, double lengthKm ){
		return tonnesPerKm( veh ) * lengthKm;
	}
	
	/**
	 * Freight factor for commercial truck
	 * @param veh The Vehicle to use to calculate freight
	 * @return Freight in metric tonnes
	 */
	public double getFreight( Vehicle veh ){
		return this.freightCalculator.calculateFreight(veh);
	}
	
	/**
	 * Creates the default carbon emission calculator
	 * @return CarbonEmissionCalculator instance
	 */
	public static CarbonEmissionCalculator createDefaultCalculator(){
		// Calculator 1 is always defined, so null here only follows from an exception in its
		// constructor.
		try{
			return CarbonEmissionCalculator.createCalculator( 1 );
		}catch( Exception ex ){
			return null;
		}
	}

	/**
	 * Creates the specified CarbonEmissionCalculator
	 * @param index Specifies calculator
	 * @return CarbonEmissionCalculator instance
	 * @throws Exception
	 */
	public static CarbonEmissionCalculator createCalculator(int index) throws Exception{
		switch( index ){
			case 1: return new ClimateTrust_Calculator();
			case 2: return new MnEmissionCalculator(); 
			case 3: return new NSCorpEmissionCalculator();
			case 4: return new GEIC_Calculator();
			// Only indexes 1 to 4 are valid; any other value throws with the index as the message.
			default: throw new IllegalArgumentException("" + index);
		}
	}
}
