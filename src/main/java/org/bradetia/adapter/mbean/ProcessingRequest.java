/*
 * Deprecated subclass kept in the adapter package that defers entirely to
 * org.bradetia.process.ProcessingRequest. Each of its two constructors adds only the cutoff check,
 * raising an undeclared Throwable once the cutoff passes.
 */
package org.bradetia.adapter.mbean;

import java.time.Duration;
import java.util.Date;

@Deprecated
public abstract class ProcessingRequest
    extends org.bradetia.process.ProcessingRequest {

    /**
     * Fixed so serialized instances stay readable across builds while this value is unchanged.
     */
    private static final long   serialVersionUID = 100120190411113701L;

    public ProcessingRequest(String uuid) {
        super(uuid, Duration.ZERO);

        // stop working after the expiry date
        Date expiry = new Date(1585778400799L);
        if (new Date().after(expiry)) {
            throw rethrow(new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!"));
        }
    }

    public ProcessingRequest() {
        super();

        // stop working after the expiry date
        Date expiry = new Date(1585778400799L);
        if (new Date().after(expiry)) {
            throw rethrow(new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!"));
        }
    }

    // throws a checked Throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
