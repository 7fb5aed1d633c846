/*
 * Loader that never finds an object: loadObject logs the requested POID at debug level and always
 * returns null, ignoring the passed object.
 */
package org.bradetia.adapter.util;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.jeb.EarlyBoundObject;

public class NoObjectLoader {
  private static Logger log = Logger.getLogger("org.bradetia.adapter.util.NoObjectLoader");

  public EarlyBoundObject loadObject(POID poid, EarlyBoundObject eob){
    if (log.isDebugEnabled())
      log.debug("trying to load object " + poid.toString());
    return null;
  }
}
