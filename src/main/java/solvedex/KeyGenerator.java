package solvedex;

import java.util.function.LongSupplier;

/**
 * Generates unique keys to be used on the database
 */
public class KeyGenerator implements LongSupplier{
	/**
	 * Last key handed out; the next call returns a larger value.
	 */
	private long currentValue;
	
	// Constructors
	public KeyGenerator() // Default constructor - makes a call to the constructor that takes seed as a parameter with current system time
	{
		// Seeding from the clock makes keys from separate runs start above earlier millisecond
		// values.
		this(System.currentTimeMillis()); 
	}
	
	public KeyGenerator(long initValue) // Constructor that takes in seed and uses it as the value for the instance variable - described above
	{
		currentValue = initValue; 
	}

	// Methods
	@Override
	public long getAsLong()
	{
		return next(); 
	}

	public long next()
	{
		return next(1); 
	}
	
	/**
	 * Synchronized so concurrent callers never receive the same value; returns the last key of the
	 * reserved block, e.g. from 100, next(5) returns 105 and reserves 101 to 105.
	 */
	synchronized public long next(int count)
	{
		currentValue += count;
		return currentValue; 
	}

	public String nextAsString() // Returns the next value as a string 
	{
		return Long.toString(next()); 
	}

	public String toString()
	{
		// Shows the last issued key without advancing it.
		return Long.toString(currentValue); 
	}
}
