/*
 * Each constant stores a group number, and the G-code, M-code and grbl ranges overlap, so a number
 * alone does not identify a constant; the G range skips 9 and 11.
 */
package lib;

// indexer for command groups
public enum commandGroup 
{
    
	// unknown group
	GROUP_UNKNOWN(-1),
    
	// gcode groups
	GROUP_G_NON_MODAL          (0),
	GROUP_G_MOTION             (1),
	GROUP_G_PLANE_SELECTION    (2),
    GROUP_G_DISTANCE           (3),
    GROUP_G_ARC_DISTANCE 		  (4),
    GROUP_G_FEED_RATE 			  (5),
	GROUP_G_UNITS 				  (6),
	GROUP_G_CUTTER_DIAMETER    (7),
    GROUP_G_TOOL_LENGTH_OFFSET (8),
    GROUP_G_CANNED_CYCLES 	  (10),
    GROUP_G_COORDINATE_SYSTEM  (12),
    GROUP_G_CONTROL            (13),
    GROUP_G_SPINDLE_SPEED      (14),
    GROUP_G_LATHE_DIAMETER     (15),

	// mcode groups
    GROUP_M_STOPPING           (4),
    GROUP_M_IO                 (5),
    GROUP_M_TOOL_CHANGE        (6),
    GROUP_M_SPINDLE            (7),
    GROUP_M_COOLANT            (8),
    GROUP_M_OVERRIDE           (9),
    GROUP_M_USER_DEFINED      (10),
    
    // grbl groups 
    GROUP_GRBL_EMPTY		(0),
    GROUP_GRBL_COMMAND 		(1),
    GROUP_GRBL_HOME 		(2),
    GROUP_GRBL_UNLOCK 		(3),
    GROUP_GRBL_CUSTOM_PROBE (4),
    GROUP_GRBL_SPECIAL 		(5),
    GROUP_GRBL_STATUS 		(6),
    GROUP_GRBL_CHK_MODE 	(7);
    
    
    
	private final int number;
	commandGroup(int number) 
	{
		this.number = number;
	}
    
}
