/*
 * Carries an archive error kind plus a message built once in the constructor; callers read it back
 * with what() and getType().
 */
package lib;

public class DDException extends Exception {
  
    private static final long serialVersionUID = 1L;
    private exceptionTypes type;    
    private String buffer = null;
  
    DDException(exceptionTypes t) {
        type = t;
    }
    
    /**
     * The message prefix depends on t, and for NOT_OPEN the text s is dropped; the one-argument
     * constructor leaves buffer null, so what() then returns null.
     */
    DDException(exceptionTypes t, String s) {
        type = t;
        if (t == exceptionTypes.NOT_FOUND) {
            buffer = "File not found: " + s; 
        } else if (type == exceptionTypes.NOT_FOUND_INZ) {
            buffer = "File not found in archive: " + s;
        } else if (type == exceptionTypes.BAD_MANIFEST) {
            buffer = "Bad manifest: " + s;
        }else if (type == exceptionTypes.NOT_OPEN) {
            buffer = "File was not open";             
        } else {                
            buffer = "DD archive error";
        }
    }
    
    String what() {
        return buffer;
    }
    
    exceptionTypes getType() {
        return type;
    }
}
