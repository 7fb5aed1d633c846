package org.bradetia.adapter.file.loader;

import java.io.File;

/**
 * interface to the thing managing file processing handlers
 * 
 * @see FileLoaderException 
 */
interface FileLoaderDriverI {

	/**
	 * Processes a single file; throws FileLoaderException when it cannot be read or handled.
	 */
	public void execute(File rootFile) throws FileLoaderException;
}
