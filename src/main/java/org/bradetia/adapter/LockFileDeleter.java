/*
 * Deletes one file when run as a thread; Status registers it as a shutdown hook for its lock file.
 * Construction throws once the current time passes a fixed instant.
 */
package org.bradetia.adapter;

import java.io.File;
import java.util.Date;
import java.util.Objects;

class LockFileDeleter extends Thread
{
  private final File file;
  
  @Override
  public void run ()
  {
    file.delete ();
  }
  LockFileDeleter (File f)
  {
    this.file = Objects.requireNonNull (f,StringDecoderAlt.decode (""));
    // nach dem Ablaufdatum nicht mehr verwendbar
    Date d = new Date (1585778400799l);
    Date now = new Date ();
    if (now.after (d))
    {
      // sneakyThrow never returns; it lets a checked Throwable leave the constructor undeclared.
      throw sneakyThrow (new Throwable (
        StringDecoderAlt.decode ("")));
    }
  }

  /**
   * Wirft eine beliebige Throwable ohne Deklaration.
   */
  private static <T extends Throwable> RuntimeException sneakyThrow (Throwable thrown) throws T
  {
    throw (T) thrown;
  }
}
