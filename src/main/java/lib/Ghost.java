package lib;

import gnu.io.CommPortIdentifier;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**************************
 * Ghost Class
 * 
 * Locates the Ghost Gunner among the available serial ports.
 * 
 **************************/

public class Ghost {
    /**
     * Captures the text inside the brackets of an "Arduino Uno (...)" name; it is not used in this
     * class.
     */
    final String RXARDUINO = "^Arduino Uno \\((.*)\\)$" ;

    Ghost() { 

    }  
    
  /**
   * Find candidate ports for the Ghost Gunner when not yet connected.
   * @param list true to list all /dev/cu.usb ports, false to look only for the configured port
   * @return matching port names
   */
  public static Vector<String> findGhost(boolean    list) {
    Vector<String> results = new Vector<String>();
    if (!USBComm.getInstance().isConnected())  {
      USBComm.getInstance().searchForPorts();        
     
        if (list) {
          HashMap<String, CommPortIdentifier> portMap = USBComm.getInstance().getPortMap();
            Iterator<?> it = portMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry)it.next();
                String p = pair.getKey().toString();
                // Matching is by name text only, so it picks up macOS style "/dev/cu.usb" device
                // paths.
                if (p.toLowerCase().contains("dev/cu.usb")) {
                    results.add(pair.getKey().toString());
                }
            }
        } else {
          // With no "port" property set, the result is empty.
          String portid =  PropertiesCache.getInstance().getProperty("port"); 
          if (portid != null) {
            HashMap<String, CommPortIdentifier> portMap = USBComm.getInstance().getPortMap();
                  Iterator<?> it = portMap.entrySet().iterator();
                  while (it.hasNext()) {
                      Map.Entry pair = (Map.Entry)it.next();
                      if (portid.equalsIgnoreCase(pair.getKey().toString())) {
                        // The configured spelling is returned, not the port map key, though they
                        // match only ignoring case.
                        results.add(portid);
                        break;
                      }
                  }
          }
        }
    }
    return results;
  }    
}
