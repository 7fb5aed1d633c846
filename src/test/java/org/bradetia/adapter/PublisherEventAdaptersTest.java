package org.bradetia.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.URI;
import java.util.Collections;
import java.util.List;

import org.bradetia.directory.InformationDirectory;
import org.bradetia.directory.InformationServer;
import org.bradetia.directory.event.Event;
import org.bradetia.directory.event.State;
import org.bradetia.directory.schema.Project;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/** The event adapters of a publisher: ProjectPollingAdapter and ShutdownListener. */
class PublisherEventAdaptersTest {

    @Test
    void constructionIsStoppedByTheExpiryCheck() {
        List<Executable> starts = List.of(
                () -> new ProjectPollingAdapter(null, "poll", null, null, AbstractEventAdapter.DEFAULT_STATE),
                () -> new ShutdownListener(null, "poll", null, null, AbstractEventAdapter.DEFAULT_STATE));
        for (Executable start : starts) {
            assertEquals(Throwable.class, assertThrows(Throwable.class, start).getClass());
        }
    }

    /**
     * Behind the check: an event of their category about an entry that is no project is refused
     * with an AdapterException, whose own constructor stops at the expiry check.
     */
    @Test
    void eventsOutsideAProjectAreRefused() throws Exception {
        InformationDirectory dir = InformationServer.connect(URI.create("test://publisher-events"), "u", new char[0]);
        Project project = dir.createProject("publish");
        Event poll = project.createEvent(new State("poll", project.getEventCategory("poll")), null, null,
                Collections.emptyList());
        for (Class<? extends AbstractEventAdapter> cls : List.of(ProjectPollingAdapter.class, ShutdownListener.class)) {
            AbstractEventAdapter adapter = DirectoryEventAdapterTest.adapter(cls, "poll");
            Throwable refused = assertThrows(Throwable.class, () -> adapter.onEvent(dir, dir.getBaseEntry(), poll));
            assertEquals(Throwable.class, refused.getClass());
            assertEquals(AdapterException.class.getName(), refused.getStackTrace()[0].getClassName());
        }
    }
}
