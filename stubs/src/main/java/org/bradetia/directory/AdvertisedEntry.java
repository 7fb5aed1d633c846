/*
 * Stands in for the information-directory server's client API (in-process, in-memory).
 */
package org.bradetia.directory;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.bradetia.binding.ObjectInstance;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.InformationObject;
import org.bradetia.directory.schema.Context;
import org.bradetia.directory.schema.InformationObjectEntry;
import org.bradetia.util.TimeStamp;

/**
 * The entry of an advertised object; it keeps the object.
 */
class AdvertisedEntry implements InformationObjectEntry {
    private final InformationObject object;
    private final POID poid;
    private final Context context;
    private final DBID dbid;
    private final TimeStamp modified = new TimeStamp();
    private final AtomicInteger requests = new AtomicInteger();
    private volatile boolean dataRetrieved;

    AdvertisedEntry(InformationObject object, POID poid, Context context) {
        this.object = object;
        this.poid = poid;
        this.context = context;
        this.dbid = new DBID("cn=" + poid.getFullID() + "," + context.getDBID().toDN());
    }

    InformationObject getObject() {
        return object;
    }

    /** The context the object was advertised in. */
    Context getContext() {
        return context;
    }

    void setDataRetrieved() {
        dataRetrieved = true;
    }

    /** Counts a request for the object data; returns the count. */
    int request() {
        return requests.incrementAndGet();
    }

    @Override
    public POID getPOID() {
        return poid;
    }

    @Override
    public String getRCID() {
        return poid.getRCID();
    }

    @Override
    public String getVersion() {
        return object.getVersion();
    }

    @Override
    public String getErmType() {
        return poid.getTypeName();
    }

    @Override
    public Set<String> getContributors() {
        return new LinkedHashSet<>(object.getContributors());
    }

    @Override
    public boolean isDataRetrieved() {
        return dataRetrieved;
    }

    @Override
    public String getCommonName() {
        return object.getCommonName();
    }

    @Override
    public DBID getDBID() {
        return dbid;
    }

    @Override
    public InformationDirectory getInfoDir() {
        return context.getInfoDir();
    }

    @Override
    public TimeStamp getModifyTimestamp() {
        return modified;
    }

    /** Orders entries by the full id of their POID. */
    @Override
    public int compareTo(ObjectInstance o) {
        return poid.getFullID().compareTo(((InformationObjectEntry) o).getPOID().getFullID());
    }
}
