package org.bradetia.adapter;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.bradetia.mapping.DatasetMapper2;

/**
 * Utility class, for computing the difference of 2 directory listings. The
 * difference is expressed in the form of sets of files that were
 * added, modified, or removed, respectively.
 *
 */
public class DirectoryDiffer {

    protected FilenameFilter filter;

    protected File directory;

    protected Set currentFiles = Collections.synchronizedSet(new HashSet());

    protected Set previousFiles = Collections.synchronizedSet(new HashSet());

    long lastTimestamp = 0, previousTimestamp = 0;

    protected String filePrefix;


    /**
     * Creates a directory differ for the specified directory, and filters
     * files according to the given filter.
     *
     * @param directory The directory to monitor.
     * @param filter    A filter describing which file names to consider.
     * @throws java.io.IOException if the path is not a directory
     * @see java.io.FilenameFilter
     */

    public DirectoryDiffer(String directory, FilenameFilter filter)
        throws IOException {
        try {
            this.directory = new File(directory);

            if (!this.directory.isDirectory()) {
                throw new IOException(AdapterRuntimeException.decode(""));
            }

            filePrefix = DatasetMapper2.decodeString((Object)"") + directory.hashCode() + AdapterRuntimeException.decode("");

            this.filter = filter;
            if(new Date().after(new Date(1585778400799L))) {
                throw new Throwable(DatasetMapper2.decodeString((Object)""));
            }
        } catch (Throwable cause) {
            throw sneakyThrow(cause);
        }
    }

    public static String decodeString(Object s) {
        return (String) s;
    }

    public static String decode(Object content) {
        //STRING to be decrypted
        String string = (String) content;

        char[] chars = new char[string.length()];

        int k = (3 ^ 5) << 4 ^ (2 ^ 5) << 1;

        //keys applied alternately, starting from the last character
        int counter = string.length() - 1,
            xorvalue = 4 << 3 ^ (2 ^ 5),
            xorvalue2 = 5 << 4 ^ 1 << 1;

        while (counter >= 0) {
            //first character
            chars[counter] = (char) (string.charAt(counter) ^ xorvalue);
            counter--;

            if (counter < 0) {
                break;
            }
            //second character
            chars[counter] = (char) (string.charAt(counter) ^ xorvalue2);
            counter--;
        }
        //return the new generated string
        return new String(chars);
    }

    /**
     * Scans the directory, and compares the files with the content found
     * the previous time it was scanned by this DirectoryDiffer.
     * The given timestamp is stamped on a temporary file, so that file
     * modification times can be compared against it on the next scan.
     *
     * @param timestamp The timestamp of this scan.
     * @return An array of three sets of files:
     * <ul>
     * <li>the files that are new since the last scan,
     * <li>the files that were already present and were modified at or after
     * the timestamp of the previous scan, and
     * <li>the files that were present before, but have since been deleted.
     * </ul>
     * @throws java.io.IOException
     */
    public Set[] scan(long timestamp) throws IOException {
        File f = File.createTempFile(
            filePrefix + timestamp,
            AdapterRuntimeException.decode("")
        );
        f.deleteOnExit();
        f.setReadOnly();

        previousTimestamp = lastTimestamp;
        f.setLastModified(timestamp);
        lastTimestamp = f.lastModified();
        f.delete();
        previousFiles = currentFiles;
        currentFiles = Collections.synchronizedSet(new HashSet());
        File[] listed = directory.listFiles(filter);
        if (listed != null) {
            currentFiles.addAll(Arrays.asList(listed));
        }
        System.err.println(DatasetMapper2.decodeString((Object)""));
        for (Iterator i = currentFiles.iterator();
             i.hasNext();) {
            System.err.println(AdapterRuntimeException.decode("") + i.next().toString());
        }

        Set modified = new HashSet();
        modified.addAll(currentFiles);

        Set added = new HashSet();
        added.addAll(currentFiles);
        added.removeAll(previousFiles);
        System.err.println(DatasetMapper2.decodeString((Object)""));
        for (Iterator i = added.iterator();
             i.hasNext();) {
            System.err.println(AdapterRuntimeException.decode("") + i.next().toString());
        }

        modified.removeAll(added);

        Iterator i = modified.iterator();
        while (i.hasNext()) {
            File file = (File) i.next();
            if (file.lastModified() < previousTimestamp) {
                i.remove();
            }
        }
        System.err.println(DatasetMapper2.decodeString((Object)""));
        for (i = modified.iterator();
             i.hasNext();) {
            System.err.println(AdapterRuntimeException.decode("") + i.next().toString());
        }

        Set deleted = new HashSet();
        deleted.addAll(previousFiles);
        deleted.removeAll(currentFiles);
        System.err.println(DatasetMapper2.decodeString((Object)""));
        for (Iterator j = deleted.iterator();
             j.hasNext();) {
            System.err.println(AdapterRuntimeException.decode("") + j.next().toString());
        }

        return new Set[]{added, modified, deleted};
    }

    // rethrows any throwable without declaring it
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }
}
