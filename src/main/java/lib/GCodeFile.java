package lib;

import java.util.Vector;

import wizard.wizard_2;

/**************************
 * <PRE>
 * GCodeFile Class
 * Used to group and process individual command lines
 *   Create a smarter GCodeFile differentiating between grbl lines vs. G code/M code lines including
 *   motion and speed groups. This structure will be submitted to the GRBL device to control it. 
 * <PRE>
 * 
 **************************/
public class GCodeFile {
    private Vector<GCodeLine>       vgcl = null;
    GCodeFile() {
        vgcl = new Vector<GCodeLine>();
    }
    
    /**
     * Create from a list of gcode lines
     * @param ls gcode file in string format
     */
    GCodeFile(Vector<String>  ls) {
        // vgcl is still null when this constructor runs, so this always creates it before load
        // uses it.
        if (vgcl == null) vgcl = new Vector<GCodeLine>();
        load(ls);
    }
    
    /**
     * Create a list of GCodeLines out of the StringVector of gcode provided.
     * <PRE>
     * detect behavior of G codes for non-motion behavior
     * - look ahead for a probe action set it to status if so
     * - otherwise set the G code
     * - Future implement other behaviors.
     * <PRE>
     * @param ls
     */
    void load(Vector<String> ls) {    
      // A probe (G38.) in the first 30 lines adds an injected status query "$?" in front of the
      // whole program.
      if (lookahead("G38.",0,30,ls) >= 0) vgcl.add(new GCodeLine("$?",true));
      for (int i = 0; i < ls.size(); i++) {
        // Unless the reported GRBL version contains "[0.9", every line that holds a probe gets an
        // uninjected "$?" right before it.
        if (wizard_2.getInstance().getGrbl_version().indexOf("[0.9") == -1) {
          if (lookahead("G38.",i,1,ls) >= 0) vgcl.add(new GCodeLine("$?"));
        }
        vgcl.add(new GCodeLine(ls.elementAt(i)));    
      }
    }
    
    
    
    /**
     * 
     * @param s string to find
     * @param start where to start looking
     * @param numlines how many lines ahead do we look
     * @param ls   list to look within
     * @return index of the last matching line within the range, or -1 if not found
     */
    private int lookahead(String s, int start, int numlines, Vector<String> ls) {
      int rv = -1;
      int x;
      if (ls.size() < (start + numlines)) {
        x = ls.size();
      } else {
        x = start + numlines;
      }
      for (int i = start; i < x; i++)  {
        // Keeps scanning, so the last match in the window is returned.
        if (ls.get(i).indexOf(s) != -1) rv = i;
      }
      return rv;
    }
    
    public Vector<GCodeLine> getLines() {
        return vgcl;
    }
}
