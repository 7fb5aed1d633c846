/*
 * Stands in for the information-directory server's client API (in-process, in-memory).
 */
package org.bradetia.directory.schema;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.bradetia.binding.POID;
import org.bradetia.directory.AccessPoint;
import org.bradetia.directory.DBID;
import org.bradetia.directory.DirectoryEntry;
import org.bradetia.directory.InformationDirectory;
import org.bradetia.directory.Publisher;
import org.bradetia.directory.event.Event;
import org.bradetia.directory.event.Priority;
import org.bradetia.directory.event.State;
import org.bradetia.util.TimeStamp;

/**
 * A directory entry in which objects are advertised and events happen.
 */
public abstract class Context implements DirectoryEntry {
    private static final AtomicLong EVENT_COUNT = new AtomicLong();

    private final InformationDirectory infoDir;
    private final String commonName;
    private final DBID dbid;
    private final TimeStamp created = new TimeStamp();
    /** The events that happened in this context, oldest first. */
    protected final List<Event> events = new CopyOnWriteArrayList<>();

    protected Context(InformationDirectory infoDir, String commonName, DBID dbid) {
        this.infoDir = infoDir;
        this.commonName = commonName;
        this.dbid = dbid;
    }

    /**
     * Records an event. Its POID has the RCID of a publishing initiator (otherwise none), the
     * type name of Event, a serial number as name and the current time as version.
     *
     * @param targets the POIDs of the objects that reached the state; not kept
     */
    public Event createEvent(State state, Priority priority, AccessPoint initiator, Collection targets) {
        String source = initiator instanceof Publisher ? ((Publisher) initiator).getRCID() : null;
        POID poid = new POID(source, Event.class.getName(), String.valueOf(EVENT_COUNT.incrementAndGet()),
                new TimeStamp().getVersionString());
        Event event = new Event(poid, state, priority, initiator);
        events.add(event);
        return event;
    }

    @Override
    public String getCommonName() {
        return commonName;
    }

    @Override
    public DBID getDBID() {
        return dbid;
    }

    @Override
    public InformationDirectory getInfoDir() {
        return infoDir;
    }

    @Override
    public TimeStamp getModifyTimestamp() {
        return created;
    }
}
