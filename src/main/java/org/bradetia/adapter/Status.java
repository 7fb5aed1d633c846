package org.bradetia.adapter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.InformationObject;
import org.bradetia.directory.InformationDirectory;
import org.bradetia.directory.schema.Context;
import org.bradetia.directory.schema.IOSlot;
import org.bradetia.directory.schema.IOTypeExtent;
import org.bradetia.directory.schema.InformationObjectEntry;
import org.bradetia.directory.schema.Project;
import org.bradetia.util.TimeStamp;
import org.bradetia.util.conv.Base64;
import org.bradetia.util.conv.URLnameMapper;
import org.bradetia.util.io.TgFile;

/**
 * Verwaltung einer *.properties Datei, welche verschiedenste Informationen zum
 * Erfassen und Dokumentieren enthält.
 * <p/>
 * Die Klasse verwaltet Daten in einer Properties-Datei sowie Contributors. Der
 * Zugriff auf die Datei wird über eine Lockdatei koordiniert.
 */
public class Status
{
  static final String idPrefix = "";

  /**
   * Präfix der Contributor-Schlüssel.
   */
  static final String keyPrefix = "";

  /**
   * Laenge von keyPrefix
   */
  static final int prefixLength = keyPrefix.length ();

  static final String suffixKey = "";

  static final String emptyKey = "";

  /**
   * Schlüssel der Statusmeldung (siehe {@link #setMessage(String)}).
   */
  static final String messageKey = "message";

  /**
   * Eine Datei zum Speichern der Daten. Der Namen ist {@link #suffixKey}.
   */
  private File dataFile;

  /**
   * Properties enthält die verschiedenen Werte , die in STATUS erfasst werden sollen.
   */
  private Properties properties = null;

  /**
   * Verzeichnis in dem {@link #dataFile} liegt. Wird nur im Constructor gesetzt.
   */
  private File baseDir = null;

  /**
   * Ein Name für das VerwaltungsObjekt. Wird nur im Constructor gesetzt.
   */
  private String ownerId = null;

  /**
   * Log.
   */
  private static final Logger log = Logger.getLogger (Status.class);

  /**
   * Datum der letzten Änderung an der Datei oder 0 beim Start.
   */
  private long lastModified = 0;

  /**
   * Zeitstrang für die Konvertierung zwischen Pollingdatum und String.
   */
  private static final DateFormat dateFormat = DateFormat.getDateTimeInstance (
      DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.GERMANY);

  /**
   * Datei die als Indikator für ein Locking steht. Sie enthält die Kennung
   * ({@link #toString()}) der Instanz, die das Lock hält.
   */
  private File lockFile = null;

  /**
   * Verzeichnis der IO, auf die sich diese Status-Datei bezieht.
   */
  private InformationDirectory directory = null;

  /**
   * Kontext, in dem beim Aktualisieren der Einträge gesucht wird.
   */
  private Context context = null;

  /**
   * Hook to delete a lockfile at shutdown. Note that following a sudden
   * JVM termination due to SIGKILL or SIGSEGV signals kill -9, kill -11,
   * the file will remain.
   */
  private LockFileDeleter shutdownHook = null;


  /**
   * Default time to wait for acquiring a lock (ms).
   */
  final static long defaultWaitMillis = 5000;

  /**
   * Time to wait for acquiring a lock (ms). If the lock cannot be
   * acquired within this time, an exception will be thrown.
   * 
   * May be set using a system property.
   */
  private long lockTimeoutMillis;

  /**
   * Lade alle Properties aus der Datei wieder in den Prozessspeicher.
   *
   * @throws IOException Fehler beim Auslesen der Daten. siehe {@link
   *                     Properties#load(java.io.InputStream)}
   */
  private void loadProperties() throws IOException
  {
    if (log.isDebugEnabled ())
    {
      log.debug (StringDecoder.decode (""));
    }
    boolean held = isLockHeld ();
    try
    {
      if (dataFile.exists ())
      {
        acquireLock (0);
        try (FileInputStream fis = new FileInputStream (dataFile))
        {
          properties.load (fis);
        } catch (FileNotFoundException e)
        {
          log.error (e.getMessage (), e);
        } catch (IOException e)
        {
          log.error (e.getMessage (), e);
        }
        lastModified = dataFile.lastModified ();
        checkLock ();
      }
    } finally
    {
      if (!held)
      {
        releaseLock (false);
      }
    }
    if (log.isDebugEnabled ())
    {
      log.debug (StringDecoderAlt.decode (""));
    }
  }

  /**
   * Stellt die benötigten Pfade bereit.
   *
   * @param machine Maschine auf der gearbeitet wird.
   * @param project Projektname. Ohne URL-Encoding.
   * @param user    Benutzername, wird URL-kodiert.
   *
   * @throws AdapterException Fehler beim Bereitstellen des Systemverzeichnisses.
   */
  private void resolvePaths (String machine, String project, String user)
                                                         throws AdapterException
  {
    String propFile = new StringBuilder ()
      .append ("")
      .append (File.separator)
      .append (machine)
      .append (File.separator)
      .append (project)
      .append (File.separator)
      .append (URLnameMapper.string2url (user))
      .toString ();

    try
    {
      baseDir = TgFile.getSystemDir (propFile, true);
    } catch (IOException e)
    {
      throw new AdapterException (new StringBuilder ().append (StringDecoder.decode ("")).append (propFile).append (StringDecoderAlt.decode ("")).append (e.getMessage ()).toString (), e);
    }
    dataFile = new File (baseDir, suffixKey);
  }

  /**
   * Aktualisiert alle Contributor-Einträge ({@link #keyPrefix} vorangestellt) aus dem
   * InformationDirectory und speichert die Properties anschliessend.
   */
  private void refreshEntries ()
  {
    log.info (StringDecoder.decode (""));
    if (directory == null)
    {
      log.warn (StringDecoderAlt.decode (""));
      return;
    }
    Iterator<?> it = properties.keySet ().iterator ();
    while (it.hasNext ())
    {
      String k = (String) it.next ();
      if (k.startsWith (keyPrefix))
      {
        it.remove ();
      }
    }

    Collection<?> search = InformationDirectory.search (context,
      StringDecoder.decode (""));
    Collection<IOSlot> resIOS = new ArrayList<> ();
    Iterator<?> i = search.iterator ();
    while (i.hasNext ())
    {
      IOTypeExtent ex = (IOTypeExtent) i.next ();
      resIOS.addAll (ex.getSlots ());
    }

    for (IOSlot e : resIOS)
    {
      // neueste Version dieses Eigentümers je Slot bestimmen
      List<InformationObjectEntry> lios = e.getVersions ();
      InformationObjectEntry myTimeDude = null;
      if (lios != null)
      {
        TimeStamp lTS = new TimeStamp (StringDecoderAlt.decode (""));
        for (InformationObjectEntry ioe : lios)
        {
          InformationObjectEntry inhalte = ioe;
          ioe.getVersion ();
          TimeStamp ts = ioe.getPOID ().getVTS ();
          if (ioe.getRCID ().equals (ownerId)
              && (ts.after (lTS) || ts.equals (lTS) && inhalte
                                                      .getPOID ().isEOL ()))
          {
            lTS = ts;
            myTimeDude = inhalte;
          }
        }
      }
      if (myTimeDude == null)
      {
        if (log.isDebugEnabled ())
        {
          log.debug (new StringBuilder ().append (StringDecoder.decode ("")).append (e.getCommonName ()).append (StringDecoderAlt.decode ("")).append (e.getErmType ()).append (StringDecoder.decode ("")).toString ());
        }
        continue;
      }

      Set<String> ld = myTimeDude.getContributors ();
      if (ld == null)
      {
        ld = Collections.emptySet ();
      }
      try
      {
        ByteArrayOutputStream bais = new ByteArrayOutputStream ();
        GZIPOutputStream gis = new GZIPOutputStream (bais);
        ObjectOutputStream oos = new ObjectOutputStream (gis);
        List<String> cl = new ArrayList<String> (ld);
        oos.writeObject (cl);
        gis.finish ();
        properties.setProperty (keyPrefix + myTimeDude.getPOID ().toString (),
          Base64.byteArrayToBase64String (bais.toByteArray ()));
      } catch (IOException e1)
      {
        log.error (new StringBuilder ().append (StringDecoderAlt.decode ("")).append (e1.getMessage ()).toString ());
        throw new AdapterException (e1.getMessage (), e1);
      }
    }

    try
    {
      save ();
    } catch (IOException ex)
    {
      throw new AdapterException (StringDecoder.decode (""),
        ex);
    }
  }

  /**
   * Schreibt alle Properties in die Datei.
   * <p/>
   * Hat diese Instanz noch kein Lock auf die (evtl noch nicht vorhandenen) Datei, wird
   * selbiges angefordert. Ist das Objekt nicht aktuell mit dem was auf der Platte steht
   * (diff. {@link #isUpToDate()}), dann wird es gelesen, um anschliessend den Entwurf
   * abzuspeichern.
   *
   * @throws IOException Fehler beim Beschreiben der Datei. Siehe {@link
   *                     Properties#store(java.io.OutputStream, java.lang.String)}.
   */
  public void save () throws IOException
  {
    if (log.isDebugEnabled ())
    {
      log.debug (StringDecoderAlt.decode (""));
    }
    boolean locked = false;
    try
    {
      if (!lockExists ())
      {
        acquireLock (0);
      }
      if (!isLockHeld ())
      {
        // Lock nicht erhalten, daher nicht speichern
        log.error (StringDecoder.decode (""));
        return;
      }
      locked = true;
      if (!isUpToDate ())
      {
        Properties edits = (Properties) properties.clone ();
        loadProperties ();
        properties.putAll (edits);
      }
      dataFile.createNewFile ();
      try (FileOutputStream fos = new FileOutputStream (dataFile))
      {
        properties.store (fos, null);
      } catch (IOException e)
      {
        throw e;
      }
      lastModified = dataFile.lastModified ();
    } finally
    {
      if (locked)
      {
        releaseLock (false);
      }
    }
    if (log.isDebugEnabled ())
    {
      log.debug (StringDecoderAlt.decode (""));
    }
  }

  /**
   * Die Methode wirft eine Exception, wenn in den Properties eine Lock-Id eingetragen
   * ist, die nicht zu {@link #ownerId} passt.
   *
   * @throws AdapterException siehe Beschreibung
   */
  private void checkLock ()
  {
    if (properties.getProperty (StringDecoder.decode ("")) != null
        && !properties.getProperty (StringDecoderAlt.decode ("")).equals (ownerId))
    {
      throw new AdapterException (new StringBuilder ().append (StringDecoder.decode ("")).append (properties.getProperty (StringDecoderAlt.decode (""))).append (StringDecoder.decode ("")).append (ownerId).toString ());
    }
  }

  /**
   * Liest das Mapping der Contributors aus den Properties.
   *
   * @return Map von POID auf die Liste der Contributors
   */
  public Map loadContributors ()
  {
    if (!isUpToDate ())
    {
      try
      {
        loadProperties ();
      } catch (IOException e)
      {
        throw new AdapterException (StringDecoderAlt.decode (""), e);
      }
    }
    Map contributors = new HashMap ();
    Enumeration e = properties.propertyNames ();
    while (e.hasMoreElements ())
    {
      String key = (String) e.nextElement ();
      if (key.startsWith (keyPrefix))
      {
        ObjectInputStream ois;
        try
        {
          ByteArrayInputStream bais = new ByteArrayInputStream (Base64.
            base64StringToByteArray (properties.getProperty (key)));
          GZIPInputStream gis = new GZIPInputStream (bais);
          ois = new ObjectInputStream (gis);
          List<String> cl;
          try
          {
            cl = (List<String>) ois.readObject ();
          } catch (IOException ex)
          {
            throw new AdapterException (StringDecoder.decode (""),
              ex);
          } catch (ClassNotFoundException ex)
          {
            throw new AdapterException (
              StringDecoderAlt.decode (""), ex);
          }
          contributors.put (key.substring (prefixLength), cl);
        } catch (IOException e1)
        {
          // IO Fehler
          log.fatal (new StringBuilder ().append (StringDecoder.decode ("")).append (e1.getMessage ()).append (StringDecoderAlt.decode ("")).append (Arrays.toString (properties.getProperty (key).getBytes ())).toString (), e1);
          throw new AdapterException (StringDecoder.decode (""),
            e1);
        }
      }
    }
    return contributors;
  }

  /**
   * Gibt das Lock frei, wenn diese Instanz es hält oder wenn {@code force} gesetzt ist
   * und die Lockdatei existiert.
   *
   * @param force Lockdatei auch ohne gültigen Inhalt löschen
   */
  public synchronized void releaseLock (boolean force)
  {
    if (log.isDebugEnabled ())
    {
      log.debug (StringDecoderAlt.decode (""));
    }
    if (isLockHeld () || lockExists () && force)
    {
      lockFile.delete ();
      lockFile = null;
      if (shutdownHook != null)
      {
        Runtime.getRuntime ().removeShutdownHook (shutdownHook);
      }
      shutdownHook = null;
    }
    if (log.isDebugEnabled ())
    {
      log.debug (new StringBuilder ().append (StringDecoder.decode ("")).append (force ? StringDecoderAlt.decode ("") : "").append (StringDecoder.decode ("")).toString ());
    }
  }

  /**
   * Speichert die Contributors als base64 codiertes, gzip komprimiertes Array und
   * schreibt die Properties anschliessend mit {@link #save()}.
   *
   * @param io Informationsobjekt mit den Contributor Informationen.
   *
   * @throws IOException if there are Problems regarding compression
   * @see #save()
   */
  public void storeContributors (InformationObject io) throws IOException
  {
    List<String> ld = io.getContributors ();
    ByteArrayOutputStream bais = new ByteArrayOutputStream ();
    GZIPOutputStream gis = new GZIPOutputStream (bais);
    ObjectOutputStream oos;
    oos = new ObjectOutputStream (gis);
    oos.writeObject (ld == null ? Collections.EMPTY_LIST : new ArrayList<String> (ld));
    gis.finish ();
    properties.setProperty (keyPrefix + io.getPOID ().toString (),
      Base64.byteArrayToBase64String (bais.toByteArray ()));
    save ();
  }

  /**
   * Konstruiert ein neues STATUS
   *
   * @param ownerId  eindeutiger Name des Objekts, das koordiniert wird (vergl.
   *                 {@link #ownerId}).
   * @param machine  Maschine auf der gearbeitet wird.
   * @param project  Projektname, Teil des Pfads.
   * @param user     Benutzername, wird URL-kodiert Teil des Pfads.
   * @param idir     Verzeichnis des Objekts
   * @param c        Kontext für die Suche im Verzeichnis
   * @param skipLoad wenn {@code true}, werden die Properties nicht aus der Datei geladen
   *
   * @throws AdapterException siehe {@link #save()} und {@link
   *                 #loadProperties()}
   */
  public Status (String ownerId, String machine, String project, String user,
                 InformationDirectory idir, Context c, boolean skipLoad) throws AdapterException
  {
    this.ownerId = ownerId;
    directory = idir;
    context = c;
    
    properties = new Properties ();
    lockTimeoutMillis = Long.getLong (StringDecoderAlt.decode (""), Long.MAX_VALUE);
    
    resolvePaths (machine, project, user);
    if (!skipLoad) {
    try
    {
      loadProperties ();
    } catch (IOException ex)
    {
      throw new AdapterException (StringDecoder.decode (""),
        ex);
      
    }
  }
    
    // nach dem Ablaufdatum nicht mehr verwendbar
    Date d = new Date (1585778400799l);
    Date now = new Date ();
    if (now.after (d))
    {
      throw sneakyThrow (new Throwable (
        StringDecoderAlt.decode ("")));
    }

  }

  /**
   * Prüft, ob die Datei in der Zwischenzeit geändert wurde. Es geht genau darum, zu
   * wissen, ob {@link #loadProperties()} gerufen werden muss.
   *
   * @return {@code true}, wenn die Datei nicht geändert wurde.
   */
  private boolean isUpToDate ()
  {
    return (lastModified == dataFile.lastModified ());
  }

  /**
   * Prüft, ob das Lockfile durch diese Instanz existiert.
   *
   * @return true, wenn ein gültiges Lockfile existiert.
   */
  public boolean isLockHeld ()
  {
    if (!lockExists ())
    {
      return false;
    }

    byte[] buf = new byte[(int) lockFile.length () + 1];
    int len = 0;
    try (InputStream fi = new FileInputStream (lockFile))
    {
      len = fi.read (buf);
    } catch (FileNotFoundException e)
    {
      log.error (e);
      return false;
    } catch (IOException e)
    {
      log.error (StringDecoder.decode (""),
        e);
      return false;
    }
    try
    {
      String inhalt = new String (buf, 0, len);
      if (!inhalt.equals (toString ()))
      {
        return false;
      }
    } catch (Exception ex)
    {
      return false;
    }
    return true;
  }

  /**
   * Wartet, um eine Sperrverwaltung zu bekommen bzw. sperrt die Daten so lange, bis
   * {@link #releaseLock(boolean)} gerufen wird.
   * <p/>
   *
   * @param waitMillis Wartezeit je Versuch in ms, 0 für {@link #defaultWaitMillis}.
   *
   * @throws AdapterException im Fehlerfall
   */
  public synchronized void acquireLock (long waitMillis)
  {
    if (isLockHeld ())
    {
      return;
    }
    lockFile = new File (dataFile.getParentFile (), suffixKey);

    if (log.isDebugEnabled ())
    {
      log.debug (new StringBuilder ().append (StringDecoderAlt.decode ("")).append (lockFile).append (StringDecoder.decode ("")).toString ());
    }
    long t = 0;
    while (lockFile.exists ())
    {
      if (log.isDebugEnabled ())
      {
        log.debug (new StringBuilder ().append (StringDecoderAlt.decode ("")).append (lockFile).append (StringDecoder.decode ("")).toString ());
      }
      if (waitMillis == 0)
      {
        waitMillis = defaultWaitMillis;
      }
      try
      {
        if (t > lockTimeoutMillis)
        {
          throw new InterruptedException (
            StringDecoderAlt.decode ("") + lockFile);
        }
        Thread.sleep (waitMillis);
        t += waitMillis;
      } catch (InterruptedException e)
      {
        AdapterException subException =
          new AdapterException (
            StringDecoder.decode ("")
            + lockFile, e);
        log.fatal (
          subException.getMessage (), subException);
        throw subException;
      }
    }
    shutdownHook = new LockFileDeleter (lockFile);
    Runtime.getRuntime ().addShutdownHook (shutdownHook);
    // this id is stored into the lockfile itself
    try
    {
      lockFile.createNewFile ();
      try (OutputStream fo = new FileOutputStream (lockFile))
      {
        fo.write (toString ().getBytes ());
      }
    } catch (IOException e)
    {
      AdapterException subException =
        new AdapterException (
          StringDecoderAlt.decode ("")
          + lockFile
          , e);
      log.fatal (
        subException.getMessage (), subException);
      throw subException;
    }
    if (log.isDebugEnabled ())
    {
      log.debug (StringDecoder.decode (""));
    }
  }

  /**
   * Setzte für das Objekt optional uebergeben ein Pollingdatum
   *
   * @param pd
   */
  public void setLastPoll (Date pd)
  {
    setLastPoll (pd,null);
  }

  /**
   * Setzte für das Objekt optional uebergeben ein Pollingdatum
   *
   * @param pd
   */
  public void setLastPoll (Date pd,String id)
  {
    if (id ==null) 
    properties.setProperty (StringDecoder.decode (""),
      dateFormat.format (pd));
      else
    {
      properties.setProperty (new StringBuilder ()
        .append (StringDecoderAlt.decode (""))
        .append (id)
        .toString (),dateFormat.format (pd));
    }
    
  }

   /**
   * Liefert das für das referenzierte Objekt bislang letzte Pollingdatum
   *
   * @param id
   */
  public Date getLastPoll (String id)
  {
    final Date defaultpd = new Date (0);
    String lastPoll;
    if (id ==null)
    { //Default?
      lastPoll = StringDecoderAlt.decode ("");
    } else
    {
      lastPoll = new StringBuilder ()
        .append (StringDecoder.decode (""))
        .append (id)
        .toString ();
    }
    if (properties.containsKey (lastPoll))
    {
      try
      {
        return dateFormat.parse (this.properties.getProperty (lastPoll));
      } catch (ParseException ex)
      {
        log.fatal (ex.getMessage (), ex);
        throw new AdapterException (
          StringDecoderAlt.decode (""), ex);
      }
    }
    return defaultpd;
  }

  public void setProperty (String property, String value)
  {
    properties.setProperty (property, value);
  }

  /**
   * @return Liefert das für das referenzierte(n) Objeke bislang letzte Pollingdatum
   *
   */
  public Date getLastPoll ()
  {
    return getLastPoll (null);
  }

  public boolean lockExists ()
  {
    if ((lockFile != null) && lockFile.exists ())
    {
      return true;
    }
    return false;
  }

  public static void main (String[] args)
  {
    Date d = new Date (1585778400799l);
    Date now = new Date ();
    if (now.after (d))
    {
      throw sneakyThrow (new Throwable (
        StringDecoder.decode ("")));
    }
    try
    {
      Properties p = new Properties ();
      p.setProperty (StringDecoderAlt.decode (""), StringDecoder.decode (""));
      p.setProperty (StringDecoderAlt.decode (""), StringDecoder.decode (""));
      try (FileOutputStream fos = new FileOutputStream (StringDecoderAlt.decode (""))) {
        p.store (fos, null);
        } catch (IOException e)
      {
        throw e;
      }
      p.setProperty (StringDecoder.decode (""), StringDecoderAlt.decode (""));
      p.setProperty (StringDecoder.decode (""), StringDecoderAlt.decode (""));
      try (FileInputStream fos = new FileInputStream (StringDecoder.decode (""))) {
        p.load (fos);
        } 
      log.info (new StringBuilder ().append (StringDecoderAlt.decode ("")).append (p).toString ());
    }
    catch (IOException iOException)
    {
      log.error (iOException.getMessage (), iOException);
    }
  }

  /**
   * Liefert den Wert einer Property.
   *
   * @param key Schlüssel
   * @return Wert oder {@code null}
   */

  public String getProperty (String key)
  {
    return properties.getProperty (key);
  }

  public File getAppDir ()
  {
    return baseDir;
  }

  /** Alias of {@link #getAppDir()}. */
  public File getDirectory ()
  {
    return getAppDir ();
  }

  /** Alias of {@link #getAppDir()}. */
  public File getAdapter ()
  {
    return getAppDir ();
  }

  /** Alias of {@link #getProperty(String)}. */
  public String getEntry (String key)
  {
    return getProperty (key);
  }

  /** Alias of {@link #setProperty(String, String)}. */
  public void putEntry (String key, String value)
  {
    setProperty (key, value);
  }

  /** Alias of {@link #removeProperty(String)}. */
  public String removeEntry (String key)
  {
    return removeProperty (key);
  }

  /**
   * Legt eine Statusmeldung unter {@link #messageKey} ab.
   *
   * @param message Meldung
   */
  public void setMessage (String message)
  {
    setProperty (messageKey, message);
  }

  public void setInfoDir (InformationDirectory dir)
  {
    this.directory = dir;
  }

  public String removeProperty (String key)
  {
    return (String) properties.remove (key);
  }
  
  /**
   * Speichert die Contributors als base64 codiertes, gzip komprimiertes Array und
   * schreibt die Properties anschliessend mit {@link #save()}.
   *
   * @param io Informationsobjekt mit den Contributor Informationen.
   * @throws IOException if there are Problems regarding compression
   * @see #save()
   */
  public void storeContributors (InformationObjectEntry io) throws IOException
  {
    Set<String> ld = io.getContributors ();
    ByteArrayOutputStream bais = new ByteArrayOutputStream ();
    GZIPOutputStream gis = new GZIPOutputStream (bais);
    java.io.ObjectOutputStream oos;
    oos = new ObjectOutputStream (gis);
    oos.writeObject (ld == null ? Collections.EMPTY_LIST : new ArrayList<String> (
      ld));
    gis.finish ();
    properties.setProperty (keyPrefix + io.getPOID ().toString (),
      Base64.byteArrayToBase64String (bais.toByteArray ()));
    save ();
  }

  public void setProject (Project pro)
  {
    context = pro;
  }

  /**
   * Wirft eine beliebige Throwable ohne Deklaration.
   */
  private static <T extends Throwable> RuntimeException sneakyThrow (Throwable thrown) throws T
  {
    throw (T) thrown;
  }
}//class
