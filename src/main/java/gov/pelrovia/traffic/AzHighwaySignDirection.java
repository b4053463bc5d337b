/*
 * Enumerates the highway sign direction digit of a station id, with direction labels looked up in
 * the travel direction code table.
 */
package gov.pelrovia.traffic;

import com.caldelin.wim.fhwa.StationRecordFieldEnum;

public enum AzHighwaySignDirection
{
	TWOWAY_HIGHWAY(0,"Two-way Highway"),
	/**
	 * Ids 1 to 4 are this enum's own digits; the argument passed is the separate travel direction
	 * code whose label is borrowed.
	 */
	EB(1,StationRecordFieldEnum.Direction_of_Travel_Code.get2001Label(3)),
	WB(2,StationRecordFieldEnum.Direction_of_Travel_Code.get2001Label(7)),
	NB(3,StationRecordFieldEnum.Direction_of_Travel_Code.get2001Label(1)),
	SB(4,StationRecordFieldEnum.Direction_of_Travel_Code.get2001Label(5)),
	/**
	 * ERROR uses id 5 rather than -1, so a station id with sign digit 5 decodes to ERROR and
	 * re-encodes as 5.
	 */
	ERROR(5,"ERROR");
	
	private int id;
	private String name;
	
	private AzHighwaySignDirection( int id , String name ) { this.id = id; this.name = name; }
	
	public int getId() { return id; }
	public String getName() { return name; }
	
	public AzHighwaySignDirection set( int id )
	{
		for( AzHighwaySignDirection signDir : values() )
			if ( signDir.getId() == id )
				return signDir;
		return ERROR;
	}
}
