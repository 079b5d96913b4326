/*
 * Serves the feed's JSON endpoints. Each one builds query requests through FeedService from the
 * posted FeedDef and registers them with the engine under the caller's host. A live view registers
 * a following query plus a bounded window; scrolling registers only a window; counting runs a
 * window synchronously through FeedHelpers. A missing primitive "partial" or "limit" parameter
 * binds to 0 in JAX-RS.
 */
package net.elsaza.live.plugins.feed;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import net.elsaza.live.Live;
import net.elsaza.live.NeedsAuthority;
import net.elsaza.live.QueryRequest;
import net.elsaza.live.QueryResponse;
import net.elsaza.live.UseProxy;
import net.elsaza.live.plugins.feed.api.FeedDef;
import net.elsaza.live.plugins.feed.api.FeedHelpers;
import net.elsaza.live.plugins.feed.api.FeedService;
import net.elsaza.live.util.WebUtils;

@UseProxy
@Path("/")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class FeedResource {
    private final Live.Engine engine;
    private final FeedService service;

    public FeedResource() {
        this(null, null);
    }

    /**
     * Main passes both collaborators here; each endpoint dereferences them.
     */
    public FeedResource(Live.Engine engine, FeedService service) {
        this.engine = engine;
        this.service = service;
    }

    @POST
    @Path("/query")
    @NeedsAuthority({"ADMIN", "CONSOLE", "MANAGE_DASHBOARDS"})
    public List<QueryResponse> query(FeedDef feed, @QueryParam("partial") int partial, @Context HttpServletRequest context) throws Exception {
        // The host is passed on so registered queries are tied to the requesting host.
        String host = WebUtils.makeHost(context);
        // The realtime query follows new events; the window query with a null end covers history
        // from ts 0 onward.
        return engine.registerBayeuxQueries(host,
                service.realtimeQuery(feed),
                service.windowQuery(feed, partial, null));
    }

    @POST
    @Path("/query/scroll")
    @NeedsAuthority({"ADMIN", "CONSOLE", "MANAGE_DASHBOARDS"})
    public List<QueryResponse> scroll(FeedDef feed, @QueryParam("partial") int partial, @QueryParam("end") long endTime, @Context HttpServletRequest context) throws Exception {
        String host = WebUtils.makeHost(context);
        // Only the window is registered, ending at endTime, so the client can page back without
        // opening another live subscription.
        return engine.registerBayeuxQueries(host,
                service.windowQuery(feed, partial, endTime));
    }

    @POST
    @Path("/query/count")
    @NeedsAuthority({"ADMIN", "CONSOLE", "MANAGE_DASHBOARDS"})
    public Integer count(FeedDef feed, @QueryParam("limit") int partial, @QueryParam("start") Long start, @Context HttpServletRequest context) throws Exception {
        // The "limit" parameter is bound to partial, and the four-argument windowQuery takes start
        // with no end: a null start yields "since ts 0".
        String host = WebUtils.makeHost(context);
        return FeedHelpers.count(engine, host,
                service.windowQuery(feed, partial, start, null));
    }

}
