package net.elsaza.live.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.elsaza.live.ControlEvent;
import net.elsaza.live.EventLobby;
import net.elsaza.live.QueryEvent;
import net.elsaza.live.QueryListener;
import net.elsaza.live.client.CometdLiveClient;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * The client against the host: queries posted to /rest/query and followed over CometD read
 * the events entered through the lobby and stored by the postgresql extension.
 */
public class ClientEndToEndTest {
    @ClassRule
    public static HostFixture fixture = new HostFixture();

    private final String type = "client_t" + System.nanoTime();
    private EventLobby lobby;
    private CometdLiveClient client;

    /**
     * What the listener received, in order: "start", "event 1 true" (value of n, history),
     * "endHistory", "startRealTime", "stop"...
     */
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private final QueryListener listener = new QueryListener() {
        @Override
        public void onEvent(QueryEvent event, boolean history) {
            for (Map<String, Object> content : event)
                received.add("event " + ((Number) content.get("n")).intValue() + " " + history);
        }

        @Override
        public void onControl(ControlEvent event) {
            received.add(event.type());
        }
    };

    @Before
    public void enterEvents() throws Exception {
        lobby = fixture.host.plugin("postgresql").engine().getEventLobby();
        enter(1000, 1);
        enter(2000, 2);
        client = new CometdLiveClient(fixture.host.baseUrl(), "admin", "admin");
    }

    @After
    public void dropType() throws Exception {
        if (client != null)
            client.close();
        assertEquals(204, fixture.http("POST", "/rest/postgresql/main/drop/" + type, "admin", null).status);
    }

    private void enter(long timestamp, int n) throws Exception {
        assertTrue(lobby.enter(type, "test", Map.of("timestamp", timestamp, "n", n)).get());
    }

    private String next() throws InterruptedException {
        String message = received.poll(20, TimeUnit.SECONDS);
        assertNotNull("nothing received in time", message);
        return message;
    }

    @Test
    public void queryReceivesStartTheStoredEventsEndHistoryAndStop() throws Exception {
        CompletableFuture<Void> done = client.query(null, type, "since ts 0", false, "test", listener);
        done.get(20, TimeUnit.SECONDS);
        assertEquals(List.of("start", "event 1 true", "event 2 true", "endHistory", "stop"), List.of(
                next(), next(), next(), next(), next()));
    }

    @Test
    public void followingQueryAlsoReceivesEventsEnteredAfterwards() throws Exception {
        CompletableFuture<Void> query = client.query(null, type, "since ts 1500", true, "test", listener);
        assertEquals(List.of("start", "event 2 true", "endHistory", "startRealTime"),
                List.of(next(), next(), next(), next()));
        enter(3000, 3);
        assertEquals("event 3 false", next());

        query.cancel(true);
        enter(4000, 4);
        assertNull("received after the query was cancelled", received.poll(3, TimeUnit.SECONDS));
    }

    @Test
    public void badPasswordIsRefused() {
        long threads = httpClientThreads();
        assertThrows(Exception.class, () -> new CometdLiveClient(fixture.host.baseUrl(), "admin", "wrong"));
        assertEquals("HTTP client threads left running", threads, httpClientThreads());
    }

    private static long httpClientThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("HttpClient@")).count();
    }
}
