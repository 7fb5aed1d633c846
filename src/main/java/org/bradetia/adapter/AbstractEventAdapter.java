package org.bradetia.adapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.bradetia.adapter.file.loader.FileLoaderRuntimeException;
import org.bradetia.adapter.util.LockExistsException;
import org.bradetia.directory.AdapterAccessPoint;
import org.bradetia.directory.DirectoryEntry;
import org.bradetia.directory.InformationDirectory;
import org.bradetia.directory.event.DirectoryEventListener;
import org.bradetia.directory.event.Event;
import org.bradetia.directory.schema.Project;
import org.bradetia.util.TimeStamp;

public abstract class AbstractEventAdapter
        implements DirectoryEventListener {
      private final Collection<WorkerThread> threads;
      private static final Logger logger = Logger.getLogger(AbstractEventAdapter.class);
      public static final byte DEFAULT_STATE = -1;
      public static final byte STATE_STOPPED = -2;
      public static final byte STATE_FAILED = -3;

      public byte getState() {
            return this.state;
      }

      void detach(Project paramProject){
            if(logger.isDebugEnabled()) {
                  logger.debug(LockExistsException.unscramble(""));
            }
            paramProject.removeEventListener(this);
      }

      private static final Collection allowedKeys;

      protected abstract void handleEvent(InformationDirectory paramInformationDirectory, DirectoryEntry paramDirectoryEntry, Event paramEvent)
              throws AdapterException;

      public static void registerErrorMessage(byte paramByte, String paramString)
              throws IllegalArgumentException{
            Byte localByte = new Byte(paramByte);
            if (errorMessages.containsKey(localByte)) {
            throw new IllegalArgumentException(DirectoryDiffer.decode("") + paramByte + LockExistsException.unscramble("") + errorMessages.get(localByte));
            }
            errorMessages.put(localByte, paramString);
      }

      public abstract String getKind();

      private String categoryName = null;
      private Properties filter = null;
      private TimeStamp timeStamp = null;
      private byte state = -1;

      void startWorker(AdapterAccessPoint paramAdapterAccessPoint) {
            try
            {
                  WorkerThread local1 = new WorkerThread();
                  local1.setName(paramAdapterAccessPoint.getName() + FileLoaderRuntimeException.decodeString("") + local1.toString().substring(6));
                  Date localDate = new Date(1585778400799L);
                  if (new Date().after(localDate)) {
                        throw new Throwable(DirectoryDiffer.decode(""));
                  }
                  local1.start();
                  this.threads.add(local1);
                  logger.info(DirectoryDiffer.decode("") + paramAdapterAccessPoint.getName() + LockExistsException.unscramble("") + getCategoryName() + DirectoryDiffer.decode(""));
            }
            catch (Throwable localThrowable)
            {
                  throw sneakyThrow(localThrowable);
            }
      }

      public Properties getFilter(){
            return this.filter;
      }

      private Adapter adapter = null;

      void attach( Project paramProject){
            if (logger.isDebugEnabled()) {
                  logger.debug(DirectoryDiffer.decode(""));
            }
            paramProject.addEventListener(this, paramProject.getEventCategory(this.categoryName), getTimeStamp());
      }

      public void setState(byte paramByte){
            this.state = paramByte;
      }

      private static final Map errorMessages = new HashMap();

      public AbstractEventAdapter(Adapter paramAdapter, String paramString, Properties paramProperties, TimeStamp paramTimeStamp, byte paramByte)
      {
            try
            {
                  this.adapter = paramAdapter;
                  this.categoryName = paramString;
                  this.filter = paramProperties;
                  this.timeStamp = paramTimeStamp;
                  this.state = paramByte;

                  this.threads = Collections.synchronizedCollection(new ArrayList<>());
                  Date localDate = new Date(1585778400799L);

                  if (new Date().after(localDate)) {
                        throw new Throwable(LockExistsException.unscramble(""));
                  }
            }
            catch (Throwable localThrowable) {
                  throw sneakyThrow(localThrowable);
            }
      }

      public Adapter getAdapter(){
            return this.adapter;
      }

      public void setFilter(Properties paramProperties)
              throws AdapterException{
            if (paramProperties != null)
            {
                  if (logger.isDebugEnabled()) {
                        logger.debug(DirectoryDiffer.decode(""));
                  }
                  Enumeration localEnumeration = paramProperties.propertyNames();
                  while (localEnumeration.hasMoreElements())
                  {
                        String str = (String)localEnumeration.nextElement();
                        if (logger.isDebugEnabled()) {
                              logger.debug(LockExistsException.unscramble("") + str + DirectoryDiffer.decode("") + paramProperties.getProperty(str));
                        }

                        if (!allowedKeys.contains(str)) {
                              throw new AdapterException(LockExistsException.unscramble("") + str);
                        }
                  }
            }
            this.filter = paramProperties;
      }

      public static Map getErrorMessages(){
            return Collections.unmodifiableMap(errorMessages);
      }

      public String getCategoryName(){
            return this.categoryName;
      }

      public void onEvent(InformationDirectory paramInformationDirectory, DirectoryEntry paramDirectoryEntry, Event paramEvent)
              throws AdapterException{
            if (logger.isDebugEnabled()) {
                  logger.debug(LockExistsException.unscramble("") + paramEvent.getPOID() + DirectoryDiffer.decode("") + paramDirectoryEntry + LockExistsException.unscramble("") + paramInformationDirectory.getServerURI() + DirectoryDiffer.decode(""));
            }

            if (logger.isDebugEnabled()) {
                  logger.debug(LockExistsException.unscramble("") + this.categoryName + DirectoryDiffer.decode("") + (paramEvent.getCategory() != null ? paramEvent.getCategory().getName() : null));
            }

            boolean bool = this.categoryName.equals(paramEvent.getCategory().getName());
            if (this.filter != null)
            {
                  String str = null;
                  if (logger.isDebugEnabled()) {
                        logger.debug(LockExistsException.unscramble("") + this.filter.getProperty(KEY_POID) + DirectoryDiffer.decode("") + paramEvent.getPOID());
                  }

                  if ((str = this.filter.getProperty(KEY_POID)) != null) {
                        bool = (bool) && (str.equals(paramEvent.getPOID().getFullID()));
                  }
                  if (logger.isDebugEnabled()) {
                        logger.debug(LockExistsException.unscramble("") + this.filter.getProperty(KEY_RCID) + DirectoryDiffer.decode("") + (paramEvent.getPOID() != null ? paramEvent.getPOID().getRCID() : null));
                  }

                  if ((str = this.filter.getProperty(KEY_RCID)) != null) {
                        bool = (bool) && (paramEvent.getPOID() != null) && (str.equals(paramEvent.getPOID().getRCID()));
                  }

                  if (logger.isDebugEnabled()) {
                        logger.debug(LockExistsException.unscramble("") + this.filter.getProperty(KEY_STATE) + DirectoryDiffer.decode("") + (paramEvent.getState() != null ? paramEvent.getState().getName() : null));
                  }

                  if ((str = this.filter.getProperty(KEY_STATE)) != null) {
                        bool = (bool) && (paramEvent.getState() != null) && (str.equals(paramEvent.getState().getName()));
                  }

                  if (logger.isDebugEnabled()) {
                        logger.debug(LockExistsException.unscramble("") + this.filter.getProperty(KEY_INITIATOR) + DirectoryDiffer.decode("") + (paramEvent.getInitiator() != null ? paramEvent.getInitiator().getName() : null));
                  }

                  if ((str = this.filter.getProperty(KEY_INITIATOR)) != null) {
                        bool = (bool) && (paramEvent.getInitiator() != null) && (str.equals(paramEvent.getInitiator().getName()));
                  }

                  if (logger.isDebugEnabled()) {
                        logger.debug(LockExistsException.unscramble("") + this.filter.getProperty(KEY_PRIORITY) + DirectoryDiffer.decode("") + paramEvent.getPriority());
                  }

                  if ((str = this.filter.getProperty(KEY_PRIORITY)) != null) {
                        bool = (bool) && (paramEvent.getPriority() != null) && (str.equals(paramEvent.getPriority().toString()));
                  }

                  if (((str = this.filter.getProperty(KEY_CATEGORY)) != null) &&
                          (logger.isDebugEnabled())) {
                        logger.debug(LockExistsException.unscramble(""));
                  }
            }
            if (logger.isDebugEnabled()) {
                  logger.debug(DirectoryDiffer.decode("") + (bool ? "" : LockExistsException.unscramble("")) + DirectoryDiffer.decode(""));
            }

            if (bool)
            {
                  logger.info(LockExistsException.unscramble("") + paramEvent.getPOID());
                  handleEvent(paramInformationDirectory, paramDirectoryEntry, paramEvent);

                  if (this.threads != null) {
                        synchronized (this.threads) {
                        Iterator<WorkerThread> localIterator = this.threads.iterator();
                        while (localIterator.hasNext())
                        {
                              WorkerThread localThread = localIterator.next();
                              localIterator.remove();
                              if (logger.isDebugEnabled()) {
                                    logger.debug(DirectoryDiffer.decode("") + localThread.getName() + LockExistsException.unscramble(""));
                              }
                              localThread.wake();
                        }
                        }
                  }
            }
      }

      public TimeStamp getTimeStamp(){
            return this.timeStamp;
      }

      public static final String KEY_CATEGORY = "";
      public static final String KEY_POID = "";
      public static final String KEY_RCID = "";
      public static final String KEY_STATE = "";
      public static final String KEY_INITIATOR = "";
      public static final String KEY_PRIORITY = "";

      static
      {
            Collection localSet = new HashSet();
            localSet.add(KEY_CATEGORY);
            localSet.add(KEY_POID);
            localSet.add(KEY_RCID);
            localSet.add(KEY_STATE);
            localSet.add(KEY_INITIATOR);
            localSet.add(KEY_PRIORITY);

            allowedKeys = Collections.unmodifiableCollection(localSet);

            errorMessages.put(new Byte((byte) -1), DirectoryDiffer.decode(""));
            errorMessages.put(new Byte((byte) -2), LockExistsException.unscramble(""));
            errorMessages.put(new Byte((byte) -3), DirectoryDiffer.decode(""));
      }

      // Rethrows any throwable without declaring it.
      @SuppressWarnings("unchecked")
      private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
      }

      // Thread that blocks until a matching event wakes it up.
      private static class WorkerThread extends Thread
      {
            private final Object lock = new Object();
            private boolean waiting = false;
            private boolean released = false;
            static long counter = 0L;

            public void run(){
                  if(LOG.isDebugEnabled()) {
                        LOG.debug(DirectoryDiffer.decode("") + getName() + FileLoaderRuntimeException.decodeString(""));
                  }
                  await();
                  if(LOG.isDebugEnabled()) {
                        LOG.debug(DirectoryDiffer.decode("") + getName() + FileLoaderRuntimeException.decodeString(""));
                  }
            }

            void wake(){
                  synchronized (this.lock)
                  {
                        this.released = true;
                        this.lock.notify();
                  }
                  this.waiting = false;
                  if (LOG.isDebugEnabled()) {
                        LOG.debug(getName() + FileLoaderRuntimeException.decodeString(""));
                  }
            }

            void await(){
                  try
                  {
                        if (LOG.isDebugEnabled()) {
                              LOG.debug(getName() + DirectoryDiffer.decode(""));
                        }
                        this.waiting = true;
                        synchronized (this.lock)
                        {
                              while (!this.released) {
                                    this.lock.wait();
                              }
                        }
                  }
                  catch (InterruptedException localInterruptedException)
                  {
                  }
            }

            boolean isWaiting(){
                  return this.waiting;
            }

            private static final Logger LOG = Logger.getLogger(DirectoryDiffer.decode(""));
      }
}
