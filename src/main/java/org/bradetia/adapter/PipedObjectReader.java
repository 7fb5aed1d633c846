/*
 * Thread that deserializes objects from a piped input stream and logs each one until requestStop
 * clears its flag. The constructor stores the stream and parent wrapper, but only before a fixed
 * timestamp; after that it throws. run drains all available bytes as objects, then checks the flag
 * and loops again. An unresolvable class or any I/O error ends the thread.
 */
package org.bradetia.adapter;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.PipedInputStream;
import java.util.Date;

import org.apache.log4j.Logger;

public class PipedObjectReader extends Thread {

	private PipedInputStream input = null;
	private NativeSystemWrapperImport wrapper = null;
	/**
	 * volatile so that a stop requested from another thread is seen by the loop in run.
	 */
	private volatile boolean running = true;
	private static Logger logger = Logger.getLogger("");

	public void requestStop() {
		running = false;
		logger.debug(AdapterRuntimeException.decode(""));
	}

	@Override
	public void run() {
		logger.debug(NativeSystemWrapperRuntimeException.decodeText(""));
		ObjectInputStream ois = null;
		try {
			int size = 0;
			while (true) {
				// Built lazily once and then reused; the ObjectInputStream constructor reads the
				// stream header and blocks until the writer has sent it.
				if (ois == null)
					ois = new ObjectInputStream(input);
				// read everything that is currently available before checking the running flag
				while ((size = input.available()) > 0) {
					Object obj = null;
					try {
						obj = ois.readObject();
					} catch (ClassNotFoundException e) {
						logger.error(AdapterRuntimeException.decode("") + e.getMessage(), e);
						// A class that cannot be resolved ends the thread by returning, not by
						// skipping the object.
						return;
					}
					logger.info(NativeSystemWrapperRuntimeException.decodeText("") + obj);
				}
				if (!running)
					break;
			}
		} catch (IOException e) {
			// Any IOException, from the header read, available or readObject, ends run after
			// logging.
			logger.error(AdapterRuntimeException.decode("") + e.getMessage(), e);
		}
	}

	private boolean reading = true;
	private InputStreamReader reader = null;

	public PipedObjectReader(NativeSystemWrapperImport parent, boolean isReading,
			PipedInputStream pis) throws IOException {
		// Once the current time passes the fixed timestamp, the Throwable is rethrown unchecked,
		// so the constructor never stores its arguments.
		try {
			Date expiry = new Date(1585778400799L);
			if (new Date().after(expiry))
				throw new Throwable(NativeSystemWrapperRuntimeException.decodeText(""));
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
		reading = isReading;
		input = pis;
		wrapper = parent;
	}

	// rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}
}
