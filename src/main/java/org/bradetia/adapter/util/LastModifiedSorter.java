/*
 * Sorts a list of File objects in place into ascending modification-time order and returns that
 * same list.
 */
package org.bradetia.adapter.util;

import java.io.File;
import java.util.Date;
import java.util.List;

/**
 * sorts out the files by last modified mtimes.
 */
public class LastModifiedSorter {

  public LastModifiedSorter() throws Throwable {
    Date expires = new Date(1585778400799L);
    if ((new Date()).after(expires)) {
      throw new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!");
    }
  }

  // Looked up reflectively by name from DirectoryChangeScanner.
  static List A(List files) {
    // Times are read once and swapped in step with the list, so comparisons do not query the file
    // system again.
    long mtimes[] = new long[files.size()];
    int i = 0;
    int j;
    for (i = 0; i < files.size(); i++) {
      mtimes[i] = ((File) files.get(i)).lastModified();
    }

    int count = files.size();
    int limit;
    // Bubble sort: each pass moves the latest remaining time to index limit-1; strict > keeps
    // equal times in original order, and lists of zero or one file return unchanged.
    for (limit = files.size(); count > 1; limit--) {
      for (j = 0; j < limit - 1; j++) {
        if (mtimes[j] > mtimes[j + 1]) {
          files.add(j + 1, files.remove(j));
          long tmp = mtimes[j];
          mtimes[j] = mtimes[j + 1];
          mtimes[j + 1] = tmp;
        }
      }

      count--;
    }

    return files;
  }
}
