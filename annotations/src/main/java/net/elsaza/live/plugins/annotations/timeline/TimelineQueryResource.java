/*
 * Exposes a JSON POST at the resource root that parses the body as a list of TimelineQueryRequest
 * and hands it, with a host string built from the servlet request, to MainTimelineQuerier. The
 * registered query responses are returned as the reply body.
 */
package net.elsaza.live.plugins.annotations.timeline;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import net.elsaza.live.LiveJson;
import net.elsaza.live.NeedsNoAuthority;
import net.elsaza.live.UseProxy;
import net.elsaza.live.plugins.annotations.api.timeline.TimelineQueryRequest;
import net.elsaza.live.util.WebUtils;

import org.springframework.transaction.annotation.Transactional;

@UseProxy
@Path("/")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class TimelineQueryResource {
    private static final Gson GSON = LiveJson.create();
    private final MainTimelineQuerier timelineQuerier;

    public TimelineQueryResource() {
        // Delegates with a null querier.
        this(null);
    }

    public TimelineQueryResource(MainTimelineQuerier timelineQuerier) {
        this.timelineQuerier = timelineQuerier;
    }

    @POST
    @Transactional (readOnly = true)
    @NeedsNoAuthority
    public Object data(@Context HttpServletRequest context, JsonElement body) throws Exception {
        return timelineQuerier.registerQuery(WebUtils.makeHost(context), parse(body));
    }

    private List<TimelineQueryRequest> parse(JsonElement body) {
        // The anonymous TypeToken subclass captures the generic List<TimelineQueryRequest> type,
        // which a plain class literal cannot carry.
        Type listType = new TypeToken<List<TimelineQueryRequest>>() {
        }.getType();
        return GSON.fromJson(body, listType);
    }
}
