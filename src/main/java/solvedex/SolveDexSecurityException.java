package solvedex;

import java.security.GeneralSecurityException;

public class SolveDexSecurityException extends GeneralSecurityException // A security concerned exception with the SolveDex package  
{
	private static final long serialVersionUID = 2L;
	public final SolveDexResource resourceBeingAccessed;  
	public final Object objectBeingAccessed; 
	
	public SolveDexSecurityException(SolveDexResource r, Object objectBeingAccessed) // Constructor 
	{
		// Throws a NullPointerException when r is null; a null object is rendered as "null" in the
		// message.
		super(r.name() + ": " + objectBeingAccessed); // Message is the resource name followed by the accessed object
		resourceBeingAccessed = r; 
		this.objectBeingAccessed = objectBeingAccessed; 
	}
}
