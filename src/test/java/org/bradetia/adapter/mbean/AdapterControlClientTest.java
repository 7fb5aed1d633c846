package org.bradetia.adapter.mbean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.management.Notification;

import org.junit.jupiter.api.Test;
import org.objenesis.ObjenesisStd;

class AdapterControlClientTest {

    /** A client that adds no server commands. */
    static class TestClient extends AdapterControlClient {
        TestClient() {
            super("TestAdapter", "org", false, new HashMap<>());
        }

        @Override
        public void appendServerCmds(List cmd, Map env) {
        }
    }

    @Test
    void clientStopsAtTheControlsStaticInitialiser() {
        // connecting names the adapter through AdapterControl, whose static initialiser reads a
        // system property with an empty hidden name
        ExceptionInInitializerError e = assertThrows(ExceptionInInitializerError.class, TestClient::new);
        assertInstanceOf(IllegalArgumentException.class, e.getCause());
        assertThrows(NoClassDefFoundError.class, AdapterControl::getJMXAgent);
    }

    @Test
    void unconnectedClientRefusesRequests() {
        TestClient client = new ObjenesisStd().newInstance(TestClient.class);
        assertThrows(IllegalStateException.class, () -> client.cancel("job-1"));
        assertThrows(IllegalStateException.class, () -> client.stop(1L));
        assertThrows(IllegalStateException.class, () -> client.getProcessState(null, null));
    }

    @Test
    void notificationsStopAtExpiryAndReachTheListenersBehindIt() throws Exception {
        TestClient client = new ObjenesisStd().newInstance(TestClient.class);
        setField(AdapterControlClient.class, client, "notificationListeners", new HashSet<>());
        List<AdapterNotificationEvent> received = new ArrayList<>();
        AdapterNotificationListener listener = received::add;
        client.addAdapterNotificationListener(listener);

        Notification n = new Notification("job.done", "adapter", 7L, 1000L, "done");
        n.setUserData("job-1");
        // the event that would carry the notification refuses to be made after the expiry date
        Throwable t = assertThrows(Throwable.class, () -> client.handleNotification(n, null));
        assertEquals(Throwable.class, t.getClass());

        AdapterNotificationEvent event = new ObjenesisStd().newInstance(AdapterNotificationEvent.class);
        setField(AdapterNotificationEvent.class, event, "notification", n);
        client.fireAdapterNotification(event);
        assertEquals(List.of(event), received);

        client.removeAdapterNotificationListener(listener);
        client.fireAdapterNotification(event);
        assertEquals(1, received.size());
    }

    private static void setField(Class<?> cls, Object target, String name, Object value) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }
}
