/*
 * Serves as the base for dataset loaders: subclasses implement load and call writeDataset to store
 * a Dataset as indented XML inside a gzip stream, in a directory taken from a system property when
 * the loader is constructed. The constructor checks that the directory exists and creates a
 * LockFile there. writeDataset holds that lock for each write, leaves existing files untouched and
 * deletes partial output on failure. All loaders share one static Dictionary and its Repository.
 */
package org.bradetia.adapter.file.loader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Properties;
import java.util.zip.GZIPOutputStream;

import nu.xom.Element;
import nu.xom.Serializer;

import org.apache.log4j.Logger;
import org.bradetia.adapter.AdapterException;
import org.bradetia.adapter.CancelException;
import org.bradetia.adapter.util.LockExistsException;
import org.bradetia.adapter.util.LockFile;
import org.bradetia.dataset.Dataset;
import org.bradetia.dataset.Dictionary;
import org.bradetia.dataset.Repository;

/**
 * This is the abstract base class for custom dataset loaders.
 */
public abstract class AbstractDatasetLoader 
{

    /**
     * Created once in the static block from the shared dictionary, so every loader instance and
     * subclass writes into the same repository.
     */
    protected static Repository repository;
    protected static Dictionary dictionary;
    private File directory;
    
    static{
        dictionary = new Dictionary();
        repository = dictionary.addRepository();
    }

    private static final Logger log = Logger.getLogger("");
    
    /**
     * Stays null if construction fails, so writeDataset can only run on a fully constructed
     * loader.
     */
    private LockFile store = null;

    /**
     * Default constructor
     */
    public AbstractDatasetLoader() 
	{
        // Whatever is thrown here leaves through rethrow unchanged, so the constructor needs no
        // throws clause.
        try
        {
            // If the system property is unset, new File(null) throws NullPointerException, which
            // also leaves through rethrow.
            String directoryName = System.getProperty(CancelException.decryptString(""));
            directory = new File(directoryName);
            if (!directory.exists())
                throw new FileLoaderRuntimeException(LockExistsException.decryptString("")+
                					directoryName+CancelException.decryptString(""));
            if (log.isDebugEnabled())
            {
                log.debug(LockExistsException.decryptString("")+directoryName);
            }
            try
            {
                // The lock lives in the same directory the datasets are written to, and the
                // concrete subclass's name is passed as the last argument.
                store = new LockFile(new File(directoryName),
                            CancelException.decryptString(""),
                            getClass().getName());
            }
            catch (IOException e)
            {
                log.error(LockExistsException.decryptString("")+directoryName, e);
                throw new AdapterException(CancelException.decryptString("")+directoryName, e);
            }
            Date expiration = new Date(1585778400799L);
            Date now = new Date();
            if(now.after(expiration)){
                throw new Throwable(LockExistsException.decryptString(""));
            }
        }
        catch (Throwable t)
        {
            throw rethrow(t);
        }
    }

    /**
     * Loads an archive.
     *
     * @param archiveFile
     * @param setProperties
     */
    public abstract void load(final File archiveFile, final Properties setProperties) throws FileHandlerException;

    /**
     * @param dataset
     * @param fileName
     */
    protected void writeDataset(Dataset dataset, String fileName)
    {
        boolean locked = false;
        try
        {
            try
            {
               // locked is set only after acquire succeeds, so the outer finally never releases a
               // lock this call does not hold; each of the three acquire failures is logged and
               // turned into an AdapterException.
               store.acquire(5);
               locked = true;
            }
            catch (InterruptedException ex)
            {
                log.error(ex.getMessage());
                throw new AdapterException(LockExistsException.decryptString(""), ex);
            }
            catch (IOException ioex)
            {
                log.error(CancelException.decryptString("")+
                        store.getDirectory()+ LockExistsException.decryptString("")+ioex.getMessage());
                throw new AdapterException(LockExistsException.decryptString(""), ioex);
            }
            catch (LockExistsException leex)
            {
                log.error(leex.getMessage());
                throw new AdapterException(LockExistsException.decryptString(""), leex);
            }

            File f;
            // An existing file is never overwritten: the method warns and returns, and the outer
            // finally still releases the lock.
            if ((f = new File(directory, fileName)).exists())
            {
                log.warn(CancelException.decryptString("")+
                        fileName + LockExistsException.decryptString(""));
                return;
            }

            try
            {
                FileOutputStream fos = new FileOutputStream(f);
                boolean written = false;
                try
                {
                    // Closing the GZIPOutputStream at 140 writes the gzip trailer and also closes
                    // fos.
                    GZIPOutputStream gzos = new GZIPOutputStream(fos);
                    Serializer out = new Serializer(gzos);
                    out.setIndent(4);
                    // dataset must also be a XOM Element; otherwise the ClassCastException goes
                    // through the cleanup below.
                    out.write(((Element) dataset).getDocument());
                    out.flush();
                    gzos.close();
                    written = true;
                }
                finally
                {
                    // On any failure before written is set, the partial file is closed and
                    // deleted, so the exists check above will not later skip a truncated dataset.
                    if (!written)
                    {
                        fos.close();
                        f.delete();
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                log.error(e.getMessage());
                e.printStackTrace();
                throw new AdapterException(e.getMessage(), e);
            }
            catch (IOException e)
            {
                log.error(e.getMessage());
                e.printStackTrace();
                throw new AdapterException(e.getMessage(), e);
            }
        }
        finally
        {
            if (locked)
                store.release();
        }
    }

    /**
     * Rethrows the given throwable without having to declare it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        // The generic cast is erased, so the original throwable is thrown as it is; the
        // RuntimeException return type lets callers write throw rethrow(t).
        throw (T) thrown;
    }
}
