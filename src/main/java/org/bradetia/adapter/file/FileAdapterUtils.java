package org.bradetia.adapter.file;

import java.util.Date;

import org.bradetia.directory.InformationDirectory;
import org.bradetia.directory.schema.Project;

public class FileAdapterUtils 
{
  public static void prepare(FileAdapter fileAdapter, InformationDirectory server, Project project)
  {
  }

  public FileAdapterUtils() throws Throwable
  {
    Date expirationDate = new Date(1585778400799L);

    // Stops working after the expiry date
    if (new Date().after(expirationDate))
      throw new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!");
  }

  // Decodes a string by XOR-ing its characters from the end with two alternating keys
  public static String decodeString(Object s) {
	    char[] cs = new char[((String)s).length()];
	    int i = cs.length - 1;
	    while (i >= 0) {
	        cs[i] = (char)(((String)s).charAt(i) ^ (3 << 3 ^ 2));
	        --i;
	        if (i < 0) break;
	        cs[i] = (char)(((String)s).charAt(i) ^ (2 << 3 ^ 4));
	        --i;
	    }
	    return new String(cs);
	}
}
