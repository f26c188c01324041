package lib;

// indexer for command groups
public enum commandGroup 
{
    
	// unknown group
	GROUP_UNKNOWN(-1),
    
	// gcode groups
	GROUP_G_NON_MODAL          ((int) 0),
	/**
	 * Numbers repeat across the G, M and GRBL families; 4 is both GROUP_G_ARC_DISTANCE and
	 * GROUP_M_STOPPING. The constant, not the number, identifies a group. G numbers skip 9 and 11.
	 */
	GROUP_G_MOTION             ((int) 1),
	GROUP_G_PLANE_SELECTION    ((int) 2),
    GROUP_G_DISTANCE           ((int) 3),
    GROUP_G_ARC_DISTANCE 		  ((int) 4),
    GROUP_G_FEED_RATE 			  ((int) 5),
	GROUP_G_UNITS 				  ((int) 6),
	GROUP_G_CUTTER_DIAMETER    ((int) 7),
    GROUP_G_TOOL_LENGTH_OFFSET ((int) 8),
    GROUP_G_CANNED_CYCLES 	  ((int) 10),
    GROUP_G_COORDINATE_SYSTEM  ((int) 12),
    GROUP_G_CONTROL            ((int) 13),
    GROUP_G_SPINDLE_SPEED      ((int) 14),
    GROUP_G_LATHE_DIAMETER     ((int) 15),

	// mcode groups
    GROUP_M_STOPPING           ((int) 4),
    GROUP_M_IO                 ((int) 5),
    GROUP_M_TOOL_CHANGE        ((int) 6),
    GROUP_M_SPINDLE            ((int) 7),
    GROUP_M_COOLANT            ((int) 8),
    GROUP_M_OVERRIDE           ((int) 9),
    GROUP_M_USER_DEFINED      ((int) 10),
    
    // grbl groups 
    GROUP_GRBL_EMPTY		((int) 0),
    GROUP_GRBL_COMMAND 		((int) 1),
    GROUP_GRBL_HOME 		((int) 2),
    GROUP_GRBL_UNLOCK 		((int) 3),
    GROUP_GRBL_CUSTOM_PROBE ((int) 4),
    GROUP_GRBL_SPECIAL 		((int) 5),
    GROUP_GRBL_STATUS 		((int) 6),
    GROUP_GRBL_CHK_MODE 	((int) 7);
    
    
    
	/**
	 * Only unique within one family of groups.
	 */
	private final int number;
	commandGroup(int number) 
	{
		this.number = number;
	}
    
}
