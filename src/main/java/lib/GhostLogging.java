package lib;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/*
 * java.util.logging.Logger wrapper with very simple interface
 * 
 * within the host code pass all logging through 'logit'
 * to make it easy to change logging engine
 * 
 * Writes to a rotating set of log files (10 files of up to 10MB each)
 * under the application home directory.
 */
public class GhostLogging {
	
	/**
	 * These codes select the level in logit; values outside 0 to 6 are logged as info.
	 */
	static final int INFO = 0; 
	static final int SEVERE = 1;
  static final int WARNING = 2;
  static final int CONFIG = 3;
  static final int FINE = 4;
  static final int FINER = 5;
  static final int FINEST = 6;
    
  /**
   * Each new GhostLogging adds another file handler to the one shared logger, so creating it twice
   * doubles every line written.
   */
  Handler fileHandler  = null;
  private static Logger 		theLogger = Logger.getLogger(GhostLogging.class.getName());
  
  
  /* 
   * GhostLogging()
   * configure a file handler for now
   */
  public GhostLogging() {
    try
    {
      // app-home is joined directly to "logs", so it needs a trailing separator, and the logs
      // folder must already exist or FileHandler fails.
      String f = PropertiesCache.getInstance().getProperty("app-home") + "logs" + java.io.File.separator + "ghostgunner.log";
      // 10 MB limit per file, 10 files in rotation, about 100 MB at most.
      fileHandler  = new FileHandler(f, 1024 * 1024 * 10, 10);       
      theLogger.addHandler(fileHandler);
      fileHandler.setLevel(Level.ALL);      
      theLogger.setLevel(Level.ALL);      
    } catch( SecurityException | IOException e ) {
      // If the handler cannot be made, logging goes on without a file and the constructor does not
      // fail.
      e.printStackTrace();
    }             
    // This overrides the ALL set above, so fine, finer and finest messages are dropped even though
    // the handler would take them.
    theLogger.setLevel(Level.INFO);     
  }
  
  
  /**
   * Returns the logger whether or not a GhostLogging was ever created; without one, no file
   * handler is attached.
   */
  public static Logger getInstance() {
    return theLogger;
  }
  
  public void logit(String s, int level) {
    switch (level) {
      case INFO: 
        theLogger.info(s);
        break;
      case SEVERE: 
        theLogger.severe(s);
        break;
      case WARNING:
        theLogger.warning(s);
        break;
      case CONFIG: 
        theLogger.config(s);
        break;
      case FINE:
        theLogger.fine(s);
        break;
      case FINER:
        theLogger.finer(s);
        break;
      case FINEST:
        theLogger.finest(s);
        break;
      default:
        theLogger.info(s);
        break;
    }    
  }  
}
