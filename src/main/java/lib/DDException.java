package lib;

public class DDException extends Exception {
  
    private static final long serialVersionUID = 1L;
    private exceptionTypes type;    
    private String buffer = null;
  
    /**
     * With no text, what() returns null.
     */
    DDException(exceptionTypes t) {
        type = t;
    }
    
    /**
     * The message depends only on the type; for NOT_OPEN the supplied text is ignored.
     */
    DDException(exceptionTypes t, String s) {
        type = t;
        String temp;
        if (t == exceptionTypes.NOT_FOUND) {
            temp = "File not found: " + s; 
        } else if (type == exceptionTypes.NOT_FOUND_INZ) {
            temp = "File not found in archive: " + s;
        } else if (type == exceptionTypes.BAD_MANIFEST) {
            temp = "Bad manifest: " + s;
        }else if (type == exceptionTypes.NOT_OPEN) {
            temp = "File was not open";             
        } else {                
            temp  = "DD archive error";
        }
        buffer = temp;
    }
    
    String what() {
        return buffer;
    }
    
    exceptionTypes getType() {
        return type;
    }
}
