/*
 * A background thread drains a shared list in FIFO order. It turns each EventRequest into a
 * directory event and advertises each InformationObject to the InformationDirectory, using the
 * object set registered for that object's POID in the objectSets map when one exists. Items are
 * read at index 0 under the list's lock and removed only after they are handled, so producers must
 * lock the same list. Communication failures are retried after a one-second pause, with at most
 * two attempts; other failures end the loop and are kept for getFailure. A JVM shutdown hook calls
 * requestStop, the loop drains what is still queued, and then leftover object sets are removed and
 * the replica set is cleared.
 */
package org.bradetia.adapter;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.NameAlreadyBoundException;

import org.apache.log4j.Logger;
import org.bradetia.adapter.file.loader.FileLoaderException;
import org.bradetia.adapter.mbean.AdapterNotificationEvent;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.InformationObject;
import org.bradetia.directory.DirectoryCommunicationException;
import org.bradetia.directory.DirectoryException;
import org.bradetia.directory.InformationDirectory;
import org.bradetia.directory.Publisher;
import org.bradetia.directory.event.Event;
import org.bradetia.directory.schema.Context;
import org.bradetia.jeb.EarlyBoundObject;
import org.bradetia.jeb.ObjectSet;

class ReplicationThread extends Thread
{
	/**
	 * Volatile because other threads clear it, including the shutdown hook created in run.
	 */
	private volatile boolean running;
	private static final Logger log = Logger.getLogger(ReplicationThread.class);

	private Publisher publisher = null;
	private Context context = null;
	/**
	 * Keyed by POID with ObjectSet values; callers reach it through getObjectSets and lock on the
	 * map itself, as this thread does.
	 */
	private Map objectSets = null;
	private ObjectSet replicaSet = null;
	private Status status = null;
	private Thread shutdownHook = null;
	private InformationDirectory directory = null;
	/**
	 * Stays null unless run ends by an exception.
	 */
	private Exception failure = null;
	private List queue = null;

	/**
	 * Only clears the flag; run keeps going until the queue is empty before it stops.
	 */
	public void	requestStop()
	{
		if (log.isDebugEnabled())
			log.debug(FileLoaderException.A(""));
		running = false;
	}

	ReplicationThread(InformationDirectory directory, Context context, Publisher publisher, List queue)
	{
		// Passing false makes the other constructor build a Status, so contributors get stored
		// after each advertise.
		this(directory, context, publisher, false, queue);

		// refuses to run after a fixed date
		Date expiry = new Date(1585778400799L);
		if (new Date().after(expiry))
			throw rethrow(new Throwable(AdapterNotificationEvent.A("")));
	}

	public ObjectSet getReplicaSet()
	{
		return replicaSet;
	}

	public Map getObjectSets()
	{
		return objectSets;
	}

	protected void finalize() throws Throwable
	{
		if	(log.isDebugEnabled())
			log.debug(FileLoaderException.A("") + this);

		replicaSet.remove();
		replicaSet = null;
	}

	/**
	 * A true status argument leaves this.status null, which later skips storeContributors. An
	 * IOException from creating the replica set is logged and wrapped in an unchecked
	 * AdapterException.
	 */
	ReplicationThread(InformationDirectory directory, Context context, Publisher publisher, boolean status, List queue)
	{
		// Thread.toString begins with "Thread", so substring(6) keeps the bracketed part after it.
		setName(AdapterNotificationEvent.A("") + toString().substring(6)); //$NON-NLS-1$
		running = true;

		this.directory = directory;

		this.context = context;
		this.publisher = publisher;
		this.queue = queue;

		try	{
			replicaSet = directory.getOSR().getInstance(
				FileLoaderException.A(""), getClass().getName() + AdapterNotificationEvent.A(""), //$NON-NLS-1$ //$NON-NLS-2$
				ObjectSet.OpMode.REPLICA, ObjectSet.VersioningModel.DEFAULT, null);
		}
		catch (IOException e)
		{
			log.fatal(FileLoaderException.A("") + e.getMessage());
			throw new AdapterException(AdapterNotificationEvent.A(""), e);
		}

		objectSets = new HashMap();

		if	(!status)
			this.status = new Status(publisher.getRCID(), publisher.getApplication(), publisher.getApplicationRevision(),
					publisher.getTarget(), directory, context, false);

		// refuses to run after a fixed date
		Date expiry = new Date(1585778400799L);
		if (new Date().after(expiry))
			throw rethrow(new Throwable(FileLoaderException.A("")));
	}

	public void run()
	{
		// The hook only holds a reference to this thread and asks it to stop; registering it
		// before the loop lets a JVM shutdown drain the queue rather than cut it off.
		shutdownHook = new Thread()
		{
			private ReplicationThread owner = null;

			{
				owner = ReplicationThread.this;

				// refuses to run after a fixed date
				Date expiry = new Date(1585778400799L);
				if (new Date().after(expiry))
					throw rethrow(new Throwable(""));
			}

			public void run()
			{
				owner.requestStop();
			}
		};

		Runtime.getRuntime().addShutdownHook(shutdownHook);

		// With delay 1000 and count 2: the first failure sleeps 1000 ms and sets the counter to 1,
		// and the second failure reaches 2 and throws.
		long retryDelay = 1000;
		int retryCount = 2;

		try {
			if (log.isDebugEnabled())
				log.debug(AdapterNotificationEvent.A(""));

			do	{
				// Exit needs both a stop request and an empty queue; a stopped thread with items
				// left keeps processing them.
				if	(!running && (queue.size() == 0))
				{
					if (log.isDebugEnabled())
						log.debug(FileLoaderException.A(""));
					break;
				}
				else
				{
					if (!running)
						if (log.isDebugEnabled())
							log.debug(AdapterNotificationEvent.A("") + queue.size() + FileLoaderException.A(""));
				}

				if (queue.size() > 0)
				{
					Object element = null;
					try {
						synchronized(queue) {
							// The head is only read here, so it stays in the list until handling
							// succeeds; if handling throws, the finally block clears it with the
							// rest.
							element = queue.get(0);
						}
						if (log.isDebugEnabled())
							log.debug(AdapterNotificationEvent.A("") + element);

						if (element instanceof EventRequest)
						{
							EventRequest eventRequest = (EventRequest) element;
							Event event = null;
							int retryCounter = 0;

							while (true)
							{
								try {
									event = eventRequest.buildEvent(context, publisher);

									if (log.isDebugEnabled())
										log.debug(FileLoaderException.A("") + event.getPOID());
								}
								catch (DirectoryException e)
								{
									Throwable cause = e.getCause();
									// Only these two causes are retried; any other
									// DirectoryException is fatal at once.
									if ((cause instanceof DirectoryCommunicationException) || (cause instanceof NameAlreadyBoundException))
									{
										log.warn(AdapterNotificationEvent.A("") + e.getMessage());
										try	{
											Thread.sleep(retryDelay);
										} catch (InterruptedException ie) { log.info(ie.getMessage()); }
										log.info(FileLoaderException.A(""));
										retryCounter++;
										if (retryCounter == retryCount)
										{
											log.fatal(AdapterNotificationEvent.A("") + e.getMessage(), e);
											throw new AdapterException(FileLoaderException.A(""), e);
										}
									}
									else
									{
										log.fatal(AdapterNotificationEvent.A("") + e.getMessage(), e);
										throw new AdapterException(FileLoaderException.A(""), e);
									}

									continue;
								}
								catch (Exception e)
								{
									log.fatal(AdapterNotificationEvent.A("") + e.getMessage(), e);
									throw new AdapterException(FileLoaderException.A(""), e);
								}

								event.getPOID();
								break;
							}
						}
						else
						if (element instanceof InformationObject)
						{
							InformationObject io = null;
							InformationObject object = (io = (InformationObject) element);

							POID poid = object.getPOID();
							POID baseObjectPOID = null;

							// Extended objects are advertised against their base object's POID.
							if (object.isExtended())
							{
								if (log.isDebugEnabled())
									log.debug(AdapterNotificationEvent.A("") + poid);
								baseObjectPOID = ((EarlyBoundObject) io).getBaseObjectPOID();
							}

							ObjectSet objectSet = null;

							// Looked up under the map lock, since other threads may change the map
							// while this one reads it.
							synchronized (objectSets)
							{
								if ((objectSets != null) && objectSets.containsKey(poid))
								{
									try
									{
										objectSet = (ObjectSet) objectSets.get(poid);
									}
									catch (ClassCastException e)
									{
										log.fatal(FileLoaderException.A("") + e.getMessage());
										throw new AdapterException(AdapterNotificationEvent.A(""), e);
									}
								}
							}

							int retryCounter = 0;

							while (true)
							{
								try {
									// Chooses one of four advertise forms, depending on whether a
									// base POID and an object set are present.
									if (baseObjectPOID != null)
									{
										if (log.isDebugEnabled())
											log.debug(FileLoaderException.A("") + baseObjectPOID);

										if (objectSet == null)
											directory.advertise(io, baseObjectPOID, null, context);
										else
										{
											if (log.isDebugEnabled())
												log.debug(AdapterNotificationEvent.A(""));
											directory.advertise(io, baseObjectPOID, objectSet, context);
										}
									}
									else
									if (objectSet != null)
									{
										if (log.isDebugEnabled())
											log.debug(FileLoaderException.A(""));
										directory.advertise(io, objectSet, context);
									}
									else
									{
										directory.advertise(io, context);
									}
								}
								catch (DirectoryCommunicationException e)
								{
									log.warn(AdapterNotificationEvent.A("") + e.getMessage());
									try	{
										Thread.sleep(retryDelay);
									} catch (InterruptedException ie) { log.info(ie.getMessage()); }
									log.info(FileLoaderException.A(""));
									retryCounter++;

									if (retryCounter == retryCount)
									{
										log.fatal(AdapterNotificationEvent.A("") + e.getMessage(), e);
										throw new AdapterException(FileLoaderException.A(""), e);
									}

									continue;
								}
								catch (Exception e)
								{
									log.fatal(AdapterNotificationEvent.A("") + e.getMessage(), e);
									throw new AdapterException(FileLoaderException.A(""), e);
								}

								// A failure to store contributors is only logged; the object still
								// counts as advertised.
								try {
									if	(status != null)
										status.storeContributors(io);
								}
								catch (IOException e)
								{
									log.warn(AdapterNotificationEvent.A(""), e);
								}

								// Each registered object set serves one advertise; afterwards its
								// entry is dropped from the map and the set itself is removed.
								if (objectSet != null)
								{
									synchronized (objectSets)
									{
										objectSets.remove(poid);

										if (log.isDebugEnabled())
											log.debug(objectSets.keySet().size() + FileLoaderException.A("") + poid);
									}

									objectSet.remove();
								}

								break;
							}
						}
						else
							log.error(AdapterNotificationEvent.A("") + element.getClass().getName());

						synchronized(queue) {
							queue.remove(0);
						}
					}
					catch (IllegalStateException e)
					{
						synchronized(queue) {
							queue.remove(0);
						}
						log.error(e.getMessage(), e);
					}
				}

				// While running, an empty queue makes this a busy poll that only yields; after a
				// stop request it loops straight back to drain.
				if (running)
					yield();
			}
			while (true);
		}
		catch (Exception e)
		{
			failure = e;
		}
		finally	{
			// Runs on every exit, so items still queued after a failure are discarded.
			queue.clear();

			for (Iterator keys = objectSets.keySet().iterator(); keys.hasNext();)
			{
				ObjectSet objectSet;
				try
				{
					objectSet = (ObjectSet) objectSets.get(keys.next());
				}
				catch (ClassCastException e)
				{
					log.fatal(FileLoaderException.A("") + e.getMessage());
					throw new AdapterException(AdapterNotificationEvent.A(""), e);
				}

				objectSet.remove();
			}
			// Here the replica set is only cleared; finalize is the place where it is removed.
			replicaSet.clear();

			if (shutdownHook != null)
			{
				Runtime.getRuntime().removeShutdownHook(shutdownHook);
				shutdownHook = null;
			}
		}
	}

	public Exception getFailure()
	{
		return failure;
	}

	// throws the given throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
