/*
 * JSON endpoint that lists each registered annotation filter as a map the client can render. It
 * reads the filter list from the shared AnnotationsQueryServiceImpl on every call, so filters
 * registered or removed later show up on the next request.
 */
package net.elsaza.live.plugins.annotations.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import net.elsaza.live.NeedsNoAuthority;
import net.elsaza.live.UseProxy;

import org.jetbrains.annotations.NotNull;

@UseProxy
@Path("/")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class AnnotationsQueryResource {

    @NotNull
    private final AnnotationsQueryServiceImpl annotationsQueryService;

    public AnnotationsQueryResource(@NotNull AnnotationsQueryServiceImpl annotationsQueryService) {
        this.annotationsQueryService = annotationsQueryService;
    }

    @GET
    @Path("getRegisteredAnnotations")
    @NeedsNoAuthority
    public List<Map<String, ?>> getRegisteredAnnotations() {
        CopyOnWriteArrayList<IAnnotationsQueryService.AnnotationFilter> availableTypes = annotationsQueryService.getRegisteredFilters();

        // Copying an empty list yields an ordinary mutable ArrayList that the loop below fills.
        List<Map<String, ?>> registeredAnnotations = new ArrayList<>(Collections.emptyList());

        availableTypes.forEach((filter) -> {
            // An empty default color falls back to "gray"; a null one would throw a
            // NullPointerException here, since isEmpty is called on it.
            final String defaultColor = filter.getDefaultColor().isEmpty() ? "gray" : filter.getDefaultColor();

            Map<String, Object> annotationConfig = new HashMap<>();
            annotationConfig.put("src", filter.getSrc());
            annotationConfig.put("label", filter.getLabel());
            annotationConfig.put("color", defaultColor);
            // color and defaultColor get the same value. show starts false, so each filter begins
            // hidden; the query service includes a filter only when show is true in the chart
            // settings.
            annotationConfig.put("defaultColor", defaultColor);
            annotationConfig.put("show", false);
            annotationConfig.put("extra", filter.getExtra());

            registeredAnnotations.add(annotationConfig);
        });

        return registeredAnnotations;
    }

}
