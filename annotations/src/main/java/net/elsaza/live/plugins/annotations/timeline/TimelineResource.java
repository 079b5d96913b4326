/*
 * Serves /config/{dashboardId}, where POST saves a dashboard's TimelineConfig in a writable
 * transaction and GET reads it back in a read-only one, both through TimelineService.
 */
package net.elsaza.live.plugins.annotations.timeline;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import net.elsaza.live.NeedsNoAuthority;
import net.elsaza.live.UseProxy;

import org.springframework.transaction.annotation.Transactional;

@UseProxy
@Path("/")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class TimelineResource {
    private final TimelineService timelineService;

    public TimelineResource(TimelineService timelineService) {
        this.timelineService = timelineService;
    }

    @POST
    @Path("/config/{dashboardId}")
    @Transactional(readOnly = false)
    @NeedsNoAuthority
    public void save(@PathParam("dashboardId") Integer dashboardId, TimelineConfig timelineConfig) throws Exception {
        timelineService.saveInSettings(dashboardId,timelineConfig);
    }

    @GET
    @Path("/config/{dashboardId}")
    @Transactional(readOnly = true)
    @NeedsNoAuthority
    public TimelineConfig get(@PathParam("dashboardId") Integer dashboardId) {
        // When nothing is stored, this returns a fresh default config for the id.
        return timelineService.getFromSettings(dashboardId);
    }
}
