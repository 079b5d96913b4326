/*
 * Integration tests that drive the annotations plugin over HTTP through the HostFixture class
 * rule, acting as different users ("user", "admin" and the editor) so the tests can check
 * permission refusals next to successes. One shared perspective and one internal dashboard are
 * saved before all tests, the editor user is added to the host config and stored, and the
 * dashboard and perspective are deleted after all tests. The call helper asserts the HTTP status
 * and parses the body as JSON only for a 200 with a non-empty body; any other case gives JsonNull.
 * Several tests register timeline queriers, marker queriers or annotation sources through the feed
 * plugin's Live, then close the returned action in a finally block so later tests do not see them.
 * The await helper runs its probe right away and again every 200 ms until the probe returns
 * non-null, and fails the test once the deadline has passed.
 */
package net.elsaza.live.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Stream;

import net.elsaza.live.Live;
import net.elsaza.live.LiveJson;
import net.elsaza.live.QueryRequest;
import net.elsaza.live.WidgetQueryRequest;
import net.elsaza.live.model.Dashboard;
import net.elsaza.live.model.Perspective;
import net.elsaza.live.model.VisibilityStatus;
import net.elsaza.live.plugins.annotations.api.AnnotationService;
import net.elsaza.live.plugins.annotations.api.AnnotationsQueryServiceImpl;
import net.elsaza.live.plugins.annotations.api.IAnnotationsQueryService;
import net.elsaza.live.plugins.annotations.api.MarkerQuerier;
import net.elsaza.live.plugins.annotations.api.marker.MarkersQueryRequest;
import net.elsaza.live.plugins.annotations.api.timeline.TimelineQueryRequest;
import net.elsaza.live.plugins.annotations.timeline.MainTimelineQuerier;
import net.elsaza.live.util.EntityContextImpl;

import org.cometd.client.BayeuxClient;
import org.cometd.client.transport.LongPollingTransport;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.util.BasicAuthentication;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * The jobs of the annotations plugin through the REST paths the host stand-in serves, on the local
 * PostgreSQL, with the feed and messenger plugins and the healthcheck stand-in loaded.
 */
public class AnnotationsTest {
    @ClassRule
    public static HostFixture fixture = new HostFixture();

    private static final String ANNOTATIONS = "/rest/annotations/annotations";
    /** Not admin, may edit annotations; a fixed name, so each run reuses its row. */
    private static final String EDITOR = "annotations-editor";
    private static final long WAIT_MS = 10_000;
    /** The messenger's searcher is reopened every 30 s (SearchServiceImpl's targetMaxStaleSec). */
    private static final long SEARCH_WAIT_MS = 45_000;

    private static Perspective perspective;
    /** Internal to a perspective no group of "user" has: hidden from "user". */
    private static Dashboard dashboard;

    @BeforeClass
    public static void createDashboardAndEditor() {
        String name = "annotations " + System.nanoTime();
        perspective = new Perspective();
        perspective.setName(name);
        save(perspective);
        dashboard = save(dashboard(name));
        HostConfig.UserConfig editor = new HostConfig.UserConfig(EDITOR, EDITOR, false, "EDIT_ANNOTATIONS");
        fixture.host.config().users.add(editor);
        fixture.host.entities().storeUsers(List.of(editor));
    }

    @AfterClass
    public static void deleteDashboard() {
        delete(dashboard);
        delete(perspective);
    }

    @Test
    public void annotationIsSavedAndUpdatedByItsLoggedAuthorAndAnAdminDeletesIt() throws Exception {
        call("POST", ANNOTATIONS, "user", annotation("refused").toString(), 403);
        JsonObject saved = call("POST", ANNOTATIONS, EDITOR, annotation("first").toString(), 200).getAsJsonObject();
        String uid = saved.get("uid").getAsString();
        assertEquals(userId(EDITOR), saved.get("authorId").getAsInt());
        assertEquals(EDITOR, saved.get("username").getAsString());
        assertEquals(dashboard.getTitle(), saved.get("dashboard").getAsString());

        JsonObject change = annotation("second");
        change.addProperty("uid", uid);
        change.remove("dashboardId");
        JsonObject updated = call("POST", ANNOTATIONS, EDITOR, change.toString(), 200).getAsJsonObject();
        assertEquals(uid, updated.get("uid").getAsString());
        assertEquals("second", updated.get("message").getAsString());
        assertTrue(updated.get("edited").getAsBoolean());
        assertEquals((int) dashboard.getId(), updated.get("dashboardId").getAsInt());

        JsonObject deleted = call("DELETE", ANNOTATIONS + "/" + uid, "admin", null, 200).getAsJsonObject();
        assertEquals("second", deleted.get("message").getAsString());
        call("DELETE", ANNOTATIONS + "/" + uid, "admin", null, 204);
    }

    @Test
    public void votesAreReadBackAfterAnEditAndAnotherAuthorMayNotDelete() throws Exception {
        String uid = saveAnnotation("voted");
        String vote = ANNOTATIONS + "/evaluate/" + uid + "/vote/";
        JsonObject change = call("POST", vote + "true/user/0", "admin", "{\"reason\":\"right\",\"freetext\":\"yes\"}", 200)
                .getAsJsonObject();
        change.addProperty("message", "voted, then edited");
        call("POST", ANNOTATIONS, "admin", change.toString(), 200);
        JsonObject voted = call("POST", vote + "false/user/0", EDITOR, "{\"reason\":\"wrong\"}", 200).getAsJsonObject();
        assertEquals("voted, then edited", voted.get("message").getAsString());
        JsonObject feedbacks = voted.getAsJsonObject("extra").getAsJsonObject("feedbacks");
        assertEquals(JsonParser.parseString("{\"" + userId("admin") + "\":{\"reason\":\"right\",\"freetext\":\"yes\"}}"),
                feedbacks.get("approved"));
        assertEquals(JsonParser.parseString("{\"" + userId(EDITOR) + "\":{\"reason\":\"wrong\"}}"), feedbacks.get("unapproved"));

        // the editor may edit annotations but is neither the author nor an admin
        HostFixture.Response refused = fixture.http("DELETE", ANNOTATIONS + "/" + uid, EDITOR, null);
        assertEquals(refused.body, 500, refused.status);
        assertTrue(refused.body, refused.body.contains("Not authorized"));
        call("DELETE", ANNOTATIONS + "/" + uid, "admin", null, 200);
        call("POST", vote + "true/user/0", "admin", "{\"reason\":\"gone\"}", 404);
    }

    @Test
    public void timelineQueriesOfADashboardAreBuiltFromItsRequest() throws Exception {
        List<TimelineQueryRequest> asked = new CopyOnWriteArrayList<>();
        Live other = fixture.host.plugin("feed");
        Live.Action added = other.system().getPluginService(AnnotationService.class).addCustomTimelineQuerier(other, (host, request) -> {
            asked.add(request);
            return List.of(new QueryRequest().withExpression("deploys").withDescription("deploys of " + request.getDashboardId()));
        });
        int id = dashboard.getId();
        try {
            JsonArray answer = call("POST", "/rest/annotations/timeline-query", "user",
                    "[{\"dashboardId\":" + id + ",\"span\":\"last 1 day\",\"lookupValues\":{\"host\":[\"a\"]}}]", 200).getAsJsonArray();
            assertEquals(List.of(new TimelineQueryRequest(id, "last 1 day", Map.of("host", List.of("a")))), asked);
            assertEquals(3, answer.size());
            assertTrue(description(answer, 0).startsWith("Dashboard " + id + ": annotations (historic) (user at "));
            assertTrue(description(answer, 1).startsWith("Dashboard " + id + ": annotations (real-time) (user at "));
            assertTrue(description(answer, 2).startsWith("deploys of " + id + " (user at "));
            assertNotEquals(channel(answer, 0), channel(answer, 1));
            assertEquals(" (dashboardFilters->host:(-* || \"a\\\" || \\\"b\"))",
                    MainTimelineQuerier.dashboardFilters(Map.of("host", List.of("a\" || \"b"))));
        } finally {
            added.close();
        }
    }

    @Test
    public void timelineConfigIsSavedReadAndClearedWithItsDashboard() throws Exception {
        Dashboard own = save(dashboard("timeline " + System.nanoTime()));
        String path = "/rest/annotations/timeline/config/" + own.getId();
        String config = "{\"disabled\":true,\"applyDashboardFiltersToTimeline\":true,\"mode\":\"list\",\"dashboardId\":" + own.getId() + "}";
        call("POST", path, "user", config, 204);
        assertEquals(JsonParser.parseString(config), call("GET", path, "user", null, 200));
        String uiNode = "core/user/" + userId("user") + "/ui/timeline/config/dashboard/" + own.getId();
        fixture.host.settings().node(uiNode).set("kept by the UI");

        delete(own);

        assertEquals(JsonParser.parseString("{\"disabled\":false,\"applyDashboardFiltersToTimeline\":false,\"mode\":\"temporal\",\"dashboardId\":"
                + own.getId() + "}"), call("GET", path, "user", null, 200));
        assertNull(fixture.host.settings().node(uiNode).get(String.class));
    }

    @Test
    public void markerConfigIsSavedReadAndGivenToTheQuerierOfEachSpanType() throws Exception {
        String config = "/rest/annotations/markers-query/config";
        call("POST", config, "admin", "{\"markerType\":5}", 400);
        call("POST", config, "admin", "{\"markerType\":\"STATIC\"}", 204);
        assertEquals("STATIC", call("GET", config, "user", null, 200).getAsJsonObject().get("markerType").getAsString());

        String spanType = "cycle" + System.nanoTime();
        List<MarkersQueryRequest> asked = new CopyOnWriteArrayList<>();
        Live other = fixture.host.plugin("feed");
        Live.Action added = other.system().getPluginService(AnnotationService.class).addCustomMarkerQuerier(other, new MarkerQuerier() {
            @Override
            public List<QueryRequest> buildQueries(String query, MarkersQueryRequest request) {
                asked.add(request);
                return List.of(new QueryRequest().withExpression("cycles").withDescription("cycles of widget " + request.getWidgetId()));
            }

            @Override
            public String spanType() {
                return spanType;
            }
        });
        int id = dashboard.getId();
        String request = "{\"dashboardId\":" + id + ",\"widgetId\":7,\"span\":\"last 1 hour\",\"spanType\":\"%s\",\"globalRealtime\":%s}";
        try {
            JsonArray answer = call("POST", "/rest/annotations/markers-query", "user", "[" + String.format(request, "time", false)
                    + "," + String.format(request, "time", true) + "," + String.format(request, spanType, false) + "]", 200).getAsJsonArray();
            assertEquals(3, answer.size());
            assertEquals("Historic markers query for widget in dashboard " + id, description(answer, 0));
            assertEquals("Realtime markers query for dashboard " + id, description(answer, 1));
            assertEquals("cycles of widget 7", description(answer, 2));
            assertEquals(1, asked.size());
            assertEquals("STATIC", asked.get(0).getMarkerType());
        } finally {
            added.close();
        }
    }

    @Test
    public void annotationSourceRegisteredByAnotherPluginIsListed() throws Exception {
        String src = "deploys" + System.nanoTime();
        Live other = fixture.host.plugin("feed");
        AnnotationsQueryServiceImpl service = other.system().getPluginService(AnnotationsQueryServiceImpl.class);
        Live.Action registered = service.register(other, source(src));
        String path = "/rest/annotations/annotationsQuery/getRegisteredAnnotations";
        String widget = "{\"span\":\"last 1 hour\",\"config\":{\"chartSettings\":{\"annotations\":[{\"src\":\"" + src + "\",\"show\":%s}]}}}";
        try {
            assertNull(service.getQuery("", LiveJson.fromJson(String.format(widget, false), WidgetQueryRequest.class)));
            assertTrue(service.getQuery("", LiveJson.fromJson(String.format(widget, true), WidgetQueryRequest.class))
                    .getExpression().contains("((__src:" + src + "))"));
            JsonObject listed = listed(call("GET", path, "user", null, 200), src);
            assertEquals(JsonParser.parseString("{\"src\":\"" + src + "\",\"label\":\"Deploys\",\"color\":\"gray\","
                    + "\"defaultColor\":\"gray\",\"show\":false,\"extra\":{\"icon\":\"rocket\"}}"), listed);
        } finally {
            registered.close();
        }
        assertNull(listed(call("GET", path, "user", null, 200), src));
    }

    @Test
    public void annotationsWidgetHandlerBuildsItsLayerForADashboard() throws Exception {
        int id = dashboard.getId();
        JsonObject data = call("POST", "/rest/widget-query/ANNOTATIONS", "user", "{\"dashboardId\":" + id
                + ",\"span\":\"last 2 hours\",\"follow\":true,\"lookupValues\":{\"host\":[\"a\"]}}", 200).getAsJsonObject();
        assertEquals("/#/dashboard/" + id, data.get("url").getAsString());
        assertEquals(1, data.getAsJsonArray("layers").size());
        JsonArray queries = data.getAsJsonArray("layers").get(0).getAsJsonObject().getAsJsonArray("queries");
        assertEquals(2, queries.size());
        JsonObject historic = queries.get(0).getAsJsonObject();
        JsonObject realTime = queries.get(1).getAsJsonObject();
        assertTrue(historic.get("expression").getAsString().startsWith("__annotations dashboardId!#:" + id + " .timestamp:begin"));
        assertEquals("(last 2 hours) #extendhistory='1 year' #future", historic.get("span").getAsString());
        assertEquals("__annotations dashboardId#:" + id, realTime.get("expression").getAsString());
        for (JsonElement query : queries) {
            assertTrue(query.getAsJsonObject().get("follow").getAsBoolean());
            assertEquals(JsonParser.parseString("{\"host\":[\"a\"]}"), query.getAsJsonObject().get("lookupValues"));
        }
    }

    @Test
    public void annotationIsFoundByMessengerSearchUnlessItsDashboardIsHidden() throws Exception {
        String word = "needle" + System.nanoTime();
        String uid = saveAnnotation("look for the " + word);
        String search = "/rest/messenger/search?count=10&query=" + word;
        try {
            await("the annotation found by search", SEARCH_WAIT_MS,
                    () -> call("GET", search, "admin", null, 200).toString().contains(uid) ? true : null);
            assertEquals("1", fixture.http("GET", "/rest/messenger/search/count?query=" + word, "user", null).body);
            assertEquals(new JsonArray(), call("GET", search, "user", null, 200));
        } finally {
            call("DELETE", ANNOTATIONS + "/" + uid, "admin", null, 200);
        }
    }

    @Test
    public void annotationShowsInTheMessengerFeed() throws Exception {
        String channel = channel(call("POST", "/rest/messenger/feed", "admin", null, 200).getAsJsonArray(), 0);
        HttpClient http = new HttpClient();
        http.getAuthenticationStore().addAuthenticationResult(
                new BasicAuthentication.BasicResult(URI.create(fixture.host.baseUrl()), "admin", "admin"));
        http.start();
        BayeuxClient cometd = new BayeuxClient(fixture.host.baseUrl() + "/cometd", new LongPollingTransport(null, http));
        String uid = null;
        try {
            cometd.handshake();
            assertTrue(cometd.waitFor(WAIT_MS, BayeuxClient.State.CONNECTED));
            BlockingQueue<String> messages = new LinkedBlockingQueue<>();
            cometd.getChannel(channel).subscribe((c, message) -> messages.add(message.getJSON()));
            await("the feed in real time", WAIT_MS, () -> messages.stream().anyMatch(m -> m.contains("startRealTime")) ? true : null);

            String saved = uid = saveAnnotation("in the feed");
            await("the annotation in the feed", WAIT_MS, () -> messages.stream()
                    .anyMatch(m -> m.contains("\"history\":false") && m.contains(saved)) ? true : null);
        } finally {
            cometd.disconnect(WAIT_MS);
            http.stop();
            if (uid != null)
                call("DELETE", ANNOTATIONS + "/" + uid, "admin", null, 200);
        }
    }

    @Test
    public void healthcheckMonitorMailsTheAnnotationsEnteredInRealTime() throws Exception {
        String src = "monitored" + System.nanoTime();
        Path mails = fixture.host.dataDirectory().resolve("mails");
        Map<String, Object> event = Map.of("dashboardId", dashboard.getId(), "authorId", 1, "__skipstorage", true);
        String mail = await("a mail of the monitor", WAIT_MS, () -> {
            fixture.host.plugin("annotations").engine().getEventLobby().enter("__annotations", src, event);
            Thread.sleep(500);
            try (Stream<Path> files = Files.exists(mails) ? Files.list(mails) : Stream.empty()) {
                return files.map(AnnotationsTest::read).filter(text -> text.contains(src)).findFirst().orElse(null);
            }
        });
        assertTrue(mail, mail.contains("To: stats@localhost"));
        assertTrue(mail, mail.contains("Subject: Healthcheck statistics: __annotations_stats"));
    }

    // helpers

    private static JsonObject annotation(String message) {
        JsonObject annotation = new JsonObject();
        annotation.addProperty("__src", "test");
        annotation.addProperty("message", message);
        annotation.addProperty("dashboardId", dashboard.getId());
        annotation.addProperty("begin", System.currentTimeMillis());
        return annotation;
    }

    private static String saveAnnotation(String message) throws Exception {
        return call("POST", ANNOTATIONS, "admin", annotation(message).toString(), 200).getAsJsonObject().get("uid").getAsString();
    }

    private static JsonElement call(String method, String path, String user, String body, int status) throws Exception {
        HostFixture.Response response = fixture.http(method, path, user, body);
        assertEquals(method + " " + path + ": " + response.body, status, response.status);
        return status != 200 || response.body.isEmpty() ? JsonNull.INSTANCE : JsonParser.parseString(response.body);
    }

    private static String description(JsonArray responses, int i) {
        return responses.get(i).getAsJsonObject().get("description").getAsString();
    }

    private static String channel(JsonArray responses, int i) {
        return responses.get(i).getAsJsonObject().get("channel").getAsString();
    }

    private static JsonObject listed(JsonElement sources, String src) {
        for (JsonElement source : sources.getAsJsonArray())
            if (src.equals(source.getAsJsonObject().get("src").getAsString()))
                return source.getAsJsonObject();
        return null;
    }

    private static IAnnotationsQueryService.AnnotationFilter source(String src) {
        return new IAnnotationsQueryService.AnnotationFilter() {
            public String getSrc() {
                return src;
            }

            public String getLabel() {
                return "Deploys";
            }

            public String getDefaultColor() {
                return "";
            }

            public String getQueryFilter(WidgetQueryRequest request) {
                return "__src:" + src;
            }

            public String getConstants(WidgetQueryRequest request) {
                return null;
            }

            public Map<String, Object> getExtra() {
                return Map.of("icon", "rocket");
            }
        };
    }

    private static <T> T await(String what, long millis, Callable<T> probe) throws Exception {
        long end = System.currentTimeMillis() + millis;
        for (T found = probe.call(); ; found = probe.call()) {
            if (found != null)
                return found;
            if (System.currentTimeMillis() > end)
                fail("Waited in vain for " + what);
            Thread.sleep(200);
        }
    }

    private static String read(Path file) {
        try {
            return Files.readString(file, StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            return "";
        }
    }

    private static int userId(String username) {
        return fixture.host.entities().user(username).getId();
    }

    private static Dashboard dashboard(String title) {
        Dashboard dashboard = new Dashboard();
        dashboard.setTitle(title);
        dashboard.setPerspective(perspective);
        dashboard.setVisibility(VisibilityStatus.INTERNAL);
        return dashboard;
    }

    private static <T> T save(T entity) {
        EntityContextImpl context = fixture.host.entities().context();
        context.inTransaction(() -> context.save(entity));
        return entity;
    }

    private static void delete(Object entity) {
        EntityContextImpl context = fixture.host.entities().context();
        context.inTransaction(() -> {
            context.delete(entity);
            return null;
        });
    }
}
