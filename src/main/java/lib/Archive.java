package lib;

import java.awt.Image;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Scanner;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

/**
 * Class to read data from zipped files
 *
 */
public class Archive {  
  /**
   * Path to the zip on disk; the handle is opened and dropped again by open() and close(), so one
   * Archive can be reopened many times.
   */
  String path;
  final int BUFFER = 2048;
  /**
   * Stays null until open() succeeds; every read method checks this first and throws NOT_OPEN
   * instead of touching a missing handle.
   */
  private ZipFile zfile = null; //handle to the zipped file                                                    
      
  public Archive(String p) {
    path = p;
  }
  
  /**
   * Open the zip file for use
   * @throws DDException
   */
  public void open() throws DDException {
    try {                           
      zfile = new ZipFile(path);
    } catch (FileNotFoundException e) {
      e.printStackTrace();
      throw new DDException(exceptionTypes.NOT_FOUND,path);     
    } catch (IOException ioe) {
      ioe.printStackTrace();
      throw new DDException(exceptionTypes.NOT_FOUND,path);     
    }
  }
  
  /**
   * Close the handle on the zip file
   */
  public void close() {
    try {
      zfile.close();
    } catch (IOException e) {
      e.printStackTrace();    
    }   
  }
  
  /**
   * Read the contents of a zipped file into a vector of Strings that can be processed until we find the EOF.
   * @param p path of the file inside the zip file
   * @param vs vector of strings with lines
   * @throws DDException
   */
  public void readFile(String p, Vector<String> vs) throws DDException {
    InputStream zis = null;
    if (zfile == null) throw new DDException(exceptionTypes.NOT_OPEN);
    try {
      zis = searchForFile(p,zfile); //open the stream for the provided zip file using the zipped file path   
    } catch (IOException ioe) {
      throw new DDException(exceptionTypes.NOT_FOUND_INZ,p);
    }
    // Scanner reads with the platform default charset and drops the line terminators.
    Scanner input = new Scanner(zis);             /* Run read in a scanner so that we have several processing options */ 
    while (input.hasNextLine()) {
      vs.add(input.nextLine()); /* read the whole file in one go for simple text files. */
    }
  }
  
  /**
   * Read an image file from the zip file and return it as a java.awt.Image
   * @param p path to read image from
   * @return Image found
   * @throws DDException
   */
  public Image readImageFile(String p) throws DDException {
    InputStream zis = null;
    if (zfile == null) throw new DDException(exceptionTypes.NOT_OPEN);
    try {
      zis = searchForFile(p,zfile); //open the stream for the provided zip file using the zipped file path   
      // ImageIO.read returns null when no registered reader understands the data, so a null image
      // can come back without an exception.
      return ImageIO.read(zis);
    } catch (IOException ioe) {
      throw new DDException(exceptionTypes.NOT_FOUND_INZ,p);
    }   
  }
  
  /**
   * Read the internal file as binary 
   * @param p path of the binary file to read
   * @param vuc output vector of bytes  
   * @throws DDException
   */
  public void readFileChar(String p, Vector<Byte> vuc) throws DDException {
    InputStream zis = null;
    if (zfile == null) throw new DDException(exceptionTypes.NOT_OPEN);
    try {
      zis = searchForFile(p,zfile); //open the stream for the provided zip file using the zipped file path   
    } catch (IOException ioe) {
      throw new DDException(exceptionTypes.NOT_FOUND_INZ,p);
    }   
    int r;
    try {
      while ((r = zis.read()) != -1) {
        vuc.add((byte) r);
      }
    } catch (IOException e) {
      e.printStackTrace();
      // A read failure part way through is reported as BAD_MANIFEST, and vuc keeps the bytes read
      // before it.
      throw new DDException(exceptionTypes.BAD_MANIFEST);
    }
  }
  
  /**
   * Examine the zip file for the existence of a file 
   * @param p path to check
   * @throws DDException
   */
  public void checkFile(String p) throws DDException {
    if (zfile == null) throw new DDException(exceptionTypes.NOT_OPEN);
    try {
      searchForFile(p,zfile).close();
    } catch (IOException ioe) {
      throw new DDException(exceptionTypes.NOT_FOUND_INZ,p);
    }       
  }
  
  /**
   * Return the list of files in the zip file
   * @return vector of String with paths in the zip file
   * @throws DDException
   */
  public Vector<String> listFiles() throws DDException {
    if (zfile == null) throw new DDException(exceptionTypes.NOT_OPEN);      
    Vector<String> ret = new Vector<String>();
    ZipEntry zipentry = null;
    Enumeration<? extends ZipEntry> e = zfile.entries();
    while(e.hasMoreElements()) {
      zipentry = e.nextElement();
      if (!zipentry.isDirectory()) {
        ret.add(zipentry.getName());
      }
    }     
    return ret;        
  }   
  /**
   * Find the file in the zip file and open a stream to it
   * @param name  file to find
   * @param file zip file object handle
   * @return InputStream to the zip file object
   * @throws IOException when no entry has that name
   */
  private InputStream searchForFile(String name, ZipFile file) throws IOException {     
    Enumeration<? extends ZipEntry> e = file.entries();
    while(e.hasMoreElements()) {    //enum through the zip file paths 
      ZipEntry entry = e.nextElement();
      String entryName = entry.getName();       
      if (entryName.equalsIgnoreCase(name)) return file.getInputStream(entry);  // return an input stream for the desired file                                                                   
    }
    throw new FileNotFoundException(name);
  }     
}
