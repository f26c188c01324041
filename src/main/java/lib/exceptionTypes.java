/*
 * Exception kinds with distinct codes 0 to 3 in declaration order.
 */
package lib;

// indexer for exception types
public enum exceptionTypes 
{
	NOT_FOUND        			(0),
	NOT_FOUND_INZ    			(1),
	NOT_OPEN		    		(2),
	BAD_MANIFEST		    	(3);

	private final int number;
	exceptionTypes(int number) 
	{
		this.number = number;
	}
	
}
