/*
 * Enumerates the cardinal direction digit of a station id, each constant carrying its numeric id
 * and display label.
 */
package gov.pelrovia.traffic;

public enum AzCardNonCardDirection
{
	TWO_WAY_HIGHWAY(0,"Two-way Highway"),
	CARDINAL_DIRECTION(1,"Cardinal direction"),
	NON_CARDINAL_DIRECTION(2,"Non-Cardinal direction"),
	
	ERROR(-1,"ERROR");
	
	private int id;
	private String name;
	
	private AzCardNonCardDirection( int id , String name ) { this.id = id; this.name = name; }
	
	public int getId() { return id; }
	public String getName() { return name; }

	/**
	 * Ignores the constant it is called on and scans all constants by id; an unmatched id yields
	 * ERROR, as does -1 itself.
	 */
	public AzCardNonCardDirection set( int id )
	{
		for( AzCardNonCardDirection cardDir : values() )
			if ( cardDir.getId() == id )
				return cardDir;
		return ERROR;
	}
}
