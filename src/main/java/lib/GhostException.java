/*
 * Reports machine connection and grbl failures by kind; what() turns the kind into a fixed
 * message.
 */
package lib;

public class GhostException extends Exception {
   // prepare for serialization 
  private static final long serialVersionUID = 1L;
  /**
   * Set in the constructor and never changed; getType lets callers branch on it.
   */
  private ghostexceptionTypes type;
  private String buffer = null;
  
  public GhostException(ghostexceptionTypes t) {
    type = t;
  }
  
  /**
   * The text s is kept only for GRBL_ERROR, which gives GRBL sent an error: s; for any other kind
   * it is ignored.
   */
  public GhostException(ghostexceptionTypes t, String s) {
    type = t;
    if (type == ghostexceptionTypes.GRBL_ERROR) {
      buffer = "GRBL sent an error: " + s;
    }
  }
  
  /**
   * Every listed kind returns a fixed message except GRBL_ERROR, which returns buffer and is null
   * when built with the one-argument constructor; any unlisted kind gives an empty string.
   */
  public String what() {
    String ret = "";
    switch (type) {    
      case NO_ACCESS: 
        ret = "no access to /dev";
        break;
      case NO_DEVICE: 
        ret = "no Ghost Gunner found";
        break;
      case FAILED_OPEN:
        ret = "failed to open connection to Ghost Gunner";
        break;
      case FAILED_GET:
        ret = "failed to get properties of Ghost Gunner";
        break;
      case FAILED_SET:
        ret = "failed to set properties of Ghost Gunner";
        break;
      case FAILED_WRITE:
        ret = "failed to write to Ghost Gunner";
        break;
      case NOT_TTY:
        ret = "not a tty connection";
        break;
      case NOT_OPEN:
        ret = "connection to Ghost Gunner not open";
        break;
      case GRBL_ERROR: 
        ret = buffer;
        break;
      case ALARM:
        ret = "Alarm: unknown";
        break;
      case ALARM_LIMIT:
        ret = "Alarm: hard/soft limit hit";
        break;
      case ALARM_PROBE:
        ret = "Alarm: probe fail";
        break;
      case UNKNOWN_COMMAND:
        ret = "Not a recognized G/M/$ or other command";
        break;
      case TIMEOUT: 
        ret = "timeout";
        break;
      case NO_PROBE_COORD:
        ret = "No Probe coordinates were found to return to."; 
        break;
      default:
        ret = "";
        break;
    }
    return ret;
  }
    
  public ghostexceptionTypes getType() {
    return type;
  }
}
