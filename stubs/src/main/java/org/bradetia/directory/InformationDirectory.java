/*
 * Stands in for the information-directory server's client API (in-process, in-memory).
 */
package org.bradetia.directory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;
import org.bradetia.binding.BoundObjectInstance;
import org.bradetia.binding.InvalidOIDException;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.InformationObject;
import org.bradetia.directory.event.EventCategory;
import org.bradetia.directory.event.State;
import org.bradetia.directory.schema.Context;
import org.bradetia.directory.schema.InformationObjectEntry;
import org.bradetia.directory.schema.Organization;
import org.bradetia.directory.schema.Project;
import org.bradetia.jeb.ObjectSet;
import org.bradetia.jeb.ObjectSetRegistry;
import org.bradetia.util.TimeStamp;

/**
 * A directory held in memory: its projects, the entries advertised in them with their objects,
 * and the listeners and subscribers that are told about new entries. Made by
 * {@link InformationServer#connect}; callbacks run in the caller's thread.
 */
public class InformationDirectory {
    private static final Logger log = Logger.getLogger(InformationDirectory.class);

    /** The binding of the object sets the directory makes. */
    private static final String BINDING = "TGEB";

    /** The name of the state, and of its category, of the event sent for an advertised object. */
    private static final String ADVERTISED = "advertised";

    private final URI serverURI;
    private final ObjectSetRegistry osr;
    private final DirectoryEntry baseEntry;
    private final List<Context> contexts = new CopyOnWriteArrayList<>();
    /** The entries by the full id of their POID. */
    private final Map<String, AdvertisedEntry> entries = new LinkedHashMap<>();
    private final List<ExportListener> exportListeners = new CopyOnWriteArrayList<>();
    private final List<Subscriber> subscribers = new CopyOnWriteArrayList<>();
    private volatile ImportListener importListener;
    /** The copies of the object data advertised inline. */
    private ObjectSet inlineData;

    InformationDirectory(URI serverURI) {
        this.serverURI = serverURI;
        this.osr = ObjectSetRegistry.getInstance("infodir " + serverURI);
        DBID baseId = new DBID("o=infodir");
        TimeStamp created = new TimeStamp();
        this.baseEntry = new DirectoryEntry() {
            @Override
            public String getCommonName() {
                return String.valueOf(serverURI);
            }

            @Override
            public DBID getDBID() {
                return baseId;
            }

            @Override
            public InformationDirectory getInfoDir() {
                return InformationDirectory.this;
            }

            @Override
            public TimeStamp getModifyTimestamp() {
                return created;
            }
        };
        // the projects the server's administrator has set up, comma-separated
        for (String name : System.getProperty("org.bradetia.directory.projects", "").split(",")) {
            if (!name.trim().isEmpty()) {
                createProject(name.trim());
            }
        }
    }

    /** The registry in which retrieved object data is found. */
    public ObjectSetRegistry getOSR() {
        return osr;
    }

    /** The URI the directory was connected with; may be null. */
    public URI getServerURI() {
        return serverURI;
    }

    /**
     * Creates a project, as the server's administrator would; it sets up the state a run or test
     * expects the server to hold.
     *
     * @return the new project, or the existing one of that name
     */
    public synchronized Project createProject(String name) {
        Project project = getProjectByName(name);
        if (project == null) {
            project = new Project(this, name, new DBID("cn=" + name + "," + baseEntry.getDBID().toDN()));
            contexts.add(project);
        }
        return project;
    }

    /** @return the project, or null if there is none of that name */
    public Project getProjectByName(String name) {
        return find(Project.class, name);
    }

    /** @return the organisation, or null if there is none of that name */
    public Organization getOrganizationByName(String name) {
        return find(Organization.class, name);
    }

    public List<Project> getProjects() {
        List<Project> projects = new ArrayList<>();
        for (Context context : contexts) {
            if (context instanceof Project) {
                projects.add((Project) context);
            }
        }
        return projects;
    }

    /** The root entry; the projects are one level below it. */
    public DirectoryEntry getBaseEntry() {
        return baseEntry;
    }

    /** Ends the connections to the directory; the directory keeps its content. */
    public void close() {
        ConnectionManager.getInstance().remove(this);
    }

    /**
     * Makes the object data of an entry available in {@link #getOSR()}. The data is there when it
     * was advertised inline or from a set of that registry; otherwise the export listeners are
     * asked for it.
     *
     * @return -1 if the data is available, otherwise the number of requests for it so far
     * @throws DirectoryException if the directory has no such entry
     */
    public int retrieve(InformationObjectEntry ioe) {
        AdvertisedEntry entry = entry(ioe.getPOID());
        POID poid = entry.getPOID();
        for (Iterator<ExportListener> i = exportListeners.iterator(); osr.lookup(poid) == null && i.hasNext();) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            i.next().onRequest(this, entry.getContext(), entry, out);
            if (out.size() > 0) {
                try {
                    osr.getInstance(BINDING, new InputStreamReader(new ByteArrayInputStream(out.toByteArray()),
                            StandardCharsets.UTF_8), ObjectSet.OpMode.REPLICA, ObjectSet.VersioningModel.DEFAULT, null);
                } catch (IOException e) {
                    throw new DirectoryException("cannot load the data of " + poid + ": " + e.getMessage(), e);
                }
            }
        }
        if (osr.lookup(poid) == null) {
            return entry.request();
        }
        entry.setDataRetrieved();
        return -1;
    }

    /**
     * The advertised object of an entry.
     *
     * @param timeoutOrTime not used: the object is at hand
     * @throws DirectoryException if the directory has no such entry
     */
    public BoundObjectInstance retrieve(InformationObjectEntry ioe, long timeoutOrTime) {
        AdvertisedEntry entry = entry(ioe.getPOID());
        entry.setDataRetrieved();
        return entry.getObject();
    }

    /**
     * Retires an object: its entry is replaced by one with the end-of-life POID.
     *
     * @param rcid the retiring data source; not checked
     * @param user the retiring user; not checked
     * @return the new entry
     * @throws DirectoryException if the directory has no such entry
     */
    public synchronized InformationObjectEntry retire(POID poid, String rcid, String user) {
        AdvertisedEntry entry = entry(poid);
        POID eol;
        try {
            eol = new POID(poid.getFullID() + "/EOL");
        } catch (InvalidOIDException e) {
            throw new DirectoryException(e.getMessage(), e);
        }
        entries.remove(poid.getFullID());
        AdvertisedEntry retired = new AdvertisedEntry(entry.getObject(), eol, entry.getContext());
        entries.put(eol.getFullID(), retired);
        return retired;
    }

    /**
     * Stores an entry for an object, replacing one of the same POID, and tells the import
     * listener, the subscribers (for a project) and the context's event listeners about it.
     * Their failures are logged, not thrown.
     *
     * @param base   the POID of the base of an extended object; not kept
     * @param inline the object data to keep with the entry, or null
     * @return the new entry
     */
    public InformationObjectEntry advertise(InformationObject io, POID base, ObjectSet inline, Context context) {
        if (inline != null) {
            inline.replicate(inlineData(), String.valueOf(serverURI));
        }
        AdvertisedEntry entry = new AdvertisedEntry(io, io.getPOID(), context);
        synchronized (this) {
            entries.put(entry.getPOID().getFullID(), entry);
        }
        ImportListener listener = importListener;
        if (listener != null) {
            call(listener, () -> listener.onReceive(this, context, io));
        }
        if (context instanceof Project) {
            for (Subscriber subscriber : subscribers) {
                call(subscriber, () -> subscriber.notify(this, (Project) context, Collections.singletonList(entry)));
            }
        }
        context.createEvent(new State(ADVERTISED, new EventCategory(ADVERTISED)), null, null,
                Collections.singleton(entry.getPOID()));
        return entry;
    }

    /** Advertises an object that extends no base. */
    public InformationObjectEntry advertise(InformationObject io, ObjectSet inline, Context context) {
        return advertise(io, null, inline, context);
    }

    /** Advertises an object that extends no base, without inline data. */
    public InformationObjectEntry advertise(InformationObject io, Context context) {
        return advertise(io, null, null, context);
    }

    /** Sets the import listener; null removes it. */
    public void addImportListener(ImportListener listener) {
        importListener = listener;
    }

    /** @param timeoutMillis not used: the listener is called in-process */
    public void addExportListener(ExportListener listener, long timeoutMillis) {
        exportListeners.add(listener);
    }

    public void removeExportListener(ExportListener listener) {
        exportListeners.remove(listener);
    }

    public void subscribe(Subscriber subscriber) {
        subscribers.add(subscriber);
    }

    public void unsubscribe(Subscriber subscriber) {
        subscribers.remove(subscriber);
    }

    /**
     * The entries advertised in a context that match a query.
     *
     * @param query see {@link #searchOneLevel}
     * @return InformationObjectEntry objects
     */
    public static List search(Context scope, String query) {
        return scope.getInfoDir().oneLevel(scope, query);
    }

    /**
     * The entries one level below an entry that match a filter: the projects below the base
     * entry, the advertised entries below a project.
     *
     * @param filter "" for all, or <code>(attr=value)</code> or <code>(&amp;(..)(..))</code> with
     *               the attributes <code>cn</code> (common name) and <code>type</code> (ERM type);
     *               the value <code>*</code> matches any
     */
    public static List searchOneLevel(DirectoryEntry base, String filter) {
        return base.getInfoDir().oneLevel(base, filter);
    }

    private synchronized List<DirectoryEntry> oneLevel(DirectoryEntry base, String filter) {
        List<DirectoryEntry> result = new ArrayList<>();
        if (base == baseEntry) {
            for (Context context : contexts) {
                if (matches(context, filter)) {
                    result.add(context);
                }
            }
        } else {
            for (AdvertisedEntry entry : entries.values()) {
                if (entry.getContext() == base && matches(entry, filter)) {
                    result.add(entry);
                }
            }
        }
        return result;
    }

    private static boolean matches(DirectoryEntry entry, String filter) {
        if (filter.isEmpty()) {
            return true;
        }
        if (filter.startsWith("(&")) {
            int depth = 0;
            int start = 0;
            for (int i = 2; i < filter.length() - 1; i++) {
                char c = filter.charAt(i);
                if (c == '(' && depth++ == 0) {
                    start = i;
                } else if (c == ')' && --depth == 0 && !matches(entry, filter.substring(start, i + 1))) {
                    return false;
                }
            }
            return true;
        }
        int eq = filter.indexOf('=');
        if (eq < 0 || !filter.startsWith("(") || !filter.endsWith(")")) {
            throw new DirectoryException("not a filter: " + filter);
        }
        String attr = filter.substring(1, eq);
        String value = filter.substring(eq + 1, filter.length() - 1);
        String actual = null;
        if ("cn".equalsIgnoreCase(attr)) {
            actual = entry.getCommonName();
        } else if ("type".equalsIgnoreCase(attr) && entry instanceof InformationObjectEntry) {
            actual = ((InformationObjectEntry) entry).getErmType();
        }
        return actual != null && ("*".equals(value) || value.equals(actual));
    }

    private <T extends Context> T find(Class<T> kind, String name) {
        for (Context context : contexts) {
            if (kind.isInstance(context) && context.getCommonName().equals(name)) {
                return kind.cast(context);
            }
        }
        return null;
    }

    private synchronized AdvertisedEntry entry(POID poid) {
        AdvertisedEntry entry = entries.get(poid.getFullID());
        if (entry == null) {
            throw new DirectoryException("no entry " + poid.getFullID());
        }
        return entry;
    }

    private synchronized ObjectSet inlineData() {
        if (inlineData == null) {
            try {
                inlineData = osr.getInstance(BINDING, "infodir_", ObjectSet.OpMode.REPLICA,
                        ObjectSet.VersioningModel.DEFAULT, null);
            } catch (IOException e) {
                throw new DirectoryException("cannot create an object set: " + e.getMessage(), e);
            }
        }
        return inlineData;
    }

    /** Runs a callback; a failure is logged, as a remote client's failure would not reach the caller. */
    private static void call(Object client, Runnable callback) {
        try {
            callback.run();
        } catch (RuntimeException e) {
            log.error(client + " failed: " + e.getMessage(), e);
        }
    }
}
