/*
 * Turns one raw G-code or grbl line into a cleaned form and classifies it by command type and
 * modal group. Both constructors hand the line to process, which strips comments and whitespace,
 * then tries the patterns in a fixed order and sets type, group and probe. The getters only read
 * those results. A line that matches nothing is printed to stderr and logged, and it keeps the
 * unknown type and group.
 */
package lib;

import java.util.logging.Level;

/**************************
 * GCodeLine Class
 * Used to parse a single line or gcode for grouping and 
 * processing for pre and post actions.
 *   
 * 
 **************************/
public class GCodeLine {
    /**
     * The input exactly as given, with its comments.
     */
    private String          orig = "";
    private String          clean = "";
    /**
     * Set by the two-argument constructor; GCodeFile passes true for the $? status line it inserts
     * ahead of probe moves.
     */
    public  boolean        injectedCommand;
    commandGroup        group = commandGroup.GROUP_UNKNOWN;
    commandType         type = commandType.TYPE_UNKNOWN; 
    /**
     * Changes to TYPE_PROBE only for G38 lines.
     */
    commandType         probe = commandType.TYPE_NOT_PROBE;
    
    /**
     * Leading zeros after G or M are dropped, so "G01" gives group 1 and is compared as "1".
     */
    final static String RXGCODE = "^G0*(\\d+).*";
    final static String RXMCODE = "^M0*(\\d+).*";
    final static String RXAFS = "^[FIJKLNPRSTXYZ].*";
    final static String RXGRBL = "^(\\$(\\$|#|[GINCXH?]|\\d).*|[~!?])";
    
    
    GCodeLine(String s, boolean injected) {
        process(s,injected);
    }
        
    GCodeLine(String s) {
        process(s,false);
    }
            
    void process(String s,boolean pInjected) {
        Boolean comment = false;
        injectedCommand = pInjected;
        orig = s;
        // Copies characters until the first ;, CR or LF, skipping text between ( and ) and all
        // spaces and tabs, so G01 X10 (move) ;end becomes G01X10. Parentheses are not counted, so
        // the first ) ends any comment.
        for (int i = 0; i < s.length(); i++) {
            if ((s.charAt(i) != ';') && (s.charAt(i) != '\r') && (s.charAt(i) != '\n')) {
                if (s.charAt(i) == '(') {
                    comment = true;
                } else if (s.charAt(i) == ')') {
                    comment = false;
                } else if (!comment) {
                    if ((s.charAt(i) != ' ') && (s.charAt(i) != '\t'))          
                        clean += s.charAt(i);
                }
            } else {
                break;
            }
        }          

        
        String[] sm = null;
        // Word letters such as X or F are tried first, so a line starting X10 counts as a motion
        // line without a G word; the G, M and grbl checks run only when this fails.
        if ((sm = Util.getMatchesIgnoreCase(clean, RXAFS)).length > 0) {
            type = commandType.TYPE_AXIS_FEED_SPINDLE;
            group = commandGroup.GROUP_G_MOTION;
        } else if ((sm = Util.getMatchesIgnoreCase(clean, RXGCODE)).length > 0) {
            type = commandType.TYPE_GCODE;
           
            // sm[1] is the digit run after G, so G38.2 gives 38 and G28.1 gives 28; any number not
            // listed keeps GROUP_UNKNOWN with type TYPE_GCODE.
            if (sm[1].equals("4") || sm[1].equals("10") || sm[1].equals("28") || sm[1].equals("30") || sm[1].equals("53") || sm[1].equals("92") ) {
                group = commandGroup.GROUP_G_NON_MODAL;                              
            } else if (sm[1].equals("0") || sm[1].equals("1") || sm[1].equals("2") || sm[1].equals("3") || sm[1].equals("38") || sm[1].equals("80") ) {
                if (sm[1].equals("38")) probe = commandType.TYPE_PROBE;
                group = commandGroup.GROUP_G_MOTION;   
            } else if (sm[1].equals("17") || sm[1].equals("18") || sm[1].equals("19") ) {
                group = commandGroup.GROUP_G_PLANE_SELECTION;
            } else if (sm[1].equals("90") || sm[1].equals("91") ) {
                group = commandGroup.GROUP_G_DISTANCE;
            } else if (sm[1].equals("93") || sm[1].equals("94") ) {
                group = commandGroup.GROUP_G_FEED_RATE;
            } else if (sm[1].equals("20") || sm[1].equals("21") ) {
                group = commandGroup.GROUP_G_UNITS;
            } else if (sm[1].equals("43") || sm[1].equals("49") ) {
                group= commandGroup.GROUP_G_TOOL_LENGTH_OFFSET;
            } else if (sm[1].equals("54") || sm[1].equals("55") || sm[1].equals("56") || sm[1].equals("57") || sm[1].equals("58") || sm[1].equals("59") ) {
                group = commandGroup.GROUP_G_COORDINATE_SYSTEM;
            }                                  
        } else if ((sm = Util.getMatchesIgnoreCase(clean, RXMCODE)).length > 0) {
            type = commandType.TYPE_MCODE;
            if (sm[1].equals("0") || sm[1].equals("1") || sm[1].equals("2") || sm[1].equals("30")) {
                group = commandGroup.GROUP_M_STOPPING;
            } else if (sm[1].equals("3") || sm[1].equals("4") || sm[1].equals("5") ) {
                group = commandGroup.GROUP_M_SPINDLE;
            } else if (sm[1].equals("7") || sm[1].equals("8") || sm[1].equals("9") ) {
                group = commandGroup.GROUP_M_COOLANT;  
            } else if (sm[1].equals("100") || sm[1].equals("101") || sm[1].equals("102") ) {
                group = commandGroup.GROUP_M_USER_DEFINED;
            }       
        } else if ((sm = Util.getMatches(clean, RXGRBL)).length > 0) {
            type = commandType.TYPE_GRBL;
            if (sm[1].charAt(0) == '$') {
                if (sm[2].charAt(0) == 'H') {
                    group = commandGroup.GROUP_GRBL_HOME;
                } else if (sm[2].charAt(0) == 'X') {
                    group = commandGroup.GROUP_GRBL_UNLOCK;                              
                } else if (sm[2].charAt(0) == '?') {
                    group = commandGroup.GROUP_GRBL_STATUS; 
                } else if (sm[2].charAt(0) == 'C') {
                    group = commandGroup.GROUP_GRBL_CHK_MODE; 
                } else {
                    group = commandGroup.GROUP_GRBL_COMMAND;  
                }
            } else {
                group = commandGroup.GROUP_GRBL_SPECIAL;  
            }
        } else if (clean.length() == 0) {
          type = commandType.TYPE_GRBL;
          group = commandGroup.GROUP_GRBL_EMPTY; 
        } else {
          System.err.println("Unknown Gcode Command :" + s);
          GhostLogging.getInstance().log(Level.SEVERE,"Unknown Gcode Command :" + s);
        }

    }     
    public String original() {
        return orig;
    }
    
    public String cleaned() {
        return clean;
    }
    
    public commandGroup getGroup() {
        return group;
    }
    
    public commandType getType() {
        return type;
    }
}
