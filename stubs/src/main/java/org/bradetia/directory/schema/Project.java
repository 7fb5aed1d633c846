/*
 * Stands in for the information-directory server's client API (in-process, in-memory).
 */
package org.bradetia.directory.schema;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.directory.AccessPoint;
import org.bradetia.directory.DBID;
import org.bradetia.directory.InformationDirectory;
import org.bradetia.directory.event.DirectoryEventListener;
import org.bradetia.directory.event.Event;
import org.bradetia.directory.event.EventCategory;
import org.bradetia.directory.event.Priority;
import org.bradetia.directory.event.State;
import org.bradetia.util.TimeStamp;

/**
 * A project: a context whose events go to the listeners registered for their category.
 * Made by InformationDirectory.createProject.
 */
public class Project extends Context {
    private static final Logger log = Logger.getLogger(Project.class);

    private final Map<String, EventCategory> categories = new ConcurrentHashMap<>();
    private final Map<DirectoryEventListener, EventCategory> listeners = new ConcurrentHashMap<>();
    private final List<Product> products = new CopyOnWriteArrayList<>();

    public Project(InformationDirectory infoDir, String name, DBID dbid) {
        super(infoDir, name, dbid);
    }

    /**
     * Records an event and passes it to the listeners of its category, in the caller's thread.
     * A listener's failure is logged, not thrown.
     */
    @Override
    public Event createEvent(State state, Priority priority, AccessPoint initiator, Collection targets) {
        Event event = super.createEvent(state, priority, initiator, targets);
        listeners.forEach((listener, category) -> deliver(listener, category, event));
        return event;
    }

    /**
     * Registers a listener for the events of a category.
     *
     * @param category the category of the events the listener gets
     * @param since    if not null, the listener first gets the recorded events after this time
     */
    public void addEventListener(DirectoryEventListener listener, EventCategory category, TimeStamp since) {
        listeners.put(listener, category);
        if (since != null) {
            for (Event event : events) {
                if (event.getPOID().getVTS().after(since)) {
                    deliver(listener, category, event);
                }
            }
        }
    }

    public void removeEventListener(DirectoryEventListener listener) {
        listeners.remove(listener);
    }

    /** The category of this name; a project knows every category name. */
    public EventCategory getEventCategory(String name) {
        return categories.computeIfAbsent(name, EventCategory::new);
    }

    /** The products of the project, made by {@link #createProduct(String)}. */
    public Collection<Product> getProducts() {
        return Collections.unmodifiableList(products);
    }

    /** Creates a product; its POID has the project's name as RCID and the product's name. */
    public Product createProduct(String name) {
        Product product = new Product(new POID(getCommonName(), Product.class.getName(), name,
                new TimeStamp().getVersionString()), name);
        products.add(product);
        return product;
    }

    /** @return the product with this POID, or null */
    public Product getProduct(POID poid) {
        for (Product product : getProducts()) {
            if (product.getPOID().equals(poid)) {
                return product;
            }
        }
        return null;
    }

    private void deliver(DirectoryEventListener listener, EventCategory category, Event event) {
        if (event.getCategory() == null || !category.getName().equals(event.getCategory().getName())) {
            return;
        }
        try {
            listener.onEvent(getInfoDir(), this, event);
        } catch (RuntimeException e) {
            log.error(listener + " failed on " + event + ": " + e.getMessage(), e);
        }
    }
}
