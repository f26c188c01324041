package lib;

// indexer for exception types
public enum ghostexceptionTypes 
{
	/**
	 * Numbers run 0 to 15 in declaration order. Inserting a value means renumbering everything
	 * after it to keep that.
	 */
	NO_ACCESS        			((int) 0),
	NO_DEVICE    			((int) 1),
	FAILED_OPEN		    		((int) 2),
	FAILED_GET		    	((int) 3),
	FAILED_SET   			((int) 4),
	FAILED_WRITE    		((int) 5),
	NOT_TTY   					((int) 6),
	NOT_OPEN         			((int) 7),
	GRBL_ERROR        			((int) 8),
	ALARM     					((int) 9),
	ALARM_LIMIT		    		((int) 10),
	ALARM_PROBE		    		((int) 11),
	UNKNOWN_COMMAND		    	((int) 12),
	TIMEOUT   				((int) 13),
	PROBE_LEVEL_BIT_CHECK 		((int) 14),
	NO_PROBE_COORD   			((int) 15);
	
	private final int number;
	ghostexceptionTypes(int number) 
	{
		this.number = number;
	}
	
}
