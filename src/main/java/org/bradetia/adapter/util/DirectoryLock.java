/*
 * Guards a directory with a marker file placed beside it, named by the directory path plus an
 * extension. set creates the marker atomically, either failing at once or polling until it can,
 * and registers a shutdown hook that deletes the marker if the JVM exits while locked. It then
 * optionally writes a message into the marker. clear deletes the marker and unregisters that hook,
 * so it is meant to follow a successful set.
 */
package org.bradetia.adapter.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public class DirectoryLock {
  private static Logger log = Logger.getLogger("org.bradetia.adapter.util.DirectoryLock");

  private File dir      = null;
  private File lockFile = null;
  private String msg    = null;
  private Thread sdh    = null;

  public DirectoryLock (File dir, String lockFileExt, String msg) throws IOException {
    if (!dir.isDirectory()) {
      throw new IOException("not a directory: "+dir);
    }
    else if (dir.getParentFile()==null) {
      throw new IOException("cannot lock root directory " + dir);    
    }
    this.dir = dir;
    // Appending to the path puts the marker in the parent directory, e.g. "/data/in" with ".lck"
    // gives "/data/in.lck", which is why a parentless directory is rejected above.
    lockFile = new File(dir.getPath()+lockFileExt);
    this.msg = msg;
  }
  
  public void set(int interval) throws InterruptedException, IOException, LockExistsException {
    if (log.isDebugEnabled())
      log.debug("checking directory lock for " + dir);
    
    // createNewFile succeeds only when no marker exists. An interval of 0 fails fast; otherwise it
    // retries every interval seconds, so 5 sleeps 5000 ms between attempts.
    if (!lockFile.createNewFile()) {
      if(interval==0) 
        throw new LockExistsException("lock exists for dir");
      else
        while(!lockFile.createNewFile()) {
          log.info("waiting for "+dir+" to become unlocked");
          Thread.currentThread().sleep(1000*interval);
      }
    }    
    
    sdh = new RMLock(dir, lockFile);
    Runtime.getRuntime().addShutdownHook(sdh);
    
    if (msg!=null) {
      OutputStream lockFileOut = new FileOutputStream(lockFile);
      try {
        lockFileOut.write(msg.getBytes());
      } finally {
        lockFileOut.close();
      }
    }
  }
  
  public void clear() {
    lockFile.delete();
    Runtime.getRuntime().removeShutdownHook(sdh);
    sdh = null;
  }
  
  public File getDirectory() {
    return dir;
  }
  
  private static class RMLock extends Thread {
    File dir      = null;
    File lockFile = null;
    public RMLock (File dir, File lockFile) {
      this.dir      = dir;
      this.lockFile = lockFile;
    }
    public void run(){
      if (lockFile.delete())
        log.info("lock deleted for " + dir);
      else
        log.error("failed deleting lock for " + dir);      
    }
  }
}
