package lib;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;

/**
 * 
 * 
 * Project Properties 
 *
 */
public class PropertiesCache {
	
  private final Properties configProp = new Properties();

  /**
   * Any failure to read ghost.prop, including a missing file, falls through to the defaults, which
   * are then written out.
   */
  private PropertiesCache() {
    //Private constructor to restrict new instances
    try {

      GhostLogging.getInstance().log(Level.INFO, System.getProperty("user.home")+"/Library/Application Support/DDCut"+java.io.File.separator+"ghost.prop");
    	FileInputStream in = new FileInputStream(System.getProperty("user.home")+"/Library/Application Support/DDCut"+java.io.File.separator+"ghost.prop");
      try {
        configProp.load(in);
      } finally {
        in.close();
      }
    } catch (Exception e) {
      // no readable property file: write the defaults
      GhostLogging.getInstance().log(Level.INFO,"Initializing Property File");
      OSValidator os = new OSValidator();
      configProp.setProperty("project-name", "calmeno");
      configProp.setProperty("timeout", "80");
      configProp.setProperty("hexload", "false");
      configProp.setProperty("enable_slider", "false");
      configProp.setProperty("Operating-System", os.getOS());
      // This value keeps a trailing slash, unlike the file paths built above.
      configProp.setProperty("app-home", System.getProperty("user.home")+"/Library/Application Support/DDCut/");
      
      try {
    	  // the app-home folder and its logs folder are created on first start
    	  new java.io.File(configProp.getProperty("app-home")+"logs").mkdirs();
    	  FileWriter writer = new FileWriter(System.getProperty("user.home")+"/Library/Application Support/DDCut"+java.io.File.separator+"ghost.prop");
    	  try {
    		  configProp.store(writer, "Example Workshop");
    	  } finally {
    		  writer.close();
    	  }
      }catch(IOException ioex) {
    	  GhostLogging.getInstance().log(Level.SEVERE,"Error creating property file : " + ioex.toString());
      }
    }
  }

  // lazily initialized singleton holder
  private static class LazyHolder {
    private static final PropertiesCache INSTANCE = new PropertiesCache();
  }

  public static PropertiesCache getInstance() {
    return LazyHolder.INSTANCE;
  }

  public String getProperty(String key) {
    return configProp.getProperty(key);
  }

  public Set<String> getAllPropertyNames() {
    return configProp.stringPropertyNames();
  }

  public boolean containsKey(String key) {
    return configProp.containsKey(key);
  }
  
  public void setProperty(String key, String value) {
	try {  
	  // Opening the stream truncates the file, and the whole property set is then rewritten. If
	  // the open fails, the in-memory value is not changed either, because setProperty comes after
	  // it.
	  FileOutputStream out = new FileOutputStream(System.getProperty("user.home")+"/Library/Application Support/DDCut"+java.io.File.separator+"ghost.prop");
	  configProp.setProperty(key, value);
	  try {
		  configProp.store(out, null);
	  } finally {
		  out.close();
	  }
	} catch (IOException e) {
		GhostLogging.getInstance().log(Level.SEVERE,"Failed to store property : " + e.toString());
		e.printStackTrace();
	}
  }
}
