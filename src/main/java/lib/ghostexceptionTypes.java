/*
 * Exception kinds for device and controller failures, with distinct codes 0 to 15 in declaration
 * order, from access and port errors through alarms, timeouts and probe checks.
 */
package lib;

// indexer for exception types
public enum ghostexceptionTypes 
{
	NO_ACCESS        			(0),
	NO_DEVICE    			(1),
	FAILED_OPEN		    		(2),
	FAILED_GET		    	(3),
	FAILED_SET   			(4),
	FAILED_WRITE    		(5),
	NOT_TTY   					(6),
	NOT_OPEN         			(7),
	GRBL_ERROR        			(8),
	ALARM     					(9),
	ALARM_LIMIT		    		(10),
	ALARM_PROBE		    		(11),
	UNKNOWN_COMMAND		    	(12),
	TIMEOUT   				(13),
	PROBE_LEVEL_BIT_CHECK 		(14),
	NO_PROBE_COORD   			(15);
	
	private final int number;
	ghostexceptionTypes(int number) 
	{
		this.number = number;
	}
	
}
