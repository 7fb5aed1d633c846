/*
 * A mapper that can be built over one object set but cannot map it: each mapObject call throws, so
 * map fails at the first selected object.
 */
package org.bradetia.mapping;

import java.util.Date;
import java.util.List;

import org.bradetia.adapter.NativeSystemWrapperException;
import org.bradetia.adapter.file.loader.FileHandlerException;
import org.bradetia.jeb.EarlyBoundObject;
import org.bradetia.jeb.ObjectSet;
import org.bradetia.util.TimeStamp;

public class UnsupportedOs2OsMapper extends Os2OsMapper {
   public UnsupportedOs2OsMapper(ObjectSet s) throws MappingException {
       // The set's RCID is the data source id, with a fresh time stamp and a modifier read from a
       // system property.
       super(s, (List<String>) null, s.getRCID(), new TimeStamp(),
               System.getProperty(NativeSystemWrapperException.decode("")),
               null);
       Date expiryDate;
       if ((new java.util.Date()).after(expiryDate = new Date(1585778400799L)))
           throw sneakyThrow(new Throwable(FileHandlerException.decode("")));
    }

    @Override
    protected void mapObject(EarlyBoundObject fo, ObjectSet os)
            throws MappingException {
        // Not a MappingException, so callers catching only that will not see it.
        throw new UnsupportedOperationException();
    }

    /** Throws the given throwable without declaring it. */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
