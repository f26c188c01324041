package lib;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

/**
 * 
 * File Class
 *  open and write out files as needed when processing DD archives
 *
 */
public class File {
    /**
     * Only static helpers; instances are not needed.
     */
    File() { }
    
  /** open and read a vector of string from a binary file on disk
   * 
   * @param p
   * @return  vector of strings from binary
   * @throws FileNotFoundException
   * @throws IOException
   * @throws ClassNotFoundException
   */
  static Vector<String>  readFile(String p) throws FileNotFoundException, IOException, ClassNotFoundException {            
    ObjectInputStream in  = new ObjectInputStream(new BufferedInputStream(new FileInputStream(p)));
    try {
      Vector<String>  ret = (Vector<String>) in.readObject();   
      return ret; 
    } finally {
      in.close();
    }
  }
    
    
    /**
     * Reads the raw bytes that writeFileChar writes.
     */
    static Vector<Byte>  readFileBytes(String p) throws FileNotFoundException, IOException, ClassNotFoundException {           
       BufferedInputStream in  = new BufferedInputStream(new FileInputStream(p));
       Vector<Byte>  ret = new Vector<Byte>();
       int r;
       try {
           while ((r = in.read()) != -1) ret.add((byte) r);
       } finally {
           in.close();
       }
       return ret; 
    }
    
    /**
     * A failure opening or writing the stream is printed and thrown on to the caller.
     */
    static void writeFile(String p, Vector<String> vs) throws FileNotFoundException, IOException {
        ObjectOutputStream out = null; 
        try {
            out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(p))); 
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }            
        try {
          out.writeObject ( vs );                
        } catch (Exception e) {
          e.printStackTrace();
          throw e;
        } finally {
          out.close();
        }
    }
    
    /**
     * Stream creation is outside try, so a failed open throws straight to the caller without
     * anything to close.
     */
    static void writeFileChar(String p, Vector<Byte> vuc) throws FileNotFoundException, IOException {
        BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(p));
        try {
            for (Byte b : vuc) out.write(b);
        } finally {
            out.close();
        }
    }
    
    /**
     * Makes the folders that the entry dir needs under p; false when they cannot be made.
     */
    static boolean createDirectory(String p, String dir) {
        java.io.File parent = new java.io.File(p + dir).getParentFile();
        return parent.isDirectory() || parent.mkdirs();
    }
}
