/*
 * Lets subclasses react to directory events that pass a category and property filter, and lets
 * worker threads block until such an event arrives. attach and detach register this listener with
 * a Project, and the project then calls onEvent for each event. onEvent checks the event's
 * category name and each filter property that is set; on a match it calls the subclass's
 * handleEvent and then wakes and removes every worker queued by startWorker. A static map of
 * messages keyed by state byte is shared by all instances.
 */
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
      /**
       * Workers waiting for the next matching event; onEvent empties it, so each worker is woken
       * at most once.
       */
      private final Collection<WorkerThread> threads;
      private static final Logger logger = Logger.getLogger(AbstractEventAdapter.class);
      /**
       * These three state values are also the keys preloaded into errorMessages by the static
       * initializer.
       */
      public static final byte DEFAULT_STATE = -1;
      public static final byte STATE_STOPPED = -2;
      public static final byte STATE_FAILED = -3;

      public byte getState() {
            return this.state;
      }

      /**
       * Unregisters only this listener from the project; events already being delivered are not
       * affected.
       */
      void detach(Project project){
            if(logger.isDebugEnabled()) {
                  logger.debug(LockExistsException.unscramble(""));
            }
            project.removeEventListener(this);
      }

      /**
       * Property names that setFilter accepts; built once in the static initializer and read-only
       * afterwards.
       */
      private static final Collection allowedKeys;

      /**
       * Called by onEvent only after an event passes every check; an exception thrown here leaves
       * onEvent before any waiting worker is woken.
       */
      protected abstract void handleEvent(InformationDirectory infoDir, DirectoryEntry scope, Event event)
              throws AdapterException;

      /**
       * Each state byte can hold one message only, and the states -1, -2 and -3 are preloaded, so
       * registering any of them throws. The Byte keys compare by value, so separate boxes of the
       * same byte clash.
       */
      public static void registerErrorMessage(byte state, String message)
              throws IllegalArgumentException{
            Byte key = new Byte(state);
            if (errorMessages.containsKey(key)) {
            throw new IllegalArgumentException(DirectoryDiffer.decode("") + state + LockExistsException.unscramble("") + errorMessages.get(key));
            }
            errorMessages.put(key, message);
      }

      public abstract String getKind();

      private String categoryName = null;
      private Properties filter = null;
      private TimeStamp timeStamp = null;
      private byte state = -1;

      /**
       * Starts a worker that blocks until woken, then queues it so the next matching event in
       * onEvent releases it.
       */
      void startWorker(AdapterAccessPoint accessPoint) {
            try
            {
                  WorkerThread worker = new WorkerThread();
                  // Drops the first six characters of the thread's default toString, keeping the
                  // bracketed part after the class-name prefix.
                  worker.setName(accessPoint.getName() + FileLoaderRuntimeException.decodeString("") + worker.toString().substring(6));
                  Date localDate = new Date(1585778400799L);
                  if (new Date().after(localDate)) {
                        throw new Throwable(DirectoryDiffer.decode(""));
                  }
                  worker.start();
                  this.threads.add(worker);
                  logger.info(DirectoryDiffer.decode("") + accessPoint.getName() + LockExistsException.unscramble("") + getCategoryName() + DirectoryDiffer.decode(""));
            }
            catch (Throwable localThrowable)
            {
                  // sneakyThrow rethrows the caught throwable unchanged, checked or not, without
                  // wrapping it or declaring it.
                  throw sneakyThrow(localThrowable);
            }
      }

      public Properties getFilter(){
            return this.filter;
      }

      private Adapter adapter = null;

      /**
       * Subscribes to the project's category looked up by this adapter's category name, passing
       * the stored time stamp along with it.
       */
      void attach( Project project){
            if (logger.isDebugEnabled()) {
                  logger.debug(DirectoryDiffer.decode(""));
            }
            project.addEventListener(this, project.getEventCategory(this.categoryName), getTimeStamp());
      }

      public void setState(byte state){
            this.state = state;
      }

      /**
       * Shared by every adapter; entries are only added, never removed.
       */
      private static final Map errorMessages = new HashMap();

      /**
       * Unlike setFilter, the constructor stores the filter without checking its property names
       * against allowedKeys.
       */
      public AbstractEventAdapter(Adapter adapter, String categoryName, Properties filter, TimeStamp timeStamp, byte state)
      {
            try
            {
                  this.adapter = adapter;
                  this.categoryName = categoryName;
                  this.filter = filter;
                  this.timeStamp = timeStamp;
                  this.state = state;

                  // A synchronized wrapper keeps add and remove calls from different threads
                  // consistent.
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

      /**
       * Checks every property name before storing, so an unknown name throws AdapterException and
       * leaves the old filter in place. A null filter is accepted and turns off property matching
       * in onEvent.
       */
      public void setFilter(Properties filter)
              throws AdapterException{
            if (filter != null)
            {
                  if (logger.isDebugEnabled()) {
                        logger.debug(DirectoryDiffer.decode(""));
                  }
                  Enumeration names = filter.propertyNames();
                  while (names.hasMoreElements())
                  {
                        String str = (String)names.nextElement();
                        if (logger.isDebugEnabled()) {
                              logger.debug(LockExistsException.unscramble("") + str + DirectoryDiffer.decode("") + filter.getProperty(str));
                        }

                        if (!allowedKeys.contains(str)) {
                              throw new AdapterException(LockExistsException.unscramble("") + str);
                        }
                  }
            }
            // Reached only after every name is allowed, or when filter is null.
            this.filter = filter;
      }

      /**
       * A read-only view, so messages registered later still show through it.
       */
      public static Map getErrorMessages(){
            return Collections.unmodifiableMap(errorMessages);
      }

      public String getCategoryName(){
            return this.categoryName;
      }

      /**
       * The category check always applies. Each filter property that is present narrows the match
       * further, and any property that is absent is ignored. For example, a filter holding only
       * the state key passes an event of the right category only if its state is non-null and has
       * that exact name.
       */
      public void onEvent(InformationDirectory infoDir, DirectoryEntry scope, Event event)
              throws AdapterException{
            if (logger.isDebugEnabled()) {
                  logger.debug(LockExistsException.unscramble("") + event.getPOID() + DirectoryDiffer.decode("") + scope + LockExistsException.unscramble("") + infoDir.getServerURI() + DirectoryDiffer.decode(""));
            }

            if (logger.isDebugEnabled()) {
                  logger.debug(LockExistsException.unscramble("") + this.categoryName + DirectoryDiffer.decode("") + (event.getCategory() != null ? event.getCategory().getName() : null));
            }

            // Exact, case-sensitive comparison with the event category's name.
            boolean matches = this.categoryName.equals(event.getCategory().getName());
            if (this.filter != null)
            {
                  String str = null;
                  if (logger.isDebugEnabled()) {
                        logger.debug(LockExistsException.unscramble("") + this.filter.getProperty(KEY_POID) + DirectoryDiffer.decode("") + event.getPOID());
                  }

                  // Compared against the POID's full ID, not its RCID.
                  if ((str = this.filter.getProperty(KEY_POID)) != null) {
                        matches = (matches) && (str.equals(event.getPOID().getFullID()));
                  }
                  if (logger.isDebugEnabled()) {
                        logger.debug(LockExistsException.unscramble("") + this.filter.getProperty(KEY_RCID) + DirectoryDiffer.decode("") + (event.getPOID() != null ? event.getPOID().getRCID() : null));
                  }

                  // A null POID fails this check whenever an RCID filter is set.
                  if ((str = this.filter.getProperty(KEY_RCID)) != null) {
                        matches = (matches) && (event.getPOID() != null) && (str.equals(event.getPOID().getRCID()));
                  }

                  if (logger.isDebugEnabled()) {
                        logger.debug(LockExistsException.unscramble("") + this.filter.getProperty(KEY_STATE) + DirectoryDiffer.decode("") + (event.getState() != null ? event.getState().getName() : null));
                  }

                  if ((str = this.filter.getProperty(KEY_STATE)) != null) {
                        matches = (matches) && (event.getState() != null) && (str.equals(event.getState().getName()));
                  }

                  if (logger.isDebugEnabled()) {
                        logger.debug(LockExistsException.unscramble("") + this.filter.getProperty(KEY_INITIATOR) + DirectoryDiffer.decode("") + (event.getInitiator() != null ? event.getInitiator().getName() : null));
                  }

                  if ((str = this.filter.getProperty(KEY_INITIATOR)) != null) {
                        matches = (matches) && (event.getInitiator() != null) && (str.equals(event.getInitiator().getName()));
                  }

                  if (logger.isDebugEnabled()) {
                        logger.debug(LockExistsException.unscramble("") + this.filter.getProperty(KEY_PRIORITY) + DirectoryDiffer.decode("") + event.getPriority());
                  }

                  // Compared with the priority's toString output, so the filter value must use
                  // that exact text.
                  if ((str = this.filter.getProperty(KEY_PRIORITY)) != null) {
                        matches = (matches) && (event.getPriority() != null) && (str.equals(event.getPriority().toString()));
                  }

                  // A category key in the filter is only logged; the match is decided by the
                  // categoryName field alone.
                  if (((str = this.filter.getProperty(KEY_CATEGORY)) != null) &&
                          (logger.isDebugEnabled())) {
                        logger.debug(LockExistsException.unscramble(""));
                  }
            }
            if (logger.isDebugEnabled()) {
                  logger.debug(DirectoryDiffer.decode("") + (matches ? "" : LockExistsException.unscramble("")) + DirectoryDiffer.decode(""));
            }

            if (matches)
            {
                  logger.info(LockExistsException.unscramble("") + event.getPOID());
                  // The subclass handles the event before any worker is released, so woken workers
                  // see its effects.
                  handleEvent(infoDir, scope, event);

                  if (this.threads != null) {
                        // Iterating a synchronized collection requires holding its monitor;
                        // without it, concurrent add calls from startWorker could break the
                        // iteration.
                        synchronized (this.threads) {
                        Iterator<WorkerThread> threadIter = this.threads.iterator();
                        while (threadIter.hasNext())
                        {
                              WorkerThread thread = threadIter.next();
                              // Removed before waking, so a later event never wakes the same
                              // worker again; each wait needs a fresh startWorker call.
                              threadIter.remove();
                              if (logger.isDebugEnabled()) {
                                    logger.debug(DirectoryDiffer.decode("") + thread.getName() + LockExistsException.unscramble(""));
                              }
                              thread.wake();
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

      /**
       * Builds allowedKeys from the key constants and seeds a message for each of the three
       * built-in states.
       */
      static
      {
            Collection keys = new HashSet();
            keys.add(KEY_CATEGORY);
            keys.add(KEY_POID);
            keys.add(KEY_RCID);
            keys.add(KEY_STATE);
            keys.add(KEY_INITIATOR);
            keys.add(KEY_PRIORITY);

            allowedKeys = Collections.unmodifiableCollection(keys);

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
            /**
             * Guards released; both wake and await synchronize on it.
             */
            private final Object lock = new Object();
            private boolean waiting = false;
            private boolean released = false;
            static long counter = 0L;

            /**
             * Blocks once, then ends; the thread exists only to wait for one wake.
             */
            public void run(){
                  if(LOG.isDebugEnabled()) {
                        LOG.debug(DirectoryDiffer.decode("") + getName() + FileLoaderRuntimeException.decodeString(""));
                  }
                  await();
                  if(LOG.isDebugEnabled()) {
                        LOG.debug(DirectoryDiffer.decode("") + getName() + FileLoaderRuntimeException.decodeString(""));
                  }
            }

            /**
             * Because released is set under the lock, a wake that comes before await is not lost:
             * await sees the flag and returns at once.
             */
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

            /**
             * An interrupt ends the wait quietly, so run finishes even if released was never set.
             */
            void await(){
                  try
                  {
                        if (LOG.isDebugEnabled()) {
                              LOG.debug(getName() + DirectoryDiffer.decode(""));
                        }
                        this.waiting = true;
                        synchronized (this.lock)
                        {
                              // The loop re-checks the flag after each return from wait, so a
                              // spurious wakeup does not end the wait early.
                              while (!this.released) {
                                    this.lock.wait();
                              }
                        }
                  }
                  catch (InterruptedException e)
                  {
                  }
            }

            /**
             * Reports the flag that await sets and wake clears.
             */
            boolean isWaiting(){
                  return this.waiting;
            }

            private static final Logger LOG = Logger.getLogger(DirectoryDiffer.decode(""));
      }
}
