/*
 * Enumerates the counter type digit of a station id, with labels taken from the sensor-type table
 * where one exists and literal names otherwise.
 */
package gov.pelrovia.traffic;

import com.caldelin.wim.fhwa.StationRecordFieldEnum;

public enum AzCounterType
{
	/**
	 * The sensor-type label is looked up by the character code of the letter passed, not by this
	 * constant's own id.
	 */
	ATR(1,StationRecordFieldEnum.Type_of_Sensor.get2001Label((int)'A')),
	LOOP(2,StationRecordFieldEnum.Type_of_Sensor.get2001Label((int)'L')),
	TUBE(3,StationRecordFieldEnum.Type_of_Sensor.get2001Label((int)'R')),
	C_ATR(4,"C_ATR"),
	M_ATR(5,StationRecordFieldEnum.Type_of_Sensor.get2001Label((int)'M')),
	WIM(6,"WIM"),

	ERROR(-1,"ERROR");
	
	private int id;
	private String name;
	
	private AzCounterType( int id , String name ) { this.id = id; this.name = name; }
	
	public int getId() { return id; }
	public String getIdAsString() { return Integer.toString(id); }
	public String getName() { return name; }

	/**
	 * Any id outside 1 to 6 returns ERROR, so a counter digit 7 in a station id ends up as ERROR.
	 */
	public AzCounterType set( int id )
	{
		for( AzCounterType type : values() )
			if ( type.getId() == id )
				return type;
		return ERROR;
	}
}
