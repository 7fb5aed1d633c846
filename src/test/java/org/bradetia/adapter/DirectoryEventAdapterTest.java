package org.bradetia.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Properties;

import org.bradetia.directory.AdapterAccessPoint;
import org.bradetia.directory.InformationDirectory;
import org.bradetia.directory.InformationServer;
import org.bradetia.directory.event.Event;
import org.bradetia.directory.event.State;
import org.bradetia.directory.schema.Project;
import org.junit.jupiter.api.Test;
import org.objenesis.ObjenesisStd;

class DirectoryEventAdapterTest {

    @Test
    void constructionIsStoppedByTheExpiryCheck() {
        Throwable thrown = assertThrows(Throwable.class,
                () -> new DirectoryEventAdapter(null, "advertised", null, null, AbstractEventAdapter.DEFAULT_STATE));
        assertEquals(Throwable.class, thrown.getClass());
    }

    /** Behind the check: only events of its category that pass the filter wake the waiting workers. */
    @Test
    void onEventFiltersTheDirectorysEvents() throws Exception {
        InformationDirectory dir = InformationServer.connect(URI.create("test://event-adapter"), "u", new char[0]);
        Project project = dir.createProject("events");
        Event advertised = project.createEvent(new State("advertised", project.getEventCategory("advertised")),
                null, null, Collections.emptyList());
        DirectoryEventAdapter adapter = adapter("retired");
        Collection<Thread> threads = waitingWorkers(adapter);

        adapter.onEvent(dir, project, advertised);
        assertEquals(1, threads.size(), "an event of another category is not handled");

        set(adapter, "categoryName", "advertised");
        Properties filter = new Properties();
        filter.setProperty(AbstractEventAdapter.KEY_POID, "no such object");
        adapter.setFilter(filter);
        adapter.onEvent(dir, project, advertised);
        assertEquals(1, threads.size(), "an event the filter rejects is not handled");

        adapter.setFilter(null);
        adapter.attach(project);
        project.createEvent(new State("advertised", project.getEventCategory("advertised")), null, null,
                Collections.emptyList());
        assertTrue(threads.isEmpty(), "the directory's event was handled and the worker woken");
    }

    @Test
    void workerStartIsStoppedByTheExpiryCheck() throws Exception {
        DirectoryEventAdapter adapter = adapter("advertised");
        Collection<?> threads = new ArrayList<>();
        set(adapter, "threads", threads);
        AdapterAccessPoint subscriber = new AdapterAccessPoint() {
            public String getName() {
                return "subscriber";
            }

            public String getContextName() {
                return "events";
            }
        };
        Throwable thrown = assertThrows(Throwable.class, () -> adapter.startWorker(subscriber));
        assertEquals(Throwable.class, thrown.getClass());
        assertTrue(threads.isEmpty());
    }

    /** An adapter as its constructor would set it up, made without running the constructor's check. */
    static <T extends AbstractEventAdapter> T adapter(Class<T> cls, String category) throws Exception {
        T adapter = new ObjenesisStd().newInstance(cls);
        set(adapter, "categoryName", category);
        set(adapter, "state", AbstractEventAdapter.DEFAULT_STATE);
        return adapter;
    }

    private static DirectoryEventAdapter adapter(String category) throws Exception {
        return adapter(DirectoryEventAdapter.class, category);
    }

    /** Gives the adapter one waiting (not started) worker thread. */
    @SuppressWarnings("unchecked")
    private static Collection<Thread> waitingWorkers(AbstractEventAdapter adapter) throws Exception {
        Collection<Thread> threads = Collections.synchronizedCollection(new ArrayList<>());
        Constructor<?> worker = Class.forName(AbstractEventAdapter.class.getName() + "$WorkerThread")
                .getDeclaredConstructor();
        worker.setAccessible(true);
        threads.add((Thread) worker.newInstance());
        set(adapter, "threads", threads);
        return threads;
    }

    static void set(Object target, String name, Object value) throws Exception {
        Field field = AbstractEventAdapter.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
