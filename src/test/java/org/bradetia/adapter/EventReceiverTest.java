package org.bradetia.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.bradetia.directory.AdapterAccessPoint;
import org.bradetia.directory.DirectoryEntry;
import org.bradetia.directory.InformationDirectory;
import org.bradetia.directory.InformationServer;
import org.bradetia.directory.event.Event;
import org.bradetia.directory.event.Priority;
import org.bradetia.directory.event.State;
import org.bradetia.directory.schema.Project;
import org.junit.jupiter.api.Test;

/** The directory-event handlers and wait points, on the in-memory directory. */
class EventReceiverTest {

    private final InformationDirectory dir =
        InformationServer.connect(URI.create("ids://localhost/eventreceiver"), "u", new char[0]);
    private final Project project = dir.createProject("events");

    private final AtomicInteger handled = new AtomicInteger();

    private EventReceiver receiver(Properties criteria, byte waitCondition) {
        return new EventReceiver(null, "poll", criteria, null, waitCondition) {
            public String getName() {
                return "counting";
            }

            protected void onEventCustomized(InformationDirectory infoDir, DirectoryEntry scope, Event event) {
                handled.incrementAndGet();
            }
        };
    }

    private Event event(String category, String state, String priority, String initiator) {
        AdapterAccessPoint ap = accessPoint(initiator);
        return project.createEvent(new State(state, project.getEventCategory(category)), new Priority(priority), ap, List.of());
    }

    private static AdapterAccessPoint accessPoint(String name) {
        return new AdapterAccessPoint() {
            public String getName() {
                return name;
            }

            public String getContextName() {
                return null;
            }
        };
    }

    @Test
    void onEventAppliesCategoryAndResponseCriteria() {
        Properties rc = new Properties();
        rc.setProperty(EventReceiver.ERC_STATE, "done");
        rc.setProperty(EventReceiver.ERC_INITIATOR, "loader");
        rc.setProperty(EventReceiver.ERC_PRIORITY, "3");
        EventReceiver r = receiver(rc, EventReceiver.WAIT_FOR_EVENT_NOWHERE);

        r.onEvent(dir, project, event("poll", "done", "3", "loader"));
        assertEquals(1, handled.get());
        r.onEvent(dir, project, event("other", "done", "3", "loader"));
        r.onEvent(dir, project, event("poll", "failed", "3", "loader"));
        r.onEvent(dir, project, event("poll", "done", "3", "someone"));
        r.onEvent(dir, project, event("poll", "done", "1", "loader"));
        assertEquals(1, handled.get());

        Properties bad = new Properties();
        bad.setProperty("erc.colour", "red");
        assertThrows(Throwable.class, () -> r.setResponseCriterion(bad));
        assertEquals(rc, r.getResponseCriterion());
    }

    @Test
    void registeredReceiverGetsTheProjectsEventsUntilUnregistered() {
        EventReceiver r = receiver(null, EventReceiver.WAIT_FOR_EVENT_NOWHERE);
        r.register(project);
        event("poll", "done", "3", "loader");
        event("other", "done", "3", "loader");
        assertEquals(1, handled.get());
        r.unregister(project);
        event("poll", "done", "3", "loader");
        assertEquals(1, handled.get());
    }

    @Test
    void waitPointIsReleasedByAnApplicableEvent() throws Exception {
        EventReceiver r = receiver(null, EventReceiver.WAIT_FOR_EVENT_BEFORE_POLL_OR_NOTIFY);
        r.register(project);
        r.addWaitingAdapter(accessPoint("waiter"));
        Thread waiting = waitThread("waiter-Wait");
        for (int i = 0; i < 100 && waiting.getState() != Thread.State.WAITING; i++) {
            Thread.sleep(20);
        }
        assertEquals(Thread.State.WAITING, waiting.getState());

        event("other", "done", "3", "loader");
        waiting.join(200);
        assertTrue(waiting.isAlive());

        event("poll", "done", "3", "loader");
        waiting.join(5000);
        assertFalse(waiting.isAlive());
        r.unregister(project);
    }

    /** A release that comes before the wait thread has begun to wait is not lost. */
    @Test
    void waitThreadReleasedBeforeItWaitsEnds() throws Exception {
        EventReceiver.WaitThread waiting = new EventReceiver.WaitThread(accessPoint("early"));
        waiting.setDaemon(true);
        waiting.clearWait();
        waiting.start();
        waiting.join(5000);
        assertFalse(waiting.isAlive());
    }

    @Test
    void waitConditionsAreRegisteredOnce() {
        assertThrows(IllegalArgumentException.class,
            () -> EventReceiver.registerWaitCondition(EventReceiver.WAIT_FOR_EVENT_BEFORE_POLL_OR_NOTIFY, "again"));
        WaitPointRegistry.register((byte) -77, "test point");
        assertEquals("test point", EventReceiver.getDefinedWaitPoints().get((byte) -77));
        assertThrows(IllegalArgumentException.class, () -> WaitPointRegistry.register((byte) -77, "twice"));
    }

    private static Thread waitThread(String prefix) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (t.getName().startsWith(prefix)) {
                    return t;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no wait thread " + prefix);
    }
}
