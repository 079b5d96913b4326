package net.elsaza.live.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.elsaza.live.QueryResponse;
import net.elsaza.live.model.Dashboard;
import net.elsaza.live.model.Perspective;
import net.elsaza.live.model.User;
import net.elsaza.live.model.UserGroup;
import net.elsaza.live.model.VisibilityStatus;
import net.elsaza.live.util.EntityContextImpl;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * The feed plugin as the host serves it: feed queries, scroll and count over stored events, and the pipes
 * function feed_dashboard_visible_to_user.
 */
public class FeedTest {
    @ClassRule
    public static HostFixture fixture = new HostFixture();

    private static final String FEED = "/rest/feed/feed/query";

    @Test
    public void queryScrollAndCountReadTheStoredEventsOfTheFeedTypes() throws Exception {
        String type = "feedtest_" + System.nanoTime();
        long now = System.currentTimeMillis();
        try {
            for (int n = 0; n < 3; n++)
                enter(type, now - 3000 + 1000 * n, n);
            String feed = "{\"items\": [{\"type\": \"" + type + "\", \"timestamp\": \"timestamp\"}], \"description\": \"feed test\"}";

            assertEquals("3", post(FEED + "/count?limit=10", feed));
            assertEquals("since start", "1", post(FEED + "/count?limit=10&start=" + (now - 1500), feed));

            List<QueryResponse> scroll = responses(post(FEED + "/scroll?partial=10&end=" + (now - 1500), feed));
            assertEquals(1, scroll.size());
            try (Subscription older = new Subscription(fixture, "admin", scroll.get(0).getChannel())) {
                assertEquals("before end", List.of(0L, 1L), numbers(older.eventsUntil("stop")));
            }

            List<QueryResponse> query = responses(post(FEED + "?partial=10", feed));
            assertEquals("a real-time and a window channel", 2, query.size());
            assertTrue(query.get(0).getDescription(), query.get(0).getDescription().startsWith("feed test"));
            try (Subscription window = new Subscription(fixture, "admin", query.get(1).getChannel())) {
                assertEquals(List.of(0L, 1L, 2L), numbers(window.eventsUntil("stop")));
            }
            try (Subscription realtime = new Subscription(fixture, "admin", query.get(0).getChannel())) {
                realtime.eventsUntil("startRealTime");
                enter(type, now, 3);
                realtime.awaitEvent(event -> number(event) == 3);
            }

            assertEquals("needs ADMIN, CONSOLE or MANAGE_DASHBOARDS", 403,
                    fixture.http("POST", FEED + "/count?limit=10", "user", feed).status);
        } finally {
            assertEquals(204, fixture.http("POST", "/rest/postgresql/main/drop/" + type, "admin", null).status);
        }
    }

    @Test
    public void visibilityFunctionAnswersWhetherTheUserMaySeeTheDashboard() throws Exception {
        EntityContextImpl context = fixture.host.entities().context();
        String prefix = "feedtest " + System.nanoTime() + " ";
        List<Object> created = new ArrayList<>();
        try {
            User reader = save(context, created, new User(prefix + "reader"));
            Perspective shared = save(context, created, perspective(prefix + "shared"));
            Perspective closed = save(context, created, perspective(prefix + "closed"));
            UserGroup group = new UserGroup();
            group.setName(prefix + "group");
            group.getUsers().add(reader);
            group.addPerspective(shared);
            save(context, created, group);
            Dashboard visible = save(context, created, dashboard(prefix + "visible", shared));
            Dashboard hidden = save(context, created, dashboard(prefix + "hidden", closed));

            Object functions = fixture.host.pipesModules().stream()
                    .filter(module -> module.getClass().getName().equals("net.elsaza.live.plugins.feed.FeedFunctions"))
                    .findFirst().orElseThrow();
            Method visibleToUser = functions.getClass().getMethod("feed_dashboard_visible_to_user", Double.class, Double.class);
            assertTrue((Boolean) visibleToUser.invoke(functions, (double) reader.getId(), (double) visible.getId()));
            assertFalse((Boolean) visibleToUser.invoke(functions, (double) reader.getId(), (double) hidden.getId()));
        } finally {
            Collections.reverse(created);
            for (Object entity : created)
                context.inTransaction(() -> {
                    context.delete(entity);
                    return null;
                });
        }
    }

    private static void enter(String type, long timestamp, int n) throws Exception {
        assertTrue(fixture.host.plugin("feed").engine().getEventLobby()
                .enter(type, "feedtest", Map.of("timestamp", timestamp, "n", n)).get());
    }

    private static String post(String path, String json) throws Exception {
        HostFixture.Response response = fixture.http("POST", path, "admin", json);
        assertEquals(response.body, 200, response.status);
        return response.body;
    }

    private static List<QueryResponse> responses(String json) {
        return new Gson().fromJson(json, new TypeToken<List<QueryResponse>>() {
        }.getType());
    }

    private static long number(Map<String, Object> event) {
        return ((Number) event.get("n")).longValue();
    }

    private static List<Long> numbers(List<Map<String, Object>> events) {
        return events.stream().map(FeedTest::number).sorted().collect(Collectors.toList());
    }

    private static <T> T save(EntityContextImpl context, List<Object> created, T entity) {
        context.inTransaction(() -> context.save(entity));
        created.add(entity);
        return entity;
    }

    private static Perspective perspective(String name) {
        Perspective perspective = new Perspective();
        perspective.setName(name);
        return perspective;
    }

    private static Dashboard dashboard(String title, Perspective perspective) {
        Dashboard dashboard = new Dashboard();
        dashboard.setTitle(title);
        dashboard.setPerspective(perspective);
        dashboard.setVisibility(VisibilityStatus.INTERNAL);
        return dashboard;
    }
}
