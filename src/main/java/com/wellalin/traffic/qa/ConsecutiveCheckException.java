package com.wellalin.traffic.qa;

/**
 * Exception is raised when something is found in a 
 * series of vehicles failing consecutive tests.<br>
 * it contains a reference to the filter which triggered the error 
 * @see ConsecutiveCheckFilter 
 * 
 *
 */
public class ConsecutiveCheckException extends Exception{
	//check filter which triggered the error
	private ConsecutiveCheckFilter checkFilter;
	
	/**
	 * The message is the failing value as text from isError, not a property name.
	 */
	public ConsecutiveCheckException(ConsecutiveCheckFilter source, String property){
		super(property);
		checkFilter = source;
	}
	
	/**
	 * Return the filter which raised this exception.
	 * @return the filter which raised this exception.
	 */
	public ConsecutiveCheckFilter getCheckFilter(){
		return checkFilter;
	}
}
