/*
 * Exposes marker querying and the marker-type setting as JSON endpoints. POST at the root parses a
 * JSON array of marker requests and returns the responses from MainMarkersQuerier. POST "config"
 * requires ADMIN authority and stores a new type. GET "config" reports the current one. Both
 * config endpoints go through MarkersConfigService.
 */
package net.elsaza.live.plugins.annotations.markers;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import net.elsaza.live.LiveJson;
import net.elsaza.live.MapBuilder;
import net.elsaza.live.NeedsAuthority;
import net.elsaza.live.NeedsNoAuthority;
import net.elsaza.live.UseProxy;
import net.elsaza.live.plugins.annotations.api.marker.MarkerType;
import net.elsaza.live.plugins.annotations.api.marker.MarkersQueryRequest;

import org.springframework.transaction.annotation.Transactional;

@UseProxy
@Path("/")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class MarkersQueryResource {
    private static final Gson GSON = LiveJson.create();
    private final MainMarkersQuerier markersQuerier;
    private final MarkersConfigService configService;

    /**
     * Leaves both collaborators null.
     */
    public MarkersQueryResource() {
        this(null, null);
    }

    public MarkersQueryResource(MainMarkersQuerier markersQuerier, MarkersConfigService configService) {
        this.markersQuerier = markersQuerier;
        this.configService = configService;
    }

    @POST
    @Transactional(readOnly = true)
    @NeedsNoAuthority
    public Object data(@Context HttpServletRequest context, JsonElement body) throws Exception {
        return markersQuerier.registerQuery(parse(body));
    }

    @POST
    @Transactional(readOnly = true)
    @NeedsAuthority("ADMIN")
    @Path("config")
    public void config(@Context HttpServletRequest context, Map<String, Object> body) throws Exception {
        // Rejects a missing body or a non-string markerType with 400. Any string passes this
        // check, and an unknown name such as "FOO" is stored as PLOT_VALUE by typeof.
        if (body == null || !(body.get("markerType") instanceof String)) {
            throw new WebApplicationException(Response.Status.BAD_REQUEST);
        }
        configService.setMarkerType(MarkerType.typeof(body.get("markerType").toString()));
    }

    @GET
    @Transactional(readOnly = true)
    @NeedsNoAuthority
    @Path("config")
    public Map<String, Object> getConfig() throws Exception {
        // The response has the shape {"markerType": "STATIC"} or {"markerType": "PLOT_VALUE"}.
        return new MapBuilder().put("markerType", configService.getMarkerType().toString()).ok();
    }

    /**
     * The anonymous TypeToken keeps the generic element type, so Gson builds MarkersQueryRequest
     * objects rather than plain maps. The body must be a JSON array.
     */
    private List<MarkersQueryRequest> parse(JsonElement body) {
        return GSON.fromJson(body, new TypeToken<List<MarkersQueryRequest>>() {
        }.getType());
    }
}
