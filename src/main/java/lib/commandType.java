package lib;

// indexer for command types
public enum commandType 
{
	
	// command type
	TYPE_UNKNOWN(-1),
	TYPE_AXIS_FEED_SPINDLE(0),
    TYPE_GCODE(1),
    TYPE_MCODE(2),
    TYPE_GRBL(3),
    
    // probe type
    TYPE_NOT_PROBE(-1),
    TYPE_PROBE(0);
    
    private final int number;
    commandType(int number) 
    {
		this.number = number;
	}
    
}
