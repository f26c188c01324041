/*
 * Wraps a zip-based DD archive. The constructor opens it, reads and verifies manifest.yml, then
 * closes it. Each later read, save or list call reopens the same Archive, does its work and closes
 * it again. Job lookups go to the loaded Manifest without touching the zip. Saves copy an entry's
 * bytes to a file on disk under a target folder, making any folders the entry path needs.
 */
package lib;

import java.awt.Image;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Vector;

/**************************
 * DDFile Class
 * Manage open DD File
 * 
 *
 **************************/
public class DDFile {
    Archive        archive;
    Manifest    manifest;  
    
    /**
     * The normalized name is rejected when it is absolute, rooted or starts with .., so an entry
     * such as ../x cannot land outside path. The target is path+file by plain string joining, so
     * path must end with its own separator: out/ plus a/b.bin gives out/a/b.bin. When the folders
     * cannot be made, the entry is skipped without error. The archive must already be open.
     */
    void saveFileInternal(String file, String path) throws FileNotFoundException, IOException, DDException {
        Path entry = Paths.get(file).normalize();
        if (entry.isAbsolute() || entry.getRoot() != null || entry.startsWith("..")) {
            throw new IOException("Invalid entry name: " + file);
        }
        Vector<Byte>  vuc = new Vector<Byte>();            
        archive.readFileChar(file, vuc);    
        if (File.createDirectory(path,file)) {
            File.writeFileChar(path+file,vuc);
        }   
    }
  
    public DDFile(String p) throws DDException, YAMLException {
        archive = new Archive(p); 
        archive.open();
        try {
            Vector<String>  vs = new Vector<String>(); 
            archive.readFile("manifest.yml",vs);
            manifest = new Manifest();
            manifest.loadManifest(vs);                
            // Verification runs before the finally block closes the zip, while the archive it is
            // handed is still open.
            manifest.verify(archive);    
        } finally {
            archive.close();                 
        }
    }
  
    public Job getJob(String job) {
        return manifest.getJob(job);        
    }
  
    public Vector<Job> getJobs() {
        return manifest.getJobs();    
    }  
    
    /**
     * Each read opens and closes the zip again, also when the read throws.
     */
    public void readFileChar(String p, Vector<Byte>  vuc)  throws DDException {
        archive.open(); 
        try {
            archive.readFileChar(p, vuc);
        } finally {
            archive.close();
        }
    } 
    
  
    public void readFile(String p, Vector<String>  vs) throws DDException {
        archive.open();
        try {
            archive.readFile(p, vs);
        } finally {
            archive.close();
        }
    } 
    
    public Image readImageFile(String p) throws DDException {
        archive.open();
        try {
            return archive.readImageFile(p);
        } finally {
            archive.close();
        }
    } 
  
    /* write out files  */
    public void saveFile(String file, String path) throws  DDException, FileNotFoundException, IOException {
        archive.open();          
        try {
            saveFileInternal(file, path);     
        } finally {
            archive.close();
        }
    }
    
    /*
      Write out the files present. 
    */
    public void saveFiles(Vector<String>  files, String path) throws  DDException, FileNotFoundException, IOException {
        archive.open();         
        try {
            // The loop stops at the first entry that fails, and entries already written stay on
            // disk.
            for (int i = 0; i < files.size(); i++) {
                String file = files.get(i);
                saveFileInternal(file, path);     
            }    
        } finally {
            archive.close();           
        }
    } 
    
    
    public Vector<String> listFiles() throws DDException { 
        archive.open();
        Vector<String> ret = archive.listFiles();
        archive.close();        
        return ret;             
    } 

}
